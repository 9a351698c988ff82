/*
 * Robolectric tests of the home activity's contact and profile screens, configured web links, iris
 * deep links, settings, expiry and own-number prompts, location checks, activity results and key
 * handling. Each test signs in through AppHarness. launch records every controller so that
 * tearDown can take them all through pause, stop and destroy, then stop the server and reset
 * contact display settings and night mode, which would otherwise carry over to later tests. The
 * location callback appends each event as text, so a test can compare the exact order of the
 * callbacks.
 */
package org.belrito.iris.activity;

import static org.junit.Assert.*;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.belrito.iris.util.PreferenceUtils.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.*;
import android.webkit.WebView;
import android.widget.*;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.umslibrary.model.RoomState;
import com.belrito.android.xsilibrary.XsiSession;
import com.belrito.android.xsilibrary.calls.CallTarget;
import com.cisco.webexcalling.R;

import org.belrito.iris.AppHarness;
import org.belrito.iris.adapters.MenuAdapter;
import org.belrito.iris.call.ActiveCallController;
import org.belrito.iris.datamodel.db.Contact;
import org.belrito.iris.datamodel.db.DatabaseHelper;
import org.belrito.iris.datamodel.db.RoomParticipant;
import org.belrito.iris.fragments.*;
import org.belrito.iris.http.ApiClient;
import org.belrito.iris.listeners.LocationCallback;
import org.belrito.iris.managers.BridgeUtils;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.LoginFlags;
import org.belrito.iris.voicemail.StatusFragment;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Jobs 21-25: contacts and profile, web and deep links, settings, location check, keys and results. */
@RunWith(RobolectricTestRunner.class)
public class ContactsLinksSettingsJobsTest {
    /**
     * Every controller launched in the test, torn down together afterwards.
     */
    private final List<ActivityController<HomeScreenActivity>> launched = new ArrayList<>();
    /**
     * Location callback events in arrival order, such as "enabled true" or "rejected".
     */
    private final List<String> location = new ArrayList<>();
    private final LocationCallback callback = new LocationCallback() {
        public void onLocationSettingsChecked(boolean on) {
            location.add("checked " + on);
        }

        public void onLocationEnabled(boolean on) {
            location.add("enabled " + on);
        }

        public void onLocationRejected() {
            location.add("rejected");
        }
    };
    private AppHarness app;
    private ActivityController<HomeScreenActivity> controller;
    private HomeScreenActivity home;

    @Before
    public void setUp() throws Exception {
        // The fast-login flag and the user profile are cleared so that each launch signs in and
        // loads the profile afresh.
        LoginFlags.fastLoginStarted.set(false);
        BridgeUtils.getInstance().setUserProfile(null);
        app = new AppHarness();
        app.storeAccount();
    }

