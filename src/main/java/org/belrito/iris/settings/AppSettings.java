/*
 * Hub of the calling module. Static checks and getters read the preferences on every call, and
 * init and reload push the stored outgoing option and own number into CallSettings. A main-thread
 * Handler drives a repeating refresh, and a weak reference to the attached home screen receives
 * config and call-screen actions. The nested CallHandler listens to CallController and forwards
 * call updates, call endings and voicemail counts to its activity. The order of use is init,
 * attach, getCallHandler and then start. detach undoes the timer and listeners, and with
 * signingOut it also ends the call and clears the initialized flag.
 */
package org.belrito.iris.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.belrito.android.common.activity.ActivityCallbacks;
import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.xsilibrary.calls.CallTarget;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.call.ActiveCallController;
import org.belrito.iris.http.ApiClient;
import org.belrito.iris.listeners.ActivityListener;
import org.belrito.iris.managers.CallManager;
import org.belrito.iris.state.AppState;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.PreferenceUtils;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * The calling module's settings and entry points: the settings read from the preferences
 * (keys below), the periodic settings refresh, the call handler of the home screen and its call
 * screen. Calls go to the telephony platform ({@link CallController}).
 * <p>
 * Keys (default): calling_enabled (true), voip_enabled (true), outgoing_option_enabled (true),
 * call_settings_enabled (true), voicemail_enabled (true), voicemail_number, voicemail_count (0),
 * new_voicemail_count (0), dialpad_disabled (false), dialpad_hidden (false),
 * service_notification_allowed (true), status_enabled (true), outgoing_call_option (the
 * platform's) and own_phone_number, handed to the platform's call settings.
 */
public class AppSettings {
    private static AppSettings instance;

    /**
     * All refresh posts, and so refresh and reload themselves, run on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single Runnable instance, so removeCallbacks can find and cancel the pending post.
     */
    private final Runnable refreshTask = this::runScheduledRefresh;
    /**
     * volatile so that isInitialized, called from any thread, sees the writes made by init and
     * detach.
     */
    private volatile boolean initialized;
    private long refreshInterval;
    /**
     * Weak, so a destroyed home screen isn't kept alive; it starts empty so get() returns null
     * before attach.
     */
    private WeakReference<Activity> activity = new WeakReference<>(null);
    /**
     * Created lazily and shared by every activity that asks for it; only one exists at a time.
     */
    private CallHandler callHandler;
    private boolean callScreenMinimized;

    public static synchronized AppSettings getInstance() {
        if (instance == null) {
            instance = new AppSettings();
        }
        return instance;
    }

    public static boolean isInitialized() {
        // Reads the field directly and doesn't create the instance, so it is false before
        // getInstance has ever run.
        return instance != null && instance.initialized;
    }

    public static boolean isCallingSupported() {
        return isInitialized() && PreferenceUtils.getBoolean("calling_enabled", true);
    }

    public static boolean hasVoicemailNumber() {
        // Creates the instance if needed; both null and "" count as no number.
        return !TextUtils.isEmpty(getInstance().getVoicemailNumber());
    }

    public void init(Context context) {
        // Reload runs before the flag is set, so isInitialized turns true only after CallSettings
        // holds the stored values.
        reload();
        initialized = true;
    }

    /** Hands the stored outgoing call option and own number to the calling platform. */
    public void reload() {
        CallSettings settings = CallSettings.getInstance();
        // Each value falls back to what CallSettings already holds, so a missing preference leaves
        // the platform value unchanged.
        settings.setOutgoingCallOption(PreferenceUtils.getInt("outgoing_call_option", settings.getOutgoingCallOption()));
        settings.setOwnPhoneNumber(PreferenceUtils.getOwnPhoneNumber(settings.getOwnPhoneNumber()));
    }

    /** Reloads the settings and asks the messaging server for its config again. */
    public void refresh() {
        reload();
        ApiClient.getInstance().refresh();
    }

    /** Refreshes every intervalMillis from now on (the last call sets the interval). */
    public void scheduleRefresh(long intervalMillis) {
        refreshInterval = intervalMillis;
        // Removing first keeps exactly one refresh pending. For example, scheduleRefresh(60000)
        // and then scheduleRefresh(30000) gives one refresh after 30 s and then one every 30 s.
        handler.removeCallbacks(refreshTask);
        handler.postDelayed(refreshTask, intervalMillis);
    }

    public void setRefreshInterval(long intervalMillis) {
        scheduleRefresh(intervalMillis);
    }

    public void setPollInterval(long intervalMillis) {
        scheduleRefresh(intervalMillis);
    }

    private void runScheduledRefresh() {
        refresh();
        // Re-posted after every run, reading the field each time, so a later scheduleRefresh
        // changes the period and the cycle lasts until detach removes it.
        handler.postDelayed(refreshTask, refreshInterval);
    }

    /** Brings the call state up to date with the platform. */
    public void syncState() {
        AppState.getInstance().refresh();
    }

    public void attach(Activity activity) {
        this.activity = new WeakReference<>(activity);
    }

    /** A deployment config came: the attached home screen follows it. */
    public void onConfigDownloaded() {
        // Nothing happens when no screen is attached or the attached one doesn't implement
        // ActivityCallbacks.
        Activity current = activity.get();
        if (current instanceof ActivityCallbacks) {
            ((ActivityCallbacks) current).onConfigDownloaded();
        }
    }

    /**
     * The home screen is gone: the refresh and call updates stop; when signing out the call in
     * progress ends and the module needs init again.
     */
    public void detach(boolean signingOut) {
        // Cancels the pending refresh; scheduleRefresh has to be called again to restart the
        // cycle.
        handler.removeCallbacks(refreshTask);
        if (callHandler != null) {
            // The handler is removed from both listener lists and dropped, so the next
            // getCallHandler builds a new one that has to be started.
            CallController.getInstance().removeListener(callHandler);
            CallController.getInstance().removeVoicemailListener(callHandler);
            callHandler = null;
        }
        activity = new WeakReference<>(null);
        if (signingOut) {
            // The active call ends before the flag clears; from then on isCallingSupported reads
            // false until init runs again.
            hangUp();
            initialized = false;
        }
    }

    // ---- Settings

    public boolean isVoipEnabled() {
        return PreferenceUtils.getBoolean("voip_enabled", true);
    }

    public boolean isOutgoingOptionEnabled() {
        return PreferenceUtils.getBoolean("outgoing_option_enabled", true);
    }

    public boolean isOutgoingCallOptionEnabled() {
        return isOutgoingOptionEnabled();
    }

    public boolean isCallSettingsEnabled() {
        return PreferenceUtils.getBoolean("call_settings_enabled", true);
    }

    public boolean isVoicemailEnabled() {
        return PreferenceUtils.getBoolean("voicemail_enabled", true);
    }

    public String getVoicemailNumber() {
        return PreferenceUtils.getString("voicemail_number", null);
    }

    /**
     * CallHandler.onVoicemailCountChanged writes this value and the new-message count below; both
     * read 0 until the platform reports them.
     */
    public int getVoicemailCount() {
        return PreferenceUtils.getInt("voicemail_count", 0);
    }

    public int getNewVoicemailCount() {
        return PreferenceUtils.getInt("new_voicemail_count", 0);
    }

    public boolean isDialpadDisabled() {
        return PreferenceUtils.getBoolean("dialpad_disabled", false);
    }

    public boolean isDialpadHidden() {
        return PreferenceUtils.getBoolean("dialpad_hidden", false);
    }

    public boolean isServiceNotificationAllowed() {
        return PreferenceUtils.getBoolean("service_notification_allowed", true);
    }

    public boolean isStatusEnabled() {
        return PreferenceUtils.getBoolean("status_enabled", true);
    }

    // ---- Calls

    public boolean isCallActive() {
        // Asks the platform each time; no call state is cached here.
        return CallController.getInstance().getActiveCall() != null;
    }

    public boolean hasActiveCall() {
        return isCallActive();
    }

    public void hangUp() {
        // Does nothing when no call is active.
        Call call = CallController.getInstance().getActiveCall();
        if (call != null) {
            CallController.getInstance().endCall(call);
        }
    }

    /** The room a call goes to: its remote party when that is a known room, else null. */
    public String getRoomId(Call call) {
        // Only the first remote party decides. No remotes gives a null id, isRoomJid rejects it,
        // and the result is null.
        List<CallTarget> remotes = call.getRemoteContactInfosList();
        String userId = remotes.isEmpty() ? null : remotes.get(0).getUserId();
        return AppUtils.isRoomJid(userId) ? userId : null;
    }

    /** A parameter deep link: calls the first recipient (voice), as the other links do. */
    public void handleDeepLinkAction(String action, List<String> recipients) {
        // The action isn't used and further recipients are ignored. The number is normalised, the
        // final argument 1 matches the voice-call intent, and the attached activity passed in may
        // be null.
        if (recipients != null && !recipients.isEmpty()) {
            CallManager.getInstance().call(activity.get(), AppUtils.normalizeNumber(recipients.get(0)), 1);
        }
    }

    public CallHandler getCallHandler(Activity activity) {
        // The single handler is reused. Its activity field is a strong reference, unlike the weak
        // one in this class.
        if (callHandler == null) {
            callHandler = new CallHandler();
        }
        // The target is replaced even while the handler is registered, so later updates go to the
        // most recent caller.
        callHandler.activity = activity;
        return callHandler;
    }

    public CallHandler getCallIntentHandler(Activity activity) {
        return getCallHandler(activity);
    }

    // ---- Call screen

    public void showXsiCallScreen() {
        Activity current = activity.get();
        if (current != null) {
            // The minimized flag is reset only when a screen is attached; otherwise nothing
            // changes.
            callScreenMinimized = false;
            ActiveCallController.getInstance().showCallView(current);
        }
    }

    /** Hides the call screen; with a call going on it is minimized and can be restored. */
    public void hideCallScreen() {
        if (ActiveCallController.getInstance().isCallViewShown()) {
            ActiveCallController.getInstance().dismissCallView();
            // Minimized becomes true only if a call was active when the view was dismissed.
            callScreenMinimized = isCallActive();
        }
    }

    public void closeCallScreen() {
        hideCallScreen();
    }

    public boolean isCallScreenMinimized() {
        // The call is checked again, so a call that ended while minimized reads as not minimized
        // even though the flag is still set.
        return callScreenMinimized && isCallActive();
    }

    public void restoreCallScreen() {
        showXsiCallScreen();
    }

    /**
     * Handles the calling intents of the home screen ("action_voice_call" with a tel: number places
     * a voice call, "action_missed_calls" opens the call log) and passes the platform's call updates
     * to it while it is not paused; it tells it when a call ends and keeps the voicemail counts the
     * platform reports ("new_voicemail_count", "voicemail_count"), telling it too.
     */
    public static class CallHandler implements CallController.CallListener, CallController.VoicemailListener {
        private Activity activity;
        /**
         * While true, updates are recorded in missedUpdate instead of reaching the screen.
         */
        private boolean paused;
        /**
         * Only the fact of a missed update is kept: resume delivers the platform's current active
         * call, not the call that was missed.
         */
        private boolean missedUpdate;

        public void start() {
            // Each listener is removed before it is added, so calling start again doesn't stack a
            // second registration.
            CallController.getInstance().removeListener(this);
            CallController.getInstance().addListener(this);
            CallController.getInstance().removeVoicemailListener(this);
            CallController.getInstance().addVoicemailListener(this);
            // resume clears the pause and delivers any update missed before start.
            resume();
        }

        public void pause() {
            paused = true;
        }

        public void resume() {
            paused = false;
            if (missedUpdate) {
                missedUpdate = false;
                notifyScreen(CallController.getInstance().getActiveCall());
            }
        }

        public void handleIntent(Intent intent) {
            Uri data = intent.getData();
            // The action is compared ignoring case and the scheme exactly; "tel:555-0100" dials
            // "5550100" after normalisation.
            if ("action_voice_call".equalsIgnoreCase(intent.getAction()) && data != null
                    && "tel".equals(data.getScheme())) {
                CallManager.getInstance().call(activity, AppUtils.normalizeNumber(data.getSchemeSpecificPart()), 1);
            } else if ("action_missed_calls".equalsIgnoreCase(intent.getAction())
                    && activity instanceof ActivityCallbacks) {
                ((ActivityCallbacks) activity).showCallLogTab();
            }
        }

        @Override
        public void onCallUpdated(Call call) {
            // The call is stored in AppState before the screen is told, so the screen sees it
            // there.
            AppState.getInstance().setCurrentCall(call);
            notifyScreen(call);
        }

        @Override
        public void onCallEnded(Call call) {
            // The platform's active call is read again rather than cleared, so a second call still
            // running stays current.
            AppState.getInstance().refresh();
            notifyScreen(call);
            if (activity instanceof ActivityListener) {
                ActivityListener listener = (ActivityListener) activity;
                // Platform callbacks may arrive off the main thread, so the screen's onCallEnded
                // is posted to its UI thread.
                activity.runOnUiThread(listener::onCallEnded);
            }
        }

        @Override
        public void onVoicemailCountChanged(int newCount, int totalCount) {
            // Both counts are stored before the screen is told, so onVoicemailUpdated can read the
            // new values through AppSettings.
            PreferenceUtils.putInt("new_voicemail_count", newCount);
            PreferenceUtils.putInt("voicemail_count", totalCount);
            if (activity instanceof HomeScreenActivity) {
                HomeScreenActivity home = (HomeScreenActivity) activity;
                home.runOnUiThread(home::onVoicemailUpdated);
            }
        }

        private void notifyScreen(Call call) {
            if (paused || !(activity instanceof ActivityCallbacks)) {
                // Paused: the update is remembered for resume. No suitable activity while running:
                // the update is dropped and an earlier missed flag is cleared.
                missedUpdate = paused;
                return;
            }
            // Captured in a local, so the post goes to the activity that is current now even if
            // getCallHandler replaces it before the post runs.
            Activity target = activity;
            target.runOnUiThread(() -> ((ActivityCallbacks) target).onCallUpdated(call, false));
        }
    }
}
