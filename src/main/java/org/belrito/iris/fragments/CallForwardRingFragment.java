/*
 * Stores the ring count per forward type under call_fwd_rings_<type>. The choices are labelled 2
 * to 6, and their index is offset by MIN_RINGS in both directions.
 */
package org.belrito.iris.fragments;

import com.cisco.webexcalling.R;

import org.belrito.iris.util.PreferenceUtils;

/**
 * How many times a call rings before it is forwarded, for the forward type in "call_fwd_id".
 */
public class CallForwardRingFragment extends SettingsPage {

    public static final String TAG = "CallForwardRingFragment";

    private static final int MIN_RINGS = 2;
    private static final int MAX_RINGS = 6;

    @Override
    protected int getTitleRes() {
        return R.string.number_of_rings;
    }

    @Override
    protected void addRows() {
        String key = "call_fwd_rings_" + requireArguments().getInt("call_fwd_id");
        CharSequence[] labels = new CharSequence[MAX_RINGS - MIN_RINGS + 1];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = String.valueOf(MIN_RINGS + i);
        }
        // Example: an unset value gives 3, which selects index 1; picking index 4 stores 6.
        addChoices(labels, PreferenceUtils.getInt(key, 3) - MIN_RINGS,
                index -> PreferenceUtils.putInt(key, MIN_RINGS + index));
    }
}
