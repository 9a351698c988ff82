/*
 * Alert dialog with an OK button, showing the title and message passed in its arguments.
 */
package org.belrito.iris.fragments;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.cisco.webexcalling.R;

/**
 * A dialog showing the "title" and "message" of its arguments; the home screen hands it the
 * results of the screens started while it shows.
 */
public class ResultDialogFragment extends BaseDialogFragment {

    public static final String TAG = "ResultDialogFragment";

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Without arguments the title and message are null, leaving an empty dialog with only OK.
        Bundle args = getArguments() != null ? getArguments() : Bundle.EMPTY;
        return new AlertDialog.Builder(requireContext())
                .setTitle(args.getString("title"))
                .setMessage(args.getString("message"))
                .setPositiveButton(R.string.ok, null)
                .create();
    }
}
