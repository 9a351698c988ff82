package org.belrito.iris.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.belrito.android.common.activity.NavigationCallbacks;
import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.logging.Logger;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.umslibrary.model.DeploymentModel;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.cisco.webexcalling.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;

import org.belrito.iris.adapters.MenuAdapter;
import org.belrito.iris.customviews.SlidingLayer;
import org.belrito.iris.datamodel.NotificationModel;
import org.belrito.iris.fragments.AddLocationFragment;
import org.belrito.iris.fragments.AnywhereFragment;
import org.belrito.iris.fragments.AnywhereListFragment;
import org.belrito.iris.fragments.AnywhereScreenFragment;
import org.belrito.iris.fragments.AutoConfigFragment;
import org.belrito.iris.fragments.CallForwardRingFragment;
import org.belrito.iris.fragments.CallForwardSettingsFragment;
import org.belrito.iris.fragments.CallFromFragment;
import org.belrito.iris.fragments.CallSettingsFragment;
import org.belrito.iris.fragments.ContactDetailsFragment;
import org.belrito.iris.fragments.DialingServiceFragment;
import org.belrito.iris.fragments.MeetingFragment;
import org.belrito.iris.fragments.MessagingFragment;
import org.belrito.iris.fragments.PhoneNumberFragment;
import org.belrito.iris.fragments.SettingsFragment;
import org.belrito.iris.listeners.ActivityListener;
import org.belrito.iris.managers.BridgeUtils;
import org.belrito.iris.managers.BworksManager;
import org.belrito.iris.managers.PresenceRenderer;
import org.belrito.iris.managers.SessionHelper;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.PreferenceUtils;

