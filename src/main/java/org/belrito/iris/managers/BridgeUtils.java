/*
 * Holds the signed-in XSI session, and what is derived from it, in a lazily created singleton
 * whose fields are guarded by its own lock. setXsiSession swaps the session, rebuilds LoginDetails
 * and then runs the waiting work. The profile comes either from setUserProfile or, on request,
 * from the account fields in the preferences. findCallTarget tries rooms, stored contacts and the
 * XSI directory in turn, and fetches an unknown room synchronously through HttpManager with a
 * timeout.
 */
package org.belrito.iris.managers;

import android.net.Uri;
import android.os.Looper;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.belrito.android.logging.Logger;
import com.belrito.android.xsilibrary.XsiSession;
import com.belrito.android.xsilibrary.calls.CallTarget;
import com.belrito.android.xsilibrary.contact.ContactInfo;
import com.belrito.android.xsilibrary.core.UserProfileData;

import org.belrito.iris.datamodel.db.Contact;
import org.belrito.iris.datamodel.db.DatabaseHelper;
import org.belrito.iris.http.ApiClient;
import org.belrito.iris.http.HttpManager;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.PreferenceUtils;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DefaultObserver;
import io.reactivex.schedulers.Schedulers;

/**
 * The bridge to the XSI side: the signed-in account's XSI session, its login state and details,
 * the user's profile (from the stored account) and the lookup of call targets.
 */
public class BridgeUtils {
    /**
     * Compared by isSignedIn and isLoggingOut; any other state value means neither.
     */
    public static final int LOGIN_STATE_SIGNED_IN = 5;
    public static final int LOGIN_STATE_SIGNING_OUT = 6;

    private static final String TAG = "BridgeUtils";
    private static BridgeUtils instance;

    private XsiSession xsiSession;
    private int loginState;
    private LoginDetails loginDetails;
    private UserProfileData userProfile;

    public static synchronized BridgeUtils getInstance() {
        if (instance == null) {
            instance = new BridgeUtils();
        }
        return instance;
    }

    /**
     * A bridge address ("tel:", "sip:" or a plain number, with pauses and codes) as a dial string.
     */
    public static String formatBridge(String address) {
        if (address == null) {
            return null;
        }
        // Drops a leading tel:, sip: or sips: in any case, then the part from '@' on, then the
        // separators: "sip:+1 (555) 010-0100@host" becomes "+15550100100".
        String number = address.replaceFirst("^(?i)(tel|sips?):", "");
        int at = number.indexOf('@');
        // stripSeparators keeps digits and dial characters such as +, *, # and the pause and wait
        // marks, so codes survive.
        return PhoneNumberUtils.stripSeparators(at >= 0 ? number.substring(0, at) : number);
    }

    /**
     * Keeps the loaded session (a profile of another user is dropped), derives the login details
     * from it and runs what waited for it.
     */
    public void setXsiSession(XsiSession session) {
        synchronized (this) {
            // The profile is dropped only when a session was already held and the user name
            // changed; the first session keeps any profile set before it.
            if (xsiSession != null && !TextUtils.equals(xsiSession.getUserName(), session.getUserName())) {
                userProfile = null;
            }
            xsiSession = session;
        }
        // Runs outside the block, after the new session is visible to other threads;
        // loadLoginDetails takes the lock itself.
        loadLoginDetails();
        SessionHelper.onSessionLoaded();
    }

    synchronized XsiSession getXsiSession() {
        return xsiSession;
    }

    public synchronized void setLoginState(int state) {
        loginState = state;
    }

    public synchronized boolean isSignedIn() {
        return loginState == LOGIN_STATE_SIGNED_IN;
    }

    public synchronized boolean isLoggingOut() {
        return loginState == LOGIN_STATE_SIGNING_OUT;
    }

    public synchronized void loadLoginDetails() {
        // No session gives null details, so getLoginDetails and getVoicemailSettings return null
        // until a session is set.
        loginDetails = xsiSession == null ? null : new LoginDetails(xsiSession);
    }

    public synchronized LoginDetails getLoginDetails() {
        return loginDetails;
    }

    /**
     * Voicemail is reached through the XSI login details; null before they are loaded.
     */
    public LoginDetails getVoicemailSettings() {
        return getLoginDetails();
    }

    public synchronized UserProfileData getUserProfile() {
        return userProfile;
    }

    public synchronized void setUserProfile(UserProfileData profile) {
        userProfile = profile;
    }

