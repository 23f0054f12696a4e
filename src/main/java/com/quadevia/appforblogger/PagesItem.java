/*
 * Holds one page row's fields as PageDraft reads them from the JSON, all kept as strings except
 * the author and blog wrappers.
 */
package com.quadevia.appforblogger;

public class PagesItem {
    private String title;
    private String id;
    private String updated;
    private PageAuthor author;
    private String status;
    private String url;
    private PageBlog blog;

    /**
     * The title comes first, then the id, unlike PostItem, which starts with the id; swapping them
     * still compiles, since both are Strings.
     */
    public PagesItem(String title, String id, String updated, PageAuthor author, String status, String url, PageBlog blog) {
        this.title = title;
        this.id = id;
        this.updated = updated;
        this.author = author;
        this.status = status;
        this.url = url;
        this.blog = blog;
    }

    public String getTitle() {
        return title;
    }

    public String getId() {
        return id;
    }

    public String getUpdated() {
        return updated;
    }

    public PageAuthor getAuthor() {
        return author;
    }

    public String getStatus() {
        return status;
    }

    public String getUrl() {
        return url;
    }

    public PageBlog getBlog() {
        return blog;
    }
}
