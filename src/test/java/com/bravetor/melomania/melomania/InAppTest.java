package com.bravetor.melomania.melomania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;

import com.android.vending.billing.BillingServiceStandIn;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The shop sets up billing, reads the inventory and runs the purchase flow. */
public class InAppTest extends AppTest {

    /**
     * Presses the menu's shop button and builds InApp from the intent that press fired, rather
     * than launching the shop directly.
     */
    InApp openShop() {
        MainActivity menu = start(MainActivity.class, null, 0);
        menu.findViewById(R.id.shop).performClick();
        return Robolectric.buildActivity(InApp.class, next(menu)).setup().get();
    }

    /**
     * True only while the most recent alert dialog is still showing; a null result means no dialog
     * was created.
     */
    static boolean errorShown() {
        return ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing();
    }

    @Test
    public void buyingFromTheUnpaidStoreShowsTheErrorAndGrantsNothing() throws Exception {
        BillingServiceStandIn store = new BillingServiceStandIn();
        // owned, but not signed with the app's key: the inventory must not count it
        store.givePurchase("{\"productId\":\"" + InApp.SKU_DONATE_1 + "\",\"purchaseToken\":\"t1\"}", "c2lnbmF0dXJl");
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName("com.android.vending", "InAppBillingService"), store);
        InApp shop = openShop();
        // The inventory refresh runs asynchronously, and waiting for its closing log line ensures
        // first_sku reflects what was read.
        idleUntil(() -> logged("IabHelper", "Ending async operation: refresh inventory"));
        assertTrue(logged("IabHelper", "Billing setup: 0:OK"));
        // The purchase with the unverified signature is not counted, so the first product stays
        // unowned.
        assertFalse(shop.core.first_sku());

        shop.findViewById(R.id.btn_buy_1000).performClick();
        assertTrue(errorShown());
        assertEquals(100, new Cash(shop).getCoinsCount());
    }

    @Test
    public void withNoBillingServiceSetupFailsAndBuyingShowsTheError() throws Exception {
        InApp shop = openShop();
        // With no service bound, setup logs the billing-support error, and buying afterwards still
        // shows the error dialog.
        idleUntil(() -> logged("ERROR", "IabResult: Error checking for billing support."));
        shop.findViewById(R.id.btn_buy_1000).performClick();
        assertTrue(errorShown());
        assertEquals(100, new Cash(shop).getCoinsCount());
    }
}
