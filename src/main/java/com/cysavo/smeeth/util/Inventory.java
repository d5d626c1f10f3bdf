package com.cysavo.smeeth.util;

import java.util.HashMap;
import java.util.Map;

/**
 * The items the account owns and has not consumed yet, by sku.
 */
public class Inventory {

    private final Map<String, IabResult> purchases = new HashMap<>();

    void addPurchase(IabResult purchase) {
        purchases.put(purchase.getSku(), purchase);
    }

    public IabResult findBySku(String sku) {
        return purchases.get(sku);
    }
}
