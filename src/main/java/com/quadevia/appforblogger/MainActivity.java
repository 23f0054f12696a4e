/*
 * Gets an access token for the first com.google account on the device and lists that account's
 * blogs. onCreate wires the list taps, invalidates any earlier token, then asks AccountManager for
 * a new one. The callback stores the token and its expiry in the static fields and starts
 * GetBlogs. GetBlogs fetches the list off the main thread, then refills blogIDs and the shown
 * names in the same order, so a tapped position indexes blogIDs.
 */
package com.quadevia.appforblogger;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Launcher. Signs in through AccountManager, then lists the user's blogs; tapping one opens
 * BlogActivity for it. Every screen sends the user back here once ExpiryTime has passed.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * The access token, sent as access_token on every request.
     */
    static String Authcode;
    /**
     * When Authcode runs out, in epoch milliseconds.
     */
    static long ExpiryTime;
    /**
     * Root of the web API. The system property blogger.api points the app at another server.
     */
    static String ApiRoot = System.getProperty("blogger.api", "https://www.googleapis.com/blogger/v3/");

    /**
     * Account type whose first account is used, and the OAuth2 scope string passed as the token
     * type.
     */
    static final String ACCOUNT_TYPE = "com.google";
    static final String TOKEN_TYPE = "oauth2:https://www.googleapis.com/auth/blogger";
    /**
     * An access token lives one hour.
     */
    static final long TOKEN_LIFETIME = 60 * 60 * 1000;

    ListView blogList;
    List<String> blogIDs = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        blogList = findViewById(R.id.blog_list);
        blogList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent blogIntent = new Intent(MainActivity.this, BlogActivity.class);
                // The tapped row's position picks the id, and BlogActivity reads it from the
                // BlogID extra.
                blogIntent.putExtra("BlogID", blogIDs.get(position));
                startActivity(blogIntent);
            }
        });

        AccountManager accountManager = AccountManager.get(this);
        Account[] accounts = accountManager.getAccountsByType(ACCOUNT_TYPE);
        // With no such account, no token is requested and the list never gets an adapter.
        if (accounts.length == 0) {
            Toast.makeText(this, R.string.no_account, Toast.LENGTH_LONG).show();
            return;
        }
        // Signing in again: the old token is dropped so that a fresh one is issued.
        if (Authcode != null) {
            accountManager.invalidateAuthToken(ACCOUNT_TYPE, Authcode);
        }
        // accounts[0] is used even when several accounts exist; with a null Handler the callback
        // runs on the main thread, so it may show toasts and start the AsyncTask.
        accountManager.getAuthToken(accounts[0], TOKEN_TYPE, null, this, new AccountManagerCallback<Bundle>() {
            @Override
            public void run(AccountManagerFuture<Bundle> future) {
                // A cancelled, failed or keyless result leaves token null and ends in the refusal
                // toast, with Authcode and ExpiryTime left as they were.
                String token = null;
                try {
                    token = future.getResult().getString(AccountManager.KEY_AUTHTOKEN);
                } catch (OperationCanceledException | AuthenticatorException | IOException e) {
                    e.printStackTrace();
                }
                if (token == null) {
                    Toast.makeText(MainActivity.this, R.string.sign_in_refused, Toast.LENGTH_LONG).show();
                    return;
                }
                Authcode = token;
                // Example: a token granted at time T expires at T + 3,600,000 ms, and the list
                // fragments compare the clock against this value.
                ExpiryTime = System.currentTimeMillis() + TOKEN_LIFETIME;
                new GetBlogs().execute();
            }
        }, null);
    }

    /**
     * Fetches the user's blogs and shows their names; their ids are kept for the taps.
     */
    public class GetBlogs extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            OkHttpClient client = new OkHttpClient();
            // The token travels as the access_token query parameter; ApiRoot is prefixed as is, so
            // it must end with a slash.
            Request request = new Request.Builder().url(ApiRoot + "users/self/blogs?access_token=" + Authcode).build();
            try {
                Response response = client.newCall(request).execute();
                // OkHttp returns the body for any HTTP status, error bodies included; only an
                // IOException yields null.
                return response.body().string();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            List<String> names = new ArrayList<>();
            // Cleared even when result is null, so a failed fetch shows an empty list rather than
            // stale rows.
            blogIDs.clear();
            if (result != null) {
                try {
                    JSONObject root = new JSONObject(result);
                    if (root.has("items")) {
                        JSONArray items = root.getJSONArray("items");
                        for (int i = 0; i < items.length(); i++) {
                            JSONObject blog = items.getJSONObject(i);
                            // Both fields are read before either add, so a blog missing its name
                            // throws before names and blogIDs can fall out of step.
                            String id = blog.getString("id");
                            names.add(blog.getString("name"));
                            blogIDs.add(id);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // The adapter is set on failure too, so the list always gets one once a token has
            // arrived.
            blogList.setAdapter(new ArrayAdapter<>(MainActivity.this, android.R.layout.simple_list_item_1, names));
        }
    }
}
