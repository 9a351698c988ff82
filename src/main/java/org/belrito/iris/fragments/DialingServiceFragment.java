/*
 * Shows two choices, VoIP or mobile, and switches the outgoing call option between 3 and the
 * option in use before VoIP was picked. That earlier option is kept in the
 * "lastOutgoingCallOption" preference. After each change the settings are reloaded and then the
 * home screen is updated.
 */
package org.belrito.iris.fragments;

import com.belrito.android.common.calls.CallSettings;
import com.cisco.webexcalling.R;

import org.belrito.iris.managers.CallManager;
import org.belrito.iris.settings.AppSettings;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.PreferenceUtils;

/**
 * How calls are placed: over VoIP (outgoing call option 3) or through the mobile network (the
 * option used before VoIP was chosen), as the side menu's VoIP switch sets it.
 */
public class DialingServiceFragment extends SettingsPage {

    public static final String TAG = "DialingServiceFragment";

    private static final int VOIP = 3;

    @Override
    protected int getTitleRes() {
        return R.string.dialing_service;
    }

    @Override
    protected void addRows() {
        CharSequence[] labels = {getString(R.string.use_voip), getString(R.string.dialing_mobile)};
        int option = CallSettings.getInstance().getOutgoingCallOption();
        // Any option other than 3 shows as the mobile choice.
        addChoices(labels, option == VOIP ? 0 : 1, index -> {
            int current = CallSettings.getInstance().getOutgoingCallOption();
            int newOption;
            if (index == 0) {
                // Saved only when leaving a non-VoIP option, so picking VoIP twice keeps the
                // earlier value. Example: with option 1 in use, choosing VoIP saves 1 and sets 3,
                // and choosing mobile then restores 1.
                if (current != VOIP) {
                    PreferenceUtils.putInt("lastOutgoingCallOption", current);
                }
                newOption = VOIP;
            } else {
                // With nothing saved yet, the call manager's default option is used.
                newOption = PreferenceUtils.getInt("lastOutgoingCallOption",
                        CallManager.getInstance().getDefaultOutgoingCallOption());
            }
            AppUtils.setOutgoingCallOption(newOption);
            AppSettings.getInstance().reload();
            getHome().updateOutgoingCallOption();
        });
    }
}
