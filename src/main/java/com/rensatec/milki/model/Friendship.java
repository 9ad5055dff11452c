package com.rensatec.milki.model;

import com.google.firebase.Timestamp;

import java.util.List;

/**
 * A follow relation as stored in Relationships/{relationId}; friends once both follow each other.
 * Its newtime key is left unmapped: writers store it as a Timestamp or as a long, nothing reads it.
 */
public class Friendship {
    private User followed, follower;
    private List<String> actors;
    private Timestamp timestamp;
    private long time;
    private boolean friends;

    public Friendship() {
    }

    public User getFollowed() {
        return followed;
    }

    public void setFollowed(User followed) {
        this.followed = followed;
    }

    public User getFollower() {
        return follower;
    }

    public void setFollower(User follower) {
        this.follower = follower;
    }

    public List<String> getActors() {
        return actors;
    }

    public void setActors(List<String> actors) {
        this.actors = actors;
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

    public boolean isFriends() {
        return friends;
    }

    public void setFriends(boolean friends) {
        this.friends = friends;
    }
}
