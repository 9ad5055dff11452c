/*
 * Firestore-mapped activity entry, filled through a no-argument constructor and plain accessors.
 * When several users act on one postid and type, their IDs and names are collected in userids and
 * userNames. The second constructor builds an in-memory entry from only text and a sender.
 */
package com.rensatec.milki.model;

import com.google.firebase.Timestamp;

import java.util.List;

/**
 * An activity entry as stored in Notifications/{id}; actions by several users on one postid and
 * type are grouped into userids and userNames.
 */
public class Notification {
    // ActivitiesAdapter switches on the ordinals, so keep this order; MENTION and MESSAGE are unused.
    public enum Type {LIKE, COMMENT, SHARE, FOLLOWER, MENTION, LIKESTORY, COMMENTSTORY, STORY, MESSAGE, FRIEND}

    /**
     * id is the document ID, and owner is stored as its own field.
     */
    private String id, owner, text, postid, posturl;
    private User sender;
    private Timestamp timestamp;
    /**
     * The getter isIspost maps to the property name "ispost", matching the field.
     */
    private boolean seen, ispost;
    private Type type;
    private long time;
    /**
     * Two lists kept side by side; nothing here checks that their lengths match.
     */
    private List<String> userids, userNames;

    /**
     * Needed so Firestore can create the object before calling the setters.
     */
    public Notification() {
    }

    /**
     * Every field other than text and sender keeps its default: null, false or 0.
     */
    public Notification(String text, User sender) {
        this.text = text;
        this.sender = sender;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getPostid() {
        return postid;
    }

    public void setPostid(String postid) {
        this.postid = postid;
    }

    public String getPosturl() {
        return posturl;
    }

    public void setPosturl(String posturl) {
        this.posturl = posturl;
    }

    public User getSender() {
        return sender;
    }

    public void setSender(User sender) {
        this.sender = sender;
    }

    public Timestamp getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Timestamp timestamp) {
        this.timestamp = timestamp;
    }

    public boolean isSeen() {
        return seen;
    }

    public void setSeen(boolean seen) {
        this.seen = seen;
    }

    /**
     * Named so that the mapper sees the property "ispost", not "post".
     */
    public boolean isIspost() {
        return ispost;
    }

    public void setIspost(boolean ispost) {
        this.ispost = ispost;
    }

    /**
     * The enum's order matters to its readers, as the comment on Type says.
     */
    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public List<String> getUserids() {
        return userids;
    }

    public void setUserids(List<String> userids) {
        this.userids = userids;
    }

    public List<String> getUserNames() {
        return userNames;
    }

    public void setUserNames(List<String> userNames) {
        this.userNames = userNames;
    }
}
