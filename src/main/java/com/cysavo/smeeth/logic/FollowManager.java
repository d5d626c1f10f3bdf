package com.cysavo.smeeth.logic;

import com.appsflyer.AFInAppEventParameterName;
import com.appsflyer.AFInAppEventType;
import com.appsflyer.AppsFlyerLib;
import com.cysavo.smeeth.base.HLApplication;

import java.util.HashMap;
import java.util.Map;

/**
 * The older screens' analytics helper: follows go to AnalyticsTracker's follow event, purchases
 * to an AppsFlyer purchase event, and the session key sent with a sign-up is the AppsFlyer id
 * (the value the live login sends in the same place).
 */
public class FollowManager {

    private static class InstanceHolder {
        private static final FollowManager instance = new FollowManager();
    }

    public static FollowManager getInstance() {
        return InstanceHolder.instance;
    }

    public void addFollowing(String memberId) {
        AnalyticsTracker.getInstance().trackFollow(memberId);
    }

    public void addFollow(String memberId) {
        addFollowing(memberId);
    }

    /**
     * Nothing is kept here between events (each goes to AppsFlyer as it happens), so a new
     * sign-up starts clean without further work.
     */
    public void reset() {
    }

    public String getSessionKey() {
        return AppsFlyerLib.getInstance().getAppsFlyerUID(HLApplication.getInstance());
    }

    /**
     * Exceptions from the SDK never leave this method, as in AnalyticsTracker.
     */
    public void savePurchase(String sku, String purchaseToken) {
        try {
            Map<String, Object> data = new HashMap<>();
            data.put(AFInAppEventParameterName.CONTENT_ID, sku);
            data.put(AFInAppEventParameterName.RECEIPT_ID, purchaseToken);
            AppsFlyerLib.getInstance().logEvent(HLApplication.getInstance(), AFInAppEventType.PURCHASE, data);
        } catch (Exception e) {
            Logger.logError("savePurchase : " + e.getMessage());
        }
    }
}
