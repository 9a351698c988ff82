/*
 * Records the wall-clock time of the last pause and hands back the elapsed time once. Taking it
 * resets the stamp, so a second take without a new pause returns 0.
 */
package org.belrito.iris.managers;

/**
 * When the home screen was last paused, for the session check on return.
 */
public class LifecycleManager {
    private static LifecycleManager instance;

    /**
     * 0 means no pause has been recorded.
     */
    private long pausedAt;

    public static synchronized LifecycleManager getInstance() {
        if (instance == null) {
            instance = new LifecycleManager();
        }
        return instance;
    }

    public synchronized void onActivityPaused() {
        pausedAt = System.currentTimeMillis();
    }

    /**
     * How long ago the last pause was (0 when there was none since the last call).
     */
    synchronized long takeTimeSincePause() {
        long away = pausedAt == 0 ? 0 : System.currentTimeMillis() - pausedAt;
        pausedAt = 0;
        return away;
    }
}
