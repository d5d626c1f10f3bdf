package com.cysavo.smeeth;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.cysavo.smeeth.logic.ApiClient;
import com.cysavo.smeeth.logic.ApiConfig;
import com.cysavo.smeeth.logic.SessionStore;
import com.cysavo.smeeth.stubserver.StubServer;

import org.json.JSONObject;

/** Test support: API calls as the app makes them, and the login HLAnyLoginActivity makes. */
public final class TestLogin {

    private TestLogin() {
    }

    public interface Call {
        void run(ApiClient.ResponseCallback callback);
    }

    /** One API call; its returnData (fails on an error reply or after 10 s). */
    public static JSONObject call(Call c) throws Exception {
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
        long end = System.currentTimeMillis() + 10_000;
        while (reply[0] == null && reply[1] == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertNotNull("error " + reply[1], reply[0]);
        return new JSONObject(reply[0]).getJSONObject("returnData");
    }

    /**
     * The version check, the SMS code and the phone login; the member's id and token are the
     * session's (SessionStore). Returns the login reply.
     */
    public static JSONObject login(StubServer server, String phone) throws Exception {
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
        return member;
    }
}
