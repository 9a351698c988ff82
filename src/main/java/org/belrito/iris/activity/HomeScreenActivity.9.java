package org.belrito.iris.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.belrito.android.common.activity.ActivityCallbacks;
import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.logging.Logger;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.umslibrary.model.LinkBean;
import com.cisco.uc.PresenceManager;
import com.cisco.webexcalling.R;
import com.google.android.gms.common.api.GoogleApiClient;

import d.a.n;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.belrito.iris.adapters.MenuAdapter;
import org.belrito.iris.analytics.Analytics;
import org.belrito.iris.app.AppHelper;
import org.belrito.iris.call.AppSettings;
import org.belrito.iris.call.dialog.CallDialogFragment;
import org.belrito.iris.datamodel.MenuItemModel;
import org.belrito.iris.datamodel.db.Contact;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.fragments.BaseDialogFragment;
import org.belrito.iris.fragments.ContactDetailDialogFragment;
import org.belrito.iris.fragments.DialPadDialogFragment;
import org.belrito.iris.fragments.DialPadFragment;
import org.belrito.iris.fragments.RightPanelFragment;
import org.belrito.iris.fragments.WebLinkFragment;
import org.belrito.iris.fragments.WebViewFragment;
import org.belrito.iris.listeners.ActivityListener;
import org.belrito.iris.listeners.LocationCallback;
import org.belrito.iris.listeners.WebLinkCallback;
import org.belrito.iris.managers.BridgeUtils;
import org.belrito.iris.managers.MessageCountManager;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.PreferenceUtils;
import org.belrito.iris.voicemail.StatusFragment;

public class HomeScreenActivity extends BaseActivity implements MenuItem.OnMenuItemClickListener, View.OnClickListener, View.OnLongClickListener, SearchView.OnQueryTextListener, ActivityCallbacks, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, MenuAdapter.SliderMenuListener, ActivityListener {
    private static final String LOG_TAG = "HomeScreenActivity";
    private DrawerLayout drawerLayout;
    private Dialog dialog;
    MenuItem searchMenuItem;
    private Toolbar mainToolbar, secondaryToolbar;
    private ClipboardManager.OnPrimaryClipChangedListener clipChangeListener;
    private TextView joinRoomText;
    private MenuAdapter menuAdapter;
    private SlideSwitchListener checkedChangeListener;
    private RelativeLayout contentLayout;
    private LinkedHashMap<Fragment, Fragment.SavedState> savedFragmentStates;
    private Handler handler = new Handler();
    private boolean active = false;
    private boolean inBackground;
    private boolean callSettingsCompleted;
    private boolean isLinkLaunching;
    private List<BroadcastReceiver> localReceivers = new ArrayList<>();

    private Intent pendingIntent;
    private Intent queuedIntent;
    private Intent deferredIntent;
    private int pendingFragmentCount = 0;
    private LocationCallback callStateHolder;
    private Timer loginTokenTimer;


    private PresenceManager.PresenceNotification presenceListener;
    private Intent groupChatIntent;
    private AppHelper appHelper;


