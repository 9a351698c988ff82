/*
 * Shows a room's owner, joined state and address, read from the store for the conversation passed
 * in "message". It watches the rooms address, so when the server's answer to a state request
 * reaches the store, the rows reload. A tap on any row sends that request again.
 */
package org.belrito.iris.fragments;

import com.belrito.android.umslibrary.model.RoomState;
import com.cisco.webexcalling.R;

import java.util.ArrayList;
import java.util.List;

import org.belrito.iris.datamodel.db.DatabaseHelper;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.http.ApiClient;

/**
 * The room of the conversation in the argument "message": its owner, whether it is joined and
 * its address, as the store holds them.
 */
public class RoomFragment extends SwitchableListFragment {

    public RoomFragment() {
        // Any change under the rooms address reloads the rows while the screen is started.
        watch(DatabaseHelper.ROOMS_URI);
    }

    public MessageBean getMessageBean() {
        // Null when there are no arguments or no "message" entry.
        return getArguments() == null ? null : (MessageBean) getArguments().getSerializable("message");
    }

    /**
     * Asks the server for the room's current state; the screen follows the store.
     */
    public void showRoom() {
        // The answer is not used here; it shows up through the rooms observer once it is stored.
        ApiClient.getInstance().getRoomState(getMessageBean().getWindowId(), null);
    }

    @Override
    protected List<Row> loadRows() {
        List<Row> rows = new ArrayList<>();
        MessageBean message = getMessageBean();
        RoomState room = message == null ? null : DatabaseHelper.getInstance(requireContext()).getRoom(message.getWindowId());
        if (room != null) {
            // Only state 1 counts as joined; every other value shows as not joined.
            rows.add(new Row(room.getOwner(), getString(room.getState() == 1 ? R.string.room_joined : R.string.room_not_joined), null));
            // The address row has no second line and a null item.
            rows.add(new Row(room.getUrl(), null, null));
        }
        return rows;
    }

    @Override
    protected void onRowClick(Object item) {
        // Every row, owner or address alike, just asks the server again.
        showRoom();
    }

    @Override
    protected int getEmptyText() {
        return R.string.room_info_not_available;
    }
}
