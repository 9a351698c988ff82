/*
 * The Application subclass, created before any activity. It publishes itself through a static
 * field and sets up the permission helper, the deep-link router and, on API 26 and up, the
 * notification channel. The router lives as long as the process and is cleared on sign-out and in
 * onTerminate. performSignOut is the one path that wipes the stored account, the router's session,
 * the session-loaded flag and the fast-login flag together.
 */
package org.belrito.iris.app;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;

import com.belrito.android.common.permission.PermissionHelper;
import com.cisco.webexcalling.R;

import org.belrito.iris.datamodel.db.DatabaseHelper;
import org.belrito.iris.http.ApiClient;
import org.belrito.iris.settings.AppSettings;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.LoginFlags;
import org.belrito.iris.util.PreferenceUtils;

/**
 * The application. It keeps itself reachable so that code without a context can find the app's,
 * and holds the deep-link router, the database and the notification channel.
 */
public class IrisApp extends Application {
    /**
     * Set in onCreate and null before that, so static callers must run after the application is
     * created.
     */
    private static IrisApp instance;

    private DeepLinkRouter deepLinkRouter;
    /**
     * Volatile, so a change made on one thread is seen by the others.
     */
    private volatile boolean sessionLoaded;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        PermissionHelper.init(this);
        deepLinkRouter = new DeepLinkRouter(this);
        // Notification channels exist only from API 26; creating a channel whose id already exists
        // does not add a second one, so this can run on every start.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getNotificationManager().createNotificationChannel(new NotificationChannel(AppUtils.CHANNEL_ID,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public void onTerminate() {
        deepLinkRouter.clear();
        super.onTerminate();
    }

    public static IrisApp getInstance() {
        return instance;
    }

    public DeepLinkRouter getDeepLinkRouter() {
        return deepLinkRouter;
    }

    public DatabaseHelper getDatabaseHelper() {
        // Each call goes through DatabaseHelper.getInstance; getDatabase makes the same call under
        // another name.
        return DatabaseHelper.getInstance(this);
    }

    public DatabaseHelper getDatabase() {
        return getDatabaseHelper();
    }

    public NotificationManager getNotificationManager() {
        return (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    }

    /** Set once the XSI session of the stored account is loaded. */
    public void setSessionLoaded(boolean loaded) {
        sessionLoaded = loaded;
    }

    public boolean isSessionLoaded() {
        return sessionLoaded;
    }

    /**
     * The launch gate let the home screen through (called off the main thread): the messaging
     * server's config and branding are fetched for it.
     */
    public void onLaunchAllowed() {
        ApiClient.getInstance().refresh();
    }

    /**
     * Signs out: the stored account and the session are cleared, the calling module is stopped and
     * the home screen closes (unless the sign-out came from another task: isDiffTab).
     */
    public void performSignOut(boolean isDiffTab, Activity activity) {
        // Only the account and login keys are removed; the server URL and other preferences stay
        // for the next sign-in.
        PreferenceUtils.remove(PreferenceUtils.KEY_USER, PreferenceUtils.KEY_PASSWORD, PreferenceUtils.KEY_TOKEN,
                PreferenceUtils.KEY_TOKEN_EXPIRY, "user_id", "user_jid", "LOGIN_STATUS");
        deepLinkRouter.clear();
        sessionLoaded = false;
        // Reset so that a later sign-in is not treated as having already started a fast login.
        LoginFlags.fastLoginStarted.set(false);
        // Settings are detached only when they were set up.
        if (AppSettings.isInitialized()) {
            AppSettings.getInstance().detach(true);
        }
        // isDiffTab keeps the activity open, and a null activity only skips the finish.
        if (!isDiffTab && activity != null) {
            activity.finish();
        }
    }
}
