package org.belrito.iris.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.belrito.android.common.activity.ActivityCallbacks;
import com.belrito.android.common.chat.ChatRoom;
import com.belrito.android.logging.Logger;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.umslibrary.model.DeploymentModel;
import com.belrito.android.umslibrary.model.LinkBean;
import com.belrito.android.umslibrary.response.MessageResponse;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.belrito.android.xsilibrary.model.CallTarget;
import com.cisco.webexcalling.R;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.belrito.iris.adapters.MenuAdapter;
import org.belrito.iris.analytics.Analytics;
import org.belrito.iris.app.DeepLinkRouter;
import org.belrito.iris.app.IrisApp;
import org.belrito.iris.calling.AppSettings;
import org.belrito.iris.calling.ui.CallDialogFragment;
import org.belrito.iris.datamodel.db.Contact;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.datamodel.db.RoomParticipant;
import org.belrito.iris.fragments.ConferenceFragment;
import org.belrito.iris.fragments.ContactDetailsFragment;
import org.belrito.iris.fragments.ContactListFragment;
import org.belrito.iris.fragments.DialPadFragment;
import org.belrito.iris.fragments.GroupChatFragment;
import org.belrito.iris.fragments.MessagingFragment;
import org.belrito.iris.fragments.RecentCallsFragment;
import org.belrito.iris.fragments.RightPanelFragment;
import org.belrito.iris.fragments.SearchResultsFragment;
import org.belrito.iris.fragments.UserProfileFragment;
import org.belrito.iris.fragments.WebViewFragment;
import org.belrito.iris.http.ApiClient;
import org.belrito.iris.listeners.ActivityListener;
import org.belrito.iris.listeners.LocationCallback;
import org.belrito.iris.managers.BridgeUtils;
import org.belrito.iris.managers.CallManager;
import org.belrito.iris.managers.ContactDirectory;
import org.belrito.iris.managers.FeatureGate;
import org.belrito.iris.managers.LocationHelper;
import org.belrito.iris.managers.PresenceRenderer;
import org.belrito.iris.managers.RoomManager;
import org.belrito.iris.messaging.MessageService;
import org.belrito.iris.push.IMHeadService;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.PasswordResetHelper;
import org.belrito.iris.util.PreferenceUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The Home activity of the application for both phones and tablets
 */
