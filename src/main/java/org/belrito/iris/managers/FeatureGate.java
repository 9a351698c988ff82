/*
 * Answers feature checks from the active network reported by ConnectivityManager, app settings
 * from AppUtils and voicemail settings from BridgeUtils. Each check reads the current state when
 * called; nothing is cached.
 */
package org.belrito.iris.managers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.belrito.iris.util.AppUtils;

/**
 * Whether features can be used now: the network, presence, voicemail.
 */
public class FeatureGate {
    private static FeatureGate instance;

    public static synchronized FeatureGate getInstance() {
        if (instance == null) {
            instance = new FeatureGate();
        }
        return instance;
    }

    public NetworkInfo getNetworkInfo(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing system service gives null, which the callers treat as no network.
        return manager == null ? null : manager.getActiveNetworkInfo();
    }

    public boolean isNetworkAvailable(Context context) {
        NetworkInfo info = getNetworkInfo(context);
        // A network that exists but is not connected, for example one still connecting, counts as
        // unavailable.
        return info != null && info.isConnected();
    }

    /**
     * The features that need the server are usable while the network is.
     */
    public boolean isEnabled(Context context) {
        return isNetworkAvailable(context);
    }

    public boolean isWifiConnected(Context context) {
        NetworkInfo info = getNetworkInfo(context);
        // Only a connected Wi-Fi network counts; a connected mobile network returns false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public boolean isPresenceEnabled(Context context) {
        return AppUtils.isPresenceEnabled();
    }

    /**
     * The availability (presence) screen's feature.
     */
    public boolean isFeatureEnabled(Context context) {
        return isPresenceEnabled(context);
    }

    /**
     * Voicemail can be reached: online, with the XSI login details loaded.
     */
    public boolean isVoicemailAvailable(Context context) {
        // The network is checked first, so voicemail settings are not read while offline.
        return isNetworkAvailable(context) && BridgeUtils.getInstance().getVoicemailSettings() != null;
    }
}
