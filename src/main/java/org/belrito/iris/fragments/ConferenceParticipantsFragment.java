/*
 * Builds one list row per call target in the "participantlist" argument and hands a tapped row's
 * item, the number, to the call helper of the contact profile screen. The base list class drives
 * loading and clicks; this class supplies only the rows, the click action and the empty text.
 */
package org.belrito.iris.fragments;

import com.belrito.android.xsilibrary.calls.CallTarget;
import com.cisco.webexcalling.R;

import java.util.ArrayList;
import java.util.List;

import org.belrito.iris.util.AppUtils;

/**
 * The participants of a call (argument "participantlist", call targets): name and number;
 * tapping one calls the number.
 */
public class ConferenceParticipantsFragment extends SwitchableListFragment {

    public static final String TAG = "ConferenceParticipantsFragment";

    @Override
    protected List<Row> loadRows() {
        List<Row> rows = new ArrayList<>();
        // Without arguments or without the list, no rows are built and the empty text shows; each
        // element is read as a CallTarget.
        List<?> participants = getArguments() == null ? null : (List<?>) getArguments().getSerializable("participantlist");
        if (participants != null) {
            for (Object participant : participants) {
                CallTarget target = (CallTarget) participant;
                String name = AppUtils.formatName(target.getFirstName(), target.getLastName());
                // A target whose formatted name is empty is titled by its number. The number is
                // both the subtitle and the row item, and because the item is a String the call
                // helper dials it.
                rows.add(new Row(name.isEmpty() ? target.getNumber() : name, target.getNumber(), target.getNumber()));
            }
        }
        return rows;
    }

    @Override
    protected void onRowClick(Object item) {
        ContactProfileFragment.call(requireActivity(), item);
    }

    @Override
    protected int getEmptyText() {
        return R.string.no_participants;
    }

    /**
     * Back leaves the participants for the screen before them.
     */
    public void handleBack() {
        requireFragmentManager().popBackStack();
    }
}
