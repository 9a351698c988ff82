/*
 * Stand-in for the maker's messaging-server (UMS) library, which can't be had: a user's presence as the server
 * sends it (the show value such as "available", "away", "dnd" or "offline", and a status text).
 */
package com.belrito.android.umslibrary.model;

import java.io.Serializable;

public class PresenceBean implements Serializable {
    private String jid;
    private String show;
    private String status;

    public PresenceBean(String show) {
        this.show = show;
    }

    public String getJid() {
        return jid;
    }

    public String getShowValue() {
        return show;
    }

    public String getStatusText() {
        return status;
    }

    public enum PresenceState {
        PRESENCE_OFFLINE, PRESENCE_PENDING
    }
}
