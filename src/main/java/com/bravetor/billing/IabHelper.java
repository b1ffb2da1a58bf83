/*
 * Runs in-app product billing against the store's billing service: startSetup binds the service
 * and sets mSetupDone, which launchPurchaseFlow requires, and every other call relies on mService
 * from that binding. queryInventoryAsync and consumeAsync call the service on a new thread and
 * post the result to the main thread through mHandler. launchPurchaseFlow starts the store's buy
 * screen, and handleActivityResult must then be handed the activity result to finish it.
 * mAsyncOperation lets one operation run at a time: flagStartAsync marks it and flagEndAsync
 * clears it. That clearing also performs any dispose that was requested meanwhile. Each purchase
 * passes verifyPurchase, an RSA signature check against the constructor's key, before it is
 * reported.
 */
package com.bravetor.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

/**
 * Talks to the store's billing service for in-app products: setup, the inventory of owned
 * purchases, the purchase flow and consumption. Every purchase is checked against the public key
 * given to the constructor; one whose signature does not verify is neither owned nor bought.
 * One asynchronous operation runs at a time; listeners are called on the main thread.
 */
public class IabHelper {
    /**
     * Codes the billing service itself returns; they are zero or positive, while this helper's own
     * codes below are negative, so the two sets never overlap.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    /**
     * Helper codes count down from IABHELPER_ERROR_BASE, and getResponseDesc indexes HELPER_DESC
     * by IABHELPER_ERROR_BASE minus the code, so a new code needs the next lower value and a
     * matching HELPER_DESC entry.
     */
    public static final int IABHELPER_ERROR_BASE = -1000;
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;

    // Keys of the service's answers.
    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    public static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    public static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";

    static final String ITEM_TYPE_INAPP = "inapp";
    static final int API_VERSION = 3;
    static final String TAG = "IabHelper";

    /**
     * Indexed directly by the service's response code, from 0 to 8; a code past the end is
     * described as Unknown.
     */
    private static final String[] BILLING_DESC = {"OK", "User canceled", "Service unavailable",
            "Billing unavailable", "Item unavailable", "Developer error", "Error",
            "Item already owned", "Item not owned"};
    /**
     * Entry i describes code IABHELPER_ERROR_BASE - i, so -1003 reads entry 3; the order must
     * follow the constants above.
     */
    private static final String[] HELPER_DESC = {"OK", "Remote exception", "Bad response received",
            "Purchase signature verification failed", "Send intent failed", "User cancelled",
            "Unknown purchase response"};

