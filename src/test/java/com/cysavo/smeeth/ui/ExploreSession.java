package com.cysavo.smeeth.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.cysavo.smeeth.logic.ApiClient;
import com.cysavo.smeeth.logic.ApiConfig;
import com.cysavo.smeeth.logic.ChatSocketClient;
import com.cysavo.smeeth.logic.SessionStore;
import com.cysavo.smeeth.stubserver.StubServer;


import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The explore / profile / search tests' session: the stand-in server in-process and a member
 * signed in the way HLAnyLoginActivity signs in (version check, code, phone login, nickname).
 */
final class ExploreSession {

    final StubServer server;

    ExploreSession() throws Exception {
        server = StubServer.start();
        System.setProperty(ApiConfig.CONFIG_URL_PROPERTY, server.getBaseUrl());
    }

    void stop() {
        server.stop();
        System.clearProperty(ApiConfig.CONFIG_URL_PROPERTY);
        SessionStore.setRoomLabel("");
        SessionStore.setRoomName("");
    }

    /** Signs a new member in with this phone and nickname; returns the member id. */
    String login(String phone, String nickname) throws Exception {
        String mid = com.cysavo.smeeth.TestLogin.login(server, phone).getString("m_id");
        // as HLAnyLoginActivity hands the session to the chat socket
        ChatSocketClient.getInstance().setUserId(mid);
        ChatSocketClient.getInstance().setToken(SessionStore.getDecodedPayload());
        com.cysavo.smeeth.TestLogin.call(o -> ApiClient.getInstance().updateProfile(mid, "1", nickname, "", "", "", "",
                SessionStore.getDecodedPayload(), o));
        return mid;
    }

    /**
     * Runs the main looper, its clock going as the wall clock's, until the condition holds (replies
     * arrive from background threads).
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
            Thread.sleep(5);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Lets time pass on the main looper (delayed work, the click throttle). */
    static void pass(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Lets the replies already on their way land. */
    static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
