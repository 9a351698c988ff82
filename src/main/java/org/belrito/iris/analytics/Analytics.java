/*
 * Turns screens, events, sent messages, deleted conversations and deep links into short text lines
 * in the debug log under one tag, each marked with the current source when one is set. A single
 * shared instance holds the source. The two inner trackers log through the same record path, so
 * they carry that source too.
 */
package org.belrito.iris.analytics;

import com.belrito.android.logging.Logger;

/**
 * Usage tracking without an outside service: every screen and event is logged.
 */
public class Analytics {
    private static final String TAG = "Analytics";
    private static final Analytics instance = new Analytics();

    private final ConversationEvents conversationEvents = new ConversationEvents();
    private final DeepLinkTracker deepLinkTracker = new DeepLinkTracker();
    /**
     * Volatile, so a source set on one thread is seen by records made on another; it stays in
     * force until it is set again.
     */
    private volatile String source;

    public static Analytics getInstance() {
        return instance;
    }

    /** Where the next events come from (e.g. a deep link); null for none. */
    public void setSource(String source) {
        this.source = source;
    }

    public void trackScreen(String screen) {
        record("screen " + screen);
    }

    public void trackEvent(String event) {
        trackEvent(event, null);
    }

    public void trackEvent(String category, String action) {
        record("event " + category + (action == null ? "" : " / " + action));
    }

    /** groupSize is Integer.MIN_VALUE for a message without members. */
    public void trackMessageSent(String messageType, int groupSize) {
        // ("text", 3) logs "message sent text to 3"; with Integer.MIN_VALUE the count is left out.
        record("message sent " + messageType + (groupSize == Integer.MIN_VALUE ? "" : " to " + groupSize));
    }

    public ConversationEvents getConversationEvents() {
        return conversationEvents;
    }

    public DeepLinkTracker getDeepLinkTracker() {
        return deepLinkTracker;
    }

    private void record(String event) {
        // With the source "link", "screen home" is logged as "screen home (from link)".
        Logger.d(TAG, source == null ? event : event + " (from " + source + ")");
    }

    public class ConversationEvents {
        public void trackDeleted(String messageType, int numberNotSeen) {
            record("conversation deleted " + messageType + " unseen " + numberNotSeen);
        }
    }

    public class DeepLinkTracker {
        /** result: "OK" or why the link was not followed. */
        public void trackDeepLink(String uri, String result) {
            record("deep link " + uri + " " + result);
        }
    }
}
