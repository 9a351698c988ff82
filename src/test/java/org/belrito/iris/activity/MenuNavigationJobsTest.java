/*
 * Robolectric tests that drive HomeScreenActivity through its side menu, landing page, back
 * handling, toolbar, in-app notification panel and tablet layout. Each test gets a fresh
 * AppHarness with a stored account, may seed preferences or server config, and then calls launch()
 * to create the activity and settle the main looper. Interaction goes through small helpers. tap
 * finds a menu row by its title text and clicks it. landing and content read the fragments in
 * menu_frame and content_frame. settle, await and animate advance the paused main looper and the
 * harness so that posted work and drawer slides finish before each assertion. tearDown stops the
 * harness after every test.
 */
package org.belrito.iris.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.common.calls.controller.CallController;
import com.cisco.webexcalling.R;

import org.belrito.iris.AppHarness;
import org.belrito.iris.customviews.SlidingLayer;
import org.belrito.iris.datamodel.db.Contact;
import org.belrito.iris.datamodel.db.DatabaseHelper;
import org.belrito.iris.fragments.AboutFragment;
import org.belrito.iris.fragments.CallSettingsFragment;
import org.belrito.iris.fragments.ContactDetailsFragment;
import org.belrito.iris.fragments.DialPadFragment;
import org.belrito.iris.fragments.FavoritesFragment;
import org.belrito.iris.fragments.GroupsFragment;
import org.belrito.iris.fragments.MessagingFragment;
import org.belrito.iris.fragments.RecentCallsFragment;
import org.belrito.iris.fragments.SettingsFragment;
import org.belrito.iris.fragments.UserProfileFragment;
import org.belrito.iris.fragments.WebLinkFragment;
import org.belrito.iris.fragments.WebViewFragment;
import org.belrito.iris.http.ApiClient;
import org.belrito.iris.managers.NotificationManager;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.PreferenceUtils;
import org.belrito.iris.voicemail.StatusFragment;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Jobs 6–11: the side menu, the landing page, back, the toolbar, notifications, tablets. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1280dp")
public class MenuNavigationJobsTest {
    private AppHarness app;
    /**
     * Drives the activity lifecycle, which lets tests pause, save state, restart and change
     * configuration. It is only set once launch runs.
     */
    private ActivityController<HomeScreenActivity> controller;
    /**
     * The running activity. It is null until launch, so helpers that read views must not run
     * before it.
     */
    private HomeScreenActivity home;

