package com.quadevia.appforblogger;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import blogapi.BlogApiStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the stand-in web API with the sample data for each test and joins the screens the way the
 * app does: sign-in through AccountManager, the blog opened from MainActivity's list.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    static final String TOKEN = "test-token";
    static final String BLOG = "1001";

    BlogApiStub api;

    @Before
    public void startServer() throws Exception {
        api = new BlogApiStub("stubs/blogapi/sample.json", TOKEN);
        MainActivity.ApiRoot = api.url();
        // Each test signs in for itself.
        MainActivity.Authcode = null;
        MainActivity.ExpiryTime = 0;
    }

    @After
    public void stopServer() throws InterruptedException {
        // No task of this test may finish inside the next one.
        settle();
        api.stop();
    }

    /** Puts a Google account with its token on AccountManager and starts the app. */
    MainActivity signIn() {
        AccountManager accountManager = AccountManager.get(RuntimeEnvironment.getApplication());
        Account account = new Account("writer@example.com", "com.google");
        shadowOf(accountManager).addAccount(account);
        accountManager.setAuthToken(account, "oauth2:https://www.googleapis.com/auth/blogger", TOKEN);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final ListView blogs = main.findViewById(R.id.blog_list);
        waitFor(() -> blogs.getAdapter() != null);
        return main;
    }

    /** Signs in, taps the first blog and shows the list under the given tab. */
    BlogActivity openBlog(int tab) {
        ListView blogs = signIn().findViewById(R.id.blog_list);
        blogs.performItemClick(null, 0, 0);
        BlogActivity blog = started(BlogActivity.class);
        tab(blog, tab);
        return blog;
    }

    static void tab(BlogActivity blog, int tab) {
        ((ViewPager) blog.findViewById(R.id.pager)).setCurrentItem(tab, false);
        idle();
    }

    /** Waits for the list under the given tab to finish loading. */
    static RecyclerView list(BlogActivity blog, int listId) {
        final RecyclerView list = blog.findViewById(listId);
        final View shimmer = ((View) list.getParent().getParent()).findViewById(R.id.shimmer_view_container);
        waitFor(() -> shimmer.getVisibility() == View.GONE);
        return list;
    }

    /** Shows the tab and presses a button on the first row of its list. */
    static void press(BlogActivity blog, int tab, int listId, int buttonId) {
        tab(blog, tab);
        row(list(blog, listId), 0).findViewById(buttonId).performClick();
    }

    /** A row of the list, made and bound by the list's own adapter. */
    @SuppressWarnings("unchecked")
    static View row(RecyclerView list, int position) {
        RecyclerView.Adapter adapter = list.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder.itemView;
    }

    /** The next activity the app started, which must be of the given type, created from its intent. */
    static <T extends Activity> T started(Class<T> type) {
        Intent intent = next();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The next activity the app started, waiting for one started by a background task. */
    static Intent next() {
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The stored post or page, or null once it is gone. */
    JSONObject stored(String kind, String id) {
        return stored(kind, "id", id);
    }

    /** The stored post or page whose field has the value, or null. */
    JSONObject stored(String kind, String field, String value) {
        JSONArray items = api.items(BLOG, kind);
        for (int i = 0; i < items.length(); i++) {
            if (items.optJSONObject(i).optString(field).equals(value)) {
                return items.optJSONObject(i);
            }
        }
        return null;
    }

    /** Waits for the tasks started so far to finish, and runs what they hand to the main thread. */
    static void settle() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 1000; i++) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out");
    }
}
