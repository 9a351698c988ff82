/*
 * Connects network changes to the messaging client: coming back online triggers an incremental
 * message sync.
 */
package org.belrito.iris.http;

/**
 * Network events for the messaging server's client.
 */
public class HttpUtils {

    /**
     * Back online: fetches the messages that reached the server meanwhile.
     */
    public static void onNetworkAvailable() {
        ApiClient.getInstance().syncMessages();
    }
}
