/*
 * Stand-in for Firebase's RemoteMessage: a push as FCM hands it over, with a data map and, for a
 * notification message, its body.
 */
package com.google.firebase.messaging;

import java.util.HashMap;
import java.util.Map;

/**
 * Built from a sender, an id, a data map and an optional notification body; a null data map
 * becomes an empty one.
 */
public class RemoteMessage {
    private final String from;
    private final String messageId;
    private final String messageType;
    private final long sentTime;
    private final Map<String, String> data;
    private final Notification notification;

    public RemoteMessage(String from, String messageId, Map<String, String> data, String notificationBody) {
        this.from = from;
        this.messageId = messageId;
        this.messageType = null;
        // In this stub the sent time is when the object is built, unlike Firebase's RemoteMessage,
        // which gives the time the message was sent.
        this.sentTime = System.currentTimeMillis();
        this.data = data == null ? new HashMap<String, String>() : data;
        this.notification = notificationBody == null ? null : new Notification(notificationBody);
    }

    public String getFrom() {
        return from;
    }

    public String getMessageId() {
        return messageId;
    }

    public String getMessageType() {
        return messageType;
    }

    public long getSentTime() {
        return sentTime;
    }

    public Map<String, String> getData() {
        return data;
    }

    public Notification getNotification() {
        return notification;
    }

    public static class Notification {
        private final String body;

        Notification(String body) {
            this.body = body;
        }

        public String getBody() {
            return body;
        }
    }
}
