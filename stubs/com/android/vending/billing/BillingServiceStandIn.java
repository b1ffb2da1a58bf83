package com.android.vending.billing;

import android.os.Bundle;

import com.bravetor.billing.IabHelper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Stand-in for the store app's billing service (the store is not rebuilt here). It answers as a
 * store where nothing is paid: billing is supported, no purchase is owned and every buy request
 * is refused. Only a test's own call to givePurchase gives it an owned purchase.
 */
public class BillingServiceStandIn extends IInAppBillingService.Stub {
    private final ArrayList<String> purchaseData = new ArrayList<>();
    private final ArrayList<String> signatures = new ArrayList<>();

    public void givePurchase(String data, String signature) {
        purchaseData.add(data);
        signatures.add(signature);
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                               String developerPayload) {
        Bundle answer = new Bundle();
        answer.putInt(IabHelper.RESPONSE_CODE, IabHelper.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE);
        return answer;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle answer = new Bundle();
        answer.putInt(IabHelper.RESPONSE_CODE, IabHelper.BILLING_RESPONSE_RESULT_OK);
        answer.putStringArrayList(IabHelper.RESPONSE_INAPP_PURCHASE_DATA_LIST, new ArrayList<>(purchaseData));
        answer.putStringArrayList(IabHelper.RESPONSE_INAPP_SIGNATURE_LIST, new ArrayList<>(signatures));
        return answer;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        for (int i = 0; i < purchaseData.size(); i++) {
            try {
                if (new JSONObject(purchaseData.get(i)).optString("purchaseToken").equals(purchaseToken)) {
                    purchaseData.remove(i);
                    signatures.remove(i);
                    return IabHelper.BILLING_RESPONSE_RESULT_OK;
                }
            } catch (JSONException e) {
                // not a purchase this stand-in can read: not the one to consume
            }
        }
        return IabHelper.BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED;
    }
}
