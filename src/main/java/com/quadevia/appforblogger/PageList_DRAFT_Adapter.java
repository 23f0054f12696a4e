/*
 * Shows a blog's draft pages as RecyclerView rows and lets the user delete or edit each one.
 * onBindViewHolder copies a PagesItem into the row's text views, including the page id and blog
 * id. The click handlers later read those two ids back from the same views. Delete runs
 * DeletePageAsync, which sends an HTTP DELETE on a worker thread and then shows a toast on the
 * main thread. Edit opens WasaBeefPageDRAFT with both ids as extras. The constructor's Context
 * goes into a static field, so the static task uses whichever adapter was built most recently.
 */
package com.quadevia.appforblogger;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class PageList_DRAFT_Adapter extends RecyclerView.Adapter<PageList_DRAFT_Adapter.PageListViewHolder> {
    private List<Object> mRecyclerViewItems;
    /**
     * Static so that the static nested DeletePageAsync can reach it for toasts and intents. Each
     * constructor call replaces it for every instance.
     */
    private static Context context;
    /**
     * Set on the main thread by the delete click, which hands it to DeletePageAsync, so it holds
     * whichever row was tapped last.
     */
    public static String PageID;

    public PageList_DRAFT_Adapter(Context context, List<Object> recyclerViewItems) {
        this.context = context;
        this.mRecyclerViewItems = recyclerViewItems;

    }

    @NonNull
    @Override
    public PageListViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.recycler_page_draft,parent,false);
        return new PageListViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final PageListViewHolder holder, int position) {

        // The list is typed Object, but every element must be a PagesItem, or this cast throws
        // ClassCastException.
        PagesItem pageItem = (PagesItem) mRecyclerViewItems.get(position);

        holder.tTitle.setText(pageItem.getTitle());
        // The ids are stored in views so the click handlers read them from the holder at click
        // time. A recycled holder therefore always acts on the row it currently shows.
        holder.tPageID.setText(pageItem.getId());
        holder.tLastUpdate.setText(pageItem.getUpdated());
        holder.tAuthName.setText(pageItem.getAuthor().getDisplayName());
        holder.tstatus.setText(pageItem.getStatus());
        holder.tPageURL.setText(pageItem.getUrl());
        holder.tBlogID.setText(pageItem.getBlog().getId());


        holder.btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The id is read when the button is tapped, not when the row is bound.
                PageID = holder.tPageID.getText().toString();
                new DeletePageAsync().execute(PageID);
            }
        });

        holder.btnEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(context, WasaBeefPageDRAFT.class);
                // getText() returns a CharSequence, so both extras are stored as CharSequence
                // rather than String.
                intent.putExtra("BlogID",holder.tBlogID.getText());
                intent.putExtra("PageID",holder.tPageID.getText());
                context.startActivity(intent);
            }
        });
    }


    /**
     * Takes the page id; the blog id comes from BlogActivity.BlogID.
     */
    public static class DeletePageAsync extends AsyncTask<String ,Void , String> {

        @Override
        protected String doInBackground(String... params) {
            // ExpiryTime is compared with the current epoch milliseconds. A time exactly equal to
            // it still counts as valid.
            if (System.currentTimeMillis() <= MainActivity.ExpiryTime) {
                OkHttpClient client = new OkHttpClient();
                // The URL is built by plain concatenation. With BlogID "12" and page id "34" it
                // becomes ApiRoot + "blogs/12/pages/34?access_token=" followed by the token.
                Request reqPageDel = new Request.Builder()
                        .url(MainActivity.ApiRoot + "blogs/"+BlogActivity.BlogID+"/pages/"+params[0]+"?access_token="+MainActivity.Authcode)
                        .delete()
                        .build();
                try {
                    // execute() blocks until the response arrives, which is allowed here because
                    // doInBackground runs off the main thread.
                    Response resPageDel = client.newCall(reqPageDel).execute();
                    // An error status or an IOException yields null.
                    String body = resPageDel.body().string();
                    return resPageDel.isSuccessful() ? body : null;
                } catch (IOException e) { e.printStackTrace(); }
                return null;

            }else {
                // Token expired: go back to sign in again
                Intent refreshToken = new Intent(context, MainActivity.class);
                context.startActivity(refreshToken);
                // Returning null makes onPostExecute show the "Page Not Deleted!" toast.
                return null;
            }
        }

        @Override
        protected void onPostExecute(String s) {
            // Runs on the main thread, which is why showing a Toast is allowed here.
            super.onPostExecute(s);
            // Shown once the server has answered.
            Toast.makeText(context, s != null ? "Page Deleted! \n Swipe Down to Refresh Layout" : "Page Not Deleted!", Toast.LENGTH_SHORT).show();
        }
    }
    @Override
    public int getItemCount() {
        // Reads the caller's list directly, so anyone who changes that list must notify the
        // adapter.
        return mRecyclerViewItems.size();
    }

    public class PageListViewHolder extends  RecyclerView.ViewHolder {
        TextView tTitle, tPageID, tLastUpdate, tAuthName,tstatus,tPageURL,tBlogID;
        Button btnDelete ,btnEdit;

        /**
         * Looks up each view once per holder from the recycler_page_draft layout.
         */
        public PageListViewHolder(View itemView) {
            super(itemView);
            tTitle = itemView.findViewById(R.id.pageDraft_Title);
            tAuthName = itemView.findViewById(R.id.pageDraft_author);
            tLastUpdate = itemView.findViewById(R.id.pageDraft_update);
            tPageID = itemView.findViewById(R.id.pageDraft_ID);
            tstatus = itemView.findViewById(R.id.pageDraft_status);
            btnDelete = itemView.findViewById(R.id.pageDraft_delete);
            btnEdit = itemView.findViewById(R.id.pageDraft_edit);
            tPageURL = itemView.findViewById(R.id.pageDraft_url);
            tBlogID = itemView.findViewById(R.id.BlogPageDraft_ID);
        }
    }
}
