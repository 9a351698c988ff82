package org.belrito.iris.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.graphics.Rect;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrito.android.common.activity.ActivityCallbacks;
import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.logging.Logger;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.umslibrary.model.DeploymentModel;
import com.belrito.android.umslibrary.model.LinkBean;
import com.belrito.android.xsilibrary.LoginSession;
import com.cisco.webexcalling.R;
import com.google.android.gms.common.api.GoogleApiClient;

import d.a.a.b.a_2;
import d.a.d.g;
import d.a.n;
import d.a.s;
import d.a.w;
import d.a.x;
import d.a.z;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.belrito.iris.adapters.MenuAdapter;
import org.belrito.iris.app.DeepLinkRouter;
import org.belrito.iris.datamodel.MenuItemModel;
import org.belrito.iris.fragments.AppearanceFragment;
import org.belrito.iris.fragments.CallFragment;
import org.belrito.iris.fragments.CallListFragment;
import org.belrito.iris.fragments.CommonDialogFragment;
import org.belrito.iris.fragments.ConferenceParticipantsFragment;
import org.belrito.iris.fragments.ContactDetailsFragment;
import org.belrito.iris.fragments.ContactListFragment;
import org.belrito.iris.fragments.DialPadFragment;
import org.belrito.iris.fragments.HubFragment;
import org.belrito.iris.fragments.MessagingFragment;
import org.belrito.iris.fragments.RecentCallsFragment;
import org.belrito.iris.fragments.SettingsFragment;
import org.belrito.iris.fragments.ToggleableFragment;
import org.belrito.iris.fragments.VoicemailFragment;
import org.belrito.iris.fragments.WebLinkFragment;
import org.belrito.iris.http.HttpUtils;
import org.belrito.iris.listeners.ActivityListener;
import org.belrito.iris.managers.CallManager;
import org.belrito.iris.managers.ConfigCache;
import org.belrito.iris.managers.ContactsManager;
import org.belrito.iris.managers.FeatureGate;
import org.belrito.iris.managers.NotificationManager;
import org.belrito.iris.managers.RoomManager;
import org.belrito.iris.settings.AppSettings;
import org.belrito.iris.status.StatusFragment;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.PreferenceUtils;

/**
 * Home screen activity hosting the side menu and the main content frame. Receivers registered
 * through the helpers below are tracked in the receivers list.
 */
