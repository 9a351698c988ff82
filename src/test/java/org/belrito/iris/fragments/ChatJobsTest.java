/*
 * Drives the real HomeScreenActivity under Robolectric against AppHarness, which serves the
 * messages, presence, rooms and config that the app fetches, while contacts are written straight
 * into DatabaseHelper. Each test seeds server data through app.http, launches the activity and
 * taps a row in the conversation list to open ChatFragment2, which is nested inside MainFragment.
 * It then checks the toolbar, the message bubbles, which bottom bar is visible, and what reached
 * the server or CallController. The main looper and the harness only advance when settle() runs,
 * so every UI action that starts background work is followed by settle() before anything is
 * asserted. The chat field must be refreshed through shownChat() whenever a different chat is
 * shown.
 */
package org.belrito.iris.fragments;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.controller.CallController;
import com.cisco.webexcalling.R;

import org.belrito.iris.AppHarness;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.datamodel.db.Contact;
import org.belrito.iris.datamodel.db.DatabaseHelper;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.http.ApiClient;
import org.belrito.iris.util.PreferenceUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest {
    private static final String ME = "alice@example.com";
    private static final String BOB = "bob@example.com";
    private static final String ROOM = "room1@conf.example.com";
    /**
     * A JSON fragment appended to a posted message: its leading comma continues the message
     * object, and it lists the account owner as a room member.
     */
    private static final String MEMBERS = ",members:[{jid:'" + ME + "'}]";

    private AppHarness app;
    private ActivityController<HomeScreenActivity> controller;
    private HomeScreenActivity home;
    private ChatFragment2 chat;
    /**
     * The same singleton store the app reads, so contacts saved here and messages the app saves
     * are visible to both sides.
     */
    private final DatabaseHelper db = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication());

    @Before
    public void setUp() throws Exception {
        app = new AppHarness();
        // Stores the signed-in account that the app and the harness work as. job30 calls it again
        // to undo a changed server address.
        app.storeAccount();
        contact(BOB, "Bob", "Baker", "5550101");
        contact("carol@example.com", "Carol", "Cole", null);
        contact("dave@example.com", "Dave", "Dunn", null);
        CallController calls = CallController.getInstance();
        // CallController is a process-wide singleton, so calls left active by an earlier test are
        // ended one by one until none is returned.
        for (Call c = calls.getActiveCall(); c != null; c = calls.getActiveCall()) {
            calls.endCall(c);
        }
    }

    @After
    public void tearDown() {
        if (controller != null) {
            // Drives the activity through its remaining lifecycle so it releases what it holds
            // before the harness stops.
            controller.pause().stop().destroy();
        }
        app.stop();
    }

    private void contact(String jid, String first, String last, String work) {
        Contact contact = new Contact();
        contact.setContactId(jid);
        contact.setJid(jid);
        contact.setFirstName(first);
        contact.setLastName(last);
        // The number goes into slot 2. The call test expects calls to be placed to exactly this
        // number, and the other contacts get null there.
        contact.setNumber(2, work);
        db.saveContact(contact);
    }


    /**
     * Posts a message as lenient JSON with single quotes and unquoted keys. Values are inserted as
     * they are, so an id or body must not contain a single quote. extra must be empty or start
     * with a comma. createdTs is the current time, so messages posted later sort as newer.
     */
    private void message(String id, String from, String to, String type, String body, String extra) throws Exception {
        app.http("POST", "messages", "{message:{msgId:'" + id + "',from:'" + from + "',to:'" + to + "',type:'" + type
                + "',body:'" + body + "',createdTs:" + System.currentTimeMillis() + extra + "}}");
    }

    /**
     * Each of the four rounds moves the main looper 300 ms ahead and then lets the harness finish
     * its pending work. Repeating the rounds lets main-thread posts and background replies that
     * trigger each other run to completion.
     */
    private static void settle() {
        for (int i = 0; i < 4; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            AppHarness.idle();
        }
    }

    /** Starts the app and taps the conversation in the messages list (newest first). */
    private void open(int row) {
        // The activity is launched only once per test, and later calls reuse it after a back
        // press.
        if (home == null) {
            home = (controller = app.launch(null)).get();
            settle();
        }
        RecyclerView list = home.findViewById(R.id.list);
        // The row may not be bound yet after a refresh, so settle() is tried up to ten more times.
        // If it is still missing, the click below throws a NullPointerException and the test
        // fails.
        for (int i = 0; i < 10 && list.findViewHolderForAdapterPosition(row) == null; i++) {
            settle();
        }
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        settle();
        chat = shownChat();
    }

    private ChatFragment2 shownChat() {
        MainFragment main = (MainFragment) home.getSupportFragmentManager().findFragmentByTag(MainFragment.TAG);
        // Returns null when either fragment is absent, which the tests use to check that a chat
        // was closed.
        return main == null ? null : (ChatFragment2) main.getChildFragmentManager().findFragmentByTag(ChatFragment2.TAG);
    }

    private <T extends View> T view(int id) {
        // Searches the view of the chat held in the field, which goes stale once another chat
        // replaces it.
        return chat.getView().findViewById(id);
    }

    private Toolbar toolbar() {
        return ((MainFragment) chat.getParentFragment()).getToolbar();
    }

    private String toolbarText(int id) {
        return ((TextView) toolbar().findViewById(id)).getText().toString();
    }

    private void menu(int id) {
        Menu menu = toolbar().getMenu();
        // Asserting visibility first stops a hidden item from being triggered silently, because
        // performIdentifierAction would still run it.
        assertTrue(menu.findItem(id).isVisible());
        menu.performIdentifierAction(id, 0);
        settle();
    }

    private List<String> bodies() {
        List<String> bodies = new ArrayList<>();
        RecyclerView list = view(R.id.chat_listView);
        // Only child views attached to the RecyclerView are read, so this lists the bubbles on
        // screen in display order, not the whole conversation.
        for (int i = 0; i < list.getChildCount(); i++) {
            bodies.add(((TextView) list.getChildAt(i).findViewById(R.id.baloonRootItem)).getText().toString());
        }
        return bodies;
    }

    private void type(String text) {
        ((EditText) view(R.id.messageComposeEdtText)).setText(text);
    }

    private List<String> placed(int before) {
        // The request log is cumulative across the test, so only the entries added after the size
        // captured as before are returned, as a live view of that list.
        List<String> all = CallController.getInstance().getRequests();
        return all.subList(before, all.size());
    }

    @Test
    public void job26_showsTheConversationWithNameAndPresence() throws Exception {
        // Presence is put before the messages so it is already served when the chat opens, and the
        // subtitle shows its status text.
        app.http("PUT", "presence/" + BOB, "{show:'available',status:'In the office'}");
        message("m1", BOB, ME, "chat", "Hello Alice", "");
        message("m2", ME, BOB, "chat", "Hi Bob", "");
        open(0);

        assertEquals("Bob Baker", toolbarText(R.id.toolbar_title));
        assertTrue(toolbarText(R.id.toolbar_subtitle).contains("In the office"));
        assertEquals(Arrays.asList("Hello Alice", "Hi Bob"), bodies());
        assertEquals(View.VISIBLE, view(R.id.composeView).getVisibility());
    }

    @Test
    public void job27_sendsTextByButtonAndEnterButNotBlankText() throws Exception {
        // This preference makes Enter in the compose field send the message, which the key event
        // further down relies on.
        PreferenceUtils.putBoolean("enter_key_send", true);
        message("m1", BOB, ME, "chat", "Lunch?", "");
        open(0);
        View send = view(R.id.sendMessage);
        // The send button starts disabled while the field is empty.
        assertFalse(send.isEnabled());

        type("   ");
        send.performClick();
        settle();
        // Text made only of spaces is not sent, so the store still holds m1 alone.
        assertEquals(1, db.getMessages(null, null, 0).size());

        type("Yes, at noon");
        assertTrue(send.isEnabled());
        // The button sends the first text, and the Enter key sends the second one typed right
        // after it. Both sends happen before a single settle().
        send.performClick();
        type("See you");
        view(R.id.messageComposeEdtText).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        settle();

        String kept = app.http("GET", "messages?user=" + ME, null);
        assertTrue(kept.contains("Yes, at noon") && kept.contains("See you"));
        assertEquals(Arrays.asList("Lunch?", "Yes, at noon", "See you"), bodies());
        // After a send, the field is cleared and the button becomes disabled again.
        assertEquals("", ((EditText) view(R.id.messageComposeEdtText)).getText().toString());
        assertFalse(send.isEnabled());
    }

    @Test
    public void job27_resendsAFailedMessageAndDictates() throws Exception {
        message("m1", BOB, ME, "chat", "Lunch?", "");
        MessageBean failed = new MessageBean();
        failed.setMsgId("f1");
        failed.setFrom(ME);
        failed.setTo(BOB);
        failed.setType("chat");
        failed.setBody("Sorry, late");
        failed.setIsSender(true);
        failed.setFailed(true);
        // The timestamp lies a minute ahead so the failed message sorts after m1 and becomes the
        // second bubble, which the child index 1 below relies on.
        failed.setCreatedTs(System.currentTimeMillis() + 60000);
        db.saveMessage(failed);
        open(0);

        RecyclerView list = view(R.id.chat_listView);
        View error = list.getChildAt(1).findViewById(R.id.msgSendErrorImg);
        assertEquals(View.VISIBLE, error.getVisibility());
        error.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(app.http("GET", "messages?user=" + ME, null).contains("Sorry, late"));
        assertFalse(db.getMessage("f1").isFailed());

        // Dictation starts a speech recognition activity for a result. Of the two results
        // returned, only the first is put into the compose field.
        view(R.id.voiceCommandMsg).performClick();
        Intent speech = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, speech.getAction());
        shadowOf(home).receiveResult(speech, Activity.RESULT_OK, new Intent().putStringArrayListExtra(
                RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("call me", "call me back"))));
        assertEquals("call me", ((EditText) view(R.id.messageComposeEdtText)).getText().toString());
    }

    @Test
    public void job28_attachesAPhotoFromTheGallery() throws Exception {
        message("m1", BOB, ME, "chat", "Send the plan", "");
        open(0);

        view(R.id.sendMediaLayout).performClick();
        Dialog options = ShadowDialog.getLatestDialog();
        ((android.app.AlertDialog) options).getListView().performItemClick(null, 1, 1);
        Intent pick = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        Uri photo = Uri.parse("content://media/external/images/media/7");
        // The picked image's URI is attached, and the test expects it to appear in the message
        // that reaches the server.
        shadowOf(home).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
        view(R.id.sendMessage).performClick();
        settle();

        assertTrue(app.http("GET", "messages?user=" + ME, null).contains(photo.toString()));
    }

    @Test
    public void job29_callsThePeerByVoiceAndVideo() throws Exception {
        message("m1", BOB, ME, "chat", "Call me", "");
        open(0);
        int before = CallController.getInstance().getRequests().size();

        // The call item is an action view, so its view is clicked directly. The video item goes
        // through the menu.
        toolbar().getMenu().findItem(R.id.action_call).getActionView().performClick();
        menu(R.id.action_video_call);

        List<String> placed = placed(before);
        assertEquals(2, placed.size());
        // The first request comes from the call action view and the second from the video item.
        // Both dial the number stored in the contact's slot 2.
        assertTrue(placed.get(0), placed.get(0).startsWith("place 5550101 type=1"));
        assertTrue(placed.get(1), placed.get(1).startsWith("place 5550101 type=2"));
    }

    @Test
    public void job30_joinsAndLeavesARoom() throws Exception {
        // The room is stored as inactive, so the chat first offers to join instead of showing the
        // compose bar.
        app.http("PUT", "rooms/" + ROOM, "{owner:'carol@example.com',state:1,active:false}");
        message("r1", BOB, ROOM, "groupchat", "Welcome", MEMBERS);
        open(0);
        // The room is titled after its owner's name, both in the chat toolbar and in the list row
        // checked after going back.
        assertEquals("Carol Cole's room", toolbarText(R.id.toolbar_title));
        home.onBackPressed();
        settle();
        RecyclerView rows = home.findViewById(R.id.list);
        assertEquals("Carol Cole's room", ((TextView) rows.getChildAt(0).findViewById(R.id.row_title)).getText().toString());
        open(0);
        RecyclerView bubbles = view(R.id.chat_listView);
        // Each bubble in a room carries its sender's contact name.
        assertEquals("Bob Baker", ((TextView) bubbles.getChildAt(0).findViewById(R.id.chatProfile)).getText().toString());
        assertEquals(View.VISIBLE, view(R.id.joinRoomParent).getVisibility());
        assertEquals(View.GONE, view(R.id.composeView).getVisibility());

        // A join that fails once the chat is left takes its spinner with it.
        PreferenceUtils.putString(ApiClient.SERVER_URL, "http://127.0.0.1:1/");
        ApiClient.getInstance().reinitialize();
        view(R.id.joinRoomButton).performClick();
        home.onBackPressed();
        settle();
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));
        // Restores the harness address and rebuilds the client before the chat is opened again.
        app.storeAccount();
        ApiClient.getInstance().reinitialize();
        open(0);

        view(R.id.joinRoomButton).performClick();
        settle();
        // A successful join marks the room active on the server and swaps the join bar for the
        // compose bar.
        assertTrue(app.http("GET", "rooms/" + ROOM, null).contains("\"active\":true"));
        assertEquals(View.VISIBLE, view(R.id.composeView).getVisibility());
        assertEquals(View.GONE, view(R.id.joinRoomParent).getVisibility());

        menu(R.id.action_leave_room);
        assertTrue(app.http("GET", "rooms/" + ROOM, null).contains("\"active\":false"));
        assertEquals(View.VISIBLE, view(R.id.joinRoomParent).getVisibility());

        // Opens a one-to-one chat with the room's owner, replacing the room chat, so the chat
        // field is refreshed.
        menu(R.id.menu_chat);
        chat = shownChat();
        assertEquals("Carol Cole", toolbarText(R.id.toolbar_title));
        assertEquals(View.VISIBLE, view(R.id.composeView).getVisibility());
        // Each trigger of this item flips its title, first to the leave text and then back to the
        // join text. No progress dialog may be left showing after either.
        menu(R.id.action_new_broadcast);
        assertEquals(home.getString(R.string.menu_leave_room), toolbar().getMenu().findItem(R.id.action_new_broadcast).getTitle().toString());
        menu(R.id.action_new_broadcast);
        assertEquals(home.getString(R.string.join_room), toolbar().getMenu().findItem(R.id.action_new_broadcast).getTitle().toString());
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));
    }

    @Test
    public void job30_sideMenuJoinOpensMyRoomAndJoinsItAutomatically() throws Exception {
        // The account owner owns this inactive room, guest access is enabled in the config, and a
        // guest join link is set, so the copy-link menu item is offered later.
        app.http("PUT", "rooms/alice-room@conf.example.com", "{owner:'" + ME + "',state:1,active:false}");
        message("r1", "nikos@example.com", "alice-room@conf.example.com", "groupchat", "Agenda", MEMBERS);
        app.http("PUT", "config", "{guestClientEnabled:true}");
        CallController.getInstance().getUCConfiguration().setGuestJoinLink("https://meet.example.com/j/alice");
        home = (controller = app.launch(null)).get();
        settle();

        // The side-menu join control opens the owner's own room and joins it without a further
        // tap. The extra settle() covers the join that follows the opening of the chat.
        home.findViewById(R.id.joinRoomId).performClick();
        settle();
        settle();
        chat = shownChat();
        assertEquals(home.getString(R.string.my_room), toolbarText(R.id.toolbar_title));
        assertTrue(app.http("GET", "rooms/alice-room@conf.example.com", null).contains("\"active\":true"));
        assertEquals(View.VISIBLE, view(R.id.composeView).getVisibility());
        menu(R.id.action_copy_guest_join_link);
        ClipboardManager clipboard = (ClipboardManager) home.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("https://meet.example.com/j/alice", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void job30_roomStatesDriveTheBars() throws Exception {
        // Only this room gets a stored state, with state 2 and a meeting URL. The other room gets
        // none.
        app.http("PUT", "rooms/dave-room@conf.example.com", "{owner:'dave@example.com',state:2,url:'https://meet.example.com/dave'}");
        message("r1", "carol@example.com", "nowhere@conf.example.com", "groupchat", "Old room", MEMBERS);
        message("r2", "dave@example.com", "dave-room@conf.example.com", "groupchat", "My room", MEMBERS);
        // r2 was posted last, so row 0 is the room with the meeting URL. Its join bar opens that
        // URL in the browser instead of sending a join.
        open(0);
        assertEquals(View.VISIBLE, view(R.id.webexJoinRoomLayout).getVisibility());
        assertEquals(View.GONE, view(R.id.composeView).getVisibility());
        view(R.id.webexJoinRoomButton).performClick();
        Intent browse = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Uri.parse("https://meet.example.com/dave"), browse.getData());

        home.onBackPressed();
        settle();
        // Row 1 is the room with no stored state, which is shown read-only with neither a compose
        // bar nor a join bar.
        open(1);
        assertEquals(View.VISIBLE, view(R.id.readOnlyView).getVisibility());
        assertEquals(View.GONE, view(R.id.composeView).getVisibility());
        assertEquals(View.GONE, view(R.id.joinRoomParent).getVisibility());
    }

    @Test
    public void job31_broadcastIsReadOnlyAndRepliesPrivately() throws Exception {
        message("b1", "carol@example.com", "news@example.com", "groupbroadcast", "Town hall at 3",
                ",members:[{jid:'" + ME + "'},{jid:'" + BOB + "'}]");
        // A broadcast has no compose bar. Its read-only bar shows the one-way text and offers a
        // private reply.
        open(0);
        assertEquals(View.GONE, view(R.id.composeView).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.readOnlyView).getVisibility());
        assertEquals(home.getString(R.string.one_way), ((TextView) view(R.id.readOnlyMessage)).getText().toString());

        // The reply opens a one-to-one chat with the broadcast's sender, and a message sent there
        // reaches that sender on the server.
        view(R.id.replyTo).performClick();
        settle();
        chat = shownChat();
        assertEquals("Carol Cole", toolbarText(R.id.toolbar_title));
        assertEquals(View.VISIBLE, view(R.id.composeView).getVisibility());
        type("Will be there");
        view(R.id.sendMessage).performClick();
        settle();
        assertTrue(app.http("GET", "messages?user=carol@example.com", null).contains("Will be there"));
    }

    @Test
    public void readOnlyTypesShowTheNoticeAndItsInfo() throws Exception {
        message("a1", "carol@example.com", "ops@example.com", "groupalert", "Fire drill", MEMBERS);
        message("h1", "carol@example.com", ME, "headline", "News", "");
        // h1 was posted after a1, so row 1 is the group alert. An alert shows no help icon, while
        // the headline in row 0 shows one.
        open(1);
        assertEquals(View.GONE, view(R.id.composeView).getVisibility());
        assertEquals(View.GONE, view(R.id.help).getVisibility());

        home.onBackPressed();
        settle();
        open(0);
        assertEquals(View.GONE, view(R.id.composeView).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.help).getVisibility());
        // Tapping the read-only bar of the headline shows a dialog holding the read-only
        // explanation.
        view(R.id.readOnlyView).performClick();
        assertEquals(home.getString(R.string.read_only_message),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void job32_groupMembersParticipantsAndDelete() throws Exception {
        message("g1", ME, "team@example.com", "groupalias", "Standup moved",
                ",members:[{jid:'" + BOB + "'},{jid:'carol@example.com'},{jid:'dave@example.com'}]");
        open(0);
        assertEquals(home.getString(R.string.group_messaging), toolbarText(R.id.toolbar_title));
        // The subtitle names the first two members and counts the rest. Here there are three
        // members, so two names and "1" are shown.
        assertEquals(home.getString(R.string.group_name_more_user, "Bob, Carol", "1"), toolbarText(R.id.toolbar_subtitle));

        // Tapping the subtitle opens the member list in the main content frame. Going back shows
        // the group chat again, so the field is refreshed.
        toolbar().findViewById(R.id.toolbar_subtitle).performClick();
        settle();
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof GroupMemberFragment);
        home.onBackPressed();
        settle();

        chat = shownChat();
        assertFalse(toolbar().getMenu().findItem(R.id.action_user).isVisible());
        // These two items only need to be visible and run without failing. The member list and
        // chat deletion are what the test checks.
        menu(R.id.get_new_msg);
        menu(R.id.action_copy_my_room_invitation);
        menu(R.id.delete_chat);
        // Deleting the group chat empties the store of its only message and closes the chat.
        assertTrue(db.getMessages(null, null, 0).isEmpty());
        assertNull(shownChat());
    }

    @Test
    public void job32_profileAndSharedContentPage() throws Exception {
        message("m1", BOB, ME, "chat", "Look at the file", "");
        open(0);

        // Tapping the title opens the contact's detail dialog.
        toolbar().findViewById(R.id.toolbar_title).performClick();
        settle();
        assertNotNull(home.getSupportFragmentManager().findFragmentByTag("ContactDetailDialogFragment"));

        menu(R.id.shared_content);
        MainFragment main = (MainFragment) chat.getParentFragment();
        // Shared content switches MainFragment to page 1 and shows the hub, hiding the chat
        // instead of removing it.
        assertEquals(1, main.getSelectedPage());
        assertTrue(main.getChildFragmentManager().findFragmentByTag(HubFragment.TAG).isVisible());
        assertTrue(chat.isHidden());
    }

    @Test
    public void job33_marksReadPlaysTheSoundForNewMessagesAndBackCloses() throws Exception {
        message("m1", BOB, ME, "chat", "Are you there?", "");
        home = (controller = app.launch(null)).get();
        settle();
        String window = db.getMessage("m1").getWindowId();
        // The message stays unread after launch until its chat is opened, and opening it marks the
        // message read.
        assertEquals(1, db.getUnreadCount(window));
        open(0);
        assertEquals(0, db.getUnreadCount(window));

        int[] players = {0};
        // Counts every media player created from here on, which stands for each notification sound
        // that is played.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players[0]++);
        message("m2", BOB, ME, "chat", "Hello?", "");
        Bundle push = new Bundle();
        push.putString("type", "NewText");
        // A local broadcast shaped like a push message of type NewText makes the open chat fetch
        // m2 from the server. m2 then appears as a new bubble, and exactly one player is created
        // for it.
        LocalBroadcastManager.getInstance(home).sendBroadcast(
                new Intent(home.getString(R.string.gcm_broadcast_event_name)).putExtra("message", push));
        settle();
        assertEquals(Arrays.asList("Are you there?", "Hello?"), bodies());
        assertEquals(1, players[0]);

        Toolbar toolbar = toolbar();
        // The toolbar's ImageButton child is its navigation button. Clicking it closes the chat
        // and leaves the messaging list in the menu frame.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        settle();
        assertNull(shownChat());
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.menu_frame) instanceof MessagingFragment);
    }
}
