/*
 * Singleton that reads the logging level from the preferences on each call, so a changed setting
 * shows on the next read.
 */
package org.belrito.iris.managers;

import android.util.Log;

import org.belrito.iris.util.PreferenceUtils;

/**
 * Settings read as a whole by other parts.
 */
public class SettingsManager {
    private static SettingsManager instance;

    public static synchronized SettingsManager getInstance() {
        if (instance == null) {
            instance = new SettingsManager();
        }
        return instance;
    }

    /**
     * The logging level set in the settings ("log_level", an android.util.Log priority).
     */
    public int getLoggingSettings() {
        // With no stored value the level is Log.DEBUG.
        return PreferenceUtils.getInt("log_level", Log.DEBUG);
    }
}
