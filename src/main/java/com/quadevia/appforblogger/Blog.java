/*
 * Holds one blog id; PostItem keeps one as the post's blog.
 */
package com.quadevia.appforblogger;

public class Blog {
    private String id;

    public Blog(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
