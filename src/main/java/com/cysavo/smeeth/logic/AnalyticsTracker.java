/*
 * Sends one AppsFlyer in-app event when the user follows another member; the event carries the
 * signed-in member's id from SessionStore and the followed member's id. Each trackFollow call sets
 * up and starts the SDK first, then logs the event through the application context. Any exception
 * is dropped, so a failed report never reaches the caller. The shared static listener only writes
 * the attribution and conversion callbacks to Logger.
 */
package com.cysavo.smeeth.logic;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.cysavo.smeeth.base.HLApplication;

import java.util.HashMap;
import java.util.Map;

public class AnalyticsTracker {

    /**
     * Holder class: the single instance is created the first time getInstance touches it.
     */
    private static class InstanceHolder {
        private static final AnalyticsTracker instance = new AnalyticsTracker();
    }

    public static AnalyticsTracker getInstance(){
        return InstanceHolder.instance;
    }

    private static AppsFlyerConversionListener attributionListener = new AppsFlyerConversionListener() {
            @Override
            public void onAppOpenAttribution(Map<String, String> deeplinkData) {
                Logger.log("onAppOpenAttribution : " + deeplinkData);
            }

            @Override
            public void onAttributionFailure(String error) {
                Logger.log("onAttributionFailure : " + error);
            }

            @Override
            public void onConversionDataSuccess(Map<String, Object> conversionData) {
                Logger.log("onConversionDataSuccess : " + conversionData.values());
            }

            @Override
            public void onConversionDataFail(String error) {
                Logger.log("onConversionDataFail : " + error);
            }
    };

    public void trackFollow(String memberId) {
        // isTrackingDisabled returns false, so every call goes on to log.
        if(isTrackingDisabled()) return;
        try {
            // Running init before each event means logEvent never runs on an SDK that has not yet
            // been given its app id and key.
            initSdk();

            Map<String, Object> af_data = new HashMap<>();

            // This is null if SessionStore.setMemberId was never called, and the event then
            // carries a null AF_M_ID.
            String af1 = SessionStore.getMemberId();
            String af2 = memberId;

            af_data.put("AF_M_ID", af1);
            af_data.put("AF_MB_ID", af2);

            AppsFlyerLib.getInstance().logEvent(HLApplication.getInstance(), "member_follow2_apk", af_data);

            af_data.clear();
        } catch (Exception e) {
        }
    }

    private boolean isTrackingDisabled() {
        return false;
    }

    private void initSdk() {
        AppsFlyerLib.getInstance().setAppId("YOUR_APP_ID");
        AppsFlyerLib.getInstance().init("YOUR_DEV_KEY", attributionListener, HLApplication.getInstance());
    }
}
