/*
 * Stand-in for the maker's messaging-server (UMS) library, which can't be had: the state of a user's
 * meeting room as the server keeps it: its address, its owner, its kind (1 = a room joined
 * through the server, 2 = a personal room opened by its URL), the URL, whether it is active, its
 * dial-in bridge and who takes part in it.
 */
package com.belrito.android.umslibrary.model;

import java.util.Collections;
import java.util.List;

public class RoomState {
    private String jid;
    private String owner;
    private int state;
    private String url;
    private boolean active;
    private String bridge;
    private List<JID> participants;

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

    public String getBridge() {
        return bridge;
    }

    public List<JID> getParticipants() {
        return participants == null ? Collections.emptyList() : participants;
    }
}
