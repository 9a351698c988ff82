package org.belrito.iris.activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.belrito.android.common.activity.ActivityCallbacks;
import com.belrito.android.logging.Logger;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.umslibrary.model.DeploymentModel;
import com.belrito.android.umslibrary.model.LinkBean;
import com.belrito.android.xsilibrary.calls.CallTarget;
import com.cisco.webexcalling.R;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.belrito.iris.adapters.MenuAdapter;
import org.belrito.iris.analytics.Analytics;
import org.belrito.iris.app.IrisApp;
import org.belrito.iris.datamodel.MenuItemModel;
import org.belrito.iris.fragments.AboutFragment;
import org.belrito.iris.fragments.CallForwardFragment;
import org.belrito.iris.fragments.FavoritesFragment;
import org.belrito.iris.fragments.GroupsFragment;
import org.belrito.iris.fragments.MessagingFragment;
import org.belrito.iris.fragments.PersonalAssistantFragment;
import org.belrito.iris.fragments.SettingsFragment;
import org.belrito.iris.fragments.SplitViewFragment;
import org.belrito.iris.fragments.UpdatePasswordFragment;
import org.belrito.iris.fragments.SupportLinksFragment;
import org.belrito.iris.fragments.CallSettingsFragment;
import org.belrito.iris.fragments.DialPadFragment;
import org.belrito.iris.fragments.ContactDetailsFragment;
import org.belrito.iris.fragments.RecentCallsFragment;
import org.belrito.iris.listeners.LocationCallback;
import org.belrito.iris.listeners.ActivityListener;
import org.belrito.iris.managers.CallManager;
import org.belrito.iris.managers.ContactDirectory;
import org.belrito.iris.managers.FeatureGate;
import org.belrito.iris.managers.RoomManager;
import org.belrito.iris.managers.SignOutManager;
import org.belrito.iris.settings.AppSettings;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.SessionRefresher;
import org.belrito.iris.voicemail.StatusFragment;

/**
 * Homescreen Activity for Iris App : Holds the menu items, slide menu and launches appropriate fragments
 */
