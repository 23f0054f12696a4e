/*
 * Shows one blog as a tabbed pager of five lists and starts the editors for a new post or page.
 * onCreate stores the incoming BlogID extra in the shared static field before attaching the pager.
 * ListsAdapter then turns each tab position into a new list fragment, with its title taken from
 * TITLES.
 */
package com.quadevia.appforblogger;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

/**
 * One blog: its five lists, each under a tab, and the buttons for a new post and a new page.
 */
public class BlogActivity extends AppCompatActivity {

    /**
     * The open blog's id, read by every list and editor.
     */
    static String BlogID;

    /**
     * Tab titles by pager position; the order must match the cases in ListsAdapter.getItem, and
     * the array's length sets the tab count.
     */
    private static final int[] TITLES = {R.string.tab_posts_published, R.string.tab_posts_scheduled,
            R.string.tab_posts_draft, R.string.tab_pages_published, R.string.tab_pages_draft};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blog);

        // Overwritten on every creation, so the static value is the id of the blog opened most
        // recently.
        BlogID = getIntent().getStringExtra("BlogID");

        ViewPager pager = findViewById(R.id.pager);
        pager.setAdapter(new ListsAdapter(getSupportFragmentManager()));

        // Neither editor intent carries any extras.
        findViewById(R.id.new_post).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(BlogActivity.this, WasabeefPostEditor.class));
            }
        });
        findViewById(R.id.new_page).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(BlogActivity.this, WasabeefPageEditor.class));
            }
        });
    }

    class ListsAdapter extends FragmentPagerAdapter {

        ListsAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter asks for a fragment only at a position that has none yet, so
            // each call builds a new one; position 4, and any higher, falls to the default
            // PageDraft.
            switch (position) {
                case 0: return new PostPublished();
                case 1: return new PostScheduled();
                case 2: return new PostDraft();
                case 3: return new PagePublished();
                default: return new PageDraft();
            }
        }

        @Override
        public int getCount() {
            return TITLES.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getString(TITLES[position]);
        }
    }
}
