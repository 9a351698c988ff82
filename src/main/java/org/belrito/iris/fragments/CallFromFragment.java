/*
 * Edits call_from_number in one field. Only Save writes it, trimmed, and leaves the screen, so
 * going back discards the edit.
 */
package org.belrito.iris.fragments;

import android.text.InputType;
import android.widget.EditText;

import com.cisco.webexcalling.R;

import org.belrito.iris.util.PreferenceUtils;

/**
 * The number calls are placed from ("call_from_number"); none chosen while it is empty.
 */
public class CallFromFragment extends SettingsPage {

    @Override
    protected int getTitleRes() {
        return R.string.call_from;
    }

    @Override
    protected void addRows() {
        EditText number = addField(R.string.phone_number, PreferenceUtils.getString("call_from_number", ""), InputType.TYPE_CLASS_PHONE);
        addRow(R.string.save, v -> {
            // Saving an empty field clears the chosen number.
            PreferenceUtils.putString("call_from_number", number.getText().toString().trim());
            requireFragmentManager().popBackStack();
        });
    }
}
