/*
 * Reloads the config through ApiClient.refresh at most once an hour unless forced or no config is
 * loaded. Every call, whether it reloads or not, notifies RECENT_CALLS_URI.
 */
package org.belrito.iris.managers;

import android.net.Uri;

import org.belrito.iris.http.ApiClient;
import org.belrito.iris.util.AppUtils;

import java.util.concurrent.TimeUnit;

/**
 * The deployment config the messaging server sends (kept by ApiClient), reloaded when missing,
 * older than an hour or when forced, and the recent calls: each refresh announces
 * RECENT_CALLS_URI, so the screens showing them read them again.
 */
public class ConfigCache {
    public static final Uri RECENT_CALLS_URI = Uri.parse("content://org.belrito.iris/recentcalls");

    private static final long MAX_AGE = TimeUnit.HOURS.toMillis(1);
    private static ConfigCache instance;

    private long loadedAt;

    public static synchronized ConfigCache getInstance() {
        if (instance == null) {
            instance = new ConfigCache();
        }
        return instance;
    }

    public synchronized void refresh(boolean force) {
        long now = System.currentTimeMillis();
        // Because loadedAt starts at 0, the first call always reloads. It is stamped before
        // refresh(), so the hour counts from the attempt, even if that refresh fails.
        if (force || AppUtils.getConfigDetails() == null || now - loadedAt > MAX_AGE) {
            loadedAt = now;
            ApiClient.getInstance().refresh();
        }
        AppUtils.getAppContext().getContentResolver().notifyChange(RECENT_CALLS_URI, null);
    }
}
