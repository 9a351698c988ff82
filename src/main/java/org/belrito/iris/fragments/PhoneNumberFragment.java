/*
 * Prompts for the user's own phone number, with a save and a skip button. Saving a non-empty
 * number stores it, clears the skipped flag, gives it to the call settings and registers the
 * session. It then refreshes the home screen's settings and closes. Skipping only sets the skipped
 * flag and closes.
 */
package org.belrito.iris.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;

import com.belrito.android.common.calls.CallSettings;
import com.cisco.webexcalling.R;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.managers.BworksManager;
import org.belrito.iris.managers.SessionHelper;
import org.belrito.iris.util.PreferenceUtils;

/**
 * Asks for the user's own phone number. A saved number is stored, handed to the calling platform
 * and registered there; skipping stops the prompt from coming back.
 */
public class PhoneNumberFragment extends ToggleableFragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.phone_number, container, false);
        view.findViewById(R.id.phone_number_save).setOnClickListener(v -> save(view));
        // Skip stores nothing but the flag; any number already stored stays as it is.
        view.findViewById(R.id.phone_number_skip).setOnClickListener(v -> {
            PreferenceUtils.putBoolean("phone_number_skipped", true);
            dismiss();
        });
        // Fills the field from what is stored before the view is returned, so an earlier number
        // shows up for editing.
        updateView(view);
        return view;
    }

    /**
     * Shows the stored number.
     */
    @Override
    public void updateView(View view) {
        ((EditText) view.findViewById(R.id.phone_number_field)).setText(PreferenceUtils.getOwnPhoneNumber(null));
    }

    /**
     * Trimmed empty input returns at once: nothing is stored and the prompt stays open.
     */
    private void save(View view) {
        String number = ((EditText) view.findViewById(R.id.phone_number_field)).getText().toString().trim();
        if (number.isEmpty()) {
            return;
        }
        PreferenceUtils.putString("own_phone_number", number);
        // Cleared on save, so the skipped state from an earlier skip does not outlive a real
        // number.
        PreferenceUtils.putBoolean("phone_number_skipped", false);
        CallSettings.getInstance().setOwnPhoneNumber(number);
        // Registration runs between begin and end on the manager, in that order.
        BworksManager.getInstance().begin();
        SessionHelper.register(requireContext());
        BworksManager.getInstance().end();
        ((HomeScreenActivity) requireActivity()).refreshSettingsFragment();
        dismiss();
    }
}
