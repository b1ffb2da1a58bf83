/*
 * Runs the in-app purchase screen, where the button buys the first product and the billing helper
 * reports back through the listener fields. onCreate starts the helper's setup. On success it
 * registers a receiver for purchase-update broadcasts and queries the inventory, and each later
 * broadcast queries again. A finished purchase of either known product is consumed, and the
 * consume callback credits coins and sets the ad flag through core and cash. Each listener returns
 * early once onDestroy has nulled mHelper, and onActivityResult has to forward results to the
 * helper for a purchase flow to complete.
 */
package com.bravetor.melomania.melomania;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import com.android.vending.billing.IInAppBillingService;
import com.bravetor.billing.IabBroadcastReceiver;
import com.bravetor.billing.IabHelper;
import com.bravetor.billing.IabHelper.IabAsyncInProgressException;
import com.bravetor.billing.IabResult;
import com.bravetor.billing.Inventory;
import com.bravetor.billing.Purchase;

public class InApp extends Activity
        implements IabBroadcastReceiver.IabBroadcastListener {

    // The helper object
    IabHelper mHelper;
    // Provides purchase notification while this app is running
    IabBroadcastReceiver mBroadcastReceiver;
    Core core;
    Cash cash;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_in_app);
        // core and cash are built with this activity before setup starts, since the inventory and
        // consume listeners use both.
        core = new Core(this);
        cash = new Cash(this);
        String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
        // The helper is created before the button listener and setup, because both call into it.
        mHelper = new IabHelper(this, base64EncodedPublicKey);
        LinearLayout btn = (LinearLayout) findViewById(R.id.btn_buy_1000);
        btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        buy1000coins();
                    }
                }
        );
        mHelper.enableDebugLogging(true);
        mHelper.startSetup(new
                                           IabHelper.OnIabSetupFinishedListener() {
                                               public void onIabSetupFinished(IabResult result) {
                                                   // On a failed setup only a log line is written: no
                                                   // receiver is registered and no inventory is
                                                   // queried, so mBroadcastReceiver stays null and
                                                   // onDestroy skips unregistering it.
                                                   if (!result.isSuccess()) {
                                                       Log.e("ERROR", result.toString());
                                                   } else {
                                                       // onDestroy may have nulled mHelper while setup was
                                                       // still running.
                                                       if (mHelper != null) {
                                                           // Listen for purchase updates before querying the inventory
                                                           mBroadcastReceiver = new IabBroadcastReceiver(InApp.this);
                                                           IntentFilter broadcastFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
                                                           registerReceiver(mBroadcastReceiver, broadcastFilter);
                                                           try {
                                                               // The helper runs one async operation at a time; if
                                                               // another is running the exception is caught and
                                                               // this query is skipped.
                                                               mHelper.queryInventoryAsync(mGotInventoryListener);
                                                           } catch (IabAsyncInProgressException e) {
                                                               Log.e("ERROR", "Error querying inventory. Another async operation in progress.");
                                                           }
                                                       }
                                                   }
                                               }
                                           });
    }

    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {

            // Have we been disposed of in the meantime? If so, quit.
            if (mHelper == null) return;

            // Is it a failure?
            if (result.isFailure()) {
                Log.e("ERROR", "FAILED!" + result.toString());
                return;
            }
            // For an owned first product the ad flag is set true, then if core already records
            // first_sku the method returns at once, which also skips the second product. Otherwise
            // the ad flag is set back to false, the record is set and 1000 coins are added, so the
            // coins come once per record: a first query adds 1000, a repeat query returns early.
            Purchase first_sku = inventory.getPurchase(SKU_DONATE_1);

            if (first_sku != null) {
                core.set_ad_disable(true);
                if (core.first_sku()) return;
                core.set_ad_disable(false);
                core.set_first_sku(true);
                cash.addCoins(1000);
            }
            // Same pattern for the second product, adding 6000 coins on the first query that finds
            // it without a record.
            Purchase second_sku = inventory.getPurchase(SKU_DONATE_2);

            if (second_sku != null) {
                core.set_ad_disable(true);
                if (core.second_sku()) return;
                core.set_ad_disable(false);
                core.set_second_sku(true);
                cash.addCoins(6000);
            }
        }
    };
    // Called when consumption is complete
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {

            // if we were disposed of in the meantime, quit.
            if (mHelper == null) return;

            // On success the product id picks the credit: 1000 coins for the first product, 6000
            // for the second, and the ad flag is set true in both cases; any other id credits
            // nothing. On failure an alert is shown.
            if (result.isSuccess()) {
                if (purchase.getSku().equals(SKU_DONATE_1)) {
                    cash.addCoins(1000);
                    core.set_ad_disable(true);
                }
                if (purchase.getSku().equals(SKU_DONATE_2)) {
                    cash.addCoins(6000);
                    core.set_ad_disable(true);
                }
            } else {
                complain("Error!" + result);
            }
        }
    };

    /**
     * Passed with the purchase flow so the helper can recognise the returning activity result.
     */
    static final int RC_REQUEST = 10001;

    /**
     * Compared against purchase.getSku() in every listener to pick the credit.
     */
    static final String SKU_DONATE_1 = "com.bravetor.melomania_basic_removeads6000";

    static final String SKU_DONATE_2 = "com.bravetor.melomania_basic_ad_1000";
    IInAppBillingService mService;

    /**
     * Starts the purchase of the first product with an empty developer payload; the result returns
     * through onActivityResult to mPurchaseFinishedListener, and a busy helper produces an alert
     * instead.
     */
    public void buy1000coins() {
        try {
            mHelper.launchPurchaseFlow(this, SKU_DONATE_1, RC_REQUEST,
                    mPurchaseFinishedListener, "");

        } catch (IabAsyncInProgressException e) {
            complain("ERROR");
        }
    }

    static final String TAG = "MelomaniaInApp";

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The receiver exists only if setup succeeded, so it is unregistered only then.
        if (mBroadcastReceiver != null) {
            unregisterReceiver(mBroadcastReceiver);
        }
        if (mHelper != null) {
            // The helper is disposed once its pending operation ends, then nulled so callbacks
            // arriving later return early.
            mHelper.disposeWhenFinished();
            mHelper = null;
        }
    }


    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase info) {
            if (mHelper == null) return;

            // A failed purchase alerts. A successful one for either known product is consumed, so
            // coins are credited in the consume listener and the product can be bought again.
            // Other ids are ignored.
            if (result.isFailure()) {
                complain("ERROR!");
            } else if (info.getSku().equals(SKU_DONATE_1)) {
                try {
                    mHelper.consumeAsync(info, mConsumeFinishedListener);
                } catch (IabAsyncInProgressException e) {
                    complain("ERROR!");
                }
            } else if (info.getSku().equals(SKU_DONATE_2)) {
                try {
                    mHelper.consumeAsync(info, mConsumeFinishedListener);
                } catch (IabAsyncInProgressException e) {
                    complain("ERROR");
                }
            }
        }
    };

    @Override
    public void receivedBroadcast() {
        // Called by the registered receiver on a purchase-update broadcast; it re-runs the
        // inventory query, whose listener credits only products that have no record yet.
        Log.d(TAG, "Received broadcast notification. Querying inventory.");
        try {
            mHelper.queryInventoryAsync(mGotInventoryListener);
        } catch (IabAsyncInProgressException e) {
            Log.e("ERROR", "Error querying inventory. Another async operation in progress.");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Pass on the activity result to the helper for handling
        if (mHelper == null) return;
        // The helper returns false for results that are not its own, and those go to the
        // superclass.
        if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            Log.d(TAG, "onActivityResult handled by IABUtil.");
        }
    }

    /**
     * Logs the message and shows it to the user in an alert.
     */
    void complain(String message) {
        Log.e(TAG, "**** TrivialDrive Error: " + message);
        alert("Error: " + message);
    }

    void alert(String message) {
        AlertDialog.Builder bld = new AlertDialog.Builder(this);
        bld.setMessage(message);
        // A neutral button with a null listener only dismisses the dialog.
        bld.setNeutralButton("OK", null);
        Log.d(TAG, "Showing alert dialog: " + message);
        bld.create().show();
    }
}