    @Before
    public void setUp() throws Exception {
        app = new AppHarness();
        // Only the account is stored here; the activity is launched inside each test so that
        // preferences and server config can be seeded first.
        app.storeAccount();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    @Test
    public void menuRowsOpenTheirScreens() throws Exception {
        // This config makes recent calls the landing page and adds one enabled direct link named
        // Portal, which later appears as its own menu row.
        serverConfig("{deploymentModel:{targetType:'RECENT_CALLS'},linkBean:{type:'direct',enabled:true,"
                + "links:[{name:'Portal',url:'https://portal.example/',target:'main',enabled:true}]}}");
        launch();
        assertTrue(landing() instanceof RecentCallsFragment);
        // With recent calls already shown as the landing page, the test expects no separate Call
        // history row.
        assertFalse(rowTitles().contains("Call history"));
        // Each pair holds a row title and the fragment class expected in content_frame after
        // tapping that row; the title is also the assertion message.
        Object[][] screens = {{"Messages", MessagingFragment.class}, {"Favorites", FavoritesFragment.class},
                {"Groups", GroupsFragment.class}, {"Directory", ContactDetailsFragment.class},
                {"Dial pad", DialPadFragment.class}, {"Voicemail", StatusFragment.class},
                {"Call settings", CallSettingsFragment.class}, {"Settings", SettingsFragment.class},
                {"About", AboutFragment.class}};
        for (Object[] screen : screens) {
            tap((String) screen[0]);
            assertEquals((String) screen[0], screen[1], content().getClass());
        }
        // Once the state is saved the manager refuses the back-stack trim; the row still opens.
        controller.pause().saveInstanceState(new Bundle()).stop();
        tap("Favorites");
        // The earlier tap happened while the activity was stopped, so the test restarts and
        // settles it before checking that Favorites is showing.
        controller.restart().resume();
        settle();
        assertTrue(content() instanceof FavoritesFragment);
        tap("Help");
        // Help does not open a fragment; it starts another activity whose data string equals the
        // helpURL resource.
        assertEquals(home.getString(R.string.helpURL), shadowOf(home).getNextStartedActivity().getDataString());
        tap("Portal");
        // The configured link is looked up by WebLinkFragment.TAG rather than in content_frame.
        assertNotNull(home.getSupportFragmentManager().findFragmentByTag(WebLinkFragment.TAG));
        // The first menu child is clicked directly rather than through row(), and the test expects
        // it to open UserProfileFragment.
        menu().getChildAt(0).performClick();
        settle();
        assertTrue(content() instanceof UserProfileFragment);
    }

    @Test
    public void menuIsFilteredByFeaturesConfigAndLanding() throws Exception {
        // Three features are turned off through preferences and the dial pad through server
        // config, all before launch, so the menu is built with them already applied.
        PreferenceUtils.putBoolean("contacts_grouping_enabled", false);
        PreferenceUtils.putBoolean("voicemail_enabled", false);
        PreferenceUtils.putBoolean("call_history_enabled", false);
        serverConfig("{dialpadDisplayEnabled:false}");
        launch();
        List<String> rows = rowTitles();
        assertTrue(rows.containsAll(List.of("Directory", "Use VoIP", "Call settings", "Settings")));
        for (String gone : new String[]{"Messages", "Favorites", "Groups", "Dial pad", "Call history", "Voicemail"}) {
            assertFalse(gone, rows.contains(gone));
        }
    }

    @Test
    public void voipRowSetsTheOutgoingCallOption() throws Exception {
        // Option 1 is set before launch. Tapping the Use VoIP row should change it to 3 and check
        // the switch, and clicking the switch again should restore 1.
        AppUtils.setOutgoingCallOption(1);
        serverConfig("{}");
        launch();
        tap("Use VoIP");
        assertEquals(3, CallSettings.getInstance().getOutgoingCallOption());
        assertTrue(((CompoundButton) row("Use VoIP").findViewById(R.id.slideswitch)).isChecked());
        row("Use VoIP").findViewById(R.id.slideswitch).performClick();
        settle();
        assertEquals(1, CallSettings.getInstance().getOutgoingCallOption());
        assertFalse(((CompoundButton) row("Use VoIP").findViewById(R.id.slideswitch)).isChecked());
    }

    @Test
    public void dndBroadcastShowsTheSubtitle() throws Exception {
        launch();
        // The subtitle is looked up again after each broadcast because the adapter may rebind or
        // replace row views.
        TextView subtitle = row("Call settings").findViewById(R.id.menu_subtitle);
        assertEquals(View.GONE, subtitle.getVisibility());
        dnd(true);
        subtitle = row("Call settings").findViewById(R.id.menu_subtitle);
        assertEquals(home.getString(R.string.dnd_enabled), subtitle.getText().toString());
        assertEquals(View.VISIBLE, subtitle.getVisibility());
        dnd(false);
        assertEquals(View.GONE, row("Call settings").findViewById(R.id.menu_subtitle).getVisibility());
    }

    @Test
    public void landingPageFollowsTheServerConfigAndTheRootListRefreshes() throws Exception {
        launch();
        assertTrue(landing() instanceof MessagingFragment);
        // An unread chat message is posted to the harness server. After visiting Directory and
        // pressing back, the landing list should show one unread line with this body.
        app.http("POST", "messages", "{message:{from:'bob@example.com',to:'alice@example.com',body:'Lunch?',type:'chat'}}");
        tap("Directory");
        home.onBackPressed();
        settle();
        // The list refresh does not finish within a single settle, so await polls for the text.
        await(() -> listTexts(landing()).contains(home.getString(R.string.unread_line, 1, "Lunch?")));

        // Only the server config changes here. The test expects the landing page to switch to the
        // dial pad once the drawer is opened, without a relaunch.
        app.http("PUT", "config", "{deploymentModel:{targetType:'DIAL_PAD'}}");
        openDrawer();
        await(() -> landing() instanceof DialPadFragment);
        animate();
        // With no content screen open, back is expected to leave the dial pad in place as the
        // landing page.
        home.onBackPressed();
        settle();
        assertTrue(landing() instanceof DialPadFragment);

        app.http("PUT", "config", "{deploymentModel:{targetType:'WEB_VIEW',landingPageLink:{url:'https://start.example/'}}}");
        openDrawer();
        await(() -> landing() instanceof WebViewFragment);
        // The web view should load exactly the landingPageLink url from the config.
        WebView web = landing().getView().findViewById(R.id.web_view);
        assertEquals("https://start.example/", shadowOf(web).getLastLoadedUrl());
        home.onBackPressed();
        animate();
        // Two history entries let the web view go back. Back is then expected to call goBack once
        // and keep WebViewFragment as the landing page.
        shadowOf(web).pushEntryToHistory("https://start.example/");
        shadowOf(web).pushEntryToHistory("https://start.example/next");
        home.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertTrue(landing() instanceof WebViewFragment);
    }

    @Test
    public void backClosesDrawerThenSearchThenScreenAndSearchFiltersTheList() throws Exception {
        // Two contacts are written straight to the database before launch, and the test expects
        // them as the first two texts of the Directory list.
        for (String[] name : new String[][]{{"Bob", "Baker"}, {"Carol", "Cole"}}) {
            Contact contact = new Contact();
            contact.setJid(name[0].toLowerCase() + "@example.com");
            contact.setFirstName(name[0]);
            contact.setLastName(name[1]);
            DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).saveContact(contact);
        }
        launch();
        DrawerLayout drawer = home.findViewById(R.id.DrawerLayout);
        openDrawer();
        // Back handles layers in a fixed order. It first closes the drawer, then collapses search,
        // then pops the content screen.
        home.onBackPressed();
        animate();
        assertFalse(drawer.isDrawerOpen(Gravity.START));

        tap("Directory");
        assertEquals(List.of("Bob Baker", "Carol Cole"), listTexts(content()).subList(0, 2));
        android.view.MenuItem search = ((Toolbar) home.findViewById(R.id.content_tool_bar)).getMenu().findItem(R.id.action_search);
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("car", false);
        settle();
        assertFalse(listTexts(content()).contains("Bob Baker"));
        assertTrue(listTexts(content()).contains("Carol Cole"));
        home.onBackPressed();
        assertFalse(search.isActionViewExpanded());
        assertTrue(content() instanceof ContactDetailsFragment);
        home.onBackPressed();
        settle();
        assertNull(content());
        tap("About");
        home.onBackPressed();
        settle();
        assertNull(content());
        // Without a server config the landing page is expected to be Messages, and popping About
        // leaves it in place.
        assertTrue(landing() instanceof MessagingFragment);
    }

