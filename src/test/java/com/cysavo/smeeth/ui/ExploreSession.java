package com.cysavo.smeeth.ui;

import static org.junit.Assert.assertNotNull;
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
        JSONObject config = call(o -> ApiClient.getInstance().registerPhoneAlt("2", "mac", o));
        ApiConfig.getInstance().setBaseUrl(config.getString("api_address"));
        ApiConfig.getInstance().setAlternateBaseUrl(config.getString("IM_Path"));
        ApiConfig.getInstance().setVideoBaseUrl(config.getString("viewfile_URL"));
        ApiConfig.getInstance().buildAllUrls();
        call(o -> ApiClient.getInstance().sendVerificationCode(phone, "886", "mac", o));
        String code = server.verificationCode("886", phone);
        JSONObject member = call(o -> ApiClient.getInstance().registerWithDetails(phone, "886", code, "mac",
                "127.0.0.1", "", "", "", "1", o));
        String mid = member.getString("m_id");
        SessionStore.setMemberId(mid);
        // as HLAnyLoginActivity hands the session to the chat socket
        ChatSocketClient.getInstance().setUserId(mid);
        ChatSocketClient.getInstance().setToken(SessionStore.getDecodedPayload());
        call(o -> ApiClient.getInstance().updateProfile(mid, "1", nickname, "", "", "", "",
                SessionStore.getDecodedPayload(), o));
        return mid;
    }

    interface Call {
        void run(ApiClient.ResponseCallback callback);
    }

    /** One API call as the app makes it; its returnData (fails on an error reply). */
    static JSONObject call(Call c) throws Exception {
        String[] reply = new String[2];
        c.run(new ApiClient.ResponseCallback() {
            @Override
            public void onSuccess(String body) {
                reply[0] = body;
            }

            @Override
            public void onError(String code, String msg) {
                reply[1] = code;
            }
        });
        await(() -> reply[0] != null || reply[1] != null);
        assertNotNull("error " + reply[1], reply[0]);
        return new JSONObject(reply[0]).getJSONObject("returnData");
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
