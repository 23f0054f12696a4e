/*
 * Loads the blog's live posts from the remote API and shows them in a pull-to-refresh list, with a
 * shimmer placeholder until the first reply arrives. onCreateView inflates the layout, binds a
 * PostsListAdapter to a static list and starts PostPubAsync, and each pull starts another one. The
 * task fetches JSON on a worker thread; back on the main thread it clears the list, turns each
 * post into a PostItem and refills it. The static view, list and shimmer fields are shared by
 * every instance of this fragment and replaced on each onCreateView, so a finishing task draws
 * into whichever view was created last.
 */
package com.quadevia.appforblogger;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.facebook.shimmer.ShimmerFrameLayout;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PostPublished extends Fragment {

    /**
     * Static so the task can reach the current root view for its adapter context and toast;
     * overwritten whenever a view is created.
     */
    private static View view;
    static RecyclerView recyclerView;
    /**
     * Set only in onPostExecute; the adapter built in onCreateView is a local variable and never
     * lands here.
     */
    static PostsListAdapter adapter;
    private static ShimmerFrameLayout mShimmerViewContainer;


    /**
     * Unlike the static views, this is per instance; the task reaches it through the fragment that
     * created it.
     */
    SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Static and not cleared in onCreateView, so a rebuilt view first shows the rows of the
     * previous load until the new task clears and refills the list.
     */
    private static List<Object> mRecyclerViewItems = new ArrayList<>();

    public PostPublished() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_post_published,container,false);

        mShimmerViewContainer = view.findViewById(R.id.shimmer_view_container);
        // The shimmer runs from view creation until the first task finishes, whatever its result;
        // nothing sets it visible again, so later refreshes show only the swipe spinner.
        mShimmerViewContainer.startShimmerAnimation();


        swipeRefreshLayout = view.findViewById(R.id.swiperefresh);

        // An AsyncTask instance can run only once, so each pull builds a new task.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener(){
            @Override
            public void onRefresh() {
                new PostPubAsync().execute();
            }
        });


        recyclerView = view.findViewById(R.id.recycler_postPub);

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // Wraps the shared static list itself, so rows the task adds later are what this adapter
        // counts and binds.
        PostsListAdapter adapter = new PostsListAdapter(getContext(), mRecyclerViewItems);
        recyclerView.setAdapter(adapter);
        new PostPubAsync().execute();

        return view;
    }


    /**
     * Runs one GET on a worker thread and passes the raw JSON body, or null, to onPostExecute on
     * the main thread; it is an inner class so it can call getActivity and startActivity and reach
     * swipeRefreshLayout.
     */
    public class PostPubAsync extends AsyncTask<String, Void, String> {

        /**
         * Stays null if the call or the body read throws, which is how doInBackground ends up
         * returning null.
         */
        String responseData;

        @Override
        protected String doInBackground(String... Data) {

            // The session counts as valid up to and including ExpiryTime: with ExpiryTime 1000 and
            // the clock at 1000 the request is sent, at 1001 MainActivity is started and null is
            // returned.
            if(System.currentTimeMillis() <= MainActivity.ExpiryTime) {

                OkHttpClient client = new OkHttpClient();
                // Asks for at most 100 live posts without bodies, in the admin view, with the
                // token as a query parameter; no page token is sent, so only the first page is
                // read.
                Request request = new Request.Builder().url(MainActivity.ApiRoot + "blogs/" + BlogActivity.BlogID + "/posts?fetchBodies=false&maxResults=100&fetchImages=true&status=live&view=ADMIN&access_token=" + MainActivity.Authcode).build();

                try {
                    Response response = client.newCall(request).execute();
                    // The body is read whatever the status code: an error body without an items
                    // key leaves the list empty, and one that is not JSON leads to the toast
                    // below.
                    responseData = response.body().string();

                } catch (IOException e) {
                    e.printStackTrace();
                }

                return responseData;
            }else{
                Intent mainintent = new Intent(getActivity(), MainActivity.class);
                startActivity(mainintent);

                return null;
            }

        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // stop animating Shimmer and hide the layout
            mShimmerViewContainer.stopShimmerAnimation();
            mShimmerViewContainer.setVisibility(View.GONE);

            // Emptied before the null check, so a failed or expired load leaves an empty list
            // rather than the old rows.
            mRecyclerViewItems.clear();
            recyclerView.getAdapter().notifyDataSetChanged();
            swipeRefreshLayout.setRefreshing(false);

            // no response (request failed or session expired)
            if (result == null) {
                swipeRefreshLayout.setRefreshing(false);
                return;
            }

            try {
                JSONObject root = new JSONObject(result);
                if (root.has("items")) {
                    JSONArray items = root.getJSONArray("items");

                    for(int i = 0; i < items.length(); i++) {

                        JSONObject items_obj = items.getJSONObject(i);
                        // getString and getJSONObject throw JSONException for a missing key, which
                        // ends the whole loop: if the third post has no replies object, the first
                        // two stay listed, the rest are skipped and the toast shows.
                        String post_id = items_obj.getString("id");
                        String post_publish_date = items_obj.getString("published");
                        String post_update_date = items_obj.getString("updated");
                        String post_title = items_obj.getString("title");

                        JSONObject auth_obj = items_obj.getJSONObject("author");
                        String post_author_name = auth_obj.getString("displayName");
                        String post_status = items_obj.getString("status");

                        JSONObject reply_obj = items_obj.getJSONObject("replies");
                        String post_total_reply = reply_obj.getString("totalItems");

                        String post_url = items_obj.getString("url");

                        JSONObject blog_obj = items_obj.getJSONObject("blog");
                        String blog_ID = blog_obj.getString("id");


                        // Builds the wrapper objects that PostsListAdapter reads back through
                        // getAuthor, getReplies and getBlog.
                        Blog blog = new Blog(blog_ID);
                        PostAuthor postAuthor = new PostAuthor(post_author_name);
                        Replies replies = new Replies(post_total_reply);
                        PostItem postItem = new PostItem(post_id, post_title, post_publish_date, post_update_date, post_url, postAuthor, replies, post_status, blog);

                        // Each post gets a new adapter over the same list and is swapped in, so
                        // the list redraws after every item and the last swap holds all posts.
                        mRecyclerViewItems.add(postItem);
                        adapter = new PostsListAdapter(view.getContext(), mRecyclerViewItems);
                        recyclerView.swapAdapter(adapter, false);

                        if(swipeRefreshLayout.isRefreshing()){
                            swipeRefreshLayout.setRefreshing(false);
                        }

                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
                // Uses the static view's context, which belongs to the most recently created view.
                Toast.makeText(view.getContext(), "Some posts could not be read", Toast.LENGTH_SHORT).show();
            }
        }

    }
}
