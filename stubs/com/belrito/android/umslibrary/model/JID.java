/*
 * Stand-in for the maker's messaging-server (UMS) library, which can't be had: a user's or room's address as
 * the server sends it; addresses compare without regard to case.
 */
package com.belrito.android.umslibrary.model;

import java.io.Serializable;

public class JID implements Serializable {
    private final String jid;

    public JID(String jid) {
        this.jid = jid;
    }

    public String getJid() {
        return jid;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof JID && jid != null && jid.equalsIgnoreCase(((JID) o).jid);
    }

    @Override
    public int hashCode() {
        return jid == null ? 0 : jid.toLowerCase().hashCode();
    }
}