    @Test
    public void toolbarShowsTitlesAndTheCallInProgress() throws Exception {
        launch();
        assertEquals("Messages", title(R.id.menu_tool_bar));
        // The request count is taken before dialing so that the later indexes point at this test's
        // place and end requests.
        int requests = CallController.getInstance().getRequests().size();
        tap("Dial pad");
        assertEquals("Dial pad", title(R.id.content_tool_bar));
        android.view.Menu menu = ((Toolbar) home.findViewById(R.id.content_tool_bar)).getMenu();
        // On the dial pad screen only the search item of the content toolbar should be visible;
        // every other item must be hidden.
        for (int i = 0; i < menu.size(); i++) {
            assertEquals(menu.getItem(i).getTitle().toString(), menu.getItem(i).getItemId() == R.id.action_search, menu.getItem(i).isVisible());
        }
        assertEquals(View.VISIBLE, home.findViewById(R.id.content_tool_bar).getVisibility());
        View pad = content().getView();
        ((TextView) pad.findViewById(R.id.dial_number)).setText("5550100");
        pad.findViewById(R.id.dial_call).performClick();
        settle();
        assertTrue(CallController.getInstance().getRequests().get(requests).startsWith("place 5550100"));
        View bar = home.findViewById(R.id.call_progress_bar);
        // The call progress bar stays hidden while the dial pad is open. It should appear, showing
        // the number, once back returns to the landing page.
        assertEquals(View.GONE, bar.getVisibility());
        home.onBackPressed();
        settle();
        assertNull(content());
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals("5550100", ((TextView) bar.findViewById(R.id.callProgressText)).getText().toString());
        // Clicking the bar is expected to issue an end request for the same number and hide the
        // bar.
        bar.performClick();
        assertTrue(CallController.getInstance().getRequests().get(requests + 1).startsWith("end 5550100"));
        assertEquals(View.GONE, bar.getVisibility());
    }

