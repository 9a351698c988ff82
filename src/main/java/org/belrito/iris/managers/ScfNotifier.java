package org.belrito.iris.managers;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.cisco.webexcalling.R;

import org.belrito.iris.util.AppUtils;

/**
 * Tells the user that call forwarding is on (an empty message says so in general words): in a
 * dialog on the given fragment manager, or as a toast without one.
 */
public class ScfNotifier {
    private static final ScfNotifier instance = new ScfNotifier();

    public static ScfNotifier getInstance() {
        return instance;
    }

    public void showNotification(String message, FragmentManager fragmentManager) {
        String text = TextUtils.isEmpty(message) ? AppUtils.getAppContext().getString(R.string.scf_notification) : message;
        if (fragmentManager == null) {
            AppUtils.showToast(AppUtils.getAppContext(), text, Toast.LENGTH_LONG);
            return;
        }
        NoticeDialog dialog = new NoticeDialog();
        Bundle args = new Bundle();
        args.putString("message", text);
        dialog.setArguments(args);
        dialog.show(fragmentManager, "ScfNotification");
    }

    public static class NoticeDialog extends DialogFragment {
        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new AlertDialog.Builder(requireContext()).setTitle(R.string.scf_notification_title)
                    .setMessage(requireArguments().getString("message"))
                    .setPositiveButton(R.string.ok, null)
                    .create();
        }
    }
}
