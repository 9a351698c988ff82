/*
 * Side-menu screen for the personal assistant that shows only its branded title.
 */
package org.belrito.iris.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.cisco.webexcalling.R;

/**
 * The personal assistant screen of the side menu.
 */
public class PersonalAssistantFragment extends BaseFragment {

    public static final String TAG = "PersonalAssistantFragment";

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Uses the shared title-only view, so no layout is inflated.
        return SettingsPage.createTitleView(requireContext(), R.string.personal_assistant);
    }
}
