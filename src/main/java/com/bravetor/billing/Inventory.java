package com.bravetor.billing;

import java.util.HashMap;
import java.util.Map;

/**
 * The purchases the user owns, by sku, as the billing service reported them.
 */
public class Inventory {
    private final Map<String, Purchase> mPurchaseMap = new HashMap<>();

    /** The owned purchase of this sku, or null when it is not owned. */
    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }

    void addPurchase(Purchase purchase) {
        mPurchaseMap.put(purchase.getSku(), purchase);
    }
}
