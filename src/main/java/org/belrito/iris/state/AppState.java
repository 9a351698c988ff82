/*
 * Process-wide holder, created eagerly, of the current call and screen name. CallHandler sets the
 * call from platform updates, and refresh reads it again from CallController.
 */
package org.belrito.iris.state;

import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.controller.CallController;

/**
 * What the app is doing now: the call in progress and the screen shown.
 */
public class AppState {
    private static final AppState instance = new AppState();

    /**
     * volatile so that a write from one thread is seen by reads on other threads.
     */
    private volatile Call currentCall;
    private volatile String currentScreen;

    public static AppState getInstance() {
        return instance;
    }

    public void setCurrentCall(Call call) {
        currentCall = call;
    }

    public void setCurrentScreen(String screen) {
        currentScreen = screen;
    }

    /** Takes the call in progress from the telephony platform again. */
    public void refresh() {
        // Becomes null when the platform has no active call.
        currentCall = CallController.getInstance().getActiveCall();
    }
}
