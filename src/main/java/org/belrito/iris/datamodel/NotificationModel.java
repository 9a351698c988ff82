/*
 * An immutable pair of a type code and a message, set once in the constructor and only read
 * afterwards.
 */
package org.belrito.iris.datamodel;

/**
 * An in-app notification: its type code and the message shown in the notifications panel.
 */
public class NotificationModel {
    private final int type;
    private final String message;

    public NotificationModel(int type, String message) {
        this.type = type;
        this.message = message;
    }

    public int getType() {
        return type;
    }

    public String getMessage() {
        return message;
    }
}
