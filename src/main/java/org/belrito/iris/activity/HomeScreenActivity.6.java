package org.belrito.iris.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.belrito.android.c.Logger;
import com.belrito.android.common.activity.ActivityCallbacks;
import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.umslibrary.model.DeploymentModel;
import com.cisco.webexcalling.R;
import com.google.android.gms.common.api.GoogleApiClient;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.belrito.iris.adapters.MenuAdapter;
import org.belrito.iris.datamodel.MenuItemModel;
import org.belrito.iris.datamodel.db.Contact;
import org.belrito.iris.datamodel.db.GroupData;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.fragments.AgFragment;
import org.belrito.iris.fragments.ChatFragment;
import org.belrito.iris.fragments.CommonDialogFragment;
import org.belrito.iris.fragments.ContactDetailDialogFragment;
import org.belrito.iris.fragments.ContactProfileFragment;
import org.belrito.iris.fragments.DialPadFragment;
import org.belrito.iris.fragments.GroupMemberFragment;
import org.belrito.iris.fragments.HubFragment;
import org.belrito.iris.fragments.MainFragment;
import org.belrito.iris.fragments.MessagingFragment;
import org.belrito.iris.fragments.NativeContactDetailsFragment;
import org.belrito.iris.fragments.OptionalFragment;
import org.belrito.iris.fragments.RecentCallsFragment;
import org.belrito.iris.fragments.SplitViewFragment;
import org.belrito.iris.fragments.UserProfileFragment;
import org.belrito.iris.fragments.WebViewFragment;
import org.belrito.iris.g.ActivityListener;
import org.belrito.iris.i.BridgeUtils;
import org.belrito.iris.i.FeatureGate;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.FeatureFlags;
import org.belrito.iris.b.AppSettings;
import org.belrito.iris.http.ApiClient;
import org.belrito.iris.j.ScfNotifier;

/**
 * Home screen host: builds the side menu and routes navigation requests from fragments into the
 * content frame, the split view or the common dialog.
 */
public class HomeScreenActivity extends BaseActivity implements MenuItem.OnMenuItemClickListener, View.OnClickListener, View.OnLongClickListener, SearchView.OnQueryTextListener, ActivityCallbacks, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, MenuAdapter.SliderMenuListener, ActivityListener {

    private final static String TAG = "HomeScreenActivity";
    private String lastMessageId;
    MenuItem searchMenuItem;
    private SlideSwitchListener checkedChangeListener;
    private Dialog dialog;
    private boolean inBackground;
    private MenuAdapter menuAdapter;
    private Toolbar mainToolbar;
    private Toolbar secondaryToolbar;

    private Handler handler = new Handler();

