package org.belrito.iris.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.belrito.android.common.activity.ActivityCallback;
import com.belrito.android.logging.Logger;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.umslibrary.model.DeploymentModel;
import com.belrito.android.umslibrary.model.LinkBean;
import com.belrito.android.xsilibrary.contact.ContactInfo;
import com.belrito.android.xsilibrary.core.CallPullInfo;
import com.belrito.android.xsilibrary.core.CallPullResult;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.cisco.webexcalling.R;
import com.google.android.gms.common.api.GoogleApiClient;

import d.a.n;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import org.belrito.iris.adapters.MenuAdapter;
import org.belrito.iris.app.IrisApp;
import org.belrito.iris.call.ActiveCallController;
import org.belrito.iris.datamodel.MenuItemModel;
import org.belrito.iris.datamodel.db.Contact;
import org.belrito.iris.datamodel.db.DatabaseHelper;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.fragments.DialpadFragment;
import org.belrito.iris.fragments.ResultDialogFragment;
import org.belrito.iris.fragments.RoomFragment;
import org.belrito.iris.fragments.SettingsFragment;
import org.belrito.iris.http.HttpManager;
import org.belrito.iris.listeners.HomeScreenListener;
import org.belrito.iris.listeners.LocationSettingsListener;
import org.belrito.iris.managers.CallManager;
import org.belrito.iris.managers.ContactManager;
import org.belrito.iris.managers.MeetingManager;
import org.belrito.iris.managers.NetworkManager;
import org.belrito.iris.managers.RequestManager;
import org.belrito.iris.managers.RoomManager;
import org.belrito.iris.managers.XsiManager;
import org.belrito.iris.state.AppState;
import org.belrito.iris.util.Utils;

/**
 * Home screen that hosts the side menu in menu_frame and the current screen in content_frame. It
 * also handles results from started activities, call pull, deep-link dialing and rebuilding the
 * layout on configuration changes.
 */
