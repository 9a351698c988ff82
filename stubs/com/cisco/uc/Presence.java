/*
 * Stand-in for the vendor's UC presence library: one user's presence, a state and an optional
 * status text. Two presences are equal when both parts are.
 */
package com.cisco.uc;

import java.util.Objects;

public class Presence {

    public enum State { AVAILABLE, AWAY, BUSY, OFFLINE }

    private final State state;
    private final String statusText;

    public Presence(State state, String statusText) {
        this.state = state;
        this.statusText = statusText;
    }

    public State getState() {
        return state;
    }

    public String getStatusText() {
        return statusText;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof Presence)) {
            return false;
        }
        Presence presence = (Presence) other;
        return state == presence.state && Objects.equals(statusText, presence.statusText);
    }

    @Override
    public int hashCode() {
        return Objects.hash(state, statusText);
    }
}