    /**
     * Builds the url of the given link by replacing its tags with the user's values and launches it.
     *
     * @param selectedUser - Selected user details
     * @param link         - Link Bean object
     * @param isHomeClick  - when false and the landing page is open, the url is loaded there
     */
    private void buildWebLink(Contact selectedUser, LinkBean.Link link, boolean isHomeClick) {
        Logger.d(LOG_TAG, "web link replace tag with value");

        // No url will be built, so the landing page's progress indicator is switched off here
        // rather than left showing.
        if (BridgeUtils.getInstance().isLoggingOut() || BridgeUtils.getInstance().getUserProfile() == null) {
            WebViewFragment webViewFragment = (WebViewFragment)
                    getSupportFragmentManager().findFragmentByTag(WebViewFragment.TAG);
            if (webViewFragment != null) {
                webViewFragment.showProgress(false);
                webViewFragment.setProgressVisibility(View.GONE);
            }
            return;
        }
        // Login details must be loaded before the check below, because the XSP value comes from
        // them.
        BridgeUtils.getInstance().loadLoginDetails();


        if (BridgeUtils.getInstance().getLoginDetails() != null && link != null && !TextUtils.isEmpty(link.getUrl())) {
            Logger.d(LOG_TAG, "login Details available");
            String url = link.getUrl();

            // In the "ext" target the optional token placeholder is renamed, so
            // "%(OptionalBWToken)" becomes "%(BWToken)" and the fetch below starts. In any other
            // target it is left alone, and the last replacement below turns it into "0".
            if (url.contains("OptionalBWToken")) {
                if ("ext".equalsIgnoreCase(link.getTarget())) {
                    url = url.replaceAll("OptionalBWToken", "BWToken");
                }
            }

            ConfigDetailsBean config = getConfigDetails();
            String extension = null;
            String username = null;
            if (config != null) {
                username = getConfigDetails().getSipUsername();
            }
            String workPhone = null;
            String mobilePhone = null;
            if (selectedUser != null) {
                workPhone = AppUtils.getContactNumber(selectedUser, 2, false);
                mobilePhone = AppUtils.getContactNumber(selectedUser, 8, false);
                extension = AppUtils.getContactNumber(selectedUser, 4, false);
            }

            boolean shouldEncode = link.isEncode();

            // Masks "BWToken=" or "token=" plus the value up to the next "&" in the logged copy
            // only; the url itself is unchanged. For example, "a?BWToken=xyz&b=1" logs as
            // "a?******&b=1".
            String logUrl = url.replaceAll("(?i)(\\s*BWToken|token\\s*)(\\s*=\\s*)(.*?)(.&)", "******&");
            Logger.d(LOG_TAG, "Before replace url " + logUrl);

            // Each placeholder is "%(" plus a case-insensitive name plus ")", so "%(bwuserid)"
            // also matches. A null value becomes "" through encodeParam. For example,
            // "u=%(BWUserID)" with user id "jo smith" and encoding on gives "u=jo%20smith".
            url = (
                    url.replaceAll("%(\\((?i)BWUserID\\))", encodeParam(BridgeUtils.getInstance().getUserId(), shouldEncode)))
                    .replaceAll("%(\\((?i)FirstName\\))", encodeParam(BridgeUtils.getInstance().getUserProfile().getFirstName(), shouldEncode))
                    .replaceAll("%(\\((?i)LastName\\))", encodeParam(BridgeUtils.getInstance().getUserProfile().getLastName(), shouldEncode))
                    .replaceAll("%(\\((?i)Username\\))", encodeParam(username, shouldEncode))
                    .replaceAll("%(\\((?i)JID\\))", encodeParam(BridgeUtils.getInstance().getUserProfile().getImpId(), shouldEncode))
                    .replaceAll("%(\\((?i)EMailAddress\\))", encodeParam(BridgeUtils.getInstance().getUserProfile().getEmailAddress(), shouldEncode)

                    )
                    .replaceAll("%(\\((?i)WorkPhone\\))", encodeParam(workPhone, shouldEncode))
                    .replaceAll("%(\\((?i)MobilePhone\\))", encodeParam(mobilePhone, shouldEncode))
                    .replaceAll("%(\\((?i)Extension\\))", encodeParam(extension, shouldEncode))
                    .replaceAll("%(\\((?i)Language\\))", encodeParam(Locale.getDefault().getLanguage(), shouldEncode))
                    .replaceAll("%(\\((?i)XSP\\))", encodeParam(BridgeUtils.getInstance().getLoginDetails().getXsp(), shouldEncode))
                    .replaceAll("%(\\((?i)OptionalBWToken\\))", Integer.toString(0));

            logUrl = url.replaceAll("(?i)(\\s*BWToken|token\\s*)(\\s*=\\s*)(.*?)(.&)", "******&");
            Logger.d(LOG_TAG, "After replace url " + logUrl);
            // This check is case-sensitive, so only the exact spelling "%(BWToken)" starts a token
            // fetch. The replacement in onLoginTokenReceived ignores case.
            if (url.contains("%(BWToken)")) {
                // The timer acts as a 20 second lock. While it runs, a second link that needs a
                // token is dropped, not queued.
                if (startLoginTokenWait()) {
                    Logger.d(LOG_TAG, "Fetch LoginToken");

                    final String _url = url;
                    BridgeUtils.getInstance().fetchLoginToken()
                            .subscribe(loginToken -> onLoginTokenReceived(_url, "(?i)(\\s*BWToken|token\\s*)(\\s*=\\s*)(.*?)(.&)", link, isHomeClick, loginToken),
                                    throwable -> onLoginTokenError(throwable));
                } else {
                    Logger.d(LOG_TAG, "Fetching LoginToken in progress");
                }

            } else {
                launchWebLink(link, url, isHomeClick);
            }
        }
    }

