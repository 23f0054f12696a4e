/*
 * Loads a post from the blog API into a title field and a rich-text editor, then sends the edited
 * pair back with a PUT, either as it is or with publish=true. onCreate reads the blog and post IDs
 * from the launching intent, starts the fetch and wires each formatting button to a single editor
 * call. The two save handlers escape the title and HTML into static strings, which a task then
 * splices into a hand-built JSON body on a worker thread. Every network task first compares the
 * clock with the token expiry held in MainActivity, and once it has passed, opens MainActivity
 * instead of calling the API.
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
 * Editor screen for a draft post. It loads the post's title and HTML body, then either saves them
 * back or publishes them. The IDs and the outgoing text live in static fields, which the tasks
 * below read and which keep their values after the activity finishes.
 */
public class PostDraftEdit extends AppCompatActivity {

    RichEditor mEditor;
    EditText ttext;
    Button Publish,Update;
    /**
     * getTitle and getContent hold what was last loaded; postTitle and postContent hold the
     * escaped text of the last save click. Since these fields are static, PostID and BlogID keep
     * an earlier launch's values whenever an intent carries no extras.
     */
    static String getTitle,getContent,postTitle,postContent, PostID,BlogID;
    Button Bold,Italic,UnderLine,h1,h2,h3,bull,num,undo,redo,sub,sup,quote,links;
    static Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post_draft_edit);

        // Without extras the IDs are not assigned, so the fetch below builds its URL from whatever
        // the static fields already hold.
        if (getIntent().getExtras() != null) {
            Intent intent = getIntent();
            PostID = intent.getExtras().getString("PostID");
            BlogID = intent.getExtras().getString("BlogID");


        }

        Update = findViewById(R.id.editpostDraft_Update);
        Publish = findViewById(R.id.editpostDraft_Publish);
        mEditor = findViewById(R.id.editpostDraft_wasabeef);
        ttext = findViewById(R.id.editpostDraft_title);

        mContext=getApplicationContext();


        Bold = findViewById(R.id.mBold);
        Italic = findViewById(R.id.mItalic);
        UnderLine = findViewById(R.id.mUnder);
        h1 = findViewById(R.id.mH1);
        h2 = findViewById(R.id.mH2);
        h3 = findViewById(R.id.mH3);
        bull = findViewById(R.id.mBull);
        num = findViewById(R.id.mNum);
        undo = findViewById(R.id.mUndo);
        redo = findViewById(R.id.mRedo);
        sub = findViewById(R.id.mSub);
        sup = findViewById(R.id.mSup);
        quote = findViewById(R.id.mQuote);
        links = findViewById(R.id.mLink);

        mEditor.setPadding(10, 10, 10, 10);


        // Started only after the title field and editor are looked up, because onPostExecute
        // writes into both. Update and Publish stay off until then, so an empty editor never
        // replaces the post.
        Update.setEnabled(false);
        Publish.setEnabled(false);
        // AsyncTask.execute queues tasks on the platform's default serial executor, so any save
        // task started later runs only after this fetch has finished.
        new GetEditDraftPost().execute();



        Update.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // escape for embedding in the JSON request body
                postContent=mEditor.getHtml();
                // Backslashes are doubled first so that the backslashes added by the later
                // replacements are not doubled again. For example, a"b\c becomes a"b\\c here and
                // then a\"b\\c after the quote step; in the reverse order the quote would turn
                // into \\", which ends the JSON string early.
                postContent=postContent.replace("\\","\\\\");
                postContent=postContent.replace("\r","\\r");
                postContent=postContent.replace("\n","\\n");
                postContent=postContent.replace("\"","\\\"");

                // The title drops carriage returns instead of escaping them, so a CRLF line break
                // arrives as a single \n.
                postTitle=ttext.getText().toString();
                postTitle=postTitle.replace("\r","");
                postTitle=postTitle.replace("\\","\\\\");
                postTitle=postTitle.replace("\n","\\n");
                postTitle=postTitle.replace("\"","\\\"");


                // The task reads postContent and postTitle from the static fields on its worker
                // thread. Both were set just above on the UI thread, and each tap starts another
                // PUT.
                new UpdatePostDraftPub().execute();
            }
        });

        // Escapes exactly as Update does; only the task differs, because it adds publish=true to
        // the query.
        Publish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                postContent=mEditor.getHtml();
                postContent=postContent.replace("\\","\\\\");
                postContent=postContent.replace("\r","\\r");
                postContent=postContent.replace("\n","\\n");
                postContent=postContent.replace("\"","\\\"");

                postTitle=ttext.getText().toString();
                postTitle=postTitle.replace("\r","");
                postTitle=postTitle.replace("\\","\\\\");
                postTitle=postTitle.replace("\n","\\n");
                postTitle=postTitle.replace("\"","\\\"");


                new PublishPostDraftPub().execute();



            }
        });



        // Each formatting button forwards one call to the editor and changes no field of this
        // class.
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
                // Levels 1 to 3 are the only headings offered, one button each.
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
                // Passes this activity as the dialog's context, together with the editor it acts
                // on.
                LinkDialog.show(PostDraftEdit.this, mEditor);
            }
        });

    }

    /**
     * Asks every time, even with no edits or while a task is running; only EXIT closes the screen,
     * and EDIT POST just dismisses the dialog.
     */
    @Override
    public void onBackPressed() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle("Confirm Exit");
        builder.setMessage("Are you sure you want to exit without saving?");

        builder.setPositiveButton("EXIT", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // A save task still in flight is not cancelled, so its toast still appears after
                // the screen closes.
                finish();
            }
        });

        builder.setNegativeButton("EDIT POST", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();


    }


    /**
     * Sends the escaped title and content as the post's new body without a publish flag. It
     * returns the response text on a 2xx status and null otherwise, so the screen closes only when
     * the server accepted the change.
     */
    public class UpdatePostDraftPub extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... sf) {

            // only while the access token is still valid; otherwise go back to sign in
            if(System.currentTimeMillis() <= MainActivity.ExpiryTime) {

                MediaType mediaType = MediaType.parse("application/json");
                // Example: title Say "hi" was escaped to Say \"hi\" on click and appears here as
                // "title": "Say \"hi\"". This relies entirely on the escaping done in the click
                // handlers.
                String data = "{\"content\": \"" + postContent + "\",\"title\": \"" + postTitle + "\"}";
                RequestBody body = RequestBody.create(mediaType, data);
                OkHttpClient client = new OkHttpClient();
                // With BlogID 12 and PostID 34 the URL is ApiRoot +
                // blogs/12/posts/34?access_token= followed by the stored code.
                Request request = new Request.Builder()
                        .url(MainActivity.ApiRoot + "blogs/" + BlogID + "/posts/" + PostID + "?access_token=" + MainActivity.Authcode)
                        .put(body)
                        .build();
                try {
                    // execute() blocks until the reply arrives, which is allowed because
                    // doInBackground runs off the UI thread.
                    Response response = client.newCall(request).execute();

                    // The body is read before the status check, and reading it also closes the
                    // response; a non-2xx status then yields null so that onPostExecute reports
                    // failure.
                    String answer = response.body().string();
                    return response.isSuccessful() ? answer : null;

                } catch (IOException e) {

                    e.printStackTrace();
                }
            }
            else{
                // The post is not sent. MainActivity opens over this screen, which stays in the
                // back stack, and the null return below also shows the failure toast.
                Intent intent = new Intent(PostDraftEdit.this,MainActivity.class);
                startActivity(intent);
            }
            // Reached on an I/O failure or an expired token.
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // On a failure the screen stays open with the edits.
            if (result == null) {
                Toast.makeText(PostDraftEdit.this,"Post Not Updated!",Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(PostDraftEdit.this,"Post Updated!\nSwipe Down to Refresh Layout",Toast.LENGTH_LONG).show();

            // No result is set for the calling screen, which is why the toast asks the user to
            // refresh it by hand.
            finish();
        }
    }

    /**
     * Same request and handling as UpdatePostDraftPub, except that the query adds publish=true and
     * the toasts say published.
     */
    public class PublishPostDraftPub extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... sf) {

            if(System.currentTimeMillis() <= MainActivity.ExpiryTime) {

                MediaType mediaType = MediaType.parse("application/json");
                String data = "{\"content\": \"" + postContent + "\",\"title\": \"" + postTitle + "\"}";
                RequestBody body = RequestBody.create(mediaType, data);
                OkHttpClient client = new OkHttpClient();
                Request request = new Request.Builder()
                        .url(MainActivity.ApiRoot + "blogs/" + BlogID + "/posts/" + PostID + "?publish=true&access_token=" + MainActivity.Authcode)
                        .put(body)
                        .build();
                try {
                    Response response = client.newCall(request).execute();

                    String answer = response.body().string();
                    // A non-2xx reply becomes null, keeping the screen open with the edits.
                    return response.isSuccessful() ? answer : null;

                } catch (IOException e) {

                    e.printStackTrace();
                }
            }
            else{
                // The publish request is skipped; the sign-in screen opens on top and this one
                // stays behind it.
                Intent intent = new Intent(PostDraftEdit.this,MainActivity.class);
                startActivity(intent);
            }
            // Null on an I/O failure, a refused request or an expired token.
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            if (result == null) {
                Toast.makeText(PostDraftEdit.this,"Post Not Published!",Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(PostDraftEdit.this,"Post Published!\nSwipe Down to Refresh Layout",Toast.LENGTH_LONG).show();

            finish();
        }
    }

    /**
     * Fetches the post with fetchBody=true and view=ADMIN. It returns the body whatever the
     * status, so an error reply reaches onPostExecute and fails there at the JSON step.
     */
    public class GetEditDraftPost extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... sf) {


            if(System.currentTimeMillis() <= MainActivity.ExpiryTime) {

                OkHttpClient client = new OkHttpClient();

                Request request = new Request.Builder()
                        .url(MainActivity.ApiRoot + "blogs/" + BlogID + "/posts/" + PostID + "?fetchBody=true&view=ADMIN&access_token=" + MainActivity.Authcode)
                        .build();

                try {
                    Response response = client.newCall(request).execute();
                    return response.body().string();

                } catch (IOException e) {

                    e.printStackTrace();
                }
            }
            else{
                Intent intent = new Intent(PostDraftEdit.this,MainActivity.class);
                startActivity(intent);
            }
            return null;
        }


        @Override
        protected void onPostExecute(String response) {

            // Null means an I/O failure or an expired token; both buttons stay disabled, so
            // nothing can be saved from this screen.
            if (response == null) {
                Toast.makeText(PostDraftEdit.this,"Post Not Loaded!",Toast.LENGTH_LONG).show();
                return;
            }

            JSONObject js;


            try {
                // If "title" or "content" is missing, getString throws JSONException, which leaves
                // the title field and editor untouched and the save buttons off.
                js = new JSONObject(response);

                getTitle = js.getString("title");
                getContent = js.getString("content");


                  // Stripping carriage returns turns CRLF line breaks into LF, for example a\r\nb
                  // into a\nb, before the text is shown.
                  getContent = getContent.replace("\r", "");
                   getTitle = getTitle.replace("\r", "");



                // These writes run on the UI thread in onPostExecute, after onCreate has looked
                // both views up.
                ttext.setText(getTitle);
                mEditor.setHtml(getContent);
                // The save buttons are enabled only here, after a successful parse, so a save
                // always follows a complete load.
                Update.setEnabled(true);
                Publish.setEnabled(true);

            } catch (JSONException e) {

                e.printStackTrace();
                Toast.makeText(PostDraftEdit.this,"Post Not Loaded!",Toast.LENGTH_LONG).show();
            }

        }
    }
}