    @After
    public void tearDown() {
        launched.forEach(c -> c.pause().stop().destroy());
        app.stop();
        AppUtils.resetContactDisplaySettings();
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    @Test
    public void contactOpensItsDetailsOwnContactTheProfile() {
        saveContact("bob@example.com", "Bob Baker", "5550142", null);
        // A group contact whose single participant is the first contact; opening the group lists
        // that member by name.
        saveContact("team@example.com", "Team", null, new RoomParticipant("team@example.com", "bob@example.com", 1));
        launch(null);
        deepLink("groups");
        tap(content().getView(), "Team");
        assertTrue(content() instanceof GroupMemberFragment);
        tap(content().getView(), "Bob Baker");
        // Contact details open in a dialog, so the tap targets that dialog's window rather than
        // the content frame.
        View detail = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        tap(detail, "Work: 5550142");
        // Tapping the work-number line places a voice call to that number.
        assertTrue(lastCall().startsWith("place 5550142 type=1"));

        // An upper-cased copy of the user's own id still opens the user's own profile, so the
        // lookup ignores case.
        home.openContact(contactBundle("ALICE@example.com", false));
        AppHarness.idle();
        assertTrue(content() instanceof UserProfileFragment);
        assertNotNull(find(content().getView(), "Alice Archer"));

        // With contentView true, the contact is shown inside a CommonDialogFragment, whose own
        // content_frame holds the profile.
        home.openContact(contactBundle("bob@example.com", true));
        AppHarness.idle();
        Fragment profile = byTag("CommonDialogFragment").getChildFragmentManager().findFragmentById(R.id.content_frame);
        assertNotNull(find(profile.getView(), "5550142"));

        // An id that is not a cached jid, here 42, is treated as a phone-book contact and flagged
        // nativeContact in the dialog's arguments.
        home.openContactDelayed(contactBundle("42", false));
        AppHarness.idle();
        assertTrue(byTag("ContactDetailDialogFragment").getArguments().getBoolean("nativeContact"));
    }

    @Test
    public void contactDisplaySettingsOrderTheNames() {
        saveContact("bob@example.com", "Bob Baker", null, null);
        saveContact("ann@example.com", "Ann Zimmer", null, null);
        // With sort settings on, last name first and sorting by last name, the header shows "Last,
        // First" with initials from both names, and the directory's first row is the last name
        // that sorts first.
        putBoolean("contactDisplaySortSettings", true);
        putBoolean("displayFirstNameFirst", false);
        putBoolean("sortByFirstName", false);
        launch(null);
        assertEquals("Archer, Alice", headerText(R.id.profile_name));
        assertEquals("AA", headerText(R.id.profile_avatar));
        deepLink("directory");
        assertEquals("Baker, Bob", firstRow());

        // With the sort setting off, reloading the display settings, the avatar and the list
        // restores first-name-first display and first-name order, so the other contact becomes the
        // first row.
        putBoolean("contactDisplaySortSettings", false);
        home.loadContactDisplaySettings();
        home.loadUserAvatar();
        assertEquals("Alice Archer", headerText(R.id.profile_name));
        ((SwitchableListFragment) content()).reload();
        assertEquals("Ann Zimmer", firstRow());
    }

    @Test
    public void contactsProviderChangeRefreshesContactsOnlyWithPermission() throws Exception {
        launch(null);
        // Without READ_CONTACTS, no observer is registered on the contacts provider.
        assertTrue(contactObservers().isEmpty());

        shadowOf(getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        launch(null);
        app.http("PUT", "presence/carol@example.com", "{show:'away',status:'At lunch'}");
        // Firing the registered observers as a provider change would makes the app fetch presence
        // again, which the server has just changed.
        for (ContentObserver observer : contactObservers()) {
            observer.dispatchChange(false, ContactsContract.AUTHORITY_URI);
        }
        AppHarness.idle();
        assertEquals("At lunch", DatabaseHelper.getInstance(home).getContact("carol@example.com").getPresenceInfo().getStatusText());
    }

    @Test
    public void configuredLinksOpenWithTheUsersValuesInTheBrowserOrTheLinkView() throws Exception {
        // The first link has encode set, so the user's values are URL-encoded into the
        // placeholders: the user id's @ becomes %40, %(Language) becomes en and %(OptionalBWToken)
        // becomes 0 with no token stored, while the literal %20 stays. The second link's target
        // main opens it inside the app's web view under its ref, unencoded.
        putLinks("{name:'Portal',url:'https://portal.example.com/u?id=%(BWUserID)&n=%(FirstName)%20%(lastname)&l=%(Language)&t=%(OptionalBWToken)',enabled:true,encode:true},"
                + "{name:'Hub',url:'https://hub.example.com/?jid=%(JID)',target:'main',ref:'hub',enabled:true}");
        launch(null);
        menuTap(1018);
        Intent browser = shadowOf(getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://portal.example.com/u?id=alice%40example.com&n=Alice%20Archer&l=en&t=0", browser.getDataString());

        deepLink("weblink?ref=hub");
        WebView web = byTag(WebLinkFragment.TAG).getView().findViewById(R.id.web_view);
        assertEquals("https://hub.example.com/?jid=alice@example.com", shadowOf(web).getLastLoadedUrl());
        // The close link removes the web link fragment.
        deepLink("close");
        assertNull(byTag(WebLinkFragment.TAG));
    }

    @Test
    public void tokenLinkWaitsForOneLoginTokenFetch() throws Exception {
        // With a token stored, opening the link costs exactly one more login request, and the
        // token appears in the URL but never in the log.
        putLinks("{name:'Portal',url:'https://portal.example.com/?token=%(OptionalBWToken)',target:'ext',ref:'portal',enabled:true}");
        putString(KEY_TOKEN, "tok123");
        launch(null);
        int logins = XsiSession.getLoginRequests().size();
        // The start-up token wait ended with the sign-in, so the link fetches its token at once.
        deepLink("weblink?ref=portal");
        assertEquals("https://portal.example.com/?token=tok123", shadowOf(getApplication()).getNextStartedActivity().getDataString());
        assertEquals(logins + 1, XsiSession.getLoginRequests().size());
        assertTrue(ShadowLog.getLogs().stream().noneMatch(log -> log.msg.contains("tok123")));
    }

    @Test
    public void deepLinksOpenTheirScreens() {
        saveContact("room-alice@example.com", null, null, new RoomParticipant("room-alice@example.com", "5550199", 3));
        DatabaseHelper.getInstance(getApplication()).saveRoom(new RoomState("room-alice@example.com", "alice@example.com", 1, null, true));
        launch(null);
        // Each link name maps to its screen, and an unknown name falls back to the about screen.
        Object[][] screens = {{"favorites", FavoritesFragment.class}, {"groups", GroupsFragment.class},
                {"callhistory", RecentCallsFragment.class}, {"voicemail", StatusFragment.class},
                {"directory", ContactDetailsFragment.class}, {"profile", UserProfileFragment.class},
                {"about", AboutFragment.class}, {"unknown", AboutFragment.class}};
        for (Object[] screen : screens) {
            deepLink((String) screen[0]);
            assertEquals((String) screen[0], screen[1], content().getClass());
        }
        // The messages link empties the content frame and shows messaging in the menu frame.
        deepLink("messages");
        assertNull(content());
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.menu_frame) instanceof MessagingFragment);

        // The callroom link asks for a call type for the room cached above and dials its
        // participant's number.
        deepLink("callroom");
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text(R.string.voice_call));
        assertTrue(lastCall().startsWith("place 5550199 type=1"));
    }