    private void onLoginTokenReceived(String url, String maskRegex, LinkBean.Link link, boolean isHomeClick, String loginToken) throws Exception {
        Logger.d(LOG_TAG, "After replace LoginToken " + url.replaceAll(maskRegex, "******&"));

        // The placeholder is matched case-insensitively and replaced with the raw token. The token
        // is not passed through encodeParam.
        String effectiveUrl = url.replaceAll("%(\\((?i)BWToken\\))", loginToken);
        launchWebLink(link, effectiveUrl, isHomeClick);
        // The lock is released only after the launch, so the next token link fetches a fresh
        // token.
        cancelLoginTokenWait();
    }

    private void onLoginTokenError(Throwable throwable) throws Exception {
        // launchWebLink never runs on this path, so the progress dialog is hidden here instead.
        AppUtils.hideProgressDialog();
        Logger.logException(LOG_TAG, throwable.getMessage(), throwable);
        cancelLoginTokenWait();
    }

    private boolean startLoginTokenWait() {
        if (loginTokenTimer == null) {
            showLoginTokenWait();
            return true;
        }
        return false;
    }

    /**
     * Starts a 20 second wait for the login token; no new fetch starts until it ends or is cancelled.
     */
    public void showLoginTokenWait() {
        Logger.d(LOG_TAG, "awaitLoginToken...");
        // Each Timer owns a thread. Cancelling the previous one first keeps at most one wait timer
        // alive.
        cancelLoginTokenWait();
        loginTokenTimer = new Timer();
        loginTokenTimer.schedule(
                new TimerTask() {
                    @Override
                    public void run() {
                        Logger.d(LOG_TAG, "LoginToken wait time out");
                        // This runs on the Timer's own thread. After 20000 ms the lock lifts even
                        // if the fetch has not answered, so a later link can start another fetch.
                        loginTokenTimer = null;
                    }
                },
                20000
        );

    }

    public void cancelLoginTokenWait() {
        if (loginTokenTimer != null) {
            Logger.d(LOG_TAG, "cancelAwaitLoginToken...");
            loginTokenTimer.cancel();
            loginTokenTimer = null;
        }
    }

    private String encodeParam(String param, boolean shouldEncode) {
        try {
            if (param == null) {
                return "";
            } else {
                // Uri.encode leaves letters, digits and the characters in its second argument as
                // they are, and percent-escapes the rest as UTF-8.
                return shouldEncode ? Uri.encode(param, "UTF-8") : param;
            }
        } catch (Exception e) {
            Logger.logException(LOG_TAG, e.getMessage(), e);
            return param;
        }
    }


