/*
 * Builds a switch whose change is stored and pushed at once to the call control notification. A
 * call from row is added only when the launch arguments carry KEY_BUNDLE_LAUNCH_CALL_FROM.
 */
package org.belrito.iris.fragments;

import android.os.Bundle;

import com.cisco.webexcalling.R;

import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.PreferenceUtils;

/**
 * Opened from the call control notification or widget: whether the notification shows the call
 * controls, and, when the caller says so, the way to the call from setting.
 */
public class CallControlSettingsFragment extends SettingsPage {

    public static final String TAG = "CallControlSettingsFragment";

    @Override
    protected int getTitleRes() {
        return R.string.call_control;
    }

    @Override
    protected void addRows() {
        // An unset preference counts as on.
        addSwitch(R.string.call_control_notification,
                PreferenceUtils.getBoolean("call_control_notification", true), (button, checked) -> {
                    PreferenceUtils.putBoolean("call_control_notification", checked);
                    // The same actions the home screen sends when signed in and signed out.
                    String action = !checked || !AppUtils.isXsiSignedIn() ? "notification_signout"
                            : !AppUtils.isCallFromAvailable() && !AppUtils.isCallFromSelected()
                            ? "notification_signin" : "notification_signin_call_from";
                    // Example: switching on while signed in, with call from neither available nor
                    // selected, sends notification_signin. Switching off always sends
                    // notification_signout.
                    AppUtils.updateCallControlNotification(requireContext(), action);
                });
        Bundle arguments = getArguments();
        if (arguments != null && arguments.getBoolean("KEY_BUNDLE_LAUNCH_CALL_FROM", false)) {
            addRow(R.string.call_from, v -> getHome().showCallFromScreen(requireFragmentManager()));
        }
    }
}