    @Test
    public void settingsApplyTheAppearanceAndStoreOnlyAConfirmedPassword() {
        launch(null);
        menuTap(1015);
        // The dark appearance stores mode 2, switches AppCompat to night mode and sets the
        // dark-mode flag.
        tap(content().getView(), text(R.string.appearance));
        tap(content().getView(), text(R.string.appearance_dark));
        assertEquals(2, getInt("key_appearance_mode", 0));
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        assertTrue(getBoolean("key_dark_mode", false));

        // Changing the night mode recreates the activity, so the controller's current instance is
        // fetched again.
        home = controller.get();
        menuTap(1015);
        tap(content().getView(), text(R.string.update_password));
        // Rows 1 and 2 of the settings list are the new password and its confirmation. Differing
        // entries show a toast and leave the stored password unchanged.
        ViewGroup rows = content().getView().findViewById(R.id.settings_list);
        ((EditText) rows.getChildAt(1)).setText("n3w");
        ((EditText) rows.getChildAt(2)).setText("new");
        tap(content().getView(), text(R.string.save));
        assertEquals(text(R.string.passwords_differ), ShadowToast.getTextOfLatestToast());
        assertEquals("secret", getString(KEY_PASSWORD, null));
        ((EditText) rows.getChildAt(2)).setText("n3w");
        tap(content().getView(), text(R.string.save));
        assertEquals("n3w", getString(KEY_PASSWORD, null));
    }

    @Test
    public void expiryWarningsShowWhenTheAppComesBack() {
        putString("password_expires_days", "3");
        // Expiry is in seconds since the epoch. Thirty hours ahead is expected to show as 1 in the
        // token warning, and the password warning shows 3 days.
        putLong(KEY_TOKEN_EXPIRY, System.currentTimeMillis() / 1000 + 30 * 3600);
        launch(null);
        backToForeground();
        assertTrue(dialogShown(text(R.string.password_expiry_message, 3L)));
        assertTrue(dialogShown(text(R.string.token_expiry_message, 1)));

        ShadowDialog.reset();
        // After the dialogs are cleared, coming back a second time does not repeat the password
        // warning.
        backToForeground();
        assertFalse(dialogShown(text(R.string.password_expiry_message, 3L)));

        // Zero days left, with the profile loaded again, sends the user to the password update
        // screen on the next return.
        putString("password_expires_days", "0");
        BridgeUtils.getInstance().setUserProfile(null);
        home.loadUserAvatar();
        AppHarness.idle();
        backToForeground();
        assertTrue(content() instanceof UpdatePasswordFragment);
    }

