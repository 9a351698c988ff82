/*
 * Drives the app end to end in Robolectric tests. The constructor makes RxJava's io and
 * computation work run inline and starts the local messaging server. storeAccount writes
 * preferences pointing the app at that server as if a sign-in had already happened, and launch
 * starts the home activity and drains the main looper. Tests call these in that order, use http to
 * change server state as another client would, and must call stop to release the server.
 */
package org.belrito.iris;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.http.ApiClient;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.PreferenceUtils;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import umsserver.UmsServer;

/**
 * Starts the app as the host does: the messaging server stand-in on this machine, an account
 * stored as a past sign-in leaves it, then the launcher activity through its intent.
 */
public class AppHarness {
    public final UmsServer server;

    public AppHarness() throws Exception {
        // The app's background work (launch check, sign-in, requests) runs where it is subscribed,
        // so its results wait on the main looper however slow the machine is.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> Schedulers.trampoline());
        server = new UmsServer(0);
        server.start();
    }

    /** Stores a signed-in account whose servers are the stand-ins. */
    public void storeAccount() {
        PreferenceUtils.putString(ApiClient.SERVER_URL, server.getUrl());
        // The call-control address is the messaging address with xsi appended, so both services
        // are answered by the one local server.
        PreferenceUtils.putString(PreferenceUtils.KEY_SERVER_URL, server.getUrl() + "xsi");
        PreferenceUtils.putString(PreferenceUtils.KEY_USER, "alice");
        PreferenceUtils.putString(PreferenceUtils.KEY_PASSWORD, "secret");
        PreferenceUtils.putString("user_id", "alice@example.com");
        PreferenceUtils.putString("user_jid", "alice@example.com");
        PreferenceUtils.putString("first_name", "Alice");
        PreferenceUtils.putString("last_name", "Archer");
        PreferenceUtils.putString("email", "alice@example.com");
    }

    /** Launches the launcher activity with the given intent and lets the main looper run. */
    public ActivityController<HomeScreenActivity> launch(Intent intent) {
        // A null intent becomes the launcher's MAIN intent, as a home-screen tap would send.
        if (intent == null) {
            intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        }
        ActivityController<HomeScreenActivity> controller =
                Robolectric.buildActivity(HomeScreenActivity.class, intent).setup();
        idle();
        return controller;
    }

    /** Runs the main looper until the server's replies and posted work have been handled. */
    public static void idle() {
        // Twenty rounds of draining with 25 ms pauses (about half a second) give replies coming
        // back from other threads time to be posted before the looper is drained again.
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                // An interrupt stops the waiting early and skips the final drain.
                return;
            }
        }
        // One more drain handles anything posted during the last pause.
        ShadowLooper.idleMainLooper();
    }

    /** A request to the messaging server stand-in, as another client sends it; returns its answer. */
    public String http(String method, String path, String json) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.getUrl() + path).openConnection();
        connection.setRequestMethod(method);
        if (json != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
        }
        // Any status other than 200 fails the calling test at once, before the body is read.
        assertEquals(200, connection.getResponseCode());
        return new String(AppUtils.readStream(connection.getInputStream()), StandardCharsets.UTF_8);
    }

    public void stop() {
        server.stop();
    }
}
