package org.belrito.iris.activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.accessibility.AccessibilityManager;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.belrito.android.common.activity.ActivityCallbacks;
import com.belrito.android.common.fragment.SwitchableBaseFragment;
import com.belrito.android.logging.Logger;
import com.belrito.android.umslibrary.model.DeploymentModel;
import com.belrito.android.umslibrary.response.PresenceInfoResponse;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.belrito.android.xsilibrary.model.CallTarget;
import com.cisco.webexcalling.R;
import com.google.android.gms.common.api.GoogleApiClient;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Vector;

import org.belrito.iris.adapters.SliderMenuAdapter;
import org.belrito.iris.analytics.Analytics;
import org.belrito.iris.content.ContentFragment;
import org.belrito.iris.datamodel.SliderMenuItem;
import org.belrito.iris.datamodel.db.Contact;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.fragments.CallControlSettingsFragment;
import org.belrito.iris.fragments.ConversationFragment;
import org.belrito.iris.fragments.DialerFragment;
import org.belrito.iris.fragments.MessagingFragment;
import org.belrito.iris.fragments.ParticipantsListFragment;
import org.belrito.iris.fragments.RecentCallsFragment;
import org.belrito.iris.fragments.SettingsFragment;
import org.belrito.iris.fragments.SplitViewFragment;
import org.belrito.iris.fragments.SwitchableFragment;
import org.belrito.iris.fragments.SwitchableListFragment;
import org.belrito.iris.fragments.SwitchablePagerFragment;
import org.belrito.iris.fragments.WebViewFragment;
import org.belrito.iris.http.ApiClient;
import org.belrito.iris.listener.CallEventListener;
import org.belrito.iris.listener.CallStateListener;
import org.belrito.iris.manager.BridgeUtils;
import org.belrito.iris.manager.ContactDirectory;
import org.belrito.iris.manager.PresenceManager2;
import org.belrito.iris.manager.RoomManager;
import org.belrito.iris.settings.AppSettings;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.BrandingHelper;
import org.belrito.iris.util.PreferenceUtils;
import org.belrito.iris.widget.CallFeatureWidgetProvider;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class HomeScreenActivity extends BaseActivity implements MenuItem.OnMenuItemClickListener,
    View.OnClickListener, View.OnLongClickListener, SearchView.OnQueryTextListener, ActivityCallbacks,
    GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
    SliderMenuAdapter.SliderMenuListener, CallEventListener {

  private Dialog dialog;
  private View contentView;
  private AccessibilityManager accessibilityManager;
  private TextView callRoomText;
  private TextView joinRoomText;
  private TextView noSelectionText;
  private RelativeLayout contentLayout;
  private Intent launchIntent;
  private boolean stateSaved;
  MenuItem searchMenuItem;
  private Toolbar actionBar;
  private Toolbar actionBarSecondary;
  private SliderMenuAdapter menuAdapter;
  private DrawerLayout drawerLayout;
  private CallStateListener callStateListener;
  private Handler handler = new Handler();
  /**
   * 0 means no presence request has been sent yet.
   */
  private long timestamp = 0L;
  private boolean active = false;
  private List<BroadcastReceiver> receivers = new ArrayList<>();
  private LinkedHashMap<Fragment, Fragment.SavedState> savedFragmentStates;
  private BroadcastReceiver gcmReceiver;
  private BroadcastReceiver callStateReceiver;
  private BroadcastReceiver broadcastReceiver;

  /**
   * Returns to the landing page when the given fragment does not belong to the landing target type.
   */
  private boolean ensureLandingFragment(final Fragment fragment) {
    boolean mismatch = false;
    if (fragment == null) {
      return false;
    }
    final DeploymentModel.TargetType type = getLandingTargetType();
    // && binds tighter than ||, so each line pairs one landing type with the fragment class it
    // expects. Landing types not listed here never count as a mismatch.
    if (type == DeploymentModel.TargetType.MESSAGING && !(fragment instanceof MessagingFragment)
        || type == DeploymentModel.TargetType.RECENT_CALLS && !(fragment instanceof RecentCallsFragment)
        || type == DeploymentModel.TargetType.WEB_VIEW && !(fragment instanceof WebViewFragment)
        || type == DeploymentModel.TargetType.DIAL_PAD && !(fragment instanceof DialerFragment)) {
      mismatch = true;
    }
    if (mismatch) {
      // If the navigator cannot reset right now, the reset is only flagged. resetToLandingPage
      // clears the flag again.
      if (getNavigator().canReset()) {
        resetToLandingPage();
      } else {
        getNavigator().setResetPending(true);
      }
    }
    return mismatch;
  }

  private void updateEmptyDetailText() {
    if (noSelectionText != null) {
      final DeploymentModel.TargetType type = getLandingTargetType();
      if (type == DeploymentModel.TargetType.MESSAGING) {
        noSelectionText.setText(R.string.no_message_selected);
      } else if (type == DeploymentModel.TargetType.RECENT_CALLS) {
        noSelectionText.setText(R.string.no_call_selected);
      } else {
        noSelectionText.setText("");
      }
    }
  }

  public void resetToLandingPage() {
    // Pops every entry synchronously, so the show call below always starts from an empty back
    // stack.
    while (getSupportFragmentManager().getBackStackEntryCount() > 0) {
      getSupportFragmentManager().popBackStackImmediate();
    }
    final DeploymentModel.TargetType type = getLandingTargetType();
    if (type == DeploymentModel.TargetType.WEB_VIEW) {
      // The web view is told to create its fragment only when no landing fragment exists yet.
      showWebView(getLandingFragment() == null);
    } else if (type == DeploymentModel.TargetType.RECENT_CALLS) {
      showRecentCalls((Bundle) null, (FragmentManager) null);
    } else if (type == DeploymentModel.TargetType.DIAL_PAD) {
      showDialPad(null, null);
    } else {
      // Every other type, including the MESSAGING fallback, lands on messaging.
      showMessaging((Bundle) null, (FragmentManager) null);
    }
    updateEmptyDetailText();
    getNavigator().setResetPending(false);
  }

  public Dialog getCurrentDialog() {
    return dialog;
  }

  public void setCurrentDialog(final Dialog currentDialog) {
    dialog = currentDialog;
  }

  public void refreshMenuFragment() {
    if (isRootScreen()) {
      final FragmentManager fragmentManager = getSupportFragmentManager();
      final Fragment menuFragment = fragmentManager.findFragmentById(R.id.menu_frame);
      if (menuFragment instanceof MessagingFragment) {
        final MessagingFragment messagingFragment = (MessagingFragment) menuFragment;
        messagingFragment.refresh();
      } else if (menuFragment instanceof RecentCallsFragment) {
        final RecentCallsFragment recentCallsFragment = (RecentCallsFragment) menuFragment;
        recentCallsFragment.refresh();
      } else if (menuFragment instanceof DialerFragment) {
        final DialerFragment dialerFragment = (DialerFragment) menuFragment;
        dialerFragment.refresh();
      }
    }
  }

  public boolean isContentFragmentMissing() {
    final FragmentManager fragmentManager = getSupportFragmentManager();
    final Fragment fragment = fragmentManager.findFragmentById(R.id.content_frame);
    // A fragment that is found but not added still counts as missing.
    if (fragment == null || !fragment.isAdded()) {
      return true;
    }
    return false;
  }

  public boolean isMessagingVisible() {
    // On tablets, visibility comes only from the split view. Without it the answer is false.
    if (getResources().getBoolean(R.bool.isTablet)) {
      final SplitViewFragment splitViewFragment =
          (SplitViewFragment) getSupportFragmentManager().findFragmentByTag("SplitViewFragment");
      return splitViewFragment != null
          && (!splitViewFragment.isFragmentHidden(MessagingFragment.TAG)
          || !splitViewFragment.isFragmentHidden(ConversationFragment.TAG));
    }
    // On phones, messaging in the menu frame counts even when the content frame shows something
    // else.
    if (getSupportFragmentManager().findFragmentById(R.id.menu_frame) instanceof MessagingFragment) {
      return true;
    }
    final Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
    return fragment instanceof MessagingFragment || fragment instanceof ConversationFragment;
  }

  public void refreshActiveFragment(final boolean forcedRefresh) {
    // Only a web-view landing page reloads the menu fragment. A back stack of exactly one entry
    // counts as root level.
    if (getLandingTargetType() == DeploymentModel.TargetType.WEB_VIEW) {
      final FragmentManager fragmentManager = getSupportFragmentManager();
      final Fragment menuFragment = fragmentManager.findFragmentById(R.id.menu_frame);

      if (menuFragment instanceof WebViewFragment) {
        // refresh webpage only for root level or forced refresh
        if (fragmentManager.getBackStackEntryCount() == 1 || forcedRefresh) {
          ((WebViewFragment) menuFragment).reload();
        }
      }
    }

    // The content-frame refresh runs for every landing type, after any web-view reload.
    final FragmentManager fragmentManager = getSupportFragmentManager();
    final Fragment menuFragment = fragmentManager.findFragmentById(R.id.content_frame);
    if (menuFragment instanceof ContentFragment) {
      ((ContentFragment) menuFragment).refresh();
    }
  }

  public DeploymentModel.TargetType getLandingTargetType() {
    // The preference holds a TargetType ordinal, so reordering the enum constants changes what
    // stored values mean. A missing value (-1) falls back to MESSAGING. An out-of-range value such
    // as 9 with fewer constants throws, is logged and also yields MESSAGING.
    final int target = PreferenceUtils.getInt("landing_page", -1);
    if (target != -1) {
      try {
        return DeploymentModel.TargetType.values()[target];
      } catch (Exception e) {
        Logger.error("HomeScreenActivity", "Error while get landing page",
            e);
      }
    }
    return DeploymentModel.TargetType.MESSAGING;
  }

  /**
   * Open settings screen based on intent
   * @param intent {@link Intent}
   */
  private void openSettingsFromIntent(final Intent intent) {
    Logger.d("HomeScreenActivity", "handleSettingIntent");
    // Only these two actions are handled, compared case-insensitively. A null intent or null
    // action also returns here, so getAction() below is non-null.
    if (intent == null || (
        !"notification_settings".equalsIgnoreCase(
            intent.getAction())
            && !"widget_settings".equalsIgnoreCase(
            intent.getAction()))) {
      return;
    }
    if (intent.getAction().equalsIgnoreCase("notification_settings")) {
      Analytics.getInstance().trackEvent("Settings - Notification",
          "call control settings - notification");
    } else {
      Analytics.getInstance().trackEvent("Settings - Widget",
          "call control settings - widget");
    }

    if (getResources().getBoolean(R.bool.isTablet)) {
      final Bundle bundle = new Bundle();
      bundle.putInt("fragmentId", 2006);
      bundle.putBoolean("KEY_BUNDLE_LAUNCH_CALL_FROM",
          AppUtils.isCallFromEnabled());
      showInDialog(bundle);
    } else {

      final FragmentManager fragmentManager = getSupportFragmentManager();
      final Fragment existingFragment = fragmentManager.findFragmentByTag(
          CallControlSettingsFragment.TAG);
      // Returns if the settings fragment is already showing, so repeated intents do not stack
      // duplicates.
      if (existingFragment != null) {
        return;
      }

      final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
      fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
          R.anim.slide_in_left, R.anim.slide_out_right);
      final Fragment currentFragment = getSupportFragmentManager().findFragmentById(
          R.id.content_frame);
      // Unless settings are already open, the back stack is cut down to its bottom entry so the
      // new screen sits directly above the root.
      if (!(currentFragment instanceof SettingsFragment)) {
        while (fragmentManager.getBackStackEntryCount() > 1) {
          fragmentManager.popBackStackImmediate();
        }
      }

      // create an instance of the Fragment
      final CallControlSettingsFragment fragment = new CallControlSettingsFragment();
      final Bundle bundle = new Bundle();
      bundle.putBoolean("KEY_BUNDLE_LAUNCH_CALL_FROM",
          AppUtils.isCallFromEnabled());
      fragment.setArguments(bundle);
      // add the fragment
      fragmentTransaction.replace(R.id.content_frame, fragment, CallControlSettingsFragment.TAG);
      fragmentTransaction.addToBackStack(null);

      // collapse action search view if expanded
      if (searchMenuItem != null && searchMenuItem.isActionViewExpanded()) {
        searchMenuItem.collapseActionView();
      }

      // Commit the transaction
      fragmentTransaction.commitAllowingStateLoss();
    }
  }

  /**
   * Passes the state to every added fragment, including nested child fragments.
   */
  private void notifyFragments(final FragmentManager fragmentManager, final boolean state) {
    // Walks the whole fragment tree depth-first. Any exception ends the walk at that level only
    // and is ignored, because each recursive call has its own try.
    if (fragmentManager != null) {
      try {
        for (final Fragment fragment : fragmentManager.getFragments()) {
          if (fragment != null) {
            // The state is only delivered to fragments still attached to this activity. The first
            // matching type wins.
            if (fragment.getActivity() != null && fragment.isAdded()) {
              if (fragment instanceof SwitchableFragment) {
                ((SwitchableFragment) fragment).onStateChanged(state);
              } else if (fragment instanceof SwitchableListFragment) {
                ((SwitchableListFragment) fragment).onStateChanged(state);
              } else if (fragment instanceof SwitchablePagerFragment) {
                ((SwitchablePagerFragment) fragment).onStateChanged(state);
              } else if (fragment instanceof SwitchableBaseFragment) {
                ((SwitchableBaseFragment) fragment).onStateChanged(state);
              }
            }
            // Children are visited for every added fragment, switchable or not.
            if (fragment.isAdded()) {
              notifyFragments(fragment.getChildFragmentManager(), state);
            }
          }
        }
      } catch (Exception e) {
      }
    }
  }

  private void updateCallControlWidget(final Context context) {
    // Signed in with the widget enabled, the widget gets state 1. Otherwise the notification
    // preference is turned off and the widget gets state 2.
    if (AppUtils.isXsiSignedIn() && getResources().getBoolean(R.bool.xsiWidgetEnabled)) {
      Logger.d("HomeScreenActivity", "update XSI Widget");
      AppUtils.updateWidget(1, CallFeatureWidgetProvider.class);
      AppUtils.updateCallControlNotification(this,
          !AppUtils.isCallFromAvailable() && !AppUtils.isCallFromSelected()
              ? "notification_signin" : "notification_signin_call_from");
    } else {
      PreferenceUtils.putBoolean("call_control_notification", false);
      AppUtils.updateCallControlNotification(context, "notification_signout");
      AppUtils.updateWidget(2, CallFeatureWidgetProvider.class);
    }
  }

  public void updateContentFragment() {
    final FragmentManager fragmentManager;
    if (getResources().getBoolean(R.bool.isTablet)) {
      // On tablets the dialog's child manager is used. If it is null, nothing is updated.
      fragmentManager = getCommonDialogChildManager();
    } else {
      fragmentManager = getSupportFragmentManager();
    }
    if (fragmentManager != null) {
      final ContentFragment contentFragment =
          (ContentFragment) fragmentManager.findFragmentByTag(ContentFragment.TAG);
      if (contentFragment != null) {
        contentFragment.update();
      }
    }
  }

  /**
   * Enabling Accessibility to Important for Accessibility to prevent Screen Reader from reading POPUP Content while it displaying.
   */
  public void enableAccessibilityImportance() {
    // Only acts while accessibility services are enabled. actionBarSecondary must be set whenever
    // the messaging view exists.
    if (accessibilityManager != null && accessibilityManager.isEnabled()) {
      final MessagingFragment messagingFragment = (MessagingFragment) getSupportFragmentManager().findFragmentByTag(
          MessagingFragment.TAG);
      if (messagingFragment != null) {
        if (messagingFragment.getView() != null) {
          messagingFragment.getView().setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
          actionBarSecondary.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        }
      }
    }
  }

  /**
   * Disabling Accessibility to Important for Accessibility to prevent Screen Reader from reading WindowContent while SlidingMenu popup displaying.
   */
  public void disableAccessibilityImportance() {
    if (accessibilityManager != null && accessibilityManager.isEnabled()) {
      final MessagingFragment messagingFragment = (MessagingFragment) getSupportFragmentManager().findFragmentByTag(
          MessagingFragment.TAG);
      if (messagingFragment != null) {
        if (messagingFragment.getView() != null) {

          messagingFragment.getView().setImportantForAccessibility(
              View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
          actionBarSecondary.setImportantForAccessibility(
              View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        }
      }
    }
  }

  private void updateRoomButtons() {
    final CallTarget peer = ContactDirectory.getInstance().getCurrentCallTarget();
    final int presenceState = PresenceManager2.getInstance().getPresenceState(peer);
    final UserProfileData userProfile = BridgeUtils.getInstance().getUserProfile();
    if (presenceState == 2) {
      joinRoomText.setVisibility(View.VISIBLE);
      joinRoomText.setText(R.string.join_room);
      callRoomText.setVisibility(View.GONE);
      if (contentLayout.getVisibility() == View.GONE) {
        contentLayout.setVisibility(View.VISIBLE);
      }
    } else if (presenceState == 1) {
      joinRoomText.setVisibility(
          PresenceManager2.getInstance().canJoinRoom() ? View.VISIBLE : View.GONE);
      callRoomText.setVisibility(
          PresenceManager2.getInstance().canCallRoom(peer) ? View.VISIBLE : View.GONE);
      callRoomText.setText(
          AppUtils.isJoinRoomMode() ? R.string.join_room : R.string.call_room);

      // Without a profile the join label keeps whatever text it had before.
      if (userProfile != null) {

        final String roomId = PresenceManager2.getInstance().getRoomId(
            userProfile.getUserId(),
            userProfile.getImpId());
        if (RoomManager.getInstance().isJoined(roomId)) {
          joinRoomText.setText(R.string.menu_leave_room);
        } else {
          joinRoomText.setText(R.string.join_room);
        }
      }

      if (!PresenceManager2.getInstance().canJoinRoom()
          && !PresenceManager2.getInstance().canCallRoom(peer)) {
        contentLayout.setVisibility(View.GONE);
      }
    } else {
      joinRoomText.setVisibility(View.GONE);
    }

    final CallTarget currentCallTarget =
        ContactDirectory.getInstance().getCurrentCallTarget();
    // For every state other than 2, the call-room visibility is recomputed here and replaces the
    // value set above. It is hidden for a current call target unless restricted mode is on or the
    // target is a remote participant.
    if (presenceState != 2) {
      callRoomText.setVisibility(
          PresenceManager2.getInstance().canCallRoom(peer) ? View.VISIBLE : View.GONE);
      if (currentCallTarget != null && !AppUtils.isRestrictedMode()
          && !PresenceManager2.getInstance().isRemoteParticipant(currentCallTarget)) {
        callRoomText.setVisibility(View.GONE);
      }
    }

    if (!AppUtils.isRestrictedMode()) {
      // The long-click listener is only ever added here. In restricted mode it is not attached on
      // this pass, but an earlier one stays.
      callRoomText.setOnLongClickListener(this);
    }

    // hide if join room and call room both are hidden
    if (callRoomText.getVisibility() == View.GONE
        && joinRoomText.getVisibility() == View.GONE) {
      contentLayout.setVisibility(View.GONE);
    } else {
      contentLayout.setVisibility(View.VISIBLE);
    }

  }

  public String getActiveWindowId() {
    // Prefers the split-view child manager and falls back to the activity's manager.
    FragmentManager fragmentManager =
        this.getSplitViewChildManager();
    if (fragmentManager == null) {
      fragmentManager = getSupportFragmentManager();
    }
    final ConversationFragment currentMessageFragment =
        (ConversationFragment) fragmentManager.findFragmentByTag(
            ConversationFragment.TAG);
    if (currentMessageFragment != null) {

      final MessageBean bean = currentMessageFragment.getMessage();
      if (bean != null) {
        return bean.getWindowId();
      }
    }
    return null;
  }

  public boolean isActiveWindow(final String windowId) {
    // A null or empty id never matches. The comparison ignores case, and a null active id gives
    // false.
    if (!TextUtils.isEmpty(windowId)) {
      return windowId.equalsIgnoreCase(getActiveWindowId());
    } else {
      return false;
    }
  }

  public void onCallEnded() {
    Logger.d("HomeScreenActivity", "ended");
    Logger.d("AutomaticUpdateCheck", "From - onCallended");

    if (active) {

      active = false;
    }

    // Presence and recent calls are refreshed 1000 ms after the call ends, on this activity's
    // handler.
    handler.postDelayed(this::refreshPresenceAndMenu, 1000);
  }

  private void refreshPresenceAndMenu() {
    // With elapsedTime 0 the throttle almost never blocks, so this refresh is effectively forced.
    requestPresence(0, true);
    refreshRecentCalls(true);
  }

  private void requestPresence(long elapsedTime, boolean shouldCallbackForPresence) {

    // Throttle: a request goes out only if none has been sent yet (timestamp 0) or more than
    // elapsedTime ms have passed since the last one. For example, with elapsedTime 30000 and the
    // last request at t, a call at t+10000 is skipped and one at t+31000 is sent.
    if (AppUtils.isPresenceEnabled() && (timestamp == 0
        || System.currentTimeMillis() - timestamp > elapsedTime)) {
      Callback<PresenceInfoResponse> callback = null;
      // Without a callback the response is ignored. Even with one, failures do nothing.
      if (shouldCallbackForPresence) {
        callback = new Callback<PresenceInfoResponse>() {

          @Override
          public void onResponse(final Call<PresenceInfoResponse> call,
                                 final Response<PresenceInfoResponse> response) {
            postResetToolbar();
            if (getLandingTargetType() == DeploymentModel.TargetType.WEB_VIEW) {

              final FragmentManager fragmentManager =
                  getSupportFragmentManager();
              final Fragment fragment =
                  fragmentManager.findFragmentById(R.id.menu_frame);
              if (fragment instanceof WebViewFragment) {
                ((WebViewFragment) fragment).onPresenceUpdated();
              }
            }
          }

          @Override
          public void onFailure(final Call<PresenceInfoResponse> call,
                                final Throwable t) {
          }
        };

      }
      // refresh presence
      ApiClient.getInstance().requestPresence(
          callback);
      // The timestamp is taken when the request is sent, not when it answers, so a failed request
      // still starts the throttle window.
      timestamp = System.currentTimeMillis();
    }
  }

  public void postMenuUpdate(final boolean presenceChanged) {
    // Posting runs the update later on the UI thread, through the view's message queue.
    contentView.post(() -> updateMenuIfVoipChanged(presenceChanged));
  }

  /**
   * Update slider menu if VOIP has changed
   */
  private void updateMenuIfVoipChanged(final boolean presenceChanged) {
    // Menu updates are skipped while the activity was launched for login.
    if (contentView == null || getIntent().getBooleanExtra(
        "launch_login",
        false)) {
      return;
    }
    if (menuAdapter != null) {

      final SliderMenuItem tmpMenu = menuAdapter.findItem(getResources().getInteger(R.integer.menu_use_voip));
      final boolean hasVoip = AppUtils.isVoipEnabled();
      // && binds tighter than ||. The menu is rebuilt when the VoIP entry's presence disagrees
      // with the VoIP setting, or whenever presence changed.
      if (hasVoip && tmpMenu == null || !hasVoip && tmpMenu != null || presenceChanged) {
        Logger.d("HomeScreenActivity",
            "VOIP option not listed, update "
                + "slider menu list");
        updateSliderMenu();
      }
    }
  }

  /**
   * Apply color to the overflow menu button
   */
  public void applyOverflowButtonColor() {
    // Apply color to more icon overflow
    final ViewGroup decorView = (ViewGroup) getWindow().getDecorView();
    // The listener stays registered across layout passes until the overflow button is found and
    // styled. If no view matches yet, the early return keeps it registered so the next layout
    // retries. An exception also leaves it registered.
    decorView.getViewTreeObserver().addOnGlobalLayoutListener(
        new ViewTreeObserver.OnGlobalLayoutListener() {

          @Override
          public void onGlobalLayout() {
            try {
              final ArrayList<View> views = new ArrayList<>();
              // The overflow button is located by its content description matching R.string.more.
              // Only the first match is styled.
              decorView.findViewsWithText(views, getResources().getString(R.string.more),
                  View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
              if (views.isEmpty() || views.get(0) == null) {
                return;
              }
              if (views.get(0) instanceof AppCompatImageView) {
                final AppCompatImageView moreBtnImageView = (AppCompatImageView) views.get(0);
                moreBtnImageView.setPadding(
                    (int) getResources().getDimension(R.dimen.overflow_menu_left_margin),
                    0,
                    (int) getResources().getDimension(
                        R.dimen.overflow_menu_right_margin), 0);
                moreBtnImageView.setColorFilter(
                    BrandingHelper.resolveColor(HomeScreenActivity.this, R.color.PrimaryText),
                    PorterDuff.Mode.SRC_ATOP);
              } else if (views.get(0) instanceof AppCompatImageButton) {
                final AppCompatImageButton moreBtnImageButton = (AppCompatImageButton) views.get(0);
                moreBtnImageButton.setPadding(
                    (int) getResources().getDimension(R.dimen.overflow_menu_left_margin),
                    0,
                    (int) getResources().getDimension(
                        R.dimen.overflow_menu_right_margin), 0);
                moreBtnImageButton.setColorFilter(
                    BrandingHelper.resolveColor(HomeScreenActivity.this, R.color.PrimaryText),
                    PorterDuff.Mode.SRC_ATOP);

              }

              decorView.getViewTreeObserver().removeOnGlobalLayoutListener(
                  this);
            } catch (Exception e) {
              Logger.error("HomeScreenActivity",
                  "Error while setting OverflowButtonColor",
                  e);
            }
          }
        });

  }

  public void launchRecentRoomIfNeeded() {
    // Only applies when the landing page is not messaging and recent rooms are enabled.
    if (getLandingTargetType() != DeploymentModel.TargetType.MESSAGING && AppUtils.isRecentRoomEnabled()) {

      // if last room window id was launched earlier then set back to empty as not required for check to prevent accessing other messaging whenever launching current recent room
      if (isActiveWindow(RoomManager.getInstance().getLastRoomWindowId())) {

        RoomManager.getInstance().setLastRoomWindowId((String) null);
      }

      FragmentManager fragmentManager;
      if (getResources().getBoolean(R.bool.isTablet)) {
        fragmentManager = this.getSplitViewChildManager();
      } else {
        fragmentManager = getSupportFragmentManager();
      }
      // Nothing is launched when messaging or a conversation is already present. On a tablet
      // without a split view manager the launch proceeds.
      if (fragmentManager != null && (
              fragmentManager.findFragmentByTag(MessagingFragment.TAG) != null
              || fragmentManager.findFragmentByTag(ConversationFragment.TAG) != null)) {
        return;
      }

      Logger.d("HomeScreenActivity", "launch recent joined room");
      showDefaultFragment();

    }
  }

  private String getRoomTitle(final MessageBean mMessage) {
    // The remote party is the recipient for messages we sent and the sender otherwise.
    final String remoteUser = mMessage.isSender() ? mMessage.getTo() : mMessage.getFrom();
    // A room belonging to the signed-in user gets the fixed "my room" title.
    if (!TextUtils.isEmpty(remoteUser) && remoteUser.equalsIgnoreCase(
        ApiClient.getInstance().getUserId())) {
      return getResources().getString(R.string.my_room);
    }
    final Contact remoteContactInfo = !TextUtils.isEmpty(remoteUser) ? ContactDirectory.getInstance().findContact(
        remoteUser) : null;
    String remoteUserName = remoteContactInfo != null ? AppUtils.getDisplayName(
        remoteContactInfo) : null;
    // Falls back to the raw remote id when no contact or display name is found.
    remoteUserName = !TextUtils.isEmpty(remoteUserName) ? remoteUserName : remoteUser;
    return String.format(getString(R.string.others_room), remoteUserName);
  }

  private String getRoomIdForMessage(final MessageBean mMessage) {
    final String remoteUser = AppUtils.isOutgoing(mMessage) ? mMessage.getTo() : mMessage.getFrom();
    final String roomId = PresenceManager2.getInstance().getRoomId(null, remoteUser);
    // Uses the message's window id when no room id is known for the remote party.
    return roomId == null ? mMessage.getWindowId() : roomId;
  }

  /**
   * Opens ParticipantsListFragment
   */
  private void openParticipantsFragment(final String roomId, final String roomTitle) {
    Logger.d(
        "HomeScreenActivity",
        "Launching Participants Fragment");
    final ParticipantsListFragment fragment = new ParticipantsListFragment();
    final Bundle bundle = new Bundle();
    bundle.putString("roomId", roomId);
    bundle.putString("toolbartitle", roomTitle);
    bundle.putBoolean("ShowSticky", true);
    fragment.setArguments(bundle);
    // Dismissing the dialog always notifies AppUtils.
    fragment.setOnDismissListener(dialog -> onParticipantsDialogDismissed((DialogInterface) dialog));
    getNavigator().showDialog(fragment, ParticipantsListFragment.TAG);
  }

  private static void onParticipantsDialogDismissed(final DialogInterface dialog) {
    AppUtils.onParticipantsDismissed();
  }

  /**
   * Method to show the participants list.
   */
  public void showParticipantList(final Vector<CallTarget> participantsList) {

    final Bundle bundle = new Bundle();
    bundle.putSerializable("participantlist", participantsList);
    // Tablets show the list in a dialog. Phones close the call screen first and then show the
    // participants.
    if (getResources().getBoolean(R.bool.isTablet)) {
      bundle.putInt("fragmentId", 2012);

      showInDialog(bundle);
    } else {

      AppSettings.getInstance().closeCallScreen();
      showParticipants(bundle, null);
    }
  }

}