public class HomeScreenActivity extends BaseActivity implements MenuItem.OnMenuItemClickListener,
        View.OnClickListener, View.OnLongClickListener, SearchView.OnQueryTextListener, ActivityCallbacks,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, MenuAdapter.SliderMenuListener,
        ActivityListener {

    /** Tag shown in all HomeScreenActivity logs. */
    private static final String TAG = "HomeScreenActivity";

    /** Data model behind the menu's items. */
    private ArrayList<MenuItemModel> menuItems;

    /** The menu view. */
    private RecyclerView menuRecyclerView;

    private ContentChangeObserver contactsObserver;

    private DeepLinkRouter appHelper;

    /** Intent handled once call settings are completed. */
    private Intent pendingIntent;
    /**
     * Holds the position set by setSelectedPosition and returned by getSelectedPosition. It starts
     * at 0.
     */
    private int pendingFragmentCount = 0;

    private RelativeLayout networkBanner;

    /**
     * Created when the activity is constructed, so it posts to that thread's looper. The delayed
     * task and network refreshes run there.
     */
    private Handler handler = new Handler();

    private long timestamp = 0L;

    private Runnable delayedTask;

    /**
     * Becomes true only when the content observer sees the call settings completed URI.
     */
    private boolean callSettingsCompleted;

    private ImageView avatarImage;

    /** Receivers registered by this activity. */
    private List<BroadcastReceiver> receivers = new ArrayList<>();

    /**
     * A null fm falls back to the activity's own fragment manager. The fragment replaces
     * content_frame and is pushed under its TAG, so back returns to the previous screen. Allowing
     * state loss lets this run after state is saved, but the change is lost if the activity is
     * then recreated.
     */
    public void showConferenceParticipants(Bundle bundle, FragmentManager fm) {

        Logger.e(TAG, "Launching Conference Participant Fragment");
        ConferenceParticipantsFragment conferenceParticipantsFragment = new ConferenceParticipantsFragment();
        conferenceParticipantsFragment.setArguments(bundle);
        FragmentTransaction ft;
        if (fm == null) {
            ft = getSupportFragmentManager().beginTransaction();
        } else {
            ft = fm.beginTransaction();
        }
        // The animations are for enter, exit, pop enter and pop exit, in that order.
        ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left,
                R.anim.slide_out_right);
        ft.replace(R.id.content_frame, conferenceParticipantsFragment, ConferenceParticipantsFragment.TAG);
        ft.addToBackStack(ConferenceParticipantsFragment.TAG);
        ft.commitAllowingStateLoss();
    }
    /**
     * Refreshes recent calls if the fragment found for the current landing target type
     * is a {@link RecentCallsFragment}.
     */
    public void refreshRecentCalls(boolean wasOutgoingCall) {
        // Recent calls can live in the side menu, in the common dialog on tablets, or in the main
        // content frame, depending on the landing target and device.
        Fragment fragment;
        /**
         * Landing page is on the side menu.
         */
        if (getLandingTargetType() == DeploymentModel.TargetType.RECENT_CALLS) {
            fragment = getSupportFragmentManager().findFragmentById(R.id.menu_frame);
        } else {
            if (getResources().getBoolean(R.bool.isTablet)) {
                /**
                 * Get the child FragmentManager instance.
                 */
                FragmentManager childFM = getCommonDialogChildManager();
                if (childFM != null) {
                    fragment = childFM.findFragmentByTag(RecentCallsFragment.TAG);
                } else {
                    fragment = null;
                }
            } else {
                /**
                 * The landing page is in the main screen, not in the side menu
                 */
                fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
            }
        }
        // instanceof is false for null, so a missing fragment skips the refresh.
        if (fragment instanceof RecentCallsFragment) {
            ConfigCache.getInstance().refresh(wasOutgoingCall);
        }
    }

    /** Returns true when the common dialog is absent or not showing. */
    public boolean isCommonDialogShowing() {
        /** Get the fragment with tag "CommonDialogFragment". */
        CommonDialogFragment commonDialogFragment =
                (CommonDialogFragment) getSupportFragmentManager().findFragmentByTag("CommonDialogFragment");
        return commonDialogFragment == null || commonDialogFragment.getDialog() == null
                || !commonDialogFragment.getDialog().isShowing();
    }

    private void registerLocalReceiver(BroadcastReceiver broadcastReceiver, IntentFilter filter) {
        Logger.d(TAG, "Added " + broadcastReceiver.getClass().getName());
        // Unregistering first means a second registration replaces the filter, and the list holds
        // the receiver only once.
        unregisterLocalReceiver(broadcastReceiver);
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, filter);
        receivers.add(broadcastReceiver);
    }

    private void unregisterLocalReceiver(BroadcastReceiver broadcastReceiver) {
        if (receivers.contains(broadcastReceiver)) {
            try {
                Logger.d(TAG, "Removed " + broadcastReceiver.getClass().getName());
                // A failed unregister is only logged. The entry is still removed, so the list
                // never keeps it.
                LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
            } catch (Exception e) {
                Logger.exception(TAG, "Error while unregister local receiver", e);
            }
            receivers.remove(broadcastReceiver);
        }
    }

    private void registerAppReceiver(BroadcastReceiver broadcastReceiver, IntentFilter filter) {
        Logger.d(TAG, "Added " + broadcastReceiver.getClass().getName());
        // Same rule as the local variant: re-registering replaces the earlier registration.
        unregisterAppReceiver(broadcastReceiver);
        registerReceiver(broadcastReceiver, filter);
        receivers.add(broadcastReceiver);
    }

    /**
     * @see #unregisterReceiver(BroadcastReceiver)
     */
    private void unregisterAppReceiver(BroadcastReceiver broadcastReceiver) {
        if (receivers.contains(broadcastReceiver)) {
            try {
                Logger.d(TAG, "Removed " + broadcastReceiver.getClass().getName());
                unregisterReceiver(broadcastReceiver);
            } catch (Exception e) {
                Logger.exception(TAG, "Error while unregister receiver", e);
            }
            receivers.remove(broadcastReceiver);
        }
    }

    @Override
    public void onItemClick(final int position) {
        View childView = menuRecyclerView.getChildAt(position);

        // Position 0 never opens anything.
        if (position == 0) {
            return;
        }

        // NO_POSITION is -1. Returning here keeps the menuItems lookups below from using index -1.
        if (position == RecyclerView.NO_POSITION) {
            return;
        }

        MenuItemModel clickedItem = menuItems.get(position);
        MenuItemModel menuItem = menuItems.get(position);
        if (!menuItem.isEnabled()) {
            return;
        }
        // The VoIP row toggles to the opposite of its checked state and returns, so the drawer
        // stays open.
        if (menuItem.getId() ==
                getResources().getInteger(R.integer.menu_use_voip)) {
            if (checkedChangeListener != null) {
                checkedChangeListener.setOutgoingOption(clickedItem, !clickedItem.isChecked());
                return;
            } else {
                View mSlideSwitch = childView.findViewById(R.id.slideswitch);


                // Without a listener, a click on a row that has a slide switch does nothing
                // further.
                if (mSlideSwitch != null) {
                    Rect outRect = new Rect();
                    mSlideSwitch.getHitRect(outRect);
                    return;
                }
            }
        }

        // The apps divider row is not clickable.
        if (menuItem.getId() == getResources().getInteger(R.integer.menu_divider_apps_id)) {
            return;
        }

        // The drawer closes before the destination opens.
        drawerLayout.closeDrawers();


        if (position < 0) return;
        int itemId = menuItems.get(position).getId();
        // On tablets, items matched by isIgnoredNotification open in the common dialog. Their id
        // and position go in the bundle.
        if (getResources().getBoolean(R.bool.isTablet) && isIgnoredNotification(itemId)) {
            /** On tablets, such items are shown in the {@link CommonDialogFragment}. */
            Bundle mBundle = new Bundle();
            mBundle.putInt("fragmentId", itemId);
            mBundle.putInt("position", position);
            showCommonDialog(mBundle);
        } else {
            openMenuDestination(position, itemId, null, null);
        }
    }

    public void setSelectedPosition(int position) {
        pendingFragmentCount = position;
    }

    public int getSelectedPosition() {
        return pendingFragmentCount;
    }


    /**
     * Refreshes the recent calls fragment on the UI thread.
     */
    public void runRecentCallsRefresh() {
        // runOnUiThread runs the refresh at once when already on the UI thread, otherwise posts
        // it.
        runOnUiThread(this::refreshRecentCallsFragment);
    }

    /**
     * Refreshes recent calls fragment.
     */
    private void refreshRecentCallsFragment() {
        // Acts only when recent calls is the landing target. The fragment is found by tag, then
        // reset before reload.
        if (getLandingTargetType() != DeploymentModel.TargetType.RECENT_CALLS) {
            return;
        }
        RecentCallsFragment oldFragment = (RecentCallsFragment) getSupportFragmentManager()
                .findFragmentByTag(RecentCallsFragment.TAG);
        if (oldFragment != null) {
            oldFragment.reset();
            oldFragment.reload();
        }
    }

    public GoogleApiClient getGoogleApiClient() {
        return googleApiClient;
    }


    /**
     * Refreshes the menu on the UI thread.
     */
    private void updatePresenceAsync() {
        // Lets callbacks such as the content observer and the connectivity receiver refresh the
        // menu from any thread.
        runOnUiThread(this::updatePresence);
    }

    /**
     * Refreshes the menu so that it shows the current presence.
     */
    private void updatePresence() {
        if (menuAdapter != null)

        {
            Logger.e(TAG, "Updating the presence");
            // Clearing the pool makes off-screen rows bind into fresh views, not pooled ones, so
            // nothing from an earlier binding carries over.
            menuRecyclerView.getRecycledViewPool().clear();
            menuAdapter.notifyDataSetChanged();


        }
    }

    private Intent groupChatIntent;


    /**
     * Handles a pending guest intent, accepting or rejecting a group chat invite if it carries one.
     */
    private void handleGuestIntent() {
        // An invite intent is handed to RoomManager and cleared, and group chat is not resumed on
        // that path. Any other intent shows the default fragment and is kept. With no intent, only
        // group chat resumes.
        if (groupChatIntent != null) {

            if (groupChatIntent.hasExtra("mucAcceptGcJoinInviteNotification") ||
                    groupChatIntent.hasExtra("mucRejectGcJoinInviteNotification")) {
                RoomManager.getInstance().handleInvite(this, groupChatIntent);
                groupChatIntent = null;
                return;
            } else {
                showDefaultFragment();
            }
        }

        RoomManager.getInstance().resumeGroupChat();
    }

    private void refreshPhoneNumberFragment(FragmentManager fm) {
        // The fragment under this tag is cast to ToggleableFragment. A missing fragment or one
        // without a view is skipped.
        ToggleableFragment frag = (ToggleableFragment) fm.findFragmentByTag("PhoneNumberFragment");

        if (frag == null || frag.getView() == null) {
            return;
        }

        frag.updateView(frag.getView());
    }


    public void setGuestIntent(Intent intent) {
        Logger.d(TAG, "setGuestIntent " + intent);
        groupChatIntent = intent;
    }

    /**
     * Moves the saved back stack between the main screen and the common dialog:
     * on tablets into the dialog, on phones out of it.
     */
    private void resetNavigationStack() {

        if (!AppUtils.isNavigationResetEnabled()) {
            return;
        }

        if (getResources().getBoolean(R.bool.isTablet)) {
            // Tablet: the first back stack entry stays on the main screen. Entries from index 1 on
            // are saved and popped, leaving one, then the common dialog is shown.
            if (!canSaveBackStackFrom(1, getSupportFragmentManager())) {
                return;
            }

            saveBackStackFragments(1, getSupportFragmentManager());
            while (getSupportFragmentManager().getBackStackEntryCount() > 1) {
                getSupportFragmentManager().popBackStackImmediate();
            }
            showCommonDialog((Bundle) null);

        } else {

            // Phone: acts only while the common dialog is showing. All of its child back stack is
            // saved, popped and dismissed, then rebuilt in the activity's content frame.
            CommonDialogFragment commonDialogFragment =
                    (CommonDialogFragment) getSupportFragmentManager().findFragmentByTag("CommonDialogFragment");
            if (commonDialogFragment == null || commonDialogFragment.getDialog() == null || !commonDialogFragment
                    .getDialog().isShowing()) {
                return;
            }

            FragmentManager childFragmentManager = commonDialogFragment.getChildFragmentManager();
            if (!canSaveBackStackFrom(0, childFragmentManager)) {
                return;
            }
            saveBackStackFragments(0, childFragmentManager);
            while (childFragmentManager.getBackStackEntryCount() > 0) {
                childFragmentManager.popBackStackImmediate();
            }
            commonDialogFragment.getDialog().dismiss();
            restoreBackStackFragments(getSupportFragmentManager());

        }
    }

    /**
     * True only when an entry exists at baseIndex and the fragment tagged with that entry's name
     * is kept. Entry names equal fragment tags wherever this class adds to the back stack.
     * Example: a tablet stack with one entry gives false for base 1.
     */
    private boolean canSaveBackStackFrom(int baseIndex, FragmentManager fm) {
        if (fm.getBackStackEntryCount() > baseIndex) {
            if (!shouldKeepFragment(fm.findFragmentByTag(fm.getBackStackEntryAt(baseIndex).getName()))) {
                return false;
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * Insertion order follows the back stack from bottom to top, so restore replays it in the same
     * order.
     */
    private LinkedHashMap<Fragment, Fragment.SavedState> savedFragmentStates;

    private void saveBackStackFragments(int baseIndex, FragmentManager fm) {
        // Only fragments from the current save are restored.
        savedFragmentStates.clear();
        for (int i = baseIndex; i < fm.getBackStackEntryCount(); i++) {
            // Entries whose fragment cannot be found by tag are skipped.
            Fragment f = fm.findFragmentByTag(fm.getBackStackEntryAt(i).getName());
            if (f != null) {
                savedFragmentStates.put(f, fm.saveFragmentInstanceState(f));
            }
        }
    }

    /**
     * Each saved fragment becomes a new instance of the same class with the same arguments and
     * saved state. Each is its own transaction, so each gets its own back stack entry, and the
     * last one ends up on top. The map is left as is; the next save clears it.
     */
    public void restoreBackStackFragments(FragmentManager fm) {
        if (savedFragmentStates.size() > 0) {
            for (Map.Entry<Fragment, Fragment.SavedState> entry : savedFragmentStates.entrySet()) {
                try {
                    FragmentTransaction fragmentTransaction = fm.beginTransaction();
                    Fragment fragment = Fragment.instantiate(HomeScreenActivity.this, entry.getKey().getClass().getName(), entry.getKey().getArguments());
                    fragment.setInitialSavedState(entry.getValue());
                    // The simple class name is both tag and entry name, so canSaveBackStackFrom
                    // can find the fragment again later.
                    fragmentTransaction.replace(R.id.content_frame, fragment, fragment.getClass().getSimpleName());
                    fragmentTransaction.addToBackStack(fragment.getClass().getSimpleName());
                    fragmentTransaction.commitAllowingStateLoss();
                } catch (Fragment.InstantiationException ie) {
                    Logger.d(TAG, "InstantiationException");
                }
            }
        }
    }

    /**
     * Whether the fragment is one whose back stack is kept when the navigation stack is reset.
     *
     * @param fragment
     * @return boolean
     */
    private boolean shouldKeepFragment(Fragment fragment) {
        // These types are always kept. StatusFragment is kept only while status is enabled.
        // WebLinkFragment is kept only when config details have a link bean whose type is not
        // "direct". A null fragment gives false.
        if (fragment instanceof HubFragment || fragment instanceof CallListFragment
                || fragment instanceof ContactDetailsFragment || fragment instanceof DialPadFragment
                || fragment instanceof VoicemailFragment || fragment instanceof ContactListFragment || fragment instanceof SettingsFragment || fragment instanceof CallFragment
                || fragment instanceof RecentCallsFragment) {
            return true;
        } else if (fragment instanceof StatusFragment && AppSettings.getInstance().isStatusEnabled()) {
            return true;
        } else {
            ConfigDetailsBean configDetails = getConfigDetails();
            if (configDetails != null) {
                LinkBean linkBean = configDetails.getLinkBean();
                if (fragment instanceof WebLinkFragment && linkBean != null && !linkBean.getType().equals("direct")) {
                    return true;
                }
            } else {
                return false;
            }
        }

        return false;
    }

    private void updateMenuIcons() {
        if (menuItems != null) {
            for (MenuItemModel mnu : menuItems) {
                // Voicemail and the support link are enabled only while the network is available.
                if (mnu.getId() == getResources().getInteger(R.integer.menu_voicemail) ||
                        mnu.getId() == getResources().getInteger(R.integer.menu_support_link_id) ||
                        mnu.getId() == getResources().getInteger(R.integer.menu_support_link_id)) {
                    mnu.setEnabled(FeatureGate.getInstance().isNetworkAvailable(this));
                }
            }

        }
    }

    public void showAppearanceFragment(FragmentManager fm) {

        Logger.e(TAG, "Launching Appearance Fragment");
        AppearanceFragment appearanceFragment = new AppearanceFragment();
        getFragmentNavigator().show(appearanceFragment, AppearanceFragment.TAG);

    }

    private void applyAppearanceMode() {
        // Appearance mode 0 applies through the activity context; any other stored value uses the
        // application context.
        Context context =
                PreferenceUtils.readInt("key_appearance_mode", 0) == 0 ? this : AppUtils.getAppContext();
        AppUtils.applyAppearance(context, AppUtils.getAppearance(context));
    }

    /**
     * Listener for the slide switch that turns the VoIP outgoing call option on and off.
     */
    public class SlideSwitchListener implements CompoundButton.OnCheckedChangeListener {

        public void onSlideOn(View slideSwitch) {
            int postion = (int) slideSwitch.getTag(R.id.preference_slideswitch);
            MenuItemModel item = menuItems.get(postion);
            setOutgoingOption(item, true);
        }

        public void onSlideOff(View slideSwitch) {
            int postion = (int) slideSwitch.getTag(R.id.preference_slideswitch);
            MenuItemModel item = menuItems.get(postion);
            setOutgoingOption(item, false);
        }

        private void setOutgoingOption(final MenuItemModel item, final boolean state) {
            // The progress shown here is hidden in refreshVoipItem once the result arrives.
            AppUtils.showProgress(HomeScreenActivity.this, "");
            w.a((z<Object>) emitter -> applyOutgoingCallOption(state, item, emitter))
                    .b(appHelper.getBackgroundScheduler())
                    .a(a_2.a())
                    .a((g<Object>) value -> refreshVoipItem(value));
        }

        /**
         * Switching on stores the current option, then sets option 3. Switching off restores the
         * stored option, or CallManager's default if none was stored. The checked state is then
         * recomputed from settings, not copied from state: checked only when VoIP is enabled and
         * the option is 3.
         */
        private static void applyOutgoingCallOption(final boolean state, final MenuItemModel item, final x emitter) throws Exception {
            int newOutgoingOption;

            if (state) {
                // Must be stored before the option is overwritten, or switching off could not
                // restore it.
                PreferenceUtils.putInt("lastOutgoingCallOption", CallSettings.getInstance().getOutgoingCallOption());
                newOutgoingOption = 3;
            } else {
                newOutgoingOption = PreferenceUtils.getInt("lastOutgoingCallOption", CallManager.getInstance().getDefaultOutgoingCallOption());
            }

            AppUtils.setOutgoingCallOption(newOutgoingOption);
            AppSettings.getInstance().reload();
            CallManager.getInstance().send(CallManager.getInstance().createRequest(207));
            if (!state) {
                // Done only when switching off.
                CallManager.getInstance().resetCallOption(3);
            }

            boolean outgoingCallOptionState = false;
            if (AppSettings.getInstance().isVoipEnabled() && CallSettings.getInstance()
                    .getOutgoingCallOption() == 3) {
                outgoingCallOptionState = true;
            }
            Logger.d(TAG, "Outgoing Call Option :" + outgoingCallOptionState);
            item.setChecked(outgoingCallOptionState);
            // Emits only after the item's checked state is updated.
            emitter.a(true);
        }

        private void refreshVoipItem(Object arg) throws Exception {
            // Looked up by id, not by the switch's position, so the right row refreshes.
            int index = menuAdapter
                    .getPositionForId(
                            getResources().getInteger(R.integer.menu_use_voip));
            menuAdapter.notifyItemChanged(index);
            AppUtils.hideProgress();
        }

        @Override
        public void onCheckedChanged(final CompoundButton btn, final boolean isChecked) {
            if (isChecked) {
                onSlideOn(btn);
            } else {
                onSlideOff(btn);
            }
        }
    }

    public boolean shouldShowMessages() {
        // True during the login flow, or whenever messaging is not the landing target.
        return loginFlow || getLandingTargetType() != DeploymentModel.TargetType.MESSAGING;
    }

    /**
     * Sets login flow and, when set, notifies the messaging fragment in the menu frame.
     */
    public void setShowMessages(boolean val) {
        loginFlow = val;

        // Only setting true notifies. instanceof also rules out null.
        if (val) {
            Fragment messagingFragment = getSupportFragmentManager().findFragmentById(R.id.menu_frame);
            if (messagingFragment != null && (messagingFragment instanceof MessagingFragment)) {
                ((MessagingFragment) messagingFragment).onShowMessages();
            }
        }
    }

    public void scheduleDelayedTask() {

        // 20000 ms is 20 seconds.
        handler.postDelayed(delayedTask, 20000);

    }

    /**
     * Change callbacks run on the handler passed in.
     */
    class ContentChangeObserver extends ContentObserver {
        ContentChangeObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            try {
                super.onChange(selfChange, uri);
                if (uri.toString()
                        .equalsIgnoreCase("observer:callsettingsCompleted")) {
                    callSettingsCompleted = true;
                    AppUtils.hideProgress();
                    // Handles the intent that waited for call settings, or the activity's own
                    // intent if none is pending.
                    handleIntent(pendingIntent != null ? pendingIntent : getIntent());
                    CallManager.getInstance().unregisterObserver(contactsObserver);
                    MenuItemModel menuItem = new MenuItemModel(
                            getResources().getInteger(R.integer.menu_use_voip), 0, 0);
                    // indexOf matches through MenuItemModel.equals against a probe built from the
                    // VoIP id. -1 means there is no VoIP row.
                    int index = menuItems.indexOf(menuItem);
                    if (index != -1) {
                        MenuItemModel item = menuItems.get(index);
                        boolean isOutgoingCallOption = AppSettings.getInstance().isVoipEnabled() && CallSettings
                                .getInstance()
                                .getOutgoingCallOption() == 3;
                        // The menu refreshes only when the checked state actually changes.
                        if (item.isChecked() != isOutgoingCallOption) {
                            item.setChecked(isOutgoingCallOption);
                            updatePresenceAsync();
                        }
                    }
                } else if (uri.toString()
                        .equalsIgnoreCase("content://com.android.contacts")) {
                    ContactsManager.getInstance()
                            .refreshContacts();
                } else if (uri.toString()
                        .equals(getString(R.string.vcardupdate)) || uri
                        .toString().equalsIgnoreCase(getString(R.string.mucroomlistupdate))) {
                    if (menuAdapter != null) {
                        updateRoomButtons();
                        updatePresenceAsync();
                    }
                }
            } catch (Exception e) {
                // Exceptions are logged and swallowed so one bad change does not escape the
                // observer.
                Logger.exception(TAG, e.getMessage(), e);
            } finally {
                // The pending intent is cleared after every change, including contact and vcard
                // updates and failures.
                pendingIntent = null;
            }
        }
    }

    /**
     * Notified when the network state changes. When connected it retries login if needed
     * and notifies network dependent components; it shows or hides the network banner.
     */
    public class ConnectivityReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.d(TAG, "Received message during network state change");
            boolean connectedToNetwork = false;
            NetworkInfo networkInfo = FeatureGate.getInstance().getNetworkInfo(context);
            if (networkInfo != null && networkInfo.isConnected()) {
                Logger.d(TAG, "Connected to the network, Connected to " + (FeatureGate.getInstance()
                        .isWifiConnected(context)
                        ? "Wifi" : "Mobile") + " Network");
                connectedToNetwork = true;

                // Relogin is tried only when the stored LOGIN_STATUS is 101. The -1 default for a
                // missing value never matches.
                if (PreferenceUtils.getInt("LOGIN_STATUS", -1) == 101) {
                    // The session load and fast login run on the IO scheduler. Any error signs out
                    // with false.
                    appHelper.loadSession()
                            .flatMap(__ -> reloginFromSession(__))
                            .subscribeOn(appHelper.getIoScheduler())
                            .subscribe((__) -> logFastLogin(__),
                                    (ex) -> onLoginError(ex));
                }

                networkBanner.setVisibility(View.GONE);

                NotificationManager.getInstance()
                        .reconnect();
                HttpUtils.onNetworkAvailable();

            } else {
                // The banner also shows when no network info is returned.
                networkBanner.setVisibility(View.VISIBLE);
            }

            // Copied into an effectively final local so the lambda can capture it.
            boolean finalConnectedToNetwork = connectedToNetwork;
            handler.post(() -> refreshOnNetworkChange(finalConnectedToNetwork));
        }

        private s reloginFromSession(LoginSession session) throws Exception {
            tryFastLogin(session);
            return n.just(true);
        }

        private static void logFastLogin(Boolean __) throws Exception {
            Logger.d(TAG, "Trying to do fastlogin.");
        }

        private void onLoginError(Throwable ex) throws Exception {
            Logger.e(TAG, "Either username or password is empty," +
                    "so launching the LoginActivity");
            signOut(false);
        }

        private void refreshOnNetworkChange(boolean isConnectedToNetwork) {
            applyToFragmentTree(getSupportFragmentManager(), isConnectedToNetwork);
            updateMenuIcons();
            updatePresenceAsync();
        }

    }

    private Toolbar mainToolbar;
    private Dialog dialog;
    private SlideSwitchListener checkedChangeListener;

    private Toolbar secondaryToolbar;
    private MenuAdapter menuAdapter;
    MenuItem searchMenuItem;
    private boolean loginFlow;
    private DrawerLayout drawerLayout;
    private GoogleApiClient googleApiClient;


    private static void doNothing(Object o) throws Exception{}

    @Override
    public void onEvent() {}

    /**
     * Always returns true, so context menu selections are consumed here.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        return true;
    }
}
