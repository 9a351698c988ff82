/*
 * Starts a sign-out in three steps: the login state changes, a flag is persisted, and a local
 * broadcast is sent. The flag is written before the broadcast, so the request still exists for a
 * receiver that is not registered yet.
 */
package org.belrito.iris.managers;

import android.app.Activity;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.belrito.iris.util.PreferenceUtils;

/**
 * Signing out from the menu: the login state turns to signing out and "connect.app.SIGN_OUT" is
 * broadcast (and kept as a flag until the home screen acts on it), which signs out there.
 */
public class SignOutManager {
    /**
     * The action string doubles as the preference key of the persisted flag.
     */
    private static final String ACTION_SIGN_OUT = "connect.app.SIGN_OUT";
    private static SignOutManager instance;

    public static synchronized SignOutManager getInstance() {
        if (instance == null) {
            instance = new SignOutManager();
        }
        return instance;
    }

    public void signOut(Activity activity) {
        BridgeUtils.getInstance().setLoginState(BridgeUtils.LOGIN_STATE_SIGNING_OUT);
        PreferenceUtils.putBoolean(ACTION_SIGN_OUT, true);
        // LocalBroadcastManager delivers only to receivers inside this app's process; the intent
        // carries no extras.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(ACTION_SIGN_OUT));
    }
}