public class HomeScreenActivity extends BaseActivity implements
        MenuItem.OnMenuItemClickListener,
        View.OnClickListener,
        View.OnLongClickListener,
        SearchView.OnQueryTextListener,
        ActivityCallback,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        MenuAdapter.Listener,
        HomeScreenListener {

    private static final String TAG = "HomeScreenActivity";

    MenuItem searchMenuItem;

    private ArrayList<MenuItemModel> menuItems;
    private MenuAdapter menuAdapter;
    private DrawerLayout drawerLayout;
    private RelativeLayout contentLayout;
    private Toolbar mainToolbar;

    private TextView callRoomText;
    private ImageView avatarImage;

    private String currentFragmentTag = null;
    private long timestamp = 0;

    private LocationSettingsListener callStateHolder;

    private List<BroadcastReceiver> receivers = new ArrayList<>();
    /**
     * LinkedHashMap keeps fragments in the order they were inserted.
     */
    private LinkedHashMap<Fragment, Fragment.SavedState> savedFragmentStates;

    private Dialog dialog;
    private View contentView;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // When data is null, an empty string is logged in its place.
        Logger.e(TAG, "[" + "onActivityResult" + "] " + "requestCode:" + requestCode + ",resultCode:" + resultCode + ",data:" + (data != null ? data.toString() : ""));
        super.onActivityResult(requestCode, resultCode, data);

        // Each branch handles one request code. Every branch except 10112 falls through to the
        // dialog forwarding below, so those results reach ResultDialogFragment too.
        if (requestCode == 1020) {
            SettingsFragment fragment = (SettingsFragment) getSupportFragmentManager().findFragmentByTag(SettingsFragment.TAG);

            if (fragment != null) {
                fragment.refresh();
            }

        } else if (requestCode == 10010) {
            if (Activity.RESULT_OK == resultCode) {
                // Location enabled
                if (callStateHolder != null) {
                    Logger.d(TAG, "Location::log Device Location service is accepted");
                    callStateHolder.onLocationEnabled(true);
                }
            } else if (Activity.RESULT_CANCELED == resultCode) {
                Logger.d(TAG, "Location::log Device Location service is rejected");
                if (callStateHolder != null) {
                    callStateHolder.onLocationRejected();
                }
            }
        } else if (10020 == requestCode) {
            // A missing "id" extra reads as -1, so only an explicit 1012 triggers incoming call
            // handling.
            if (data != null && data.getIntExtra("id", -1) == 1012) {
                handleIncomingCall();
            }

        } else if (10112 == requestCode) {
            Utils.checkStartupPermissions(this, false);
            // Returns early so this result is never forwarded to the dialog fragment.
            return;
        }
        // Forward the result to the visible dialog fragment
        DialogFragment fragment = (DialogFragment) getSupportFragmentManager().findFragmentByTag(ResultDialogFragment.TAG);
        // Forwarded only to a ResultDialogFragment whose fragment is visible or whose dialog is
        // still showing.
        if (fragment != null && (fragment.isVisible() ||
                (fragment.getDialog() != null && fragment.getDialog().isShowing())) &&
                fragment instanceof ResultDialogFragment) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Cancels the pending API request
     */
    public void cancelRequest() {
        // Does nothing when no request is pending under 200. Otherwise the request is marked as
        // canceled by this activity before it is canceled.
        RequestManager.Request apiRequest = RequestManager.getInstance().getRequest(200);
        if (apiRequest != null) {
            apiRequest.setCanceledBy(TAG);
            RequestManager.getInstance().cancel(apiRequest);
        }
    }

    /**
     * Observer for a room info fetch. With isAutoRefresh true, a "refresh token" value (any case)
     * starts one more fetch. That fetch's observer has isAutoRefresh false, so a second "refresh
     * token" does not fetch again.
     */
    public d.a.g.b_2 createRefreshObserver(boolean isAutoRefresh, ContactInfo accountModel) {
        return new d.a.g.b_2() {
            @Override
            public void onComplete() {
                Utils.hideProgressDialog();
            }

            @Override
            public void onError(Throwable e) {
                Logger.logException(TAG, e.getMessage(), e);
                // The error path switches to the UI thread because it shows a Toast.
                runOnUiThread(this::showError);
            }

            private void showError() {
                Toast.makeText(HomeScreenActivity.this, getString(R.string.room_info_not_available), Toast.LENGTH_LONG).show();
                Utils.hideProgressDialog();
            }

            @Override
            public void onNext(Object obj) {
                if (isAutoRefresh) {
                    if (obj instanceof String) {
                        if (((String) obj).equalsIgnoreCase("refresh token")) {
                            HttpManager.getInstance().fetchRoomInfo(accountModel, createRefreshObserver(false, accountModel));
                        }
                    }
                }
            }
        };
    }

    private void joinRoomFromSideMenu() {
        Logger.d(TAG, "Joing room from side menu");
        // For meeting type 2 the room is opened through its meeting URL. Otherwise the user's own
        // room is left if active and joined if not.
        if (MeetingManager.getInstance().getMeetingType(HttpManager.getInstance().getCurrentUser()) == 2) {
            String webexUrl = MeetingManager.getInstance().getMeetingUrl(null, HttpManager.getInstance().getCurrentUser());
            if (!TextUtils.isEmpty(webexUrl)) {
                Utils.openWebexUrl(webexUrl);
            } else {
                Logger.d(TAG, "Webex url is empty");
                Toast.makeText(this, getString(R.string.room_info_not_available), Toast.LENGTH_LONG).show();
            }
        } else {
            ContactInfo contactInfo = ContactManager.getInstance().getOwnContactInfo();
            if (contactInfo == null) {
                Logger.d(TAG, "ownContactInfo is null");
                // This early return is the only path that skips refreshSideMenu.
                return;
            }
            String roomId = MeetingManager.getInstance().getRoomId(contactInfo.getImpId(), contactInfo.getUserId());
            if (roomId != null) {
                if (RoomManager.getInstance().isRoomActive(roomId)) {
                    Logger.d(TAG, "Room is active called leaveRoom");
                    RoomManager.getInstance().leaveRoom(roomId, false);
                } else {
                    Logger.d(TAG, "Room is not active called joinRoom");
                    joinRoom(roomId, contactInfo.getUserId());
                }
            } else {
                Logger.d(TAG, "joinRoom --- roomId is null");
            }
        }
        refreshSideMenu();
    }

    /**
     * Joins the room with the given id.
     *
     * @param roomId
     * @param ownId
     */
    public void joinRoom(String roomId, String ownId) {

        // Null or empty ids are ignored.
        if (TextUtils.isEmpty(roomId)) {
            Logger.d(TAG, "joinRoom() - roomId is null");
            return;
        }

        Fragment frgmnt = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        if (frgmnt instanceof RoomFragment) {
            // Already in room
            RoomFragment roomFragment = (RoomFragment) frgmnt;

            // Check whether same room details. then no need to join room
            MessageBean senderDetails = roomFragment.getMessageBean();
            if (!TextUtils.isEmpty(senderDetails.getWindowId())) {
                // startsWith is case-sensitive and equalsIgnoreCase compares whole ids. For room
                // "R1", window ids "R1x" and "r1" match but "r1x" does not.
                if (senderDetails.getWindowId().startsWith(roomId) || senderDetails.getWindowId().equalsIgnoreCase(roomId)) {
                    roomFragment.showRoom();
                    return;
                }
            }
        }

        // Open the first matching group chat
        ArrayList<MessageBean> arrayList = ((IrisApp) getApplicationContext()).getDatabaseHelper().getMessages(roomId, ownId, 1);

        if (arrayList != null && arrayList.size() > 0) {
            openChat(arrayList.get(0), true, 0);
        }
    }


    /**
     * The first attempt only updates pull-call availability in the side menu and never dials.
     * Later attempts dial the pulled number or show the pull-call error. Errors on the first
     * attempt are silent.
     */
    private void subscribePullCall(boolean isFirstAttempt) {

        // No call pull service means no subscription.
        if (XsiManager.getInstance().getCallPullService() == null) {
            return;
        }

        XsiManager.getInstance().getCallPullInfo().subscribeOn(d.a.i.a_2.a()).flatMap(q -> HomeScreenActivity.filterPullCall(q)).observeOn(d.a.a.b.a_2.a()).flatMap(p -> handlePullCallNumber(isFirstAttempt, p)).flatMap(number -> dialPullCallNumber(isFirstAttempt, number)).subscribeOn(d.a.i.a_2.a()).observeOn(d.a.a.b.a_2.a()).subscribe(number -> onPullCallResult((Object) number), error -> onPullCallError(isFirstAttempt, error));
    }

    // Emits the pulled call info only when it carries a number
    private static d.a.s filterPullCall(CallPullResult result) throws Exception {

        // A missing result, call info or number emits nothing, so later stages never run. On a
        // later attempt that means no dial and no alert.
        if (result == null || result.getCallInfo() == null || TextUtils.isEmpty(result.getCallInfo().getNumber())) {
            return n.empty();
        }

        return n.just(result.getCallInfo());
    }

    private d.a.s handlePullCallNumber(boolean isFirstAttempt, CallPullInfo number) throws Exception {

        // Emitting nothing here keeps the dialing stage from running on the first attempt.
        if (isFirstAttempt) {

            if (menuAdapter != null) {
                menuAdapter.setCallPullUnavailable(null == number);
                refreshSideMenu();
            }

            if (number == null) {

                MenuItemModel pullCallMenu = createMenuItem(getApplicationContext(), R.array.menu_pullcall);

                if (menuItems != null) {
                    menuItems.remove(pullCallMenu);
                }
            }

            return n.empty();
        }

        return n.just(number);
    }

    private d.a.s dialPullCallNumber(boolean isFirstAttempt, CallPullInfo number) throws Exception {

        if (isFirstAttempt) {
            return n.empty();
        }

        if (number == null || TextUtils.isEmpty(number.getNumber())) {

            showAlert(getString(R.string.error), getString(R.string.pull_call_error));

        } else {
            // The current call is cleared before the pulled call is dialed.
            AppState.getInstance().setCurrentCall(null);

            // Stored in the same stripped form that is dialed, e.g. "+1 (555) 010-0199" becomes
            // "+15550100199".
            CallManager.getInstance().setPullCallNumber(
                    PhoneNumberUtils.stripSeparators(number.getNumber()));

            CallManager.getInstance().makeCall(this,
                    PhoneNumberUtils.stripSeparators(number.getNumber()),
                    1);
        }

        return n.empty();
    }

    private void onPullCallError(boolean isFirstAttempt, Throwable error) throws Exception {

        if (!isFirstAttempt) {
            showAlert(getString(R.string.error), getString(R.string.pull_call_error));
        }
    }

    private void dialDeepLinkNumber(String number){
        Logger.d("DeepLink", "Calling Number " + number );
        ConfigDetailsBean configDetailsBean = Utils.getConfigDetails();
        // Order of precedence: the config flag opens a prefilled dial pad without auto-dial.
        // Otherwise a call in progress gets the context menu. Otherwise the number is called
        // directly.
        if (configDetailsBean != null && configDetailsBean.getPreviewUrlSchemeNumberToDialInDialPad()){
            Bundle args = new Bundle();
            args.putString("NUMBER_TO_DIAL", number);
            args.putBoolean("AUTO_DIAL", false);
            showDialPad(args, null);
        } else if (CallManager.getInstance().isCallInProgress()) {
            // Posted so the context menu opens only after the current work on the main thread
            // finishes.
            contentView.post(() -> openDialPadContextMenu(number));
        } else {
            CallManager.getInstance().makeCall(this, number,
                    1);
        }
    }

    private void openDialPadContextMenu(String number){
        // The tag carries the number to the context menu. Registering, opening and then
        // unregistering means only this explicit open shows the menu, not a long press.
        contentView.setTag(R.id.data, number);
        registerForContextMenu(contentView);
        openContextMenu(contentView);
        unregisterForContextMenu(contentView);
    }

    public void showDialPad(Bundle args, FragmentManager fragmentManager) {
        // Any dial pad already shown under this tag is dismissed first.
        dismissDialog(DialpadFragment.TAG);

        closeSideMenu();
        // A null bundle becomes an empty one. A caller's bundle is modified in place.
        args = args == null ? new Bundle() : args;
        // On tablets outside the DIAL_PAD target, the dial pad goes to the detail pane. The
        // fragmentId written here makes this check false for the same bundle, so a repeat call
        // with it takes the transaction path.
        if(getTargetType() != DeploymentModel.TargetType.DIAL_PAD
                && getResources().getBoolean(R.bool.isTablet) && args.getInt("fragmentId", -1) == -1){
            args.putInt("fragmentId", 2002);
            showInDetailPane(args);
            return;
        }else{
            FragmentManager fragmentMgr = fragmentManager == null ? getSupportFragmentManager() : fragmentManager;
            FragmentTransaction fragmentTrans = fragmentMgr.beginTransaction();
            currentFragmentTag = "DialPad";
            AppState.getInstance().setCurrentScreen(currentFragmentTag);
            int containerId;
            // The DIAL_PAD target puts the dial pad in the menu frame without a transition. All
            // other targets slide it into the content frame.
            if(getTargetType() == DeploymentModel.TargetType.DIAL_PAD){
                closeSideMenu();
                fragmentTrans.setTransition(FragmentTransaction.TRANSIT_NONE);
                containerId = R.id.menu_frame;
            }else{
                // Set animations for pushing in a new fragment
                fragmentTrans.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
                containerId = R.id.content_frame;
            }

            // We want to reuse the dial pad fragment.
            Fragment dialPadFragment = fragmentMgr.findFragmentByTag(DialpadFragment.TAG);

            // A reused fragment keeps its earlier arguments and is not pushed on the back stack
            // again. New args apply only to a fresh fragment.
            if (dialPadFragment == null) {
                Logger.d(TAG, "DialpadFragment not found");
                dialPadFragment = new DialpadFragment();
                dialPadFragment.setArguments(args);
                fragmentTrans.addToBackStack(DialpadFragment.TAG);
            } else {
                Logger.d(TAG, "DialpadFragment found");
            }

            fragmentTrans.replace(containerId, dialPadFragment, DialpadFragment.TAG);
            // Commits even after state was saved, so this change can be lost if the activity is
            // restored.
            fragmentTrans.commitAllowingStateLoss();
            invalidateOptionsMenu();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Nothing is rebuilt while the fragment lock is held.
        if(!getFragmentLock().isReleased()) {
            return;
        }
        Logger.d(TAG, "{=} on configuration changed");
        if (Utils.needsLayoutReload()) {
            // Frames are detached and the pending transactions executed before setContentView
            // swaps the containers, then reattached to the new ones. The call view is dismissed
            // and shown again so it binds to the new layout.
            saveFragmentStates();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            Fragment menuFrame = getSupportFragmentManager().findFragmentById(R.id.menu_frame);
            Fragment frame = getSupportFragmentManager().findFragmentById(R.id.content_frame);
            transaction.detach(menuFrame);
            if (frame != null) {
                transaction.detach(frame);
            }
            transaction.commitAllowingStateLoss();
            getSupportFragmentManager().executePendingTransactions();
            setContentView(R.layout.activity_home);
            getUiControls(null);
            setupRootView(getWindow().getDecorView().getRootView());
            setupViews();
            transaction = getSupportFragmentManager().beginTransaction();
            transaction.attach(menuFrame);
            if (frame != null) {
                transaction.attach(frame);
            }
            transaction.commitAllowingStateLoss();
            getSupportFragmentManager().executePendingTransactions();
            if (ActiveCallController.getInstance().isCallViewShown()) {
                ActiveCallController.getInstance().dismissCallView();
                showActiveCallView();
            }
            restoreFragmentStates(getSupportFragmentManager());
        }
        // The phone branch also runs after the reload block above.
        if (!getResources().getBoolean(R.bool.isTablet) && !Utils.isLargeScreen()) { // If phone
            runWhenReady(this::reloadLayout);
        } else { // If tablet
            // A landing page update empties the whole back stack before the layout is rebuilt.
            if (getFragmentLock().isLandingPageUpdateRequired()) {
                Logger.d(TAG, "configuration changed & updating landing page");
                // Each immediate pop lowers the count, so the loop ends at zero.
                while (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                    getSupportFragmentManager().popBackStackImmediate();
                }
                getFragmentLock().setLandingPageUpdateRequired(false);
                setContentView(R.layout.activity_home);
                getUiControls(null);
                setupRootView(getWindow().getDecorView().getRootView());
                setupViews();
            } else {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                Fragment menuFrame = getSupportFragmentManager().findFragmentById(R.id.menu_frame);
                Fragment frame = getSupportFragmentManager().findFragmentById(R.id.content_frame);
                transaction.detach(menuFrame);
                if (frame != null) {
                    transaction.detach(frame);
                }
                transaction.commitAllowingStateLoss();
                getSupportFragmentManager().executePendingTransactions();

                // Rebuild the layout and reattach the frames
                setContentView(R.layout.activity_home);
                getUiControls(null);
                setupRootView(getWindow().getDecorView().getRootView());
                setupViews();
                transaction = getSupportFragmentManager().beginTransaction();
                transaction.attach(menuFrame);
                // On tablets the content fragment is reattached only in portrait or when the
                // content frame is visible.
                if (frame != null && (Utils.isPortrait() || isContentFrameVisible())) {
                    transaction.attach(frame);
                }
                transaction.commitAllowingStateLoss();
                getSupportFragmentManager().executePendingTransactions();
                if (ActiveCallController.getInstance().isCallViewShown()) {
                    showActiveCallView();
                }
                // In portrait, the WEB_VIEW target hides the content frame and its toolbar.
                if(getTargetType() == DeploymentModel.TargetType.WEB_VIEW && Utils.isPortrait()){
                    findViewById(R.id.content_frame).setVisibility(View.GONE);
                    findViewById(R.id.content_tool_bar).setVisibility(View.GONE);
                }

                if(getResources().getBoolean(R.bool.isTablet)){
                    FragmentManager fm = getContentFragmentManager();
                    // The content fragment manager may be null.
                    Fragment fragment = fm != null ? fm.findFragmentByTag(DialpadFragment.TAG) : null;
                    if(fragment != null && fragment.getView() != null && fragment.isVisible()){
                        Utils.showKeyboard(this, fragment.getView());
                    }
                }
                updateToolbar();
            }

        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        // The menu key opens the toolbar overflow and is consumed.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            mainToolbar.showOverflowMenu();
            return true;
        } else {
            return super.onKeyUp(keyCode, event);
        }
    }

    /**
     * Does nothing without a focused view. Exceptions are logged, not rethrown.
     */
    public void hideKeyboard() {
        try {
            InputMethodManager inputMgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

            View currentFocus = getCurrentFocus();
            if (currentFocus != null) {
                inputMgr.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
            }
        } catch (Exception e) {
            Logger.logException(TAG, e.getMessage(), e);
        }
    }

    private void addVoicemailMenu() {
        if (!Utils.isVoicemailEnabled()) {
            setMenuItemVisible(R.array.menu_voicemail, false);
        }
    }

    private void addCallPullMenu() {

        boolean isCallPullDisabled = getResources().getBoolean(R.bool.callpulldisabled);
        ConfigDetailsBean configDetailsBean = Utils.getConfigDetails();

        // Missing config counts as enabled. The resource flag, the restriction and telephony
        // availability must all allow pull call.
        if (!isCallPullDisabled && (configDetailsBean == null || configDetailsBean.isCallPullEnabled()) && !Utils.isCallPullRestricted() && Utils.isTelephonyAvailable(this)) {
            addMenuItemAfter(R.array.menu_pullcall, R.array.menu_divider_2);
        } else {
            setMenuItemVisible(R.array.menu_pullcall, false);
        }
    }


    private void addWebLinkMenu() {
        Logger.d(TAG, "create Web link");
        //Remove duplicate Links and Divider
        Iterator<MenuItemModel> iterator = menuItems.iterator();
        int listSize = 0;
        while (iterator.hasNext()) {
            MenuItemModel item = iterator.next();
            if (item.getId() == getResources().getInteger(R.integer.menu_support_link_id)) {
                iterator.remove();
            }
            if (item.getId() == getResources().getInteger(R.integer.menu_divider_id_3)) {
                if (listSize != 0) {
                    iterator.remove();
                }
                listSize++;
            }
        }
        if (getConfigBean() != null) {
            LinkBean linkBean = getConfigBean().getLinkBean();
            if (linkBean != null && linkBean.isEnabled() && linkBean.getLinkSize() > 0) {
                List<MenuItemModel> onSideMenuList = null;
                List<LinkBean.Link> linksList = linkBean.getLinks();

                Logger.d(TAG, "Link type: " + linkBean.getType());

                if (linkBean.getType().equals("direct")) {
                    if (linksList == null || linksList.size() <= 0) {
                        return;
                    }

                    onSideMenuList = new ArrayList<>();
                    int countLinkIcons = 0;
                    // Icons cycle through three. The counter also advances for disabled links, so
                    // with links 0 to 4 and link 1 disabled the icons are weblink_1, weblink_3,
                    // weblink_1, weblink_2.
                    int imgLinks[] = {R.drawable.weblink_1, R.drawable.weblink_2, R.drawable.weblink_3};
                    for (LinkBean.Link aLink : linksList) {
                        if (aLink.isEnabled()) {
                            int idx = countLinkIcons % 3;
                            int imgIcon = imgLinks[idx];
                            MenuItemModel weblink = new MenuItemModel(getResources().getInteger(R.integer.menu_support_link_id), 0, imgIcon);
                            weblink.setLink(aLink);  //Set link object in menuItemModel
                            // Enabled state reflects connectivity only at the time the menu is
                            // built.
                            if (NetworkManager.getInstance().isConnected(this)) {
                                weblink.setEnabled(true);
                            } else {
                                weblink.setEnabled(false);
                            }
                            onSideMenuList.add(weblink);
                        }
                        countLinkIcons++;
                    }
                } else {
                    if (linksList == null || linksList.size() <= 0) {
                        return;
                    }
                    // A single support links entry
                    onSideMenuList = new ArrayList<>();
                    onSideMenuList.add(new MenuItemModel(getResources().getInteger(R.integer.menu_support_link_id),
                            R.string.support_links, R.drawable.link));
                }
                if (onSideMenuList != null && onSideMenuList.size() > 0) {
                    Logger.d(TAG, "web button links size: " + onSideMenuList.size());
                    //Set the Divider to list.
                    MenuItemModel divider = new MenuItemModel(getResources().getInteger(R.integer.menu_divider_id_3), 0, 0);
                    int index = menuItems.indexOf(divider);
                    // The new divider goes first, so the result is [..., new divider, links...,
                    // existing divider]. If no existing divider is found, nothing is added.
                    onSideMenuList.add(0, divider);
                    if (index != -1) {
                        menuItems.addAll(index, onSideMenuList); //Set links before divider
                    }
                }
            }
        }
    }


    public void fetchContactForWebLink(LinkBean.Link weblink, boolean showProgress, boolean updatePresence) {
        Logger.d(TAG, "Fetch contact details ");
        if (showProgress) {
            // The progress dialog is shown before the contact lookup.
            Utils.showProgressDialog(this, "");
        }
        // Falls back to the database, trying the profile's impId and then its userId. The contact
        // passed on can still be null.
        Contact contactFromDb = ContactManager.getInstance().getContact(ContactManager.getInstance().getOwnContactInfo());
        if (contactFromDb == null) {
            DatabaseHelper db = ((IrisApp) getApplicationContext()).getDatabaseHelper();
            if (db != null) {
                UserProfileData userProfile = XsiManager.getInstance().getUserProfile();
                if (userProfile != null) {
                    String impId = userProfile.getImpId();
                    if (!TextUtils.isEmpty(impId)) {
                        contactFromDb = db.getContact(impId);
                    }
                    String localContactID = userProfile.getUserId();
                    if (contactFromDb == null && !TextUtils.isEmpty(localContactID)) {
                        contactFromDb = db.getContact(localContactID);
                    }
                }
            }
        }
        launchWebLink(contactFromDb, weblink, updatePresence);
    }

}
