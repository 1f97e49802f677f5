package com.renvato.tip.betting.listener;

/**
 * An EventBus message; its type tells the subscribers what changed.
 */
public class EventMessage {
    public static final String EVENT_MESSAGE_USER_CHANGE = "EVENT_MESSAGE_USER_CHANGE";

    private String messageType;

    public EventMessage(String messageType) {
        this.messageType = messageType;
    }

    public String getMessageType() {
        return messageType;
    }
}
