/*
 * Exercises the BillingManager that MainActivity creates at launch, reached through
 * BillingBridge's static field. The billing client's catalogue, owned purchases and next flow
 * outcome are preset through TestBillingStore. Tests that need data fill the store before launch,
 * so setup sees it. They then check the cached purchases, or the result and purchase handed to the
 * flow callback.
 */
package com.galsanex.srt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.TestBillingStore;

import org.junit.Test;

import java.util.Collections;

/** BillingManager as MainActivity creates it, on the billing stand-in. */
public class BillingManagerTest extends AppTest {
    static final String SKU = "com.galsanex.srt.f12019";

    BillingResult flowResult;
    Purchase flowPurchase;

    static Purchase purchase(String orderId, String sku, int state) {
        // The token is derived from the order id, so "GPA.1" gives "token-GPA.1".
        return new Purchase(orderId, "token-" + orderId, Collections.singletonList(sku), state, false);
    }

    void purchaseFlow() {
        BillingBridge.billingManager.initiatePurchaseFlow(SKU, (result, purchase) -> {
            flowResult = result;
            flowPurchase = purchase;
        });
        // Drains the main looper so work posted there by the flow has run before the fields are
        // read.
        idle();
    }

    @Test
    public void inventoryAtSetupCachesPurchasedOnesAndAcknowledgesThem() throws Exception {
        Purchase purchased = purchase("GPA.1", SKU, Purchase.PurchaseState.PURCHASED);
        TestBillingStore.addPurchase(purchased);
        TestBillingStore.addPurchase(purchase("GPA.2", "com.galsanex.srt.ac", Purchase.PurchaseState.PENDING));
        launch(launcherIntent());
        // Only the PURCHASED entry is cached, and by identity. The PENDING one for another product
        // is left out, which leaves one purchase in the array.
        assertSame(purchased, BillingBridge.billingManager.getPurchase(SKU));
        assertTrue(purchased.isAcknowledged());
        assertNull(BillingBridge.billingManager.getPurchase("com.galsanex.srt.ac"));
        assertEquals(1, BillingBridge.billingManager.getAllPurchases().length);
    }

    @Test
    public void flowForAProductNotInTheCatalogueGivesNoPurchase() throws Exception {
        launch(launcherIntent());
        purchaseFlow();
        // A product missing from the catalogue still ends with OK, but with a null purchase rather
        // than an error code.
        assertEquals(BillingClient.BillingResponseCode.OK, flowResult.getResponseCode());
        assertNull(flowPurchase);
    }

    @Test
    public void approvedFlowGivesThePurchaseOnceAcknowledged() throws Exception {
        TestBillingStore.addProduct(new ProductDetails(SKU, "F1 2019", "Unlock", "1,99 €", 1990000, "EUR"));
        Purchase approved = purchase("GPA.3", SKU, Purchase.PurchaseState.PURCHASED);
        TestBillingStore.approveNextFlow(approved);
        launch(launcherIntent());
        purchaseFlow();
        assertEquals(BillingClient.BillingResponseCode.OK, flowResult.getResponseCode());
        assertSame(approved, flowPurchase);
        // The approved purchase is already acknowledged by the time the callback's values are
        // checked.
        assertTrue(approved.isAcknowledged());
    }

    @Test
    public void cancelledFlowReportsUserCanceled() throws Exception {
        TestBillingStore.addProduct(new ProductDetails(SKU, "F1 2019", "Unlock", "1,99 €", 1990000, "EUR"));
        TestBillingStore.cancelNextFlow();
        launch(launcherIntent());
        purchaseFlow();
        // A cancelled flow gives USER_CANCELED and no purchase.
        assertEquals(BillingClient.BillingResponseCode.USER_CANCELED, flowResult.getResponseCode());
        assertNull(flowPurchase);
    }
}