    private void launchWebLink(LinkBean.Link link, String url, boolean isHomeClick) {
        try {
            // While a launch is flagged as in progress, later launches return here without hiding
            // the progress dialog.
            if (isLinkLaunching) {
                return;
            }
            AppUtils.hideProgressDialog();

            // Masks a BWToken value up to the next "&". For example, "x?BWToken=abc&y=1" logs as
            // "x?******&y=1".
            Logger.d(LOG_TAG, "encoded url: " + url.replaceAll("(?i)(\\s*BWToken\\s*)(\\s*=\\s*)([^&]*)", "******"));

            WebViewFragment webViewFragment = (WebViewFragment)
                    getSupportFragmentManager().findFragmentByTag(WebViewFragment.TAG);

            // When this is not a home click and the landing page exists, the url loads there. The
            // saved parameters are kept only when the link's template url equals the landing url.
            if (!isHomeClick && webViewFragment != null) {
                if (link.getUrl().equalsIgnoreCase(webViewFragment.getLandingUrl())) {
                    PreferenceUtils.putString("landing_page_url_params", url);
                }
                final String _url = url;
                // This method can be reached from the token callback, so fragment access is posted
                // to the UI thread.
                runOnUiThread(() -> loadLandingUrl(webViewFragment, _url));
            } else {
                // The "main" and "csw" targets only reuse a WebLinkFragment that is already shown.
                // If none is found, nothing opens.
                if (link.getTarget() != null && link.getTarget().equalsIgnoreCase("main")) {
                    runOnUiThread(() -> showMainWebLink(url));

                } else if (link.getTarget() != null && link.getTarget().equalsIgnoreCase("csw")) {
                    runOnUiThread(() -> showCswWebLink(url));
                } else {
                    // Any other target, including null, opens outside the app through ACTION_VIEW.
                    Analytics.getInstance().trackEvent("Web Link");
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    AppUtils.launchIntent(intent);
                }
            }

        } catch (Exception e) {
            Logger.logException(LOG_TAG, e.getMessage(), e);
        }
    }


    private static void loadLandingUrl(WebViewFragment webViewFragment, String url) {

        webViewFragment.loadUrl(url);
    }

    private void showMainWebLink(String url) {
        WebLinkFragment currentFrmgt = (WebLinkFragment) getSupportFragmentManager().findFragmentByTag(WebLinkFragment.TAG);
        if (currentFrmgt != null) {
            currentFrmgt.loadUrl(url);
        }
    }

    private void showCswWebLink(String url) {
        WebLinkFragment webLinkFragment = (WebLinkFragment) getSupportFragmentManager().findFragmentByTag(WebLinkFragment.TAG);
        if (webLinkFragment != null) {
            webLinkFragment.loadCswUrl(url);
        }
    }

    public void showWebLinkFragment(LinkBean.Link link) {
        Logger.e(LOG_TAG, "Launching Web Link View Fragment");
        WebLinkFragment webFragment = new WebLinkFragment();
        webFragment.setLink(link);
        webFragment.setCallback((WebLinkCallback) null);
        getFragmentHelper().showDialog(webFragment, WebLinkFragment.TAG);
    }

    public void dismissWebLink() {
        WebLinkFragment webFragment = (WebLinkFragment) getSupportFragmentManager().findFragmentByTag(WebLinkFragment.TAG);
        if (webFragment != null) {
            webFragment.dismiss();
            refreshActiveFragment(false);
        } else {
            navigateBack(false);
        }
    }


    /**
     * Shows the call type screen: in the common dialog on tablets, in the content frame on phones.
     *
     * @param type call type
     */
    public void showCallTypeFragment(int type) {

        Bundle bundle = new Bundle();
        bundle.putInt("type", type);

        if (getResources().getBoolean(R.bool.isTablet)) {
            // Types 1, 2 and 3 come from requestNewSipCall, requestSipTransfer and
            // requestSipConference. On tablets the screen opens in the common dialog with id 2003.
            bundle.putInt("fragmentId", 2003);
            showCommonDialog(bundle);
        } else {
            AppSettings.getInstance().hideCallScreen();
            showNewCallFragment(bundle, null);
        }
    }

