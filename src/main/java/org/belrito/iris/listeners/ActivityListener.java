/*
 * Declares the calls that fragments and managers make on the home screen. Most take a Bundle of
 * arguments and the FragmentManager to show the screen in. openMessageInMode adds a launch mode,
 * and setNavigationState switches the navigation to a given click listener and icon.
 */
package org.belrito.iris.listeners;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;

import org.belrito.iris.datamodel.NotificationModel;
import org.belrito.iris.datamodel.db.Contact;
import org.belrito.iris.datamodel.db.GroupData;
import org.belrito.iris.datamodel.db.MessageBean;

/**
 * What fragments and managers ask of the home screen: open messages, contacts, groups and the
 * common dialog, and show in-app notifications.
 */
public interface ActivityListener {

    void launchMainScreen(Bundle bundle, FragmentManager fragmentManager);

    void openMessage(MessageBean messageBean);

    void openMessageInMode(MessageBean messageBean, int launchMode);

    void showContactProfileFragment(Bundle bundle, FragmentManager fragmentManager);

    void showNativeContactDetails(Bundle bundle, FragmentManager fragmentManager);

    void showCommonDialog(Bundle bundle);

    void dismissCommonDialog();

    /**
     * The child FragmentManager of the common dialog, for screens shown inside it.
     */
    FragmentManager getCommonDialogChildManager();

    void launchGroupMember(FragmentManager fragmentManager, GroupData groupData);

    void launchGroupMemberList(ArrayList<Contact> memberList, FragmentManager fragmentManager);

    void launchHubScreen(FragmentManager fragmentManager);

    void launchScfNotification(FragmentManager fragmentManager);

    void onNotificationReceived(NotificationModel notification);

    void openContact(Bundle bundle);

    /**
     * customNavigation selects whether the given listener and icon id take over the navigation.
     */
    void setNavigationState(boolean customNavigation, View.OnClickListener listener, int iconId);

    /**
     * A call ended (told by the call handler on the main thread).
     */
    void onCallEnded();
}
