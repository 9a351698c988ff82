/*
 * Stand-in for the maker's messaging-server (UMS) library, which can't be had: the server's answer with
 * messages, and the sync point to ask from next time for only newer ones.
 */
package com.belrito.android.umslibrary.response;

import com.belrito.android.umslibrary.model.Message;

import java.util.ArrayList;
import java.util.List;

public class MessageResponse {
    private List<Message> messages = new ArrayList<>();
    private long syncPoint;

    public List<Message> getMessages() {
        return messages;
    }

    public long getSyncPoint() {
        return syncPoint;
    }
}