    @Test
    public void dndShowsAnInAppNotificationInThePanel() throws Exception {
        launch();
        // The original navigation icon is kept so the test can later assert that this same
        // instance comes back.
        Object menuIcon = ((Toolbar) home.findViewById(R.id.menu_tool_bar)).getNavigationIcon();
        tap("Call settings");
        clickText(content().getView(), home.getString(R.string.call_forwarding));
        settle();
        // findSwitch searches depth first and takes the first switch on the call forwarding screen
        // as the do-not-disturb toggle.
        CompoundButton dnd = findSwitch(content().getView());
        dnd.performClick();
        settle();
        SlidingLayer panel = home.findViewById(R.id.slidingLayer);
        assertTrue(panel.isOpened());
        assertEquals(home.getString(R.string.dnd_enabled), ((TextView) home.findViewById(R.id.notification)).getText().toString());
        assertEquals("1 notifications", ((TextView) home.findViewById(R.id.notificationCount)).getText().toString());
        // With one notification the panel shows its text and a count of 1, and the cancel view
        // stays hidden.
        assertEquals(View.GONE, home.findViewById(R.id.cancel).getVisibility());
        // More is expected to start SystemNotificationsActivity for a result and close the panel.
        home.findViewById(R.id.more).performClick();
        assertEquals(SystemNotificationsActivity.class.getName(),
                shadowOf(home).getNextStartedActivityForResult().intent.getComponent().getClassName());
        assertFalse(panel.isOpened());
        home.onBackPressed();
        home.onBackPressed();
        settle();
        assertNull(content());
        // While the notification is active, the menu icon is expected to be a LayerDrawable with
        // four layers.
        assertEquals(4, ((LayerDrawable) ((Toolbar) home.findViewById(R.id.menu_tool_bar)).getNavigationIcon()).getNumberOfLayers());
        // Cancelling by the menu_call_type_id integer should bring back the original icon
        // instance.
        NotificationManager.getInstance().cancel(home.getResources().getInteger(R.integer.menu_call_type_id));
        settle();
        assertSame(menuIcon, ((Toolbar) home.findViewById(R.id.menu_tool_bar)).getNavigationIcon());
    }

    @Test
    @Config(qualifiers = "sw600dp-w1024dp-h768dp-land")
    public void tabletOpensScreensInTheCommonDialogAndKeepsThemOnRotation() throws Exception {
        // The preference is set to false before launch.
        PreferenceUtils.putBoolean("service_notification_allowed", false);
        launch();
        Fragment messages = landing();
        tap("Directory");
        // On a tablet Directory opens inside the common dialog's child fragment manager rather
        // than in the activity's content_frame.
        assertTrue(dialogContent() instanceof ContactDetailsFragment);
        tap("About");
        assertTrue(content() instanceof AboutFragment);
        tap("Voicemail");
        assertTrue(content() instanceof StatusFragment);

        View oldFrame = home.findViewById(R.id.menu_frame);
        // Switching the qualifiers and then sending a configuration change rebuilds the layout in
        // portrait.
        RuntimeEnvironment.setQualifiers("sw600dp-w768dp-h1024dp-port");
        controller.configurationChange(new Configuration(home.getResources().getConfiguration()));
        settle();
        // The same landing fragment instance survives and is attached to the new menu_frame view,
        // while the content screen stays StatusFragment.
        assertSame(messages, landing());
        assertFalse(oldFrame == home.findViewById(R.id.menu_frame));
        assertSame(home.findViewById(R.id.menu_frame), messages.getView().getParent());
        assertTrue(content() instanceof StatusFragment);
    }

