/*
 * Firestore mapping of a conversation document. It holds the two participants as sender and
 * receiver of the latest write, the last message, the participant uids and a keyword list.
 * otherParticipant picks the user on the other side.
 */
package com.rensatec.milki.chat.model;

import com.rensatec.milki.model.User;

import java.util.List;

/**
 * A conversation as stored in Conversations/{relationId}, with its last message.
 */
public class Conversation {
    private String id, hidden;
    private User sender, receiver;
    private Message lastMessage;
    private List<String> actors, keywords;

    public Conversation() {
    }

    /**
     * Returns the participant who is not uid.
     */
    public User otherParticipant(String uid) {
        // Returns receiver when uid matches the sender's id, and sender otherwise. For example,
        // with sender A and receiver B, uid A gives B and uid B gives A. A null sender returns
        // null even when receiver is set, and uid must not be null.
        return sender != null && uid.equals(sender.getId()) ? receiver : sender;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getHidden() {
        return hidden;
    }

    public void setHidden(String hidden) {
        this.hidden = hidden;
    }

    public User getSender() {
        return sender;
    }

    public void setSender(User sender) {
        this.sender = sender;
    }

    public User getReceiver() {
        return receiver;
    }

    public void setReceiver(User receiver) {
        this.receiver = receiver;
    }

    public Message getLastMessage() {
        return lastMessage;
    }

    public void setLastMessage(Message lastMessage) {
        this.lastMessage = lastMessage;
    }

    public List<String> getActors() {
        return actors;
    }

    public void setActors(List<String> actors) {
        this.actors = actors;
    }

    public List<String> getKeywords() {
        return keywords;
    }

    public void setKeywords(List<String> keywords) {
        this.keywords = keywords;
    }
}
