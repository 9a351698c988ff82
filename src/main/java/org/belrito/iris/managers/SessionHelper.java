/*
 * Holds UI work until the XSI session exists and then runs it. onReady either queues an activity
 * reference with its task in a shared list, or goes straight to run when the session is already
 * there. onSessionLoaded drains that list and passes each entry to run. run posts to the main
 * looper and checks the activity again only when the task executes. The list is guarded by its own
 * monitor, and register only sends a platform command built from the stored own number.
 */
package org.belrito.iris.managers;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.belrito.android.common.calls.CallSettings;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Work that waits for the XSI session, and the registration for automatic updates.
 */
public class SessionHelper {
    /**
     * Each entry holds a WeakReference to the activity at index 0 and the Runnable at index 1, so
     * a queued task never keeps its activity alive.
     */
    private static final List<Object[]> waiting = new ArrayList<>();

    /**
     * Runs the task on the main thread once the XSI session is loaded (at once when it is),
     * unless the activity is finishing by then.
     */
    public static void onReady(Activity activity, Runnable task) {
        // onSessionLoaded copies and clears the list under this same lock, so the session check
        // and the add can't interleave with that drain.
        synchronized (waiting) {
            if (BridgeUtils.getInstance().getXsiSession() == null) {
                waiting.add(new Object[]{new WeakReference<>(activity), task});
                return;
            }
        }
        run(new WeakReference<>(activity), task);
    }

    /**
     * Called when the session is loaded: runs the tasks that waited for it.
     */
    static void onSessionLoaded() {
        List<Object[]> tasks;
        synchronized (waiting) {
            // The tasks run from a copy outside the lock, so onReady callers don't wait on the
            // loop and the list starts empty for the next load.
            tasks = new ArrayList<>(waiting);
            waiting.clear();
        }
        for (Object[] task : tasks) {
            run((WeakReference<?>) task[0], (Runnable) task[1]);
        }
    }

    private static void run(WeakReference<?> activityRef, Runnable task) {
        // A fresh Handler on the main looper each time; even a call from the main thread posts, so
        // the task always runs later and never inside onReady.
        new Handler(Looper.getMainLooper()).post(() -> {
            Activity activity = (Activity) activityRef.get();
            // The activity is read when the post runs, not when it was queued: a collected or
            // finishing activity drops the task silently.
            if (activity != null && !activity.isFinishing()) {
                task.run();
            }
        });
    }

    /**
     * Registers the user's own number with the telephony platform for automatic updates of its
     * settings.
     */
    public static void register(Context context) {
        BworksManager.getInstance().send("register-updates " + CallSettings.getInstance().getOwnPhoneNumber());
    }
}
