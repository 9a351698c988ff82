/*
 * Offers the three modes as choices whose index is the stored mode itself, so the selected index
 * is written straight into the preference.
 */
package org.belrito.iris.fragments;

import android.content.Context;

import com.cisco.webexcalling.R;

import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.PreferenceUtils;

/**
 * Light or dark appearance, or the device's. The mode is stored as "key_appearance_mode"
 * (0 = device, 1 = light, 2 = dark) and applied at once.
 */
public class AppearanceFragment extends SettingsPage {

    public static final String TAG = "AppearanceFragment";

    @Override
    protected int getTitleRes() {
        return R.string.appearance;
    }

    @Override
    protected void addRows() {
        CharSequence[] labels = {getString(R.string.appearance_device), getString(R.string.appearance_light),
                getString(R.string.appearance_dark)};
        // When nothing is stored, index 0, the device mode, is selected.
        addChoices(labels, PreferenceUtils.getInt("key_appearance_mode", 0), mode -> {
            PreferenceUtils.putInt("key_appearance_mode", mode);
            // As the home screen does: the device mode is read from the activity's configuration.
            Context context = mode == 0 ? requireActivity() : AppUtils.getAppContext();
            AppUtils.applyAppearance(context, AppUtils.getAppearance(context));
        });
    }
}
