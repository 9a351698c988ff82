/*
 * Holds one address from a stored message's member list, set once at construction.
 */
package org.belrito.iris.datamodel.db;

/**
 * A member of a group message (alias, broadcast, alert), by address.
 */
public class Member {
    private final String jid;

    public Member(String jid) {
        this.jid = jid;
    }

    public String getJid() {
        return jid;
    }
}
