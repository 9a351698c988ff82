/*
 * Builds the conversation list from every stored message, keeping the latest message per window
 * id, and reloads when the messages URI changes. Each row's item is that latest MessageBean: a tap
 * hands it to the activity to open, and removeConversation matches it by window id. The other
 * public methods are hooks the home screen calls to reload, reset or filter the list. refresh only
 * starts a sync and relies on the store change to update the rows.
 */
package org.belrito.iris.fragments;

import android.content.Context;

import com.cisco.webexcalling.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.datamodel.db.DatabaseHelper;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.http.ApiClient;
import org.belrito.iris.listeners.ActivityListener;

/**
 * The conversations in the store, newest first: the other party (or the room, titled as its chat)
 * and the last message.
 * Tapping one opens it.
 */
public class MessagingFragment extends SwitchableListFragment {

    public static final String TAG = "MessagingFragment";

    @Override
    protected int getTitleRes() {
        return R.string.messages;
    }

    public MessagingFragment() {
        watch(DatabaseHelper.MESSAGES_URI);
    }

    @Override
    protected List<Row> loadRows() {
        Context context = requireContext();
        DatabaseHelper store = DatabaseHelper.getInstance(context);
        // Messages come oldest first, so the last one kept per window is the newest.
        Map<String, MessageBean> last = new LinkedHashMap<>();
        for (MessageBean message : store.getMessages(null, null, 0)) {
            // Removing before putting moves the window to the end of the insertion order, so the
            // map ends up ordered by each window's latest message, oldest first. Example: messages
            // in windows A, B, A give the order B, A.
            last.remove(message.getWindowId());
            last.put(message.getWindowId(), message);
        }
        List<Row> rows = new ArrayList<>();
        for (MessageBean message : last.values()) {
            // Read once per window, so each row costs one store query.
            int unread = store.getUnreadCount(message.getWindowId());
            // A room's row is named as its chat is titled.
            String name = "groupchat".equalsIgnoreCase(message.getType())
                    ? ((HomeScreenActivity) requireActivity()).getRoomTitle(message)
                    : nameOf(store.getContact(message.getContactId()), message.getContactId());
            // Example: with 3 unread, the subtitle is the unread_line string formatted with 3 and
            // the body; with 0 it is the body alone.
            String text = unread > 0 ? context.getString(R.string.unread_line, unread, message.getBody()) : message.getBody();
            // Inserting at 0 reverses the oldest-first order, so the newest conversation ends up
            // on top.
            rows.add(0, new Row(name, text, message));
        }
        return rows;
    }

    @Override
    protected void onRowClick(Object item) {
        ((ActivityListener) requireActivity()).openMessage((MessageBean) item);
    }

    @Override
    protected int getEmptyText() {
        return R.string.no_messages;
    }

    /**
     * The list's own (unfiltered) view is back when the toolbar search closes.
     */
    public void setSearchActive(boolean active) {
        if (active) {
            filter(null);
        }
    }

    public void setActive(boolean active) {
        if (active) {
            reload();
        }
    }

    /**
     * A closed conversation pane may have changed what was read.
     */
    public void setDetailClosed(boolean closed) {
        if (closed) {
            reload();
        }
    }

    public void updateReadState(String windowId, int state) {
        // The store is updated before the reload, so the reloaded rows show the new unread count.
        DatabaseHelper.getInstance(requireContext()).updateReadState(windowId, state);
        reload();
    }

    public void removeConversation(String windowId) {
        // Drops matching rows from the shown list only; this method does not delete stored
        // messages.
        removeRows(item -> windowId.equals(((MessageBean) item).getWindowId()));
    }

    /**
     * Fetches new messages; the list follows the store.
     */
    public void refresh() {
        ApiClient.getInstance().syncMessages();
    }

    public void onShowMessages() {
        reload();
    }

    public void clearMessages() {
        reset();
    }
}
