package com.quadevia.appforblogger;

import android.content.Intent;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

public class RowsTest extends AppTestBase {

    @Test
    public void shareOpensThePostsUrl() {
        BlogActivity blog = openBlog(0);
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
        press(blog, 2, R.id.recycler_postDraft, R.id.post_delete);
        waitFor(() -> stored("posts", "2003") == null);
        assertNotNull(stored("posts", "2002"));
    }

    @Test
    public void deletesDraftAndPublishedPages() {
        BlogActivity blog = openBlog(3);
        press(blog, 3, R.id.recycler_pagePub, R.id.pageDraft_delete);
        waitFor(() -> stored("pages", "3001") == null);
        press(blog, 4, R.id.recycler_pageDraft, R.id.pageDraft_delete);
        waitFor(() -> stored("pages", "3002") == null);
    }
}