public class HomeScreenActivity extends BaseActivity implements
		MenuItem.OnMenuItemClickListener, View.OnClickListener, View.OnLongClickListener,
		SearchView.OnQueryTextListener, ActivityCallbacks,
		GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
		MenuAdapter.Callback, ActivityListener {

	private static final String TAG = "HomeScreenActivity";

	private ViewGroup callProgressBar;

	private Toolbar mainToolbar;

	private Toolbar secondaryToolbar;

	private DrawerLayout drawerLayout;

	private MenuAdapter menuAdapter;
	private ConnectivityReceiver connectivityReceiver = new ConnectivityReceiver();
	MenuItem searchMenuItem;
	private Handler handler = new Handler();

	private boolean inBackground;

	private BroadcastReceiver callStateReceiver;

	private DeepLinkRouter appHelper;

	private BroadcastReceiver broadcastReceiver;

	private GoogleApiClient googleApiClient;
	private LocationCallback callStateHolder;
	private LocationRequest locationRequest = null;
	private Status connectionStatus;
	private List<BroadcastReceiver> registeredReceivers = new ArrayList<>();

	private Intent pendingIntent;

	private Intent queuedIntent;

	private LinkedHashMap<Fragment, Fragment.SavedState> savedFragmentStates;

	/**
	 * Check to see if we should launch a call/im conversation via a deep link
	 * or an initial launch.
	 */
	private void startCallFromIntent(Intent callIntent) {

		String type = callIntent.getStringExtra("launch-type");
		List<String> recipients = callIntent
				.getStringArrayListExtra("recipients");
		String action = callIntent.getStringExtra("launch-action");
		// Only an empty action or "call" (any case) goes on. Every other action is logged and
		// dropped.
		if (!TextUtils.isEmpty(action) && !"call".equalsIgnoreCase(action)) {
			Logger.debug(TAG, "Action not supported " + action);
			return;
		}

		// An empty type means a parameter-based link, and the action and recipients go to
		// AppSettings as they are, even when recipients is null.
		if (!TextUtils.isEmpty(type)) {
			if (recipients != null && recipients.size() > 0) {

				// Only the first recipient is used. An empty or null list does nothing.
				String recipient = recipients.get(0);

				// Spaces are stripped before normalizing, so "+1 555 0100" becomes "+15550100"
				// first.
				if ("number".equalsIgnoreCase(type)) {
					Logger.debug("DeepLink", "Calling Number thru deep link : number="
									+ recipient);

					/*
					 * If we have a phone number we can just initiate the call
					 * right away.
					 */

					dialDeepLinkNumber(AppUtils.normalizeNumber(recipient.replace(" ", "")));

				} else {
					Logger.debug(
							"DeepLink",
							"Calling Room thru deep link : type=" + type
									+ ", recipient=" + recipient);

					/*
					 * We have an id and we need to find the associated values
					 * for the call. Check our local Contact cache for it.
					 * If we can't find it then look it up on a background thread.
					 */

					IrisApp app = (IrisApp) getApplicationContext();
					Contact lokup = app.getDatabase()
							.findContact(recipient);
					String bridge = null;
					if (lokup != null) {

						/*
						 * We found it in our local cache.
						 */

						if ("contact".equalsIgnoreCase(type)) {
							// A cached "contact" type is dialled directly and never reaches the
							// bridge search.
							String target = AppUtils.getDialNumber(lokup);
							Logger.debug("DeepLink", "Calling Number thru deep link : number="
											+ recipient);
							dialDeepLinkNumber(target);
							return;
						}

						List<RoomParticipant> roomParticipants = lokup.getParticipants();

						if (roomParticipants != null) {
							for (RoomParticipant participant : roomParticipants) {
								// The first participant whose type is 3 supplies the bridge. Later
								// matches are ignored.
								if (participant.getType().intValue() == 3) {
									bridge = BridgeUtils.formatBridge(participant.getAddress());
									Logger.debug(
											"DeepLink",
											"Deep link invocation. Found bridge details in DB for "
													+ recipient
													+ "\tBridge: "
													+ bridge
													+ ", roomId: "
													+ participant.getRoomId());
									break;
								}
							}
						}
					}

					// The bridge is still null when the contact is not cached or has no type-3
					// participant. Either way the lookup moves to a worker thread, and its results
					// come back through runOnUiThread.
					if (bridge == null) {
						/*
						 * Unable to find the call parameters for the
						 * conference. Go to the server to see if we can find
						 * this information.
						 */
						AppUtils.showProgressDialog(this, "");
						new Thread(() -> lookupContactDetails(recipient, type)).start();
					} else {
						/*
						 * We found the bridge details
						 */
						Analytics.getInstance().setSource(null);
						// The cached contact is passed, not the formatted bridge string. The
						// bridge only decides which branch runs.
						CallManager.getInstance().callContact(this, lokup, 1);
					}
				}
			}
		} else {
			/* Parameter based deep link */
			AppSettings.getInstance().handleDeepLinkAction(action, recipients);
		}
	}

	/**
	 * Look up contact details on the server
	 */
	private void lookupContactDetails(String recipient, String type) {
		Logger.debug("DeepLink", "Deep link Requesting contact details for "
						+ recipient);

		// This runs on a worker thread. A null target is only logged, so the caller gets no
		// further feedback.
		CallTarget target = BridgeUtils.getInstance().findCallTarget(
				recipient);

		if (target != null) {

			if ("contact".equalsIgnoreCase(type)) {

				String number = AppUtils.getDialNumber(ContactDirectory.getInstance().toContact(target));

				runOnUiThread(() -> openContactById(number));

			} else {

				Analytics.getInstance().setSource(null);

				runOnUiThread(() -> openCallTarget(target));
			}
		} else {
			Logger.debug("DeepLink", "Deep link invocation failed for type " + type
					+ " for " + recipient);
		}
	}

	/**
	 * Opens the contact for the identifier.
	 */
	private void openContactById(String contactID) {
		CallManager.getInstance().callNumber(HomeScreenActivity.this, contactID, 1);
	}

	/**
	 * Opens the call target.
	 */
	private void openCallTarget(final CallTarget target) {
		CallManager.getInstance().callTarget(HomeScreenActivity.this, target, 1);
	}

	/**
	 * Loads the message on a background thread and opens it.
	 */
	private void loadMessageAsync(String id) {
		new Thread(() -> fetchMessage(id)).start();
	}

	private void fetchMessage(String id) {
		IrisApp app = (IrisApp) getApplication();
		org.belrito.iris.datamodel.db.MessageBean message = app.getDatabase()
				.findMessage(id);

		// A message not found in the database is dropped silently.
		if (message == null) {
			return;
		}

		runOnUiThread(() -> showMessage(message));
	}

	/**
	 * Open message into message fragments
	 */
	private void showMessage(MessageBean message) {
		openMessage(message);
	}

	/**
	 * Start Conversation
	 */
	private void startConversation(String room, List<String> names, String theName) {
		new Thread(() -> resolveConversation(room, theName, names)).start();
	}

	/**
	 * The second argument is the name passed to startConversation. An existing chat room takes
	 * precedence when messaging is enabled, and the stored messages are consulted only otherwise.
	 */
	private void resolveConversation(String room, String type, List names) {
		IrisApp app = (IrisApp) getApplication();
		
		if (AppUtils.isMessagingEnabled()) {
			/* Check msgs for existing now */
			ChatRoom chatRoom = MessageService.getInstance().findChatRoom(room);

			if (chatRoom != null) {
				final MessageBean message = MessageService.getInstance().toMessage(chatRoom);

				runOnUiThread(() -> displayMessage(message));

				return;
			}
		}

		ArrayList<org.belrito.iris.datamodel.db.MessageBean> messages = app.getDatabase()
				.findMessages(room, 1, type);

		if (messages == null || messages.size() == 0) {
			if (names == null || names.size() == 0) {
				return;
			}
			
			List<CallTarget> targets = new ArrayList<>();
			
			// Entries must be Strings, because the cast fails on anything else. Each name is used
			// as both user id and number, and the other fields are set to empty strings rather
			// than left null.
			for (Object i : names) {
				CallTarget target = new CallTarget();
				target.setUserId((String)i);
				target.setNumber((String)i);
				target.setFirstName("");
				target.setLastName("");
				target.setEmail("");
				target.setTitle("");
				target.setDepartment("");
				target.setExtension("");
				targets.add(target);	
			}

			runOnUiThread(() -> launchChatFromList(targets, type));
		} else {
			runOnUiThread(() -> openFirstMessage(messages));
		}
	}
	
	/**
	 * Display message into message fragments
	 */
	private void displayMessage(MessageBean message) {
		openMessage(message);
	}
	
	/**
	 * Launch a chat from list
	 */
	private void launchChatFromList(List<CallTarget> list, String type) {
		// A "chat" type selects 2 and any other type selects 4. The launch state is reset after
		// the chat is launched.
		launchNewChat(false, list, "chat".equalsIgnoreCase(type)? 2 : 4);

		AppUtils.resetLaunchState();
	}
	
	
	/**
	 * Launch the first available message
	 */
	private void openFirstMessage(ArrayList<MessageBean> messages) {
		// The list is non-empty here, because resolveConversation only posts this when at least
		// one message was found.
		openMessage(messages.get(0));
	}

	/**
	 * Get the Passward warn days.
	 */
	private int getPasswordWarnDays() {
		int warnDays;
		ConfigDetailsBean configDetailsBean = AppUtils.getConfigDetailsBean();
		// Both branches fall back to the same resource default when the config holds no value.
		if (configDetailsBean != null) {
			warnDays = configDetailsBean
					.getPasswordExpiryWarnBeforeDays(getResources().getInteger(
							R.integer.passwordExpiryWarnBeforeDays));
		} else {
			warnDays = getResources().getInteger(
					R.integer.passwordExpiryWarnBeforeDays);
		}

		return warnDays;

	}

	/**
	 * Check Password expiry
	 */
	private void checkPasswordExpiry() {
		if (!AppUtils.isPasswordExpiryCheckEnabled())
			return;

		UserProfileData userProfileData = BridgeUtils.getInstance().getUserProfileData();
		if (userProfileData != null) {
			String passwordExpiresDays = userProfileData.getPasswordExpiresDays();
			if (!TextUtils.isEmpty(passwordExpiresDays)) {
				long days = AppUtils.parseDays(passwordExpiresDays);
				long warnDays = getPasswordWarnDays();

				Logger.debug(TAG,"Checking the Password expiry to show the dialog asking the user to update the password. [ExpiryDays:"+ passwordExpiresDays + "]");

				// With 14 warn days, 10 days left shows the warning dialog, 0 or a negative count
				// opens the update-password page, and 20 does nothing.
				if (days > 0 && days <= warnDays) {
					String username = ApiClient.getInstance().getUsername();
					long lastShown = PreferenceUtils.getInstance().getPasswordDialogShownTime(
							username);
					// 24 * 60 * 60 * 1000 = 86,400,000 ms. The dialog appears only when a full day
					// has passed since the time stored for this username. That product still fits
					// in an int.
					if (System.currentTimeMillis() >= (lastShown + 24 * 60 * 60 * 1000)) {
						Logger.debug("HomeScreenActivity", "Displaying Password Expiry dialog");
						AppUtils.showPasswordExpiryDialog(this, days);
					}
				} else if (days <= 0){
					Logger.debug(TAG, "Launching the Update Password page since the password was already expired."
							+ "[ExpiryDays:"+ passwordExpiresDays + "]");
					PasswordResetHelper.launch(this);
				}
			}

		} else {
			Logger.debug("HomeScreenActivity", "User profile Data is null, skipping expiry check");
			// This flag is cleared before signOut so a pending sign-out runs only once.
			if (PreferenceUtils
					.getBoolean("connect.app.SIGN_OUT",false)) {
				PreferenceUtils
						.putBoolean("connect.app.SIGN_OUT", false);
				signOut(false);
			}
		}
	}



	/**
	 * Check Token Expiry to notify/ask relogin to the User.
	 *
	 */
	private void checkTokenExpiry() {

		Long expiresIn = PreferenceUtils.getTokenExpiry();
		// -1 means no expiry is stored, and the whole check is skipped.
		if (expiresIn != -1) {

			// The stored token expiry is in seconds and is scaled to milliseconds here. The hour
			// count is truncated by toHours, so 72.5 hours left counts as 72. An expiry already in
			// the past gives negative hours.
			Long expiresOn = expiresIn*1000;
			long hours = TimeUnit.MILLISECONDS.toHours(expiresOn - System.currentTimeMillis());
			Logger.debug(TAG, "Checking the token expiration to show the dialog asking the user to relogin. [ExpiryDays:"+ expiresOn + "]");

			// Days left until the token expires; stays at Integer.MAX_VALUE beyond 96 hours
			int days = Integer.MAX_VALUE;

			// Buckets: 80 hours left gives 3, 60 gives 2, 30 gives 1, and 24 or fewer (including
			// negative) gives 0. Only these values reach the dialog.
			if (hours > 72 && hours <= 96) {
				days = 3;
			} else if (hours > 48 && hours <= 72) {
				days=2;
			}else if (hours > 24 && hours <= 48) {
				days=1;
			}else if (hours <= 24) {
				days=0;
			}

			if (days <= 3){
				AppUtils.showTokenExpiryDialog(this, Integer.valueOf(days));
			}
		}

	}

	@Override
	public void onConfigDownloaded() {
		// The handler was created with the activity, so the refresh runs on the main thread
		// whichever thread delivers the callback.
		handler.post(() -> refreshLandingPage());
	}

    /**
     * Refresh to load landing page
     */
    private void refreshLandingPage() {
        Logger.debug(TAG, "On config download complete");
        Fragment content = getSupportFragmentManager().findFragmentById(R.id.menu_frame);
        if(!isWrongFragmentForTarget(content) && content instanceof WebViewFragment && getConfigDetails() != null && getConfigDetails().getDeploymentModel() != null) {
                LinkBean.Link link = getConfigDetails().getDeploymentModel().getLandingPageLink();
                if(link != null && !TextUtils.isEmpty(link.getUrl())) {
                    WebViewFragment webViewFragment = (WebViewFragment)content;
                    String curUrl = webViewFragment.getCurrentUrl();
                    // The page is reloaded only when the configured URL differs from the current
                    // one or nothing has loaded yet. Otherwise just the link object is updated,
                    // with no reload.
                    if(!link.getUrl().equals(curUrl) || TextUtils.isEmpty(webViewFragment.getLoadedUrl())) {
                        Logger.debug(TAG, "Refresh landing page");
                        webViewFragment.setLoaded(false);
                        webViewFragment.setLandingLink(getConfigDetails().getDeploymentModel().getLandingPageLink());
                        webViewFragment.loadLandingPage();
                    } else {
                        webViewFragment.updateLandingLink(getConfigDetails().getDeploymentModel().getLandingPageLink());
                    }
                }
            }

    }
	
	public void refreshContentFragment() {
		FragmentManager manager = getSupportFragmentManager();
		Fragment content = manager.findFragmentById(R.id.content_frame);
		// An empty content frame and ContactDetailsFragment leave the toolbar untouched.
		if (content != null && !(content instanceof ContactDetailsFragment)) {
			updateToolbarForFragment(content);					
		}

	}
	
	public void updateToolbarForFragment(Fragment fragment) {

		/* Update menu items */
		checkLaunchAllowed(() -> invalidateOptionsMenu());

		if (fragment instanceof CallDialogFragment) {
			mainToolbar.setVisibility(View.GONE);
		} else {
			updateToolbarVisibility();
		}

		if (fragment instanceof ContactListFragment || fragment instanceof SearchResultsFragment || fragment instanceof UserProfileFragment
				|| fragment instanceof ConferenceFragment || fragment instanceof GroupChatFragment) {
			TextView textView = (TextView) mainToolbar
					.findViewById(R.id.toolbar_cancel);
                    textView.setText(R.string.save);
                    textView.setVisibility(View.VISIBLE);
			View ctlCustomToolbar = mainToolbar.findViewById(R.id.customToolbarRoot);

			int width = 0;

			// measure(0, 0) uses unspecified specs, which yields the text's natural width before
			// layout.
			textView.measure(0, 0);
			width = textView.getMeasuredWidth();

			WindowManager wm = (WindowManager) getSystemService(
					Context.WINDOW_SERVICE
			);
			Point size = new Point();

			wm.getDefaultDisplay().getSize(size);


			int actualwidth = size.x;

			int dimension_width = getResources().getDimensionPixelSize(R.dimen.toolbar_nav_icon_width);

			// For example, a 1080 px screen with a 200 px button and a 168 px nav icon gives 1080
			// - 200 - 168 - 100 = 612 px for the custom toolbar.
			width = actualwidth - width - dimension_width - 100;

			if(ctlCustomToolbar != null){
				ViewGroup.LayoutParams params = ctlCustomToolbar.getLayoutParams();
				params.width = width;
				ctlCustomToolbar.setLayoutParams(params);

			}

		}else{
			TextView textView = (TextView) mainToolbar
					.findViewById(R.id.toolbar_cancel);
			if (textView != null) {
				textView.setText( R.string.cancel);
				textView.setVisibility(View.GONE);
			}

			View ctlCustomToolbar = mainToolbar.findViewById(R.id.customToolbarRoot);

			// Other fragments get WRAP_CONTENT back, which undoes the fixed width set above.
			int width = ViewGroup.LayoutParams.WRAP_CONTENT;

			if(ctlCustomToolbar != null){
				ViewGroup.LayoutParams params = ctlCustomToolbar.getLayoutParams();
				params.width = width;
				ctlCustomToolbar.setLayoutParams(params);

			}

		}

		/* Apply hard-coded links */
		if(( getLandingTargetType() == DeploymentModel.TargetType.MESSAGING
				&& fragment instanceof MessagingFragment) || ( getLandingTargetType() == DeploymentModel.TargetType.WEB_VIEW
				&& fragment instanceof WebViewFragment) || ( getLandingTargetType() == DeploymentModel.TargetType.RECENT_CALLS
				&& fragment instanceof RecentCallsFragment) || ( getLandingTargetType() == DeploymentModel.TargetType.DIAL_PAD
				&& fragment instanceof DialPadFragment)) {
			applyNavigationState(true, null, -1);
		}
		/* Reload webView if selected */
		FragmentManager manager = getSupportFragmentManager();
		// A back stack of exactly one entry means the landing web view is shown on its own.
		if(manager.getBackStackEntryCount() == 1&& getLandingTargetType() == DeploymentModel.TargetType.WEB_VIEW
				&& fragment instanceof WebViewFragment) {
			((WebViewFragment) fragment).reload(101);
		}

		/* Update call progress bar */
		updateCallProgressBar();
	}

	/**
	 * Shows the call progress bar on its view when there is a call going on by
	 * making it visible and adds in its text.
	 */
	public void updateCallProgressBar() {
		FragmentManager manager = getSupportFragmentManager();
		Fragment content = manager.findFragmentById(R.id.content_frame);
		// During a call the bar always shows on tablets. On phones it is hidden while the content
		// is a call dialog, right panel or dial pad.
		if (AppSettings.getInstance().isCallActive() && (getResources()
				.getBoolean(R.bool.isTablet) || isContentFragmentMissing() ||
				(!(content instanceof CallDialogFragment) && !(content
						instanceof RightPanelFragment) && !(content
						instanceof DialPadFragment)))) {
			setToolbarColor(R.color.SymbolicRed);
			callProgressBar.setVisibility(View.VISIBLE);
		} else {
			TextView callProgressText = (TextView) callProgressBar
					.findViewById(R.id.callProgressText);
			callProgressText.setText("");
			setToolbarColor(R.color.PrimaryBackground);
			callProgressBar.setVisibility(View.GONE);

			// Refresh the hamburger icon after 200ms
			(new Handler()).postDelayed( () -> updateHamburgerIcon() , 200);
		}
	}

	/**
	 * Sets the call progress text if the call progress bar is visible .
	 */
	public void setCallProgressText(String text) {
		// Text is only written while the bar is visible. Hiding the bar clears it.
		if (callProgressBar.getVisibility() == View.VISIBLE) {
			TextView callProgressText = (TextView) callProgressBar
					.findViewById(R.id.callProgressText);
			callProgressText.setText(text);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		/* Apply current appearance mode */
		applyAppearanceMode();
		// Returning from the background runs the session work at once as a foreground start, which
		// includes the password check and landing reload. A first start posts it to run after
		// onStart returns and skips both.
		if (inBackground) {
			onStartSession(true);
		} else {
			handler.post(() -> startSessionTasks());
		}
	}

	private void startSessionTasks() {
		onStartSession(false);
	}

	private void onStartSession(boolean isForeground) {
		/*
		 * Hand over the connected GoogleApiClient, or connect it.
		 */
		if (googleApiClient != null) {
			if (googleApiClient.isConnected())
				PresenceRenderer.getInstance().setGoogleApiClient(this.googleApiClient);
			else
				googleApiClient.connect();
		}

		/*
		 * Register out receiver to know when the network connectivity state
		 * changes.
		 */
		try {
			// A failed registration is logged, and the rest of the session start still runs.
			registerAppReceiver(connectivityReceiver,
					new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		} catch (Exception e) {
			Logger.error(TAG, e.getMessage(), e);
		}

		/* Check to see if messages need to be requested. */

		if (FeatureGate.getInstance().isEnabled(this)
				&& (PreferenceUtils.getFlag("FORCE_MH", false) || AppUtils.isMessageSyncRequired()
						|| AppUtils.isPresenceEnabled())) {

			// The forcing flag is cleared before the request, so it triggers only one sync.
			PreferenceUtils.setFlag("FORCE_MH", false);
			
			Logger.debug(TAG, "Request for get messages");
			
			ApiClient.getInstance().getMessages(
					PreferenceUtils.getUserId(),
					new Callback<MessageResponse>() {
						
						@Override
						public void onResponse(Call<MessageResponse> arg0,
								final Response<MessageResponse> arg1) {
							
							// The response body is not read. Only presence enablement decides
							// whether a server sync and fragment refresh follow, and failures are
							// ignored.
							if (AppUtils.isPresenceEnabled()) {

								Logger.debug(TAG, "Get Presence");
								
								requestServerSync();
								runOnUiThread(() -> refreshFragment());
							}
						}

						private void refreshFragment() {

							refreshActiveFragment(false);
						}



						@Override
						public void onFailure(Call<MessageResponse> arg0, Throwable t) {

						}
					});
		}

		PreferenceUtils
				.getInstance();

		// The background start time is reset to 0 on every session start.
		PreferenceUtils
				.putLong("BACKGROUND_START_TIME",
						0L);

		/*
		 * Stop the IM heads service if it is currently running.
		 */
		stopService(new Intent(HomeScreenActivity.this, IMHeadService.class));

		/* Check password expiry */
		if(isForeground) {
			checkLaunchAllowed(() -> checkPasswordExpiry());
		}

        /* Reload landing page */
        if(isForeground && getLandingTargetType() == DeploymentModel.TargetType.WEB_VIEW) {
            Fragment fragment = getSupportFragmentManager().findFragmentByTag(WebViewFragment.TAG);
            if(fragment != null) {
                ((WebViewFragment) fragment).reload(100);
            }
        }

	}

    public void requestLocation(LocationCallback callback) {
		LocationHelper.runWithPermission(HomeScreenActivity.this, () -> checkLocationSettings(callback));
	}

	private void checkLocationSettings(LocationCallback callback) {
		// Only one callback is kept, so a newer request replaces one still pending.
		callStateHolder = callback;
		locationRequest = new LocationRequest();
		locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
		locationRequest.setInterval(60000);
		locationRequest.setFastestInterval(3600000);

		LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
		builder.setAlwaysShow(true);

		/* single location request call */
		PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(googleApiClient, builder.build());
		result.setResultCallback(this::onLocationSettingsResult);

		/* Connect the client if it is not connected yet */
		if (googleApiClient != null && !googleApiClient.isConnected()) {
			googleApiClient.connect();
		}
	}

	/* Received callback for location request */
	private void onLocationSettingsResult(LocationSettingsResult locationSettingsResult) {

		connectionStatus = locationSettingsResult.getStatus();
		switch (connectionStatus.getStatusCode()) {
			case LocationSettingsStatusCodes.SUCCESS:
				Logger.debug(TAG, "Location::log Device Location service is already enabled.");
				if (callStateHolder != null) {
					callStateHolder.onLocationSettingsChecked(connectionStatus.getStatusCode() == LocationSettingsStatusCodes.SUCCESS);
				}
				break;
			case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
				try {
					Logger.debug(TAG, "Location::log Requesting for user action to enabled the Device Location service for balanced power accuracy.");
					// The outcome of the resolution dialog arrives with request code 10010. For
					// this status and any other non-success status the callback is not called
					// here.
					connectionStatus.startResolutionForResult(this, 10010);
				} catch (IntentSender.SendIntentException e) {
					Logger.error(TAG, e.getMessage(), e);
				}
				break;
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		Logger.debug(TAG, "onNewIntent called " + intent.getAction());

		if(drawerLayout != null)
			drawerLayout.closeDrawers();

		// Logout also finishes the activity. De-register signs out but keeps it open.
		if ("action_logout".equals(getIntent().getAction()) || "action_de_register".equals(getIntent().getAction())){
			signOut(false);
			if ("action_logout".equals(getIntent().getAction())) {
				finish();
			}
		} else {
			appHelper.handleIntent(HomeScreenActivity.this, intent);
			RoomManager.getInstance().handleIntent(HomeScreenActivity.this, intent);

			//check if a calling module intent is invoked
			handleCallingIntent(intent);
		}
	}

	/**
	 * Handle Calling module intents here.
	 */
	private void handleCallingIntent(Intent intent) {
		Logger.debug(TAG, "Handel calling module intent");
		if (intent != null) {
			if (
					("action_voicemail".equalsIgnoreCase(intent.getAction())
					&& AppSettings.getInstance().isVoicemailEnabled())) {

					if (BridgeUtils.getInstance().getVoicemailSettings() != null)
						checkLaunchAllowed(this::showVoicemail);
			}
			else if (AppSettings.isCallingSupported()) {
				// Keep the missed calls intent to handle it later
				if ("action_missed_calls".equalsIgnoreCase(intent.getAction()) && inBackground) {
					queuedIntent = intent;
					return;
				}
				AppSettings.getInstance().getCallIntentHandler(this).handleIntent(intent);
			}
		}
		// This is reached for every intent, including null, except a queued missed-calls intent.
		openSettingsFromIntent(intent);
	}

	protected synchronized void buildGoogleApiClient() {
		// The client is built at most once, and synchronized keeps concurrent callers from
		// building two.
		if (googleApiClient == null) {
			Logger.info(TAG, "Building Google API Client for GCM");

			googleApiClient = new GoogleApiClient.Builder(this)
					.addConnectionCallbacks(this)
					.addOnConnectionFailedListener(this)
					.addApi(LocationServices.API).build();
		}
	}
}
