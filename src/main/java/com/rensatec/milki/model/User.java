/*
 * Holds a user's profile text, photo maps, presence state and follow lists, and passes it between
 * Android components as a Parcelable. The empty constructor and getter/setter pairs give it the
 * bean shape a document mapper fills field by field. The Parcel constructor and writeToParcel move
 * all nineteen fields in one fixed order that must match on both sides. Booleans travel as 1 or 0
 * ints, and the two photo maps travel as generic hash maps.
 */
package com.rensatec.milki.model;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.google.firebase.Timestamp;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A user profile as stored in User/{uid}; also embedded in posts, stories, comments and chats.
 */
public class User implements Parcelable {
    private String id, username, fullname, imageurl, thumbnail, email, gender, bio, location, status;
    /**
     * Both maps start empty rather than null, so a new User can take entries without a null check;
     * a setter or a parcel read can still replace them with null.
     */
    private Map<String, String> profilePhotos = new HashMap<>(), thumbProfilePhotos = new HashMap<>();
    private Timestamp lastSeen;
    private long time;
    /**
     * Both stay false until a setter, a mapper or a parcel read changes them.
     */
    private boolean verified, online;
    /**
     * Unlike the photo maps, these lists start null.
     */
    private List<String> followers, followings, keywords;

    public User() {
    }

    /**
     * Fills only id, names, image and bio; the other strings, lists and lastSeen stay null, time
     * stays 0 and the booleans false.
     */
    public User(String id, String username, String fullname, String imageurl, String bio) {
        this.id = id;
        this.username = username;
        this.fullname = fullname;
        this.imageurl = imageurl;
        this.bio = bio;
    }

    /**
     * Must read in the exact order writeToParcel writes; any mismatch shifts every following
     * value.
     */
    protected User(Parcel in) {
        id = in.readString();
        username = in.readString();
        fullname = in.readString();
        imageurl = in.readString();
        thumbnail = in.readString();
        email = in.readString();
        gender = in.readString();
        bio = in.readString();
        location = in.readString();
        status = in.readString();
        // readHashMap yields a raw HashMap, so the String-to-String typing rests on writeMap
        // having stored only the String values these maps hold.
        profilePhotos = in.readHashMap(String.class.getClassLoader());
        thumbProfilePhotos = in.readHashMap(String.class.getClassLoader());
        lastSeen = in.readParcelable(Timestamp.class.getClassLoader());
        time = in.readLong();
        // Flags were written as 1 or 0; any other int reads as false.
        verified = in.readInt() == 1;
        online = in.readInt() == 1;
        followers = in.createStringArrayList();
        followings = in.createStringArrayList();
        keywords = in.createStringArrayList();
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(username);
        dest.writeString(fullname);
        dest.writeString(imageurl);
        dest.writeString(thumbnail);
        dest.writeString(email);
        dest.writeString(gender);
        dest.writeString(bio);
        dest.writeString(location);
        dest.writeString(status);
        // A null map is written as a null marker, and readHashMap then returns null rather than an
        // empty map.
        dest.writeMap(profilePhotos);
        dest.writeMap(thumbProfilePhotos);
        dest.writeParcelable(lastSeen, flags);
        dest.writeLong(time);
        // Encoded as 1 or 0 so that the reader's == 1 test recovers the flag.
        dest.writeInt(verified ? 1 : 0);
        dest.writeInt(online ? 1 : 0);
        dest.writeStringList(followers);
        dest.writeStringList(followings);
        dest.writeStringList(keywords);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Parcel uses this to rebuild users, including the creator embedded in a Story.
     */
    public static final Creator<User> CREATOR = new Creator<User>() {
        @Override
        public User createFromParcel(Parcel in) {
            return new User(in);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getFullname() {
        return fullname;
    }

    public void setFullname(String fullname) {
        this.fullname = fullname;
    }

    public String getImageurl() {
        return imageurl;
    }

    public void setImageurl(String imageurl) {
        this.imageurl = imageurl;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getBio() {
        return bio;
    }

    public void setBio(String bio) {
        this.bio = bio;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Map<String, String> getProfilePhotos() {
        return profilePhotos;
    }

    public void setProfilePhotos(Map<String, String> profilePhotos) {
        this.profilePhotos = profilePhotos;
    }

    public Map<String, String> getThumbProfilePhotos() {
        return thumbProfilePhotos;
    }

    public void setThumbProfilePhotos(Map<String, String> thumbProfilePhotos) {
        this.thumbProfilePhotos = thumbProfilePhotos;
    }

    public Timestamp getLastSeen() {
        return lastSeen;
    }

    public void setLastSeen(Timestamp lastSeen) {
        this.lastSeen = lastSeen;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public boolean isVerified() {
        return verified;
    }

    public void setVerified(boolean verified) {
        this.verified = verified;
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public List<String> getFollowers() {
        return followers;
    }

    public void setFollowers(List<String> followers) {
        this.followers = followers;
    }

    public List<String> getFollowings() {
        return followings;
    }

    public void setFollowings(List<String> followings) {
        this.followings = followings;
    }

    public List<String> getKeywords() {
        return keywords;
    }

    public void setKeywords(List<String> keywords) {
        this.keywords = keywords;
    }
}
