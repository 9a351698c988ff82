/*
 * Stand-in for the maker's common library: a chat room the messaging service knows, by its id
 * (the room JID), display name and chat type (e.g. "groupchat").
 */
package com.belrito.android.common.chat;

public class ChatRoom {
    private final String id;
    private final String name;
    private final String type;

    public ChatRoom(String id, String name, String type) {
        this.id = id;
        this.name = name;
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }
}
