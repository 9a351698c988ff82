/*
 * Robolectric tests of the app's calling paths: deep links and intents that place calls, room
 * bridges, the dial pad, call settings screens, in-call options and voicemail. Every test signs in
 * through AppHarness with a fresh local server and then reads CallController's request log, which
 * records each call action as a text line such as "place <number> type=<n>". setUp notes the log's
 * length so only this test's lines are compared. Helpers drive the UI as a user would: tapping
 * menu rows by id, finding views by text, pressing dial keys and picking dialog entries, each
 * followed by draining the main looper.
 */
package org.belrito.iris.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.xsilibrary.XsiSession;
import com.belrito.android.xsilibrary.calls.CallTarget;
import com.cisco.webexcalling.R;

import org.belrito.iris.AppHarness;
import org.belrito.iris.adapters.MenuAdapter;
import org.belrito.iris.call.ActiveCallController;
import org.belrito.iris.datamodel.db.Contact;
import org.belrito.iris.datamodel.db.DatabaseHelper;
import org.belrito.iris.datamodel.db.RoomParticipant;
import org.belrito.iris.fragments.CallForwardFragment;
import org.belrito.iris.fragments.ConferenceParticipantsFragment;
import org.belrito.iris.fragments.DialPadFragment;
import org.belrito.iris.fragments.MeetingFragment;
import org.belrito.iris.fragments.RecentCallsFragment;
import org.belrito.iris.managers.BridgeUtils;
import org.belrito.iris.settings.AppSettings;
import org.belrito.iris.util.LoginFlags;
import org.belrito.iris.util.PreferenceUtils;
import org.belrito.iris.voicemail.StatusFragment;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

@RunWith(RobolectricTestRunner.class)
public class CallJobsTest {
    private AppHarness app;
    /**
     * Size of the request log when the test began; requests() slices from here.
     */
    private int before;

    @Before
    public void setUp() throws Exception {
        // The login flag, the bridge login state and the call controller are reached statically
        // and keep their state between tests, so they are reset before each sign-in.
        LoginFlags.fastLoginStarted.set(false);
        BridgeUtils.getInstance().setLoginState(0);
        app = new AppHarness();
        app.storeAccount();
        // Ending any call left over from an earlier test before taking the count keeps its end
        // requests out of this test's slice.
        hangUp();
        before = CallController.getInstance().getRequests().size();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    private List<String> requests() {
        List<String> all = CallController.getInstance().getRequests();
        // The slice is copied so that later requests cannot change a list a test is holding.
        return new ArrayList<>(all.subList(before, all.size()));
    }

    private String lastRequest() {
        List<String> all = requests();
        // Returns an empty string rather than throwing when nothing has been requested yet, so
        // placed() can keep polling.
        return all.isEmpty() ? "" : all.get(all.size() - 1);
    }

    private String placed() {
        // Polls for up to 20 drain rounds for a place request. If none appears, it returns
        // whatever request came last, and the caller's equality check then fails with that text.
        for (int i = 0; i < 20 && !lastRequest().startsWith("place"); i++) {
            AppHarness.idle();
        }
        // Everything from " option" on is dropped, so "place 5550123 type=1 option=3" compares as
        // "place 5550123 type=1".
        return lastRequest().split(" option")[0];
    }

    private static boolean spinnerShown() {
        // Looks at every dialog shown so far, but counts only those still showing, so a spinner
        // that came and went does not count.
        return ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog && d.isShowing());
    }

    private static void hangUp() {
        CallController calls = CallController.getInstance();
        // Re-reads the active call after each end, so calls are ended until none is active.
        for (Call call = calls.getActiveCall(); call != null; call = calls.getActiveCall()) {
            calls.endCall(call);
        }
        AppHarness.idle();
    }

