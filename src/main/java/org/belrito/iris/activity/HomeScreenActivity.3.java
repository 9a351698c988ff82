package org.belrito.iris.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrito.android.common.activity.ActivityCallbacks;
import com.belrito.android.logging.Logger;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.umslibrary.model.DeploymentModel;
import com.belrito.android.umslibrary.model.LinkBean;
import com.cisco.webexcalling.R;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.belrito.iris.adapters.MenuAdapter;
import org.belrito.iris.core.AppSettings;
import org.belrito.iris.customviews.SlidingLayer;
import org.belrito.iris.customviews.SquaredLinearLayoutManager;
import org.belrito.iris.datamodel.MenuItemModel;
import org.belrito.iris.datamodel.NotificationModel;
import org.belrito.iris.fragments.ContactProfileFragment;
import org.belrito.iris.fragments.DialPadFragment;
import org.belrito.iris.fragments.MainFragment;
import org.belrito.iris.fragments.NativeContactDetailsFragment;
import org.belrito.iris.fragments.RecentCallsFragment;
import org.belrito.iris.fragments.SettingsFragment;
import org.belrito.iris.fragments.WebViewFragment;
import org.belrito.iris.http.ApiClient;
import org.belrito.iris.listeners.ActivityListener;
import org.belrito.iris.managers.MessageCountManager;
import org.belrito.iris.managers.NotificationManager;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.BrandingHelper;
import org.belrito.iris.util.PreferenceUtils;

import retrofit2.Callback;

public class HomeScreenActivity extends BaseActivity implements MenuItem.OnMenuItemClickListener, View.OnClickListener, View.OnLongClickListener, SearchView.OnQueryTextListener, ActivityCallbacks, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, MenuAdapter.SliderMenuListener, ActivityListener {
    MenuItem menuItem;
    private Toolbar contentToolbar;
    private Toolbar menuToolbar;
    private DrawerLayout drawerLayout;
    private ViewGroup callProgressBar;
    private View sliderView;
    private RecyclerView menuRecyclerView;
    private MenuAdapter menuAdapter;
    private TextView callRoomButton;
    private TextView joinRoomButton;
    private TextView notificationCountText;
    private TextView notificationText;
    private TextView noItemSelectedText;
    private ImageView notificationCancelButton;
    private RelativeLayout roomsLayoutRoot;
    private RelativeLayout networkErrorBar;
    private SlidingLayer slidingLayer;
    private ArrayList<MenuItemModel> menuItems;
    private View.OnClickListener navigationClickListener;
    private Dialog dialog;
    private SlideSwitchListener slideSwitchListener;
    private List<BroadcastReceiver> receivers = new ArrayList<>();
    private Handler handler = new Handler();
    private Drawable menuDrawable;
    private LinkedHashMap<Fragment, Fragment.SavedState> savedFragmentStates;
    private boolean stateFlag = false;
    private BroadcastReceiver broadcastReceiver;

    public void updateNotificationPanel(NotificationModel notificationModel) {
        this.notificationText.setText(notificationModel.getMessage());
        if (NotificationManager.getInstance().getCount() > 0) {
            // 0 is View.VISIBLE and 8 is View.GONE; the count line is shown only while the manager
            // holds at least one notification.
            this.notificationCountText.setVisibility(0);
            this.notificationCountText.setText(String.format(getString(R.string.notification_count), Integer.valueOf(NotificationManager.getInstance().getCount())));
        } else {
            this.notificationCountText.setVisibility(8);
        }
        // Only notification types 1012 and 1018 show the cancel button; every other type hides it.
        if (notificationModel.getType() == 1012 || notificationModel.getType() == 1018) {
            this.notificationCancelButton.setVisibility(0);
        } else {
            this.notificationCancelButton.setVisibility(8);
        }
        updateNotificationHolder(notificationModel);
        updateHamburgerIcon();
    }