public class HomeScreenActivity extends BaseActivity
		implements MenuItem.OnMenuItemClickListener, View.OnClickListener, View.OnLongClickListener,
		SearchView.OnQueryTextListener, NavigationCallbacks, GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener,
				   MenuAdapter.SliderMenuListener, ActivityListener {

	private Toolbar secondaryToolbar;
	private Toolbar mainToolbar;
	private RelativeLayout networkBanner;
	private String lastMessageId;
	private DrawerLayout drawerLayout;
	private MenuAdapter menuAdapter;
	private SlidingLayer slidingLayer;
	private TextView countTextView;
	private GoogleApiClient googleApiClient;
	private Intent groupChatIntent;
	private BroadcastReceiver broadcastReceiver;
	private Dialog dialog;
	private TextView callRoomText;
	private TextView joinRoomText;
	MenuItem searchMenuItem;
	private View contentView;
	private boolean customNavigation = false;
	private long timestamp = 0L;
	private AccessibilityManager accessibilityManager;

	/**
	 * Shared pattern for the screen launchers: a null manager falls back to the activity's
	 * manager, so the same method can push into a dialog or split view child manager. The screen
	 * replaces content_frame and is added to the back stack under its tag so Back pops it.
	 * commitAllowingStateLoss lets this run after state is saved, at the cost of losing the change
	 * if the activity is later restored.
	 */
	public void showDialingServiceScreen(FragmentManager fragmentManager) {

		Logger.info("HomeScreenActivity", "Launching Dialing Service Screen");
		DialingServiceFragment dialingServiceFragment = new DialingServiceFragment();
		FragmentManager fragmentManager1 = fragmentManager == null ? getSupportFragmentManager()
				: fragmentManager;
		FragmentTransaction fragmentTransaction = fragmentManager1.beginTransaction();
		fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
				R.anim.slide_in_left, R.anim.slide_out_right);
		fragmentTransaction
				.replace(R.id.content_frame, dialingServiceFragment, DialingServiceFragment.TAG);
		fragmentTransaction.addToBackStack(DialingServiceFragment.TAG);
		fragmentTransaction.commitAllowingStateLoss();
	}

	public void showMeetingScreen(FragmentManager fragmentManager) {
		Logger.info("HomeScreenActivity", "Launching Meeting Screen");
		MeetingFragment meetingFragment = new MeetingFragment();
		FragmentManager fragmentManager1 = fragmentManager == null ? getSupportFragmentManager()
				: fragmentManager;
		FragmentTransaction fragmentTransaction = fragmentManager1.beginTransaction();
		fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
				R.anim.slide_in_left, R.anim.slide_out_right);
		fragmentTransaction.replace(R.id.content_frame, meetingFragment, MeetingFragment.TAG);
		fragmentTransaction.addToBackStack(MeetingFragment.TAG);
		fragmentTransaction.commitAllowingStateLoss();
	}

	public void showCallFromScreen(FragmentManager fragmentManager) {

		Logger.info("HomeScreenActivity", "Launching CallFrom Screen");
		CallFromFragment callFromFragment = new CallFromFragment();
		FragmentManager fragmentManager1 = fragmentManager == null ? getSupportFragmentManager()
				: fragmentManager;
		FragmentTransaction fragmentTransaction = fragmentManager1.beginTransaction();
		fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
				R.anim.slide_in_left, R.anim.slide_out_right);
		fragmentTransaction.replace(R.id.content_frame, callFromFragment, "CallFromFragment");
		fragmentTransaction.addToBackStack("CallFromFragment");
		fragmentTransaction.commitAllowingStateLoss();
	}

	public void showAnywhereScreen(FragmentManager fragmentManager) {
		Logger.info("HomeScreenActivity", "Launching AnyWhere Screen");
		AnywhereScreenFragment anywhereFragment = new AnywhereScreenFragment();
		FragmentManager fragmentManager1 = fragmentManager == null ? getSupportFragmentManager()
				: fragmentManager;
		FragmentTransaction fragmentTransaction = fragmentManager1.beginTransaction();
		fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
				R.anim.slide_in_left, R.anim.slide_out_right);
		fragmentTransaction
				.replace(R.id.content_frame, anywhereFragment, AnywhereScreenFragment.TAG);
		fragmentTransaction.addToBackStack(AnywhereScreenFragment.TAG);
		fragmentTransaction.commitAllowingStateLoss();
	}

	/**
	 * Clears any pending group chat intent. Tablets show home inside the common dialog; phones
	 * replace the content frame.
	 */
	public void showHomeScreen() {
		groupChatIntent = null;
		Bundle bundle = new Bundle();
		if (getResources().getBoolean(R.bool.isTablet)) {
			bundle.putInt("fragmentId", 2005);
			showCommonDialog(bundle);
		} else {
			showAnywhereFragment(bundle, null);
		}
	}


	/**
	 * Reuses the AnywhereFragment already registered under its tag instead of stacking a second
	 * copy. Only a newly created one gets the bundle and a back-stack entry, so a reused one keeps
	 * its old arguments and repeated calls do not grow the back stack.
	 */
	public void showAnywhereFragment(Bundle bundle, FragmentManager manager) {
		Logger.info("HomeScreenActivity", "Launching AnyWhere Screen");
		FragmentTransaction fragmentTransaction;
		FragmentManager fragManager = manager;
		if (fragManager == null) {
			fragManager = getSupportFragmentManager();
			fragmentTransaction = getSupportFragmentManager().beginTransaction();
		} else {
			fragmentTransaction = fragManager.beginTransaction();
		}
		// The tag lookup must use the same manager the transaction was opened on, or an existing
		// fragment would be missed and duplicated.
		AnywhereFragment anywhereFragment = (AnywhereFragment) fragManager
				.findFragmentByTag(AnywhereFragment.TAG);
		if (anywhereFragment == null) {
			anywhereFragment = new AnywhereFragment();
			anywhereFragment.setArguments(bundle);
			fragmentTransaction.addToBackStack(AnywhereFragment.TAG);
		}
		fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
				R.anim.slide_in_left, R.anim.slide_out_right);
		fragmentTransaction
				.replace(R.id.content_frame, anywhereFragment, AnywhereFragment.TAG);
		fragmentTransaction.commitAllowingStateLoss();
	}

	public void showAnywhereListScreen(FragmentManager fragmentManager) {
		Logger.info("HomeScreenActivity", "Launching AnyWhere Screen");
		AnywhereListFragment anywhereListFragment = new AnywhereListFragment();
		FragmentManager fragmentManager1 = fragmentManager == null ? getSupportFragmentManager()
				: fragmentManager;
		FragmentTransaction fragmentTransaction = fragmentManager1.beginTransaction();
		fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
				R.anim.slide_in_left, R.anim.slide_out_right);
		fragmentTransaction
				.replace(R.id.content_frame, anywhereListFragment, AnywhereListFragment.TAG);
		fragmentTransaction.addToBackStack(AnywhereListFragment.TAG);
		fragmentTransaction.commitAllowingStateLoss();
	}

	public void showSettingsScreen(FragmentManager fragmentManager) {
		ContactDetailsFragment contactDetailsFragment = new ContactDetailsFragment();
		FragmentTransaction fragmentTransaction = fragmentManager == null ?
				getSupportFragmentManager().beginTransaction() : fragmentManager.beginTransaction();
		fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
				R.anim.slide_in_left, R.anim.slide_out_right);
		fragmentTransaction
				.replace(R.id.content_frame, contactDetailsFragment, ContactDetailsFragment.TAG);
		fragmentTransaction.addToBackStack(ContactDetailsFragment.TAG);
		fragmentTransaction.commitAllowingStateLoss();
	}

	public void showSecondaryScreen(Bundle bundle, FragmentManager fragmentManager) {
		SettingsFragment settingsFragment = new SettingsFragment();
		settingsFragment.setArguments(bundle);
		FragmentTransaction fragmentTransaction = fragmentManager == null ?
				getSupportFragmentManager().beginTransaction() : fragmentManager.beginTransaction();
		fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
				R.anim.slide_in_left, R.anim.slide_out_right);
		fragmentTransaction
				.replace(R.id.content_frame, settingsFragment, SettingsFragment.TAG);
		fragmentTransaction.addToBackStack(SettingsFragment.TAG);
		fragmentTransaction.commitAllowingStateLoss();
	}

	public void showCallForwardSettings(int type, FragmentManager fragmentManager) {
		Logger.info("HomeScreenActivity", "Launching Call Forward Settings Screen");
		CallForwardSettingsFragment callForwardSettingsFragment = new CallForwardSettingsFragment();
		Bundle bundle = new Bundle();
		bundle.putInt("call_fwd_id", type);
		callForwardSettingsFragment.setArguments(bundle);
		FragmentManager fragmentManager1 = fragmentManager == null ? getSupportFragmentManager()
				: fragmentManager;
		FragmentTransaction fragmentTransaction = fragmentManager1.beginTransaction();
		fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
				R.anim.slide_in_left, R.anim.slide_out_right);
		fragmentTransaction
				.replace(R.id.content_frame, callForwardSettingsFragment,
						CallForwardSettingsFragment.TAG);
		fragmentTransaction.addToBackStack(CallForwardSettingsFragment.TAG);
		fragmentTransaction.commitAllowingStateLoss();
		disableAccessibilityImportance();
	}

	public void showCallForwardRing(int type, FragmentManager fragmentManager) {
		Logger.info("HomeScreenActivity", "Launching Call Forward Ring Screen");
		CallForwardRingFragment callForwardRingFragment = new CallForwardRingFragment();
		Bundle bundle = new Bundle();
		bundle.putInt("call_fwd_id", type);
		callForwardRingFragment.setArguments(bundle);
		FragmentManager fragmentManager1 = fragmentManager == null ? getSupportFragmentManager()
				: fragmentManager;
		FragmentTransaction fragmentTransaction = fragmentManager1.beginTransaction();
		fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
				R.anim.slide_in_left, R.anim.slide_out_right);
		fragmentTransaction
				.replace(R.id.content_frame, callForwardRingFragment,
						CallForwardRingFragment.TAG);
		fragmentTransaction.addToBackStack(CallForwardRingFragment.TAG);
		fragmentTransaction.commitAllowingStateLoss();
	}

	public void showAddLocation(String phNo, FragmentManager fragmentManager) {
		Logger.info("HomeScreenActivity", "Launching Add Location Screen");
		AddLocationFragment addLocationFragment = new AddLocationFragment();
		Bundle bundle = new Bundle();
		bundle.putString("telephonenumber", phNo);
		addLocationFragment.setArguments(bundle);
		FragmentManager fragmentManager1 = fragmentManager == null ? getSupportFragmentManager()
				: fragmentManager;
		FragmentTransaction fragmentTransaction = fragmentManager1.beginTransaction();
		fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
				R.anim.slide_in_left, R.anim.slide_out_right);
		fragmentTransaction
				.replace(R.id.content_frame, addLocationFragment, AddLocationFragment.TAG);
		fragmentTransaction.addToBackStack(AddLocationFragment.TAG);
		fragmentTransaction.commitAllowingStateLoss();
	}

	public void showCallSettingsScreen(FragmentManager fragmentManager) {
		Logger.info("HomeScreenActivity", "Launching CallSettings Fragment");
		CallSettingsFragment callSettingsFragment = new CallSettingsFragment();
		FragmentManager fragmentManager1 = fragmentManager == null ? getSupportFragmentManager()
				: fragmentManager;
		FragmentTransaction fragmentTransaction = fragmentManager1.beginTransaction();
		fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
				R.anim.slide_in_left, R.anim.slide_out_right);
		fragmentTransaction.replace(R.id.content_frame, callSettingsFragment,
				CallSettingsFragment.TAG);
		fragmentTransaction.addToBackStack(CallSettingsFragment.TAG);
		fragmentTransaction.commitAllowingStateLoss();
	}

	/**
	 * Added without a container and without a back-stack entry, so Back never removes it. Always
	 * uses the activity's own manager, whatever screen is showing.
	 */
	public void showAutoConfigBwks(boolean needBwksRegistration) {
		Logger.info("HomeScreenActivity", "Launching Auto config bwks Screen");
		AutoConfigFragment autoConfigFragment = new AutoConfigFragment();
		Bundle bundle = new Bundle();
		bundle.putBoolean("onLogin", needBwksRegistration);
		autoConfigFragment.setArguments(bundle);
		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		fragmentTransaction.add(autoConfigFragment, "AutoConfigBwkSFragment");
		fragmentTransaction.commitAllowingStateLoss();
	}

	public void showPhoneNumberScreen() {
		Logger.info("HomeScreenActivity", "Launching phone number screen");
		PhoneNumberFragment phoneNumberFragment = new PhoneNumberFragment();
		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		fragmentTransaction.add(phoneNumberFragment, "PhoneNumberFragment");
		fragmentTransaction.commitAllowingStateLoss();
	}

	/**
	 * Posted with runOnUiThread so it may be called from any thread. On the UI thread it runs at
	 * once.
	 */
	public void schedulePhoneNumberPrompt() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showPhoneNumberPromptIfNeeded();
			}
		});
	}

	/**
	 * Prompts only when no own number is stored, the user has not skipped, and a config is present
	 * with the phone number enabled. A null config means no prompt.
	 */
	private void showPhoneNumberPromptIfNeeded() {
		if (!TextUtils.isEmpty(PreferenceUtils
				.getOwnPhoneNumber(null)) || AppUtils.isPhoneNumberSkipped()) { // skip if the phone number is already set
			return;
		}

		ConfigDetailsBean configDetailsBean = AppUtils.getConfigDetails();
		if (configDetailsBean != null && configDetailsBean.isPhoneNumberEnabled()) {
			showPhoneNumberScreen();
		}
	}

	private boolean loginFlow;

	/**
	 * Without the launch_login extra only the phone number prompt is scheduled. With it, loginFlow
	 * is read later, when the SessionHelper.onReady callback runs, so whether it sees true or the
	 * false set by the branches below depends on when that callback fires.
	 */
	private void handleLaunchIntent(Bundle savedInstanceState) {
		if (!getIntent().getBooleanExtra("launch_login", false)) {
			loginFlow = true;
			schedulePhoneNumberPrompt();
			return;
		}

		loginFlow = true;
		SessionHelper.onReady(this, new Runnable() {
			@Override
			public void run() {
				onPermissionGranted();
			}
		});
		// launch_bwks is acted on only on a fresh creation and is removed from the intent, so a
		// recreated activity or a second read of the same intent does not run the command again.
		if (savedInstanceState == null && getIntent().hasExtra("launch_bwks")) {
			final String bworksCmd = getIntent().getStringExtra("launch_bwks");
			getIntent().removeExtra("launch_bwks");
			if ("auto_config_bwks_number".equals(bworksCmd)) {
				loginFlow = false;
				showAutoConfigBwks(true);
			} else if ("phone_number".equals(bworksCmd)) {
				loginFlow = false;
				showPhoneNumberScreen();
			} else {
				final String phoneNumber = PreferenceUtils.getOwnPhoneNumber(null);
				CallSettings.getInstance().setOwnPhoneNumber(phoneNumber);
				BworksManager.getInstance().begin();
				SessionHelper.register(this);
				Logger.debug("AutomaticUpdateCheck", "From - login - number already added to bwks");
				BworksManager.getInstance().end();
			}
		}

		handleIntent(getIntent());
	}

	private void onPermissionGranted() {
		Logger.debug("HomeScreenActivity", "Permission granted");
		setShowMessages(loginFlow);
	}

	@Override
	public void onConnected(Bundle bundle) {

		Logger.info("HomeScreenActivity", "Google API Client On Connected");
		PresenceRenderer.getInstance().setGoogleApiClient(googleApiClient);
	}

	@Override
	public void onConnectionSuspended(int i) {
		Logger.info("HomeScreenActivity", "Google API Client On Suspended");
	}

	/**
	 * No dialog is shown while finishing, since showing one on a closing window fails.
	 * getErrorDialog returns null for errors the user cannot resolve, hence the null check.
	 */
	@Override
	public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

		Logger.info("HomeScreenActivity", "Google API Client On Failed");
		if (!isFinishing()) {
			GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
			Dialog errorDialog = apiAvailability
					.getErrorDialog(this, connectionResult.getErrorCode(), 0);
			if (errorDialog != null) {
				errorDialog.show();
			}
		}
	}

	/**
	 * A cached profile is used directly. Otherwise it is loaded and cached on success, and a
	 * failure is only logged.
	 */
	public void loadUserAvatar() {
		final UserProfileData user = BridgeUtils.getInstance().getUserProfile();
		if (user != null) {
			updateProfileName(user);
		} else {
			BridgeUtils.getInstance().loadUserProfile(true).b(d.a.i.a_2.b())
					.a(d.a.a.b.a_2.a())
					.a((d.a.d.g<AppUtils.Optional<UserProfileData>>) result -> onUserProfileLoaded(result),
							throwable -> onUserProfileLoadFailed(throwable));
		}
	}

	/**
	 * An empty result leaves the cached profile and the shown name unchanged.
	 */
	private void onUserProfileLoaded(AppUtils.Optional userProfileDataOptional) throws Exception {
		UserProfileData result = (UserProfileData) userProfileDataOptional.getValue();
		if (result != null) {
			BridgeUtils.getInstance().setUserProfile(result);
			updateProfileName(result);
		}
	}

	private static void onUserProfileLoadFailed(Throwable throwable) throws Exception {
		Logger.error("HomeScreenActivity", "Error while reload avatar", throwable);
	}

	/**
	 * Name order: Asian names join last and first with no separator; otherwise, for first "Ann"
	 * and last "Lee", the result is "Ann Lee" or "Lee, Ann" depending on isFirstNameFirst. The
	 * name is set only when both parts are non-empty, but the avatar is loaded either way. Errors
	 * are logged so the menu still renders.
	 */
	private void updateProfileName(UserProfileData user) {
		if (user != null) {
			try {
				if (!TextUtils.isEmpty(user.getFirstName()) && !TextUtils
						.isEmpty(user.getLastName())) {
					if (AppUtils.isAsianName(user.getFirstName(), user.getLastName())) {
						menuAdapter.getProfileItem().setDisplayName(user.getLastName() + user.getFirstName());
					} else if (AppUtils.isFirstNameFirst) {
						menuAdapter.getProfileItem().setDisplayName(user.getFirstName() + " " + user.getLastName());
					} else {
						menuAdapter.getProfileItem().setDisplayName(user.getLastName() + ", " + user.getFirstName());
					}
				}
				menuAdapter.getProfileItem().loadAvatar(getApplicationContext());
			} catch (Exception e) {
				Logger.error("HomeScreenActivity", e.getMessage(), e);
			}
		}
	}

	// Forwards the query to the fragment currently shown in the dialog, split view or activity.
	private void dispatchSearchQuery(String query) {
		// Lookup order is dialog child manager, then split view child manager, then the activity,
		// so the innermost visible screen gets the query.
		lastMessageId = query;
		FragmentManager manager = getCommonDialogChildManager();
		if (manager == null) {
			manager = getSplitViewChildManager();
		}
		if (manager == null) {
			manager = getSupportFragmentManager();
		}

		Fragment fragment = manager.findFragmentById(R.id.content_frame);
		if (fragment instanceof ContactDetailsFragment) {
			((ContactDetailsFragment) fragment).filter(query);
		} else if (fragment instanceof MessagingFragment) {
			((MessagingFragment) fragment).filter(query);
		} else {
			// The menu frame is tried only when the content frame holds neither filterable
			// fragment.
			Fragment frgmnt = manager.findFragmentById(R.id.menu_frame);
			if (frgmnt instanceof MessagingFragment) {
				((MessagingFragment) frgmnt).filter(query);
			}
		}
	}

	@Override
	public boolean onQueryTextSubmit(String newText) {
		dispatchSearchQuery(newText);
		// Returning true tells SearchView the listener handled the submit.
		return true;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		dispatchSearchQuery(newText);
		// This second lookup checks only the dialog manager and the activity, not the split view
		// manager.
		FragmentManager manager = getCommonDialogChildManager();
		Fragment fragment = (manager == null ? getSupportFragmentManager() : manager)
				.findFragmentById(R.id.content_frame);
		if (fragment instanceof ContactDetailsFragment) {
			((ContactDetailsFragment) fragment).onQueryChanged(newText);
		}
		return true;
	}

	public void refreshAppState() {
		AppUtils.refreshAppState();
	}


	/**
	 * Notification callback.
	 */
	@Override
	public void onNotificationReceived(final NotificationModel notification) {

		// May be called off the main thread, so the panel and views are touched only on the UI
		// thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showNotificationSnackbar(notification);
			}
		});
	}

	private void showNotificationSnackbar(NotificationModel notification) {
		Logger.info("HomeScreenActivity", "Opening the Notification in the Snackbar");
		if (notification != null) {
			// toggleNotificationPanel flips state, so it is guarded by isOpened. A notification
			// opens the panel; null closes it and restores the hamburger icon.
			if (!slidingLayer.isOpened()) {
				toggleNotificationPanel();
			}
			onNotificationChanged(notification);
		} else {
			if (slidingLayer.isOpened()) {
				toggleNotificationPanel();
			}
			updateHamburgerIcon();
		}
	}

	/**
	 * Posted to the UI thread so requestResetToolbar may be called from any thread.
	 */
	public void postResetToolbar() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				resetToolbar();
			}
		});
	}

	private void resetToolbar() {
		updatePresenceAsync();
	}

	public void requestResetToolbar() {
		postResetToolbar();
	}

	/**
	 * customNavigation true shows the given icon and listener; false restores the main menu icon.
	 */
	public void setNavigationState(boolean customNavigation, View.OnClickListener listner, int iconId) {
		this.customNavigation = customNavigation;
		applyNavigationState(!customNavigation, listner, iconId);
	}

	public void applyNavigationState(boolean isMainMenu, View.OnClickListener listner, int iconId) {
		if (isMainMenu) {
			updateHamburgerIcon();
		} else {
			// An iconId of -1 removes the navigation icon entirely.
			if (iconId != -1) {
				Drawable drawable = AppUtils.getTintedDrawable(iconId, R.color.PrimaryText);
				mainToolbar.setNavigationIcon(drawable);
			} else {
				mainToolbar.setNavigationIcon(null);
			}
			mainToolbar.setNavigationOnClickListener(listner);
		}

		updateToolbarVisibility();
	}

	/**
	 * The order of checks matters. A tablet landing on a web view hides the toolbar first. With no
	 * content fragment, only a landscape tablet keeps the toolbar, with its count, title, subtitle
	 * and cancel views hidden; other devices hide it.
	 */
	private void updateToolbarVisibility() {
		if (getResources().getBoolean(R.bool.isTablet) && getLandingTargetType()
				== DeploymentModel.TargetType.WEB_VIEW) {
			mainToolbar.setVisibility(View.GONE);
		} else if (isContentFragmentMissing()) {
			mainToolbar.setNavigationIcon(null);
			if (getResources().getBoolean(R.bool.isTablet)
					&& (getResources().getConfiguration().orientation
					== Configuration.ORIENTATION_LANDSCAPE)) {
				hideToolbarView(R.id.unreadcount);
				hideToolbarView(R.id.toolbar_title);
				hideToolbarView(R.id.toolbar_subtitle);
				hideToolbarView(R.id.toolbar_cancel);
				mainToolbar.setVisibility(View.VISIBLE);
			} else {
				mainToolbar.setVisibility(View.GONE);
			}
		} else {
			mainToolbar.setVisibility(View.VISIBLE);
		}
	}

	private void hideToolbarView(int id) {
		if (mainToolbar != null) {
			View view = mainToolbar.findViewById(id);
			if (view != null) {
				view.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * In the dialog, popping the last entry would leave an empty dialog, so the dialog is
	 * dismissed instead. In the activity the bottom entry is never popped, so the content frame is
	 * never emptied. Exceptions from popBackStackImmediate, such as the IllegalStateException
	 * thrown after state is saved, are absorbed here.
	 */
	public void navigateBack(boolean showCommonDialog) {
		try {
			if (showCommonDialog) {
				FragmentManager dialogFragmentManager = getCommonDialogChildManager();
				if (dialogFragmentManager != null && dialogFragmentManager
						.getBackStackEntryCount() > 0) {
					// Example: with one entry the dialog closes; with three entries one is popped
					// and two remain.
					if (dialogFragmentManager.getBackStackEntryCount() == 1) {
						dismissCommonDialog();
					} else {
						dialogFragmentManager.popBackStackImmediate();
					}
				}
			} else {
				FragmentManager fragmentManager = getSupportFragmentManager();
				if (fragmentManager.getBackStackEntryCount() > 1) {
					fragmentManager.popBackStackImmediate();
				}
			}
		} catch (Exception e) {
			// ignore
		}
	}

}
