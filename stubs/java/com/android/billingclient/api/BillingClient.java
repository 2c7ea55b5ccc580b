// Stand-in for Google Play Billing (not the real library): Play's billing service can't run here.
// It answers unpaid: its store holds no product and no purchase, and a purchase flow takes no
// payment, unless a test puts something there through TestBillingStore, which lies among the tests
// alone. Like Play, it answers on the main thread.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class BillingClient {
    // The store: empty unless a test fills it through TestBillingStore.
    static final List<ProductDetails> catalogue = new ArrayList<>();
    static final List<Purchase> owned = new ArrayList<>();
    static Purchase nextFlowPurchase;
    static boolean nextFlowCanceled;

    private final PurchasesUpdatedListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    private static BillingResult result(int responseCode, String debugMessage) {
        return new BillingResult(responseCode, debugMessage);
    }

    public void startConnection(BillingClientStateListener stateListener) {
        ready = true;
        // Setup always succeeds here and isReady becomes true at once, because no service is
        // bound, so onBillingServiceDisconnected is never called in this stub.
        mainHandler.post(() -> stateListener.onBillingSetupFinished(result(BillingResponseCode.OK, "")));
    }

    public boolean isReady() {
        return ready;
    }

    public void endConnection() {
        ready = false;
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        List<Purchase> purchases;
        synchronized (BillingClient.class) {
            purchases = new ArrayList<>(owned);
        }
        // The product type in params is ignored, so every owned purchase comes back, where Play
        // returns only purchases of the requested type.
        mainHandler.post(() -> responseListener.onQueryPurchasesResponse(result(BillingResponseCode.OK, ""), purchases));
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
        List<ProductDetails> found = new ArrayList<>();
        synchronized (BillingClient.class) {
            for (QueryProductDetailsParams.Product product : params.productList)
                for (ProductDetails details : catalogue)
                    if (details.getProductId().equals(product.productId))
                        found.add(details);
        }
        QueryProductDetailsResult queryResult = new QueryProductDetailsResult(found);
        mainHandler.post(() -> responseListener.onProductDetailsResponse(result(BillingResponseCode.OK, ""), queryResult));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        BillingResult outcome;
        List<Purchase> purchases = null;
        synchronized (BillingClient.class) {
            if (nextFlowPurchase != null) {
                owned.add(nextFlowPurchase);
                purchases = Collections.singletonList(nextFlowPurchase);
                outcome = result(BillingResponseCode.OK, "");
            } else if (nextFlowCanceled) {
                outcome = result(BillingResponseCode.USER_CANCELED, "");
            } else {
                outcome = result(BillingResponseCode.BILLING_UNAVAILABLE, "No payment can be taken here.");
            }
            nextFlowPurchase = null;
            nextFlowCanceled = false;
        }
        List<Purchase> updated = purchases;
        mainHandler.post(() -> listener.onPurchasesUpdated(outcome, updated));
        return result(BillingResponseCode.OK, "");
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        BillingResult outcome = result(BillingResponseCode.ITEM_NOT_OWNED, "");
        synchronized (BillingClient.class) {
            // Neither this nor the queries check isReady, while Play answers SERVICE_DISCONNECTED
            // to a client that is not connected.
            for (Purchase purchase : owned)
                if (purchase.getPurchaseToken().equals(params.purchaseToken)) {
                    purchase.acknowledge();
                    outcome = result(BillingResponseCode.OK, "");
                }
        }
        BillingResult answer = outcome;
        mainHandler.post(() -> responseListener.onAcknowledgePurchaseResponse(answer));
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            return this;
        }

        /**
         * build checks nothing in this stub, whereas Play's builder throws if no listener was set
         * or pending purchases were not enabled.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public interface BillingResponseCode {
        int SERVICE_TIMEOUT = -3;
        int FEATURE_NOT_SUPPORTED = -2;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public interface ProductType {
        String INAPP = "inapp";
    }
}
