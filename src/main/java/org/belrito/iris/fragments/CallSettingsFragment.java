/*
 * Builds its rows from the home screen's navigation methods, each opening its screen in this
 * fragment's manager. The call from row appears only while call from is available, which is
 * checked once when the rows are built.
 */
package org.belrito.iris.fragments;

import androidx.fragment.app.FragmentManager;

import com.cisco.webexcalling.R;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.BrandingHelper;

/**
 * The call settings menu: call forwarding, Anywhere, call from, dialing service and meetings.
 */
public class CallSettingsFragment extends SettingsPage {

    public static final String TAG = "CallSettingsFragment";

    @Override
    protected int getTitleRes() {
        return R.string.call_settings;
    }

    @Override
    protected void addRows() {
        HomeScreenActivity home = getHome();
        FragmentManager fragmentManager = requireFragmentManager();
        // 1013 is the side menu's call forward destination.
        addRow(R.string.call_forwarding, v -> home.openMenuDestination(-1, 1013, fragmentManager, null));
        // The Anywhere label is resolved through branding, unlike the other fixed labels.
        addRow(BrandingHelper.resolveString(getContext(), R.string.broadworks_anywhere),
                v -> home.showAnywhereScreen(fragmentManager));
        if (AppUtils.isCallFromAvailable()) {
            addRow(R.string.call_from, v -> home.showCallFromScreen(fragmentManager));
        }
        addRow(R.string.dialing_service, v -> home.showDialingServiceScreen(fragmentManager));
        addRow(R.string.meetings, v -> home.showMeetingScreen(fragmentManager));
    }
}