    Context mContext;
    String mSignatureBase64;
    boolean mDebugLog;
    boolean mSetupDone;
    boolean mDisposeAfterAsync;
    /**
     * Name of the running asynchronous operation, or null when none runs; only flagStartAsync and
     * flagEndAsync change it.
     */
    String mAsyncOperation;
    IInAppBillingService mService;
    ServiceConnection mServiceConn;
    /**
     * Request code and listener of the purchase flow that handleActivityResult is waiting for; a
     * null listener means no flow is waiting.
     */
    int mRequestCode;
    OnIabPurchaseFinishedListener mPurchaseListener;
    /**
     * Bound to the main looper, so results built on worker threads reach listeners on the main
     * thread.
     */
    final Handler mHandler = new Handler(Looper.getMainLooper());

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /**
     * Thrown by flagStartAsync when a second asynchronous operation is started before the first
     * one has ended.
     */
    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    public IabHelper(Context ctx, String base64PublicKey) {
        // The application context is kept, so the helper does not hold an Activity, and it binds
        // and unbinds the service on one context.
        mContext = ctx.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    /**
     * Binds the billing service and asks it whether in-app billing is supported. The listener
     * gets a failure when the service can't be bound or billing isn't supported.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mService = IInAppBillingService.Stub.asInterface(service);
                // Starts as billing unavailable, so a null service interface reports that code
                // instead of calling the service.
                int response = BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
                try {
                    if (mService != null) {
                        response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
                    }
                } catch (RemoteException e) {
                    response = IABHELPER_REMOTE_EXCEPTION;
                }
                // Only an OK answer marks setup as done; a remote exception or any other code
                // leaves launchPurchaseFlow refusing to run.
                mSetupDone = response == BILLING_RESPONSE_RESULT_OK;
                logDebug("Billing setup: " + getResponseDesc(response));
                listener.onIabSetupFinished(new IabResult(response,
                        mSetupDone ? "Setup successful." : "Error checking for billing support."));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Only the service reference is dropped; mSetupDone keeps its value after a
                // disconnect.
                mService = null;
            }
        };
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        // When bindService returns false no connection callback will follow, so the connection is
        // dropped and the failure is reported here at once.
        if (!mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            mServiceConn = null;
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
        }
    }

    /** Asks the service for the owned in-app purchases, off the main thread. */
    public void queryInventoryAsync(final QueryInventoryFinishedListener listener)
            throws IabAsyncInProgressException {
        // Throws before the thread starts when another operation runs, so in that case the
        // listener is never called.
        flagStartAsync("refresh inventory");
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Inventory inventory = new Inventory();
                IabResult result;
                try {
                    int response = queryPurchases(inventory);
                    result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                            ? "Inventory refresh successful." : "Error refreshing inventory.");
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
                } catch (JSONException e) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
                }
                final IabResult finalResult = result;
                // flagEndAsync runs on the main thread before the listener, so the listener may
                // start the next operation, and a dispose requested meanwhile happens first.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        flagEndAsync();
                        listener.onQueryInventoryFinished(finalResult, inventory);
                    }
                });
            }
        }).start();
    }

    /**
     * Fills the inventory with the owned purchases whose signatures verify and returns the
     * service's code. It returns IABHELPER_BAD_RESPONSE when a list is missing, and remote or JSON
     * errors go to the caller.
     */
    int queryPurchases(Inventory inventory) throws RemoteException, JSONException {
        Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, null);
        int response = owned.getInt(RESPONSE_CODE);
        if (response != BILLING_RESPONSE_RESULT_OK) {
            // A code other than OK leaves the inventory empty.
            return response;
        }
        ArrayList<String> data = owned.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
        ArrayList<String> signatures = owned.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
        if (data == null || signatures == null) {
            return IABHELPER_BAD_RESPONSE;
        }
        // The two lists are parallel: signature i belongs to purchase data i.
        for (int i = 0; i < data.size(); i++) {
            if (verifyPurchase(data.get(i), signatures.get(i))) {
                // Inventory keys purchases by sku, so a second purchase of the same sku replaces
                // the first.
                inventory.addPurchase(new Purchase(data.get(i)));
            } else {
                Log.w(TAG, "Purchase signature verification failed, not added: " + data.get(i));
            }
        }
        return BILLING_RESPONSE_RESULT_OK;
    }

    /**
     * Asks the service for a buy intent and starts it; handleActivityResult finishes the purchase.
     * A refused buy intent, or billing that isn't set up, is reported to the listener at once.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData)
            throws IabAsyncInProgressException {
        // Checked before flagStartAsync, so a refusal leaves no operation marked as running.
        if (!mSetupDone) {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing is not set up."), null);
            return;
        }
        // The flag stays set until handleActivityResult ends it; each early exit below clears it
        // itself.
        flagStartAsync("launchPurchaseFlow");
        try {
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku,
                    ITEM_TYPE_INAPP, extraData);
            int response = buyIntentBundle.getInt(RESPONSE_CODE);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                flagEndAsync();
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
            // Stored only once the buy intent is OK, so handleActivityResult takes no result while
            // no flow waits.
            mRequestCode = requestCode;
            mPurchaseListener = listener;
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            flagEndAsync();
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
        } catch (RemoteException e) {
            flagEndAsync();
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION,
                    "Remote exception while starting purchase flow"), null);
        }
    }

    /**
     * Finishes the purchase flow from the store's answer. Returns false when the result is not
     * the purchase flow's.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A result for another request code, or one with no waiting flow, is returned as false and
        // leaves the async flag untouched, for the caller to handle.
        if (requestCode != mRequestCode || mPurchaseListener == null) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // Cleared before the listener runs, so a repeated result with the same request code
        // returns false.
        mPurchaseListener = null;
        flagEndAsync();
        if (data == null) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result"), null);
            return true;
        }
        // A missing RESPONSE_CODE extra counts as OK, so resultCode alone then decides the
        // outcome.
        int response = data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
        String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
        String signature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
        IabResult result;
        Purchase purchase = null;
        // For example, RESULT_OK with code 7 reports code 7, and RESULT_CANCELED reports
        // IABHELPER_USER_CANCELLED whatever the extra says.
        if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
            // Missing data or a failed signature check yields a failure with no Purchase, so an
            // unverified purchase never reaches the listener.
            if (purchaseData == null || !verifyPurchase(purchaseData, signature)) {
                result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed.");
            } else {
                try {
                    purchase = new Purchase(purchaseData);
                    result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
                } catch (JSONException e) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
                }
            }
        } else if (resultCode == Activity.RESULT_OK) {
            result = new IabResult(response, "Problem purchasing item.");
        } else if (resultCode == Activity.RESULT_CANCELED) {
            result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
        } else {
            result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
        }
        listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    /** Consumes an owned purchase, off the main thread. */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener)
            throws IabAsyncInProgressException {
        flagStartAsync("consume");
        new Thread(new Runnable() {
            @Override
            public void run() {
                IabResult result;
                try {
                    // Consumption is by the purchase token read from the signed JSON; the sku is
                    // used only in the result message.
                    int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
                    result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                            ? "Successful consume of sku " + purchase.getSku()
                            : "Error consuming sku " + purchase.getSku());
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming.");
                }
                final IabResult finalResult = result;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Same order as in queryInventoryAsync: the flag is cleared, and any
                        // deferred dispose done, before the listener runs.
                        flagEndAsync();
                        listener.onConsumeFinished(purchase, finalResult);
                    }
                });
            }
        }).start();
    }

    /** Unbinds the service now, or when the running asynchronous operation ends. */
    public void disposeWhenFinished() {
        // While an operation runs, unbinding is deferred; flagEndAsync calls this again once the
        // operation ends.
        if (mAsyncOperation != null) {
            mDisposeAfterAsync = true;
            return;
        }
        // Clearing mSetupDone makes launchPurchaseFlow refuse until startSetup runs again.
        mSetupDone = false;
        if (mServiceConn != null) {
            mContext.unbindService(mServiceConn);
            mServiceConn = null;
        }
        mService = null;
        mPurchaseListener = null;
    }

    /** The text of a billing service response code or of one of this helper's error codes. */
    public static String getResponseDesc(int code) {
        // For example, 3 gives "3:Billing unavailable", and -5 falls through to "-5:Unknown".
        if (code >= 0 && code < BILLING_DESC.length) {
            return code + ":" + BILLING_DESC[code];
        }
        // code <= IABHELPER_ERROR_BASE keeps the index zero or more; -1004 gives index 4,
        // "-1004:Send intent failed", and -1010 is past the end and reads Unknown.
        if (code <= IABHELPER_ERROR_BASE && IABHELPER_ERROR_BASE - code < HELPER_DESC.length) {
            return code + ":" + HELPER_DESC[IABHELPER_ERROR_BASE - code];
        }
        return code + ":Unknown";
    }

    /**
     * Checks the store's signature over the UTF-8 bytes of the purchase JSON with SHA1withRSA and
     * the X.509-encoded key from the constructor, decoded again on each call. A null signature,
     * bad Base64 or a key error gives false rather than an exception.
     */
    boolean verifyPurchase(String purchaseData, String signature) {
        if (signature == null) {
            return false;
        }
        try {
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            verifier.update(purchaseData.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            Log.w(TAG, "Signature check failed: " + e);
            return false;
        }
    }

    void flagStartAsync(String operation) throws IabAsyncInProgressException {
        // Only one operation may be marked; the message names both operations.
        if (mAsyncOperation != null) {
            throw new IabAsyncInProgressException("Can't start async operation (" + operation
                    + ") because another async operation (" + mAsyncOperation + ") is in progress.");
        }
        mAsyncOperation = operation;
        logDebug("Starting async operation: " + operation);
    }

    void flagEndAsync() {
        logDebug("Ending async operation: " + mAsyncOperation);
        mAsyncOperation = null;
        // The flag is reset before disposeWhenFinished runs, because mAsyncOperation is null by
        // then and the dispose happens at once.
        if (mDisposeAfterAsync) {
            mDisposeAfterAsync = false;
            disposeWhenFinished();
        }
    }

    void logDebug(String msg) {
        if (mDebugLog) {
            Log.d(TAG, msg);
        }
    }
}
