/*
 * Stand-in for the maker's telephony platform (the common library's call controller): places,
 * ends, pulls, transfers and conferences calls without any network. It records each request it
 * receives (getRequests(), one line per request, oldest first), keeps the calls in progress and
 * tells its listeners when a call is placed, changes or ends, and when the voicemail counts change.
 * It also holds the platform's UC configuration.
 */
package com.belrito.android.common.calls.controller;

import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.common.config.UCConfiguration;
import com.belrito.android.xsilibrary.calls.CallTarget;
import com.belrito.android.xsilibrary.core.CallPullInfo;
import com.belrito.android.xsilibrary.core.CallPullResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

public class CallController {

    /**
     * Told on the thread that made the request.
     */
    public interface CallListener {
        void onCallUpdated(Call call);

        void onCallEnded(Call call);
    }

    /**
     * Told of the voicemail box's message counts (message waiting), on the thread that learnt them.
     */
    public interface VoicemailListener {
        void onVoicemailCountChanged(int newCount, int totalCount);
    }

    private static CallController instance;

    private final UCConfiguration ucConfiguration = new UCConfiguration();
    private final List<String> requests = new ArrayList<>();
    private final List<Call> activeCalls = new ArrayList<>();
    private final List<CallListener> listeners = new CopyOnWriteArrayList<>();
    private final List<VoicemailListener> voicemailListeners = new CopyOnWriteArrayList<>();
    private String otherDeviceCallNumber;

    public static synchronized CallController getInstance() {
        if (instance == null) {
            instance = new CallController();
        }
        return instance;
    }

    public UCConfiguration getUCConfiguration() {
        return ucConfiguration;
    }

    public void addListener(CallListener listener) {
        listeners.add(listener);
    }

    public void removeListener(CallListener listener) {
        listeners.remove(listener);
    }

    /**
     * Places a call to the target (type 1 voice, 2 video) with the user's call settings, records
     * "place <number> type=<type> option=<outgoing option> from=<own number>" and makes the call
     * the active one. Dialling the number of the call on another device pulls that call here.
     */
    public Call placeCall(CallTarget target, int callType) {
        CallSettings settings = CallSettings.getInstance();
        String number = dialString(target);
        Vector<CallTarget> remotes = new Vector<>();
        remotes.add(target);
        Call call = new Call(remotes, callType);
        synchronized (this) {
            record("place " + number + " type=" + callType + " option="
                    + settings.getOutgoingCallOption() + " from=" + settings.getOwnPhoneNumber());
            activeCalls.add(call);
            if (number != null && number.equals(otherDeviceCallNumber)) {
                otherDeviceCallNumber = null;
            }
        }
        for (CallListener listener : listeners) {
            listener.onCallUpdated(call);
        }
        return call;
    }

    /**
     * Ends a call in progress, records "end <number>" and tells the listeners; a call that is not
     * in progress is only recorded.
     */
    public void endCall(Call call) {
        boolean ended;
        synchronized (this) {
            CallTarget remote = call.getRemoteContactInfosList().isEmpty()
                    ? null : call.getRemoteContactInfosList().get(0);
            record("end " + dialString(remote));
            ended = activeCalls.remove(call);
        }
        if (ended) {
            for (CallListener listener : listeners) {
                listener.onCallEnded(call);
            }
        }
    }

    /**
     * Hands the call over to the target (a blind transfer) and records "transfer <number> to
     * <target's number>"; the call leaves this device, so the listeners hear that it ended.
     */
    public void transferCall(Call call, CallTarget target) {
        boolean transferred;
        synchronized (this) {
            record("transfer " + dialString(call.getRemoteContactInfosList().get(0)) + " to " + dialString(target));
            transferred = activeCalls.remove(call);
        }
        if (transferred) {
            for (CallListener listener : listeners) {
                listener.onCallEnded(call);
            }
        }
    }

    /**
     * Brings the target into the call (a conference), records "conference <number> add <target's
     * number>" and tells the listeners the call was updated.
     */
    public void conferenceCall(Call call, CallTarget target) {
        synchronized (this) {
            record("conference " + dialString(call.getRemoteContactInfosList().get(0)) + " add " + dialString(target));
            call.getRemoteContactInfosList().add(target);
        }
        for (CallListener listener : listeners) {
            listener.onCallUpdated(call);
        }
    }

    public void addVoicemailListener(VoicemailListener listener) {
        voicemailListeners.add(listener);
    }

    public void removeVoicemailListener(VoicemailListener listener) {
        voicemailListeners.remove(listener);
    }

    /**
     * The voicemail server's message-waiting notice: the box holds newCount new messages of
     * totalCount. Records "voicemail new=<new> total=<total>" and tells the listeners; this is how
     * a test or the start command leaves voicemail.
     */
    public void setVoicemailCounts(int newCount, int totalCount) {
        record("voicemail new=" + newCount + " total=" + totalCount);
        for (VoicemailListener listener : voicemailListeners) {
            listener.onVoicemailCountChanged(newCount, totalCount);
        }
    }

    /**
     * The most recently placed call still in progress, or null.
     */
    public synchronized Call getActiveCall() {
        return activeCalls.isEmpty() ? null : activeCalls.get(activeCalls.size() - 1);
    }

    /**
     * Asks for the call the user has on another device; records "pull". The answer's call info
     * is null when there is none.
     */
    public synchronized CallPullResult pullCall() {
        record("pull");
        return new CallPullResult(otherDeviceCallNumber == null
                ? null : new CallPullInfo(otherDeviceCallNumber));
    }

    /**
     * Puts a call on the user's other device (its number, or null for none), as the platform
     * would learn of it; this is how a test or the start command sets up a call to pull.
     */
    public synchronized void setOtherDeviceCall(String number) {
        otherDeviceCallNumber = number;
    }

    /**
     * Records a request made of the platform, e.g. by the emergency-calling check.
     */
    public synchronized void record(String request) {
        requests.add(request);
    }

    /**
     * Every request received so far, oldest first.
     */
    public synchronized List<String> getRequests() {
        return new ArrayList<>(requests);
    }

    private static String dialString(CallTarget target) {
        if (target == null) {
            return null;
        }
        return target.getNumber() != null && !target.getNumber().isEmpty()
                ? target.getNumber() : target.getUserId();
    }
}
