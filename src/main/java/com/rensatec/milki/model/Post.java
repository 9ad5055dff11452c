/*
 * Holds a post, mapped by property name from Firestore documents and also passable through an
 * Android Parcel. The Parcel constructor and writeToParcel walk the fields in one fixed order:
 * strings, the time and share count, two nested parcelables, nine string lists, then the tagged
 * flag. Adding a field means inserting it at the same position in both methods. reason travels in
 * parcels but is excluded from Firestore through its getter.
 */
package com.rensatec.milki.model;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.google.firebase.Timestamp;
import com.google.firebase.firestore.Exclude;

import java.util.List;

/**
 * A post as stored in Posts/{postid} or Videos/{postid}; reason is display-only and never stored.
 */
public class Post implements Parcelable {
    /**
     * reason is carried for display and in parcels only; the other strings match stored keys.
     */
    private String postid, description, publisher, postimage, thumbnail, reason;
    private long time;
    /**
     * Kept as its own int, separate from the shares list; nothing here keeps the two in step.
     */
    private int shareCount;
    private Timestamp timestamp;
    private User creator;
    /**
     * Each list may be null; the parcel code carries null lists as null.
     */
    private List<String> likers, commenters, shares, saves, views, hidden, keywords, tags, mentions;
    private boolean tagged;

    /**
     * Needed so Firestore can build the object before filling it through the setters.
     */
    public Post() {
    }

    /**
     * Must read in exactly the order writeToParcel writes; reading one field out of place would
     * corrupt every field after it.
     */
    protected Post(Parcel in) {
        postid = in.readString();
        description = in.readString();
        publisher = in.readString();
        postimage = in.readString();
        thumbnail = in.readString();
        reason = in.readString();
        // The long time and the int shareCount are read with their own widths, matching writeLong
        // and writeInt.
        time = in.readLong();
        shareCount = in.readInt();
        // Nested parcelables use their own class loaders; a null written by writeParcelable reads
        // back as null.
        timestamp = in.readParcelable(Timestamp.class.getClassLoader());
        creator = in.readParcelable(User.class.getClassLoader());
        // Nine lists follow in fixed order, from likers through mentions, and a null list
        // round-trips as null.
        likers = in.createStringArrayList();
        commenters = in.createStringArrayList();
        shares = in.createStringArrayList();
        saves = in.createStringArrayList();
        views = in.createStringArrayList();
        hidden = in.createStringArrayList();
        keywords = in.createStringArrayList();
        tags = in.createStringArrayList();
        mentions = in.createStringArrayList();
        // Written as 1 or 0, so any value other than 1 reads as false.
        tagged = in.readInt() == 1;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        dest.writeString(postid);
        dest.writeString(description);
        dest.writeString(publisher);
        dest.writeString(postimage);
        dest.writeString(thumbnail);
        // Written even though Firestore never stores it, so the display reason survives passing
        // between screens.
        dest.writeString(reason);
        dest.writeLong(time);
        dest.writeInt(shareCount);
        dest.writeParcelable(timestamp, flags);
        dest.writeParcelable(creator, flags);
        dest.writeStringList(likers);
        dest.writeStringList(commenters);
        dest.writeStringList(shares);
        dest.writeStringList(saves);
        dest.writeStringList(views);
        dest.writeStringList(hidden);
        dest.writeStringList(keywords);
        dest.writeStringList(tags);
        dest.writeStringList(mentions);
        dest.writeInt(tagged ? 1 : 0);
    }

    @Override
    public int describeContents() {
        // No file descriptors are carried, so no flags are reported.
        return 0;
    }

    /**
     * The Parcelable contract looks up this static field to rebuild posts and post arrays.
     */
    public static final Creator<Post> CREATOR = new Creator<Post>() {
        @Override
        public Post createFromParcel(Parcel in) {
            return new Post(in);
        }

        @Override
        public Post[] newArray(int size) {
            return new Post[size];
        }
    };

    public String getPostid() {
        return postid;
    }

    public void setPostid(String postid) {
        this.postid = postid;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getPublisher() {
        return publisher;
    }

    public void setPublisher(String publisher) {
        this.publisher = publisher;
    }

    public String getPostimage() {
        return postimage;
    }

    public void setPostimage(String postimage) {
        this.postimage = postimage;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    /**
     * Excluding the getter keeps reason out of the data Firestore serializes from this object.
     */
    @Exclude
    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    /**
     * An int count, independent of the shares list.
     */
    public int getShareCount() {
        return shareCount;
    }

    public void setShareCount(int shareCount) {
        this.shareCount = shareCount;
    }

    public Timestamp getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Timestamp timestamp) {
        this.timestamp = timestamp;
    }

    public User getCreator() {
        return creator;
    }

    public void setCreator(User creator) {
        this.creator = creator;
    }

    public List<String> getLikers() {
        return likers;
    }

    public void setLikers(List<String> likers) {
        this.likers = likers;
    }

    public List<String> getCommenters() {
        return commenters;
    }

    public void setCommenters(List<String> commenters) {
        this.commenters = commenters;
    }

    public List<String> getShares() {
        return shares;
    }

    public void setShares(List<String> shares) {
        this.shares = shares;
    }

    public List<String> getSaves() {
        return saves;
    }

    public void setSaves(List<String> saves) {
        this.saves = saves;
    }

    public List<String> getViews() {
        return views;
    }

    public void setViews(List<String> views) {
        this.views = views;
    }

    public List<String> getHidden() {
        return hidden;
    }

    public void setHidden(List<String> hidden) {
        this.hidden = hidden;
    }

    public List<String> getKeywords() {
        return keywords;
    }

    public void setKeywords(List<String> keywords) {
        this.keywords = keywords;
    }

    public List<String> getTags() {
        return tags;
    }

    public void setTags(List<String> tags) {
        this.tags = tags;
    }

    public List<String> getMentions() {
        return mentions;
    }

    public void setMentions(List<String> mentions) {
        this.mentions = mentions;
    }

    /**
     * Maps to the property "tagged" through the is-prefix getter.
     */
    public boolean isTagged() {
        return tagged;
    }

    public void setTagged(boolean tagged) {
        this.tagged = tagged;
    }
}
