/*
 * Tests the billing helper inside a Robolectric app whose bind to the store's component returns an
 * in-process store object. setUp makes a fresh RSA key pair for each test and signs GOOD with it.
 * setUpHelper hands the helper the Base64 public key and runs its setup to completion on the main
 * looper. One test checks that the inventory keeps only a purchase whose signature verifies and
 * that a second async query fails while one runs. The other test drives the purchase flow twice,
 * first with a signature that does not match and then with the real one.
 */
package com.bravetor.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.util.Base64;

import com.android.vending.billing.BillingServiceStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

/** The billing helper's rules: purchases verify against its key; one operation at a time. */
@RunWith(RobolectricTestRunner.class)
public class IabHelperTest {
    /**
     * GOOD is the only data ever signed, so FORGED given with GOOD's signature is a purchase whose
     * signature does not match its data.
     */
    static final String GOOD = "{\"productId\":\"good\",\"purchaseToken\":\"1\"}";
    static final String FORGED = "{\"productId\":\"forged\",\"purchaseToken\":\"2\"}";
    KeyPair keys;
    String goodSignature;
    IabResult result;
    Inventory inventory;

    /** A store that answers buy requests with a buy intent, so that the flow reaches its end. */
    static class PayingStore extends BillingServiceStandIn {
        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
            Bundle answer = new Bundle();
            // The bundle holds nothing but the PendingIntent under the buy-intent key;
            // FLAG_IMMUTABLE is set because recent Android versions reject a PendingIntent that
            // has no mutability flag.
            answer.putParcelable(IabHelper.RESPONSE_BUY_INTENT, PendingIntent.getActivity(
                    RuntimeEnvironment.getApplication(), 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
            return answer;
        }
    }

    @Before
    public void setUp() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        keys = generator.generateKeyPair();
        // The signature is made over the UTF-8 bytes of GOOD and Base64-encoded without line
        // breaks, the same form a store would send with the purchase data.
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(GOOD.getBytes(StandardCharsets.UTF_8));
        goodSignature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
    }

    IabHelper setUpHelper(BillingServiceStandIn store) {
        // Any bindService to this component is answered with the given store.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName("com.android.vending", "InAppBillingService"), store);
        // The key is passed as Base64 of the public key's encoded bytes.
        IabHelper helper = new IabHelper(RuntimeEnvironment.getApplication(),
                Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP));
        helper.startSetup(setup -> result = setup);
        // Setup completes through a service-connection callback on the main looper, so the result
        // field is empty until the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(IabHelper.BILLING_RESPONSE_RESULT_OK, result.getResponse());
        return helper;
    }

    @Test
    public void inventoryHoldsOnlyPurchasesSignedWithTheKeyAndOneOperationRunsAtATime() throws Exception {
        BillingServiceStandIn store = new BillingServiceStandIn();
        store.givePurchase(GOOD, goodSignature);
        store.givePurchase(FORGED, goodSignature);
        IabHelper helper = setUpHelper(store);

        helper.queryInventoryAsync((queried, owned) -> inventory = owned);
        // The first query has started and not yet finished, so a second one must throw.
        assertThrows(IabHelper.IabAsyncInProgressException.class,
                () -> helper.queryInventoryAsync((queried, owned) -> { }));
        // The query runs off the main thread and posts its listener back, so the looper is idled
        // in steps for at most 10 seconds.
        long deadline = System.currentTimeMillis() + 10000;
        while (inventory == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertNotNull(inventory.getPurchase("good"));
        assertNull(inventory.getPurchase("forged"));
        // the operation has ended: the next one may start
        helper.queryInventoryAsync((queried, owned) -> { });
    }

    @Test
    public void purchaseFlowSucceedsOnlyWithAPurchaseSignedWithTheKey() throws Exception {
        IabHelper helper = setUpHelper(new PayingStore());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Purchase[] bought = new Purchase[1];
        // Paired by index: the first signature is not GOOD's and must give VERIFICATION_FAILED,
        // and goodSignature must give OK; a failed flow must also let the next launch proceed.
        String[] signatures = {"c2lnbmF0dXJl", goodSignature};
        int[] responses = {IabHelper.IABHELPER_VERIFICATION_FAILED, IabHelper.BILLING_RESPONSE_RESULT_OK};
        for (int i = 0; i < signatures.length; i++) {
            helper.launchPurchaseFlow(activity, "good", 7, (purchased, info) -> {
                result = purchased;
                bought[0] = info;
            }, "");
            Intent answer = new Intent().putExtra(IabHelper.RESPONSE_INAPP_PURCHASE_DATA, GOOD)
                    .putExtra(IabHelper.RESPONSE_INAPP_SIGNATURE, signatures[i]);
            // Request code 7 matches the one passed to launchPurchaseFlow.
            helper.handleActivityResult(7, Activity.RESULT_OK, answer);
            assertEquals(responses[i], result.getResponse());
        }
        // bought holds the purchase from the second, verified pass.
        assertEquals("good", bought[0].getSku());
    }
}
