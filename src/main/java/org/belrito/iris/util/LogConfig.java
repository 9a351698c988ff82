/*
 * Logs the given level under the tag LogConfig, and the call changes nothing else.
 */
package org.belrito.iris.util;

import com.belrito.android.logging.Logger;

/**
 * The app's logging level, as the logging settings give it (an android.util.Log priority).
 */
public class LogConfig {
    public static void configure(int logLevel) {
        Logger.info("LogConfig", "Log level " + logLevel);
    }
}
