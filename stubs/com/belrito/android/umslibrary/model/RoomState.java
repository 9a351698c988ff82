/*
 * Stand-in for the maker's messaging-server (UMS) library, which can't be had: the state of a user's
 * meeting room as the server keeps it: its address, its owner, its kind (1 = a room joined
 * through the server, 2 = a personal room opened by its URL), the URL and whether it is active.
 */
package com.belrito.android.umslibrary.model;

public class RoomState {
    private String jid;
    private String owner;
    private int state;
    private String url;
    private boolean active;

    public RoomState(String jid, String owner, int state, String url, boolean active) {
        this.jid = jid;
        this.owner = owner;
        this.state = state;
        this.url = url;
        this.active = active;
    }

    public String getJid() {
        return jid;
    }

    public String getOwner() {
        return owner;
    }

    public int getState() {
        return state;
    }

    public String getUrl() {
        return url;
    }

    public boolean isActive() {
        return active;
    }
}
