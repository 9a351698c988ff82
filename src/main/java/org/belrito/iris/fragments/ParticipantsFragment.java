/*
 * Builds a dialog listing a room's participants from the local store. It reads the room id, title
 * and sticky flag from the arguments. It turns each participant's address into a display name
 * through the shared contact-name helper. An optional dismiss listener is told when the dialog
 * closes.
 */
package org.belrito.iris.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.belrito.android.umslibrary.model.JID;
import com.belrito.android.umslibrary.model.RoomState;
import com.cisco.webexcalling.R;

import java.util.ArrayList;
import java.util.List;

import org.belrito.iris.datamodel.db.DatabaseHelper;

/**
 * The participants of the room "roomId", as the messaging server last told them, in a dialog titled "toolbartitle"; a sticky one
 * ("ShowSticky") stays when touched outside.
 */
public class ParticipantsFragment extends BaseDialogFragment {

    public static final String TAG = "ParticipantsFragment";

    /**
     * Set from outside before or while the dialog shows; left null, dismissal only does the
     * framework's work.
     */
    private DialogInterface.OnDismissListener onDismissListener;

    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        onDismissListener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // With no arguments an empty bundle is used, so the room lookup gets a null id and the
        // title and sticky flag take their defaults.
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        DatabaseHelper store = DatabaseHelper.getInstance(requireContext());
        RoomState room = store.getRoom(args.getString("roomId"));
        List<String> names = new ArrayList<>();
        if (room != null) {
            for (JID participant : room.getParticipants()) {
                // Uses the contact's formatted name, or the raw address when there is no stored
                // contact or it has no name.
                names.add(SwitchableListFragment.nameOf(store.getContact(participant.getJid()), participant.getJid()));
            }
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext())
                .setTitle(args.getString("toolbartitle"))
                .setPositiveButton(R.string.ok, null);
        // An unknown room and a room with no participants both end here and show the
        // no-participants text.
        if (names.isEmpty()) {
            builder.setMessage(R.string.no_participants);
        } else {
            builder.setItems(names.toArray(new String[0]), null);
        }
        AlertDialog dialog = builder.create();
        // "ShowSticky" defaults to false, so by default a touch outside closes the dialog.
        dialog.setCanceledOnTouchOutside(!args.getBoolean("ShowSticky", false));
        return dialog;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        // The fragment's own dismissal runs first, and only then the outside listener.
        super.onDismiss(dialog);
        if (onDismissListener != null) {
            onDismissListener.onDismiss(dialog);
        }
    }
}