    private static Intent link(String type, String action, String recipient) {
        // Builds the app's deep-link intent, with the launch type and action as extras and a
        // single recipient in the recipients list.
        return new Intent(Intent.ACTION_VIEW).putExtra("launch-type", type).putExtra("launch-action", action)
                .putStringArrayListExtra("recipients", new ArrayList<>(Arrays.asList(recipient)));
    }


    /**
     * Saves a cached contact with its number in slot 2. For a room, it also saves one participant
     * built from the jid and the bridge string, which the tests expect the app to dial.
     */
    private static void storeContact(String jid, String work, String bridge) {
        Contact contact = new Contact();
        contact.setJid(jid);
        contact.setContactId(jid);
        contact.setNumber(2, work);
        if (bridge != null) {
            contact.setParticipants(new ArrayList<>(Collections.singletonList(new RoomParticipant(jid, bridge, 3))));
        }
        DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).saveContact(contact);
    }

    private static Fragment content(HomeScreenActivity home) {
        return home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private static void tapMenu(HomeScreenActivity home, int id) {
        RecyclerView menu = home.findViewById(R.id.RecyclerView);
        // Scrolling first makes the RecyclerView bind the row, because
        // findViewHolderForAdapterPosition only returns rows that have been laid out.
        int position = ((MenuAdapter) menu.getAdapter()).getPositionForId(id);
        menu.scrollToPosition(position);
        AppHarness.idle();
        menu.findViewHolderForAdapterPosition(position).itemView.performClick();
        AppHarness.idle();
    }

    private static View find(View view, Predicate<View> match) {
        // Depth-first and pre-order: a view that matches is returned before its children are
        // searched, and the first matching branch wins.
        for (int i = 0; !match.test(view) && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), match);
            if (found != null) {
                return found;
            }
        }
        return match.test(view) ? view : null;
    }

    private static View find(View view, String text) {
        // contentEquals compares characters with any CharSequence, so styled text still matches a
        // plain string.
        return find(view, v -> v instanceof TextView && text.contentEquals(((TextView) v).getText()));
    }

    private static void type(Fragment fragment, String text) {
        ((TextView) find(fragment.requireView(), v -> v instanceof EditText)).setText(text);
    }

    private static void tap(Fragment fragment, String text) {
        View view = find(fragment.requireView(), text);
        // Climbs from the matching label to its nearest clickable ancestor, since a row's label is
        // usually not the view with the click listener.
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        view.performClick();
        AppHarness.idle();
    }

    private static void dial(Fragment dialPad, String number) {
        // Each character is pressed through the key whose label equals it, so the number may only
        // use characters printed on the keys.
        View keys = dialPad.requireView().findViewById(R.id.dial_keys);
        for (char key : number.toCharArray()) {
            find(keys, String.valueOf(key)).performClick();
        }
        dialPad.requireView().findViewById(R.id.dial_call).performClick();
        AppHarness.idle();
    }

    private static void pick(String label) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Handles both the AndroidX and the platform AlertDialog class.
        ListView list = dialog instanceof AlertDialog ? ((AlertDialog) dialog).getListView()
                : ((android.app.AlertDialog) dialog).getListView();
        for (int i = 0; i < list.getCount(); i++) {
            // Matches an entry's toString exactly; a label not offered fails the test with that
            // label in the message.
            if (label.equals(list.getAdapter().getItem(i).toString())) {
                list.performItemClick(null, i, i);
                AppHarness.idle();
                return;
            }
        }
        throw new AssertionError(label + " not offered");
    }

    @Test
    public void deepLinksDialTheNumberTheCachedContactTheRoomBridgeAndParameterLinks() {
        // The first contact has only a number; the second is a room whose bridge is a tel URI with
        // dashes, pauses and a trailing #.
        storeContact("bob@example.com", "+1 555 0101", null);
        storeContact("room-carol@conf.example.com", null, "tel:+1-555-0199,,1234#");
        ActivityController<HomeScreenActivity> home = app.launch(link("number", "call", "+1 555 0100"));
        // The number link is dialed with its spaces removed: "+1 555 0100" becomes +15550100, with
        // no spinner left showing.
        assertEquals("place +15550100 type=1", placed());
        assertFalse(spinnerShown());
        hangUp();
        // An empty launch action on a contact link still places a call, using the cached number
        // exactly as stored, spaces included.
        home.newIntent(link("contact", "", "bob@example.com"));
        AppHarness.idle();
        assertEquals("place +1 555 0101 type=1", placed());
        hangUp();
        // The room is dialed through its bridge: "tel:+1-555-0199,,1234#" loses the scheme and
        // dashes but keeps the commas and #, giving +15550199,,1234#.
        home.newIntent(link("room", "call", "room-carol@conf.example.com"));
        AppHarness.idle();
        assertEquals("place +15550199,,1234# type=1", placed());
        hangUp();
        // A bare recipients list with no launch extras is still treated as a number to call.
        home.newIntent(new Intent(Intent.ACTION_VIEW).putStringArrayListExtra("recipients",
                new ArrayList<>(Arrays.asList("555 0102"))));
        AppHarness.idle();
        assertEquals("place 5550102 type=1", placed());
        // The last call is left up, and its call view is expected to be open.
        assertTrue(ActiveCallController.getInstance().isCallViewShown());
    }

    @Test
    public void callingIntentsPlaceAVoiceCallAndOpenCallHistoryAlsoOnceBackInFront() {
        // The number arrives as a tel URI; spaces, parentheses and dashes are stripped, so "+1
        // (312) 555-0147" is placed as +13125550147.
        ActivityController<HomeScreenActivity> home = app.launch(new Intent("action_voice_call", Uri.parse("tel:+1 (312) 555-0147")));
        assertEquals("place +13125550147 type=1", requests().get(0).split(" option")[0]);
        assertTrue(ActiveCallController.getInstance().isCallViewShown());
        hangUp();
        home.newIntent(new Intent("action_missed_calls"));
        AppHarness.idle();
        assertTrue(content(home.get()) instanceof RecentCallsFragment);
        // The missed-calls screen lists the call just placed under its stripped number.
        assertNotNull(find(content(home.get()).requireView(), "+13125550147"));
        tapMenu(home.get(), 1009);
        // While the activity is stopped, the missed-calls intent does not switch screens yet: the
        // dial pad reached through menu entry 1009 stays in place.
        home.pause().stop().newIntent(new Intent("action_missed_calls"));
        AppHarness.idle();
        assertTrue(content(home.get()) instanceof DialPadFragment);
        // Once the activity is back in front, the held intent is applied and call history shows.
        home.restart().resume();
        AppHarness.idle();
        assertTrue(content(home.get()) instanceof RecentCallsFragment);
    }

    @Test
    public void deepLinksLookUpUnknownContactsInTheDirectoryAndRoomsOnTheServer() throws Exception {
        CallTarget dave = new CallTarget();
        dave.setUserId("dave@example.com");
        dave.setNumber("5550177");
        // This contact is not cached, so its number can only come from the directory entry added
        // here.
        XsiSession.addDirectoryEntry(dave);
        app.http("PUT", "rooms/room-erin@conf.example.com", "{owner:'erin@example.com',state:1,url:'',active:true}");
        // The room's owner is cached with a SIP bridge, and only the user part, 5550166, is
        // expected to be dialed.
        storeContact("erin@example.com", "5550155", "sip:5550166@bridge.example.com");
        ActivityController<HomeScreenActivity> home = app.launch(link("contact", "call", "dave@example.com"));
        assertEquals("place 5550177 type=1", placed());
        assertFalse(spinnerShown());
        hangUp();
        home.newIntent(link("conference", "call", "room-erin@conf.example.com"));
        AppHarness.idle();
        assertEquals("place 5550166 type=1", placed());
        home.newIntent(link("contact", "call", "nobody@example.com"));
        AppHarness.idle();
        // A contact found nowhere places no call, leaving exactly the two earlier place requests,
        // and no spinner remains showing.
        assertEquals(2, requests().stream().filter(r -> r.startsWith("place")).count());
        assertFalse(spinnerShown());
    }

    @Test
    public void deepLinkRules() throws Exception {
        // With this server config flag set, number links fill the dial pad instead of dialing.
        app.http("PUT", "config", "{previewUrlSchemeNumberToDialInDialPad:true}");
        // A number link whose action is sms places no call at all.
        ActivityController<HomeScreenActivity> home = app.launch(link("number", "sms", "5550100"));
        assertTrue(requests().stream().noneMatch(r -> r.startsWith("place")));
        home.newIntent(link("number", "call", "555 0100"));
        AppHarness.idle();
        // The spaced number "555 0100" arrives in the dial pad as 5550100.
        assertEquals("5550100", ((TextView) content(home.get()).requireView().findViewById(R.id.dial_number)).getText().toString());
        assertTrue(requests().stream().noneMatch(r -> r.startsWith("place")));
    }

    @Test
    public void deepLinkDuringACallOffersVoiceAndVideoCallsToTheNumber() {
        ActivityController<HomeScreenActivity> home = app.launch(link("number", "call", "5550100"));
        // A second number link during a call asks how to call it; choosing video places type=2
        // rather than the voice type=1.
        home.newIntent(link("number", "call", "5550111"));
        AppHarness.idle();
        pick(home.get().getString(R.string.video_call));
        assertEquals("place 5550111 type=2", placed());
    }

    @Test
    public void callMyRoomTapOffersCallTypesAndLongPressCallsWithType4097() throws Exception {
        // The user's own active room with a tel bridge makes the side menu show its call-room
        // control.
        app.http("PUT", "rooms/room-alice@conf.example.com",
                "{owner:'alice@example.com',state:1,url:'',active:true,bridge:'tel:+1-555-0188'}");
        HomeScreenActivity home = app.launch(null).get();
        ((DrawerLayout) home.findViewById(R.id.DrawerLayout)).openDrawer(GravityCompat.START, false);
        AppHarness.idle();
        View callRoom = home.findViewById(R.id.callRoomId);
        assertTrue(callRoom.isShown());
        // A tap offers call types through a dialog; the voice choice dials the bridge with dashes
        // removed.
        callRoom.performClick();
        AppHarness.idle();
        pick(home.getString(R.string.voice_call));
        assertEquals("place +15550188 type=1", placed());
        hangUp();
        // A long press skips the dialog and dials straight away with type 4097.
        callRoom.performLongClick();
        AppHarness.idle();
        assertEquals("place +15550188 type=4097", placed());
        hangUp();
        // The header shortcut offers the same choice as the tap, here taking video for type=2.
        home.findViewById(R.id.shortcut_call_room_layout).performClick();
        AppHarness.idle();
        pick(home.getString(R.string.video_call));
        assertEquals("place +15550188 type=2", placed());
    }

    @Test
    public void dialPadDialsWithTheDialingServiceChosenInCallSettings() {
        HomeScreenActivity home = app.launch(null).get();
        tapMenu(home, 1034);
        // Setting the dialing service to VoIP in call settings makes later dial-pad calls carry
        // option=3.
        tap(content(home), home.getString(R.string.dialing_service));
        tap(content(home), home.getString(R.string.use_voip));
        tapMenu(home, 1009);
        dial(content(home), "5550123");
        // The request is cut at " from" so that only the number, type and option are compared.
        assertEquals("place 5550123 type=1 option=3", lastRequest().split(" from")[0]);
    }

    @Test
    public void callSettingsOpenForwardingAnywhereCallFromAndMeetingScreens() {
        // Call-from and meeting invites are enabled before launch so that their entries are listed
        // in call settings.
        PreferenceUtils.putBoolean("call_from_enabled", true);
        CallController.getInstance().getUCConfiguration().setMeetingInviteEnabled(true);
        CallController.getInstance().getUCConfiguration().setGuestJoinLink("https://meet.example.com/alice");
        HomeScreenActivity home = app.launch(null).get();
        tapMenu(home, 1034);
        tap(content(home), home.getString(R.string.call_forwarding));
        assertTrue(content(home) instanceof CallForwardFragment);
        // Back returns from each sub-screen to the call settings list before the next entry is
        // tapped.
        home.onBackPressed();
        AppHarness.idle();
        tap(content(home), home.getString(R.string.meetings));
        assertTrue(content(home) instanceof MeetingFragment);
        assertNotNull(find(content(home).requireView(), "https://meet.example.com/alice"));
        home.onBackPressed();
        AppHarness.idle();
        tap(content(home), home.getString(R.string.broadworks_anywhere));
        // The label of the locations entry includes the location count, which is 0 on a fresh
        // account.
        tap(content(home), home.getString(R.string.anywhere_locations, 0));
        tap(content(home), home.getString(R.string.add_location));
        type(content(home), "5550199");
        tap(content(home), home.getString(R.string.save));
        // Saved values are read back from preferences by key, so this checks the storage and not
        // just the screen.
        assertEquals("5550199", PreferenceUtils.getString("anywhere_locations", null));
        // Call settings is opened again from the menu because saving a location leaves its
        // sub-screen.
        tapMenu(home, 1034);
        tap(content(home), home.getString(R.string.call_from));
        type(content(home), "5550144");
        tap(content(home), home.getString(R.string.save));
        assertEquals("5550144", PreferenceUtils.getString("call_from_number", null));
    }

    @Test
    public void callViewOpensConferenceAndTransferDialPads() {
        HomeScreenActivity home = app.launch(link("number", "call", "5550100")).get();
        // The test expects the new call's options dialog to be the latest dialog, so pick can
        // choose from it.
        pick(home.getString(R.string.conference));
        // The conference and transfer dial pads are child fragments of the call view, sitting in
        // its own content_frame.
        dial(content(home).getChildFragmentManager().findFragmentById(R.id.content_frame), "5550133");
        assertEquals("conference 5550100 add 5550133", lastRequest());
        assertTrue(ActiveCallController.getInstance().isCallViewShown());
        pick(home.getString(R.string.transfer));
        dial(content(home).getChildFragmentManager().findFragmentById(R.id.content_frame), "5550144");
        assertEquals("transfer 5550100 to 5550144", lastRequest());
        // After the transfer, the app no longer counts a call as active.
        assertFalse(AppSettings.getInstance().isCallActive());
    }

    @Test
    public void callViewShowsTheCallsParticipants() {
        HomeScreenActivity home = app.launch(link("number", "call", "5550100")).get();
        pick(home.getString(R.string.view_participants));
        assertTrue(content(home) instanceof ConferenceParticipantsFragment);
        assertNotNull(find(content(home).requireView(), "5550100"));
    }

    @Test
    public void pullCallIsOfferedWithTelephonyAndDialsTheCallOnTheOtherDevice() {
        // With pulling restricted, even with telephony present the menu has no entry 1029 and the
        // header shows no pull shortcut.
        PreferenceUtils.putBoolean("call_pull_restricted", true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        ActivityController<HomeScreenActivity> controller = app.launch(null);
        RecyclerView menu = controller.get().findViewById(R.id.RecyclerView);
        assertEquals(-1, ((MenuAdapter) menu.getAdapter()).getPositionForId(1029));
        assertFalse(pullShortcutShown(controller.get()));
        PreferenceUtils.putBoolean("call_pull_restricted", false);
        CallController.getInstance().setOtherDeviceCall("+1 (555) 010-0199");
        // Clearing the fast-login flag lets the recreated activity sign in again, and that sign-in
        // is where the other device's call is found.
        LoginFlags.fastLoginStarted.set(false);
        controller.recreate();
        AppHarness.idle();
        HomeScreenActivity home = controller.get();
        assertTrue(pullShortcutShown(home));
        tapMenu(home, 1029);
        // The other device's number is dialed with its formatting stripped, and the request just
        // before that is the pull.
        assertEquals("place +15550100199 type=1", placed());
        assertEquals("pull", requests().get(requests().size() - 2));
    }

    /** The side-menu header's "Pull call" shortcut, offered once sign-in found a call to pull. */
    private static boolean pullShortcutShown(HomeScreenActivity home) {
        ((DrawerLayout) home.findViewById(R.id.DrawerLayout)).openDrawer(GravityCompat.START, false);
        AppHarness.idle();
        return home.findViewById(R.id.shortcut_pull_call_layout).isShown();
    }

    @Test
    public void endedCallRefreshesPresenceAndRecentCalls() throws Exception {
        HomeScreenActivity home = app.launch(link("number", "call", "5550100")).get();
        hangUp();
        tapMenu(home, 1010);
        RecyclerView list = content(home).requireView().findViewById(R.id.list);
        // Rows are counted before the call is returned from a history row and confirmed, which
        // should add one row and pick up the presence change made on the server.
        int rows = list.getAdapter().getItemCount();
        app.http("PUT", "presence/bob@example.com", "{show:'away',status:'lunch'}");
        tap(content(home), "5550100");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Advances the main looper's clock by one second so that work posted with a delay runs.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        AppHarness.idle();
        assertEquals(rows + 1, list.getAdapter().getItemCount());
        assertEquals("away", DatabaseHelper.getInstance(home).getContact("bob@example.com").getPresenceInfo().getShowValue());
    }

    @Test
    public void voicemailOpensFromItsLaunchIntentAndTheCallViewTab() {
        ActivityController<HomeScreenActivity> home = app.launch(new Intent("action_voicemail"));
        // The voicemail launch action opens the voicemail screen directly.
        assertTrue(content(home.get()) instanceof StatusFragment);
        home.newIntent(link("number", "call", "5550100"));
        AppHarness.idle();
        // After a call starts, back leaves the call view's options dialog as the latest, and its
        // voicemail entry reopens the voicemail screen.
        home.get().onBackPressed();
        AppHarness.idle();
        pick(home.get().getString(R.string.voicemail));
        assertTrue(content(home.get()) instanceof StatusFragment);
    }

    @Test
    public void voicemailCountFromThePlatformBadgesTheMenuIconAndShowsInVoicemail() {
        HomeScreenActivity home = app.launch(null).get();
        Toolbar toolbar = home.findViewById(R.id.menu_tool_bar);
        assertEquals(R.drawable.action_menu, shadowOf(toolbar.getNavigationIcon()).getCreatedFromResId());
        // Counts pushed from the platform (2 new, 5 in all) switch the menu icon to the badged
        // drawable and show in voicemail as 2 new.
        CallController.getInstance().setVoicemailCounts(2, 5);
        AppHarness.idle();
        assertEquals(R.drawable.drawer_with_vm_count, shadowOf(toolbar.getNavigationIcon()).getCreatedFromResId());
        tapMenu(home, 1025);
        assertNotNull(find(content(home).requireView(), home.getString(R.string.voicemail_new, 2)));
    }

    @Test
    public void voicemailDisabledLeavesTheMenuAndTheTabOpensTheDialPad() {
        // With voicemail off, entry 1025 is missing from the menu and the call view's voicemail
        // choice opens the dial pad instead.
        PreferenceUtils.putBoolean("voicemail_enabled", false);
        HomeScreenActivity home = app.launch(link("number", "call", "5550100")).get();
        RecyclerView menu = home.findViewById(R.id.RecyclerView);
        assertEquals(-1, ((MenuAdapter) menu.getAdapter()).getPositionForId(1025));
        pick(home.getString(R.string.voicemail));
        assertTrue(content(home) instanceof DialPadFragment);
    }
}
