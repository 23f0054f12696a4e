/*
 * Holds a post's reply count as text, not as a number.
 */
package com.quadevia.appforblogger;

public class Replies {
    private String totalItems;

    public Replies(String totalItems) {
        this.totalItems = totalItems;
    }

    public String getTotalItems() {
        return totalItems;
    }
}
