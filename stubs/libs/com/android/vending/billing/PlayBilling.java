/*
 * Stand-in for Google Play's in-app billing service (version 3, the service the Play Store app
 * offers as com.android.vending.billing.InAppBillingService), which needs the Play Store app and a
 * Google account. It runs in the app's process with the calls the app's IabHelper makes, and every
 * purchase answers "unpaid": the purchase sheet closes without payment (USER_CANCELED). Only test
 * code can make purchases paid (the payments field is set from the tests' own class in this
 * package); each paid purchase is then reported the way Play tells a seller's server.
 */
package com.android.vending.billing;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public final class PlayBilling {

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    public static final String INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";
    public static final String INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    public static final String INAPP_DATA_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";

    /** Who hears of a paid purchase: the seller's server, told by Play. */
    interface Payments {
        void paid(String sku, String purchaseToken);
    }

    /** Null (the default): nothing gets paid. Set only by test code in this package. */
    static volatile Payments payments;

    private static final PlayBilling instance = new PlayBilling();

    /** Paid and not yet consumed purchases: token → purchase data. */
    private final Map<String, String> owned = new LinkedHashMap<>();

    public static PlayBilling getInstance() {
        return instance;
    }

    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion >= 3 && "inapp".equals(type) ? BILLING_RESPONSE_RESULT_OK
                : BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
    }

    /** What the purchase sheet hands back for one item. */
    public synchronized Bundle buy(String packageName, String sku, String type, String developerPayload) {
        Bundle result = new Bundle();
        Payments p = payments;
        if (p == null) {
            result.putInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_USER_CANCELED);
            return result;
        }
        String token = UUID.randomUUID().toString();
        String data;
        try {
            data = new JSONObject().put("orderId", "GPA." + token.substring(0, 8)).put("packageName", packageName)
                    .put("productId", sku).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                    .put("developerPayload", developerPayload == null ? "" : developerPayload)
                    .put("purchaseToken", token).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        owned.put(token, data);
        p.paid(sku, token);
        result.putInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
        result.putString(INAPP_PURCHASE_DATA, data);
        result.putString(INAPP_DATA_SIGNATURE, "");
        return result;
    }

    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type,
                                            String continuationToken) {
        Bundle result = new Bundle();
        result.putInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
        ArrayList<String> data = new ArrayList<>(owned.values());
        ArrayList<String> signatures = new ArrayList<>();
        for (int i = 0; i < data.size(); i++) {
            signatures.add("");
        }
        result.putStringArrayList(INAPP_PURCHASE_DATA_LIST, data);
        result.putStringArrayList(INAPP_DATA_SIGNATURE_LIST, signatures);
        return result;
    }

    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return owned.remove(purchaseToken) != null ? BILLING_RESPONSE_RESULT_OK
                : BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED;
    }
}
