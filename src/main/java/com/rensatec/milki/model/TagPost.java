/*
 * Pairs a tag's title with its posts; the title is fixed at construction, while the post list can
 * be replaced through setPostList.
 */
package com.rensatec.milki.model;

import java.util.List;

/**
 * A #tag with the posts that carry it.
 */
public class TagPost {
    private final String title;
    private List<Post> postList;

    public TagPost(String title, List<Post> postList) {
        this.title = title;
        this.postList = postList;
    }

    public String getTitle() {
        return title;
    }

    public List<Post> getPostList() {
        return postList;
    }

    public void setPostList(List<Post> postList) {
        this.postList = postList;
    }
}
