/*
 * Holds one story's media addresses, ids, display window and engagement lists, and carries it
 * between Android components as a Parcelable. The empty constructor and getter/setter pairs give
 * it the bean shape a document mapper fills field by field. The Parcel constructor and
 * writeToParcel move the same ten fields in one fixed order that both sides must keep in step, and
 * CREATOR rebuilds instances through that constructor.
 */
package com.rensatec.milki.model;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.google.firebase.Timestamp;

import java.util.List;

/**
 * A story as stored in Story/{storyid}; it runs from timestart to timeend (epoch ms).
 */
public class Story implements Parcelable {
    private String imageurl, storyid, publisher, thumbnail;
    /**
     * Epoch milliseconds bounding the window, per the class comment; nothing here enforces that
     * timestart comes before timeend.
     */
    private long timestart, timeend;
    private Timestamp timestamp;
    private User creator;
    /**
     * Both lists stay null unless a setter or a parcel read fills them, so callers must null-check
     * before iterating.
     */
    private List<String> likes, views;

    /**
     * Leaves every field at its default so a mapper can create the object first and fill it
     * through the setters.
     */
    public Story() {
    }

    /**
     * Sets only five fields; thumbnail, timestamp, creator, likes and views stay null.
     */
    public Story(String imageurl, long timestart, long timeend, String storyid, String publisher) {
        this.imageurl = imageurl;
        this.timestart = timestart;
        this.timeend = timeend;
        this.storyid = storyid;
        this.publisher = publisher;
    }

    /**
     * Reads in exactly the order writeToParcel writes; reordering either side shifts every later
     * field into the wrong slot.
     */
    protected Story(Parcel in) {
        imageurl = in.readString();
        storyid = in.readString();
        publisher = in.readString();
        thumbnail = in.readString();
        timestart = in.readLong();
        timeend = in.readLong();
        // Each nested Parcelable is read with its own class's loader; one written as null comes
        // back null.
        timestamp = in.readParcelable(Timestamp.class.getClassLoader());
        creator = in.readParcelable(User.class.getClassLoader());
        // createStringArrayList returns null when a null list was written, so null lists survive
        // the round trip.
        likes = in.createStringArrayList();
        views = in.createStringArrayList();
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        dest.writeString(imageurl);
        dest.writeString(storyid);
        dest.writeString(publisher);
        dest.writeString(thumbnail);
        dest.writeLong(timestart);
        dest.writeLong(timeend);
        dest.writeParcelable(timestamp, flags);
        dest.writeParcelable(creator, flags);
        dest.writeStringList(likes);
        dest.writeStringList(views);
    }

    @Override
    public int describeContents() {
        // None of the fields is a file descriptor, so no content flags are reported.
        return 0;
    }

    public static final Creator<Story> CREATOR = new Creator<Story>() {
        @Override
        public Story createFromParcel(Parcel in) {
            return new Story(in);
        }

        @Override
        public Story[] newArray(int size) {
            return new Story[size];
        }
    };

    public String getImageurl() {
        return imageurl;
    }

    public void setImageurl(String imageurl) {
        this.imageurl = imageurl;
    }

    public String getStoryid() {
        return storyid;
    }

    public void setStoryid(String storyid) {
        this.storyid = storyid;
    }

    public String getPublisher() {
        return publisher;
    }

    public void setPublisher(String publisher) {
        this.publisher = publisher;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public long getTimestart() {
        return timestart;
    }

    public void setTimestart(long timestart) {
        this.timestart = timestart;
    }

    public long getTimeend() {
        return timeend;
    }

    public void setTimeend(long timeend) {
        this.timeend = timeend;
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

    public List<String> getLikes() {
        return likes;
    }

    public void setLikes(List<String> likes) {
        this.likes = likes;
    }

    public List<String> getViews() {
        return views;
    }

    public void setViews(List<String> views) {
        this.views = views;
    }
}
