/*
 * Loads a post that can be reverted to a draft into a title field and a rich-text editor. Edits go
 * back as a PATCH with publish=true; a separate action asks the server to revert the post.
 * onCreate reads the blog and post IDs from the launching intent into static fields, starts the
 * fetch and ties each formatting button to one editor call. The Publish handler escapes the title
 * and HTML into static strings, which EditPostPub splices into a hand-built JSON body on a worker
 * thread. Each network task checks the token expiry kept in MainActivity and opens MainActivity
 * instead once it has passed.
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

public class PostPubEdit extends AppCompatActivity {


    RichEditor mEditor;
    EditText ttext;
    Button Publish,ReDraft;
    /**
     * Static, so PostID and BlogID keep the previous launch's values whenever an intent carries no
     * extras, and postTitle and postContent hold the last escaped save.
     */
    static String getTitle,getContent,postTitle,postContent, PostID,BlogID;
    Button Bold,Italic,UnderLine,h1,h2,h3,bull,num,undo,redo,sub,sup,quote,links;
    static Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post_pub_edit);

        // Without extras the IDs stay as earlier launches left them.
        if (getIntent().getExtras() != null) {
            Intent intent = getIntent();
            PostID = intent.getExtras().getString("PostID");
            BlogID = intent.getExtras().getString("BlogID");


        }
        Publish = findViewById(R.id.editpost_Publish);
        ReDraft = findViewById(R.id.editpost_Revert);
        mEditor = findViewById(R.id.editpost_wasabeef);
        ttext = findViewById(R.id.editpost_title);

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
        // writes into both. Publish stays off until then, so an empty editor never replaces the
        // post.
        Publish.setEnabled(false);
        // Queued on AsyncTask's serial executor, so a task started later by a button runs only
        // after this fetch completes.
        new GetEditPost().execute();



        // Unlike Publish, this button is never disabled, so a revert can be sent before the post
        // has loaded; it needs only the two IDs.
        ReDraft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Revert sends no edits, so any changes made in the editor are lost when the
                // screen closes once the server has answered.
                new RevertPubToDraft().execute();
            }
        });


        Publish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // escape for embedding in the JSON request body
                postContent=mEditor.getHtml();
                // Backslashes are doubled before any other escape adds its own backslash. For
                // example, a"b\c becomes a"b\\c and then a\"b\\c, which is valid inside a JSON
                // string.
                postContent=postContent.replace("\\","\\\\");
                postContent=postContent.replace("\r","\\r");
                postContent=postContent.replace("\n","\\n");
                postContent=postContent.replace("\"","\\\"");

                // Carriage returns are removed from the title rather than escaped, so CRLF arrives
                // as \n.
                postTitle=ttext.getText().toString();
                postTitle=postTitle.replace("\r","");
                postTitle=postTitle.replace("\\","\\\\");
                postTitle=postTitle.replace("\n","\\n");
                postTitle=postTitle.replace("\"","\\\"");


                // The task reads the static fields just written; every tap starts another PATCH.
                new EditPostPub().execute();


            }
        });

        // Each formatting button makes one editor call and leaves this class's fields alone.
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
                // Only heading levels 1 to 3 have buttons.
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
                // Gives the dialog this activity as its context and the editor to act on.
                LinkDialog.show(PostPubEdit.this, mEditor);
            }
        });

    }

    /**
     * Shown on every back press, whether or not anything was edited. EXIT closes the screen, while
     * EDIT POST only dismisses the dialog.
     */
    @Override
    public void onBackPressed() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle("Confirm Exit");
        builder.setMessage("Are you sure you want to exit without saving?");

        builder.setPositiveButton("EXIT", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // A running task is not cancelled by this, so its toast still shows afterwards.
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
     * PATCHes the post with the escaped title and content and sets publish=true in the query,
     * whereas PostDraftEdit sends a PUT. It returns the response text only on a 2xx status.
     */
    public class EditPostPub extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... sf) {

            // only while the access token is still valid; otherwise go back to sign in
            if(System.currentTimeMillis() <= MainActivity.ExpiryTime) {


                // Example: a title of Say "hi" was escaped on click to Say \"hi\", so the body
                // carries "title": "Say \"hi\"".
                RequestBody body = RequestBody.create(MediaType.parse("application/json"), "{\"content\": \"" + postContent + "\",\"title\": \"" + postTitle + "\"}");

                OkHttpClient client = new OkHttpClient();
                // With BlogID 12 and PostID 34: ApiRoot +
                // blogs/12/posts/34?publish=true&access_token= followed by the stored code.
                Request request = new Request.Builder()
                        .url(MainActivity.ApiRoot + "blogs/" + BlogID + "/posts/" + PostID + "?publish=true&access_token=" + MainActivity.Authcode)
                        .patch(body)
                        .build();
                try {
                    Response response = client.newCall(request).execute();

                    String answer = response.body().string();
                    // Reading the body closes the response; a non-2xx status maps to null so the
                    // screen stays open.
                    return response.isSuccessful() ? answer : null;

                } catch (IOException e) {

                    e.printStackTrace();


                }
            }else{
                // Nothing is sent; MainActivity opens over this screen, and the null return shows
                // the failure toast.
                Intent intent = new Intent(PostPubEdit.this,MainActivity.class);
                startActivity(intent);
            }
            // Null on an I/O failure, a refusal or an expired token.
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // On a failure the screen stays open with the edits.
            if (result == null) {
                Toast.makeText(PostPubEdit.this,"Post Not Updated!",Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(PostPubEdit.this,"Post Updated!\nSwipe Down to Refresh Layout",Toast.LENGTH_LONG).show();

            // No result is passed back to the caller, so the toast tells the user to refresh the
            // list manually.
            finish();
        }
    }

    /**
     * POSTs to the post's revert path without sending any edits. It yields the response text on a
     * 2xx status and null otherwise, and onPostExecute closes the screen only on success.
     */
    public class RevertPubToDraft extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... sf) {

            if(System.currentTimeMillis() <= MainActivity.ExpiryTime) {


                // OkHttp's post() requires a body object, so an empty one is supplied; the request
                // carries no fields.
                RequestBody body = RequestBody.create(MediaType.parse("application/json"), "");

                OkHttpClient client = new OkHttpClient();
                Request request = new Request.Builder()
                        .url(MainActivity.ApiRoot + "blogs/" + BlogID + "/posts/" + PostID + "/revert?access_token=" + MainActivity.Authcode)
                        .post(body)
                        .build();
                try {
                    Response response = client.newCall(request).execute();

                    String answer = response.body().string();
                    // A refused revert becomes null, leaving the screen open.
                    return response.isSuccessful() ? answer : null;

                } catch (IOException e) {

                    e.printStackTrace();

                }
            }
            else{
                Intent intent = new Intent(PostPubEdit.this,MainActivity.class);
                startActivity(intent);
            }
            // Null on an I/O failure, a refusal or an expired token.
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            if (result == null) {
                Toast.makeText(PostPubEdit.this,"Post Not Reverted!",Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(PostPubEdit.this,"Post Reverted to Draft State!\nSwipe Down to Refresh Layout",Toast.LENGTH_LONG).show();

            finish();
        }
    }

    /**
     * Fetches the post with fetchBody=true and view=ADMIN. The body is returned regardless of
     * status, so an error reply is rejected at the JSON step in onPostExecute.
     */
    public class GetEditPost extends AsyncTask<String, Void, String> {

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
                Intent intent = new Intent(PostPubEdit.this,MainActivity.class);
                startActivity(intent);
            }
            return null;
        }


        @Override
        protected void onPostExecute(String response) {

            // Null means an I/O failure or an expired token; Publish stays disabled, though
            // ReDraft still works.
            if (response == null) {
                Toast.makeText(PostPubEdit.this,"Post Not Loaded!",Toast.LENGTH_LONG).show();
                return;
            }

            JSONObject js;


            try {
                // A response lacking "title" or "content" throws JSONException, which leaves the
                // fields as they were and Publish off.
                js = new JSONObject(response);

                getTitle = js.getString("title");
                getContent = js.getString("content");

                    // CRLF becomes LF, so a\r\nb is shown as a\nb.
                    getContent = getContent.replace("\r", "");
                    getTitle = getTitle.replace("\r", "");


                ttext.setText(getTitle);
                mEditor.setHtml(getContent);
                // Only Publish needs enabling here, since ReDraft was never disabled.
                Publish.setEnabled(true);

            } catch (JSONException e) {

                e.printStackTrace();
                Toast.makeText(PostPubEdit.this,"Post Not Loaded!",Toast.LENGTH_LONG).show();
            }

        }
    }
}
