/*
 * Firestore-mapped record of a saved or shared post, holding who saved or shared it and both
 * timestamp forms. It has only a no-argument constructor and plain accessors, which Firestore uses
 * to map documents to fields by property name.
 */
package com.rensatec.milki.model;

import com.google.firebase.Timestamp;

/**
 * A saved (Saves/{id}) or shared (Shares/{id}) post; user is the one who saved or shared it.
 */
public class Bookmark {
    /**
     * id is the document ID and postid the post referred to; uid is stored as its own field.
     */
    private String id, uid, postid;
    private User user;
    private Timestamp timestamp;
    /**
     * A plain number kept next to timestamp; the two fields are independent and neither is derived
     * from the other.
     */
    private long time;
    private Post post;

    /**
     * Required by Firestore's toObject, which builds the object empty and then fills it through
     * the setters.
     */
    public Bookmark() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getPostid() {
        return postid;
    }

    public void setPostid(String postid) {
        this.postid = postid;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public Timestamp getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Timestamp timestamp) {
        this.timestamp = timestamp;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public Post getPost() {
        return post;
    }

    public void setPost(Post post) {
        this.post = post;
    }
}