    private void launch() {
        // home is read from the controller after launch, and settle lets start-up work posted to
        // the looper finish.
        controller = app.launch(null);
        home = controller.get();
        settle();
    }

    private void settle() {
        // On the paused looper, idleFor runs every task due within two seconds of simulated time.
        // After that, AppHarness.idle runs the harness's own pending work.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        AppHarness.idle();
    }

    private void await(BooleanSupplier condition) {
        // The loop runs at most 40 rounds, which is up to 80 simulated seconds. The final assert
        // fails the test if the condition never became true.
        for (int i = 0; i < 40 && !condition.getAsBoolean(); i++) {
            settle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Puts the deployment config on the server and lets the app fetch it, as a past session did. */
    private void serverConfig(String json) throws Exception {
        // The config is stored on the harness server. The client is then reinitialized and
        // refreshed, and the helper waits until the config details are loaded, so it must run
        // before launch if the menu depends on them.
        app.http("PUT", "config", json);
        ApiClient.getInstance().reinitialize();
        ApiClient.getInstance().refresh();
        await(() -> AppUtils.getConfigDetails() != null);
    }


    private void dnd(boolean on) {
        // The action is the call_fwd_donotdisturb string resource, and the on/off state goes in
        // the donotdisturb_value extra.
        LocalBroadcastManager.getInstance(home).sendBroadcast(
                new Intent(home.getString(R.string.call_fwd_donotdisturb)).putExtra("donotdisturb_value", on));
        settle();
    }

    private void openDrawer() {
        ((DrawerLayout) home.findViewById(R.id.DrawerLayout)).openDrawer(Gravity.START);
        animate();
        settle();
    }

    /** Runs the drawer's slide: frames are drawn while the clock moves on. */
    private void animate() {
        // The 10 by 10 bitmap only serves as a drawing target. Twenty steps of 50 ms move the
        // clock one second, drawing a frame at each step.
        Canvas canvas = new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            home.getWindow().getDecorView().draw(canvas);
        }
    }

    private RecyclerView menu() {
        return home.findViewById(R.id.RecyclerView);
    }

    /**
     * Only the row views currently laid out are read, and children with no menu_title view are
     * skipped.
     */
    private List<String> rowTitles() {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu().getChildCount(); i++) {
            TextView title = menu().getChildAt(i).findViewById(R.id.menu_title);
            if (title != null) {
                titles.add(title.getText().toString());
            }
        }
        return titles;
    }

    /**
     * contentEquals compares the row text as a CharSequence. A missing title fails the test with
     * an AssertionError naming that title.
     */
    private View row(String title) {
        for (int i = 0; i < menu().getChildCount(); i++) {
            TextView text = menu().getChildAt(i).findViewById(R.id.menu_title);
            if (text != null && title.contentEquals(text.getText())) {
                return menu().getChildAt(i);
            }
        }
        throw new AssertionError("no menu row " + title);
    }

    private void tap(String title) {
        row(title).performClick();
        settle();
    }

    /**
     * This is the fragment in menu_frame, or null when none is attached.
     */
    private Fragment landing() {
        return home.getSupportFragmentManager().findFragmentById(R.id.menu_frame);
    }

    private Fragment content() {
        return home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /**
     * Tablet screens sit in the content_frame of the common dialog's child manager, not in the
     * activity's own manager.
     */
    private Fragment dialogContent() {
        return home.getCommonDialogChildManager().findFragmentById(R.id.content_frame);
    }

    private String title(int toolbarId) {
        return ((TextView) home.findViewById(toolbarId).findViewById(R.id.toolbar_title)).getText().toString();
    }

    /**
     * Texts are collected depth first in layout order. Only the visibility of each TextView itself
     * is checked, not that of its parents.
     */
    private static List<String> listTexts(Fragment fragment) {
        List<String> texts = new ArrayList<>();
        collect(fragment.getView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    private static void clickText(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // The first view whose text matches is clicked; no match throws IndexOutOfBoundsException.
        found.get(0).performClick();
    }

    /**
     * The search goes depth first and returns the first CompoundButton found, or null when the
     * tree has none.
     */
    private static CompoundButton findSwitch(View view) {
        if (view instanceof CompoundButton) {
            return (CompoundButton) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                CompoundButton found = findSwitch(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
