/*
 * Robolectric tests that drive HomeScreenActivity against the AppHarness server and check
 * messaging and room behaviour. Each test seeds messages, rooms or presence through app.http, then
 * launches the activity. It then triggers a push broadcast, a new intent or a click, idles the
 * loopers and checks the database, the fragment in content_frame, the latest dialog, the toolbar
 * badge or the room state the server reports. setUp stores an account before any launch and
 * tearDown stops the harness, so each test starts from a fresh harness with a signed-in user.
 */
package org.belrito.iris.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.config.UCConfiguration;
import com.belrito.android.xsilibrary.calls.CallTarget;
import com.cisco.webexcalling.R;

import org.belrito.iris.AppHarness;
import org.belrito.iris.datamodel.db.DatabaseHelper;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.fragments.ChatFragment;
import org.belrito.iris.fragments.MainFragment;
import org.belrito.iris.fragments.MessagingFragment;
import org.belrito.iris.fragments.ParticipantsFragment;
import org.belrito.iris.http.ApiClient;
import org.belrito.iris.managers.MessageCountManager;
import org.belrito.iris.managers.RoomManager;
import org.belrito.iris.util.LoginFlags;
import org.belrito.iris.util.PreferenceUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MessagesRoomsJobsTest {
    /**
     * Address of the signed-in user; message() always addresses chats to it, and rooms owned by it
     * are the user's own room.
     */
    private static final String ME = "alice@example.com";
    private static final String BOB = "bob@example.com";
    private static final String ROOM_B = "room-bob@example.com";
    private static final String ROOM_A = "room-alice@example.com";
    private static final String CAROL = "carol@example.com";
    /**
     * Harness created per test; it owns the fake server, the launch helpers and the idle helper
     * that the assertions rely on.
     */
    private AppHarness app;
    /**
     * Shared database singleton; tests read synced messages and unread counts straight from it.
     */
    private DatabaseHelper db;

    @Before
    public void setUp() throws Exception {
        app = new AppHarness();
        // Must run before any launch, because a launch with no stored account finishes at once.
        app.storeAccount();
        db = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        // Pairs with the harness created in setUp; without it the next test would inherit this
        // test's harness state.
        app.stop();
    }


    /**
     * Returns the server's response text; tests match raw JSON fragments such as "\"active\":true"
     * against it.
     */
    private String get(String path) throws Exception {
        return app.http("GET", path, null);
    }

    /**
     * Queues a one-to-one chat to ME with createdTs 1. id, from and body are placed between single
     * quotes without escaping, so they must not contain quotes.
     */
    private void message(String id, String from, String body) throws Exception {
        app.http("POST", "messages", "{message:{msgId:'" + id + "',from:'" + from + "',to:'" + ME
                + "',type:'chat',body:'" + body + "',createdTs:1}}");
    }

    /**
     * Simulates a push by wrapping type and data (data may be null) in a "message" bundle. It
     * broadcasts that bundle locally under the gcm_broadcast_event_name action, the action the
     * activity listens on.
     */
    private static void push(HomeScreenActivity a, String type, Bundle data) {
        Bundle message = new Bundle();
        message.putString("type", type);
        message.putBundle("data", data);
        LocalBroadcastManager.getInstance(a).sendBroadcast(
                new Intent(a.getString(R.string.gcm_broadcast_event_name)).putExtra("message", message));
        // Lets the receiver and any sync or dialog it starts finish before the caller asserts.
        AppHarness.idle();
    }

    /**
     * Null when nothing has been placed in content_frame, which
     * recentRoomReopensOnReturnWhenEnabled relies on.
     */
    private static Fragment content(HomeScreenActivity a) {
        return a.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /**
     * Fails with the actual fragment (or "null") in the message when the wrong screen is shown, so
     * a failure names what was there instead.
     */
    private static <T> T shown(HomeScreenActivity a, Class<T> type) {
        Fragment f = content(a);
        assertTrue(String.valueOf(f), type.isInstance(f));
        return type.cast(f);
    }

    /**
     * Reads the platform message TextView of whichever dialog appeared last; callers must make
     * sure a dialog was shown first.
     */
    private static String latestDialogText() {
        return String.valueOf(((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText());
    }

    @Test
    public void newTextPushSyncsTheMessageAndBadgesTheDrawer() throws Exception {
        // Set before launch so the activity starts on this landing page.
        PreferenceUtils.putInt("landing_page", 1);
        HomeScreenActivity a = app.launch(null).get();
        Toolbar toolbar = a.findViewById(R.id.menu_tool_bar);
        message("b1", BOB, "hi");
        // The NewText push carries no data; the message only reaches the database because the push
        // makes the app sync from the server.
        push(a, "NewText", null);
        assertEquals("hi", db.getMessage("b1").getBody());
        assertEquals(1, db.getUnreadCount(null));
        // A badged navigation icon is a two-layer LayerDrawable, while an unbadged one is a plain
        // drawable, as the web-landing test shows.
        assertEquals(2, ((LayerDrawable) toolbar.getNavigationIcon()).getNumberOfLayers());
    }

    @Test
    public void selfPresencePushFetchesOwnPresence() throws Exception {
        HomeScreenActivity a = app.launch(null).get();
        // Presence is changed on the server only; the SelfPresence push must fetch it for the
        // status text to reach the contact row.
        app.http("PUT", "presence/" + ME, "{show:'dnd',status:'In a meeting'}");
        push(a, "SelfPresence", null);
        assertEquals("In a meeting", db.getContact(ME).getPresenceInfo().getStatusText());
    }

    @Test
    public void roomPushesShowInviteJoinAndAccessDialogs() throws Exception {
        // Bob's room starts inactive, so an invite has something to join.
        app.http("PUT", "rooms/" + ROOM_B, "{owner:'" + BOB + "',state:1,active:false}");
        ActivityController<HomeScreenActivity> c = app.launch(null);
        HomeScreenActivity a = c.get();
        // A new intent carrying mucgcjoin shows a dialog straight away; it is dismissed so later
        // pushes can be read as the latest dialog.
        c.newIntent(new Intent().putExtra("mucgcjoin", ROOM_B));
        AppHarness.idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();
        push(a, "gcjoin", null);
        assertEquals("bob@example.com is waiting for you in the room.", latestDialogText());
        ShadowDialog.getLatestDialog().dismiss();

        push(a, "MucInvite", null);
        assertEquals("You are invited to join bob@example.com.", latestDialogText());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHarness.idle();
        // Joining finishes on delayed main-looper work, so one second of looper time is advanced
        // before checking the server.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(get("rooms/" + ROOM_B).contains("\"active\":true"));
        assertEquals(ROOM_B, shown(a, MainFragment.class).getMessage().getWindowId());
        // Once the room is joined, a repeated invite must show nothing; the reset makes a null
        // latest dialog prove that.
        ShadowDialog.reset();
        push(a, "MucInvite", null);
        assertNull(ShadowDialog.getLatestDialog());

        Bundle data = new Bundle();
        // MUC_JOIN_ACCEPTED needs the room jid to name the owner, whereas the rejected push
        // without data falls back to generic wording.
        data.putString("jid", ROOM_B);
        push(a, "MUC_JOIN_ACCEPTED", data);
        assertEquals("Your request to join bob@example.com was accepted.", latestDialogText());
        push(a, "MUC_JOIN_REJECTED", null);
        assertEquals("Your request to join the room was declined.", latestDialogText());
    }

    /**
     * A null recipient yields a bare thread link resolved by threadId; otherwise the intent also
     * says chat with a one-element recipients list, the form used for a thread the app does not
     * know.
     */
    private static Intent thread(String threadId, String recipient) {
        Intent intent = new Intent().putExtra("launch-action", "message").putExtra("threadId", threadId);
        return recipient == null ? intent : intent.putExtra("launch-type", "chat")
                .putStringArrayListExtra("recipients", new ArrayList<>(Arrays.asList(recipient)));
    }

    @Test
    public void conversationsOpenFromTheListAMessageIdAndAThreadLink() throws Exception {
        message("b1", BOB, "hi");
        message("c1", CAROL, "hello");
        app.http("PUT", "rooms/" + ROOM_B, "{owner:'" + BOB + "',state:1,active:true}");
        ActivityController<HomeScreenActivity> c = app.launch(null);
        HomeScreenActivity a = c.get();
        RecyclerView list = a.findViewById(R.id.list);
        // In this seeded list, adapter position 1 holds Bob's conversation; the assert below
        // confirms it.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        AppHarness.idle();
        assertEquals("b1", shown(a, MainFragment.class).getMessage().getMsgId());

        c.newIntent(new Intent().putExtra("msgId", "c1"));
        AppHarness.idle();
        assertEquals("c1", shown(a, MainFragment.class).getMessage().getMsgId());
        // A thread link resolves by window id, so b1's stored window id reopens b1.
        c.newIntent(thread(db.getMessage("b1").getWindowId(), null));
        AppHarness.idle();
        assertEquals("b1", shown(a, MainFragment.class).getMessage().getMsgId());

        // Unknown thread "t9" plus a recipient opens a new ChatFragment with chat_type 2 and a
        // members list of CallTarget, rather than a MainFragment.
        c.newIntent(thread("t9", "dave@example.com"));
        AppHarness.idle();
        Bundle args = shown(a, ChatFragment.class).getArguments();
        assertEquals(2, args.getInt("chat_type"));
        assertEquals("dave@example.com", ((CallTarget) ((List<?>) args.getSerializable("members")).get(0)).getUserId());
        // Passing the room jid as threadId opens the room conversation.
        c.newIntent(thread(ROOM_B, null));
        AppHarness.idle();
        assertEquals(ROOM_B, shown(a, MainFragment.class).getMessage().getWindowId());

        // With messaging disabled, the msgId intent still opens c1 but the following thread link
        // is ignored, so c1 stays on screen instead of switching to b1.
        PreferenceUtils.putBoolean("messaging_enabled", false);
        c.newIntent(new Intent().putExtra("msgId", "c1"));
        c.newIntent(thread(db.getMessage("b1").getWindowId(), null));
        AppHarness.idle();
        assertEquals("c1", shown(a, MainFragment.class).getMessage().getMsgId());
    }

    @Test
    public void unreadCountBroadcastBadgesTheDrawerOnAWebLanding() throws Exception {
        PreferenceUtils.putInt("landing_page", 2);
        HomeScreenActivity a = app.launch(null).get();
        Toolbar toolbar = a.findViewById(R.id.menu_tool_bar);
        message("b1", BOB, "hi");
        // Syncs directly rather than by push, so only the unread-count broadcast below can update
        // the badge.
        ApiClient.getInstance().syncMessages();
        AppHarness.idle();
        Intent unread = new Intent(MessageCountManager.ACTION_UPDATE_UNREAD_COUNT);
        LocalBroadcastManager.getInstance(a).sendBroadcast(unread);
        AppHarness.idle();
        assertEquals(2, ((LayerDrawable) toolbar.getNavigationIcon()).getNumberOfLayers());

        // Marking b1's window read drops the unread count to zero, so the same broadcast must now
        // remove the badge.
        db.updateReadState(db.getMessage("b1").getWindowId(), MessageBean.STATE_READ);
        LocalBroadcastManager.getInstance(a).sendBroadcast(unread);
        AppHarness.idle();
        assertFalse(toolbar.getNavigationIcon() instanceof LayerDrawable);
    }

    @Test
    public void recentRoomReopensOnReturnWhenEnabled() throws Exception {
        PreferenceUtils.putInt("landing_page", 1);
        app.http("PUT", "rooms/" + ROOM_B, "{owner:'" + BOB + "',state:1,active:false}");
        ActivityController<HomeScreenActivity> c = app.launch(null);
        HomeScreenActivity a = c.get();
        // Joins Bob's room outside the UI; with recent_room_enabled unset, pause and resume must
        // leave content_frame empty.
        RoomManager.getInstance().joinRoom(a, BOB, ROOM_B, null).subscribe();
        AppHarness.idle();
        c.pause().resume();
        AppHarness.idle();
        assertNull(content(a));

        PreferenceUtils.putBoolean("recent_room_enabled", true);
        // Only after the preference is on does returning to the activity reopen the room, shown as
        // a MessagingFragment.
        c.pause().resume();
        AppHarness.idle();
        shown(a, MessagingFragment.class);
    }

    @Test
    public void sideMenuJoinsAndLeavesMyRoom() throws Exception {
        // A room owned by ME plus a groupchat message into it is what makes the "My room" row and
        // the drawer's join item appear.
        app.http("PUT", "rooms/" + ROOM_A, "{owner:'" + ME + "',state:1,active:false}");
        app.http("POST", "messages", "{message:{msgId:'r1',from:'" + ME + "',to:'" + ROOM_A
                + "',type:'groupchat',body:'welcome',createdTs:1}}");
        HomeScreenActivity a = app.launch(null).get();
        RecyclerView list = a.findViewById(R.id.list);
        assertEquals("My room", ((TextView) list.getChildAt(0).findViewById(R.id.row_title)).getText().toString());
        DrawerLayout drawer = a.findViewById(R.id.DrawerLayout);
        TextView join = a.findViewById(R.id.joinRoomId);
        // The join item's visibility and label are checked only after the drawer opens.
        drawer.openDrawer(GravityCompat.START, false);
        AppHarness.idle();
        assertEquals(View.VISIBLE, join.getVisibility());
        assertEquals("Join room", join.getText().toString());
        join.performClick();
        AppHarness.idle();
        MainFragment chat = shown(a, MainFragment.class);
        assertEquals("r1", chat.getMessage().getMsgId());
        // The join click opens the room chat with actionString "join"; the server only shows
        // active after a further second of looper time.
        assertEquals("join", chat.getArguments().getString("actionString"));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        AppHarness.idle();
        assertTrue(get("rooms/" + ROOM_A).contains("\"active\":true"));
        // Closing and reopening the drawer makes the label reflect the now-active room as "Leave
        // room".
        drawer.closeDrawer(GravityCompat.START, false);
        drawer.openDrawer(GravityCompat.START, false);
        AppHarness.idle();
        assertEquals("Leave room", join.getText().toString());
        join.performClick();
        AppHarness.idle();
        assertTrue(get("rooms/" + ROOM_A).contains("\"active\":false"));
    }

    @Test
    public void personalRoomOpensItsUrlFromTheSideMenu() throws Exception {
        // State 2 with a url makes joining open that url instead of a chat.
        app.http("PUT", "rooms/" + ROOM_A, "{owner:'" + ME + "',state:2,url:'https://meet.example.com/alice'}");
        HomeScreenActivity a = app.launch(null).get();
        TextView join = a.findViewById(R.id.joinRoomId);
        ((DrawerLayout) a.findViewById(R.id.DrawerLayout)).openDrawer(GravityCompat.START, false);
        AppHarness.idle();
        // Yields null if the join item is hidden, so the failure message shows whether it was
        // offered at all.
        assertEquals("Join room", join.isShown() ? join.getText().toString() : null);
        join.performClick();
        AppHarness.idle();
        // The join click starts a VIEW activity on the application, which is read from the app's
        // shadow rather than the activity's.
        Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("https://meet.example.com/alice", view.getDataString());
    }

    /** Opens the side menu's "more" shortcut menu and picks the titled item; false when it is not offered. */
    private static boolean pickMoreItem(HomeScreenActivity a, String title) {
        RecyclerView menu = a.findViewById(R.id.RecyclerView);
        // The more shortcut lives inside the view holder at adapter position 0 of the side menu.
        menu.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.shortcut_more_layout).performClick();
        AppHarness.idle();
        // The more menu is a platform AlertDialog, not the appcompat one, so the cast must use
        // android.app.AlertDialog.
        ListView items = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getCount(); i++) {
            // Matches each item's string form against the title and clicks the first match.
            if (title.equals(String.valueOf(items.getAdapter().getItem(i)))) {
                shadowOf(items).performItemClick(i);
                AppHarness.idle();
                return true;
            }
        }
        return false;
    }

    @Test
    public void moreMenuCopiesAndMailsRoomInvitations() throws Exception {
        // The configuration belongs to the CallController singleton and outlives the test, hence
        // the finally block that restores both values.
        UCConfiguration uc = CallController.getInstance().getUCConfiguration();
        uc.setMeetingInviteEnabled(true);
        uc.setGuestJoinLink("https://meet.example.com/j/alice");
        HomeScreenActivity a = app.launch(null).get();
        ClipboardManager clipboard = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        ((DrawerLayout) a.findViewById(R.id.DrawerLayout)).openDrawer(GravityCompat.START, false);
        AppHarness.idle();
        try {
            assertTrue(pickMoreItem(a, "Copy guest join link"));
            assertEquals("https://meet.example.com/j/alice", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
            assertTrue(pickMoreItem(a, "Copy my room invitation"));
            // Before any room exists, the invitation item is still offered but only shows the
            // unable_to_process toast.
            assertEquals(a.getString(R.string.unable_to_process), ShadowToast.getTextOfLatestToast());

            app.http("PUT", "rooms/" + ROOM_A, "{owner:'" + ME + "',state:1,active:false}");
            // After the room is created, requestPresence plus an idle is what lets the menu find
            // it for the invitation text.
            ApiClient.getInstance().requestPresence(null);
            AppHarness.idle();
            assertTrue(pickMoreItem(a, "Copy my room invitation"));
            assertEquals("Join my room: " + ROOM_A, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
            assertTrue(pickMoreItem(a, "E-mail my room invitation"));
            Intent mail = shadowOf(a).getNextStartedActivity();
            assertEquals("Join my room on Business Calling", mail.getStringExtra(Intent.EXTRA_SUBJECT));
            assertEquals("Join my room: " + ROOM_A, mail.getStringExtra(Intent.EXTRA_TEXT));

            // Clearing the guest link removes its item from the menu, so pickMoreItem returns
            // false.
            uc.setGuestJoinLink(null);
            assertFalse(pickMoreItem(a, "Copy guest join link"));
        } finally {
            uc.setMeetingInviteEnabled(false);
            uc.setGuestJoinLink(null);
        }
    }

    @Test
    public void inviteNotificationAcceptedAtStartJoinsTheRoom() throws Exception {
        app.http("PUT", "rooms/" + ROOM_B, "{owner:'" + BOB + "',state:1,active:false}");
        // Cleared so the launch performs a fast login rather than being treated as already logged
        // in.
        LoginFlags.fastLoginStarted.set(false);
        // mucgcjoin together with mucAcceptGcJoinInviteNotification joins the room during launch,
        // with no dialog click.
        HomeScreenActivity a = app.launch(new Intent().putExtra("mucgcjoin", ROOM_B)
                .putExtra("mucAcceptGcJoinInviteNotification", true)).get();
        assertTrue(get("rooms/" + ROOM_B).contains("\"active\":true"));
        assertEquals(ROOM_B, shown(a, MainFragment.class).getMessage().getWindowId());
    }

    @Test
    public void roomCallShowsTheRoomsParticipants() throws Exception {
        // Server-side participants are Bob and Carol; the list below shows two names, with Carol
        // at index 1.
        app.http("PUT", "rooms/" + ROOM_B, "{owner:'" + BOB + "',state:1,active:true,participants:[{jid:'" + BOB
                + "'},{jid:'carol@example.com'}]}");
        app.http("POST", "messages", "{message:{msgId:'g1',from:'carol@example.com',to:'" + ROOM_B
                + "',type:'groupchat',body:'hi all',members:[{jid:'" + ME + "'}],createdTs:1}}");
        HomeScreenActivity a = app.launch(null).get();
        ApiClient.getInstance().requestPresence(null);
        AppHarness.idle();
        CallTarget room = new CallTarget();
        room.setUserId(ROOM_B);
        // A call whose only target is the room id makes the activity show that room's
        // participants.
        a.showCallParticipants(new Call(new Vector<>(Arrays.asList(room)), 1));
        Fragment participants = null;
        // The participants fragment can appear after several rounds of posted work, so up to ten
        // idle passes are tried before the asserts.
        for (int i = 0; i < 10 && participants == null; i++) {
            AppHarness.idle();
            participants = a.getSupportFragmentManager().findFragmentByTag(ParticipantsFragment.TAG);
        }
        assertEquals(ROOM_B, participants.getArguments().getString("roomId"));
        assertEquals("bob@example.com's room", participants.getArguments().getString("toolbartitle"));
        ListView names = ((AlertDialog) ((DialogFragment) participants).getDialog()).getListView();
        assertEquals(2, names.getCount());
        assertEquals("carol@example.com", names.getItemAtPosition(1));
    }
}
