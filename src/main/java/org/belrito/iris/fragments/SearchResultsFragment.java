/*
 * Lists every stored message as a row with the sender's name and the message body. The search text
 * narrows the list through the base class. A tap hands the message to the host activity to open
 * its conversation.
 */
package org.belrito.iris.fragments;

import com.cisco.webexcalling.R;

import java.util.ArrayList;
import java.util.List;

import org.belrito.iris.datamodel.db.DatabaseHelper;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.listeners.ActivityListener;

/**
 * Every stored message, to be narrowed by the search text; tapping one opens its conversation.
 */
public class SearchResultsFragment extends SwitchableListFragment {

    @Override
    protected List<Row> loadRows() {
        DatabaseHelper store = DatabaseHelper.getInstance(requireContext());
        List<Row> rows = new ArrayList<>();
        // Each message becomes a row keyed by its sender; inserting at index 0 reverses the
        // store's order.
        for (MessageBean message : store.getMessages(null, null, 0)) {
            // The sender's formatted name, falling back to the contact id when no contact or name
            // is stored.
            rows.add(0, new Row(nameOf(store.getContact(message.getContactId()), message.getContactId()),
                    message.getBody(), message));
        }
        return rows;
    }

    /**
     * Host must implement ActivityListener; the row's item is always the MessageBean added in
     * loadRows.
     */
    @Override
    protected void onRowClick(Object item) {
        ((ActivityListener) requireActivity()).openMessage((MessageBean) item);
    }

    @Override
    protected int getEmptyText() {
        return R.string.no_messages;
    }
}
