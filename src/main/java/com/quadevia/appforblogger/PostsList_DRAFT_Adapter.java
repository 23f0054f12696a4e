/*
 * Binds PostItem rows into the recycler_post_draft layout, with a delete button and an edit button
 * that opens PostDraftEdit with the row's blog and post ids. The list is held by reference from
 * the caller, so its later changes decide what getItemCount and onBindViewHolder see.
 * DeletePostAsync sends the DELETE on a worker thread using MainActivity's session values and
 * BlogActivity.BlogID, and reports only failure; the row is left in place and the toast asks for a
 * swipe to refresh.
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

public class PostsList_DRAFT_Adapter extends RecyclerView.Adapter<PostsList_DRAFT_Adapter.PostListViewHolder> {

    /**
     * Inflates rows, starts activities and shows the toasts, including those from the delete task.
     */
    private Context context;
    /**
     * The caller's own list, not a copy, so changes made by the caller are seen here.
     */
    private List<Object> mRecyclerViewItems;

    public PostsList_DRAFT_Adapter(Context context, List<Object> recyclerViewItem) {
        this.context = context;
        this.mRecyclerViewItems = recyclerViewItem;
    }

    @NonNull
    @Override
    public PostListViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {

        // One layout for every row; the view type argument is not read.
        View view = LayoutInflater.from(context).inflate(R.layout.recycler_post_draft, viewGroup, false);
        return new PostListViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull PostListViewHolder viewHolder, int i) {
        // Items are typed Object; a non-PostItem element throws ClassCastException on this cast.
        final PostItem postItems = (PostItem) mRecyclerViewItems.get(i);

        viewHolder.tPostTitle.setText(postItems.getTitle());
        viewHolder.tPostURL.setText(postItems.getUrl());
        viewHolder.tPostStatus.setText(postItems.getStatus());
        viewHolder.tPubDate.setText(postItems.getPublished());
        viewHolder.tUpDate.setText(postItems.getUpdated());
        viewHolder.tAuthName.setText(postItems.getAuthor().getDisplayName());
        viewHolder.tComments.setText(postItems.getReplies().getTotalItems());
        // These two TextViews carry the ids the click handlers read back, rather than postItems.
        viewHolder.blogID.setText(postItems.getBlog().getId());
        viewHolder.PostID.setText(postItems.getId());


        viewHolder.btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Handed to the task as it is created, so a second tap before the task runs
                // cannot change which post it deletes.
                PostID = viewHolder.PostID.getText().toString();

                // Passes the id as the task argument, so the request uses the value read at tap
                // time.
                new DeletePostAsync().execute(PostID);

                // Appears at once, before the DELETE completes; this adapter does not drop the
                // row, so it stays until the list is reloaded.
                Toast.makeText(context, "Swipe Down to Refresh Layout", Toast.LENGTH_SHORT).show();

            }
        });

        viewHolder.btnEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent editIntent = new Intent(context, PostDraftEdit.class);

                // Both ids are CharSequence values from getText, stored under BlogID and PostID.
                editIntent.putExtra("BlogID", viewHolder.blogID.getText());
                editIntent.putExtra("PostID", viewHolder.PostID.getText());
                context.startActivity(editIntent);
            }
        });
    }

    /**
     * Static: one value for all rows and instances, holding the last tapped post id.
     */
    public static String PostID;

    /**
     * Sends a DELETE for the post id it is given under BlogActivity.BlogID, not the row's own
     * blog id.
     */
    public class DeletePostAsync extends AsyncTask<String, Void, String> {

        /**
         * Null at the start of each task; stays null on IOException and is set back to null for a
         * non-2xx reply.
         */
        String deleteResponse;

        @Override
        protected String doInBackground(String... Data) {

            // Inclusive check: a clock equal to ExpiryTime still sends the request.
            if(System.currentTimeMillis() <= MainActivity.ExpiryTime) {

                OkHttpClient client = new OkHttpClient();
                // DELETE on blogs/{BlogID}/posts/{id}, token in the query string; Data[0] is the
                // id given to execute.
                Request request = new Request.Builder().url(MainActivity.ApiRoot + "blogs/" +  BlogActivity.BlogID + "/posts/"+ Data[0] +"?access_token=" + MainActivity.Authcode).delete().build();

                try {
                    Response response = client.newCall(request).execute();
                    // Read before the status test, so a successful reply, even with an empty body,
                    // yields a non-null result.
                    deleteResponse = response.body().string();
                    if (!response.isSuccessful()) {
                        deleteResponse = null;
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                }

                // Null when the call threw IOException or the server refused the delete.
                return deleteResponse;
            }else{
                // Expired session opens MainActivity and returns null, which also triggers the
                // not-deleted toast.
                Intent mainintent = new Intent(context, MainActivity.class);
                context.startActivity(mainintent);

                return null;
            }

        }

        @Override
        protected void onPostExecute(String result) {
            // Only the null case is reported; a successful delete produces no message here.
            if (result == null) {
                Toast.makeText(context, "Post Not Deleted!", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public int getItemCount() {
        // Live size of the shared list, so it tracks the caller's additions and clears.
        return mRecyclerViewItems.size();
    }

    /**
     * Finds each child view once per inflated row; binding then only sets text and listeners.
     */
    public class PostListViewHolder extends RecyclerView.ViewHolder {
        TextView tPostTitle, tPostURL, tPostStatus, tPubDate, tUpDate, tAuthName, tComments, tLabel, blogID, PostID;
        Button btnDelete, btnEdit;

        public PostListViewHolder(@NonNull View itemView) {
            super(itemView);

            tPostTitle = itemView.findViewById(R.id.post_Title);
            tPostURL = itemView.findViewById(R.id.postURL);
            tPostStatus = itemView.findViewById(R.id.post_status);
            tPubDate = itemView.findViewById(R.id.post_publish);
            tUpDate = itemView.findViewById(R.id.post_update);
            tAuthName = itemView.findViewById(R.id.post_author);
            tComments = itemView.findViewById(R.id.postComments);
            tLabel = itemView.findViewById(R.id.postLabel);
            blogID = itemView.findViewById(R.id.rec_blog_ID);
            PostID = itemView.findViewById(R.id.rec_post_ID);

            btnDelete = itemView.findViewById(R.id.post_delete);
            btnEdit = itemView.findViewById(R.id.post_edit);
        }
    }
}
