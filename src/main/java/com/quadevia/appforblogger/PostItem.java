/*
 * Holds one post row's fields: its id, title, dates, url and status as strings, plus wrappers for
 * the author, the reply count and the blog.
 */
package com.quadevia.appforblogger;

public class PostItem {
    private String id;
    private String title;
    private String published;
    private String updated;
    private String url;
    private PostAuthor author;
    /**
     * The comment count is kept as text inside Replies.
     */
    private Replies replies;
    private String status;
    private Blog blog;

    /**
     * The id comes first here, while PagesItem starts with its title; with six String parameters,
     * a wrong order still compiles, so callers must follow this sequence.
     */
    public PostItem(String id, String title, String published, String updated, String url, PostAuthor author, Replies replies, String status, Blog blog) {
        this.id = id;
        this.title = title;
        this.published = published;
        this.updated = updated;
        this.url = url;
        this.author = author;
        this.replies = replies;
        this.status = status;
        this.blog = blog;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getPublished() {
        return published;
    }

    public String getUpdated() {
        return updated;
    }

    public String getUrl() {
        return url;
    }

    public PostAuthor getAuthor() {
        return author;
    }

    public Replies getReplies() {
        return replies;
    }

    public String getStatus() {
        return status;
    }

    public Blog getBlog() {
        return blog;
    }
}
