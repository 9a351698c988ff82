/*
 * Signs the XSI session in again when the app comes back after a long absence. refresh takes the
 * pause duration from LifecycleManager and compares it with a thirty-minute timeout. It then runs
 * the session's fast login on an IO thread, setting the bridge to signed in on success and logging
 * on failure.
 */
package org.belrito.iris.managers;

import com.belrito.android.logging.Logger;
import com.belrito.android.xsilibrary.XsiSession;

import java.util.concurrent.TimeUnit;

import io.reactivex.Completable;
import io.reactivex.schedulers.Schedulers;

/**
 * Keeps the XSI session alive: after the screen was away longer than the session lasts, it signs
 * in again with the session.
 */
public class SessionMonitor {
    private static final long SESSION_TIMEOUT = TimeUnit.MINUTES.toMillis(30);
    private static SessionMonitor instance;

    public static synchronized SessionMonitor getInstance() {
        if (instance == null) {
            instance = new SessionMonitor();
        }
        return instance;
    }

    public void refresh() {
        // This is read before the session check, so the pause time is taken on every refresh, with
        // or without a session.
        long away = LifecycleManager.getInstance().takeTimeSincePause();
        XsiSession session = BridgeUtils.getInstance().getXsiSession();
        // Exactly thirty minutes away (1,800,000 ms) doesn't trigger a login; 1,800,001 ms does.
        if (session == null || away <= SESSION_TIMEOUT) {
            return;
        }
        Completable.fromAction(session::fastLogin)
                .subscribeOn(Schedulers.io())
                .subscribe(() -> BridgeUtils.getInstance().setLoginState(BridgeUtils.LOGIN_STATE_SIGNED_IN),
                        e -> Logger.error("SessionMonitor", "Signing in again failed", e));
    }
}