    public void showNewCallFragment(Bundle bundle, FragmentManager fragmentManager) {

        // Close Profile Fragment
        ContactDetailDialogFragment contactDetailsFragment =
                (ContactDetailDialogFragment) getSupportFragmentManager().
                        findFragmentByTag("ContactDetailDialogFragment");

        if (contactDetailsFragment != null) {
            contactDetailsFragment.dismiss();
        }

        // Collapse Search View
        if (mainToolbar != null) {
            mainToolbar.collapseActionView();
        }


        Logger.e(LOG_TAG, "Launching New Call Fragment");
        RightPanelFragment rightPanelFragment = new RightPanelFragment();
        rightPanelFragment.setArguments(bundle);

        FragmentTransaction transaction;
        // A null manager means the activity's own manager. Callers can pass a child manager to
        // place the fragment inside a dialog.
        if (fragmentManager == null) {
            transaction = getSupportFragmentManager().beginTransaction();
        } else {
            transaction = fragmentManager.beginTransaction();
        }

        // The four animations are enter, exit, pop enter and pop exit, so going back plays the
        // reverse slide.
        transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        transaction.replace(R.id.content_frame, rightPanelFragment, RightPanelFragment.TAG);
        transaction.addToBackStack(RightPanelFragment.TAG);
        // Allowing state loss lets this run after the state is saved. Such a commit is not
        // restored if the activity is recreated.
        transaction.commitAllowingStateLoss();

    }


    /**
     * Shows the dial pad fragment in the content frame.
     *
     * @param sipType sip type
     * @param type    type
     */
    public void showDialpadFragment(int sipType, int type, FragmentManager fragmentManager) {
        Logger.e(LOG_TAG, "Launching Dialpad Fragment");

        DialPadFragment fragment = new DialPadFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("sip_type", sipType);
        bundle.putInt("type", type);
        fragment.setArguments(bundle);

        FragmentTransaction transaction;
        if (fragmentManager == null) {
            transaction = getSupportFragmentManager().beginTransaction();
        } else {
            transaction = fragmentManager.beginTransaction();
        }

        transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        // Replacing the content frame and adding the transaction to the back stack makes back
        // return to the previous screen.
        transaction.replace(R.id.content_frame, fragment, DialPadFragment.TAG);
        transaction.addToBackStack(DialPadFragment.TAG);
        transaction.commitAllowingStateLoss();
        updateToolbarState();
    }

    /**
     * Opens voice mail unless it is already in the foreground.
     */
    public void showVoicemail() {

        Logger.d(LOG_TAG, "Voice mail action");
        drawerLayout.closeDrawers();
        FragmentManager manager;
        if (getResources().getBoolean(R.bool.isTablet)) {
            manager = getCommonDialogChildManager();
        } else {
            manager = getSupportFragmentManager();
        }

        // On tablets the check looks inside the common dialog. The return comes before any dialog
        // is dismissed, so an already visible voicemail leaves the other dialogs open.
        if (manager != null) {
            final Fragment fragment = manager.findFragmentById(R.id.content_frame);
            if (fragment instanceof StatusFragment) {
                Logger.d(LOG_TAG, "Voice mail fragment is already in foreground");
                return;
            }
        }

        Fragment contactDetailsFragment =
                getSupportFragmentManager().findFragmentByTag("ContactDetailDialogFragment");

        if (contactDetailsFragment instanceof ContactDetailDialogFragment) {
            ((ContactDetailDialogFragment) contactDetailsFragment).dismissAllowingStateLoss();
        }

        Fragment callDialog = getSupportFragmentManager().findFragmentByTag("calldialogfragment");
        if (callDialog instanceof CallDialogFragment) {
            ((CallDialogFragment) callDialog).dismissAllowingStateLoss();
        }

        //for tablet device open Voice mail as pop up, for phone open as full screen
        if (getResources().getBoolean(R.bool.isTablet)) {
            Bundle args = new Bundle();
            args.putInt("fragmentId", 1025);
            args.putInt("position", 0);
            showCommonDialog(args);
        } else {
            openMenuDestination(0, 1025, null, null);
        }
    }


