/*
 * Lists a blog's draft posts in a fragment with swipe-to-refresh, the same way the published-pages
 * fragment lists pages. onCreateView starts a shimmer placeholder, attaches a
 * PostsList_DRAFT_Adapter over a static list and starts PostDraftAsync; each swipe runs the task
 * again. The task fetches draft posts without bodies, or opens MainActivity once the token has
 * expired. onPostExecute empties the list and rebuilds it as PostItem objects, including the reply
 * count. There is no onResume override here, so rows stay across a resume until the next fetch.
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

public class PostDraft extends Fragment {

    /**
     * Static, so all instances and every adapter built below share this single list.
     */
    private static List<Object> mRecyclerViewItems = new ArrayList<>();
    private static View view;
    SwipeRefreshLayout swipeRefreshLayout;
    static RecyclerView recyclerView;
    static PostsList_DRAFT_Adapter adapter;
    private static ShimmerFrameLayout mShimmerViewContainer;


    public PostDraft() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_post_draft, container, false);

        mShimmerViewContainer = view.findViewById(R.id.shimmer_view_container);
        mShimmerViewContainer.startShimmerAnimation();

        swipeRefreshLayout = view.findViewById(R.id.swiperefresh);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                new PostDraftAsync().execute();
            }
        });

        recyclerView = view.findViewById(R.id.recycler_postDraft);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // The local variable hides the static adapter field, which stays null until onPostExecute
        // parses a post.
        PostsList_DRAFT_Adapter adapter = new PostsList_DRAFT_Adapter(getContext(),mRecyclerViewItems);
        recyclerView.setAdapter(adapter);

        new PostDraftAsync().execute();



        return view;
    }


    public class PostDraftAsync extends AsyncTask<String ,Void , String> {
        @Override
        protected String doInBackground(String... strings) {

            // The access token counts as valid while the current epoch milliseconds do not exceed
            // ExpiryTime.
            if (System.currentTimeMillis() <= MainActivity.ExpiryTime) {
                OkHttpClient client = new OkHttpClient();
                // maxResults=100 caps the response at 100 drafts, and only this one response is
                // read. fetchImages=true asks for image data while fetchBodies=false leaves the
                // post content out.
                Request request = new Request.Builder()
                        .url(MainActivity.ApiRoot + "blogs/"+BlogActivity.BlogID+"/posts?fetchBodies=false&maxResults=100&fetchImages=true&status=draft&view=ADMIN&access_token="+MainActivity.Authcode)
                        .build();
                try {
                    Response response = client.newCall(request).execute();
                    // The body is returned regardless of the HTTP status. An error body lacking
                    // "items" adds no rows.
                    return response.body().string();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else{
                // Token expired: go back to sign in again
                Intent refreshToken = new Intent(getActivity(),MainActivity.class);
                // After starting sign-in, this path returns null, so onPostExecute only clears the
                // list.
                startActivity(refreshToken);

            }

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // On the main thread the placeholder is hidden and the old rows are removed before
            // anything is parsed. A failed fetch therefore shows an empty list.
            mShimmerViewContainer.stopShimmerAnimation();
            mShimmerViewContainer.setVisibility(View.GONE);
            mRecyclerViewItems.clear();
            recyclerView.getAdapter().notifyDataSetChanged();
            swipeRefreshLayout.setRefreshing(false);
            if (result == null) {
                return;
            }
            try {
                JSONObject object = new JSONObject(result);
                // A response without "items", such as a blog with no drafts, leaves the list
                // empty.
                if (object.has("items")){
                    JSONArray items = object.getJSONArray("items");
                    for (int i=0;i<items.length(); i++){
                        JSONObject post = items.getJSONObject(i);
                        String id = post.getString("id");
                        String title = post.getString("title");
                        // Every key read here is required. A missing one throws JSONException and
                        // stops the loop, so earlier drafts stay listed and later ones are
                        // skipped.
                        String published = post.getString("published");
                        String updated = post.getString("updated");
                        String url = post.getString("url");
                        String status = post.getString("status");
                        JSONObject replies = post.getJSONObject("replies");
                        // Android's JSONObject.getString turns a numeric totalItems into text, so
                        // 3 becomes "3".
                        String totalItems = replies.getString("totalItems");
                        JSONObject author = post.getJSONObject("author");
                        String dispName = author.getString("displayName");
                        JSONObject blog = post.getJSONObject("blog");
                        String blogID = blog.getString("id");

                        Blog mblog = new Blog(blogID);
                        PostAuthor postAuthor = new PostAuthor(dispName);
                        Replies replie = new Replies(totalItems);

                        // The argument order differs from PagesItem: the id comes first here, then
                        // the title.
                        PostItem postItem = new PostItem(id, title, published, updated, url,postAuthor, replie, status , mblog);
                        mRecyclerViewItems.add(postItem);
                        // The adapter is rebuilt after every draft, so the last swap covers the
                        // whole list.
                        adapter = new PostsList_DRAFT_Adapter(view.getContext(),mRecyclerViewItems);
                        recyclerView.swapAdapter(adapter, false);
                        if (swipeRefreshLayout.isRefreshing()){
                            swipeRefreshLayout.setRefreshing(false);
                        }
                    }

                }
            } catch (JSONException e) {
                e.printStackTrace();
                // Shown once for the first malformed draft, because the exception ends the loop.
                Toast.makeText(view.getContext(), "Some drafts could not be read", Toast.LENGTH_SHORT).show();
            }
        }
    }


}
