/*
 * Stand-in for the maker's messaging-server (UMS) library, which can't be had: the request that sends one
 * message; it carries the message as the server keeps it.
 */
package com.belrito.android.umslibrary.request;

import com.belrito.android.umslibrary.model.Message;

public class SendMessageRequest {
    private Message message;

    public Message getMessage() {
        return message;
    }

    public void setMessage(Message message) {
        this.message = new Message(message);
    }
}