    public void requestNewSipCall() {

        Logger.e(LOG_TAG, "Request New Sip Call");
        showCallTypeFragment(1);

    }

    public void requestSipTransfer() {

        Logger.e(LOG_TAG, "Request Sip Transfer ");
        showCallTypeFragment(2);

    }


    public void requestSipConference() {

        Logger.e(LOG_TAG, "Request Sip Conference ");
        showCallTypeFragment(3);

    }


    /**
     * Restores the call screen when it is minimized.
     *
     * @param call Call
     */
    @Override
    public void onCallUpdated(Call call, boolean automatic) {
        if (AppSettings.getInstance().isCallScreenMinimized()) {
            AppSettings.getInstance().restoreCallScreen();
        }
    }

    /**
     * Posts showing the xsi call screen to the message queue.
     */
    @Override
    public void showXsiCall() {
        Logger.e(LOG_TAG, "Show Xsi Call");
        // new Handler() binds to the calling thread's looper, so the caller must be on a looper
        // thread. The screen shows after the current message finishes.
        new Handler().post(HomeScreenActivity::showXsiCallScreen);
    }

    private static void showXsiCallScreen() {
        AppSettings.getInstance().showXsiCallScreen();
    }

    /**
     * Shows the dial pad dialog unless it is already added.
     */
    @Override
    public void showDialpadTab() {
        Logger.e(LOG_TAG, "Show Dialpad Tab");
        DialPadDialogFragment dialPadDialogFragment = (DialPadDialogFragment) getSupportFragmentManager().
                findFragmentByTag("DialPadDialogFragment");
        if (dialPadDialogFragment == null) {
            dialPadDialogFragment = new DialPadDialogFragment();
        }

        if (!dialPadDialogFragment.isAdded()) {
            getFragmentHelper().showDialog(dialPadDialogFragment, "DialPadDialogFragment");
            // Running the transaction now makes an immediate second call find the fragment by tag
            // as added, so it is not shown twice.
            getSupportFragmentManager().executePendingTransactions();
        }
    }

    @Override
    public void showCallParticipants(Call call) {

        // Look up the group chat whose room matches the call's room id
        final String roomId = AppSettings.getInstance().getRoomId(call);

        // With a room id, every matching group chat calls openParticipantsFragment once. With no
        // match nothing opens, and errors are only logged.
        if (!TextUtils.isEmpty(roomId)) {
            n.fromIterable(MessageCountManager.getInstance().getMessages())
                    .filter(item -> isGroupChatForCall(roomId, item))
                    .subscribeOn(d.a.i.a_2.b())
                    .observeOn(d.a.a.b.a_2.a())
                    .subscribe(new d.a.g.c_2<MessageBean>() {
                        @Override
                        public void onNext(MessageBean messageBean) {
                            openParticipantsFragment(getRoomIdForMessage(messageBean), roomId);
                        }

                        @Override
                        public void onError(Throwable e) {
                            Logger.d(LOG_TAG, e.getMessage());
                        }

                        @Override
                        public void onComplete() {

                        }
                    });
        } else {
            // Without a room id, the participants come straight from the call's remote contacts.
            showParticipantList(call.getRemoteContactInfosList());

        }

    }

    private boolean isGroupChatForCall(String roomId, MessageBean item) throws Exception {
        // The room id is compared case-insensitively with the chat's room title.
        return ("groupchat".equalsIgnoreCase(item.getType())
                && roomId.equalsIgnoreCase(getRoomTitle(item)));
    }

    @Override
    public void showVoicemailTab() {
        runWhenReady(this::showHomeOrVoicemail);
    }

