/*
 * refresh() signs the home screen out once the stored token expiry has passed, unless a sign-out
 * is already running.
 */
package org.belrito.iris.util;

import com.belrito.android.logging.Logger;

import org.belrito.iris.activity.HomeScreenActivity;

/**
 * Checks the session of the home screen: once the stored sign-in token has expired the session is
 * over and the user is signed out.
 */
public class SessionRefresher {
    private final HomeScreenActivity activity;

    public SessionRefresher(HomeScreenActivity activity) {
        this.activity = activity;
    }

    public void refresh() {
        long expiresAt = PreferenceUtils.getTokenExpiry();
        // The expiry is in seconds and the clock in milliseconds, so an expiry of 1000 becomes
        // 1,000,000 ms; -1 means no expiry is stored.
        if (expiresAt != -1 && expiresAt * 1000 <= System.currentTimeMillis() && !activity.isSigningOut()) {
            Logger.d("SessionRefresher", "Session expired, signing out");
            activity.signOut(false);
        }
    }
}
