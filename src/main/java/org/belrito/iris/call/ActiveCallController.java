package org.belrito.iris.call;

import android.app.Activity;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;

import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.xsilibrary.calls.CallTarget;
import com.cisco.webexcalling.R;

/**
 * The call view: the call in progress shown over the activity, with a button that ends it.
 */
public class ActiveCallController {
    private static ActiveCallController instance;

    private AlertDialog callView;

    public static synchronized ActiveCallController getInstance() {
        if (instance == null) {
            instance = new ActiveCallController();
        }
        return instance;
    }

    public boolean isCallViewShown() {
        return callView != null && callView.isShowing();
    }

    public void dismissCallView() {
        if (callView != null) {
            Activity owner = callView.getOwnerActivity();
            if (owner == null || !owner.isDestroyed()) {
                callView.dismiss();
            }
            callView = null;
        }
    }

    /**
     * Shows the call in progress, if any, on the activity (in place of a call view shown before).
     */
    public void showCallView(Activity activity) {
        dismissCallView();
        final Call call = CallController.getInstance().getActiveCall();
        if (call == null || activity.isFinishing()) {
            return;
        }
        callView = new AlertDialog.Builder(activity)
                .setTitle(describe(call))
                .setMessage(R.string.call_in_progress)
                .setCancelable(false)
                .setPositiveButton(R.string.end_call, (dialog, which) -> CallController.getInstance().endCall(call))
                .show();
    }

    private static String describe(Call call) {
        if (call.getRemoteContactInfosList().isEmpty()) {
            return "";
        }
        CallTarget remote = call.getRemoteContactInfosList().get(0);
        String name = ((remote.getFirstName() == null ? "" : remote.getFirstName()) + " "
                + (remote.getLastName() == null ? "" : remote.getLastName())).trim();
        if (!name.isEmpty()) {
            return name;
        }
        return TextUtils.isEmpty(remote.getNumber()) ? remote.getUserId() : remote.getNumber();
    }
}