    private void showHomeOrVoicemail() {
        // Voicemail is enabled but has no login details: nothing is shown. Voicemail is disabled:
        // the dial pad opens with type 0.
        if (AppSettings.getInstance().isVoicemailEnabled()) {
            if (BridgeUtils.getInstance().getLoginDetails() != null) {
                showVoicemail();
            }
        } else {
            Bundle bundle = new Bundle();
            bundle.putInt("type", 0);
            showDialPad(bundle,null);
        }
    }

    /**
     * Shows the call log tab when call history is enabled.
     */
    @Override
    public void showCallLogTab() {
        if (AppUtils.isCallHistoryEnabled()) {
            Logger.e(LOG_TAG, "Show call log Tab");
            AppSettings.getInstance().hideCallScreen();
            showCallHistory((Bundle) null, (FragmentManager) null);
        }
    }


    public void dismissAllDialogs(FragmentManager fm) {
        // Walks the manager and all child managers and dismisses every BaseDialogFragment

        Logger.e(LOG_TAG, "dismiss all dialogs");
        // Recurses into every fragment's child manager, including dialogs just dismissed. The
        // recursion depth equals the fragment nesting depth.
        for (Fragment frag : fm.getFragments()) {
            if (frag != null) {
                if (frag instanceof BaseDialogFragment) {
                    ((DialogFragment) frag).dismissAllowingStateLoss();
                }
                dismissAllDialogs(frag.getChildFragmentManager());
            }
        }
    }

    public void onVoicemailUpdated() {
        Logger.d(LOG_TAG, "update vm count");
        updatePresenceAsync();
        updateHamburgerIcon();
    }

    public void refreshVoicemailCount() {
        Logger.d(LOG_TAG, "update vm count");
        updatePresenceAsync();
        updateHamburgerIcon();
    }

    public void updateOutgoingCallOption() {
        if (menuAdapter != null) {
            MenuItemModel item = menuAdapter.findItem(getResources().getInteger(R.integer.menu_use_voip));
            if (item != null) {
                // The option is checked only when outgoing call options are enabled and the option
                // equals 3.
                boolean selected = AppSettings.getInstance().isOutgoingCallOptionEnabled()
                        && CallSettings.getInstance().getOutgoingCallOption() == 3 ?
                        true : false;
                Logger.d(LOG_TAG, "Outgoing Call Option :" + selected);

                item.setChecked(selected);
                updatePresenceAsync();
            }
        }
    }

