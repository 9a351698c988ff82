package org.belrito.iris.activity;

import android.app.Dialog;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.core.view.MenuItemCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.belrito.android.common.activity.ActivityCallback;
import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.config.UCConfiguration;
import com.belrito.android.common.connection.Call911Manager;
import com.belrito.android.common.flags.ConfigFlags;
import com.belrito.android.logging.Logger;
import com.belrito.android.umslibrary.model.DeploymentModel;
import com.belrito.android.umslibrary.model.LinkBean;
import com.cisco.uc.PresenceManager;
import com.cisco.webexcalling.R;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.belrito.iris.adapters.MenuAdapter;
import org.belrito.iris.analytics.Analytics;
import org.belrito.iris.app.AppHelper;
import org.belrito.iris.fragments.CallPlacementFragment;
import org.belrito.iris.fragments.ConferenceParticipantsFragment;
import org.belrito.iris.fragments.ContactsFragment;
import org.belrito.iris.fragments.ConversationFragment;
import org.belrito.iris.fragments.MessagesFragment;
import org.belrito.iris.fragments.PrimaryWebFragment;
import org.belrito.iris.fragments.RecentCallInfoFragment;
import org.belrito.iris.fragments.RecentDetailFragment;
import org.belrito.iris.fragments.RecentsFragment;
import org.belrito.iris.fragments.SearchResultsFragment;
import org.belrito.iris.fragments.SplitViewFragment;
import org.belrito.iris.managers.ContactsProvider;
import org.belrito.iris.managers.FeatureGate;
import org.belrito.iris.managers.LifecycleManager;
import org.belrito.iris.managers.PresenceRenderer;
import org.belrito.iris.managers.SessionManager;
import org.belrito.iris.managers.SettingsManager;
import org.belrito.iris.presence.PresenceService;
import org.belrito.iris.settings.AppSettings;
import org.belrito.iris.state.CallStateHolder;
import org.belrito.iris.state.StateListener;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.LogConfig;
import org.belrito.iris.util.PreferenceUtils;

/**
 * Main screen that hosts the list fragments in menu_frame and the detail fragments in
 * content_frame. Many fragments and helpers call back into it through the listener interfaces it
 * implements.
 */
