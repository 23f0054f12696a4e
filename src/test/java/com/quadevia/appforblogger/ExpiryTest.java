/*
 * Runs the app's activities under Robolectric against the API stub held in api, and checks what
 * happens once the sign-in has run out. Each test ends in sentToSignIn, which checks that the next
 * started activity is MainActivity and that the stub's request count still equals a count read
 * just before the action. Setting MainActivity.ExpiryTime one millisecond in the past marks the
 * token as expired without waiting for it.
 */
package com.quadevia.appforblogger;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import jp.wasabeef.richeditor.RichEditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/**
 * Once ExpiryTime has passed, or before any sign-in, a request sends the user to MainActivity and
 * reaches no server.
 */
public class ExpiryTest extends AppTestBase {

    /**
     * requestsBefore is read right before the tapped action, so an equal count shows that the
     * action itself sent nothing, while the list loads made earlier are allowed.
     */
    private void sentToSignIn(int requestsBefore) {
        assertEquals(MainActivity.class.getName(), next().getComponent().getClassName());
        assertEquals(requestsBefore, api.requests());
    }

    /** Opens the blog and waits for the two lists that BlogActivity shows first. */
    private BlogActivity openedBlog() {
        BlogActivity blog = openBlog(0);
        list(blog, R.id.recycler_postSch);
        return blog;
    }

    @Test
    public void aListWithoutSignIn() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BlogActivity.class).putExtra("BlogID", BLOG);
        // signIn() is not called, so the screen's first list load has no token, and the stub must
        // have seen 0 requests.
        Robolectric.buildActivity(BlogActivity.class, intent).setup();
        sentToSignIn(0);
    }

    @Test
    public void aDeleteAfterExpiry() {
        RecyclerView list = list(openedBlog(), R.id.recycler_postPub);
        // ExpiryTime is changed only after the blog's lists have loaded, so those loads still
        // succeeded.
        MainActivity.ExpiryTime = System.currentTimeMillis() - 1;
        int before = api.requests();
        row(list, 0).findViewById(R.id.post_delete).performClick();
        sentToSignIn(before);
        // Post 2001 is still in the stub's store, so no delete reached the server.
        assertNotNull(stored("posts", "2001"));
    }

    @Test
    public void aSaveAfterExpiry() {
        BlogActivity blog = openedBlog();
        blog.findViewById(R.id.new_post).performClick();
        WasabeefPostEditor editor = started(WasabeefPostEditor.class);
        ((EditText) editor.findViewById(R.id.wasabeef_title)).setText("Too late");
        ((RichEditor) editor.findViewById(R.id.wasabeef)).setHtml("<p>late</p>");
        // The expiry is set after the title and body are typed, so only the Publish tap meets the
        // expired token.
        MainActivity.ExpiryTime = System.currentTimeMillis() - 1;
        int before = api.requests();
        editor.findViewById(R.id.Publish).performClick();
        sentToSignIn(before);
    }
}
