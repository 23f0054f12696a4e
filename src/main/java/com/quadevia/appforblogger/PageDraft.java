/*
 * Loads the current blog's draft pages into a RecyclerView when the view is created and on each
 * pull-to-refresh. Both routes run a new PageDraftAsync, which fetches the page list off the main
 * thread. On the main thread it then hides the shimmer placeholder, ends the refresh spinner and
 * refills mRecyclerViewItems. The request reads BlogActivity.BlogID and MainActivity's ApiRoot,
 * Authcode and ExpiryTime, so it depends on both screens having set them.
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

/**
 * Fragment listing the blog's draft pages, with pull-to-refresh, in PageList_DRAFT_Adapter's rows.
 */
public class PageDraft extends Fragment {

    /**
     * Filled in place and never replaced, so the list handed to the adapter in onCreateView is the
     * one each task refills; it holds PagesItem rows.
     */
    private List<Object> mRecyclerViewItems = new ArrayList<>();
    SwipeRefreshLayout swipeRefreshLayout;
    RecyclerView recyclerView;
    private ShimmerFrameLayout mShimmerViewContainer;

    public PageDraft() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_page_draft, container, false);

        mShimmerViewContainer = view.findViewById(R.id.shimmer_view_container);
        mShimmerViewContainer.startShimmerAnimation();

        swipeRefreshLayout = view.findViewById(R.id.swiperefresh);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Each pull starts another task; AsyncTask.execute runs such tasks one at a time
                // on the serial executor.
                new PageDraftAsync().execute();
            }
        });

        recyclerView = view.findViewById(R.id.recycler_pageDraft);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // The adapter is attached before the first fetch, because onPostExecute calls
        // notifyDataSetChanged on it.
        recyclerView.setAdapter(new PageList_DRAFT_Adapter(getContext(), mRecyclerViewItems));

        new PageDraftAsync().execute();

        return view;
    }

    public class PageDraftAsync extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... strings) {

            // Example: with ExpiryTime at T + 3,600,000, a refresh at T + 3,600,001 skips the
            // request and sends the user to MainActivity; an ExpiryTime of 0, before any sign-in,
            // does the same.
            if (System.currentTimeMillis() <= MainActivity.ExpiryTime) {
                OkHttpClient client = new OkHttpClient();
                Request request = new Request.Builder()
                        .url(MainActivity.ApiRoot + "blogs/" + BlogActivity.BlogID + "/pages?fetchBodies=false&status=draft&view=ADMIN&access_token=" + MainActivity.Authcode)
                        .build();
                try {
                    Response response = client.newCall(request).execute();
                    return response.body().string();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                // Token expired: go back to sign in again
                startActivity(new Intent(getActivity(), MainActivity.class));
            }
            // Null, from a failed call or an expired token, still reaches onPostExecute, which
            // then shows an empty list.
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // The shimmer is hidden and the spinner stopped whatever the result, so a failure
            // never leaves the list looking busy.
            mShimmerViewContainer.stopShimmerAnimation();
            mShimmerViewContainer.setVisibility(View.GONE);
            swipeRefreshLayout.setRefreshing(false);
            mRecyclerViewItems.clear();
            // A missing field stops the loop; the pages read before it stay in the list.
            if (result != null) {
                try {
                    JSONObject object = new JSONObject(result);
                    if (object.has("items")) {
                        JSONArray items = object.getJSONArray("items");
                        for (int i = 0; i < items.length(); i++) {
                            JSONObject page = items.getJSONObject(i);
                            // All seven values are read before the add, so a page missing any of
                            // them is left out whole, never half built.
                            String id = page.getString("id");
                            String updated = page.getString("updated");
                            String status = page.getString("status");
                            String title = page.getString("title");
                            String url = page.getString("url");
                            String dispName = page.getJSONObject("author").getString("displayName");
                            String blogID = page.getJSONObject("blog").getString("id");

                            mRecyclerViewItems.add(new PagesItem(title, id, updated, new PageAuthor(dispName), status, url, new PageBlog(blogID)));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getContext(), "Some pages could not be read", Toast.LENGTH_SHORT).show();
                }
            }
            // Reached after success, a parse error and a null result alike, so the view is redrawn
            // from the refilled list.
            recyclerView.getAdapter().notifyDataSetChanged();
        }
    }
}
