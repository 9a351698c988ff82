/*
 * Holds the one instance that turns request strings into CallController.record calls. Outside a
 * batch, each string is recorded at once. Between begin() and end(), strings are collected and
 * then joined with "; " into a single record. Calling begin() twice keeps the first list, and
 * end() clears the batch even when nothing was recorded.
 */
package org.belrito.iris.managers;

import com.belrito.android.common.calls.controller.CallController;

import java.util.ArrayList;
import java.util.List;

/**
 * Requests to the telephony platform (BroadWorks) about the user's own number. Between begin()
 * and end() they are held and sent together at end().
 */
public class BworksManager {
    private static BworksManager instance;

    /**
     * Null means no batch is open; while it is non-null, send() appends to it instead of
     * recording.
     */
    private List<String> batch;

    public static synchronized BworksManager getInstance() {
        if (instance == null) {
            instance = new BworksManager();
        }
        return instance;
    }

    public synchronized void begin() {
        if (batch == null) {
            batch = new ArrayList<>();
        }
    }

    synchronized void send(String request) {
        if (batch != null) {
            batch.add(request);
        } else {
            CallController.getInstance().record(request);
        }
    }

    public synchronized void end() {
        if (batch != null && !batch.isEmpty()) {
            CallController.getInstance().record(String.join("; ", batch));
        }
        batch = null;
    }
}
