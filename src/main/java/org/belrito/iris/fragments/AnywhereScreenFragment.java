/*
 * Shows one row whose label carries the stored location count, read when the rows are built.
 * Tapping it opens the location list screen.
 */
package org.belrito.iris.fragments;

import com.cisco.webexcalling.R;

/**
 * Anywhere: the other phones the user's calls also ring on, with the way to their list.
 */
public class AnywhereScreenFragment extends SettingsPage {

    public static final String TAG = "AnywhereScreenFragment";

    @Override
    protected int getTitleRes() {
        return R.string.broadworks_anywhere;
    }

    @Override
    protected void addRows() {
        int count = AddLocationFragment.getLocations().size();
        addRow(getString(R.string.anywhere_locations, count),
                v -> getHome().showAnywhereListScreen(requireFragmentManager()));
    }
}
