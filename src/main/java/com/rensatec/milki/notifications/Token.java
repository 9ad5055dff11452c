/*
 * Holds a user id, that user's device token and an optional embedded User; the empty constructor
 * plus setters let a mapper fill it, and all three fields start null.
 */
package com.rensatec.milki.notifications;

import com.rensatec.milki.model.User;

/**
 * A user's device token, as stored in Tokens/{uid}.
 */
public class Token {
    private String uid;
    private String token;
    private User user;

    public Token() {
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }
}