public class HomeScreenActivity extends BaseActivity implements MenuItem.OnMenuItemClickListener,
        View.OnClickListener, View.OnLongClickListener, SearchView.OnQueryTextListener, ActivityCallback,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, MenuAdapter.Callback,
        StateListener {
    private final static String TAG = "HomeScreenActivity";

    private DrawerLayout mDrawerLayout;
    private MenuAdapter menuAdapter;
    private boolean customNavigation = false;
    private String currentFragmentTag = null;
    private Toolbar mainToolbar, secondaryToolbar;

    private Handler handler = new Handler();

    private RelativeLayout networkBanner;
    private Dialog dialog;

    private boolean active = false;
    private View contentView;
    private List<BroadcastReceiver> registeredReceivers = new ArrayList<>();

    private AppHelper appHelper;

    private boolean isLinkLaunching;

    private CallStateHolder callStateHolder;

    private TextView countTextView, callRoomText;

    private boolean loginFlow;

    private ContactsObserver contactsObserver;
    private PresenceManager.PresenceNotification presenceListener;

    private Intent deferredIntent, pendingIntent, queuedIntent, groupChatIntent;

    private BroadcastReceiver callStateReceiver, gcmReceiver, broadcastReceiver, presenceReceiver,
            callStateReceiver2;

    private ConnectivityReceiver connectivityReceiver = new ConnectivityReceiver();

    MenuItem searchMenuItem;

    private LinkedHashMap<Fragment, Fragment.SavedState> savedFragmentStates;

    private ClipboardManager.OnPrimaryClipChangedListener clipChangeListener;

    private Runnable deferredTask;

    private boolean inBackground;

    private Runnable delayedTask;

    private static void configureLogging() {
        LogConfig.configure(SettingsManager.getInstance().getLoggingSettings());
    }

    /**
     * Wires up the toolbar search item. Each callback looks for fragments in this order: the
     * common-dialog child manager, then the split-view child manager, then the activity's own
     * manager, so it reaches the fragment that is actually on screen.
     */
    public void setupSearchMenu(final Menu menu) {
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        MenuItem searchMenuItem = menu.findItem(R.id.action_search);
        AppUtils.tintDrawable(searchMenuItem.getIcon(), R.color.PrimaryText);
        AppUtils.tintDrawableResource(R.drawable.action_top_nav_arrow, R.color.PrimaryText);
        MenuItemCompat.setContentDescription(searchMenuItem, getString(R.string.ctd_searchButton));
        searchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                Logger.e(TAG, "Setting visibility of FAB button to invisible based on search option expansion");
                SearchView searchView = (SearchView) item.getActionView();
                searchView.setOnQueryTextListener(HomeScreenActivity.this);
                FragmentManager fgManager = HomeScreenActivity.this.getCommonDialogChildManager();
                if (fgManager == null) {
                    fgManager = HomeScreenActivity.this.getSplitViewChildManager();
                }
                fgManager = fgManager != null ? fgManager : HomeScreenActivity.this.getSupportFragmentManager();
                Fragment fragment = fgManager.findFragmentById(R.id.menu_frame);
                // While the search view is expanded, the list fragment's own search mode is
                // switched off, and collapsing switches it back on.
                if (fragment instanceof MessagesFragment) {
                    ((MessagesFragment) fragment).setSearchActive(false);
                }
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                Logger.e(TAG, "Setting visibility of FAB button to visible based on search option expansion");
                FragmentManager fgManager = HomeScreenActivity.this.getCommonDialogChildManager();
                if (fgManager == null) {
                    fgManager = HomeScreenActivity.this.getSplitViewChildManager();
                }
                fgManager = fgManager != null ? fgManager : HomeScreenActivity.this.getSupportFragmentManager();
                Fragment fragment = fgManager.findFragmentById(R.id.content_frame);
                if (fragment instanceof SearchResultsFragment) {
                    // Search results exist only while searching, so collapsing the search leaves
                    // that screen.
                    navigateBack(HomeScreenActivity.this.getResources().getBoolean(R.bool.isTablet));
                } else if (fragment instanceof MessagesFragment) {
                    ((MessagesFragment) fragment).setSearchActive(true);
                    // The post runs the toolbar collapse after this collapse callback returns, not
                    // while it is still running.
                    new Handler().post(() -> collapseMainToolbar());
                }

                fragment = fgManager.findFragmentById(R.id.menu_frame);
                if (fragment instanceof MessagesFragment) {
                    ((MessagesFragment) fragment).setSearchActive(true);
                    HomeScreenActivity.this.applyNavigationState(false, (View.OnClickListener) null, -1);
                    // The secondary toolbar collapse is also posted, and its cancel button is
                    // hidden with it.
                    new Handler().post(() -> collapseSearchToolbar());
                }
                return true;
            }

            private void collapseMainToolbar() {
                mainToolbar.collapseActionView();
            }

            private void collapseSearchToolbar() {
                secondaryToolbar.collapseActionView();
                secondaryToolbar.findViewById(R.id.toolbar_cancel).setVisibility(View.GONE);
            }
        });

        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                FragmentManager fgManager = getCommonDialogChildManager();
                fgManager = fgManager != null ? fgManager : HomeScreenActivity.this.getSupportFragmentManager();
                Fragment fragment = fgManager.findFragmentById(R.id.content_frame);
                if (fragment != null && fragment instanceof SearchResultsFragment) {
                    ((SearchResultsFragment) fragment).setSearchFocus(hasFocus);
                }
            }
        });
        // Searchable info is only set when the search service and a component name are both
        // available. Otherwise the view still works but has no searchable configuration.
        if (searchManager != null && this.getComponentName() != null) {
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        }
        // Keeps the query field expanded instead of showing only the search icon.
        searchView.setIconifiedByDefault(false);
        this.searchMenuItem = menu.findItem(R.id.action_search);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Refreshed on every menu preparation so onBackPressed checks the item from the current
        // menu.
        this.searchMenuItem = menu.findItem(R.id.action_search);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // With custom navigation active, no item is handled here and the base class is never
        // asked.
        if (this.customNavigation) {
            return false;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back handling is a priority chain, and each step that handles the press returns. The
        // order is split view, then drawer, then expanded search, then fragment-specific handling,
        // then default back.
        SplitViewFragment splitView = (SplitViewFragment) getSupportFragmentManager()
                .findFragmentByTag("SplitViewFragment");
        if (null != splitView && splitView.isAdded()) {
            boolean isTablet = AppUtils.isTablet();
            // On phones the split view content is cleared before dismissing it. On tablets it is
            // kept.
            if (!isTablet) {
                splitView.clearContent();
            }
            splitView.dismiss();
            return;
        }

        // Close Drawer
        if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            Logger.e(TAG, "Closing the Navigation Drawer");
            mDrawerLayout.closeDrawer(GravityCompat.START);
            return;
        }

        if (searchMenuItem != null && searchMenuItem.isActionViewExpanded()) {

            Logger.e(TAG, "Closing the Expanded SearchView");
            searchMenuItem.collapseActionView();
            return;
        }
        Fragment menuFragment = getSupportFragmentManager().findFragmentById(R.id.menu_frame);
        // Check if we are in any SubFragment
        if (isContentFragmentMissing()) {
            if (menuFragment instanceof MessagesFragment ||
                    menuFragment instanceof PrimaryWebFragment || menuFragment instanceof RecentsFragment
                    || menuFragment instanceof ContactsFragment) {

                if (menuFragment instanceof PrimaryWebFragment
                        && ((PrimaryWebFragment) menuFragment).handleBackNavigation()) {
                    Logger.d(TAG, "handel landing web page back navigation");
                    return;
                }
                Logger.e(TAG, " Move the task containing this activity to the back of the activity stack");
                moveTaskToBack(true);
                return;
            }

        } else {
            // Check what to do based on FragmentType
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
            if (null != fragment) {
                // A conversation returns focus to the list search and then falls through to the
                // default back.
                if (fragment instanceof ConversationFragment) {
                    if (menuFragment instanceof MessagesFragment) {
                        ((MessagesFragment) menuFragment).setSearchFocus(true);
                    }
                } else if (!(fragment instanceof RecentDetailFragment) && !(fragment instanceof RecentCallInfoFragment)) {
                    // Call placement and conference screens handle back themselves and stop the
                    // default pop.
                    if (fragment instanceof CallPlacementFragment) {
                        CallPlacementFragment callPlacementFragment = (CallPlacementFragment) fragment;
                        callPlacementFragment.handleBack();
                        return;
                    } else if (fragment instanceof ConferenceParticipantsFragment) {
                        ConferenceParticipantsFragment mConferenceFragment = (ConferenceParticipantsFragment) fragment;
                        mConferenceFragment.handleBack();
                        return;
                    }
                } else {
                    // Leaving a recent call detail refreshes and reactivates the recents list,
                    // then falls through to the default back.
                    if (menuFragment instanceof RecentsFragment) {
                        RecentsFragment recents = (RecentsFragment) menuFragment;
                        recents.refreshList();
                        recents.setActive(true);
                    }
                }
            }
        }
        // Pending transactions, including ones committed with state loss allowed, are run first so
        // the pop sees the current back stack. Exceptions here are discarded, and the press then
        // does nothing further.
        try {
            getSupportFragmentManager().executePendingTransactions();
            super.onBackPressed();
        } catch (Exception e) {
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The presence listener added here is removed in onPause. The two must stay paired.
        if (AppUtils.isPresenceEnabled()) {
            PresenceService.getInstance().addListener(presenceListener);
            requestResetToolbar();
        }
        if ("action_voice_call".equalsIgnoreCase(getIntent().getAction())) {
            active = true;
            Logger.d("AutomaticUpdateCheck", "From - onResume()");
        }
        // inBackground becomes true only in onPause. The first resume therefore takes the else
        // branch and initializes the session, and later resumes refresh the existing state.
        if (inBackground) {
            inBackground = false;

            if (isContentFragmentMissing()) {
                setNavigationState(true, null, -1);
            }

            AppSettings.getInstance().refresh();
            if (AppSettings.isInitialized()) {
                AppSettings.getInstance().getCallHandler(this).start();
                AppSettings.getInstance().syncState();
            }
            SessionManager.getInstance().refresh();

            Fragment meetingFragment = getSupportFragmentManager().findFragmentByTag(CallPlacementFragment.TAG);
            // A call screen left visible after its call ended while in the background is closed.
            if ((meetingFragment != null) && meetingFragment.isVisible()
                    && !AppSettings.getInstance().hasActiveCall()) {
                navigateBack(false);
            }

            if (getCallManager().isRefreshNeeded()) {
                refreshAppState();
            }
            if (AppUtils.isServerSyncEnabled()) {
                requestServerSync();
            }
            // A queued intent is handed to the call handler once and then cleared.
            if (queuedIntent != null) {
                Logger.d(TAG, "Process mMissedCallIntent");
                AppSettings.getInstance().getCallHandler(this).handleIntent(queuedIntent);
                queuedIntent = null;
            }
            startSessionTimeout();
            if (appHelper != null) {
                appHelper.onActivityResumed(this);
            }
        } else {
            // Posted so initialization runs after onResume has finished.
            handler.post(() -> initializeSession());
        }

        if (networkBanner != null) {
            // The network banner is shown whenever the feature gate reports disabled.
            if (FeatureGate.getInstance().isEnabled(this)) {
                networkBanner.setVisibility(View.GONE);
            } else {
                networkBanner.setVisibility(View.VISIBLE);
            }
        }
        if (AppUtils.isGeoLocationEnabled()) {
            boolean isGeoDisabled = getResources().getBoolean(R.bool.disableGeoLocation);
            boolean isGeoEnable = PresenceRenderer.getInstance().getLocationMode()
                    == PresenceRenderer.LocationMode.AUTOMATIC_LOCATION;
            PreferenceUtils.putBoolean("disableGeoLocation", isGeoDisabled);
            // When the resource flag disables geolocation, automatic location mode is forced to
            // manual. The flag is also stored in preferences on every resume.
            if (isGeoDisabled && isGeoEnable) {
                PresenceRenderer.getInstance().setLocationMode(PresenceRenderer.LocationMode.MANUAL_LOCATION);
            }
        }
    }

    private void initializeSession() {
        // Guards the posted work against running after the activity started finishing.
        if (isFinishing()) {
            return;
        }
        if (AppSettings.isInitialized()) {
            if (AppSettings.getInstance().isCallSettingsEnabled()) {
                CallSettings.getInstance().getOutgoingCallOption();
            }
            AppSettings.getInstance().getCallHandler(this).start();
            AppSettings.getInstance().syncState();
        }
        AppSettings.getInstance().attach(this);

        scheduleUiLoaded();
    }

    // Waiting for UI to get loaded
    private void scheduleUiLoaded() {
        contentView.post(() -> onUiLoaded());
    }

    private void onUiLoaded() {
        Logger.d(TAG, "After UI get loaded");

        if (AppUtils.isServerSyncEnabled()) {
            requestServerSync();
        }
        showLoginTokenWait(true);
        updateXsiWidget(this);
    }

    @Override
    protected void onPause() {
        if (AppUtils.isPresenceEnabled()) {
            PresenceService.getInstance().removeListener(presenceListener);
        }
        if (AppSettings.isInitialized()) {
            AppSettings.getInstance().getCallHandler(this).pause();
        }
        super.onPause();
        LifecycleManager.getInstance().onActivityPaused();
        // Set after the base onPause so the next onResume knows it is returning from the
        // background.
        inBackground = true;
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Posted so the tasks run after the resume pass is complete.
        handler.post(() -> onPostResumeTasks());
    }

    private void onPostResumeTasks() {
        if (isFinishing()) {
            return;
        }
        if (AppSettings.isInitialized()) {
            AppSettings.getInstance().getCallHandler(this).resume();
        }
        Call911Manager.checkEmergencyCalling(this);
        checkAutoUpdate();
        // The intent is cloned so handling cannot change the stored copy. It is not cleared here,
        // so it is handled again on each post-resume while it stays set. It is skipped if the
        // activity paused before this ran.
        if (deferredIntent != null && (!inBackground)) {
            handleIntent((Intent) deferredIntent.clone());
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Unregistering can fail if the receiver is not registered, and the failure is only
        // logged.
        try {
            unregisterAppReceiver(connectivityReceiver);
        } catch (Exception e) {
            Logger.logException(TAG, e.getMessage(), e);
        }
        AppUtils.onAppStopped();
        PreferenceUtils.save();
        // Wall-clock milliseconds at the moment the app went to the background.
        PreferenceUtils.putLong("BACKGROUND_START_TIME", System.currentTimeMillis());
    }

    @Override
    protected void onDestroy() {
        Logger.d(TAG, "HomeScreenActivity onDestroy Started");
        try {
            // Handler.hasCallbacks exists only from API 29. On older versions removeCallbacks is
            // called directly, which does nothing when no callback is queued.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if (handler.hasCallbacks(delayedTask)) {
                    handler.removeCallbacks(delayedTask);
                }
            } else {
                handler.removeCallbacks(delayedTask);
            }
        } catch (Exception e) {
        }
        if (AppSettings.isInitialized()) {
            AppSettings.getInstance().detach(isLinkLaunching);
        }
        super.onDestroy();
        removeTask(deferredTask);
        Logger.d(TAG, "HomeScreenActivity onDestroy Completed");
        try {
            if (contactsObserver != null) {
                if (ConfigFlags.isContentObserverEnabled()) {
                    getContentResolver().
                        unregisterContentObserver(contactsObserver);
                }
                ContactsProvider.getInstance().unregisterObserver(contactsObserver);
            }

        } catch (Exception e) {
            Logger.logException(TAG, "Error while unregister observer", e);
        }
        unregisterLocalReceiver(gcmReceiver);
        unregisterLocalReceiver(callStateReceiver);
        unregisterLocalReceiver(callStateReceiver2);
        unregisterLocalReceiver(broadcastReceiver);
        unregisterAppReceiver(presenceReceiver);
        unregisterAppReceiver(connectivityReceiver);
        if (clipChangeListener != null) {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.removePrimaryClipChangedListener(clipChangeListener);
        }
    }

    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View view,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        MenuInflater inflater = getMenuInflater();

        UCConfiguration ucConfiguration = CallController.getInstance().getUCConfiguration();
        // The meeting invite menu is added only for the shortcut "more" view when invites are
        // enabled. Its copy-link item is shown only when a guest join link is present.
        if (ucConfiguration.isMeetingInviteEnabled() && view.getId() == R.id.shortcut_more_layout) {
            inflater.inflate(R.menu.send_meeting_invite_menu, menu);
            if (!TextUtils.isEmpty(ucConfiguration.getGuestJoinLink())) {
                menu.findItem(R.id.copyGuestJoinLink).setVisible(true);
            } else {
                menu.findItem(R.id.copyGuestJoinLink).setVisible(false);
            }
        }
        if (view.getId() == R.id.callRoomId || view instanceof WebView
                || view.getId() == R.id.slider) {
            inflater.inflate(R.menu.dialing_service_menu, menu);
        }
        String phoneNumber = null;
        // Only the slider carries a phone number, stored in its tag under R.id.data.
        if (view.getId() == R.id.slider) {
            phoneNumber = (String) view.getTag(R.id.data);
        }
        // Every item, including meeting-invite items, gets this activity as click listener. When a
        // number exists, each item also gets an intent with the "callingNumber" extra.
        for (int i = 0, l = menu.size(); i < l; i++) {
            menu.getItem(i).setOnMenuItemClickListener(this);
            if (!TextUtils.isEmpty(phoneNumber)) {
                Intent intent = new Intent();
                intent.putExtra("callingNumber", phoneNumber);
                menu.getItem(i).setIntent(intent);
            }
        }
    }

    /**
     * Looks only in the split-view child manager or the activity's manager, not the common-dialog
     * manager.
     */
    public void setSearchMode(boolean enable) {
        FragmentManager fgManager = getSplitViewChildManager();
        fgManager = fgManager != null ? fgManager : this.getSupportFragmentManager();
        Fragment fragment = fgManager.findFragmentById(R.id.menu_frame);
        if (fragment instanceof MessagesFragment) {
            ((MessagesFragment) fragment).setSearchActive(enable);
        }
    }

    public void showDefaultFragment() {
        showMessages((Bundle) null, (FragmentManager)null);
    }

    /**
     * Null extras become an empty bundle. The bundle passed in is changed when the split view is
     * chosen.
     */
    public void showMessages(Bundle extras, FragmentManager fragmentManager) {
        if (extras == null) {
            extras = new Bundle();
        }
        // With messaging as the landing target, an existing messages root is first popped off
        // together with the whole back stack.
        if (DeploymentModel.TargetType.MESSAGING == getLandingTargetType()) {
            popFragmentByTag(MessagesFragment.TAG);
        }

        // For Tablet need to show Split Screen
        if ((DeploymentModel.TargetType.MESSAGING != getLandingTargetType()
                && getResources().getBoolean(R.bool.isTablet))
                && extras.getInt("fragmentId", -1) == -1) {
            extras.putInt("fragmentId", 2008);
            showSplitView(extras);
            return;
        }

        fragmentManager = fragmentManager != null ? fragmentManager : getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();

        int containerId = R.id.content_frame;

        // The same two conditions pick the container. Without a fragmentId it is content_frame
        // with slide animations. Otherwise it is menu_frame without a transition.
        if (DeploymentModel.TargetType.MESSAGING != getLandingTargetType() && extras.getInt("fragmentId", -1) == -1) {
            ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left,
                    R.anim.slide_out_right);
        } else {
            containerId = R.id.menu_frame;
            prepareMenuFrame();
            ft.setTransition(0);
        }

        currentFragmentTag = "Conversation Summary";

        Fragment fragment = fragmentManager.findFragmentByTag(MessagesFragment.TAG);
        // Only a newly created fragment goes onto the back stack. A reused one has its arguments
        // replaced in place, and only if it already had an arguments bundle.
        if (fragment == null) {
            Logger.d(TAG, "MessagesFragment not found");
            fragment = new MessagesFragment();
            fragment.setArguments(extras);
            ft.addToBackStack(MessagesFragment.TAG);
        } else {
            Logger.d(TAG, "MessagesFragment found");
            if (fragment.getArguments() != null) {
                fragment.getArguments().clear();
                fragment.getArguments().putAll(extras);
            }
        }
        ft.replace(containerId, fragment, MessagesFragment.TAG);

        Analytics.getInstance().trackScreen(currentFragmentTag);

        // Allowing state loss lets this commit run after the state is saved. The change is then
        // not restored after recreation.
        ft.commitAllowingStateLoss();
        invalidateOptionsMenu();
    }

    /**
     * Shows the landing web page in menu_frame. On tablets the detail frame and its toolbar are
     * hidden.
     */
    private void showLandingPage(boolean showLoginWebFragment) {
        popFragmentByTag(PrimaryWebFragment.TAG);
        if (getResources().getBoolean(R.bool.isTablet)) {
            findViewById(R.id.content_frame).setVisibility(View.GONE);
            findViewById(R.id.content_tool_bar).setVisibility(View.GONE);
        }
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_NONE);
        // The back stack is emptied only in the foreground, because immediate pops are not allowed
        // after the state is saved.
        if (!inBackground) {
            while (fragmentManager.getBackStackEntryCount() > 0) {
                fragmentManager.popBackStackImmediate();
            }
        }
        Fragment fragment = fragmentManager.findFragmentByTag(PrimaryWebFragment.TAG);
        if (fragment == null) {
            Logger.d(TAG, "PrimaryWebFragment not found");
            fragment = new PrimaryWebFragment();
            LinkBean.Link link;
            // Without loaded configuration, the stored landing URL is used, or "about:blank" if
            // none is stored.
            if ((getConfigDetails() == null) || ((getConfigDetails() != null
                    && getConfigDetails().getDeploymentModel() == null))) {
                Logger.d(TAG, "Config not loadded sending blank");
                link = new LinkBean.Link();
                link.setUrl(PreferenceUtils.getString("landing_page_url", "about:blank"));
            } else {
                link = getConfigDetails().getDeploymentModel()
                        .getLandingPageLink();
            }
            ((PrimaryWebFragment) fragment).setLandingPageLink(link);
            ((PrimaryWebFragment) fragment).setShowLoginWebFragment(showLoginWebFragment);
            ft.addToBackStack(PrimaryWebFragment.TAG);
        } else {
            Logger.d(TAG, "PrimaryWebFragment found");
        }
        ft.replace(R.id.menu_frame, fragment, PrimaryWebFragment.TAG);
        ft.commitAllowingStateLoss();
        invalidateOptionsMenu();
    }

    /**
     * When menu_frame currently shows a fragment with this tag (compared case-insensitively), the
     * entire back stack is popped, not just that entry. It does nothing while in the background.
     */
    private void popFragmentByTag(final String tagName) {
        if (!inBackground) {
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.menu_frame);
            if (null != fragment && !TextUtils.isEmpty(fragment.getTag())
                    && fragment.getTag().equalsIgnoreCase(tagName)) {
                while (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                    getSupportFragmentManager().popBackStackImmediate();
                }
            }
        }
    }
}
