package org.belrito.iris.managers;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.net.Uri;

import org.belrito.iris.util.AppUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Passes changes of the local store (DatabaseHelper's content URIs) on to the observers a manager
 * holds, under the "observer:" URIs the screens match on. It listens to the store only while it
 * holds an observer.
 */
class ObserverRelay extends ContentObserver {
    private final Map<Object, ContentObserver> observers = new ConcurrentHashMap<>();
    private final Map<Uri, Integer> uris;
    private ContentResolver listenedTo;

    /**
     * @param uris each store URI with the string resource of the observer URI its changes become
     */
    ObserverRelay(Map<Uri, Integer> uris) {
        super(null);
        this.uris = uris;
    }

    synchronized void add(Object key, ContentObserver observer) {
        // Observers held for an application that is gone (a new one runs, as in each test) are dropped.
        if (listenedTo != null && listenedTo != resolver()) {
            listenedTo.unregisterContentObserver(this);
            listenedTo = null;
            observers.clear();
        }
        if (observers.isEmpty()) {
            listenedTo = resolver();
            for (Uri uri : uris.keySet()) {
                listenedTo.registerContentObserver(uri, true, this);
            }
        }
        observers.put(key, observer);
    }

    synchronized void remove(Object key) {
        if (observers.remove(key) != null && observers.isEmpty() && listenedTo != null) {
            listenedTo.unregisterContentObserver(this);
            listenedTo = null;
        }
    }

    /**
     * Tells every observer, on its own handler, of a change under the given URI.
     */
    void dispatch(Uri uri) {
        for (ContentObserver observer : observers.values()) {
            observer.dispatchChange(false, uri);
        }
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
        for (Map.Entry<Uri, Integer> entry : uris.entrySet()) {
            if (uri != null && uri.getPath() != null && uri.getPath().startsWith(entry.getKey().getPath())) {
                dispatch(Uri.parse(AppUtils.getAppContext().getString(entry.getValue())));
            }
        }
    }

    private static ContentResolver resolver() {
        return AppUtils.getAppContext().getContentResolver();
    }
}
