/*
 * Runs ApiClient and HttpManager against an in-process UmsServer started on a free port. setUp
 * points the client's server address and the user's own address at that server, and rebuilds the
 * client so the new settings take effect. Each test triggers a client call, then polls with
 * await() until its asynchronous result lands in DatabaseHelper, PreferenceUtils, AppUtils or
 * BrandingHelper. The server side is checked directly over HTTP. tearDown stops the server and
 * clears the static branding state so the next test starts without it.
 */
package org.belrito.iris.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.belrito.android.umslibrary.model.DeploymentModel;
import com.belrito.android.umslibrary.model.RoomState;
import com.belrito.android.umslibrary.request.SendMessageRequest;
import com.belrito.android.umslibrary.response.PresenceInfoResponse;
import com.belrito.android.xsilibrary.contact.ContactInfo;

import org.belrito.iris.datamodel.db.DatabaseHelper;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.BrandingHelper;
import org.belrito.iris.util.PreferenceUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import io.reactivex.observers.DefaultObserver;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import umsserver.UmsServer;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {
    private UmsServer server;
    private final DatabaseHelper db = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication());

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the server choose a free port, and getUrl() reports the address actually
        // bound.
        server = new UmsServer(0);
        server.start();
        PreferenceUtils.putString(ApiClient.SERVER_URL, server.getUrl());
        PreferenceUtils.putString("user_jid", "me@x");
        ApiClient.getInstance().reinitialize();
    }

    @After
    public void tearDown() {
        server.stop();
        // Branding is held in static fields, so it is cleared here so that it does not carry over
        // into later tests.
        BrandingHelper.setBranding(null);
        BrandingHelper.reset();
    }

    /**
     * Polls for up to 5 seconds, idling the main looper on each pass so that callbacks posted to
     * the main thread can run. It sleeps 10 ms between checks and fails the test once the time is
     * up.
     */
    private static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Talks to the server directly, bypassing the client. Any status other than 200 yields null,
     * so a caller that then calls contains() fails with a NullPointerException.
     */
    private String http(String method, String path, String json) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.getUrl() + path).openConnection();
        connection.setRequestMethod(method);
        if (json != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
        }
        if (connection.getResponseCode() != 200) {
            return null;
        }
        return new String(AppUtils.readStream(connection.getInputStream()), StandardCharsets.UTF_8);
    }

    private static SendMessageRequest request(String id, String body) {
        MessageBean bean = new MessageBean();
        bean.setMsgId(id);
        bean.setFrom("me@x");
        bean.setTo("bob@x");
        bean.setType("chat");
        bean.setBody(body);
        bean.setCreatedTs(1);
        SendMessageRequest request = new SendMessageRequest();
        request.setMessage(bean);
        return request;
    }

    @Test
    public void sentMessagesReachServerAndStoreAndSyncFetchesNewOnes() throws IOException {
        // The message is stored locally as sent, in its window, before the server replies. That is
        // why it can be read back on the very next line.
        ApiClient.getInstance().sendMessage(request("m1", "hello bob"));
        MessageBean sent = db.getMessage("m1");
        assertTrue(sent.isSender());
        assertEquals("bob@x,me@x", sent.getWindowId());
        await(() -> {
            try {
                return http("GET", "messages?user=bob@x", null).contains("hello bob");
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        });

        // bob answers through the server; a sync fetches only what is new
        http("POST", "messages", "{message:{msgId:'b1',from:'bob@x',to:'me@x',type:'chat',body:'hi',createdTs:2}}");
        // This message belongs to neither party, so the sync must not store it, as the null lookup
        // below confirms.
        http("POST", "messages", "{message:{msgId:'c1',from:'carl@x',to:'dan@x',type:'chat',body:'not mine'}}");
        ApiClient.getInstance().syncMessages();
        await(() -> db.getMessage("b1") != null);
        MessageBean received = db.getMessage("b1");
        assertFalse(received.isSender());
        assertEquals(sent.getWindowId(), received.getWindowId());
        assertEquals(1, db.getUnreadCount(sent.getWindowId()));
        assertEquals(null, db.getMessage("c1"));
        // A sync also records a sync point in preferences, and the test expects it to be 3 after
        // these messages.
        assertEquals(3L, PreferenceUtils.getLong("ums_sync_point", 0));

        // b1 is marked read first, so that fetching it again would raise the unread count to 2. A
        // count of 1 means only b2 is new.
        db.updateReadState(sent.getWindowId(), MessageBean.STATE_READ);
        http("POST", "messages", "{message:{msgId:'b2',from:'bob@x',to:'me@x',type:'chat',body:'again',createdTs:3}}");
        ApiClient.getInstance().fetchNewMessages();
        await(() -> db.getMessage("b2") != null);
        // b1 was not fetched again, so it stays read
        assertEquals(1, db.getUnreadCount(sent.getWindowId()));
    }

    @Test
    public void messageTheServerCannotTakeIsMarkedFailed() {
        // With the server down, the message is still stored at once and not yet failed. The failed
        // flag is only set later, when the request fails.
        server.stop();
        ApiClient.getInstance().sendMessage(request("m2", "lost"));
        assertFalse(db.getMessage("m2").isFailed());
        await(() -> db.getMessage("m2").isFailed());
    }

    @Test
    public void presenceAndRoomStateAreServedAndReadBack() throws IOException {
        http("PUT", "presence/bob@x", "{show:'away',status:'At lunch'}");
        http("PUT", "rooms/room-bob@x", "{owner:'bob@x',state:1,active:false}");
        List<Response<PresenceInfoResponse>> replies = new ArrayList<>();
        ApiClient.getInstance().requestSync(new Callback<PresenceInfoResponse>() {
            @Override
            public void onResponse(Call<PresenceInfoResponse> call, Response<PresenceInfoResponse> response) {
                replies.add(response);
            }

            @Override
            public void onFailure(Call<PresenceInfoResponse> call, Throwable t) {
                fail(t.toString());
            }
        });
        // The callback runs once the reply arrives. By then the contact's presence has been saved,
        // and the room can be found through its owner.
        await(() -> !replies.isEmpty());
        assertEquals("away", db.getContact("bob@x").getPresenceInfo().getShowValue());
        assertEquals("At lunch", db.getContact("bob@x").getPresenceInfo().getStatusText());
        assertEquals("room-bob@x", db.getRoom("bob@x").getJid());

        // joining bob's room is kept by the server, and read back through the room's owner
        ApiClient.getInstance().updateRoomState(new RoomState("room-bob@x", "bob@x", 1, null, true), null);
        await(() -> {
            try {
                return http("GET", "rooms/room-bob@x", null).contains("\"active\":true");
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        });
        List<Object> rooms = new ArrayList<>();
        // Both a result and an error go into the list, so await() returns either way. If an error
        // arrives, the cast below throws and fails the test.
        HttpManager.getInstance().fetchRoomInfo(new ContactInfo("bob", "bob@x"), new DefaultObserver<Object>() {
            @Override
            public void onNext(Object room) {
                rooms.add(room);
            }

            @Override
            public void onError(Throwable e) {
                rooms.add(e);
            }

            @Override
            public void onComplete() {
            }
        });
        await(() -> !rooms.isEmpty());
        assertTrue(((RoomState) rooms.get(0)).isActive());
        // Fetching the room info also writes its active state to the local store.
        assertTrue(db.getRoom("room-bob@x").isActive());
    }

    @Test
    public void refreshLoadsConfigLandingPageAndBranding() throws IOException {
        ApiClient.getInstance().refresh();
        // no config was put, so the server's plain default is kept; its default branding is applied
        await(() -> BrandingHelper.getBranding() != null && AppUtils.getConfigDetails() != null);
        // Without a stored config, the server's default has no deployment model.
        assertNull(AppUtils.getConfigDetails().getDeploymentModel());

        http("PUT", "config", "{deploymentModel:{targetType:'WEB_VIEW',landingPageLink:{url:'https://start'}},"
                + "linkBean:{type:'direct',enabled:true,links:[{url:'https://a',target:'ext',enabled:true}]},"
                + "callPullEnabled:false}");
        ApiClient.getInstance().refresh();
        await(() -> AppUtils.getConfigDetails().getDeploymentModel() != null);
        // The landing page preference holds the ordinal of the served target type.
        assertEquals(DeploymentModel.TargetType.WEB_VIEW.ordinal(), PreferenceUtils.getInt("landing_page", -1));
        assertEquals("https://start", AppUtils.getConfigDetails().getDeploymentModel().getLandingPageLink().getUrl());
        assertEquals(1, AppUtils.getConfigDetails().getLinkBean().getLinkSize());
        assertFalse(AppUtils.getConfigDetails().isCallPullEnabled());
        // The dialpad display setting was not part of the served config, yet the test expects it
        // to be enabled.
        assertTrue(AppUtils.getConfigDetails().isDialpadDisplayEnabled());
        assertNotNull(BrandingHelper.getBranding().getBranding());

        // a newly served logo source drops the cached logo, so it is fetched from there
        File logo = new File(new File(AppUtils.getCacheDirPath(), BrandingHelper.imagesDir), "logo-top");
        logo.getParentFile().mkdirs();
        // An empty file stands in for the logo cached from the earlier image source, which is set
        // on the next line.
        new FileOutputStream(logo).close();
        BrandingHelper.brand = "http://127.0.0.1:1/a/";
        http("PUT", "branding", "{branding:{images:{src:'http://127.0.0.1:1/b/'}}}");
        ApiClient.getInstance().refresh();
        // Once the served image source differs from the one recorded, refresh records the new
        // source and deletes the cached logo.
        await(() -> "http://127.0.0.1:1/b/".equals(BrandingHelper.brand));
        assertFalse(logo.exists());
    }
}