public class HomeScreenActivity extends BaseActivity
                implements MenuItem.OnMenuItemClickListener, View.OnClickListener, View.OnLongClickListener, SearchView.OnQueryTextListener,
        ActivityCallbacks, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, MenuAdapter.SliderMenuListener,
        ActivityListener {

    private static final String LOG_TAG = "HomeScreenActivity";

    /**
     * Delay in milliseconds before deferredTask runs after a session refresh: 20000 ms is 20
     * seconds.
     */
    private static final long DELAYED_REFRESH_TIME = 20000;

    private Handler handler = new Handler();

    private ArrayList<MenuItemModel> menuItems;

    private List<BroadcastReceiver> receivers = new ArrayList<>();

    private RecyclerView menuRecyclerView;

    private SlideSwitchListener checkedChangeListener;

    private DrawerLayout drawerLayout;

    private Toolbar mainToolbar;

    private Toolbar secondaryToolbar;

    private TextView callRoomText;

    private MenuAdapter menuAdapter;

    /**
     * Set by signOut and read by isSigningOut and the back stack listener, which skips toolbar
     * updates while it is true.
     */
    private boolean isLinkLaunching;

    private LocationCallback callStateHolder;

    private String mToolbarTitle = null;

    private LinkedHashMap<Fragment, Fragment.SavedState> savedFragmentStates;

    MenuItem searchMenuItem;

    private BroadcastReceiver broadcastReceiver;

    private BroadcastReceiver gcmReceiver;

    private BroadcastReceiver presenceReceiver;

    private BroadcastReceiver callStateReceiver;

    private BroadcastReceiver callStateReceiver2;

    private Runnable deferredTask;

    public void showSplitView(Bundle bundle) {
        // The dialog is looked up by the same tag it is added under below, so the two strings must
        // stay equal.
        SplitViewFragment splitViewFragment = (SplitViewFragment) getSupportFragmentManager().findFragmentByTag("SplitViewFragment");
        // If the split view dialog is already on screen, only its arguments are updated, so a
        // second dialog is never stacked on top.
        if (splitViewFragment != null && splitViewFragment.getDialog() != null && splitViewFragment.getDialog().isShowing()) {
            splitViewFragment.updateArguments(bundle);
        } else {
            Logger.info(LOG_TAG, "Launching SplitViewFragment");
            SplitViewFragment dialogFragment = new SplitViewFragment();
            dialogFragment.setArguments(bundle);
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(dialogFragment, "SplitViewFragment");
            // Allowing state loss lets this run after onSaveInstanceState, but the dialog may then
            // be lost on recreation.
            ft.commitAllowingStateLoss();
        }
    }

    public void showCallHistory(Bundle args, FragmentManager fm) {

        // Any existing call history entry is popped first, so the addToBackStack below does not
        // stack a second entry with the same tag.
        popFragmentByTag(RecentCallsFragment.TAG);
        refreshAppState();
        FragmentManager fragmentManager;
        if (args == null) {
            args = new Bundle();
        }
        // On tablets, unless recent calls is the landing screen, call history opens in the common
        // dialog with fragmentId 2004. Callers that already set fragmentId skip this branch and
        // fall through to a normal transaction.
        if (getLandingTargetType() != DeploymentModel.TargetType.RECENT_CALLS && getResources().getBoolean(R.bool.isTablet) && args.getInt(
                "fragmentId", -1) == -1) {
            args.putInt("fragmentId", 2004);
            showCommonDialog(args);
            return;
        }
        // A null manager means the activity's own manager; a child manager places the fragment
        // inside its parent.
        if (fm == null) {
            fragmentManager = getSupportFragmentManager();
        } else {
            fragmentManager = fm;
        }
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        mToolbarTitle = "Conversation Summary";
        Analytics.getInstance().trackScreen(mToolbarTitle);
        int containerId;
        // When recent calls is the landing screen it lives in menu_frame without animation;
        // otherwise it slides into content_frame.
        if (getLandingTargetType() == DeploymentModel.TargetType.RECENT_CALLS) {
            refreshAppState();
            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_NONE);
            containerId = R.id.menu_frame;
        } else {
            fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
            containerId = R.id.content_frame;
        }
        Fragment recentCallsFragment = fragmentManager.findFragmentByTag(RecentCallsFragment.TAG);
        // A fragment found by tag is reused as is, so the new args are applied only when a fresh
        // fragment is created.
        if (recentCallsFragment == null) {
            Logger.debug(LOG_TAG, "CallsFragment not found");
            recentCallsFragment = new RecentCallsFragment();
            recentCallsFragment.setArguments(args);
        } else {
            Logger.debug(LOG_TAG, "CallsFragment found");
        }
        fragmentTransaction.addToBackStack(RecentCallsFragment.TAG);
        fragmentTransaction.replace(containerId, recentCallsFragment, RecentCallsFragment.TAG);
        fragmentTransaction.commitAllowingStateLoss();
        invalidateOptionsMenu();
    }

    public void openMenuDestination(int index, int menuId, FragmentManager childFragmentManager, View view) {
        String tag = null;
        Logger.info(LOG_TAG, "Launching Support Links fragment");
        FragmentManager fragmentManager;
        FragmentTransaction fragmentTrasnaction;
        if (childFragmentManager == null) {
            fragmentManager = getSupportFragmentManager();
            fragmentTrasnaction = fragmentManager.beginTransaction();
            fragmentTrasnaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
            // Unless a ContactDetailsFragment is in content_frame, the back stack is trimmed to 2
            // entries on tablets and 1 on phones, so menu jumps do not pile up history.
            if (!(getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof ContactDetailsFragment)) {
                int stackCount;
                if (AppUtils.isTablet()) {
                    stackCount = 2;
                } else {
                    stackCount = 1;
                }
                // Each pop runs immediately, so the count is current on every check.
                while (getSupportFragmentManager().getBackStackEntryCount() > stackCount) {
                    try {
                        getSupportFragmentManager().popBackStackImmediate();
                    } catch (IllegalStateException e) {
                    }
                }
            }
        } else {
            // With a child manager there is no trimming and no animation; the destination replaces
            // R.id.content_frame within that manager.
            fragmentManager = childFragmentManager;
            fragmentTrasnaction = fragmentManager.beginTransaction();
        }

        switch (menuId) {
            case 1001:

                Logger.info(LOG_TAG, "Launching Messages fragment");
                // Cases that return here skip the commit at the end, so the transaction begun
                // above is dropped. The back stack trimming has already happened.
                showDefaultFragment();
                return;

            case 1002:

                Logger.info(LOG_TAG, "Launching Call My Room fragment");
                CallTarget callTarget = ContactDirectory.getInstance().getMyRoomTarget();
                // If the call manager is ready for the room target, a context menu lets the user
                // choose how to call. Otherwise a call starts directly with type 1.
                if (CallManager.getInstance().isReadyFor(callTarget)) {
                    // The view is registered only while the menu opens, so it does not keep a
                    // context menu listener afterwards.
                    registerForContextMenu(view);
                    openContextMenu(view);
                    unregisterForContextMenu(view);
                } else {
                    CallManager.getInstance().startCall(this, callTarget, 1);
                }
                break;

            case 1005:

                Logger.info(LOG_TAG, "Launching Favories fragment");
                FavoritesFragment favoritesFragment = new FavoritesFragment();
                fragmentTrasnaction.replace(R.id.content_frame, favoritesFragment, FavoritesFragment.TAG);
                tag = favoritesFragment.TAG;
                updateAccessibility();
                break;

            case 1006:

                Logger.info(LOG_TAG, "Launching Groups fragment");
                GroupsFragment groupsFragment = new GroupsFragment();
                fragmentTrasnaction.replace(R.id.content_frame, groupsFragment, GroupsFragment.TAG);
                tag = groupsFragment.TAG;
                updateAccessibility();
                break;

            case 1007:

                Logger.info(LOG_TAG, "Launching Directory fragment");
                ContactDetailsFragment contactsFragment = new ContactDetailsFragment();
                fragmentTrasnaction.replace(R.id.content_frame, contactsFragment, ContactDetailsFragment.TAG);
                tag = contactsFragment.TAG;
                updateAccessibility();
                break;

            case 1009:

                Logger.info(LOG_TAG, "Launching DialPad fragment");
                DialPadFragment dailPadFragment = new DialPadFragment();
                fragmentTrasnaction.replace(R.id.content_frame, dailPadFragment, DialPadFragment.TAG);
                tag = dailPadFragment.TAG;
                updateAccessibility();
                break;

            case 1010:

                Logger.info(LOG_TAG, "Launching Call History fragment");
                showCallHistory(null, null);
                updateAccessibility();
                return;

            case 1013:

                Logger.info(LOG_TAG, "Launching Call Forward fragment");
                CallForwardFragment callForwardFragment = new CallForwardFragment();
                Bundle bundle = new Bundle();
                bundle.putInt("call_fwd_id", 201);
                callForwardFragment.setArguments(bundle);
                fragmentTrasnaction.replace(R.id.content_frame, callForwardFragment, CallForwardFragment.TAG);
                tag = callForwardFragment.TAG;
                break;

            case 1018:

                Logger.info(LOG_TAG, "Launching Support Links fragment");

                ConfigDetailsBean configDetails = getConfigDetails();
                if (configDetails != null) {
                    LinkBean linkBean = configDetails.getLinkBean();
                    // For "direct" links the item at index opens straight away and no fragment is
                    // shown, so index must be valid in menuItems. Targets "main" or "csw" (any
                    // case) go to openLink; others go to fetchContactDetails. A null link or URL
                    // does nothing.
                    if (linkBean != null && linkBean.getType().equals("direct")) {
                        LinkBean.Link link = menuItems.get(index).getLink();
                        if (link != null) {
                            if (link.getUrl() != null) {
                                if (link.getTarget() != null && (link.getTarget().equalsIgnoreCase("main") || link.getTarget()
                                        .equalsIgnoreCase("csw"))) {
                                    openLink(link);
                                } else {
                                    fetchContactDetails(link, true, true);
                                }
                            }
                        }
                        return;
                    }
                    // For any other link type, the list of support links is shown instead.
                    SupportLinksFragment supportLinks = new SupportLinksFragment();
                    fragmentTrasnaction.replace(R.id.content_frame, supportLinks, SupportLinksFragment.TAG);
                    tag = supportLinks.TAG;
                }
                // With no config details nothing is replaced, and an empty transaction is
                // committed.
                break;

            case 1015:

                Logger.info(LOG_TAG, "Launching Preferences fragment");
                SettingsFragment settingsFragment = new SettingsFragment();
                fragmentTrasnaction.replace(R.id.content_frame, settingsFragment, SettingsFragment.TAG);
                tag = settingsFragment.TAG;
                updateAccessibility();
                break;

            case 1014:

                Logger.info(LOG_TAG, "Launching Personal Assistant fragment");
                PersonalAssistantFragment personalAssistantFragment = new PersonalAssistantFragment();
                fragmentTrasnaction.replace(R.id.content_frame, personalAssistantFragment, PersonalAssistantFragment.TAG);
                tag = personalAssistantFragment.TAG;
                break;

            case 1019:

                Logger.info(LOG_TAG, "Launching About fragment");
                AboutFragment aboutFragment = new AboutFragment();
                getFragmentNavigator().showFragment(aboutFragment, AboutFragment.TAG);
                tag = aboutFragment.TAG;
                break;

            case 1017:
                Logger.info(LOG_TAG, "Launching Update Password fragment");
                showUpdatePassword();
                break;

            case 1020:
                Logger.info(LOG_TAG, "Launching Help WebPage");
                AppUtils.openHelpPage();
                break;

            case 1021:
                Logger.info(LOG_TAG, "Clicked on Signout option");
                SignOutManager.getInstance().signOut(this);
                break;

            case 1025:
                Logger.info(LOG_TAG, "Clicked on voice mail option");
                // If voicemail is enabled, the status screen is shown. Otherwise the voicemail
                // number is dialled if one exists. If neither holds, nothing happens.
                if (AppSettings.getInstance().isVoicemailEnabled()) {
                    StatusFragment statusFragment = new StatusFragment();
                    fragmentTrasnaction.replace(R.id.content_frame, statusFragment, StatusFragment.TAG);
                    tag = statusFragment.TAG;
                } else if (AppSettings.hasVoicemailNumber()) {
                    String vmNumber = AppSettings.getInstance().getVoicemailNumber();
                    CallManager.getInstance().startCall(this, vmNumber, 1);
                }
                updateAccessibility();
                break;

            case 1029:
                Logger.info(LOG_TAG, "Clicked on call pull option");
                subscribePullCall(false);
                break;
            case 1032:
                if (drawerLayout.isDrawerOpen(Gravity.START)) {
                    drawerLayout.closeDrawer(Gravity.START);
                }
                launchUserProfile();
                break;

            case 1031:
                launchOptionalScreen();
                break;

            case 1033:
                showAgScreen();
                break;

            case 1034:
                Logger.info(LOG_TAG, "Launching Call Settings fragment");
                CallSettingsFragment callSettingsFragment = new CallSettingsFragment();
                fragmentTrasnaction.replace(R.id.content_frame, callSettingsFragment, CallSettingsFragment.TAG);
                tag = ContactDetailsFragment.TAG;
                break;
        }

        // Do the fragment transaction
        if (tag != null) {
            fragmentTrasnaction.addToBackStack(tag);
        }
        // An expanded search view is collapsed before switching screens.
        if (searchMenuItem != null && searchMenuItem.isActionViewExpanded()) {
            searchMenuItem.collapseActionView();
        }
        // Allowing state loss keeps menu taps from throwing after onSaveInstanceState.
        fragmentTrasnaction.commitAllowingStateLoss();

    }

    public void showUpdatePassword() {
        UpdatePasswordFragment updatePasswordFragment = new UpdatePasswordFragment();
        getFragmentNavigator().showFragment(updatePasswordFragment, UpdatePasswordFragment.TAG);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            case R.id.callRoomId:
                drawerLayout.closeDrawers();
                refreshServerData();
                CallTarget callTarget = ContactDirectory.getInstance().getMyRoomTarget();
                if (CallManager.getInstance().isReadyFor(callTarget)) {
                    registerForContextMenu(view);
                    openContextMenu(view);
                    unregisterForContextMenu(view);
                } else {
                    CallManager.getInstance().startCall(this, callTarget, 1);
                }
                break;

            case R.id.shortcut_more_layout:
                Logger.debug(LOG_TAG, "Onclick of More");
                drawerLayout.closeDrawers();
                registerForContextMenu(view);
                openContextMenu(view);
                unregisterForContextMenu(view);
                break;

            case R.id.joinRoomId:
                drawerLayout.closeDrawers();
                refreshServerData();
                joinRoomFromSideMenu();
                break;

            case R.id.call_progress_bar:
                if (AppSettings.getInstance().isCallActive()) {
                    AppSettings.getInstance().hangUp();
                }
                break;

            case R.id.more:
            case R.id.notificationPanel:
                toggleNotificationPanel();
                // Request code 10020 identifies this launch when its result returns.
                startActivityForResult(new Intent(this, SystemNotificationsActivity.class), 10020);
                break;

            case R.id.cancel:
                toggleNotificationPanel();
                break;

            case R.id.presence_container:
                if (FeatureGate.getInstance().isFeatureEnabled(this) && AppUtils.isFeatureAvailable()) {
                    launchOptionalScreen();
                } else {
                    launchUserProfile();
                }
                break;

            case R.id.slider_header:
                if (drawerLayout.isDrawerOpen(Gravity.START)) {
                    drawerLayout.closeDrawer(Gravity.START);
                }
                this.launchUserProfile();
                break;

            case R.id.sliderNotificationPanel:
                if (drawerLayout.isDrawerOpen(Gravity.START)) {
                    drawerLayout.closeDrawer(Gravity.START);
                }
                startActivityForResult(new Intent(this, SystemNotificationsActivity.class), 10020);
                break;

            case R.id.shortcut_pull_call_layout:
                drawerLayout.closeDrawers();
                subscribePullCall(false);
                break;

            case R.id.toolbar_cancel:
                navigateBack(false);
                break;
        }
    }

    /** called when user come out of current user session */
    private void cleanUpData() {
        Logger.debug(LOG_TAG,"[logout] HomeScreenActivity cleanUpData Started");
        // Everything is inside one try, so a failure logs and the sign-out that called this still
        // continues. Steps after the failing one are skipped.
        try {

            if(menuAdapter !=null && menuItems!=null){
                menuItems.clear();
                updatePresenceAsync();
            }

            MessagingFragment messagingFragment = (MessagingFragment) getSupportFragmentManager().
                    findFragmentByTag(MessagingFragment.TAG);
            if (messagingFragment != null) {
                messagingFragment.clearMessages();
            }

            // A WebView must be created on the UI thread, so cache clearing is posted there even
            // if this runs elsewhere.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    clearWebViewCache();
                }
            });

            clearCookies();
            // Four receivers are removed as local receivers and callStateReceiver as an app
            // receiver. Each must match the way it was registered.
            unregisterLocalReceiver(gcmReceiver);
            unregisterLocalReceiver(broadcastReceiver);
            unregisterLocalReceiver(callStateReceiver2);
            unregisterLocalReceiver(presenceReceiver);
            unregisterAppReceiver(callStateReceiver);
        } catch (Exception e){
            Logger.error(LOG_TAG,"[logout] "+e.getMessage(),e);
        }
        Logger.debug(LOG_TAG,"[logout] HomeScreenActivity cleanUpData Completed");
    }

    /** clear webview cache */
    private void clearWebViewCache(){
        WebView webView=new WebView(this);
        webView.clearCache(true);
    }

    /** clear cache cookies */
    private void clearCookies(){
        try {
            // From API 22 the CookieManager calls are used directly. Older releases need
            // CookieSyncManager around the removal so it is written through.
            if (Build.VERSION.SDK_INT >=  Build.VERSION_CODES.LOLLIPOP_MR1) {
                Logger.debug(LOG_TAG, "clear cookies above lollipop");
                CookieManager.getInstance().removeAllCookies(null);
                CookieManager.getInstance().flush();
            } else {
                Logger.debug(LOG_TAG, "clear cookies below lollipop");
                CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(this);
                cookieSyncMngr.startSync();
                CookieManager cookieManager = CookieManager.getInstance();
                cookieManager.removeAllCookie();
                cookieManager.removeSessionCookie();
                cookieSyncMngr.stopSync();
                cookieSyncMngr.sync();
            }
        }catch (Exception e){
            Logger.error(LOG_TAG,"Error while clearing cookies",e);
        }
    }

    public boolean isSigningOut() {
        return isLinkLaunching;
    }

    public void signOut(boolean isDiffTab) {
        // The flag is set before cleanup so the back stack listener ignores fragment changes while
        // the session is torn down.
        isLinkLaunching = true;
        Logger.debug(LOG_TAG, "[logout] Signing out...");

        cleanUpData();

        IrisApp app = (IrisApp) AppUtils.getApplication();
        // Sign-out is handed to the application only after local state and receivers are cleared.
        app.performSignOut(isDiffTab, this);
    }

    /**
     * Invoked when a menu item is selected.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        Intent i = item.getIntent();
        String remoteUri = null;
        // A "callingNumber" extra on the item's intent selects that number. Without it, or when it
        // is empty, video and voice calls go to the user's own room target.
        if (i != null && i.hasExtra("callingNumber")) {
            remoteUri = i.getStringExtra("callingNumber");
        }

        CallTarget callTarget;
        switch (item.getItemId()) {
            case R.id.copyGuestJoinLink:
                Logger.debug(LOG_TAG, "Onclick of Copy Guest Join Link");
                String guestJoinLink = RoomManager.getInstance().getGuestJoinLink();
                if (!TextUtils.isEmpty(guestJoinLink)) {
                    AppUtils.copyToClipboard(this, guestJoinLink);
                } else {
                    // An empty or null link or invitation shows a short "unable to process" toast
                    // instead of copying.
                    Toast.makeText(this, this.getString(R.string.unable_to_process), Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.copyMyRoomInvitation:
                Logger.debug(LOG_TAG, "Onclick of Copy My Room Invitation");
                String roomInvitation = RoomManager.getInstance().getRoomInvitation();
                if (!TextUtils.isEmpty(roomInvitation)) {
                    AppUtils.copyToClipboard(this, roomInvitation);
                } else {
                    Toast.makeText(this, this.getString(R.string.unable_to_process), Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.emailMyRoomInvitation:
                Logger.debug(LOG_TAG, "Onclick of Email My Room Invitation");
                String roomInvitationLink = RoomManager.getInstance().getRoomInvitation();
                if (!TextUtils.isEmpty(roomInvitationLink)) {
                    AppUtils.sendEmail(this, String.format(this.getString(R.string.myroom_invitation_subject), this.getString(R.string.app_full_name)),
                                       roomInvitationLink, null, null);
                } else {
                    Toast.makeText(this, this.getString(R.string.unable_to_process), Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.video_call:
                Logger.debug(LOG_TAG, "Establishing video call");
                if (!TextUtils.isEmpty(remoteUri)) {
                    CallManager.getInstance().startCall(this, remoteUri, 2);
                } else {
                    callTarget = ContactDirectory.getInstance().getMyRoomTarget();
                    CallManager.getInstance().startCall(HomeScreenActivity.this, callTarget, 2);
                }
                break;

            case R.id.voice_call:
                Logger.debug(LOG_TAG, "Establishing voice call");
                if (!TextUtils.isEmpty(remoteUri)) {
                    CallManager.getInstance().startCall(this, remoteUri, 1);
                } else {
                    callTarget = ContactDirectory.getInstance().getMyRoomTarget();
                    CallManager.getInstance().startCall(HomeScreenActivity.this, callTarget, 1);
                }
                break;
        }
        // Every item is reported as handled, including ids not listed here.
        return true;
    }

    @Override
    public boolean onLongClick(View view) {
        int id = view.getId();
        // A long press on either room view starts a call with type 4097 instead of the type 1 used
        // by a plain tap.
        if (id == R.id.shortcut_call_room_layout || id == R.id.callRoomId) {
            drawerLayout.closeDrawers();
            CallTarget target = ContactDirectory.getInstance().getMyRoomTarget();
            CallManager.getInstance().startCall(HomeScreenActivity.this, target, 4097);
            return true;
        }
        // Other views are not consumed, so their default long-click handling still runs.
        return false;
    }

    /**
     * Refreshes the session and schedules the deferred task after 20 seconds
     */
    public void startSessionTimeout() {
        new SessionRefresher(this).refresh();
        // The deferred task runs 20 seconds after the refresh starts, not after it completes.
        handler.postDelayed(deferredTask, DELAYED_REFRESH_TIME);
    }

    public void postInitialization() {
        // Posting defers initialization until the current message on the handler's thread has
        // finished.
        handler.post(new Runnable() {
            @Override
            public void run() {
                initializeHomeScreen();
            }
        });
    }

    /** method to do below initialization work
     * 1. updateRoomButtons
     * 2. refreshRecentCalls
     * 3. updateSliderMenu
     * 4. application refresh interval
     * 5. applyNavigationState
     * 6. add onBackStackChangedListener
     */
    private void initializeHomeScreen() {
        // Room buttons are refreshed only if the drawer is already open.
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            updateRoomButtons();
        }
        refreshRecentCalls(false);
        updateSliderMenu();
        menuRecyclerView.setAdapter(menuAdapter);

        //set application refresh interval to 1 hour
        AppSettings.getInstance().setRefreshInterval(TimeUnit.HOURS.toMillis(1));
        applyNavigationState(true, this, -1);

        /**
         * BackStackChangedListener
         * Invoked when the back stack in this fragment manager has been changed.
         */
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {

                // nothing to update while signing out
                if (isLinkLaunching) {
                    return;
                }

                // The content fragment is read once for both the toolbar update and the log below.
                Fragment f = getSupportFragmentManager().findFragmentById(R.id.content_frame);
                // When content_frame is empty, the toolbar follows the fragment in menu_frame
                // instead.
                if (isContentFragmentMissing()) {
                    Fragment menuFragment = getSupportFragmentManager().findFragmentById(R.id.menu_frame);
                    updateToolbarForFragment(menuFragment);
                } else {
                    updateToolbarForFragment(f);
                    applyTextSize((TextView) mainToolbar.findViewById(R.id.toolbar_subtitle),
                                  (TextView) mainToolbar.findViewById(R.id.toolbar_title));
                }

                Logger.debug(LOG_TAG, "onBackStackChange " + f);
                // Posting lets the menu refresh run after the back stack change has fully settled.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        collapseSearchToolbar();
                    }
                });
            }

            private void collapseSearchToolbar() {
                refreshMenuFragment();
            }
        });
    }
}
