package com.quadevia.appforblogger;

import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class ListsTest extends AppTestBase {

    /** The list under the tab shows the one stored item of its kind, and a pull shows a change. */
    private void showsAndRefreshes(int tab, int listId, int titleId, String kind, String id, String title) throws Exception {
        final RecyclerView list = list(openBlog(tab), listId);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(title, ((TextView) row(list, 0).findViewById(titleId)).getText().toString());

        stored(kind, id).put("title", "Renamed");
        pull(list);
        waitFor(() -> "Renamed".equals(((TextView) row(list, 0).findViewById(titleId)).getText().toString()));
    }

    static void pull(RecyclerView list) throws Exception {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(list.getParent())).onRefresh();
    }

    @Test
    public void publishedPosts() throws Exception {
        showsAndRefreshes(0, R.id.recycler_postPub, R.id.post_Title, "posts", "2001", "Spring planting");
    }

    @Test
    public void scheduledPosts() throws Exception {
        showsAndRefreshes(1, R.id.recycler_postSch, R.id.post_Title, "posts", "2002", "Summer harvest");
    }

    @Test
    public void draftPosts() throws Exception {
        showsAndRefreshes(2, R.id.recycler_postDraft, R.id.post_Title, "posts", "2003", "Compost ideas");
    }

    @Test
    public void publishedPages() throws Exception {
        showsAndRefreshes(3, R.id.recycler_pagePub, R.id.pageDraft_Title, "pages", "3001", "About");
    }

    @Test
    public void draftPages() throws Exception {
        showsAndRefreshes(4, R.id.recycler_pageDraft, R.id.pageDraft_Title, "pages", "3002", "Contact");
    }

    /** Each list's own item is removed in turn; the pull that follows shows no rows and no spinner. */
    @Test
    public void anAnswerWithoutItemsEmptiesTheList() throws Exception {
        BlogActivity blog = openBlog(0);
        int[] lists = {R.id.recycler_postPub, R.id.recycler_postSch, R.id.recycler_postDraft, R.id.recycler_pagePub};
        for (int tab = 0; tab < lists.length; tab++) {
            tab(blog, tab);
            RecyclerView list = list(blog, lists[tab]);
            assertEquals(1, list.getChildCount());
            // The sample stores each kind in tab order, so the first one left is this list's.
            api.items(BLOG, tab < 3 ? "posts" : "pages").remove(0);
            SwipeRefreshLayout spinner = (SwipeRefreshLayout) list.getParent();
            // What the pull gesture does before it calls the listener.
            spinner.setRefreshing(true);
            pull(list);
            settle();
            assertFalse(spinner.isRefreshing());
            // settle() has run the layout pass, so these are the rows on screen.
            assertEquals(0, list.getChildCount());
        }
    }

    @Test
    public void anItemMissingAFieldEndsTheListThereAndSaysSo() throws Exception {
        JSONObject first = stored("posts", "2003");
        JSONObject broken = new JSONObject(first.toString()).put("id", "2010");
        broken.remove("url");
        api.items(BLOG, "posts").put(broken).put(new JSONObject(first.toString()).put("id", "2011"));

        RecyclerView list = list(openBlog(2), R.id.recycler_postDraft);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Some drafts could not be read", ShadowToast.getTextOfLatestToast());
    }

    /** Coming back to the blog screen empties the published pages on screen, as it does underneath. */
    @Test
    public void resumingEmptiesThePublishedPagesOnScreen() {
        signIn();
        ActivityController<BlogActivity> blog = Robolectric.buildActivity(BlogActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), BlogActivity.class).putExtra("BlogID", BLOG)).setup();
        tab(blog.get(), 3);
        RecyclerView list = list(blog.get(), R.id.recycler_pagePub);
        assertEquals(1, list.getChildCount());
        blog.pause().resume();
        idle();
        assertEquals(0, list.getChildCount());
    }
}
