/*
 * Every call request ends in call(Activity, CallTarget, int), which checks the target, clears a
 * matching pull number, hides the progress dialog, places the call through CallController and
 * opens the call view. The many one-line entry points only wrap that method, or first turn a
 * number, contact or room into a target. Call settings requests come from createRequest and go to
 * RequestManager; their completion lambda notifies the registered ContentObservers. As a
 * CallController listener, the singleton also sets refreshNeeded on call updates and dismisses the
 * call view on the main thread when a call ends.
 */
package org.belrito.iris.managers;

import android.app.Activity;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.logging.Logger;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.xsilibrary.calls.CallTarget;
import com.cisco.webexcalling.R;

import org.belrito.iris.call.ActiveCallController;
import org.belrito.iris.datamodel.db.Contact;
import org.belrito.iris.util.AppUtils;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Places calls through the telephony platform (a target, a number, a contact, a room) and sends
 * the user's call settings to it. Observers hear "observer:callsettingsCompleted" when a call
 * settings request is done.
 */
public class CallManager implements CallController.CallListener {
    /**
     * This is parsed into the Uri handed to observers, so they can tell a call settings completion
     * apart from other changes they receive.
     */
    static final String CALL_SETTINGS_COMPLETED = "observer:callsettingsCompleted";
    public static final int CALL_SETTINGS_REQUEST = 207;

    private static CallManager instance;

    /**
     * The set is copy-on-write, so the completion lambda can iterate while observers register or
     * unregister on another thread. Because it is a set, registering the same observer twice still
     * notifies it only once.
     */
    private final Set<ContentObserver> observers = new CopyOnWriteArraySet<>();
    /**
     * Set by the call listener callbacks and cleared by isRefreshNeeded, always under this
     * object's lock.
     */
    private boolean refreshNeeded;
    /**
     * Set by setPullCallNumber and cleared by the first call placed to that same number, always
     * under this object's lock.
     */
    private String pullCallNumber;

    private CallManager() {
        // Registering here happens once, because getInstance builds only one instance.
        CallController.getInstance().addListener(this);
    }

    public static synchronized CallManager getInstance() {
        if (instance == null) {
            instance = new CallManager();
        }
        return instance;
    }

    public void registerObserver(ContentObserver observer) {
        observers.add(observer);
    }

    public void unregisterObserver(ContentObserver observer) {
        observers.remove(observer);
    }

    /**
     * Places the call (type 1 voice, 2 video, or the platform's other types) and shows the call
     * view on the activity. A target without number or user id is not dialled.
     */
    public void call(Activity activity, CallTarget target, int callType) {
        // A target needs either a number or a user id, and TextUtils.isEmpty treats "" and null
        // alike. So number "" with user id null shows the toast and places nothing.
        if (target == null || (TextUtils.isEmpty(target.getNumber()) && TextUtils.isEmpty(target.getUserId()))) {
            Toast.makeText(activity, R.string.unable_to_process, Toast.LENGTH_SHORT).show();
            return;
        }
        synchronized (this) {
            // Only an exact string match counts. The number is cleared so that a later call to it
            // is an ordinary call.
            if (pullCallNumber != null && pullCallNumber.equals(target.getNumber())) {
                Logger.d("CallManager", "Pulling call " + pullCallNumber);
                pullCallNumber = null;
            }
        }
        // The call view takes the place of a spinner that waited for the call, e.g. a lookup.
        AppUtils.hideProgressDialog();
        CallController.getInstance().placeCall(target, callType);
        ActiveCallController.getInstance().showCallView(activity);
    }

    public void call(Activity activity, String number, int callType) {
        CallTarget target = new CallTarget();
        target.setNumber(number);
        call(activity, target, callType);
    }

    /**
     * Hands the call in progress over to the number; without a call in progress the number is
     * called.
     */
    public void transfer(Activity activity, String number) {
        Call call = CallController.getInstance().getActiveCall();
        if (call == null) {
            // Type 1 is voice, so with no active call a transfer becomes a plain voice call to the
            // number.
            call(activity, number, 1);
            return;
        }
        CallTarget target = new CallTarget();
        target.setNumber(number);
        CallController.getInstance().transferCall(call, target);
    }

    /**
     * Brings the number into the call in progress; without a call in progress the number is
     * called.
     */
    public void conference(Activity activity, String number) {
        Call call = CallController.getInstance().getActiveCall();
        if (call == null) {
            // Same fallback as transfer: a voice call to the number.
            call(activity, number, 1);
            return;
        }
        CallTarget target = new CallTarget();
        target.setNumber(number);
        CallController.getInstance().conferenceCall(call, target);
    }

    public void callTarget(Activity activity, CallTarget target, int callType) {
        call(activity, target, callType);
    }

    public void startCall(Activity activity, CallTarget target, int callType) {
        call(activity, target, callType);
    }

    public void startCall(Activity activity, String number, int callType) {
        call(activity, number, callType);
    }

    public void callNumber(Activity activity, String number, int callType) {
        call(activity, number, callType);
    }

    public void makeCall(Activity activity, String number, int callType) {
        call(activity, number, callType);
    }

