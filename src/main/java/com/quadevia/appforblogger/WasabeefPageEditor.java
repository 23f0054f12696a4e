/*
 * Lets the user write a Blogger page in a rich-text editor and create it on the blog, either
 * published or as a draft. Tapping Publish or AsDraft copies the editor HTML and the title into
 * static fields, disables both buttons and starts one of two inner AsyncTasks. Each task builds a
 * JSON body with JSONObject.quote and posts it with OkHttp to the pages endpoint of
 * BlogActivity.BlogID, using MainActivity's token. It returns the response body, or null when the
 * call throws, the status is not a success or the token has expired. onPostExecute then either
 * closes the screen or shows a failure toast and turns both buttons back on.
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

/**
 * Editor screen that creates a blog page through the Blogger v3 API. The title and body go into
 * static fields, which the background tasks read.
 */
public class WasabeefPageEditor extends AppCompatActivity {
    RichEditor mEditor;
    EditText ttext;
    /**
     * Written only from an "items" array in a successful response, and each item overwrites it, so
     * the last item's url is the one kept.
     */
    static String postURL;
    /**
     * Hold the title as typed and the HTML with carriage returns removed. Because they are static,
     * every instance of this activity shares the same pair.
     */
    static String TitleText,ContentText;
    /**
     * Publish and AsDraft are always disabled and re-enabled together around a request; the
     * remaining buttons only send formatting commands to the editor.
     */
    Button Bold,Italic,UnderLine,h1,h2,h3,bull,num,undo,redo,sub,sup,quote,links,Publish,AsDraft;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wasabeef_page_editor);

        mEditor = findViewById(R.id.wasabeefPage);
        ttext=findViewById(R.id.wasabeef_Pagetitle);
        Publish=findViewById(R.id.PagePublish);
        AsDraft=findViewById(R.id.PageDraft);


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

        AsDraft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getHtml() is called twice here. A null result becomes an empty string, so the
                // replace below cannot throw and the page is sent with empty content.
                ContentText=mEditor.getHtml()==null ? "" : mEditor.getHtml();
                // Carriage returns are dropped rather than escaped, and JSONObject.quote in the
                // task escapes the rest. For example, "a\r\nb" is sent as the JSON string "a\nb".
                ContentText=ContentText.replace("\r", "");
                // The title is not checked, so an empty field is sent as an empty JSON string.
                TitleText=ttext.getText().toString();
                // The task reads the static fields rather than the views. Both buttons stay off
                // until it has answered, so one tap makes one page.
                Publish.setEnabled(false);
                AsDraft.setEnabled(false);
                // Runs with no arguments, since doInBackground ignores params and reads the static
                // fields when it starts.
                new postasDraft().execute();
            }
        });

        Publish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same capture as the draft handler, so both tasks receive text prepared the same
                // way.
                ContentText=mEditor.getHtml()==null ? "" : mEditor.getHtml();
                ContentText=ContentText.replace("\r", "");
                TitleText=ttext.getText().toString();
                Publish.setEnabled(false);
                AsDraft.setEnabled(false);
                // Starts the task that creates the page without the draft flag.
                new publishNewPage().execute();
            }
        });




        // Each formatting button sends one command to the editor and returns; none of them touches
        // the static fields or the network.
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
                LinkDialog.show(WasabeefPageEditor.this, mEditor);
            }
        });

    }

    /**
     * super is not called, so Back only opens this dialog. EXIT closes the screen, and EDIT PAGE
     * dismisses the dialog and keeps the typed content.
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
        builder.setNegativeButton("EDIT PAGE", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.show();

    }



    /**
     * Inner, non-static task, so it can reach the activity's buttons, finish() and
     * startActivity(). It reads TitleText and ContentText when doInBackground runs, not when the
     * task is created.
     */
    public class publishNewPage extends AsyncTask<String, Void, String>
    {
        @Override
        protected String doInBackground(String... params)
        {
            // The token counts as valid up to and including ExpiryTime, compared in milliseconds
            // with the wall clock. Past that point no request is made.
            if((System.currentTimeMillis()<=MainActivity.ExpiryTime))
            {
                final MediaType JSON = MediaType.parse("application/json");
                // JSONObject.quote adds the surrounding quotes as well as the escapes, which is
                // why the template has none around title and content. For example, She said "hi"
                // becomes "She said \"hi\"".
                String json = "{\"kind\": \"blogger#page\",\"blog\": {\"id\": \"" + BlogActivity.BlogID + "\"},\"title\": " + JSONObject.quote(TitleText) + ",\"content\":" + JSONObject.quote(ContentText) + "}";
                // A new client is built for every request, and nothing is kept between calls.
                OkHttpClient client = new OkHttpClient();
                // The token travels in the query string. ApiRoot has to end with a slash for
                // "blogs/" to form the path.
                Request request = new Request.Builder()
                        .url(MainActivity.ApiRoot + "blogs/" + BlogActivity.BlogID + "/pages?access_token=" + MainActivity.Authcode)
                        .post(RequestBody.create(JSON, json))
                        .build();
                try
                {
                    okhttp3.Response response = client.newCall(request).execute();
                    // An error status counts as a failure, like an IOException. string() reads the
                    // whole body into memory and closes it.
                    String answer = response.body().string();
                    return response.isSuccessful() ? answer : null;
                }
                catch (IOException e)
                {
                    // The exception is only logged. Control falls through to return null, so the
                    // user sees the failure toast and can retry.
                    e.printStackTrace();
                }
                return null;
            }
            else
            {
                // Access token has expired: go back to the main screen
                Intent i=new Intent(WasabeefPageEditor.this,MainActivity.class);
                // MainActivity is started from the worker thread while this screen stays
                // underneath it. The null returned below makes onPostExecute show the failure
                // toast and re-enable the buttons.
                startActivity(i);
            }
            // Reached only from the expiry branch.
            return null;
        }

        @Override
        protected void onPostExecute(String result)
        {
            super.onPostExecute(result);
            // null means the request threw, was refused or the token had expired, so there is
            // nothing to parse and the screen stays open with the text.
            if(result==null)
            {
                // The text stays in the editor, so tapping again resends the same title and body.
                Toast.makeText(WasabeefPageEditor.this,"Page Not Published!",Toast.LENGTH_SHORT).show();
                Publish.setEnabled(true);
                AsDraft.setEnabled(true);
                return;
            }
            Toast.makeText(WasabeefPageEditor.this,"Page Published Successfully!\nSwipe Down to Refresh Layout",Toast.LENGTH_SHORT).show();
            // finish() only schedules the close, so the parsing below still runs on this instance.
            finish();
            try
            {
                JSONObject jsonObject = new JSONObject(result);
                // Only a body that holds an "items" array updates postURL. With three items it
                // ends as the third item's url. An item without "url" throws a JSONException,
                // which is logged and leaves the value from the last good item.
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
     * Same steps as publishNewPage. It differs only in the isDraft=true query parameter and in its
     * toast wording.
     */
    public class postasDraft extends AsyncTask<String, Void, String>
    {
        @Override
        protected String doInBackground(String... params)
        {
            // The same expiry rule applies. When it fails, no draft is created and the buttons
            // come back on through onPostExecute.
            if((System.currentTimeMillis()<=MainActivity.ExpiryTime))
            {
                final MediaType JSON = MediaType.parse("application/json");
                // The body is identical to the published case, so whether the page is a draft is
                // decided only by the URL.
                String json = "{\"kind\": \"blogger#page\",\"blog\": {\"id\": \"" + BlogActivity.BlogID + "\"},\"title\": " + JSONObject.quote(TitleText) + ",\"content\":" + JSONObject.quote(ContentText) + "}";
                OkHttpClient client = new OkHttpClient();
                Request request = new Request.Builder()
                        .url(MainActivity.ApiRoot + "blogs/" + BlogActivity.BlogID + "/pages?isDraft=true&access_token=" + MainActivity.Authcode)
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
                    e.printStackTrace();
                }
                return null;
            }
            else
            {
                // Access token has expired: go back to the main screen
                Intent i=new Intent(WasabeefPageEditor.this,MainActivity.class);
                startActivity(i);
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result)
        {
            super.onPostExecute(result);
            // A failure keeps the editor open and re-enables both buttons, so the same text can be
            // sent again.
            if(result==null)
            {
                Toast.makeText(WasabeefPageEditor.this,"Page Not Saved!",Toast.LENGTH_SHORT).show();
                Publish.setEnabled(true);
                AsDraft.setEnabled(true);
                return;
            }
            Toast.makeText(WasabeefPageEditor.this,"Page Saved as Draft!\nSwipe Down to Refresh Layout",Toast.LENGTH_SHORT).show();
            // The screen closes before the body is parsed. The parse only updates the static
            // postURL and does not depend on the open screen.
            finish();
            try
            {
                JSONObject jsonObject = new JSONObject(result);
                // Same "items" handling as publishNewPage, and it writes the same static postURL.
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

}