    @Test
    public void ownNumberIsPromptedUnlessSkippedAndAutoConfigured() {
        // This config makes start-up prompt for the user's own number. Saving it stores it, hands
        // it to call settings and registers for updates with it.
        putString(ApiClient.CONFIG, "{phoneNumberEnabled:true}");
        launch(null);
        View prompt = byTag("PhoneNumberFragment").getView();
        ((EditText) prompt.findViewById(R.id.phone_number_field)).setText("5550100");
        prompt.findViewById(R.id.phone_number_save).performClick();
        assertEquals("5550100", getOwnPhoneNumber(null));
        assertEquals("5550100", CallSettings.getInstance().getOwnPhoneNumber());
        assertTrue(CallController.getInstance().getRequests().contains("register-updates 5550100"));

        // A prompt marked as skipped is not shown on the next launch.
        putString("own_phone_number", null);
        putBoolean("phone_number_skipped", true);
        launch(null);
        assertNull(byTag("PhoneNumberFragment"));

        putString("own_phone_number", "5550123");
        // A login launch with the auto-config extra takes the stored number into call settings and
        // registers it.
        launch(new Intent(Intent.ACTION_MAIN).putExtra("launch_login", true).putExtra("launch_bwks", "auto_config_bwks_number"));
        assertEquals("5550123", CallSettings.getInstance().getOwnPhoneNumber());
        assertTrue(CallController.getInstance().getRequests().contains("register-updates 5550123"));
    }

    @Test
    public void notificationOpensCallControlSettingsOnce() throws Exception {
        // An unread message gives the messaging list a row to tap at the end of the test.
        app.http("POST", "messages", "{message:{msgId:'n1',from:'bob@example.com',to:'alice@example.com',type:'chat',body:'Ping'}}");
        launch(null);
        controller.newIntent(new Intent("notification_settings"));
        AppHarness.idle();
        assertTrue(content() instanceof CallControlSettingsFragment);
        int entries = home.getSupportFragmentManager().getBackStackEntryCount();
        // The widget's settings action, arriving while that screen is already open, adds no
        // back-stack entry.
        controller.newIntent(new Intent("widget_settings"));
        AppHarness.idle();
        assertEquals(entries, home.getSupportFragmentManager().getBackStackEntryCount());
        // Tapping the notification entry turns that preference off from its default of true.
        tap(content().getView(), text(R.string.call_control_notification));
        assertFalse(getBoolean("call_control_notification", true));
        // Tapping the unread row for the message leaves settings for the main screen.
        tap(home.getSupportFragmentManager().findFragmentById(R.id.menu_frame).getView(), text(R.string.unread_line, 1, "Ping"));
        AppHarness.idle();
        assertTrue(content() instanceof MainFragment);
    }

