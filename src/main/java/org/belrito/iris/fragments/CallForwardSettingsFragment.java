/*
 * Uses two keys per forward type, call_fwd_enabled_<type> and call_fwd_number_<type>. The switch
 * writes at once, but the number is written only by Save, which also leaves the screen. The rings
 * row opens the ring count screen for the same type.
 */
package org.belrito.iris.fragments;

import android.text.InputType;
import android.widget.EditText;

import com.cisco.webexcalling.R;

import org.belrito.iris.util.PreferenceUtils;

/**
 * Forwarding on or off and the number calls go to, for the forward type in "call_fwd_id".
 */
public class CallForwardSettingsFragment extends SettingsPage {

    public static final String TAG = "CallForwardSettingsFragment";

    @Override
    protected int getTitleRes() {
        return R.string.forward_calls;
    }

    @Override
    protected void addRows() {
        int type = requireArguments().getInt("call_fwd_id");
        addSwitch(R.string.forward_calls, PreferenceUtils.getBoolean("call_fwd_enabled_" + type, false),
                (button, checked) -> PreferenceUtils.putBoolean("call_fwd_enabled_" + type, checked));
        EditText number = addField(R.string.forward_to, PreferenceUtils.getString("call_fwd_number_" + type, ""),
                InputType.TYPE_CLASS_PHONE);
        addRow(R.string.save, v -> {
            // The number is trimmed but otherwise stored as typed; an empty field stores an empty
            // number.
            PreferenceUtils.putString("call_fwd_number_" + type, number.getText().toString().trim());
            requireFragmentManager().popBackStack();
        });
        addRow(R.string.number_of_rings, v -> getHome().showCallForwardRing(type, requireFragmentManager()));
    }
}
