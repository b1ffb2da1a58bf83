package com.bravetor.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One in-app purchase, read from the JSON the billing service signs.
 */
public class Purchase {
    private final String mSku;
    private final String mToken;

    Purchase(String jsonPurchaseInfo) throws JSONException {
        JSONObject json = new JSONObject(jsonPurchaseInfo);
        mSku = json.optString("productId");
        mToken = json.optString("purchaseToken");
    }

    public String getSku() {
        return mSku;
    }

    String getToken() {
        return mToken;
    }
}
