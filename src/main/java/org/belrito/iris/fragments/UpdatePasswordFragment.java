/*
 * Builds a settings page of two masked text fields and a save row. Saving checks both entries
 * before it writes the new password into the preferences and leaves the page.
 */
package org.belrito.iris.fragments;

import android.text.InputType;
import android.widget.EditText;
import android.widget.Toast;

import com.cisco.webexcalling.R;

import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.PreferenceUtils;

/**
 * Takes the user's new password (e.g. after the old one expired), entered twice, into the
 * stored account the app signs in with.
 */
public class UpdatePasswordFragment extends SettingsPage {

    public static final String TAG = "UpdatePasswordFragment";

    /**
     * Text input with the password variation, so the characters typed into both fields are hidden.
     */
    private static final int PASSWORD = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;

    @Override
    protected int getTitleRes() {
        return R.string.update_password;
    }

    @Override
    protected void addRows() {
        EditText password = addField(R.string.new_password, null, PASSWORD);
        EditText confirmation = addField(R.string.confirm_password, null, PASSWORD);
        addRow(R.string.save, v -> {
            String value = password.getText().toString();
            // An empty entry or a confirmation that differs keeps the page open with a toast. The
            // text is compared untrimmed, so "abc " and "abc" differ.
            if (value.isEmpty() || !value.equals(confirmation.getText().toString())) {
                AppUtils.showToast(requireContext(), getString(R.string.passwords_differ), Toast.LENGTH_SHORT);
                return;
            }
            PreferenceUtils.putString(PreferenceUtils.KEY_PASSWORD, value);
            requireFragmentManager().popBackStack();
        });
    }
}