    /**
     * Calls the contact's dial number or, for a room, its bridge.
     */
    public void callContact(Activity activity, Contact contact, int callType) {
        // A null contact passes a null target on, so call() shows the toast instead of the lookup
        // throwing.
        call(activity, contact == null ? null : ContactDirectory.getInstance().toCallTarget(contact), callType);
    }

    /**
     * Dials into the room of the target (its bridge), or the target itself when no bridge is known.
     */
    public void dialRoom(Activity activity, CallTarget target, int callType) {
        call(activity, roomTarget(target), callType);
    }

    private static CallTarget roomTarget(CallTarget target) {
        CallTarget room = target == null ? null : ContactDirectory.getInstance().getRoomTarget(target.getUserId());
        // A room without a number falls back to the given target, and a null target gives null,
        // which call() rejects.
        return room != null && !TextUtils.isEmpty(room.getNumber()) ? room : target;
    }

    /**
     * Whether the call in progress is with the target's room.
     */
    public boolean isOngoingRoomCall(CallTarget target) {
        CallTarget room = roomTarget(target);
        CallTarget current = ContactDirectory.getInstance().getCurrentCallTarget();
        // Targets are compared by number, or by user id when the number is empty. For example, a
        // room with bridge "123" matches a call whose far end has number "123", whatever the user
        // ids are.
        return room != null && current != null && TextUtils.equals(dialString(room), dialString(current));
    }

    private static String dialString(CallTarget target) {
        return TextUtils.isEmpty(target.getNumber()) ? target.getUserId() : target.getNumber();
    }

    /**
     * With video calling there is a choice of call type to offer for the target.
     */
    public boolean isReadyFor(CallTarget target) {
        return target != null && isVideoCallEnabled();
    }

    /**
     * Video calls go over VoIP, so they are on while the deployment config allows VoIP calling.
     */
    public boolean isVideoCallEnabled() {
        ConfigDetailsBean config = AppUtils.getConfigDetails();
        // A missing config counts as enabled, so video calling is offered before the config has
        // loaded.
        return config == null || config.isCallVoipEnabled();
    }

    public boolean isCallInProgress() {
        return CallController.getInstance().getActiveCall() != null;
    }

    /**
     * Whether a call was placed or ended since the last time this was asked.
     */
    public synchronized boolean isRefreshNeeded() {
        // The flag is read and reset under the lock, so after one call event only the first caller
        // sees true.
        boolean needed = refreshNeeded;
        refreshNeeded = false;
        return needed;
    }

    /**
     * The number that pulls the user's call from another device; the next call to it is a pull.
     */
    public synchronized void setPullCallNumber(String number) {
        pullCallNumber = number;
    }

    /**
     * The outgoing call option when none was stored: VoIP (3) where only VoIP calling is
     * supported, else the platform's default (0).
     */
    public int getDefaultOutgoingCallOption() {
        ConfigDetailsBean config = AppUtils.getConfigDetails();
        return config != null && config.isOnlyVoIPCallingModeSupported() ? 3 : 0;
    }

    /**
     * Moves the user off the given outgoing call option, to the default, and sends the change.
     */
    public void resetCallOption(int option) {
        int fallback = getDefaultOutgoingCallOption();
        // Nothing changes unless the user is on that option, and the fallback itself is never
        // reset. For example, with fallback 3, resetCallOption(3) does nothing, while
        // resetCallOption(0) from option 0 moves the user to 3.
        if (CallSettings.getInstance().getOutgoingCallOption() == option && option != fallback) {
            AppUtils.setOutgoingCallOption(fallback);
            // The request reads the option from CallSettings when its work runs, not now, so it
            // records whatever is stored at that moment.
            send(createRequest(CALL_SETTINGS_REQUEST));
        }
    }

    /**
     * A request that sends the user's call settings to the platform; when done, the observers
     * hear that the call settings are completed.
     */
    public RequestManager.Request createRequest(int code) {
        // Nothing runs here: both lambdas are handed to RequestManager.Request, and CallSettings
        // is read only when the first one runs.
        return new RequestManager.Request(code, () -> {
            CallSettings settings = CallSettings.getInstance();
            CallController.getInstance().record("callsettings " + code + " option="
                    + settings.getOutgoingCallOption() + " number=" + settings.getOwnPhoneNumber());
        }, () -> {
            // Each observer gets selfChange false and the completion Uri; an observer built with a
            // Handler receives onChange on that handler's thread.
            for (ContentObserver observer : observers) {
                observer.dispatchChange(false, Uri.parse(CALL_SETTINGS_COMPLETED));
            }
        });
    }

    /**
     * Hands the signed-in user's call settings to the platform; the observers then hear that the
     * call settings are completed.
     */
    public void loadCallSettings() {
        send(createRequest(CALL_SETTINGS_REQUEST));
    }

    public void send(RequestManager.Request request) {
        RequestManager.getInstance().submit(request);
    }

    @Override
    public synchronized void onCallUpdated(Call call) {
        refreshNeeded = true;
    }

    @Override
    public void onCallEnded(Call call) {
        synchronized (this) {
            refreshNeeded = true;
        }
        // The call view is dismissed on the main thread whatever thread delivers onCallEnded,
        // while the flag above is set right away, before this post runs.
        new Handler(Looper.getMainLooper()).post(() -> ActiveCallController.getInstance().dismissCallView());
    }
}
