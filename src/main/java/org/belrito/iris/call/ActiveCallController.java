/*
 * Keeps at most one call dialog for the whole app, held by a lazily created singleton.
 * showCallView always dismisses the previous dialog before building a new one from
 * CallController's active call, and dismissCallView clears the stored reference. The dialog's
 * button ends the call it was built for. Over HomeScreenActivity, a picked list row goes to
 * onAction, which forwards it to the home screen. describe, public and static, builds the dialog's
 * title from the call's first remote party.
 */
package org.belrito.iris.call;

import android.app.Activity;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;

import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.xsilibrary.calls.CallTarget;
import com.cisco.webexcalling.R;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.util.AppUtils;

/**
 * The call view: the call in progress shown over the activity, with a button that ends it and,
 * over the home screen, what can be done during the call.
 */
public class ActiveCallController {
    private static ActiveCallController instance;

    private AlertDialog callView;

    /**
     * Synchronized, so two threads calling at once cannot each create an instance.
     */
    public static synchronized ActiveCallController getInstance() {
        if (instance == null) {
            instance = new ActiveCallController();
        }
        return instance;
    }

    public boolean isCallViewShown() {
        // isShowing is checked as well because the dialog closes itself after a button or row
        // click while callView still holds it.
        return callView != null && callView.isShowing();
    }

    public void dismissCallView() {
        if (callView != null) {
            Activity owner = callView.getOwnerActivity();
            // A dialog whose owner activity is already destroyed is only dropped, not dismissed.
            // The reference is cleared in every case, so the next show starts fresh.
            if (owner == null || !owner.isDestroyed()) {
                callView.dismiss();
            }
            callView = null;
        }
    }

    /**
     * Shows the call in progress, if any, on the activity (in place of a call view shown before).
     * Over the home screen it lists the actions of R.array.call_view_actions.
     */
    public void showCallView(Activity activity) {
        dismissCallView();
        final Call call = CallController.getInstance().getActiveCall();
        // With no active call, or an activity on its way out, nothing is shown; any earlier call
        // view is already gone by this point.
        if (call == null || activity.isFinishing()) {
            return;
        }
        // Not cancelable, so back presses and outside touches leave it open; it closes through its
        // button, a list row or dismissCallView.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(describe(call))
                .setCancelable(false)
                .setPositiveButton(R.string.end_call, (dialog, which) -> CallController.getInstance().endCall(call));
        // The home screen gets the action list; any other activity gets a fixed message instead.
        if (activity instanceof HomeScreenActivity) {
            builder.setItems(R.array.call_view_actions, (dialog, which) -> onAction((HomeScreenActivity) activity, call, which));
        } else {
            builder.setMessage(R.string.call_in_progress);
        }
        callView = builder.show();
    }

    /**
     * Runs the action the user picked, while the call view is still shown (so screens that
     * minimize the call screen find it open).
     */
    private static void onAction(HomeScreenActivity home, Call call, int which) {
        // which is the picked row's position in R.array.call_view_actions, so the cases must
        // follow that array's order. Position 6 and anything beyond it open the call log tab.
        switch (which) {
            case 0:
                home.requestNewSipCall();
                break;
            case 1:
                home.requestSipTransfer();
                break;
            case 2:
                home.requestSipConference();
                break;
            case 3:
                home.showCallParticipants(call);
                break;
            case 4:
                home.showDialpadTab();
                break;
            case 5:
                home.showVoicemailTab();
                break;
            default:
                home.showCallLogTab();
                break;
        }
    }

    public static String describe(Call call) {
        // A call with no remote party gives an empty title.
        if (call.getRemoteContactInfosList().isEmpty()) {
            return "";
        }
        CallTarget remote = call.getRemoteContactInfosList().get(0);
        // For a remote party named Ann Lee, the title is whatever formatName makes of those two
        // names. Only when that is empty does the number or user id apply.
        String name = AppUtils.formatName(remote.getFirstName(), remote.getLastName());
        if (!name.isEmpty()) {
            return name;
        }
        // The number wins unless it is null or empty, in which case the user id is used.
        return TextUtils.isEmpty(remote.getNumber()) ? remote.getUserId() : remote.getNumber();
    }
}
