/*
 * Lists outgoing calls as rows by parsing the call controller's request strings. Each row shows
 * the number and a voice or video label, and its item is the number, so a tap dials it through the
 * profile screen's call helper. The list reloads on start, when the recent-calls address changes,
 * when the network returns, and through the refresh methods.
 */
package org.belrito.iris.fragments;

import com.belrito.android.common.calls.controller.CallController;
import com.cisco.webexcalling.R;

import org.belrito.iris.managers.ConfigCache;

import java.util.ArrayList;
import java.util.List;

/**
 * The calls placed through the telephony platform, newest first: the number and whether it was
 * a voice or video call, read again when the recent calls are refreshed. Tapping one calls the
 * number again.
 */
public class RecentCallsFragment extends SwitchableListFragment {

    public static final String TAG = "RecentCallsFragment";

    @Override
    protected int getTitleRes() {
        return R.string.call_history;
    }

    public RecentCallsFragment() {
        // Only records the address; the observer is registered in onStart and removed in onStop by
        // the base class.
        watch(ConfigCache.RECENT_CALLS_URI);
    }

    @Override
    protected List<Row> loadRows() {
        List<Row> rows = new ArrayList<>();
        // The platform records each placed call as "place <number> type=<type> ...".
        for (String request : CallController.getInstance().getRequests()) {
            String[] parts = request.split(" ");
            // Needs at least three space-separated parts, a first part of "place" and a number
            // that is not the text "null". "place 5551234 type=2" gives a video row for 5551234;
            // "place 5551234 type=1" gives a voice row.
            if (parts.length > 2 && "place".equals(parts[0]) && !"null".equals(parts[1])) {
                int label = "type=2".equals(parts[2]) ? R.string.video_call : R.string.voice_call;
                // Inserting at index 0 reverses the controller's order, so the last request comes
                // first.
                rows.add(0, new Row(parts[1], getString(label), parts[1]));
            }
        }
        return rows;
    }

    @Override
    protected void onRowClick(Object item) {
        // The item is the number string taken from the request.
        ContactProfileFragment.call(requireActivity(), item);
    }

    @Override
    protected int getEmptyText() {
        return R.string.no_recent_calls;
    }

    /**
     * refresh, refreshList and an active setActive(true) all just reload; setActive(false) does
     * nothing.
     */
    public void refresh() {
        reload();
    }

    public void refreshList() {
        reload();
    }

    public void setActive(boolean active) {
        if (active) {
            reload();
        }
    }
}
