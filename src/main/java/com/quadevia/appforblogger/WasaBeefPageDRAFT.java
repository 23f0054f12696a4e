/*
 * Pulls one page of a blog from the API, lets the user style its title and HTML body with toolbar
 * buttons, and writes it back with a PUT to the same page URL. onCreate copies the blog and page
 * ids from the intent into static fields and starts GetEditDraftPage. It then wires the buttons.
 * The Update and Publish handlers escape the editor text into static fields, then start
 * UpdatePageDraftPub or PublishPageDraftPub; those tasks splice the fields into a JSON string on a
 * worker thread. Each task first compares the clock with MainActivity.ExpiryTime, and only a
 * successful reply closes the screen.
 */
package com.quadevia.appforblogger;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.io.IOException;

import jp.wasabeef.richeditor.RichEditor;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Editor for a draft Blogger page. It loads the page's title and HTML body, then saves them as a
 * draft or publishes them. The static fields are shared by the inner tasks and any later
 * instance, which see whatever was written last.
 */
public class WasaBeefPageDRAFT extends AppCompatActivity {
    /**
     * Sixteen buttons, each looked up by id in onCreate and given its own click listener there.
     */
    Button Update,Publish,Bold,Italic,UnderLine,h1,h2,h3,bull,num,undo,redo,sub,sup,quote,links;
    RichEditor mEditor;
    /**
     * Title and body as parsed from the server reply, with carriage returns removed; they are only
     * used to fill the views in GetEditDraftPage.onPostExecute.
     */
    static String getTitle;
    /**
     * PageID and BlogID build every request URL in the three tasks.
     */
    static String getContent;static String PageID;static String BlogID;
    /**
     * Escaped title and HTML, set by the click handlers on the UI thread and read by the PUT tasks
     * on a worker thread, so they must be assigned before execute() is called.
     */
    static String postTitle;
    static String postContent;
    static Context mContext;
    EditText ttext;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wasa_beef_page_draft);
        // Without extras the ids are not touched, so the static fields keep whatever an earlier
        // instance stored.
        if (getIntent().getExtras() != null) {
            Intent i = getIntent();
            PageID = i.getExtras().getString("PageID");
            BlogID = i.getExtras().getString("BlogID");
        }
        Update=findViewById(R.id.PageDrUpdate);
        Publish=findViewById(R.id.PageDrPublish);
        mEditor=findViewById(R.id.wasabeefPageDraft);
        ttext=findViewById(R.id.wasabeefDr_Pagetitle);
        // The static context field receives the application context, not this activity.
        mContext=getApplicationContext();
        Bold=findViewById(R.id.mBold);
        Italic=findViewById(R.id.mItalic);
        UnderLine=findViewById(R.id.mUnder);
        h1=findViewById(R.id.mH1);
        h2=findViewById(R.id.mH2);
        h3=findViewById(R.id.mH3);
        bull=findViewById(R.id.mBull);
        num=findViewById(R.id.mNum);
        undo=findViewById(R.id.mUndo);
        redo=findViewById(R.id.mRedo);
        sub=findViewById(R.id.mSub);
        sup=findViewById(R.id.mSup);
        quote=findViewById(R.id.mQuote);
        links=findViewById(R.id.mLink);
        mEditor.setPadding(10,10,10,10);
        // The load starts before the listeners are set. Its onPostExecute runs on the UI thread
        // only after onCreate returns, so ttext and mEditor are already assigned by then. Update
        // and Publish stay off until it has filled them, so an empty editor never replaces the
        // page.
        Update.setEnabled(false);
        Publish.setEnabled(false);
        new GetEditDraftPage().execute();
        Update.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                postContent=mEditor.getHtml();
                // escape for embedding into the hand-built JSON body
                postContent=postContent.replace("\\","\\\\");
                // Carriage returns and line feeds become the two-character escapes \r and \n,
                // since JSON strings may not hold raw control characters.
                postContent=postContent.replace("\r","\\r");
                postContent=postContent.replace("\n","\\n");
                postContent=postContent.replace("\"","\\\"");
                postTitle=ttext.getText().toString();
                // The title loses its carriage returns instead of escaping them, then gets the
                // same backslash-then-quote escaping as the body.
                postTitle=postTitle.replace("\r","");
                postTitle=postTitle.replace("\\","\\\\");
                postTitle=postTitle.replace("\"","\\\"");
                // The task takes its body text from the static fields just set above.
                new UpdatePageDraftPub().execute();
            }
        });
        Publish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same escaping as the Update handler; only the task that follows differs.
                postContent=mEditor.getHtml();
                postContent=postContent.replace("\\","\\\\");
                postContent=postContent.replace("\r","\\r");
                postContent=postContent.replace("\n","\\n");
                postContent=postContent.replace("\"","\\\"");
                postTitle=ttext.getText().toString();
                postTitle=postTitle.replace("\r","");
                postTitle=postTitle.replace("\\","\\\\");
                postTitle=postTitle.replace("\"","\\\"");
                // PublishPageDraftPub sends the same title and body but adds publish=true to the
                // URL.
                new PublishPageDraftPub().execute();
            }
        });
        // Each formatting button calls one RichEditor method on mEditor and keeps no state in this
        // class.
        Bold.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mEditor.setBold();
            }
        });
        Italic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mEditor.setItalic();
            }
        });
        UnderLine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mEditor.setUnderline();
            }
        });
        h1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mEditor.setHeading(1);
            }
        });
        h2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mEditor.setHeading(2);
            }
        });
        h3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mEditor.setHeading(3);
            }
        });
        bull.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mEditor.setBullets();
            }
        });
        num.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mEditor.setNumbers();
            }
        });
        undo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mEditor.undo();
            }
        });
        redo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mEditor.redo();
            }
        });
        sub.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mEditor.setSubscript();
            }
        });
        sup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mEditor.setSuperscript();
            }
        });
        quote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mEditor.setBlockquote();
            }
        });
        links.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LinkDialog.show(WasaBeefPageDRAFT.this, mEditor);
            }
        });
    }
    /**
     * Loads the page as JSON on a worker thread and fills the title field and editor on the UI
     * thread. The URL asks for the body with fetchBody=true and for the ADMIN view, and carries
     * MainActivity.Authcode as access_token.
     */
    public class GetEditDraftPage extends AsyncTask<String,Void,String> {
        @Override
        protected String doInBackground(String... args) {
            // A request is made only while the current time has not passed
            // MainActivity.ExpiryTime. Otherwise MainActivity is started and null is returned,
            // which onPostExecute reports as a failed load.
            if (System.currentTimeMillis() <= MainActivity.ExpiryTime){
                OkHttpClient client = new OkHttpClient();
                Request request = new Request.Builder()
                        .url(MainActivity.ApiRoot + "blogs/"+BlogID+"/pages/"+PageID+"?fetchBody=true&view=ADMIN&access_token="+MainActivity.Authcode)
                        .build();
                String jsonResponse = null;
                try {
                    // execute() blocks this worker thread until the reply arrives, and string()
                    // reads the whole body. The HTTP status is not checked here, so an error body
                    // reaches onPostExecute and fails there if it lacks a title.
                    Response response = client.newCall(request).execute();
                    jsonResponse = response.body().string();
                } catch (IOException e) {
                    // On an I/O error jsonResponse stays null.
                    e.printStackTrace();
                }
                return jsonResponse;
            }else{
                Intent intent=new Intent(WasaBeefPageDRAFT.this,MainActivity.class);
                startActivity(intent);
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            // null stands for both an expired session and a failed request; in either case Update
            // and Publish stay disabled.
            if (s == null) {
                Toast.makeText(WasaBeefPageDRAFT.this,"Page Not Loaded!",Toast.LENGTH_LONG).show();
                return;
            }
            try {
                JSONObject jsonObject=new JSONObject(s);
                // getString throws JSONException when a key is absent, so a reply without title or
                // content goes to the catch block and leaves the buttons off.
                getTitle=jsonObject.getString("title");
                getContent=jsonObject.getString("content");
               // Stripping carriage returns turns CRLF line ends into plain LF before the text
               // reaches the views.
               getContent=getContent.replace("\r","");
               getTitle =getTitle.replace("\r","");
               ttext.setText(getTitle);
                mEditor.setHtml(getContent);
                // Reached only after both views are filled without a parse error.
                Update.setEnabled(true);
                Publish.setEnabled(true);
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(WasaBeefPageDRAFT.this,"Page Not Loaded!",Toast.LENGTH_LONG).show();
            }

        }
    }
    /**
     * Saves the edited title and body with a PUT to the page URL, without publish=true. The body
     * is built by concatenating the escaped static fields, for example {"content":
     * "<p>Hi</p>","title": "Home"}.
     */
    public class UpdatePageDraftPub extends AsyncTask<String,Void,String>{
        @Override
        protected String doInBackground(String... args) {
            // Same expiry check as the load task: an expired session opens MainActivity and yields
            // null.
            if (System.currentTimeMillis() <= MainActivity.ExpiryTime){
                MediaType mediaType = MediaType.parse("application/json");
                String m="{" +
                        "\"content\":"+ " \""+postContent+"\"" + ","+
                        "\"title\": \""+postTitle+"\""+
                        "}";
                OkHttpClient client = new OkHttpClient();
                RequestBody body = RequestBody.create(mediaType, m );
                Request request = new Request.Builder()
                        .url(MainActivity.ApiRoot + "blogs/"+BlogID+"/pages/"+PageID+"?access_token="+MainActivity.Authcode)
                        .put(body)
                        .build();
                String jsonResponse=null;
                try {
                    Response response = client.newCall(request).execute();
                    // The body is read first, then replaced by null on an error status. An
                    // IOException also leaves null.
                    jsonResponse=response.body().string();
                    // An error status counts as a failure, like an IOException.
                    if (!response.isSuccessful()) jsonResponse=null;
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return jsonResponse;
            }else{
                Intent intent=new Intent(WasaBeefPageDRAFT.this,MainActivity.class);
                startActivity(intent);
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            // On a failure the screen stays open with the edits.
            if (s == null) {
                Toast.makeText(WasaBeefPageDRAFT.this,"Page Not Updated!",Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(WasaBeefPageDRAFT.this,"Page Draft Updated!"+"\n"+"Swipe Down to Refresh Layout",Toast.LENGTH_LONG).show();
            // The activity closes only after the server has accepted the PUT.
            WasaBeefPageDRAFT.this.finish();
        }
    }
    /**
     * Same PUT as UpdatePageDraftPub except for publish=true in the query string; the JSON text is
     * built in one expression with the same two fields.
     */
    public class PublishPageDraftPub extends AsyncTask<String,Void,String>{
        @Override
        protected String doInBackground(String... args) {
            if (System.currentTimeMillis() <= MainActivity.ExpiryTime){
                MediaType mediaType = MediaType.parse("application/json");
                String m="{" +
                        "\"content\": \""+postContent+"\",\"title\": \""+postTitle+"\"}";
                OkHttpClient client = new OkHttpClient();
                RequestBody body = RequestBody.create(mediaType, m );
                Request request = new Request.Builder()
                        .url(MainActivity.ApiRoot + "blogs/"+BlogID+"/pages/"+PageID+"?publish=true"+"&access_token="+MainActivity.Authcode)
                        .put(body)
                        .build();
                String jsonResponse=null;
                try {
                    Response response = client.newCall(request).execute();
                    jsonResponse=response.body().string();
                    // An error status counts as a failure, like an IOException.
                    if (!response.isSuccessful()) jsonResponse=null;
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return jsonResponse;
            }else{
                Intent intent=new Intent(WasaBeefPageDRAFT.this,MainActivity.class);
                startActivity(intent);
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            // On a failure the screen stays open with the edits.
            if (s == null) {
                Toast.makeText(WasaBeefPageDRAFT.this,"Page Not Published!",Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(WasaBeefPageDRAFT.this,"Page Published!"+"\n"+"Swipe Down to Refresh Layout",Toast.LENGTH_LONG).show();
            // Closes the screen only after a successful reply; failures return earlier and keep
            // the edits.
            WasaBeefPageDRAFT.this.finish();
        }
    }
    /**
     * Replaces the default back action with a confirmation dialog, so back alone never closes this
     * screen.
     */
    @Override
    public void onBackPressed() {
        AlertDialog.Builder builder=new AlertDialog.Builder(this);
        builder.setTitle("Confirm Exit");
        builder.setMessage("Are you sure you want to exit without saving?");
        builder.setPositiveButton("EXIT", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Leaves without sending anything, so unsaved edits are lost.
                WasaBeefPageDRAFT.this.finish();
            }
        });
        builder.setNegativeButton("EDIT PAGE", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Only closes the dialog; the editor and its contents stay as they were.
                dialogInterface.dismiss();
            }
        });
        builder.show();
    }
}
