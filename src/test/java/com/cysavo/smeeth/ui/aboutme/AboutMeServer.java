package com.cysavo.smeeth.ui.aboutme;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.cysavo.smeeth.logic.ApiClient;
import com.cysavo.smeeth.logic.ApiConfig;
import com.cysavo.smeeth.logic.ChatSocketClient;
import com.cysavo.smeeth.logic.SessionStore;
import com.cysavo.smeeth.stubserver.StubServer;

import org.json.JSONObject;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;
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

    private static JSONObject call(java.util.function.Consumer<ApiClient.ResponseCallback> c) throws Exception {
        AtomicReference<String> body = new AtomicReference<>();
        AtomicReference<String> code = new AtomicReference<>();
        c.accept(new ApiClient.ResponseCallback() {
            @Override
            public void onSuccess(String s) {
                body.set(s);
            }

            @Override
            public void onError(String errorCode, String msg) {
                code.set(errorCode);
            }
        });
        until(() -> body.get() != null || code.get() != null);
        assertTrue("error " + code.get(), body.get() != null);
        return new JSONObject(body.get()).getJSONObject("returnData");
    }

    /** The version check, then the phone login as HLAnyLoginActivity does; returns the member id. */
    String login(String phone) throws Exception {
        JSONObject config = call(o -> ApiClient.getInstance().registerPhoneAlt("2", "mac", o));
        ApiConfig.getInstance().setBaseUrl(config.getString("api_address"));
        ApiConfig.getInstance().setAlternateBaseUrl(config.getString("IM_Path"));
        ApiConfig.getInstance().setVideoBaseUrl(config.getString("viewfile_URL"));
        ApiConfig.getInstance().buildAllUrls();
        call(o -> ApiClient.getInstance().sendVerificationCode(phone, "886", "mac", o));
        String code = server.verificationCode("886", phone);
        JSONObject member = call(o -> ApiClient.getInstance().registerWithDetails(phone, "886", code, "mac",
                "127.0.0.1", "", "", "", "1", o));
        SessionStore.setMemberId(member.getString("m_id"));
        SessionStore.setVipLevel(member.getString("SG_check"));
        // the chat socket signs in with them, as HLAnyLoginActivity.startChatLogin sets them
        ChatSocketClient.getInstance().setUserId(SessionStore.getUserId());
        ChatSocketClient.getInstance().setToken(SessionStore.getSessionToken());
        return member.getString("m_id");
    }

    /** A call made by the test itself (e.g. another member's follow), its reply data. */
    static JSONObject api(java.util.function.Consumer<ApiClient.ResponseCallback> c) throws Exception {
        return call(c);
    }
}
