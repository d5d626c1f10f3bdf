/*
 * Runs ApiClient, DynamicUploader and ChatSocketClient against a StubServer that is started before
 * each test and stopped after it. The server's base URL reaches the app through the
 * ApiConfig.CONFIG_URL_PROPERTY system property. Each test first logs a member in through
 * TestLogin, which leaves the session token in SessionStore, and later calls pass that token back.
 * Replies are delivered through the Robolectric main looper, so await keeps idling that looper
 * until an Outcome holds a body or an error code. The socket test joins two members, one on the
 * app's ChatSocketClient and one on a raw WebSocketClient, and checks that a message crosses
 * between them.
 */
package com.cysavo.smeeth.logic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.cysavo.smeeth.stubserver.StubServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/** ApiClient, the uploaders and ChatSocketClient against the stand-in server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {

    private StubServer server;

    @Before
    public void startServer() throws Exception {
        server = StubServer.start();
        // The property must be set before the first API call, because the version check in
        // TestLogin.login fetches its configuration from this URL.
        System.setProperty(ApiConfig.CONFIG_URL_PROPERTY, server.getBaseUrl());
    }

    @After
    public void stopServer() {
        server.stop();
        // Cleared so that code running later does not pick up the address of a server that has
        // already stopped.
        System.clearProperty(ApiConfig.CONFIG_URL_PROPERTY);
    }

    /** Success or error of one call, filled on the main thread. */
    private static final class Outcome implements ApiClient.ResponseCallback {
        /**
         * A reply sets exactly one of these two fields. While both are null no reply has come yet,
         * and await polls for that state.
         */
        String body;
        String code;

        @Override
        public void onSuccess(String body) {
            this.body = body;
        }

        @Override
        public void onError(String code, String msg) {
            this.code = code;
        }

        /**
         * Fails with the error code in its message when the call errored. Otherwise it unwraps the
         * returnData object from the reply envelope.
         */
        JSONObject data() throws Exception {
            assertNotNull("error " + code, body);
            return new JSONObject(body).getJSONObject("returnData");
        }
    }

    /**
     * Runs queued main-looper work every 5 ms for up to 10 s, because the callbacks arrive there.
     * A call that never answers fails with "no reply" instead of hanging the test.
     */
    private static Outcome await(Outcome o) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (o.body == null && o.code == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertTrue("no reply", o.body != null || o.code != null);
        return o;
    }

    /** The version check, then the phone login the way HLAnyLoginActivity does them. */
    private String login(String phone) throws Exception {
        // Only the member id is returned. The decoded token stays in SessionStore, where later
        // calls read it through getDecodedPayload.
        return com.cysavo.smeeth.TestLogin.login(server, phone).getString("m_id");
    }

    private interface Call {
        void run(Outcome o);
    }

    /**
     * Starts the call and returns its Outcome without waiting; wrap the result in await to block
     * until the reply.
     */
    private static Outcome call(Call c) {
        Outcome o = new Outcome();
        c.run(o);
        return o;
    }

    @Test
    public void loginStoresTheTokenThatLaterCallsCarry() throws Exception {
        String mid = login("911000001");

        JSONObject info = await(call(o -> ApiClient.getInstance().getMemberInfo(mid, mid,
                SessionStore.getDecodedPayload(), o))).data();
        // The token stored at login is accepted, and a new member's profile shows 500 coins.
        assertEquals("500", info.getString("m_rhinestone_coin"));

        Outcome stale = await(call(o -> ApiClient.getInstance().getMemberInfo(mid, mid, "old-token", o)));
        // Any token other than the stored one is refused with code 1001 through onError.
        assertEquals("1001", stale.code);
    }

    @Test
    public void giftWithoutEnoughCoinsReachesTheErrorCallback() throws Exception {
        String mid = login("911000002");
        // gift 3 costs 1000 coins; a new member has 500
        Outcome o = await(call(c -> ApiClient.getInstance().fetchGroup(mid, "10001", SessionStore.getDecodedPayload(),
                "3", c)));
        // 7001 is the not-enough-coins error, and it must reach onError rather than arrive as a
        // success body.
        assertEquals("7001", o.code);
    }

    @Test
    public void publishedPostIsListedAndItsFileServedAtItsUrl() throws Exception {
        String mid = login("911000003");
        File picture = File.createTempFile("post", ".jpg");
        // Five known bytes, so the file served afterwards can be compared with them byte for byte.
        byte[] bytes = {1, 2, 3, 4, 5};
        Files.write(picture.toPath(), bytes);
        AtomicReference<String> reply = new AtomicReference<>();
        DynamicUploader uploader = new DynamicUploader();
        // The uploader passes the raw reply JSON to both callbacks, so the assertion below reads
        // returnValue itself; "0" means the post was accepted.
        uploader.setCallback(new DynamicUploader.DynamicUploadCallback() {
            @Override
            public void onSuccess(String json) {
                reply.set(json);
            }

            @Override
            public void onFailure(String json) {
                reply.set(json);
            }
        });
        uploader.upload(picture.getPath(), picture.getPath(), SessionStore.getDecodedPayload(), mid, "第一篇", "2", "0",
                "ALL");
        // The reply is read straight after upload returns, with no wait loop in between.
        assertEquals("0", new JSONObject(reply.get()).getString("returnValue"));

        JSONArray list = await(call(o -> ApiClient.getInstance().fetchMemberDynamics(mid,
                SessionStore.getDecodedPayload(), mid, "0", "10", o))).data().getJSONArray("list");
        // The member's post list holds just this one post, carrying the title given at upload.
        assertEquals(1, list.length());
        assertEquals("第一篇", list.getJSONObject(0).getString("dy_title"));

        // buildImageUrl turns the stored file name into a full URL on the server, and fetching
        // that URL must return the uploaded bytes unchanged.
        String url = ApiConfig.getInstance().buildImageUrl(list.getJSONObject(0).getString("dy_file_name"));
        assertArrayEquals(bytes, read(url));
    }

    /**
     * Downloads a URL into memory with ApiClient.copy. The socket test also uses it to read the
     * JSON that holds the socket address.
     */
    private static byte[] read(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ApiClient.copy(in, out);
            return out.toByteArray();
        }
    }

    @Test
    public void chatMessageSentOverTheSocketReachesTheOtherMember() throws Exception {
        // member A logs in on the app's socket
        String memberA = login("911000004");
        String tokenA = SessionStore.getDecodedPayload();
        // The first latch opens once A's socket login succeeds; the second opens when A receives a
        // sendMsg push.
        CountDownLatch loggedIn = new CountDownLatch(1);
        CountDownLatch received = new CountDownLatch(1);
        AtomicReference<String> message = new AtomicReference<>();
        ChatSocketClient socket = ChatSocketClient.getInstance();
        socket.setUserId(memberA);
        socket.setToken(tokenA);
        // The login frame is sent only after the socket reports it is connected, and
        // onLoginSuccess then releases the first latch.
        socket.setConnectionListener(new ChatSocketClient.ConnectionListener() {
            @Override
            public void onConnected() {
                socket.sendLogin();
            }

            @Override
            public void onLoginSuccess() {
                loggedIn.countDown();
            }
        });
        // Only sendMsg pushes are recorded, and every other action is ignored.
        socket.setMessageListener((action, json) -> {
            if ("sendMsg".equals(action)) {
                message.set(json);
                received.countDown();
            }
        });
        // The socket address is looked up before the socket is opened.
        socket.fetchServerUrl();
        socket.openSocket();
        assertTrue(loggedIn.await(10, TimeUnit.SECONDS));

        // member B logs in too (now the app's session) and sends over its own socket
        String memberB = login("911000005");
        // B's login replaces the session token, which is why A's token was copied into tokenA
        // before this login.
        String tokenB = SessionStore.getDecodedPayload();
        // Reads the socket address from the alternate base URL (set from IM_Path at login) and
        // opens a second, raw socket for B.
        String socketUrl = new JSONObject(new String(read(ApiConfig.getInstance().getAlternateBaseUrl()), "UTF-8"))
                .getJSONObject("returnData").getString("serverUrl");
        CountDownLatch bIn = new CountDownLatch(1);
        org.java_websocket.client.WebSocketClient b = new org.java_websocket.client.WebSocketClient(new java.net.URI(socketUrl)) {
            @Override
            public void onOpen(org.java_websocket.handshake.ServerHandshake h) {
            }

            @Override
            public void onMessage(String s) {
                // B counts as logged in as soon as any reply carries the login action.
                if (s.contains("\"action\":\"login\"")) {
                    bIn.countDown();
                }
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
            }

            @Override
            public void onError(Exception e) {
            }
        };
        assertTrue(b.connectBlocking(10, TimeUnit.SECONDS));
        // B's login frame carries the interface "new user" with B's id and token.
        b.send(new JSONObject().put("interface", "new user").put("id", memberB).put("token", tokenB).toString());
        assertTrue(bIn.await(10, TimeUnit.SECONDS));
        // The message to A must reach A's listener as a sendMsg push whose msg_list row carries
        // this text and B's id.
        b.send(new JSONObject().put("interface", "sendMsg").put("id", memberB).put("token", tokenB)
                .put("talkto", memberA).put("msg", "哈囉").toString());

        assertTrue(received.await(10, TimeUnit.SECONDS));
        JSONObject row = new JSONObject(message.get()).getJSONObject("msg_list");
        assertEquals("哈囉", row.getString("cr_msg"));
        assertEquals(memberB, row.getString("cr_m_id"));
        // Both sockets are closed here: B's raw client directly and A's through the singleton.
        b.closeBlocking();
        socket.closeSocket();
    }
}
