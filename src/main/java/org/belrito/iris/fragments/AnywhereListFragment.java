/*
 * Lists one row per stored location, in stored order. Each row opens the add screen with its
 * number, to edit or delete it. A final row opens the same screen with null to add a new one.
 */
package org.belrito.iris.fragments;

import androidx.fragment.app.FragmentManager;

import com.cisco.webexcalling.R;

import org.belrito.iris.activity.HomeScreenActivity;

/**
 * The Anywhere locations; a tap edits one, the last row adds one.
 */
public class AnywhereListFragment extends SettingsPage {

    public static final String TAG = "AnywhereListFragment";

    @Override
    protected int getTitleRes() {
        return R.string.locations;
    }

    @Override
    protected void addRows() {
        HomeScreenActivity home = getHome();
        FragmentManager fragmentManager = requireFragmentManager();
        for (String number : AddLocationFragment.getLocations()) {
            addRow(number, v -> home.showAddLocation(number, fragmentManager));
        }
        addRow(R.string.add_location, v -> home.showAddLocation(null, fragmentManager));
    }
}
