/*
 * Builds the dialog once, when the fragment creates it, from the call active at that moment; later
 * call changes do not update it. With no call, or a call with no remote party, it shows only a
 * message with an OK button.
 */
package org.belrito.iris.calling.dialogs;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.xsilibrary.calls.CallTarget;
import com.cisco.webexcalling.R;

import org.belrito.iris.fragments.BaseDialogFragment;

/**
 * The call in progress: whom it is with and whether it is a voice or video call, with a button
 * that ends it.
 */
public class CallDialogFragment extends BaseDialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Call call = CallController.getInstance().getActiveCall();
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        if (call == null || call.getRemoteContactInfosList().isEmpty()) {
            return builder.setMessage(R.string.no_call_in_progress).setPositiveButton(R.string.ok, null).create();
        }
        CallTarget remote = call.getRemoteContactInfosList().get(0);
        // The title is the first remote party's number, or its user id when the number is null.
        // Call type 2 picks the video-call text and any other type the voice-call text. The end
        // button ends the call captured here, even if another call is active by then.
        return builder.setTitle(remote.getNumber() != null ? remote.getNumber() : remote.getUserId())
                .setMessage(call.getCallType() == 2 ? R.string.video_call : R.string.voice_call)
                .setPositiveButton(R.string.end_call, (dialog, which) -> CallController.getInstance().endCall(call))
                .create();
    }
}
