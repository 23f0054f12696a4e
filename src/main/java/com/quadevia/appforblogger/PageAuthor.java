/*
 * Holds a page author's display name, read from the page's author object.
 */
package com.quadevia.appforblogger;

public class PageAuthor {
    private String displayName;

    public PageAuthor(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }
}
