/*
 * Bundles a Data payload with the token it is addressed to; both fields are fixed at construction.
 */
package com.rensatec.milki.notifications;

/**
 * Request body of fcm/send: {"data":{...},"to":token}.
 */
public class Cloudmessage {
    private Data data;
    private String to;

    public Cloudmessage(Data data, String to) {
        this.data = data;
        this.to = to;
    }
}
