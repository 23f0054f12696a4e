/*
 * Holds an author's display name, set once by the constructor and only read afterward.
 */
package com.quadevia.appforblogger;

public class PostAuthor {
    private String displayName;

    public PostAuthor(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }
}
