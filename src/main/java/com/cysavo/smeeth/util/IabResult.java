package com.cysavo.smeeth.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One bought item as Play reports it: its sku and the purchase token the server verifies and the
 * consume call uses.
 */
public class IabResult {

    private final String sku;
    private final String token;

    public IabResult(String jsonPurchaseInfo) throws JSONException {
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        sku = o.getString("productId");
        token = o.getString("purchaseToken");
    }

    public String getSku() {
        return sku;
    }

    public String getToken() {
        return token;
    }
}
