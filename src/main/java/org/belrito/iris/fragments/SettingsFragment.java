/*
 * Builds the settings menu rows, each opening a screen through the home activity. The
 * call-settings row and the phone-number row are added only when the app settings or the server
 * config allow them. Because rows are rebuilt on every refresh, they follow the current flags.
 */
package org.belrito.iris.fragments;

import androidx.fragment.app.FragmentManager;

import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.cisco.webexcalling.R;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.settings.AppSettings;
import org.belrito.iris.util.AppUtils;

/**
 * The settings menu: appearance, call settings, the own phone number and the password.
 */
public class SettingsFragment extends SettingsPage {

    public static final String TAG = "SettingsFragment";

    @Override
    protected int getTitleRes() {
        return R.string.settings;
    }

    @Override
    protected void addRows() {
        // Captured once per rebuild and used by the row lambdas.
        HomeScreenActivity home = getHome();
        // Screens opened from here go into the manager holding this one (activity or dialog).
        FragmentManager fragmentManager = requireFragmentManager();
        addRow(R.string.appearance, v -> home.showAppearanceFragment(fragmentManager));
        // Skipped while call settings are off; a later refresh adds the row once the flag turns
        // on.
        if (AppSettings.getInstance().isCallSettingsEnabled()) {
            addRow(R.string.call_settings, v -> home.showCallSettingsScreen(fragmentManager));
        }
        ConfigDetailsBean config = AppUtils.getConfigDetails();
        // No config yet, or the phone number turned off, leaves the row out.
        if (config != null && config.isPhoneNumberEnabled()) {
            addRow(R.string.phone_number, v -> home.showPhoneNumberScreen());
        }
        addRow(R.string.update_password, v -> home.showUpdatePassword());
    }

    /**
     * Shows the settings again after a screen started from here returns.
     */
    public void refresh() {
        // Rebuilds every row, so the flags checked in addRows are read again.
        updateView();
    }
}