    /**
     * Loads the profile of the stored account (again when forced, else the one held).
     */
    public Observable<AppUtils.Optional<UserProfileData>> loadUserProfile(boolean force) {
        // Nothing runs until the Observable is subscribed to, on whatever scheduler the caller
        // picks.
        return Observable.fromCallable(() -> {
            UserProfileData held = getUserProfile();
            // RxJava 2 does not allow null items, so a missing profile is wrapped in an Optional.
            // The profile read here does not become the held one.
            return new AppUtils.Optional<>(force || held == null ? readStoredProfile() : held);
        });
    }

    private static UserProfileData readStoredProfile() {
        String userId = PreferenceUtils.getUserId();
        // No stored user id means no profile, whatever else is stored.
        if (TextUtils.isEmpty(userId)) {
            return null;
        }
        return new UserProfileData(userId, ApiClient.getInstance().getUserJid(),
                PreferenceUtils.getString("first_name", null), PreferenceUtils.getString("last_name", null),
                PreferenceUtils.getString("email", null), PreferenceUtils.getString("password_expires_days", null));
    }

    /**
     * The XSI user id: the profile's, else the stored account's.
     */
    public String getUserId() {
        UserProfileData profile = getUserProfile();
        return profile != null ? profile.getUserId() : PreferenceUtils.getUserId();
    }

    /**
     * Signs in with the session again for a fresh login token; answers on the main thread.
     */
    public Single<String> fetchLoginToken() {
        // Runs on the io scheduler because fastLogin blocks. A missing session or an empty token
        // ends the Single with an IllegalStateException.
        return Single.fromCallable(() -> {
            XsiSession session = getXsiSession();
            if (session == null) {
                throw new IllegalStateException("No XSI session");
            }
            String token = session.fastLogin().getToken();
            if (TextUtils.isEmpty(token)) {
                throw new IllegalStateException("No login token for " + session.getUserName());
            }
            return token;
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Finds what to dial for a room or contact id: the room's bridge (the room is asked of the
     * messaging server when its bridge is not known here), else the stored contact's number, else
     * the user found in the XSI directory, else the room. Blocks while the servers are asked, so
     * it runs off the main thread.
     */
    public CallTarget findCallTarget(String recipient) {
        ContactDirectory directory = ContactDirectory.getInstance();
        CallTarget room = directory.getRoomTarget(recipient);
        // The room is fetched only off the main thread. fetchRoom waits for an observer that is
        // answered on the main thread, so waiting there would only run into its timeout.
        if ((room == null || TextUtils.isEmpty(room.getNumber())) && Looper.myLooper() != Looper.getMainLooper()) {
            fetchRoom(recipient);
            room = directory.getRoomTarget(recipient);
        }
        // A room counts only when it has a bridge number; otherwise the stored contact and then
        // the XSI user are tried.
        if (room != null && !TextUtils.isEmpty(room.getNumber())) {
            return room;
        }
        Contact contact = DatabaseHelper.getInstance(AppUtils.getAppContext()).getContact(recipient);
        if (contact != null) {
            return directory.toCallTarget(contact);
        }
        XsiSession session = getXsiSession();
        CallTarget user = session == null ? null : session.findUser(recipient);
        // With no session, or no user found, the room is returned as it is, which may be null or
        // lack a number.
        return user != null ? user : room;
    }

    private static void fetchRoom(String jid) {
        final CountDownLatch done = new CountDownLatch(1);
        // onNext ignores the room because fetchRoomInfo has already saved it. The latch opens on
        // completion or on error.
        HttpManager.getInstance().fetchRoomInfo(new ContactInfo(jid, jid), new DefaultObserver<Object>() {
            @Override
            public void onNext(Object room) {
            }

            @Override
            public void onError(Throwable e) {
                Logger.warn(TAG, "No room found for " + jid + ": " + e.getMessage());
                done.countDown();
            }

            @Override
            public void onComplete() {
                done.countDown();
            }
        });
        try {
            // Waits at most 10 seconds. A timeout returns silently, and the caller reads whatever
            // the directory then holds.
            done.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller's thread still sees the interruption.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * The XSI login details web links and voicemail use.
     */
    public static class LoginDetails {
        private final String xsp;

        LoginDetails(XsiSession session) {
            // Keeps only the host of the server URL, dropping scheme, port and path; no URL gives
            // a null host.
            xsp = session.getServerUrl() == null ? null : Uri.parse(session.getServerUrl()).getHost();
        }

        /**
         * The XSI server's host.
         */
        public String getXsp() {
            return xsp;
        }
    }
}
