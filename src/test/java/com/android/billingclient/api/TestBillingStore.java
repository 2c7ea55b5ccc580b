package com.android.billingclient.api;

/** Fills and clears the billing stand-in's store; only tests may set it paid. */
public final class TestBillingStore {
    private TestBillingStore() {
    }

    public static void addProduct(ProductDetails productDetails) {
        synchronized (BillingClient.class) {
            BillingClient.catalogue.add(productDetails);
        }
    }

    public static void addPurchase(Purchase purchase) {
        synchronized (BillingClient.class) {
            BillingClient.owned.add(purchase);
        }
    }

    /** The next purchase flow ends with this purchase, as if it were paid. */
    public static void approveNextFlow(Purchase purchase) {
        synchronized (BillingClient.class) {
            BillingClient.nextFlowPurchase = purchase;
        }
    }

    public static void cancelNextFlow() {
        synchronized (BillingClient.class) {
            BillingClient.nextFlowCanceled = true;
        }
    }

    public static void reset() {
        synchronized (BillingClient.class) {
            BillingClient.catalogue.clear();
            BillingClient.owned.clear();
            BillingClient.nextFlowPurchase = null;
            BillingClient.nextFlowCanceled = false;
        }
    }
}
