/*
 * Lists a blog's live pages in a fragment with swipe-to-refresh. onCreateView starts a shimmer
 * placeholder, attaches a PageListAdapter over a static list and starts PagePubAsync; each swipe
 * starts the task again. The task fetches the pages JSON on a worker thread, or opens MainActivity
 * if the token has expired. Back on the main thread it hides the shimmer, empties the list and
 * rebuilds it from the response's "items". The static view, RecyclerView, shimmer and list are
 * shared by all instances, and each onCreateView overwrites them. onResume empties the list again.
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

public class PagePublished extends Fragment {

    /**
     * Static, so one list is shared by every instance. The adapters wrap this same object, so
     * changes show up after a notify or an adapter swap.
     */
    private static List<Object> mRecyclerViewItems = new ArrayList<>();
    private static View view;
    SwipeRefreshLayout swipeRefreshLayout;
    static RecyclerView recyclerView;
    static PageListAdapter adapter;
    private static ShimmerFrameLayout mShimmerViewContainer;

    public PagePublished() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_page_published, container, false);

        mShimmerViewContainer = view.findViewById(R.id.shimmer_view_container);
        mShimmerViewContainer.startShimmerAnimation();

        swipeRefreshLayout = view.findViewById(R.id.swiperefresh);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                new PagePubAsync().execute();
            }
        });

        recyclerView = view.findViewById(R.id.recycler_pagePub);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // This local variable hides the static adapter field. The field is set only in
        // onPostExecute, once an item has been parsed.
        PageListAdapter adapter = new PageListAdapter(getContext(),mRecyclerViewItems);
        recyclerView.setAdapter(adapter);

        new PagePubAsync().execute();

        return view;
    }

    public class PagePubAsync extends AsyncTask<String ,Void , String> {
        @Override
        protected String doInBackground(String... strings) {

            // The same expiry check as the other tasks: the current time must not be past
            // ExpiryTime.
            if (System.currentTimeMillis() <= MainActivity.ExpiryTime) {
                OkHttpClient client = new OkHttpClient();
                // %2C is an encoded comma separating the requested fields, and fetchBodies=false
                // leaves the page content out of the response.
                Request request = new Request.Builder()
                        .url(MainActivity.ApiRoot + "blogs/"+BlogActivity.BlogID+"/pages?fetchBodies=false&status=live&view=ADMIN&fields=etag%2Citems(author%2Cblog%2Cetag%2Cid%2Ckind%2Cpublished%2CselfLink%2Cstatus%2Ctitle%2Cupdated%2Curl)%2Ckind%2CnextPageToken&access_token="+MainActivity.Authcode)
                        .build();
                try {
                    Response response = client.newCall(request).execute();
                    // The body is returned whatever the HTTP status. An error body usually has no
                    // "items", so it adds no rows.
                    return response.body().string();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else{
                // Token expired: go back to sign in again
                Intent refreshToken = new Intent(getActivity(),MainActivity.class);
                // Only the IOException path and this branch fall through to return null.
                startActivity(refreshToken);
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Runs on the main thread. The shimmer is hidden and the list is emptied before
            // parsing, so a null result leaves an empty list with no toast.
            mShimmerViewContainer.stopShimmerAnimation();
            mShimmerViewContainer.setVisibility(View.GONE);
            mRecyclerViewItems.clear();
            // The adapter is notified right after clearing, so the RecyclerView never holds
            // positions of removed rows.
            recyclerView.getAdapter().notifyDataSetChanged();
            swipeRefreshLayout.setRefreshing(false);
            if (result == null) {
                return;
            }
            try {
                JSONObject object = new JSONObject(result);
                // With no "items" key, for example when a blog has no live pages, the list simply
                // stays empty.
                if (object.has("items")){
                    JSONArray items = object.getJSONArray("items");
                    for (int i=0;i<items.length(); i++){
                        JSONObject page = items.getJSONObject(i);
                        // getString and getJSONObject throw JSONException when a key is missing.
                        // That ends the loop: rows parsed earlier stay and later ones are dropped.
                        // If item 3 of 5 lacks "url", two rows show and the toast appears.
                        String id = page.getString("id");
                        String updated = page.getString("updated");
                        String status = page.getString("status");
                        String title = page.getString("title");
                        String url = page.getString("url");
                        JSONObject author = page.getJSONObject("author");
                        String dispName = author.getString("displayName");
                        JSONObject blog = page.getJSONObject("blog");
                        String blogID = blog.getString("id");

                        PageBlog mpageBlog = new PageBlog(blogID);
                        PageAuthor pageAuthor = new PageAuthor(dispName);

                        PagesItem pageItem = new PagesItem(title, id, updated, pageAuthor, status , url, mpageBlog);
                        mRecyclerViewItems.add(pageItem);
                        // A new adapter over the same list is swapped in after each item, so after
                        // the last item it covers every parsed page.
                        adapter = new PageListAdapter(view.getContext(),mRecyclerViewItems);
                        recyclerView.swapAdapter(adapter, false);
                        if (swipeRefreshLayout.isRefreshing()){
                            swipeRefreshLayout.setRefreshing(false);
                        }
                    }

                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(view.getContext(), "Some pages could not be read", Toast.LENGTH_SHORT).show();
            }
        }
    }
    @Override
    public void onResume() {
        super.onResume();
        // onResume clears the rows, and nothing is fetched here. Unless onCreateView runs again,
        // rows return only after a swipe refresh.
        mRecyclerViewItems.clear();
        recyclerView.getAdapter().notifyDataSetChanged();
    }
}
