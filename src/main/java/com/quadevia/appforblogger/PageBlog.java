/*
 * Holds the id of the blog a page belongs to.
 */
package com.quadevia.appforblogger;

public class PageBlog {
    private String id;

    public PageBlog(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
