/*
 * Taps the buttons on rows of the blog screen's lists and checks the outcome, either in the next
 * started intent or in the API stub's store. press(blog, tab, list, button) takes the tab index
 * and list id of one of the five lists: 0 published posts, 1 scheduled, 2 drafts, 3 published
 * pages, 4 draft pages. A delete is checked by waiting until stored(kind, id) gives null, because
 * the store changes only after the app's request has run.
 */
package com.quadevia.appforblogger;

import android.content.Intent;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;

import org.json.JSONObject;

import org.junit.Test;

import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

public class RowsTest extends AppTestBase {

    @Test
    public void shareOpensThePostsUrl() {
        BlogActivity blog = openBlog(0);
        // Share on the first published post must start an ACTION_VIEW intent whose data is that
        // post's url from the sample data.
        press(blog, 0, R.id.recycler_postPub, R.id.post_share);
        Intent view = next();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://garden-notes.example/2026/03/spring-planting.html", view.getDataString());

        press(blog, 1, R.id.recycler_postSch, R.id.post_share);
        assertEquals("http://garden-notes.example/2027/07/summer-harvest.html", next().getDataString());
    }

    @Test
    public void deletesPostsFromBothAdapters() {
        BlogActivity blog = openBlog(0);
        press(blog, 0, R.id.recycler_postPub, R.id.post_delete);
        waitFor(() -> stored("posts", "2001") == null);
        // The second delete comes from the draft list, so the published and draft adapters are
        // each covered.
        press(blog, 2, R.id.recycler_postDraft, R.id.post_delete);
        waitFor(() -> stored("posts", "2003") == null);
        // Post 2002 sits in the scheduled list and was never tapped, so it must still be stored.
        assertNotNull(stored("posts", "2002"));
    }

    /** Two taps before the first delete has run delete both rows' posts, in both adapters. */
    @Test
    public void twoQuickDeletesDeleteBothPosts() throws Exception {
        // Copies of posts 2001 and 2003 under the new ids 2010 and 2011 give the published and
        // draft lists a second row each.
        api.items(BLOG, "posts").put(new JSONObject(stored("posts", "2001").toString()).put("id", "2010"))
                .put(new JSONObject(stored("posts", "2003").toString()).put("id", "2011"));
        BlogActivity blog = openBlog(0);
        int[] tabs = {0, 2};
        int[] lists = {R.id.recycler_postPub, R.id.recycler_postDraft};
        String[][] ids = {{"2001", "2010"}, {"2003", "2011"}};
        for (int i = 0; i < tabs.length; i++) {
            tab(blog, tabs[i]);
            RecyclerView list = list(blog, lists[i]);
            CountDownLatch hold = new CountDownLatch(1);
            // This task blocks AsyncTask's serial executor until the latch is released, so any
            // task the two taps queue there waits behind it, and both taps land before either
            // delete runs.
            AsyncTask.SERIAL_EXECUTOR.execute(() -> {
                try {
                    hold.await();
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            });
            row(list, 0).findViewById(R.id.post_delete).performClick();
            row(list, 1).findViewById(R.id.post_delete).performClick();
            hold.countDown();
            // After the latch is released, settle() lets the queued work finish before the store
            // is read.
            settle();
            assertNull(stored("posts", ids[i][0]));
            assertNull(stored("posts", ids[i][1]));
        }
    }

    @Test
    public void deletesDraftAndPublishedPages() {
        BlogActivity blog = openBlog(3);
        // Pages use pageDraft_delete in both lists, the published one on tab 3 and the draft one
        // on tab 4.
        press(blog, 3, R.id.recycler_pagePub, R.id.pageDraft_delete);
        waitFor(() -> stored("pages", "3001") == null);
        press(blog, 4, R.id.recycler_pageDraft, R.id.pageDraft_delete);
        waitFor(() -> stored("pages", "3002") == null);
    }
}
