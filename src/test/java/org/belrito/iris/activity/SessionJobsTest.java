/*
 * Robolectric tests of how HomeScreenActivity starts, keeps and ends a session. They cover the
 * launch checks, the fast login through XsiSession, each sign-out route, and presence and
 * background-time tracking across lifecycle steps. They also cover intents and call updates
 * deferred while paused, and the reconnect path. setUp resets shared singletons (the
 * LocalBroadcastManager instance, the fast-login flag, the logout reason, any active calls) and
 * records how many login requests XsiSession already holds. Every login assertion counts relative
 * to that baseline.
 */
package org.belrito.iris.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.logout.LogoutReasonHolder;
import com.belrito.android.xsilibrary.XsiSession;
import com.belrito.android.xsilibrary.calls.CallTarget;
import com.cisco.uc.Presence;
import com.cisco.uc.PresenceManager;
import com.cisco.webexcalling.R;

import org.belrito.iris.AppHarness;
import org.belrito.iris.adapters.MenuAdapter;
import org.belrito.iris.app.IrisApp;
import org.belrito.iris.call.ActiveCallController;
import org.belrito.iris.datamodel.db.DatabaseHelper;
import org.belrito.iris.managers.BridgeUtils;
import org.belrito.iris.settings.AppSettings;
import org.belrito.iris.util.LoginFlags;
import org.belrito.iris.util.PreferenceUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SessionJobsTest {
    private AppHarness app;
    /**
     * Baseline size of XsiSession's login request list, which accumulates across tests; assertions
     * use logins + n.
     */
    private int logins;

    @Before
    public void setUp() throws Exception {
        app = new AppHarness();
        // Drops the cached LocalBroadcastManager so receivers registered by earlier tests cannot
        // react to this test's broadcasts.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        LoginFlags.fastLoginStarted.set(false);
        LogoutReasonHolder.getInstance().setLogoutReason(0);
        CallController calls = CallController.getInstance();
        // Ends calls one at a time until none is active, so no earlier call leaks into call-screen
        // or request assertions.
        while (calls.getActiveCall() != null) {
            calls.endCall(calls.getActiveCall());
        }
        logins = XsiSession.getLoginRequests().size();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    @Test
    public void launchSetsUpTheSessionAndFastLoginRunsOncePerProcess() {
        app.storeAccount();
        HomeScreenActivity home = app.launch(null).get();

        assertFalse(home.isFinishing());
        assertTrue(AppSettings.isInitialized());
        // More than five side-menu items shows the full menu was built, not an empty or partial
        // adapter.
        assertTrue(((RecyclerView) home.findViewById(R.id.RecyclerView)).getAdapter().getItemCount() > 5);
        assertTrue(IrisApp.getInstance().isSessionLoaded());
        // Exactly one new request, "fastLogin alice" against the server url plus "xsi", means
        // launch logged in once with the stored account.
        assertEquals(Arrays.asList("fastLogin alice " + app.server.getUrl() + "xsi"),
                XsiSession.getLoginRequests().subList(logins, XsiSession.getLoginRequests().size()));

        assertFalse(app.launch(null).get().isFinishing());
        // A second launch in the same process adds no login, since the count stays at logins + 1.
        assertEquals(logins + 1, XsiSession.getLoginRequests().size());
    }

    @Test
    public void launchIsRefusedWithoutAccountOnLogoutIntentsAndOnRootedDevices() {
        HomeScreenActivity noAccount = app.launch(null).get();
        // With no stored account, onCreate finishes the activity and never loads a session or logs
        // in.
        assertTrue(noAccount.isFinishing());
        assertFalse(IrisApp.getInstance().isSessionLoaded());
        assertEquals(logins, XsiSession.getLoginRequests().size());

        for (String action : new String[]{"action_logout", "action_de_register"}) {
            app.storeAccount();
            // Both logout actions finish the activity and clear the stored user.
            assertTrue(create(new Intent(action)).isFinishing());
            assertNull(PreferenceUtils.getString(PreferenceUtils.KEY_USER, null));
        }

        app.storeAccount();
        // A "test-keys" build tag marks the device as rooted, so launch is refused with a toast.
        // The account is kept and no login is attempted.
        ShadowBuild.setTags("release-keys,test-keys");
        assertTrue(create(new Intent(Intent.ACTION_MAIN)).isFinishing());
        assertEquals(string(R.string.application_not_compatible_with_rooted_devices), ShadowToast.getTextOfLatestToast());
        assertEquals("alice", PreferenceUtils.getString(PreferenceUtils.KEY_USER, null));
        assertEquals(logins, XsiSession.getLoginRequests().size());
    }

    @Test
    public void fastLoginSuccessSetsLoginStateAndSchedulesTheHourlySettingsRefresh() {
        app.storeAccount();
        // Starts from a signing-out state, which the successful fast login during launch must
        // clear.
        BridgeUtils.getInstance().setLoginState(BridgeUtils.LOGIN_STATE_SIGNING_OUT);
        app.launch(null);
        assertFalse(BridgeUtils.getInstance().isLoggingOut());

        // Picks an option that differs from the current one: a current 3 gives 2, anything else
        // gives 3.
        int option = CallSettings.getInstance().getOutgoingCallOption() == 3 ? 2 : 3;
        PreferenceUtils.putInt("outgoing_call_option", option);
        // At 59 minutes the stored preference has not yet been applied; one more minute (60 total)
        // triggers the hourly refresh that copies it into CallSettings.
        ShadowLooper.idleMainLooper(59, TimeUnit.MINUTES);
        assertTrue(CallSettings.getInstance().getOutgoingCallOption() != option);
        ShadowLooper.idleMainLooper(1, TimeUnit.MINUTES);
        assertEquals(option, CallSettings.getInstance().getOutgoingCallOption());
    }

    @Test
    public void fastLoginFailureSignsOutUnlessLoginStatusIs101() {
        app.storeAccount();
        // Removing the server URL makes the fast login fail; a request is still recorded, as
        // logins + 1 shows.
        PreferenceUtils.remove(PreferenceUtils.KEY_SERVER_URL);
        HomeScreenActivity failed = app.launch(null).get();
        assertEquals(logins + 1, XsiSession.getLoginRequests().size());
        assertTrue(failed.isFinishing());
        assertNull(PreferenceUtils.getString(PreferenceUtils.KEY_USER, null));

        app.storeAccount();
        PreferenceUtils.remove(PreferenceUtils.KEY_SERVER_URL);
        // With LOGIN_STATUS 101 the same failure keeps the activity open and the account stored.
        PreferenceUtils.putInt("LOGIN_STATUS", 101);
        HomeScreenActivity kept = app.launch(null).get();
        assertEquals(logins + 2, XsiSession.getLoginRequests().size());
        assertFalse(kept.isFinishing());
        assertEquals("alice", PreferenceUtils.getString(PreferenceUtils.KEY_USER, null));
    }

    @Test
    public void signOutFromTheSideMenuClearsTheSessionAndRecordsTheReason() {
        app.storeAccount();
        HomeScreenActivity home = app.launch(null).get();
        CookieManager.getInstance().setCookie(app.server.getUrl(), "sid=1");
        RecyclerView menu = home.findViewById(R.id.RecyclerView);
        // Item id 1021 is the sign-out entry; the scroll makes sure its view holder is laid out
        // before the click.
        int position = ((MenuAdapter) menu.getAdapter()).getPositionForId(1021);
        menu.scrollToPosition(position);
        AppHarness.idle();
        menu.findViewHolderForAdapterPosition(position).itemView.performClick();
        AppHarness.idle();

        assertTrue(home.isFinishing());
        assertNull(PreferenceUtils.getString(PreferenceUtils.KEY_USER, null));
        // A side-menu sign-out records reason 1, whereas the account-disabled broadcast below
        // records 2.
        assertEquals(1, LogoutReasonHolder.getInstance().getLogoutReason());
        assertFalse(PreferenceUtils.getBoolean("connect.app.SIGN_OUT", true));
        // Sign-out also clears web cookies set for the server.
        assertFalse(CookieManager.getInstance().hasCookies());
        // After sign-out, a do-not-disturb broadcast no longer sets the donotdisturb preference.
        sendLocal(new Intent(string(R.string.call_fwd_donotdisturb)).putExtra("donotdisturb_value", true));
        assertFalse(PreferenceUtils.getBoolean("donotdisturb", false));
    }

    @Test
    public void accountDisabledBroadcastAndUcaasErrorDialogSignOut() {
        app.storeAccount();
        HomeScreenActivity home = app.launch(null).get();
        sendLocal(new Intent("connect.app.SIGN_OUT_ON_ACCOUNTDISABLED"));
        assertTrue(home.isFinishing());
        assertEquals(2, LogoutReasonHolder.getInstance().getLogoutReason());
        assertNull(PreferenceUtils.getString(PreferenceUtils.KEY_USER, null));

        app.storeAccount();
        home = app.launch(null).get();
        // The UCaaS error only shows a dialog with the supplied text; the session ends when the
        // positive button is clicked.
        sendLocal(new Intent(string(R.string.ucaas_error)).putExtra("error_message", "Seat revoked"));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Seat revoked", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertFalse(home.isFinishing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHarness.idle();
        assertTrue(home.isFinishing());
        assertNull(PreferenceUtils.getString(PreferenceUtils.KEY_USER, null));
        assertFalse(PreferenceUtils.getBoolean("autoLogin", true));
    }

    @Test
    public void lifecycleTracksPresenceAndBackgroundTimeRehandlesDeferredIntentAndReleasesReceivers() {
        app.storeAccount();
        ActivityController<HomeScreenActivity> controller = app.launch(null);
        RecyclerView.Adapter<?> menu = ((RecyclerView) controller.get().findViewById(R.id.RecyclerView)).getAdapter();
        // Counts full adapter refreshes of the side menu so presence-driven updates can be
        // observed.
        int[] refreshes = {0};
        menu.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                refreshes[0]++;
            }
        });

        // Going to the background stores a non-zero BACKGROUND_START_TIME, which resuming resets
        // to 0.
        controller.pause().stop();
        assertTrue(PreferenceUtils.getLong("BACKGROUND_START_TIME", 0L) > 0L);
        PresenceManager.getInstance().setPresence(new Presence(Presence.State.BUSY, "paused " + logins));
        // A number launch received while stopped is held back: no menu refresh happens and no call
        // is placed until the activity resumes.
        controller.newIntent(new Intent().putExtra("launch-type", "number")
                .putStringArrayListExtra("recipients", new ArrayList<>(Arrays.asList("555 0123"))));
        AppHarness.idle();
        assertEquals(0, refreshes[0]);
        // Snapshot of call requests so only requests made after resuming are searched.
        int placed = CallController.getInstance().getRequests().size();

        controller.restart().start().resume();
        AppHarness.idle();
        assertEquals(0L, PreferenceUtils.getLong("BACKGROUND_START_TIME", -1L));
        assertTrue(CallController.getInstance().getRequests().subList(placed, CallController.getInstance().getRequests().size())
                .stream().anyMatch(request -> request.startsWith("place 5550123 ")));
        refreshes[0] = 0;
        // Presence changes refresh the menu only while the activity is in the foreground.
        PresenceManager.getInstance().setPresence(new Presence(Presence.State.AWAY, "resumed " + logins));
        AppHarness.idle();
        assertTrue(refreshes[0] > 0);

        controller.pause().stop().destroy();
        // After destroy the sign-out receiver is gone, so this broadcast leaves the stored user in
        // place.
        sendLocal(new Intent("connect.app.SIGN_OUT"));
        assertEquals("alice", PreferenceUtils.getString(PreferenceUtils.KEY_USER, null));
    }

    @Test
    public void callUpdatesWaitWhilePausedAndReachTheScreenOnResume() {
        app.storeAccount();
        ActivityController<HomeScreenActivity> controller = app.launch(null);
        CallTarget peer = new CallTarget();
        peer.setNumber("5550142");
        CallController.getInstance().placeCall(peer, 1);
        AppSettings.getInstance().showXsiCallScreen();
        // Shows and then hides the call screen so the later check starts from a hidden view.
        AppSettings.getInstance().hideCallScreen();

        controller.pause();
        // A call update while paused does not show the call view; it appears only after resume.
        CallController.getInstance().placeCall(peer, 1);
        AppHarness.idle();
        assertFalse(ActiveCallController.getInstance().isCallViewShown());
        controller.resume();
        AppHarness.idle();
        assertTrue(ActiveCallController.getInstance().isCallViewShown());
    }

    @Test
    public void connectivityChangeTogglesTheBannerAndReloginsAndSyncsOnReconnect() throws Exception {
        app.storeAccount();
        HomeScreenActivity home = app.launch(null).get();
        View banner = home.findViewById(R.id.network_error_bar);
        ConnectivityManager manager = (ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The connected network info is kept so it can be restored for the reconnect half.
        NetworkInfo connected = manager.getActiveNetworkInfo();
        ShadowConnectivityManager network = shadowOf(manager);
        network.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        home.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppHarness.idle();
        assertEquals(View.VISIBLE, banner.getVisibility());

        // Queued while offline; it only reaches the database if reconnecting triggers a sync.
        app.http("POST", "messages", "{message:{msgId:'m-offline',from:'bob@example.com',to:'alice@example.com',body:'hi',type:'chat'}}");
        // LOGIN_STATUS 101 is set so the re-login on reconnect does not sign out even if it fails.
        PreferenceUtils.putInt("LOGIN_STATUS", 101);
        network.setActiveNetworkInfo(connected);
        home.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppHarness.idle();
        assertEquals(View.GONE, banner.getVisibility());
        // logins + 2 counts the launch's fast login plus one re-login on reconnect.
        assertEquals(logins + 2, XsiSession.getLoginRequests().size());
        assertNotNull(DatabaseHelper.getInstance(home).getMessage("m-offline"));
    }

    private HomeScreenActivity create(Intent intent) {
        // Runs only onCreate, enough to see whether the launch checks finish the activity, without
        // starting or resuming it.
        return Robolectric.buildActivity(HomeScreenActivity.class, intent).create().get();
    }

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static void sendLocal(Intent intent) {
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(intent);
        // Idles after sending so receivers and their follow-up work complete before the caller
        // asserts.
        AppHarness.idle();
    }

}
