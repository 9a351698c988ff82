/*
 * Shows only a title view built by the settings page helper.
 */
package org.belrito.iris.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.cisco.webexcalling.R;

import org.belrito.iris.settings.AppSettings;

/**
 * The screen shown while a call is placed. Back leaves it with the call kept: the call screen
 * is hidden, not ended.
 */
public class CallPlacementFragment extends BaseFragment {

    public static final String TAG = "CallPlacementFragment";

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return SettingsPage.createTitleView(requireContext(), R.string.placing_call);
    }

    /**
     * Marks the call screen hidden, then pops the back stack; nothing here ends the call.
     */
    public void handleBack() {
        AppSettings.getInstance().hideCallScreen();
        requireFragmentManager().popBackStack();
    }
}
