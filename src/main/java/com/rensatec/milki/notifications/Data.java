package com.rensatec.milki.notifications;

/**
 * Data payload of a push; the field names are the keys MyFirebaseMessaging reads.
 */
public class Data {
    private String sender;
    private String receiver;
    private String body;
    private String title;
    private String posturl;
    private String type;
    private int icon;

    public Data(String sender, String receiver, String body, String title, String posturl, String type, int icon) {
        this.sender = sender;
        this.receiver = receiver;
        this.body = body;
        this.title = title;
        this.posturl = posturl;
        this.type = type;
        this.icon = icon;
    }
}
