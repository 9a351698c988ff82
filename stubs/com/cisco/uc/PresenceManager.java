/*
 * Stand-in for the vendor's UC presence library: keeps the signed-in user's presence and tells
 * its listeners, on the thread that sets it, each time it changes.
 */
package com.cisco.uc;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

public class PresenceManager {

    @FunctionalInterface
    public interface PresenceNotification {
        void onPresenceChanged(Presence presence);
    }

    private static PresenceManager instance;

    private final List<PresenceNotification> listeners = new CopyOnWriteArrayList<>();
    private Presence presence;

    public static synchronized PresenceManager getInstance() {
        if (instance == null) {
            instance = new PresenceManager();
        }
        return instance;
    }

    public void addListener(PresenceNotification listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(PresenceNotification listener) {
        listeners.remove(listener);
    }

    public synchronized Presence getPresence() {
        return presence;
    }

    /**
     * Stores the user's presence; listeners are told only when it differs from the one held.
     */
    public void setPresence(Presence presence) {
        synchronized (this) {
            if (Objects.equals(this.presence, presence)) {
                return;
            }
            this.presence = presence;
        }
        for (PresenceNotification listener : listeners) {
            listener.onPresenceChanged(presence);
        }
    }
}
