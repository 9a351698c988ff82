/*
 * Shows only a title view for the hub, built by the settings page helper; the conversation screen
 * adds it as its shared-content page.
 */
package org.belrito.iris.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.cisco.webexcalling.R;

/**
 * The hub screen.
 */
public class HubFragment extends BaseFragment {

    public static final String TAG = "HubFragment";

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return SettingsPage.createTitleView(requireContext(), R.string.hub);
    }
}
