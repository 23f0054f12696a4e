/*
 * Opens a page that is already published, loads its title and HTML body, and lets the user style
 * them. The user can then either send them back as a PATCH with publish=true or POST to the page's
 * revert URL. onCreate reads the blog and page ids from the intent into static fields shared with
 * the inner AsyncTasks, then starts GetEditPage. The Publish handler escapes the editor text into
 * static fields before starting EditPagePub. ReDraft starts RevertPubToDraft and sends nothing
 * from the editor. Every task checks MainActivity.ExpiryTime before any request, and only a
 * successful reply closes the activity.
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
 * Static fields carry values from onCreate and the click handlers into the worker threads, and
 * they outlive this instance.
 */
public class WasaBeefPagePub extends AppCompatActivity {
    /**
     * ReDraft is never disabled, unlike Publish, so a revert can be started before the page has
     * loaded.
     */
    Button Publish,Bold,Italic,UnderLine,h1,h2,h3,bull,num,undo,redo,sub,sup,quote,links,ReDraft;
    /**
     * Title and body from the last load, with carriage returns stripped.
     */
    static String getTitle,getContent;
    /**
     * Ids used in every request URL built by the three tasks.
     */
    static String PageID;static String BlogID;
    /**
     * Escaped body and title, filled by the Publish handler and read by EditPagePub.
     */
    static String postContent;
    static String postTitle;
    EditText ttext;
    RichEditor mEditor;static Context mContext;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wasa_beef_page_pub);
        // When there are no extras, the static ids keep the values left by an earlier instance.
        if (getIntent().getExtras() != null) {
            Intent i = getIntent();
            PageID = i.getExtras().getString("PageID");
            BlogID = i.getExtras().getString("BlogID");
        }
        Publish=findViewById(R.id.PagePublish);
        ReDraft=findViewById(R.id.PageDraft);
        mEditor=findViewById(R.id.wasabeefPagePub);
        ttext=findViewById(R.id.wasabeef_PagePubtitle);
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
        // The result of this load lands on the UI thread only after onCreate returns, so the views
        // are assigned by then. Publish stays off until it has filled them, so an empty editor
        // never replaces the page.
        Publish.setEnabled(false);
        new GetEditPage().execute();
        ReDraft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The revert sends no editor content, so any edits are dropped when it succeeds
                // and the screen closes.
                new RevertPubToDraft().execute();
            }
        });
        Publish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                postContent=mEditor.getHtml();
                // escape for embedding into the hand-built JSON body
                postContent=postContent.replace("\\","\\\\");
                // Line breaks become the escapes \r and \n because JSON strings may not contain
                // raw control characters.
                postContent=postContent.replace("\r","\\r");
                postContent=postContent.replace("\n","\\n");
                postContent=postContent.replace("\"","\\\"");
                postTitle=ttext.getText().toString();
                // The title drops carriage returns outright, then gets the same
                // backslash-then-quote escaping.
                postTitle=postTitle.replace("\r","");
                postTitle=postTitle.replace("\\","\\\\");
                postTitle=postTitle.replace("\"","\\\"");
                // EditPagePub reads the static postContent and postTitle, so they must be set
                // before execute().
                new EditPagePub().execute();
            }
        });
        // Each formatting button forwards to a single RichEditor method on mEditor.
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
            public void onClick(View view) {mEditor.setHeading(3);}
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
                LinkDialog.show(WasaBeefPagePub.this, mEditor);
            }
        });
    }
    /**
     * Fetches the page JSON on a worker thread; the only query parameter in this URL is the access
     * token.
     */
    public class GetEditPage extends AsyncTask<String,Void,String> {
        @Override
        protected String doInBackground(String... args) {
            // When the current time is past MainActivity.ExpiryTime, MainActivity is started and
            // null is returned, so the load counts as failed.
            if (System.currentTimeMillis() <= MainActivity.ExpiryTime) {
                OkHttpClient client = new OkHttpClient();
                Request request = new Request.Builder()
                        .url(MainActivity.ApiRoot + "blogs/"+BlogID+"/pages/"+PageID+"?access_token="+MainActivity.Authcode)
                        .build();
                String jsonResponse = null;
                try {
                    Response response = client.newCall(request).execute();
                    // The status code is not checked, so an error reply is passed on and fails in
                    // parsing if it has no title field.
                    jsonResponse = response.body().string();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return jsonResponse;
            } else {
                Intent intent = new Intent(WasaBeefPagePub.this, MainActivity.class);
                startActivity(intent);
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            // A null result leaves Publish disabled; ReDraft is still usable.
            if (s == null) {
                Toast.makeText(WasaBeefPagePub.this,"Page Not Loaded!",Toast.LENGTH_LONG).show();
                return;
            }
            try {
                JSONObject json = new JSONObject(s);
                // getString throws JSONException for a missing key, which sends the flow to the
                // catch block with Publish still off.
                getTitle = json.getString("title");
                getContent = json.getString("content");
                // Removing carriage returns turns CRLF line ends into plain LF.
                getContent=getContent.replace("\r","");
                getTitle =getTitle.replace("\r","");
                ttext.setText(getTitle);
                mEditor.setHtml(getContent);
                // Enabled only once both views hold the loaded page.
                Publish.setEnabled(true);
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(WasaBeefPagePub.this,"Page Not Loaded!",Toast.LENGTH_LONG).show();
            }

        }
    }
    /**
     * Sends the edited title and body as a PATCH to the page URL with publish=true. The JSON comes
     * from the escaped static fields, for example {"content": "<p>Hi</p>","title": "About"}.
     */
    public class EditPagePub extends AsyncTask<String,Void,String>{
        @Override
        protected String doInBackground(String... args) {
            // Same expiry check as GetEditPage.
            if (System.currentTimeMillis() <= MainActivity.ExpiryTime) {
                MediaType mediaType = MediaType.parse("application/json");
                RequestBody body=RequestBody.create(mediaType,"{" +
                        "\"content\": \""+postContent+"\"," +
                        "\"title\": \""+postTitle+"\"}");
                OkHttpClient client = new OkHttpClient();
                Request request = new Request.Builder()
                        .url(MainActivity.ApiRoot + "blogs/"+BlogID+"/pages/"+PageID+"?publish=true&access_token="+MainActivity.Authcode)
                        .patch(body)
                        .build();
                String jsonResponse=null;
                try {
                    Response response = client.newCall(request).execute();
                    // The body is read, then discarded for an error status; an IOException also
                    // leaves null.
                    jsonResponse=response.body().string();
                    // An error status counts as a failure, like an IOException.
                    if (!response.isSuccessful()) jsonResponse=null;
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return jsonResponse;
            }else{
                Intent intent=new Intent(WasaBeefPagePub.this,MainActivity.class);
                startActivity(intent);
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            // On a failure the screen stays open with the edits.
            if (s == null) {
                Toast.makeText(WasaBeefPagePub.this,"Page Not Updated!",Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(WasaBeefPagePub.this,"Page Updated!",Toast.LENGTH_LONG).show();
            // Closes the editor only after the server accepted the PATCH.
            WasaBeefPagePub.this.finish();
        }
    }
    /**
     * POSTs to the page URL with /revert appended. OkHttp's post() needs a request body, so an
     * empty one with a JSON media type is sent.
     */
    public class RevertPubToDraft extends AsyncTask<String,Void,String>{
        @Override
        protected String doInBackground(String... args) {
            // An expired session opens MainActivity and returns null, which shows the failure
            // toast.
            if (System.currentTimeMillis() <= MainActivity.ExpiryTime) {
                RequestBody body = RequestBody.create(MediaType.parse("application/json"), "");
                OkHttpClient client = new OkHttpClient();
                Request request = new Request.Builder()
                        .url(MainActivity.ApiRoot + "blogs/" +BlogID + "/pages/" +PageID + "/revert"+"?access_token="+MainActivity.Authcode)
                        .post(body).build();
                String jsonResponse = null;
                try {
                    Response response = client.newCall(request).execute();
                    jsonResponse = response.body().string();
                    // An HTTP error status becomes null, so a rejected revert keeps the screen
                    // open.
                    if (!response.isSuccessful()) jsonResponse = null;
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return jsonResponse;
            }else{
                Intent intent=new Intent(WasaBeefPagePub.this,MainActivity.class);
                startActivity(intent);
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            if (s == null) {
                Toast.makeText(WasaBeefPagePub.this,"Page Not Reverted!",Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(WasaBeefPagePub.this,"Page Reverted to Draft State!",Toast.LENGTH_LONG).show();
            // The activity closes without saving the editor contents.
            WasaBeefPagePub.this.finish();
        }
    }
    /**
     * Overrides back with a confirmation dialog, so the screen does not close until EXIT is
     * chosen.
     */
    @Override
    public void onBackPressed() {
        AlertDialog.Builder builder=new AlertDialog.Builder(this);
        builder.setTitle("Confirm Exit");
        builder.setMessage("Are you sure you want to exit without saving?");
        builder.setPositiveButton("EXIT", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Finishes without sending the edits.
                WasaBeefPagePub.this.finish();
            }
        });
        builder.setNegativeButton("EDIT PAGE", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Dismisses the dialog and keeps the editor open with its contents.
                dialogInterface.dismiss();
            }
        });
        builder.show();
    }
}
