/*
 * Checks the sign-in flow of MainActivity and the blog screen it leads to. Results are read from
 * MainActivity's and BlogActivity's static fields, from the stub's request count, from
 * AccountManager and from the latest toast. The 401 test replaces the base class's stub with one
 * that expects a different token, and points MainActivity.ApiRoot at its new port.
 */
package com.quadevia.appforblogger;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.support.v4.view.ViewPager;
import android.widget.ListView;

import blogapi.BlogApiStub;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class SignInTest extends AppTestBase {

    @Test
    public void signsInListsTheBlogsAndOpensTheTappedOne() {
        MainActivity main = signIn();
        // Authcode must hold the token that signIn supplied, and ExpiryTime must lie in the
        // future.
        assertEquals(TOKEN, MainActivity.Authcode);
        assertTrue(MainActivity.ExpiryTime > System.currentTimeMillis());
        ListView blogs = main.findViewById(R.id.blog_list);
        assertEquals(2, blogs.getAdapter().getCount());
        assertEquals("Garden Notes", blogs.getAdapter().getItem(0));
        assertEquals("Kitchen Log", blogs.getAdapter().getItem(1));

        // Position 1 is "Kitchen Log", so the opened blog's id, 1002, must land in the static
        // BlogActivity.BlogID.
        blogs.performItemClick(null, 1, 1);
        started(BlogActivity.class);
        assertEquals("1002", BlogActivity.BlogID);
    }

    @Test
    public void signingInAgainDropsTheOldToken() {
        signIn();
        // A second MainActivity start after signIn has to invalidate the stored token:
        // peekAuthToken then gives null for the same account and scope.
        Robolectric.buildActivity(MainActivity.class).setup();
        AccountManager accountManager = AccountManager.get(RuntimeEnvironment.getApplication());
        assertNull(accountManager.peekAuthToken(new Account("writer@example.com", "com.google"),
                "oauth2:https://www.googleapis.com/auth/blogger"));
    }

    @Test
    public void withoutAnAccountShowsAToastAndAsksNothing() {
        // No signIn has run, so no account exists: the no_account toast must show and the stub
        // must see 0 requests.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        assertEquals(main.getString(R.string.no_account), ShadowToast.getTextOfLatestToast());
        assertEquals(0, api.requests());
    }

    @Test
    public void anAnswerOf401LeavesTheBlogListEmpty() throws Exception {
        // The new stub accepts only "another-token", so the token that signIn gives is refused
        // with 401.
        api.stop();
        api = new BlogApiStub("stubs/blogapi/sample.json", "another-token");
        // ApiRoot is pointed at the new server because it listens on a different free port.
        MainActivity.ApiRoot = api.url();
        ListView blogs = signIn().findViewById(R.id.blog_list);
        assertEquals(0, blogs.getAdapter().getCount());
        // Exactly one request means the app does not retry after the 401.
        assertEquals(1, api.requests());
    }

    @Test
    public void blogScreenHostsTheFiveListsAndOpensTheNewEditors() {
        BlogActivity blog = openBlog(0);
        assertEquals(BLOG, BlogActivity.BlogID);
        ViewPager pager = blog.findViewById(R.id.pager);
        // The pager holds five lists, and the one at index 4 is titled "Draft Pages".
        assertEquals(5, pager.getAdapter().getCount());
        assertEquals("Draft Pages", pager.getAdapter().getPageTitle(4));

        blog.findViewById(R.id.new_post).performClick();
        started(WasabeefPostEditor.class);
        blog.findViewById(R.id.new_page).performClick();
        started(WasabeefPageEditor.class);
    }
}