    // The second view gets the medium size while the first one is visible, else the navigation size
    public void applyTextSize(TextView textView, TextView softwareKey) {
        if (textView != null && softwareKey != null) {
            if (textView.getVisibility() == View.VISIBLE) {
                // getDimension already returns pixels, so the unit is PX. The default sp unit
                // would scale the size a second time.
                softwareKey.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.FixedMediumStyle));
            } else {
                softwareKey.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.FixedNavigationStyle));
            }
        } else if (softwareKey != null) {
            // A null first view counts as not visible.
            softwareKey.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.FixedNavigationStyle));
        }
    }


    public boolean isFragmentVisible() {
        return inBackground;
    }


    public boolean handleDeepLink(Uri uri, final View selectedView) {
        final String host = uri.getHost();
        String ref = uri.getQueryParameter("ref");
        String error = "unrecognized scheme";
        int menuItemId;
        // The host must be non-null: a switch on a null String throws NullPointerException, and
        // getHost() is null for a URI without an authority.
        switch (host) {
            case "favorites":
                menuItemId = 3;
                break;
            case "groups":
                menuItemId = 4;
                break;
            case "callhistory":
                menuItemId = 2;
                break;
            case "voicemail":
                menuItemId = 8;
                break;
            case "directory":
                menuItemId = 5;
                break;
            case "messages":
                menuItemId = 1;
                break;
            case "profile":
                menuItemId = 11;
                break;
            case "callroom":
                menuItemId = 13;
                break;
            case "about":
                menuItemId = 9;
                break;
            case "close":
                menuItemId = 0;
                break;
            case "weblink":
                menuItemId = 15;
                break;
            case "settings":
                menuItemId = 10;
                break;
            case "callsettings":
                menuItemId = 14;
                break;
            case "dialpad":
                menuItemId = 7;
                break;
            case "location":
                menuItemId = 12;
                break;
            case "availability":
                menuItemId = 6;
                break;
            default:
                menuItemId = -1;
                break;
        }

        // Hosts map first to a menu id and then to a fragment id. An unknown host ends at the
        // default branch and returns false without tracking.
        int fragmentId;
        switch (menuItemId) {
            case 0:
                // close is handled here only
                dismissWebLink();
                return true;
            case 1:
                fragmentId = 1001;
                break;
            case 2:
                if (AppUtils.isCallHistoryEnabled()) {
                    fragmentId = 1010;
                    break;
                }
                // With call history off, the deep link is still consumed. It returns true and is
                // tracked as "unrecognized scheme".
                fragmentId = -1;
                break;
            case 3:
                fragmentId = 1005;
                break;
            case 4:
                fragmentId = 1006;
                break;
            case 5:
                fragmentId = 1007;
                break;
            case 6:
                fragmentId = 1031;
                break;
            case 7:
                fragmentId = 1009;
                break;
            case 8:
                fragmentId = 1025;
                break;
            case 9:
                fragmentId = 1019;
                break;
            case 10:
                fragmentId = 1015;
                break;
            case 11:
                fragmentId = 1032;
                break;
            case 12:
                fragmentId = 1033;
                break;
            case 13:
                fragmentId = 1002;
                break;
            case 14:
                fragmentId = 1034;
                break;
            case 15: {
                Logger.e(LOG_TAG, "Launching Support Links fragment");
                ConfigDetailsBean configDetails = getConfigDetails();
                fragmentId = -1;
                if (configDetails != null) {
                    LinkBean linkBean = configDetails.getLinkBean();
                    // Only the "direct" link type is searched by the "ref" query parameter. Any
                    // other type opens fragment 1018.
                    if (linkBean != null && linkBean.getType().equals("direct")) {
                        // Null links means zero iterations, which leaves fragmentId at -1 and the
                        // error unchanged.
                        for (int i = 0; i < (linkBean.getLinks() != null ? linkBean.getLinks().size() : 0); i++) {
                            String link = linkBean.getLinks().get(i).getRef();
                            if (!TextUtils.isEmpty(link) && !TextUtils.isEmpty(ref) && link.equalsIgnoreCase(ref)) {
                                LinkBean.Link currentLink = linkBean.getLinks().get(i);

                                if (currentLink != null && currentLink.getUrl() != null) {
                                    if (currentLink.getTarget() != null && currentLink.getTarget().equalsIgnoreCase("main")) {
                                        showWebLinkFragment(currentLink);
                                    } else {
                                        fetchContactDetails(currentLink, true, true);
                                    }
                                    error = "OK";
                                    // This break leaves only the for loop. The break after the
                                    // block then leaves the switch.
                                    break;
                                }
                            }
                        }
                    } else {
                        fragmentId = 1018;
                    }
                }
                break;
            }
            default:
                Logger.d("DeepLink", "URL not supported");
                return false;
        }

        // A fragment id of -1 skips opening but still reaches the tracking call below.
        if (fragmentId != -1) {
            error = "OK";
            // On tablets, ids for which isIgnoredNotification holds open in the common dialog.
            // Everything else goes through the menu navigation.
            if (getResources().getBoolean(R.bool.isTablet) && isIgnoredNotification(fragmentId)) {
                Bundle bundle = new Bundle();
                bundle.putInt("fragmentId", fragmentId);
                showCommonDialog(bundle);
            } else {
                openMenuDestination(-1, fragmentId, null, selectedView);
            }
        }

        Analytics.getInstance().getDeepLinkTracker().trackDeepLink(uri.toString(), error);


        return true;
    }


    public ConfigDetailsBean getConfigDetails() {
        return AppUtils.getConfigDetails();
    }


}
