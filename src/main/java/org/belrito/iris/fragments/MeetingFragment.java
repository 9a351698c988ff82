/*
 * Reads the guest join link from the call controller's configuration each time the rows are built.
 * It shows the link with a copy row, or a no-link message when meeting invites are off or the link
 * is null or empty.
 */
package org.belrito.iris.fragments;

import android.text.TextUtils;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.config.UCConfiguration;
import com.cisco.webexcalling.R;

import org.belrito.iris.util.AppUtils;

/**
 * Meetings: the guest join link of the user's meetings, copied with a tap.
 */
public class MeetingFragment extends SettingsPage {

    public static final String TAG = "MeetingFragment";

    @Override
    protected int getTitleRes() {
        return R.string.meetings;
    }

    @Override
    protected void addRows() {
        UCConfiguration configuration = CallController.getInstance().getUCConfiguration();
        String link = configuration.getGuestJoinLink();
        if (configuration.isMeetingInviteEnabled() && !TextUtils.isEmpty(link)) {
            addText(link);
            // The lambda captures the link read here, so a copy always uses the value shown.
            addRow(R.string.copy_guest_join_link, v -> AppUtils.copyToClipboard(requireContext(), link));
        } else {
            addText(getString(R.string.no_meeting_link));
        }
    }
}
