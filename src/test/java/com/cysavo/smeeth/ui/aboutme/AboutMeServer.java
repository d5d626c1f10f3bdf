package com.cysavo.smeeth.ui.aboutme;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.cysavo.smeeth.logic.ApiConfig;
import com.cysavo.smeeth.logic.ChatSocketClient;
import com.cysavo.smeeth.logic.SessionStore;
import com.cysavo.smeeth.stubserver.StubServer;

import org.json.JSONObject;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** The about-me tests' link to stubs/server: start it, sign in the way the login screen does, wait. */
final class AboutMeServer {

    final StubServer server;

    AboutMeServer() throws Exception {
        server = StubServer.start();
        System.setProperty(ApiConfig.CONFIG_URL_PROPERTY, server.getBaseUrl());
    }

    void stop() {
        server.stop();
        System.clearProperty(ApiConfig.CONFIG_URL_PROPERTY);
    }

    /** Runs the main looper (and its clock) until the condition holds or 10 s pass. */
    static void until(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(5);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Lets posted work and replies already under way land. */
    static void settle() throws InterruptedException {
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }

    /** The version check, then the phone login as HLAnyLoginActivity does; returns the member id. */
    String login(String phone) throws Exception {
        JSONObject member = com.cysavo.smeeth.TestLogin.login(server, phone);
        SessionStore.setVipLevel(member.getString("SG_check"));
        // the chat socket signs in with them, as HLAnyLoginActivity.startChatLogin sets them
        ChatSocketClient.getInstance().setUserId(SessionStore.getUserId());
        ChatSocketClient.getInstance().setToken(SessionStore.getSessionToken());
        return member.getString("m_id");
    }

    /** A call made by the test itself (e.g. another member's follow), its reply data. */
    static JSONObject api(com.cysavo.smeeth.TestLogin.Call c) throws Exception {
        return com.cysavo.smeeth.TestLogin.call(c);
    }
}