    @Test
    public void locationCheckWithoutPlayServicesShowsTheirError() {
        launch(null);
        home.requestLocation(callback);
        // Without permission, the first request only asks for fine location and stops there.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(home).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        home.requestLocation(callback);
        AppHarness.idle();
        // With permission granted, the check ends in an error dialog about the missing services,
        // and no callback fires.
        assertTrue(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), null).getText().toString().contains("Google Play services"));
        assertTrue(location.isEmpty());
    }

    @Test
    public void activityResultsReachTheirRequesters() {
        shadowOf(getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        launch(null);
        home.requestLocation(callback);
        // Results with request code 10010 go to the location requester: OK reports enabled true
        // and cancel reports rejected, in that order.
        home.onActivityResult(10010, Activity.RESULT_OK, null);
        home.onActivityResult(10010, Activity.RESULT_CANCELED, null);
        assertEquals("[enabled true, rejected]", location.toString());

        // A call is placed first, so the result sent back from the screen opened by the more
        // button, carrying id 1012, is expected to open the call view.
        CallController.getInstance().placeCall(new CallTarget(), 1);
        home.findViewById(R.id.more).performClick();
        Intent notifications = shadowOf(home).getNextStartedActivityForResult().intent;
        shadowOf(home).receiveResult(notifications, Activity.RESULT_OK, new Intent().putExtra("id", 1012));
        AppHarness.idle();
        assertTrue(ActiveCallController.getInstance().isCallViewShown());
        // The call is ended here so that it does not carry over to later tests.
        CallController.getInstance().endCall(CallController.getInstance().getActiveCall());
    }

    @Test
    public void copyShowsAToastAndTheMenuKeyOpensTheOverflow() {
        launch(null);
        ((ClipboardManager) home.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("l", "x"));
        AppHarness.idle();
        assertEquals(text(R.string.content_copied), ShadowToast.getTextOfLatestToast());

        Toolbar toolbar = home.findViewById(R.id.content_tool_bar);
        // Making one toolbar item visible gives the overflow something to show; menu key down and
        // up must both be consumed and must open it.
        toolbar.getMenu().findItem(R.id.delete_chat).setVisible(true);
        assertTrue(home.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));
        assertTrue(home.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU)));
        AppHarness.idle();
        assertTrue(toolbar.isOverflowMenuShowing());
    }

    private void launch(Intent intent) {
        controller = app.launch(intent);
        launched.add(controller);
        home = controller.get();
    }

    private void deepLink(String link) {
        // Deep links use the iris scheme with the screen name as the host, plus query parameters
        // where needed.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("iris://" + link)));
        AppHarness.idle();
    }

    private void backToForeground() {
        // Pause and stop, then restart and resume, is the lifecycle path of leaving the app and
        // coming back to it.
        controller.pause().stop();
        controller.restart().resume();
        AppHarness.idle();
    }

    private Fragment content() {
        return home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private String text(int id, Object... args) {
        return home.getString(id, args);
    }

    private Fragment byTag(String tag) {
        return home.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private View menuRow(int position) {
        RecyclerView menu = home.findViewById(R.id.RecyclerView);
        // Measuring and laying out into a 1000 by 5000 box binds enough rows to reach the wanted
        // position without scrolling.
        menu.measure(0, 0);
        menu.layout(0, 0, 1000, 5000);
        return menu.findViewHolderForAdapterPosition(position).itemView;
    }

    private void menuTap(int menuId) {
        RecyclerView menu = home.findViewById(R.id.RecyclerView);
        menuRow(((MenuAdapter) menu.getAdapter()).getPositionForId(menuId)).performClick();
        AppHarness.idle();
    }

    private String firstRow() {
        RecyclerView list = content().getView().findViewById(R.id.list);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 5000);
        // The first non-empty text in the first laid-out row.
        return find(list.getChildAt(0), null).getText().toString();
    }

    private String headerText(int id) {
        // Row 0 of the side menu is the profile header.
        return ((TextView) menuRow(0).findViewById(id)).getText().toString();
    }

    private java.util.Collection<ContentObserver> contactObservers() {
        return shadowOf(getApplication().getContentResolver()).getContentObservers(ContactsContract.Contacts.CONTENT_URI);
    }

    private String lastCall() {
        List<String> requests = CallController.getInstance().getRequests();
        return requests.get(requests.size() - 1);
    }

    private boolean dialogShown(String text) {
        // Only dialogs still showing count, and each is searched by its exact text.
        return ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.isShowing() && find(d.getWindow().getDecorView(), text) != null);
    }

    private static void saveContact(String jid, String name, String number, RoomParticipant participant) {
        Contact contact = new Contact();
        contact.setJid(jid);
        contact.setContactId(jid);
        if (name != null) {
            // The name is split at spaces into a first name and, when present, the second word as
            // the last name.
            contact.setFirstName(name.split(" ")[0]);
            contact.setLastName(name.contains(" ") ? name.split(" ")[1] : null);
        }
        // Slot 2 holds the number, and it is set even when null.
        contact.setNumber(2, number);
        if (participant != null) {
            contact.setParticipants(Collections.singletonList(participant));
        }
        DatabaseHelper.getInstance(getApplication()).saveContact(contact);
    }

    private static Bundle contactBundle(String contactId, boolean contentView) {
        Bundle bundle = new Bundle();
        bundle.putString("contactId", contactId);
        bundle.putBoolean("contentView", contentView);
        return bundle;
    }

    private void putLinks(String links) throws Exception {
        // Links are written into the server config as one enabled direct link bean.
        app.http("PUT", "config", "{linkBean:{type:'direct',enabled:true,links:[" + links + "]}}");
    }


    /** Taps the list item or clickable view showing the text. */
    private static void tap(View root, String text) {
        View view = find(root, text);
        // Climbs until a clickable view or a direct child of an AdapterView is reached, because
        // list rows are clicked through their AdapterView so that the item listeners fire.
        while (!view.isClickable() && !(view.getParent() instanceof AdapterView)) {
            view = (View) view.getParent();
        }
        if (view.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view.getParent();
            int position = list.getPositionForView(view);
            list.performItemClick(view, position, list.getItemIdAtPosition(position));
        } else {
            view.performClick();
        }
        AppHarness.idle();
    }

    /** The first text view showing the text (any text when null). */
    private static TextView find(View view, String text) {
        // A null text matches any non-empty text view, which firstRow and the location dialog
        // check rely on.
        if (view instanceof TextView && (text == null ? ((TextView) view).length() > 0 : text.contentEquals(((TextView) view).getText()))) {
            return (TextView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