    /**
     * Builds the side menu from a typed array whose entries each reference another typed array. On
     * an exception the list built so far is returned and the leading blank entry is not added.
     */
    private ArrayList<MenuItemModel> loadMenuItems(Context context, int resourceId) {
        Resources resources = context.getResources();
        TypedArray items = resources.obtainTypedArray(resourceId);
        ArrayList<MenuItemModel> menuItems = new ArrayList<>();

        try {
            HashMap<Integer, ArrayList<MenuItemModel>> menuGroups = new HashMap<>();
            for (int i = 0; i < items.length(); i++) {
                TypedValue resId = new TypedValue();
                items.getValue(i, resId);
                MenuItemModel item = parseMenuItem(context, resId.resourceId);

                if (AppUtils.isRestrictedMenu()) {
                    // A restricted menu skips the items up to the landing screen's entry, except directory, dialpad and the second divider.
                    int menuItemId = getLandingTargetType() == DeploymentModel.TargetType.WEB_VIEW ? R.integer.menu_divider_id_2 : getLandingTargetType() == DeploymentModel.TargetType.DIAL_PAD ? R.integer.menu_dialpad_id : R.integer.menu_call_history_id;
                    // Items are dropped by numeric id, so this only works while menu ids rise in
                    // menu order. Every id at or below the landing screen's cutoff id is skipped
                    // unless it is one of the three exceptions.
                    if (item.getId() <= resources.getInteger(menuItemId) && item.getId() != resources.getInteger(R.integer.menu_directory_id) && item.getId() != resources.getInteger(R.integer.menu_dialpad_id) && item.getId() != resources.getInteger(R.integer.menu_divider_id_2)) {
                        continue;
                    }
                }
                // The item is added before the checks below and removed again if it fails one. The
                // group bookkeeping further down uses menuItems.contains to tell whether the item
                // survived.
                menuItems.add(item);

                if (item.getId() == getResources().getInteger(R.integer.menu_favorites_id) && !FeatureFlags.getInstance().isContactsGroupingEnabled()) {
                    menuItems.remove(item);
                } else if (item.getId() == getResources().getInteger(R.integer.menu_groups_id) && !FeatureFlags.getInstance().isContactsGroupingEnabled()) {
                    menuItems.remove(item);
                } else if (item.getId() == getResources().getInteger(R.integer.menu_use_voip)) {
                    if (!AppUtils.isVoipEnabled()) {
                        Logger.debug(TAG, "VOIP not enabled, removing VOIP option from side menu");
                        menuItems.remove(item);
                    } else {
                        // The VoIP toggle is kept only when config exists, VoIP-only mode is not
                        // supported, and call VoIP is enabled. A missing config removes it.
                        boolean isOnlyVoIPOption;
                        ConfigDetailsBean configDetailsBean = AppUtils.getConfigDetails();
                        if (configDetailsBean != null) {
                            isOnlyVoIPOption = configDetailsBean.isOnlyVoIPCallingModeSupported();
                            if (!isOnlyVoIPOption && configDetailsBean.isCallVoipEnabled()) {
                                isOnlyVoIPOption = true;
                            } else {
                                isOnlyVoIPOption = false;
                            }
                        } else {
                            isOnlyVoIPOption = false;
                        }
                        if (!isOnlyVoIPOption) {
                            Logger.debug(TAG, "VOIP is the only dialing options, So removed the use-voip UI");
                            menuItems.remove(item);
                        }
                        // The variable is reused here with another meaning. It marks the item
                        // selected when the outgoing option is enabled and the stored outgoing
                        // call option is 3.
                        isOnlyVoIPOption = AppSettings.getInstance().isOutgoingOptionEnabled() && CallSettings.getInstance().getOutgoingCallOption() == 3;
                        Logger.debug(TAG, "Outgoing Call Option :" + isOnlyVoIPOption);
                        item.setOutgoingOptionSelected(isOnlyVoIPOption);
                    }
                } else if (item.getId() == getResources().getInteger(R.integer.menu_dialpad_id)) {
                    // The dialpad toggle is offered only when the dialpad is enabled and is not
                    // itself the landing screen. Checked means the dialpad is not hidden.
                    if (isDialpadEnabled() && getLandingTargetType() != DeploymentModel.TargetType.DIAL_PAD) {
                        item.setChecked(!AppSettings.getInstance().isDialpadHidden());
                    } else {
                        menuItems.remove(item);
                    }
                } else if (item.getId() == getResources().getInteger(R.integer.menu_voicemail)) {
                    if (!AppUtils.isVoicemailEnabled()) {
                        menuItems.remove(item);
                    } else {
                        item.setChecked(FeatureGate.getInstance().isVoicemailAvailable(this));
                    }
                } else if (item.getId() == getResources().getInteger(R.integer.menu_message_id) || item.getId() == getResources().getInteger(R.integer.menu_divider_id_1)) {
                    if (!AppUtils.isMessagingEnabled() || getLandingTargetType() == DeploymentModel.TargetType.MESSAGING) {
                        menuItems.remove(item);
                    }
                } else if (item.getId() == resources.getInteger(R.integer.menu_call_history_id)) {
                    if (getLandingTargetType() == DeploymentModel.TargetType.RECENT_CALLS || !AppUtils.isCallHistoryEnabled()) {
                        menuItems.remove(item);
                    }
                } else if (item.getId() == resources.getInteger(R.integer.menu_help_id)) {
                    if (TextUtils.isEmpty(getString(R.string.helpURL))) {
                        menuItems.remove(item);
                    }
                }

                // Group id 0 means ungrouped. A group's list is created even when its first item
                // was removed, so an empty list later marks the group as having no visible items.
                if (item.getGroupId() != 0) {
                    ArrayList<MenuItemModel> groupItems = menuGroups.get(item.getGroupId());
                    if (groupItems == null) {
                        groupItems = new ArrayList<>();
                        if (menuItems.contains(item)) groupItems.add(item);
                        menuGroups.put(item.getGroupId(), groupItems);
                    } else {
                        if (menuItems.contains(item)) groupItems.add(item);
                    }
                }
            }

            // Drop the header of every group that ended up empty.
            for (Integer key : menuGroups.keySet()) {
                ArrayList<MenuItemModel> tempItems = menuGroups.get(key);
                if (tempItems == null || tempItems.size() == 0) {
                    // A group header is an item whose id equals the group id. Removing it with a
                    // fresh model depends on MenuItemModel equality matching that header.
                    MenuItemModel dividerItem = new MenuItemModel(key, 0, 0);
                    menuItems.remove(dividerItem);
                }
            }
            // The blank entry at index 0 is inserted after all filtering so no rule can remove it.
            menuItems.add(0, new MenuItemModel(0, 0, 0));
        } catch (Exception e) {
            Logger.error(TAG, "Exception while getting slider items", e);
        } finally {
            // The typed array is recycled on every path, including after an exception.
            items.recycle();
        }

        return menuItems;
    }