    @Override
    public void getUiControls(View view) {
        this.drawerLayout = (DrawerLayout) findViewById(R.id.DrawerLayout);
        this.menuToolbar = (Toolbar) findViewById(R.id.menu_tool_bar);
        this.contentToolbar = (Toolbar) findViewById(R.id.content_tool_bar);
        this.networkErrorBar = (RelativeLayout) findViewById(R.id.network_error_bar);
        this.sliderView = findViewById(R.id.slider);
        this.menuRecyclerView = (RecyclerView) findViewById(R.id.RecyclerView);
        this.callProgressBar = (ViewGroup) findViewById(R.id.call_progress_bar);
        this.menuDrawable = ContextCompat.getDrawable(this, R.drawable.action_menu);
        // The menu icon is tinted before it becomes the toolbar's navigation icon.
        AppUtils.tintDrawable(this.menuDrawable, R.color.PrimaryText);
        this.menuToolbar.setBackgroundColor(BrandingHelper.resolveColor(this, R.color.PrimaryBackground));
        this.menuToolbar.setNavigationIcon(this.menuDrawable);
        this.contentToolbar.setBackgroundColor(BrandingHelper.resolveColor(this, R.color.PrimaryBackground));
        // getSupportActionBar is read only after the content toolbar is installed as the action
        // bar.
        setSupportActionBar(this.contentToolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        this.callRoomButton = (TextView) findViewById(R.id.callRoomId);
        this.callRoomButton.setOnClickListener(this);
        this.callRoomButton.setTextColor(BrandingHelper.resolveColor(this, R.color.TertiaryBackground));
        this.joinRoomButton = (TextView) findViewById(R.id.joinRoomId);
        this.joinRoomButton.setOnClickListener(this);
        this.joinRoomButton.setTextColor(BrandingHelper.resolveColor(this, R.color.TertiaryBackground));
        this.roomsLayoutRoot = (RelativeLayout) findViewById(R.id.rooms_layout_root);
        this.noItemSelectedText = (TextView) findViewById(R.id.no_item_selected);
        this.noItemSelectedText.setTextColor(BrandingHelper.resolveColor(this, R.color.DimmedText));
        this.noItemSelectedText.setBackgroundColor(BrandingHelper.resolveColor(this, R.color.ContentBackground));
    }

    public void updateSliderMenu() {
        Logger.debug("HomeScreenActivity", "update slider menu");
        // Once created, the list is cleared in place, so it stays the same object that was handed
        // to the adapter.
        if (this.menuItems == null) {
            this.menuItems = new ArrayList<>();
        } else {
            this.menuItems.clear();
        }
        // The reorder, VoIP and target-type steps all act on the freshly loaded list, in this
        // order.
        this.menuItems.addAll(loadMenuItems(this, R.array.leftslidemenu));
        reorderTalkOptions();
        updateVoipMenuItems();
        applyTargetTypeMenu();
        // The adapter is built only on the first call; later calls reuse it and refresh after the
        // slider view's pending work has run.
        if (this.menuAdapter == null) {
            this.menuAdapter = new MenuAdapter(this, this.menuItems, this);
            this.menuAdapter.setItemClickListener((View.OnClickListener) this);
            // Long press on menu items is wired only when it is not disabled.
            if (!AppUtils.isLongPressDisabled()) {
                this.menuAdapter.setItemLongClickListener((View.OnLongClickListener) this);
            }
            this.slideSwitchListener = new SlideSwitchListener();
            this.menuAdapter.setSwitchListener(this.slideSwitchListener);
        } else {
            this.sliderView.post(() -> onSliderViewPosted());
        }
    }

    private void onSliderViewPosted() {
        refreshMenuAdapter();
    }

    public void scheduleMenuRefresh() {
        // The handler was created with the activity, so the refresh runs on the main thread after
        // the current call returns.
        this.handler.post(() -> refreshMenuState());
    }

    private void refreshMenuState() {
        // Nothing is refreshed unless the dial pad is enabled and the menu has been built.
        if (isDialpadEnabled() && this.menuAdapter != null) {
            // A dial pad landing page never has its menu entry toggled here.
            if (getLandingTargetType() != DeploymentModel.TargetType.DIAL_PAD) {
                // The freshly parsed item is only a lookup key: contains and indexOf find the
                // existing entry by MenuItemModel equality, and set swaps in the parsed copy
                // carrying the new enabled flag.
                MenuItemModel menuItemModelParseMenuItem = parseMenuItem(this, R.array.menu_dialpad);
                ArrayList<MenuItemModel> arrayList = this.menuItems;
                if (arrayList != null && arrayList.contains(menuItemModelParseMenuItem)) {
                    menuItemModelParseMenuItem.setEnabled(!AppSettings.getInstance().isDialpadDisabled());
                    ArrayList<MenuItemModel> arrayList2 = this.menuItems;
                    arrayList2.set(arrayList2.indexOf(menuItemModelParseMenuItem), menuItemModelParseMenuItem);
                    refreshMenuAdapter();
                }
            }
            if (getLandingTargetType() == DeploymentModel.TargetType.RECENT_CALLS) {
                RecentCallsFragment recentCallsFragment = (RecentCallsFragment) getSupportFragmentManager().findFragmentByTag(RecentCallsFragment.TAG);
                if (recentCallsFragment != null) {
                    recentCallsFragment.refresh();
                }
            }
            Fragment fragmentFindFragmentById = null;
            // On tablets the dial pad lives in the common dialog's child manager, found by tag; on
            // phones it is whatever fills content_frame.
            if (getResources().getBoolean(R.bool.isTablet)) {
                FragmentManager commonDialogChildManager = getCommonDialogChildManager();
                if (commonDialogChildManager != null) {
                    fragmentFindFragmentById = commonDialogChildManager.findFragmentByTag(DialPadFragment.TAG);
                }
            } else {
                fragmentFindFragmentById = getSupportFragmentManager().findFragmentById(R.id.content_frame);
            }
            // The dial pad is closed only when it is the fragment found and its state is 0; any
            // other fragment or state leaves the screen as it is.
            if (fragmentFindFragmentById == null || !(fragmentFindFragmentById instanceof DialPadFragment) || ((DialPadFragment) fragmentFindFragmentById).getState() != 0) {
                return;
            }
            if (getResources().getBoolean(R.bool.isTablet)) {
                dismissCommonDialog();
                return;
            }
            try {
                // 1 is FragmentManager.POP_BACK_STACK_INCLUSIVE, so the dial pad entry itself is
                // popped too; an IllegalStateException leaves the back stack unchanged.
                getSupportFragmentManager().popBackStack(DialPadFragment.TAG, 1);
            } catch (IllegalStateException unused) {
            }
        }
    }

    /**
     * With no config details the dial pad is treated as enabled.
     */
    public boolean isDialpadEnabled() {
        ConfigDetailsBean configDetailsBean = getConfigDetails();
        if (configDetailsBean != null) {
            return configDetailsBean.isDialpadDisplayEnabled();
        }
        return true;
    }

    /**
     * No-op when the list is missing or lacks the item; removal relies on MenuItemModel equality.
     */
    private void removeMenuItem(int i, boolean z) {
        MenuItemModel menuItemModelParseMenuItem = parseMenuItem(this, i);
        ArrayList<MenuItemModel> arrayList = this.menuItems;
        if (arrayList == null || !arrayList.contains(menuItemModelParseMenuItem)) {
            return;
        }
        this.menuItems.remove(menuItemModelParseMenuItem);
        refreshMenuAdapter();
    }

    /**
     * Inserts item i just before item i2. Nothing happens if i is already listed. The VoIP item
     * always goes in unchecked, and if i2 is absent nothing is inserted but the adapter is still
     * refreshed.
     */
    private void insertMenuItemBefore(int i, int i2) {
        MenuItemModel menuItemModelParseMenuItem = parseMenuItem(this, i);
        if (!this.menuItems.contains(menuItemModelParseMenuItem)) {
            if (i == R.array.menu_usevoip) {
                menuItemModelParseMenuItem.setChecked(false);
            }
            MenuItemModel menuItemModelParseMenuItem2 = parseMenuItem(this, i2);
            int iIndexOf = this.menuItems.indexOf(menuItemModelParseMenuItem2);
            if (iIndexOf != -1) {
                this.menuItems.add(iIndexOf, menuItemModelParseMenuItem);
            }
            refreshMenuAdapter();
        }
    }

    public void refreshSettingsFragment() {
        SettingsFragment settingsFragment = (SettingsFragment) getSupportFragmentManager().findFragmentByTag(SettingsFragment.TAG);
        if (settingsFragment != null) {
            settingsFragment.updateView();
        }
    }

    private void setupSliderLayout(View view) {
        // A null view means a fresh layout, so the landing fragment for the deployment's target
        // type is shown first.
        if (view == null) {
            if (getLandingTargetType() == DeploymentModel.TargetType.WEB_VIEW) {
                showLandingPage(false);
            } else if (getLandingTargetType() == DeploymentModel.TargetType.RECENT_CALLS) {
                showCallHistory((Bundle) null, (FragmentManager) null);
            } else if (getLandingTargetType() == DeploymentModel.TargetType.DIAL_PAD) {
                showDialPad(null, null);
            } else {
                showDefaultFragment();
            }
        }
        updateEmptyStateText();
        if (getResources().getBoolean(R.bool.isTablet)) {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            ViewGroup.LayoutParams layoutParams = this.sliderView.getLayoutParams();
            if (AppUtils.isWideLayout()) {
                // Tablet slider width scales with the screen width in pixels: wide layouts take a
                // third (1200 px gives 400), under 600 px takes 60% (540 gives 324), up to 800 px
                // takes 50% (800 gives 400), and wider screens take 43% (1000 gives 430).
                layoutParams.width = displayMetrics.widthPixels / 3;
            } else if (displayMetrics.widthPixels < 600) {
                layoutParams.width = (int) (displayMetrics.widthPixels * 0.6d);
            } else if (displayMetrics.widthPixels <= 800) {
                layoutParams.width = (int) (displayMetrics.widthPixels * 0.5d);
            } else {
                layoutParams.width = (int) (displayMetrics.widthPixels * 0.43d);
            }
            this.sliderView.setLayoutParams(layoutParams);
        }
        setupDrawer();
    }

    private void setupDrawer() {
        // 262144 is ViewGroup.FOCUS_AFTER_DESCENDANTS
        this.menuRecyclerView.setDescendantFocusability(262144);
        // The activity registers as notification listener only after a 1000 ms delay.
        this.handler.postDelayed(() -> registerNotificationListener(), 1000L);
        this.menuRecyclerView.setLayoutManager(new SquaredLinearLayoutManager(this));
        this.callProgressBar.setOnClickListener(this);
        postInitialization();
        if (!AppUtils.isRefreshDisabled()) {
            refreshServerStatus();
        }
        this.drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(@NonNull View view, float f) {
            }

            @Override
            public void onDrawerStateChanged(int i) {
            }

            // Work is skipped until the menu adapter exists, and any failure is logged so opening
            // the drawer cannot crash the activity.
            @Override
            public void onDrawerOpened(@NonNull View view) {
                try {
                    if (HomeScreenActivity.this.menuAdapter != null) {
                        // 360000 ms is six minutes.
                        AppSettings.getInstance().setPollInterval(360000L);
                        HomeScreenActivity.this.hideKeyboard();
                        if (NotificationManager.getInstance().getCount() > 0) {
                            HomeScreenActivity.this.menuAdapter.getNotificationHolder().setVisibility(0);
                            // The holder shows the last entry in the notification list.
                            NotificationModel notificationModel = (NotificationModel) NotificationManager.getInstance().getNotifications().get(NotificationManager.getInstance().getNotifications().size() - 1);
                            HomeScreenActivity.this.menuAdapter.getNotificationHolder().bindNotification(HomeScreenActivity.this.getApplicationContext(), notificationModel);
                        } else {
                            HomeScreenActivity.this.menuAdapter.getNotificationHolder().setVisibility(8);
                        }
                        // Presence is refreshed after 10000 ms, ten seconds.
                        HomeScreenActivity.this.schedulePresenceUpdate(10000L, false);
                        if (!AppUtils.isRefreshDisabled()) {
                            HomeScreenActivity.this.refreshServerStatus();
                        }
                        HomeScreenActivity.this.cancelRequest();
                        HomeScreenActivity.this.updateRoomButtons();
                        HomeScreenActivity.this.refreshMenuAdapter();
                    }
                } catch (Exception e2) {
                    Logger.error("HomeScreenActivity", e2.getMessage(), e2);
                }
            }

            // The menu list is scrolled back to the top so the next open starts at the first item.
            @Override
            public void onDrawerClosed(View view) {
                if (HomeScreenActivity.this.isContentFragmentMissing() && HomeScreenActivity.this.getLandingTargetType() == DeploymentModel.TargetType.WEB_VIEW) {
                    Fragment fragmentFindFragmentByTag = HomeScreenActivity.this.getSupportFragmentManager().findFragmentByTag(WebViewFragment.TAG);
                    if (fragmentFindFragmentByTag != null) {
                        ((WebViewFragment) fragmentFindFragmentByTag).onDrawerClosed();
                    }
                }
                if (HomeScreenActivity.this.menuRecyclerView.getLayoutManager() != null) {
                    HomeScreenActivity.this.menuRecyclerView.getLayoutManager().scrollToPosition(0);
                }
            }
        });
        updateCallProgressBar(true, null, -1);
        // The navigation listener is created once and reused across drawer setups.
        if (this.navigationClickListener == null) {
            this.navigationClickListener = view -> toggleDrawer(view);
        }
        this.menuToolbar.setNavigationOnClickListener(this.navigationClickListener);
        applyOverflowButtonColor();
        setupNotificationLayer();
    }

    private void registerNotificationListener() {
        NotificationManager.getInstance().setListener(this);
    }

    private void toggleDrawer(View view) {
        // 8388611 is Gravity.START
        if (this.drawerLayout.isDrawerOpen(8388611)) {
            this.drawerLayout.closeDrawer(8388611);
        } else {
            this.drawerLayout.openDrawer(8388611);
        }
    }

    /**
     * Types 1005, 1006, 1007, 1009, 1013, 1014, 1015 and 1034 are always supported, 1025 only when
     * service notifications are allowed, and 1018 only when the config has a link whose type is
     * not "direct". Everything else, or a missing config, gives false.
     */
    private boolean isSupportedNotificationType(int i) {
        if (i == 1005 || i == 1006 || i == 1007 || i == 1009 || i == 1013 || i == 1014 || i == 1015 || i == 1034) {
            return true;
        }
        if (i == 1025 && AppSettings.getInstance().isServiceNotificationAllowed()) {
            return true;
        }
        ConfigDetailsBean configDetailsBean = getConfigDetails();
        if (configDetailsBean == null) {
            return false;
        }
        LinkBean linkBean = configDetailsBean.getLinkBean();
        return i == 1018 && linkBean != null && !linkBean.getType().equals("direct");
    }

    private void refreshServerStatus() {
        ApiClient.getInstance().refresh();
    }

    public void requestServerSync() {
        ApiClient.getInstance().requestSync((Callback) null);
    }

    private void setupNotificationLayer() {
        this.slidingLayer = (SlidingLayer) findViewById(R.id.slidingLayer);
        this.slidingLayer.setStickTo(-5);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) this.slidingLayer.getLayoutParams();
        // -1 is MATCH_PARENT, and rule 12 is RelativeLayout.ALIGN_PARENT_BOTTOM, pinning the layer
        // to the bottom edge.
        layoutParams.width = -1;
        layoutParams.height = getResources().getDimensionPixelSize(R.dimen.layer_height);
        layoutParams.addRule(12);
        this.slidingLayer.setLayoutParams(layoutParams);
        this.notificationCancelButton = (ImageView) findViewById(R.id.cancel);
        Drawable drawable = this.notificationCancelButton.getDrawable();
        if (drawable != null) {
            // mutate() keeps the tint from reaching other drawables that share this one's constant
            // state.
            AppUtils.tintDrawable(drawable.mutate(), R.color.TertiaryContentText);
        }
        this.notificationCancelButton.setOnClickListener(this);
        findViewById(R.id.notificationPanel).setOnClickListener(this);
        this.notificationText = (TextView) findViewById(R.id.notification);
        this.notificationCountText = (TextView) findViewById(R.id.notificationCount);
        TextView textView = (TextView) findViewById(R.id.more);
        textView.setOnClickListener(this);
        textView.getPaint().setUnderlineText(true);
    }

    /**
     * Null slots in the fragment list are not counted.
     */
    private int countFragments() {
        int i = 0;
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment != null) {
                i++;
            }
        }
        return i;
    }

    /**
     * The back stack holding exactly one entry, only one live fragment, or an empty content frame
     * all count as root. Past that, messaging landings treat MainFragment as root and recent-calls
     * landings treat either contact details screen as root.
     */
    private boolean isRootScreen() {
        DeploymentModel.TargetType landingTargetType = getLandingTargetType();
        Fragment fragmentFindFragmentById = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        if (getSupportFragmentManager().getBackStackEntryCount() == 1 || countFragments() == 1 || isContentFragmentMissing()) {
            return true;
        }
        if (fragmentFindFragmentById == null) {
            return false;
        }
        if (landingTargetType == DeploymentModel.TargetType.MESSAGING && (fragmentFindFragmentById instanceof MainFragment)) {
            return true;
        }
        return landingTargetType == DeploymentModel.TargetType.RECENT_CALLS && (fragmentFindFragmentById instanceof ContactProfileFragment || fragmentFindFragmentById instanceof NativeContactDetailsFragment);
    }

    /**
     * Only root screens get a badged icon, checked in priority order: pending notifications, then
     * voicemail count, then unread messages (web view landing with messaging only), then new
     * voicemails, else the plain tinted menu icon.
     */
    private void updateHamburgerIcon() {
        if (isRootScreen()) {
            Drawable drawable = null;
            if (NotificationManager.getInstance().getCount() > 0) {
                Logger.info("HomeScreenActivity", "Updating the Hamburger Icon");
                // This layer list must hold at least four layers, because layers 3, 1 and 0 are
                // tinted by index and LayerDrawable.getDrawable throws for an index past the end.
                LayerDrawable layerDrawable = (LayerDrawable) ContextCompat.getDrawable(this, R.drawable.drawer_with_notification);
                drawable = layerDrawable;
                if (layerDrawable != null) {
                    AppUtils.tintDrawable(layerDrawable.getDrawable(3), R.color.AppNotification);
                    AppUtils.tintDrawable(layerDrawable.getDrawable(1), R.color.PrimaryBackground);
                    AppUtils.tintDrawable(layerDrawable.getDrawable(0), R.color.PrimaryText);
                }
            } else if (AppSettings.getInstance().getVoicemailCount() > 0) {
                Logger.info("HomeScreenActivity", "Updating the VM Hamburger Icon");
                LayerDrawable layerDrawable = (LayerDrawable) ContextCompat.getDrawable(this, R.drawable.drawer_with_vm_count);
                drawable = layerDrawable;
                if (layerDrawable != null) {
                    AppUtils.tintDrawable(layerDrawable.getDrawable(0), R.color.PrimaryText);
                }
            } else if (getLandingTargetType() == DeploymentModel.TargetType.WEB_VIEW && AppUtils.isMessagingEnabled() && MessageCountManager.getInstance().getUnreadCount() > 0) {
                Logger.info("HomeScreenActivity", "Updating the Messages Hamburger Icon");
                LayerDrawable layerDrawable = (LayerDrawable) ContextCompat.getDrawable(this, R.drawable.drawer_with_vm_count);
                drawable = layerDrawable;
                if (layerDrawable != null) {
                    AppUtils.tintDrawable(layerDrawable.getDrawable(0), R.color.PrimaryText);
                }
            } else if (AppSettings.getInstance().getNewVoicemailCount() > 0) {
                Logger.info("HomeScreenActivity", "Updating the VM Hamburger Icon");
                LayerDrawable layerDrawable = (LayerDrawable) ContextCompat.getDrawable(this, R.drawable.drawer_with_vm_count);
                drawable = layerDrawable;
                if (layerDrawable != null) {
                    AppUtils.tintDrawable(layerDrawable.getDrawable(0), R.color.PrimaryText);
                }
            } else if (this.menuDrawable == null) {
                this.menuDrawable = ContextCompat.getDrawable(this, R.drawable.action_menu);
                AppUtils.tintDrawable(this.menuDrawable, R.color.PrimaryText);
            }
            this.menuToolbar.setNavigationIcon(drawable == null ? this.menuDrawable : drawable);
            this.menuToolbar.setNavigationContentDescription(R.string.side_menu_icon);
        }
    }

    public void updateNotificationHolder(NotificationModel notificationModel) {
        // Binds only when the adapter already has a notification holder.
        if (this.menuAdapter.getNotificationHolder() != null) {
            this.menuAdapter.getNotificationHolder().bindNotification(this, notificationModel);
        }
    }

    public void toggleNotificationPanel() {
        // runOnUiThread lets this be called from any thread; the layer opens or closes with
        // animation.
        runOnUiThread(() -> toggleSlidingLayer());
    }

    private void toggleSlidingLayer() {
        if (this.slidingLayer.isOpened()) {
            this.slidingLayer.closeLayer(true);
        } else {
            this.slidingLayer.openLayer(true);
        }
    }

    @Override
    public void loadContactDisplaySettings() {
        // Saved name order and sort are used only when the user stored them; a missing key
        // defaults to true, and without the flag the settings are reset.
        if (PreferenceUtils.getBoolean("contactDisplaySortSettings", false)) {
            AppUtils.displayFirstNameFirst = PreferenceUtils.getBoolean("displayFirstNameFirst", true);
            AppUtils.sortByFirstName = PreferenceUtils.getBoolean("sortByFirstName", true);
        } else {
            AppUtils.resetContactDisplaySettings();
        }
    }

    @Override
    public boolean onKeyDown(int i, KeyEvent keyEvent) {
        // 82 is KeyEvent.KEYCODE_MENU
        if (i == 82) {
            // Swallowing the hardware menu key keeps it from opening anything; other keys go to
            // the default handling.
            return true;
        }
        return super.onKeyDown(i, keyEvent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        setupSearchMenu(menu);
        // Returning true makes the inflated menu visible.
        return true;
    }
}
