/*
 * Holds a comment in a form that Firestore maps by property name and that Android can pass through
 * a Parcel. The Parcel constructor and writeToParcel must handle fields in the same order, so any
 * new field has to be added at the same position in both. Replies nest as more Comment objects,
 * written through the same CREATOR, so a comment and its replies travel as one tree.
 */
package com.rensatec.milki.model;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.google.firebase.Timestamp;

import java.util.List;

/**
 * A comment as stored in Posts/{postid}/Comments/{commentid}; replies hold reply comments, whose
 * postid is the parent comment id.
 */
public class Comment implements Parcelable {
    /**
     * commentid is this comment's ID, and postid is the post or, for a reply, the parent comment's
     * ID.
     */
    private String comment, publisher, commentid, postid, posturl;
    private User user;
    private Timestamp timestamp;
    private long time;
    /**
     * Parcels have no boolean write here, so this flag travels as the int 1 or 0.
     */
    private boolean reply;
    private List<Comment> replies;
    private List<String> likes;

    /**
     * Needed for Firestore's mapping, which fills the fields through the setters.
     */
    public Comment() {
    }

    /**
     * Sets only the text, author and ID; every other field keeps its default.
     */
    public Comment(String comment, String publisher, String commentid) {
        this.comment = comment;
        this.publisher = publisher;
        this.commentid = commentid;
    }

    /**
     * Reads in exactly the order writeToParcel writes; a mismatch would shift every later field.
     */
    protected Comment(Parcel in) {
        comment = in.readString();
        publisher = in.readString();
        commentid = in.readString();
        postid = in.readString();
        posturl = in.readString();
        // Each nested parcelable is read with its own class loader.
        user = in.readParcelable(User.class.getClassLoader());
        timestamp = in.readParcelable(Timestamp.class.getClassLoader());
        time = in.readLong();
        reply = in.readInt() == 1;
        // Recursive: each reply is rebuilt by the same CREATOR, and a list written as null comes
        // back null.
        replies = in.createTypedArrayList(CREATOR);
        likes = in.createStringArrayList();
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        dest.writeString(comment);
        dest.writeString(publisher);
        dest.writeString(commentid);
        dest.writeString(postid);
        dest.writeString(posturl);
        dest.writeParcelable(user, flags);
        dest.writeParcelable(timestamp, flags);
        dest.writeLong(time);
        dest.writeInt(reply ? 1 : 0);
        // A null list is written as a marker that createTypedArrayList turns back into null.
        dest.writeTypedList(replies);
        dest.writeStringList(likes);
    }

    @Override
    public int describeContents() {
        // No file descriptors are carried, so no flags are reported.
        return 0;
    }

    /**
     * The Parcelable contract looks up this static field to rebuild instances and arrays.
     */
    public static final Creator<Comment> CREATOR = new Creator<Comment>() {
        @Override
        public Comment createFromParcel(Parcel in) {
            return new Comment(in);
        }

        @Override
        public Comment[] newArray(int size) {
            return new Comment[size];
        }
    };

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getPublisher() {
        return publisher;
    }

    public void setPublisher(String publisher) {
        this.publisher = publisher;
    }

    public String getCommentid() {
        return commentid;
    }

    public void setCommentid(String commentid) {
        this.commentid = commentid;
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

    public boolean isReply() {
        return reply;
    }

    public void setReply(boolean reply) {
        this.reply = reply;
    }

    public List<Comment> getReplies() {
        return replies;
    }

    public void setReplies(List<Comment> replies) {
        this.replies = replies;
    }

    public List<String> getLikes() {
        return likes;
    }

    public void setLikes(List<String> likes) {
        this.likes = likes;
    }
}