    /**
     * Field positions inside an entry come from integer resources. The action hint is read only
     * when the entry has more than 3 values, the group id only when it has more than 4. Returns
     * null if even the base model cannot be built.
     */
    private MenuItemModel parseMenuItem(Context context, int resourceId) {
        Resources resources = context.getResources();
        TypedArray array = resources.obtainTypedArray(resourceId);
        MenuItemModel model = null;
        try {
            model = new MenuItemModel(array.getInt(resources.getInteger(R.integer.actionId), 0), array.getResourceId(resources.getInteger(R.integer.string), 0), array.getResourceId(resources.getInteger(R.integer.drawable), 0));
            if (array.length() > 3) {
                model.setActionHint(array.getResourceId(resources.getInteger(R.integer.actionHint), 0));
            }
            if (array.length() > 4) {
                // The group entry references an integer resource, so its resource id is resolved
                // to the integer value. A missing reference throws, is logged, and leaves the
                // model without a group.
                model.setGroupId(resources.getInteger(array.getResourceId(resources.getInteger(R.integer.groupId), 0)));
            }
        } catch (Exception e) {
            Logger.error(TAG, "Exception while getting slider items", e);
        } finally {
            array.recycle();
        }
        return model;
    }

    @Override
    public void launchMainScreen(Bundle bundle, FragmentManager fragmentManager) {
        if (!inBackground) {
            if (getResources().getBoolean(R.bool.isTablet) && getLandingTargetType() != DeploymentModel.TargetType.MESSAGING) {
                SplitViewFragment splitViewFragment = (SplitViewFragment) getSupportFragmentManager().findFragmentByTag("SplitViewFragment");
                // When there is no split view, or it already holds messaging, the bundle is
                // wrapped under "details" with fragmentId 2008. Otherwise a bundle without a
                // fragmentId is tagged 2009 and passed as is.
                if (splitViewFragment == null || splitViewFragment.hasFragment(MessagingFragment.TAG)) {
                    Bundle data = new Bundle();
                    data.putBundle("details", bundle);
                    data.putInt("fragmentId", 2008);
                    showSplitView(data);
                    return;
                } else if (bundle.getInt("fragmentId", -1) == -1) {
                    bundle.putInt("fragmentId", 2009);
                    showSplitView(bundle);
                    return;
                }
            }
            if (fragmentManager == null) {
                fragmentManager = this.getSupportFragmentManager();
            }
            MessagingFragment messagingFragment = (MessagingFragment) fragmentManager.findFragmentByTag(MessagingFragment.TAG);
            if (messagingFragment != null) {
                // An existing messaging fragment is marked active before the main fragment
                // replaces the content.
                messagingFragment.setActive(true);
            }

            try {
                // Popping inclusively removes any earlier MainFragment and everything above it, so
                // the back stack holds at most one.
                fragmentManager.popBackStack(MainFragment.TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            } catch (IllegalStateException ignored) {
            } // Thrown if saveInstanceState has already been called.

            if (searchMenuItem != null && searchMenuItem.isActionViewExpanded()) {
                searchMenuItem.collapseActionView();
            }
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.setTransition(0);
            MainFragment mainFragment = new MainFragment();
            mainFragment.setArguments(bundle);
            if (!getResources().getBoolean(R.bool.isTablet)) {
                // Phones also drop every back stack entry except the landing screen and messaging
                // before the new main fragment goes in.
                popOtherFragments();
            }
            fragmentTransaction.replace(R.id.content_frame, mainFragment, MainFragment.TAG);
            fragmentTransaction.addToBackStack(MainFragment.TAG);
            // Commits even after state was saved; the transaction can then be lost on recreation.
            fragmentTransaction.commitAllowingStateLoss();

            // Callers set remove_view on tablets, such as openMessageDetails, to close the common
            // dialog once the message is shown.
            if (getResources().getBoolean(R.bool.isTablet) && bundle.getBoolean("remove_view", false)) {
                CommonDialogFragment commonDialogFragment = (CommonDialogFragment) getSupportFragmentManager().findFragmentByTag("CommonDialogFragment");
                if (commonDialogFragment != null) {
                    commonDialogFragment.dismiss();
                }
            }
        } else {
            Logger.debug(TAG, "Can't launch app is in background");
        }
    }

    /**
     * Pops every back stack entry except the landing screen's fragment and messaging. For any
     * other landing type the tag is null, equalsIgnoreCase(null) is false, and only messaging is
     * kept.
     */
    public void popOtherFragments() {
        DeploymentModel.TargetType targetType = getLandingTargetType();
        String tagName;
        switch (targetType) {
            case WEB_VIEW: {
                tagName = WebViewFragment.TAG;
                break;
            }
            case MESSAGING: {
                tagName = MessagingFragment.TAG;
                break;
            }
            case RECENT_CALLS: {
                tagName = RecentCallsFragment.TAG;
                break;
            }
            case DIAL_PAD: {
                tagName = DialPadFragment.TAG;
                break;
            }
            default:
                tagName = null;
        }

        // popBackStack only enqueues the pop, so the count and indices stay stable while this loop
        // runs.
        for (int i = 0; i < getSupportFragmentManager().getBackStackEntryCount(); i++) {
            FragmentManager.BackStackEntry backStackEntry = getSupportFragmentManager().getBackStackEntryAt(i);
            if (!backStackEntry.getName().equalsIgnoreCase(tagName) && !backStackEntry.getName().equalsIgnoreCase(MessagingFragment.TAG)) {
                getSupportFragmentManager().popBackStack(backStackEntry.getName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
        }
    }

    @Override
    public void openMessage(MessageBean messageBean) {
        openMessageDetails(messageBean, false, 0);
    }

    @Override
    public void openMessageInMode(MessageBean messageBean, int launchMode) {
        openMessageDetails(messageBean, false, launchMode);
    }

    /**
     * isFromActivity adds the "join" action. launchMode is passed through to the main fragment
     * unchanged.
     */
    public void openMessageDetails(MessageBean messageBean, boolean isFromActivity, int launchMode) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("message", messageBean);
        bundle.putString("queryString", lastMessageId);
        bundle.putBoolean("remove_view", getResources().getBoolean(R.bool.isTablet));
        bundle.putInt("launch_mode", launchMode);
        if (isFromActivity)
            bundle.putString("actionString", "join");
        launchMainScreen(bundle, null);
    }

    public void launchChatWindow(boolean fromFAB, List<?> members, int chatType, String shareText) {
        ChatFragment chatFragment = new ChatFragment();
        Bundle data = new Bundle();
        if (fromFAB) {
            data.putBoolean(getString(R.string.from_fab), fromFAB);
        }
        data.putInt("chat_type", chatType);
        // Members are stored only when the list is non-empty, and the list must be Serializable at
        // runtime for the cast to succeed.
        if (members != null && members.size() > 0) {
            data.putSerializable("members", (Serializable) members);
        }
        data.putString("shared_text", shareText);
        chatFragment.setArguments(data);
        getNavigator().navigateTo(chatFragment, ChatFragment.TAG);
    }

    public void launchConversation(boolean fromFAB, int chatType, String conversationId) {
        ChatFragment chatFragment = new ChatFragment();
        Bundle data = new Bundle();
        if (fromFAB) {
            data.putBoolean(getString(R.string.from_fab), fromFAB);
        }
        data.putInt("chat_type", chatType);
        data.putString("conversation_id", conversationId);
        chatFragment.setArguments(data);
        getNavigator().navigateTo(chatFragment, ChatFragment.TAG);
    }

    public void launchNewChat(boolean fromFAB, List<?> members, int chatType) {
        Logger.info(TAG, "Launching new chat window without share text");
        // Collapses any expanded search action view so it does not stay open over the chat.
        mainToolbar.collapseActionView();
        launchChatWindow(fromFAB, members, chatType, null);
    }

    public void launchUserProfile() {
        if (BridgeUtils.getInstance().getCurrentProfile() != null) {
            Logger.info(TAG, "Launching User Profile Screen");
            UserProfileFragment userProfileFragment = new UserProfileFragment();
            Bundle data = new Bundle();
            String imp_id = BridgeUtils.getInstance().getCurrentProfile().getImpId();
            // Prefers the IMP id and falls back to the user id when the IMP id is empty.
            data.putString("contactId", TextUtils.isEmpty(imp_id) ? BridgeUtils.getInstance().getCurrentProfile().getUserId() : imp_id);
            userProfileFragment.setArguments(data);
            getNavigator().navigateTo(userProfileFragment, UserProfileFragment.TAG);
        }
    }

    private void launchOptionalScreen() {
        if (AppUtils.isOptionalScreenEnabled() && AppUtils.isOptionalFeatureOn()) {
            OptionalFragment optionalFragment = new OptionalFragment();
            getNavigator().navigateTo(optionalFragment, OptionalFragment.TAG);
        }
    }

    private void showAgScreen() {
        AgFragment agFragment = new AgFragment();
        getNavigator().navigateTo(agFragment, AgFragment.TAG);
    }

    public void openContact(Bundle bundle) {
        if (bundle != null) {
            // Opening your own contact shows the user profile instead of a contact view.
            if (ApiClient.getInstance().getUserId().equalsIgnoreCase(bundle.getString("contactId"))) {
                launchUserProfile();
                return;
            }
            // Marks the bundle non-native. showContactProfile sets the same key to true for native
            // contacts.
            bundle.putBoolean("nativeContact", false);
            if (bundle.getBoolean("contentView", false)) {
                // For content views, the profile goes into the common dialog with fragmentId 2010,
                // except when recent calls is the landing screen, where it is pushed into the
                // content frame instead.
                if (getLandingTargetType() != DeploymentModel.TargetType.RECENT_CALLS) {
                    bundle.putInt("fragmentId", 2010);
                    showCommonDialog(bundle);
                } else showContactProfileFragment(bundle, null);
            } else showContactDetailDialog(bundle);
        }
    }

    public void openContactDelayed(Bundle bundle) {
        // Posting defers the work until after the current main-thread message has finished.
        handler.post(() -> showContactProfile(bundle));
    }

    private void showContactProfile(Bundle bundle) {
        Logger.info(TAG, "Launching Contact Profile Screen");
        if (bundle != null) {
            bundle.putBoolean("nativeContact", true);
            if (bundle.getBoolean("contentView", false)) {
                if (getLandingTargetType() != DeploymentModel.TargetType.RECENT_CALLS) {
                    bundle.putInt("fragmentId", 2011);
                    showCommonDialog(bundle);
                } else showNativeContactDetails(bundle, null);
            } else showContactDetailDialog(bundle);
        }
    }

    private void showContactDetailDialog(Bundle bundle) {
        Logger.info(TAG, "Launching Contact Profile Screen");
        ContactDetailDialogFragment contactDetailDialogFragment = new ContactDetailDialogFragment();
        contactDetailDialogFragment.setArguments(bundle);
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.add(contactDetailDialogFragment, "ContactDetailDialogFragment");
        fragmentTransaction.commitAllowingStateLoss();
    }

    @Override
    public void showContactProfileFragment(Bundle bundle, FragmentManager fragmentManager) {
        if (bundle != null) {
            if (fragmentManager == null) {
                fragmentManager = getSupportFragmentManager();
            }

            try {
                // Both profile screens are popped so only one contact screen is on the back stack
                // at a time.
                fragmentManager.popBackStack(ContactProfileFragment.TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                fragmentManager.popBackStack(NativeContactDetailsFragment.TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            } catch (IllegalStateException ignored) {
            } // Thrown if saveInstanceState has already been called.

            Logger.info(TAG, "Launching Contact Profile Screen");
            ContactProfileFragment contactProfileFragment = new ContactProfileFragment();
            contactProfileFragment.setArguments(bundle);
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
            fragmentTransaction.replace(R.id.content_frame, contactProfileFragment, ContactProfileFragment.TAG);
            fragmentTransaction.addToBackStack(ContactProfileFragment.TAG);
            fragmentTransaction.commitAllowingStateLoss();
        }
    }

    @Override
    public void showNativeContactDetails(Bundle bundle, FragmentManager fragmentManager) {
        if (fragmentManager == null) {
            fragmentManager = getSupportFragmentManager();
        }

        try {
            fragmentManager.popBackStack(NativeContactDetailsFragment.TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            fragmentManager.popBackStack(ContactProfileFragment.TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        } catch (IllegalStateException ignored) {
        } // Thrown if saveInstanceState has already been called.

        Logger.info(TAG, "Launching Contact Details Screen for Native contacts");
        NativeContactDetailsFragment nativeContactDetailsFragment = new NativeContactDetailsFragment();
        nativeContactDetailsFragment.setArguments(bundle);
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        fragmentTransaction.replace(R.id.content_frame, nativeContactDetailsFragment, NativeContactDetailsFragment.TAG);
        fragmentTransaction.addToBackStack(NativeContactDetailsFragment.TAG);
        fragmentTransaction.commitAllowingStateLoss();
    }

    @Override
    public void showCommonDialog(Bundle bundle) {
        CommonDialogFragment mCommonDialogFragment = (CommonDialogFragment) getSupportFragmentManager().findFragmentByTag("CommonDialogFragment");
        // A new dialog is added only when none is currently showing.
        if (mCommonDialogFragment == null || mCommonDialogFragment.getDialog() == null || !mCommonDialogFragment.getDialog().isShowing()) {
            Logger.info(TAG, "Launching MainDialogFragment");
            CommonDialogFragment commonDialogFragment = new CommonDialogFragment();
            commonDialogFragment.setArguments(bundle);
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.add(commonDialogFragment, "CommonDialogFragment");
            fragmentTransaction.commitAllowingStateLoss();
        } else {
            if (mCommonDialogFragment.getDialog() != null && mCommonDialogFragment.getDialog().isShowing()) {
                // Dismissing the visible dialog first makes the recursive call take the first
                // branch and add a fresh dialog with the new arguments.
                mCommonDialogFragment.getDialog().dismiss();
                showCommonDialog(bundle);
            } else {
                mCommonDialogFragment.updateArguments(bundle);
            }
        }
    }

    @Override
    public void dismissCommonDialog() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        CommonDialogFragment mCommonDialogFragment = (CommonDialogFragment) fragmentManager.findFragmentByTag("CommonDialogFragment");
        if (mCommonDialogFragment != null) {
            mCommonDialogFragment.dismiss();
        }
    }

    @Override
    public FragmentManager getCommonDialogChildManager() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        CommonDialogFragment mCommonDialogFragment = (CommonDialogFragment) fragmentManager.findFragmentByTag("CommonDialogFragment");
        if (mCommonDialogFragment != null) {
            return mCommonDialogFragment.getChildFragmentManager();
        }
        return null;
    }

    /**
     * Returns null on phones, when messaging is the landing screen, or when no split view exists.
     */
    private FragmentManager getSplitViewChildManager() {
        if (getLandingTargetType() != DeploymentModel.TargetType.MESSAGING && getResources().getBoolean(R.bool.isTablet)) {
            SplitViewFragment splitViewFragment = (SplitViewFragment) getSupportFragmentManager().findFragmentByTag("SplitViewFragment");
            if (splitViewFragment != null) {
                return splitViewFragment.getChildFragmentManager();
            }
        }
        return null;
    }

    @Override
    public void launchGroupMember(FragmentManager fragmentManager, GroupData groupData) {
        Logger.info(TAG, "Launching Group Member from group data");
        GroupMemberFragment groupMemberFragment = new GroupMemberFragment();
        groupMemberFragment.setGroupData(groupData);
        FragmentTransaction fragmentTransaction;
        // The slide animations are applied only when falling back to the activity's manager; a
        // supplied manager gets no custom animations.
        if (fragmentManager == null) {
            fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        } else {
            fragmentTransaction = fragmentManager.beginTransaction();
        }
        fragmentTransaction.replace(R.id.content_frame, groupMemberFragment, GroupMemberFragment.TAG);
        fragmentTransaction.addToBackStack(GroupMemberFragment.TAG);
        fragmentTransaction.commitAllowingStateLoss();
    }

    @Override
    public void launchGroupMemberList(ArrayList<Contact> memberList, FragmentManager fragmentManager) {
        Logger.info(TAG, "Launching Group Member from Member List");
        GroupMemberFragment mGroupMemberFragment = new GroupMemberFragment();
        mGroupMemberFragment.setMemberList(memberList);
        FragmentTransaction fragmentTransaction;
        if (fragmentManager == null) {
            fragmentTransaction = getSupportFragmentManager().beginTransaction();
        } else fragmentTransaction = fragmentManager.beginTransaction();
        // Unlike launchGroupMember, the slide animations are applied whichever manager is used.
        fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        fragmentTransaction.replace(R.id.content_frame, mGroupMemberFragment, GroupMemberFragment.TAG);
        fragmentTransaction.addToBackStack(GroupMemberFragment.TAG);
        fragmentTransaction.commitAllowingStateLoss();
    }

    @Override
    public void launchHubScreen(FragmentManager fragmentManager) {
        Logger.info(TAG, "Launching Hub Screen");
        HubFragment hubFragment = new HubFragment();
        if (fragmentManager == null) {
            fragmentManager = getSupportFragmentManager();
        }
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        fragmentTransaction.replace(R.id.content_frame, hubFragment, HubFragment.TAG);
        fragmentTransaction.addToBackStack(HubFragment.TAG);
        fragmentTransaction.commitAllowingStateLoss();
        // Runs right after the hub commit is queued, not after the hub is actually displayed.
        disableAccessibilityImportance();
    }

    @Override
    public void launchScfNotification(FragmentManager fragmentManager) {
        Logger.info(TAG, "Launching SCF Notification Screen");
        // Passes an empty string as the notification's first argument; fragmentManager may be
        // null.
        ScfNotifier.getInstance().showNotification("", fragmentManager);
    }
}
