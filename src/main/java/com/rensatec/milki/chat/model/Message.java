/*
 * Firestore mapping of a chat message. It has enums for its kind and delivery state, a nested
 * attachment body, and the stored fields, with id filled from the document path. isDirect compares
 * the embedded sender with the signed-in uid and is left out of the stored data.
 */
package com.rensatec.milki.chat.model;

import android.text.TextUtils;

import com.google.firebase.Timestamp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentId;
import com.google.firebase.firestore.Exclude;
import com.rensatec.milki.model.User;

import java.util.List;

/**
 * A chat message as stored in Conversations/{convId}/Messages/{id}; receiver is a uid.
 */
public class Message {
    /**
     * Firestore stores enums by constant name, so renaming a constant breaks reading messages
     * already stored.
     */
    public enum Type {TXT, IMAGE, VIDEO, VOICE, FILE, LOCATION}

    /**
     * Lower-case names are the strings stored in the status field, such as sent when a message is
     * written and seen once it is read.
     */
    public enum Status {sent, delivered, seen, failed, loading}

    /**
     * Attachment info of an image, voice, video or file message.
     */
    public static class MsgBody {
        private String fileName, localUrl, remoteUrl, thumbnail;
        private long duration;

        public MsgBody() {
        }

        public String getFileName() {
            return fileName;
        }

        public void setFileName(String fileName) {
            this.fileName = fileName;
        }

        public String getLocalUrl() {
            return localUrl;
        }

        public void setLocalUrl(String localUrl) {
            this.localUrl = localUrl;
        }

        public String getRemoteUrl() {
            return remoteUrl;
        }

        public void setRemoteUrl(String remoteUrl) {
            this.remoteUrl = remoteUrl;
        }

        public String getThumbnail() {
            return thumbnail;
        }

        public void setThumbnail(String thumbnail) {
            this.thumbnail = thumbnail;
        }

        public long getDuration() {
            return duration;
        }

        public void setDuration(long duration) {
            this.duration = duration;
        }
    }

    /**
     * Filled from the document's own id on read, not from a field in its data.
     */
    @DocumentId
    private String id;
    private String convId, receiver, message, thumbnail;
    /**
     * The sender is the whole embedded User, while receiver is only a uid.
     */
    private User sender;
    private Status status;
    private Type type;
    /**
     * Server-assigned time. A local snapshot taken before the server stamp arrives reads it as
     * null by default.
     */
    private Timestamp timestamp;
    /**
     * A public field with no accessors, which Firestore also maps. It holds the sending device's
     * clock in milliseconds.
     */
    public long msgtime;
    private List<String> actors;
    private MsgBody body;

    public Message() {
    }

    /**
     * True when the signed-in user sent this message.
     */
    @Exclude
    public boolean isDirect() {
        // A null sender returns false. If no one is signed in, getUid is null, so a sender with an
        // id also gives false.
        return sender != null && TextUtils.equals(sender.getId(), FirebaseAuth.getInstance().getUid());
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getConvId() {
        return convId;
    }

    public void setConvId(String convId) {
        this.convId = convId;
    }

    public String getReceiver() {
        return receiver;
    }

    public void setReceiver(String receiver) {
        this.receiver = receiver;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public User getSender() {
        return sender;
    }

    public void setSender(User sender) {
        this.sender = sender;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public Timestamp getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Timestamp timestamp) {
        this.timestamp = timestamp;
    }

    public List<String> getActors() {
        return actors;
    }

    public void setActors(List<String> actors) {
        this.actors = actors;
    }

    public MsgBody getBody() {
        return body;
    }

    public void setBody(MsgBody body) {
        this.body = body;
    }
}
