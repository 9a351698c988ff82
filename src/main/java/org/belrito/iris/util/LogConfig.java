package org.belrito.iris.util;

import com.belrito.android.logging.Logger;

/**
 * The app's logging level, as the logging settings give it (an android.util.Log priority).
 */
public class LogConfig {
    private static volatile int level = android.util.Log.DEBUG;

    public static void configure(int logLevel) {
        level = logLevel;
        Logger.info("LogConfig", "Log level " + logLevel);
    }

    public static int getLevel() {
        return level;
    }
}
