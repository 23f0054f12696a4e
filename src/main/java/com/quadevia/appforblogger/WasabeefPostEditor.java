/*
 * Lets the user write a Blogger post in a rich-text editor and create it, either published or as a
 * draft. Each submit button escapes backslashes, carriage returns, line feeds and double quotes in
 * the editor HTML and the title by hand. It then stores the results in static fields, disables
 * both submit buttons and starts an inner AsyncTask. The task puts the escaped text between quotes
 * in a JSON body and posts it with OkHttp to the posts endpoint of BlogActivity.BlogID, using
 * MainActivity's token. It returns the body, or null on a thrown call, an error status or an
 * expired token, and onPostExecute either closes the screen or re-enables the buttons.
 */
package com.quadevia.appforblogger;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WasabeefPostEditor extends AppCompatActivity {
    RichEditor mEditor;
    EditText ttext;
    /**
     * Set only by publishNewPost, from an "items" array; the draft task never writes it.
     */
    static String postURL;
    /**
     * Set, already escaped, just before a task starts. They are static, so all instances share
     * them.
     */
    static String TitleText,ContentText;
    /**
     * Publish and Draft are disabled together before each request and re-enabled together only
     * after a failure.
     */
    Button Bold,Italic,UnderLine,h1,h2,h3,bull,num,undo,redo,sub,sup,quote,links,Publish,Draft;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wasabeef_editor);

        mEditor = findViewById(R.id.wasabeef);
        ttext=findViewById(R.id.wasabeef_title);
        Publish=findViewById(R.id.Publish);
        Draft=findViewById(R.id.Draft);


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


        mEditor.setEditorHeight(200);
        mEditor.setEditorFontSize(14);
        mEditor.setEditorFontColor(Color.BLACK);
        mEditor.setPadding(10, 10, 10, 10);
        mEditor.setPlaceholder("Insert text here...");

        Publish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Escape the text for embedding in the JSON request body
                ContentText=mEditor.getHtml()==null ? "" : mEditor.getHtml();
                // Backslashes must be doubled first. If a carriage return became backslash-r
                // before the doubling, it would turn into backslash-backslash-r, which JSON reads
                // as a literal backslash followed by r. For example, a"b becomes a\"b and x\y
                // becomes x\\y.
                ContentText=ContentText.replace("\\", "\\\\");
                ContentText=ContentText.replace("\r", "\\r");
                ContentText=ContentText.replace("\n", "\\n");
                ContentText=ContentText.replace("\"", "\\\"");
                // The title goes through the same four replacements in the same order.
                TitleText=ttext.getText().toString();
                TitleText=TitleText.replace("\\", "\\\\");
                TitleText=TitleText.replace("\r", "\\r");
                TitleText=TitleText.replace("\n", "\\n");
                TitleText=TitleText.replace("\"", "\\\"");
                // The task reads the static fields, not the views. Both buttons stay off until it
                // has answered, so one tap makes one post.
                Publish.setEnabled(false);
                Draft.setEnabled(false);
                // The fields are fixed at this tap, so edits made while the request runs are not
                // sent.
                new publishNewPost().execute();
            }
        });

        Draft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Repeats the publish escaping. Both tasks expect the fields already escaped, so
                // any change to the escaping has to be made in both handlers.
                ContentText=mEditor.getHtml()==null ? "" : mEditor.getHtml();
                ContentText=ContentText.replace("\\", "\\\\");
                ContentText=ContentText.replace("\r", "\\r");
                ContentText=ContentText.replace("\n", "\\n");
                ContentText=ContentText.replace("\"", "\\\"");
                TitleText=ttext.getText().toString();
                TitleText=TitleText.replace("\\", "\\\\");
                TitleText=TitleText.replace("\r", "\\r");
                TitleText=TitleText.replace("\n", "\\n");
                TitleText=TitleText.replace("\"", "\\\"");
                Publish.setEnabled(false);
                Draft.setEnabled(false);
                // Starts the task that asks for a draft.
                new SaveAsDraft().execute();
            }
        });




        // Each formatting button sends one command to the editor and does not affect what has
        // already been captured for a running task.
        Bold.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mEditor.setBold();
            }
        });
        Italic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mEditor.setItalic();
            }
        });
        UnderLine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mEditor.setUnderline();
            }
        });
        h1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mEditor.setHeading(1);
            }
        });
        h2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mEditor.setHeading(2);
            }
        });
        h3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mEditor.setHeading(3);
            }
        });
        bull.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mEditor.setBullets();
            }
        });
        num.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mEditor.setNumbers();
            }
        });
        undo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mEditor.undo();
            }
        });
        redo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mEditor.redo();
            }
        });
        sub.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mEditor.setSubscript();
            }
        });
        sup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mEditor.setSuperscript();
            }
        });
        quote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                                mEditor.setBlockquote();
            }
        });
        links.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LinkDialog.show(WasabeefPostEditor.this, mEditor);
            }
        });

    }

    /**
     * Back is intercepted for a confirmation dialog, and only its EXIT button finishes the
     * activity. Dismissing the dialog leaves the editor and any running task untouched.
     */
    @Override
    public void onBackPressed()
    {
        AlertDialog.Builder builder=new AlertDialog.Builder(this);
        builder.setTitle("Confirm Exit");
        builder.setMessage("Are you sure you want to exit without saving?");
        builder.setPositiveButton("EXIT", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        builder.setNegativeButton("EDIT POST", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.show();

    }



    /**
     * Inner task that reads the pre-escaped static fields when it runs and creates a published
     * post from them.
     */
    public class publishNewPost extends AsyncTask<String, Void, String>
    {
        @Override
        protected String doInBackground(String... params)
        {
            // The token is valid up to and including ExpiryTime in milliseconds; past it no
            // request is made.
            if((System.currentTimeMillis()<=MainActivity.ExpiryTime))
            {
                final MediaType JSON = MediaType.parse("application/json");
                // Title and content are wrapped in quotes here and depend on the click handlers'
                // escaping. Text set without that escaping, such as a bare double quote, gives a
                // body that does not parse.
                String json = "{\"kind\": \"blogger#post\",\"blog\": {\"id\": \"" + BlogActivity.BlogID + "\"},\"title\": \"" + TitleText + "\",\"content\":\"" + ContentText + "\"}";
                // A new client is built per request, and nothing is reused across posts.
                OkHttpClient client = new OkHttpClient();
                Request request = new Request.Builder()
                        .url(MainActivity.ApiRoot + "blogs/" + BlogActivity.BlogID + "/posts/?access_token=" + MainActivity.Authcode)
                        .post(RequestBody.create(JSON, json))
                        .build();
                try
                {
                    okhttp3.Response response = client.newCall(request).execute();
                    // An error status counts as a failure, like an IOException.
                    String answer = response.body().string();
                    return response.isSuccessful() ? answer : null;
                }
                catch (IOException e)
                {
                    // The exception is only logged, and the null that follows leads to the failure
                    // toast.
                    e.printStackTrace();
                }
                return null;
            }
            else
            {
                // Access token has expired: go back to the main screen
                Intent i=new Intent(WasabeefPostEditor.this,MainActivity.class);
                // Started from the worker thread. The null returned below still reaches
                // onPostExecute, which re-enables the buttons.
                startActivity(i);
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result)
        {
            super.onPostExecute(result);
            // null means the request threw, was refused or the token had expired. The screen
            // then stays open with the text.
            if(result==null)
            {
                Toast.makeText(WasabeefPostEditor.this,"Post Not Published!",Toast.LENGTH_SHORT).show();
                // The escaped fields keep their values, and the editor keeps its text, so the user
                // can tap again.
                Publish.setEnabled(true);
                Draft.setEnabled(true);
                return;
            }
            Toast.makeText(WasabeefPostEditor.this,"Post Published Successfully!\nSwipe Down to Refresh Layout",Toast.LENGTH_SHORT).show();
            // finish() only schedules the close, so the parsing below still runs.
            finish();
            try
            {
                JSONObject jsonObject = new JSONObject(result);
                // Only a body with an "items" array updates postURL, and each pass overwrites it,
                // so with two items the second url is kept. A missing "url" is logged, and the
                // last good value stays.
                if(jsonObject.has("items"))
                {
                    JSONArray jsonArray = jsonObject.getJSONArray("items");
                    for(int i=0;i<jsonArray.length();i++)
                    {
                        postURL = jsonArray.getJSONObject(i).getString("url");

                    }
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }

    }



    /**
     * Saves a post as a draft through isDraft=true. fetchBody=false and fetchImages=false ask for
     * a smaller response. Its onPostExecute does not parse the returned body, so postURL is not
     * set.
     */
    public class SaveAsDraft extends AsyncTask<String, Void, String>
    {
        @Override
        protected String doInBackground(String... params)
        {
            if((System.currentTimeMillis()<=MainActivity.ExpiryTime))
            {
                final MediaType JSON = MediaType.parse("application/json");
                // Same body as publishNewPost; the draft request differs only in its query
                // parameters.
                String json = "{\"kind\": \"blogger#post\",\"blog\": {\"id\": \"" + BlogActivity.BlogID + "\"},\"title\": \"" + TitleText + "\",\"content\":\"" + ContentText + "\"}";
                OkHttpClient client = new OkHttpClient();
                Request request = new Request.Builder()
                        .url(MainActivity.ApiRoot + "blogs/" + BlogActivity.BlogID + "/posts?fetchBody=false&fetchImages=false&isDraft=true&access_token=" + MainActivity.Authcode)
                        .post(RequestBody.create(JSON, json))
                        .build();
                try
                {
                    okhttp3.Response response = client.newCall(request).execute();
                    String answer = response.body().string();
                    return response.isSuccessful() ? answer : null;
                }
                catch (IOException e)
                {
                    // Logged only, with null returned below.
                    e.printStackTrace();
                }
                return null;
            }
            else
            {
                // Access token has expired: go back to the main screen
                Intent i=new Intent(WasabeefPostEditor.this,MainActivity.class);
                // Leaves this screen underneath MainActivity. The null result makes onPostExecute
                // show "Post Not Saved!".
                startActivity(i);
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result)
        {
            // Only the null check matters here. The failure path keeps the text and turns both
            // buttons back on.
            if(result==null)
            {
                Toast.makeText(WasabeefPostEditor.this,"Post Not Saved!",Toast.LENGTH_SHORT).show();
                Publish.setEnabled(true);
                Draft.setEnabled(true);
                return;
            }
            Toast.makeText(WasabeefPostEditor.this,"Post Saved as Draft!\nSwipe Down to Refresh Layout",Toast.LENGTH_SHORT).show();
            // On success the editor closes without reading the response body.
            finish();
        }

    }

}
