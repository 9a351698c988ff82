/*
 * Shows the do not disturb switch and one row that opens the forwarding settings for the type in
 * call_fwd_id. A switch change is broadcast locally for the home screen and mirrored by adding or
 * cancelling an in-app notification.
 */
package org.belrito.iris.fragments;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cisco.webexcalling.R;

import org.belrito.iris.datamodel.NotificationModel;
import org.belrito.iris.managers.NotificationManager;
import org.belrito.iris.util.PreferenceUtils;

/**
 * Do not disturb and the way to the forwarding settings of the forward type in "call_fwd_id".
 */
public class CallForwardFragment extends SettingsPage {

    public static final String TAG = "CallForwardFragment";

    @Override
    protected int getTitleRes() {
        return R.string.call_forwarding;
    }

    @Override
    protected void addRows() {
        // The initial state is read from donotdisturb; this screen never writes that key itself.
        addSwitch(R.string.status_dnd, PreferenceUtils.getBoolean("donotdisturb", false), (button, checked) -> {
            // The home screen stores the state and shows it under the call settings menu item.
            Intent intent = new Intent(getString(R.string.call_fwd_donotdisturb));
            intent.putExtra("donotdisturb_value", checked);
            LocalBroadcastManager.getInstance(requireContext()).sendBroadcast(intent);
            // While it is on, an in-app notification says so.
            int dndType = getResources().getInteger(R.integer.menu_call_type_id);
            if (checked) {
                NotificationManager.getInstance().add(new NotificationModel(dndType, getString(R.string.dnd_enabled)));
            } else {
                NotificationManager.getInstance().cancel(dndType);
            }
        });
        // requireArguments throws if the screen was opened without arguments.
        int type = requireArguments().getInt("call_fwd_id");
        addRow(R.string.forward_calls, v -> getHome().showCallForwardSettings(type, requireFragmentManager()));
    }
}
