/*
 * Base for the conversation screens: it reads the MessageBean stored in the arguments and, on
 * reconnecting, asks the API client for messages. A disconnect does nothing.
 */
package org.belrito.iris.fragments;

import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.http.ApiClient;

/**
 * An open conversation; its arguments carry the conversation's message under "message".
 */
public abstract class ConversationFragment extends SwitchablePagerFragment {

    public static final String TAG = "ConversationFragment";

    public MessageBean getMessage() {
        // Null when there are no arguments or nothing under that key.
        return getArguments() == null ? null : (MessageBean) getArguments().getSerializable("message");
    }

    /**
     * Back online, the conversation fetches what arrived meanwhile.
     */
    @Override
    public void onStateChanged(boolean connected) {
        if (connected) {
            ApiClient.getInstance().fetchNewMessages();
        }
    }
}
