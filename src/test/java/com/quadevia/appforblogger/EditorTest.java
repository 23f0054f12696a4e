/*
 * Drives the six editor screens end to end against AppTestBase's server. The tests cover creating
 * posts and pages, editing each of the four list kinds, failed loads, refused saves, the toolbar,
 * the link dialog and the exit confirmation. Each test signs in, opens the first blog and reaches
 * an editor as a user would, then checks the stored JSON. The editors helper fixes one order for
 * the six screens, and the arrays in several tests are indexed by it.
 */
package com.quadevia.appforblogger;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import jp.wasabeef.richeditor.RichEditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class EditorTest extends AppTestBase {

    /** A title with a double quote and a backslash; a content with those and a line break. */
    static final String TITLE = "Say \"hi\" \\ now";
    /**
     * The escapes leave real double quotes, a single backslash and, in CONTENT, a newline, so
     * TITLE reads Say "hi" \ now.
     */
    static final String CONTENT = "<p>a \"b\" \\ c</p>\n<p>d</p>";

    /**
     * Presses the edit button of row 0 on that tab, then requires the next started activity to be
     * the given editor and builds it from the row's intent, extras included.
     */
    private static <T extends Activity> T openEditor(BlogActivity blog, int tab, int listId, int editId, Class<T> type) {
        press(blog, tab, listId, editId);
        return started(type);
    }

    private static void type(Activity editor, int titleId, int editorId, String title, String content) {
        ((EditText) editor.findViewById(titleId)).setText(title);
        ((RichEditor) editor.findViewById(editorId)).setHtml(content);
    }

    /** Publishing keeps the title and content exactly as typed; saving as draft makes a draft. */
    private void creates(int newId, Class<? extends Activity> type, int titleId, int editorId, int publishId, int draftId, String kind) {
        // Tab 0 is only the starting screen; the new buttons belong to BlogActivity, not to a
        // list.
        BlogActivity blog = openBlog(0);
        blog.findViewById(newId).performClick();
        Activity editor = started(type);
        type(editor, titleId, editorId, TITLE, CONTENT);
        editor.findViewById(publishId).performClick();
        // The screen closes once the server has stored the post.
        waitFor(editor::isFinishing);
        // The test does not know the new item's id, so it finds the item by title; stored returns
        // the first match.
        waitFor(() -> stored(kind, "title", TITLE) != null);
        assertEquals(CONTENT, stored(kind, "title", TITLE).optString("content"));
        assertEquals("LIVE", stored(kind, "title", TITLE).optString("status"));

        // The second round reuses the same BlogActivity and checks only that Draft stores the
        // status DRAFT.
        blog.findViewById(newId).performClick();
        editor = started(type);
        type(editor, titleId, editorId, "Later", "<p>later</p>");
        editor.findViewById(draftId).performClick();
        waitFor(() -> stored(kind, "title", "Later") != null);
        assertEquals("DRAFT", stored(kind, "title", "Later").optString("status"));
    }

    @Test
    public void newPost() {
        creates(R.id.new_post, WasabeefPostEditor.class, R.id.wasabeef_title, R.id.wasabeef, R.id.Publish, R.id.Draft, "posts");
    }

    @Test
    public void newPage() {
        creates(R.id.new_page, WasabeefPageEditor.class, R.id.wasabeef_Pagetitle, R.id.wasabeefPage, R.id.PagePublish, R.id.PageDraft, "pages");
    }

    /**
     * The row's edit button opens the editor, which loads the item by the ids the row sent. saveId
     * stores an edit (then the status is savedStatus); in the editor opened again, otherId leaves the
     * status otherStatus.
     */
    private void edits(int tab, int listId, int editId, Class<? extends Activity> type, int titleId, int editorId,
                       String kind, String id, int saveId, String savedStatus, int otherId, String otherStatus) {
        BlogActivity blog = openBlog(tab);
        Activity editor = openEditor(blog, tab, listId, editId, type);
        // The id must belong to the item in the first row, since the editor was opened from row 0
        // and its loaded title is compared with this stored one.
        String title = stored(kind, id).optString("title");
        EditText titleView = editor.findViewById(titleId);
        // The editor loads in the background, so the test polls until the title field shows the
        // stored title.
        waitFor(() -> title.equals(titleView.getText().toString()));
        assertEquals(stored(kind, id).optString("content"), ((RichEditor) editor.findViewById(editorId)).getHtml());

        type(editor, titleId, editorId, "Edited", "<p>edited</p>");
        editor.findViewById(saveId).performClick();
        // Waiting for the stored title shows that the save reached the server before its content
        // and status are checked.
        waitFor(() -> "Edited".equals(stored(kind, id).optString("title")));
        assertEquals("<p>edited</p>", stored(kind, id).optString("content"));
        assertEquals(savedStatus, stored(kind, id).optString("status"));

        // A fresh editor from the same row must show Edited, so its load reads the server's
        // updated copy; its other button then switches the status.
        Activity again = openEditor(blog, tab, listId, editId, type);
        EditText againTitle = again.findViewById(titleId);
        waitFor(() -> "Edited".equals(againTitle.getText().toString()));
        again.findViewById(otherId).performClick();
        waitFor(() -> otherStatus.equals(stored(kind, id).optString("status")));
    }

    @Test
    public void editPublishedPost() {
        // Tab indices follow BlogActivity's order: 0 published posts, 2 draft posts, 3 published
        // pages, 4 draft pages.
        edits(0, R.id.recycler_postPub, R.id.post_edit, PostPubEdit.class, R.id.editpost_title, R.id.editpost_wasabeef,
                "posts", "2001", R.id.editpost_Publish, "LIVE", R.id.editpost_Revert, "DRAFT");
    }

    @Test
    public void editDraftPost() {
        edits(2, R.id.recycler_postDraft, R.id.post_edit, PostDraftEdit.class, R.id.editpostDraft_title, R.id.editpostDraft_wasabeef,
                "posts", "2003", R.id.editpostDraft_Update, "DRAFT", R.id.editpostDraft_Publish, "LIVE");
    }

    @Test
    public void editPublishedPage() {
        edits(3, R.id.recycler_pagePub, R.id.pageDraft_edit, WasaBeefPagePub.class, R.id.wasabeef_PagePubtitle, R.id.wasabeefPagePub,
                "pages", "3001", R.id.PagePublish, "LIVE", R.id.PageDraft, "DRAFT");
    }

    @Test
    public void editDraftPage() {
        edits(4, R.id.recycler_pageDraft, R.id.pageDraft_edit, WasaBeefPageDRAFT.class, R.id.wasabeefDr_Pagetitle, R.id.wasabeefPageDraft,
                "pages", "3002", R.id.PageDrUpdate, "DRAFT", R.id.PageDrPublish, "LIVE");
    }

    /** A post that fails to load leaves the editor empty, says so, and keeps the saves that send it off. */
    @Test
    public void anUnknownPostLeavesTheEditorEmpty() throws Exception {
        BlogActivity blog = openBlog(0);
        // The first stored post is dropped after the list has loaded, so the rows still show the
        // list as it was before the removal.
        api.items(BLOG, "posts").remove(0);
        PostPubEdit editor = openEditor(blog, 0, R.id.recycler_postPub, R.id.post_edit, PostPubEdit.class);
        settle();
        assertEquals("", ((EditText) editor.findViewById(R.id.editpost_title)).getText().toString());
        assertFalse(editor.findViewById(R.id.editpost_Publish).isEnabled());
        tab(blog, 2);
        list(blog, R.id.recycler_postDraft);
        api.items(BLOG, "posts").remove(1);
        PostDraftEdit draft = openEditor(blog, 2, R.id.recycler_postDraft, R.id.post_edit, PostDraftEdit.class);
        settle();
        // Only the draft editor's message text is checked; the published-post editor is judged by
        // its empty title and disabled button.
        assertEquals("Post Not Loaded!", ShadowToast.getTextOfLatestToast());
        assertFalse(draft.findViewById(R.id.editpostDraft_Update).isEnabled());
        assertFalse(draft.findViewById(R.id.editpostDraft_Publish).isEnabled());
    }

    /**
     * Every save and revert that the server refuses leaves its editor open with the text, and says
     * so. The new editors are sent with nothing typed in the rich editor.
     */
    @Test
    public void aRefusedSaveKeepsTheEditorOpen() throws Exception {
        // Row e holds the two buttons of editors[e] in the editors() order: new post, new page,
        // published post, draft post, published page, draft page.
        int[][] saves = {{R.id.Publish, R.id.Draft}, {R.id.PagePublish, R.id.PageDraft}, {R.id.editpost_Publish, R.id.editpost_Revert},
                {R.id.editpostDraft_Update, R.id.editpostDraft_Publish}, {R.id.PagePublish, R.id.PageDraft}, {R.id.PageDrUpdate, R.id.PageDrPublish}};
        Activity[] editors = editors(openBlog(0));
        // Lets every editor's load finish with the valid token, so each save button is enabled
        // before the token changes.
        settle();
        // From here on, requests carry a token other than TOKEN, the one the server was started
        // with.
        MainActivity.Authcode = "revoked";
        for (int e = 0; e < editors.length; e++) {
            for (int save : saves[e]) {
                assertTrue(editors[e].findViewById(save).isEnabled());
                editors[e].findViewById(save).performClick();
                settle();
                // Only the substring " Not " is required, so each editor may word its failure in
                // its own way.
                assertTrue(ShadowToast.getTextOfLatestToast().contains(" Not "));
                assertFalse(editors[e].isFinishing());
            }
        }
    }

    /** The six editors, opened the way the app opens them, and their RichEditor ids. */
    private static final int[] EDITOR_IDS = {R.id.wasabeef, R.id.wasabeefPage, R.id.editpost_wasabeef,
            R.id.editpostDraft_wasabeef, R.id.wasabeefPagePub, R.id.wasabeefPageDraft};

    private static Activity[] editors(BlogActivity blog) {
        // Each click is followed at once by started, which takes the next started activity, so the
        // intents are matched in click order.
        blog.findViewById(R.id.new_post).performClick();
        Activity newPost = started(WasabeefPostEditor.class);
        blog.findViewById(R.id.new_page).performClick();
        Activity newPage = started(WasabeefPageEditor.class);
        // The order here is the index used by saves, EDITOR_IDS and stay in the tests.
        return new Activity[]{newPost, newPage,
                openEditor(blog, 0, R.id.recycler_postPub, R.id.post_edit, PostPubEdit.class),
                openEditor(blog, 2, R.id.recycler_postDraft, R.id.post_edit, PostDraftEdit.class),
                openEditor(blog, 3, R.id.recycler_pagePub, R.id.pageDraft_edit, WasaBeefPagePub.class),
                openEditor(blog, 4, R.id.recycler_pageDraft, R.id.pageDraft_edit, WasaBeefPageDRAFT.class)};
    }

    /** Presses Link, types the address into the dialog and presses INSERT. */
    private static void insertLink(Activity editor, String address) {
        editor.findViewById(R.id.mLink).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Insert Link", ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        // AppCompat's AlertDialog places the builder's setView view in its custom frame; child 0
        // is LinkDialog's address EditText.
        ViewGroup custom = dialog.findViewById(android.support.v7.appcompat.R.id.custom);
        ((EditText) custom.getChildAt(0)).setText(address);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void everyToolbarButtonReachesTheEditor() {
        // buttons and calls are parallel arrays: buttons[b] must produce calls[b]; for example,
        // mH2 gives javascript:RE.setHeading('2');.
        int[] buttons = {R.id.mBold, R.id.mItalic, R.id.mUnder, R.id.mH1, R.id.mH2, R.id.mH3, R.id.mBull, R.id.mNum,
                R.id.mUndo, R.id.mRedo, R.id.mSub, R.id.mSup, R.id.mQuote};
        String[] calls = {"setBold()", "setItalic()", "setUnderline()", "setHeading('1')", "setHeading('2')", "setHeading('3')",
                "setBullets()", "setNumbers()", "undo()", "redo()", "setSubscript()", "setSuperscript()", "setBlockquote()"};
        Activity[] editors = editors(openBlog(0));
        for (int e = 0; e < editors.length; e++) {
            RichEditor editor = editors[e].findViewById(EDITOR_IDS[e]);
            // The editor's WebViewClient is told by hand that editor.html has finished loading, as
            // a loaded WebView would report.
            shadowOf(editor).getWebViewClient().onPageFinished(editor, "file:///android_asset/editor.html");
            shadowOf(Looper.getMainLooper()).runToEndOfTasks(); // the calls queued while the page loaded
            for (int b = 0; b < buttons.length; b++) {
                editors[e].findViewById(buttons[b]).performClick();
                assertEquals("javascript:RE." + calls[b] + ";", shadowOf(editor).getLastEvaluatedJavascript());
            }
            String link = "http://example.com/a";
            insertLink(editors[e], link);
            String inserted = "javascript:RE.insertLink('" + link + "', '" + link + "');";
            assertEquals(inserted, shadowOf(editor).getLastEvaluatedJavascript());
            // An empty address must send nothing, so the last script is still the insert from
            // above.
            insertLink(editors[e], "");
            assertEquals(inserted, shadowOf(editor).getLastEvaluatedJavascript());
        }
    }

    @Test
    public void backAsksToConfirmExit() {
        // The label of each editor's stay button, in the editors() order, is EDIT POST or EDIT
        // PAGE to match the screen.
        String[] stay = {"EDIT POST", "EDIT PAGE", "EDIT POST", "EDIT POST", "EDIT PAGE", "EDIT PAGE"};
        Activity[] editors = editors(openBlog(0));
        for (int e = 0; e < editors.length; e++) {
            editors[e].onBackPressed();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals("Confirm Exit", ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
            Button edit = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            assertEquals(stay[e], edit.getText().toString());
            // The negative button keeps the user editing: the dialog closes and the editor stays
            // open.
            edit.performClick();
            idle();
            assertFalse(dialog.isShowing());
            assertFalse(editors[e].isFinishing());

            // A second back press, confirmed with the positive button, must finish the editor.
            editors[e].onBackPressed();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
            assertTrue(editors[e].isFinishing());
        }
    }
}
