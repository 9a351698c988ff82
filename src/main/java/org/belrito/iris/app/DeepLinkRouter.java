/*
 * Owned by the application and shared by every home-screen instance. canLaunch gates a launch on
 * stored credentials. onLaunched and handleIntent pass deep links and other intents to
 * HomeScreenActivity, and resetLaunchState strips the extras of the last intent seen. Sign-in is a
 * chain: loadXsiSession builds the session from preferences, fastLogin signs in and loads call
 * settings, and resumeFastLogin joins the two. The session and signed-in state they record, and
 * every subscription added through addDisposable, are wiped by clear.
 */
package org.belrito.iris.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.belrito.android.logging.Logger;
import com.belrito.android.xsilibrary.XsiSession;
import com.cisco.webexcalling.R;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.http.ApiClient;
import org.belrito.iris.managers.CallManager;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.PreferenceUtils;

import io.reactivex.Observable;
import io.reactivex.Scheduler;
import io.reactivex.Single;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

/**
 * The launch gate, the XSI session of the stored account and its sign-in, and the routing of the
 * intents the home screen is started with: deep links (an intent whose data has a host, e.g.
 * "…://favorites") go to the screen's deep-link handler, other intents (message, thread, number
 * or contact launches) to its intent handler. A deep link's selected view is the side menu's call
 * room button, which "callroom" opens the dialing options on, as a tap on it does.
 */
public class DeepLinkRouter {
    private static final String TAG = "DeepLinkRouter";

    private final IrisApp app;
    /**
     * Replaced by initialize once clear has disposed it, because a disposed CompositeDisposable
     * disposes anything added to it at once.
     */
    private CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Volatile because they are written inside the Rx callables, which may run on a different
     * thread from the readers.
     */
    private volatile XsiSession session;
    private volatile boolean signedIn;
    /**
     * The last intent routed, kept so resetLaunchState can strip its extras; null after clear.
     */
    private Intent launchIntent;

    DeepLinkRouter(IrisApp app) {
        this.app = app;
    }

    /** Readies the router for a (new) sign-in: subscriptions cleared by a sign-out can be kept again. */
    public void initialize() {
        if (disposables.isDisposed()) {
            disposables = new CompositeDisposable();
        }
        ApiClient.getInstance().reinitialize();
    }

    /**
     * A signed-in user is one whose account is stored. Without one the sign-out path runs and the
     * launch is refused. May be called off the main thread.
     */
    public boolean canLaunch(Activity activity, Intent intent) {
        if (AppUtils.hasStoredCredentials()) {
            return true;
        }
        Logger.d(TAG, "No stored account, signing out");
        // Sign-out touches the activity, so it is posted to the UI thread; false is returned at
        // once, before sign-out has run.
        activity.runOnUiThread(() -> app.performSignOut(false, activity));
        return false;
    }

    /** The launch was allowed: a deep link is routed, then the voicemail launch and the intent are handled. */
    public void onLaunched(Activity activity, Intent intent) {
        launchIntent = intent;
        // The cast means only the home screen may be passed in.
        HomeScreenActivity home = (HomeScreenActivity) activity;
        if (isDeepLink(intent)) {
            home.handleDeepLink(intent.getData(), home.findViewById(R.id.callRoomId));
        }
        // The voicemail check is posted on every allowed launch, deep link or not.
        home.postVoicemailCheck();
    }

    /** Routes an intent the running home screen receives. */
    public void handleIntent(Activity activity, Intent intent) {
        launchIntent = intent;
        HomeScreenActivity home = (HomeScreenActivity) activity;
        if (isDeepLink(intent)) {
            home.handleDeepLink(intent.getData(), home.findViewById(R.id.callRoomId));
        } else {
            home.handleIntent(intent);
        }
    }

    /**
     * Back from the background: the account must still be stored (else the sign-out path runs);
     * then the home screen reopens the recent room's screen when recent rooms are on.
     */
    public void onActivityResumed(Activity activity) {
        if (canLaunch(activity, activity.getIntent())) {
            ((HomeScreenActivity) activity).launchRecentRoomIfNeeded();
        }
    }

    /** Drops the launch extras once acted on, so the launch is not repeated. */
    public void resetLaunchState() {
        if (launchIntent != null) {
            // Only these keys are removed; the data URI and any other extras stay.
            for (String key : new String[]{"launch-type", "launch-action", "recipients", "threadId", "msgId"}) {
                launchIntent.removeExtra(key);
            }
        }
    }

    /**
     * The XSI session of the stored account; fails when its user or password (or token) is empty.
     * Whether the account signs in is up to the fast login.
     */
    public Observable<XsiSession> loadXsiSession() {
        // Deferred, so nothing is read until subscription, and then on the subscribing scheduler.
        return Observable.fromCallable(() -> {
            XsiSession loaded = new XsiSession(PreferenceUtils.getString(PreferenceUtils.KEY_SERVER_URL, null),
                    PreferenceUtils.getString(PreferenceUtils.KEY_USER, null),
                    PreferenceUtils.getString(PreferenceUtils.KEY_PASSWORD, null),
                    PreferenceUtils.getString(PreferenceUtils.KEY_TOKEN, null));
            // The session is built before the check but stored in the shared field only when
            // credentials exist; otherwise the stream ends with this error.
            if (!AppUtils.hasStoredCredentials()) {
                throw new IllegalStateException("Either username or password is empty");
            }
            session = loaded;
            return loaded;
        });
    }

    /**
     * Signs in to XSI with the session, then the user's call settings go to the telephony
     * platform (the screen hears when that is done); emits true on success.
     */
    public Single<Boolean> fastLogin(Activity activity, XsiSession xsiSession) {
        return Single.fromCallable(() -> {
            // If this throws, the Single errors, and session and signedIn keep their previous
            // values.
            xsiSession.fastLogin();
            session = xsiSession;
            signedIn = true;
            // Call settings load only after a successful sign-in.
            CallManager.getInstance().loadCallSettings();
            return true;
        });
    }

    /**
     * Fast login resumed after an upgrade: with the saved credentials it signs in with the stored
     * account; without them nothing can sign in (false).
     */
    public Observable<Boolean> resumeFastLogin(Activity activity, boolean useSavedCredentials) {
        if (!useSavedCredentials) {
            return Observable.just(false);
        }
        // Emits false, one sign-in result, or an error from either step.
        return loadXsiSession().flatMapSingle(loaded -> fastLogin(activity, loaded));
    }

    public void addDisposable(Disposable disposable) {
        disposables.add(disposable);
    }

    public Scheduler getIoScheduler() {
        return Schedulers.io();
    }

    public XsiSession getSession() {
        return session;
    }

    public boolean isSignedIn() {
        return signedIn;
    }

    /** Sign-out or end of the process: subscriptions are disposed and the session forgotten. */
    void clear() {
        // After dispose the container disposes any new subscription at once, until initialize
        // replaces it.
        disposables.dispose();
        session = null;
        signedIn = false;
        launchIntent = null;
    }

    private static boolean isDeepLink(Intent intent) {
        Uri data = intent == null ? null : intent.getData();
        return data != null && data.getHost() != null;
    }
}
