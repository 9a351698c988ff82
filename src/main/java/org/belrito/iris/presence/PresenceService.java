/*
 * Fans presence changes out from the UC library's PresenceManager to the app's listeners. The
 * singleton registers itself with the manager once, when it is created. Each change is posted to
 * the main thread and handed to every listener registered when the post runs.
 */
package org.belrito.iris.presence;

import android.os.Handler;
import android.os.Looper;

import com.cisco.uc.Presence;
import com.cisco.uc.PresenceManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app's side of the user's presence: screens listen here and are told of every change the UC
 * library's presence manager reports, on the main thread.
 */
public class PresenceService {
    private static PresenceService instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Copy-on-write, so a listener may add or remove listeners while being notified without a
     * ConcurrentModificationException; each loop sees a snapshot.
     */
    private final List<PresenceManager.PresenceNotification> listeners = new CopyOnWriteArrayList<>();

    public static synchronized PresenceService getInstance() {
        if (instance == null) {
            instance = new PresenceService();
            // Registered only once, when the singleton is first created, and never removed from
            // the manager.
            PresenceManager.getInstance().addListener(instance::onPresenceChanged);
        }
        return instance;
    }

    public void addListener(PresenceManager.PresenceNotification listener) {
        // Adding the same listener twice is ignored, so it is notified once per change.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(PresenceManager.PresenceNotification listener) {
        listeners.remove(listener);
    }

    private void onPresenceChanged(Presence presence) {
        // The listener list is read when the post runs on the main thread, not when the change
        // arrives.
        handler.post(() -> {
            for (PresenceManager.PresenceNotification listener : listeners) {
                listener.onPresenceChanged(presence);
            }
        });
    }
}
