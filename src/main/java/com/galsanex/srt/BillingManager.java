package com.galsanex.srt;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps BillingClient and caches the user's in-app purchases. Only one purchase flow is tracked at
 * a time, through purchaseFlowListener and purchasingProductId.
 */
public class BillingManager implements PurchasesUpdatedListener {
    // Billing client, connection, cached data
    private BillingClient mBillingClient;
    // true if billing service is connected now.
    private boolean mIsServiceConnected;
    /**
     * Filled by handlePurchase. It is cleared only when an inventory query succeeds.
     */
    private final List<Purchase> mPurchases = new ArrayList<>();

    private final Activity mActivity;

    // Used for storing and executing callbacks after purchase
    private PurchaseFlowResponseListener purchaseFlowListener;
    private String purchasingProductId;

    /**
     * Response code of the last setup attempt. It stays -1 until the first onBillingSetupFinished.
     */
    private int mBillingClientResponseCode = BILLING_MANAGER_NOT_INITIALIZED;
    public static final int BILLING_MANAGER_NOT_INITIALIZED = -1;
    /**
     * Order ids of the purchases whose acknowledgement is in progress.
     */
    private final ArrayList<String> pendingPurchasesForAcknowledge = new ArrayList<>();

    private static final String TAG = "BillingManager";

    public BillingManager(Activity activity) {
        Log.d(TAG, "Creating Billing client.");
        mActivity = activity;
        // The client requires pending purchases to be enabled before build(). Only one-time
        // products are enabled here.
        mBillingClient = BillingClient.newBuilder(mActivity)
                .setListener(this)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .build();

        Log.d(TAG, "Starting setup.");

        // Start setup. This is asynchronous and the specified listener will be called
        // once setup completes.
        // It also starts to report all the new purchases through onPurchasesUpdated() callback.
        startServiceConnection(() -> {
            // IAB is fully set up. Now, let's get an inventory of stuff we own.
            Log.d(TAG, "Setup successful. Querying inventory.");
            // Runs only when setup returns OK.
            queryPurchases();
        });
    }

    /**
     * Called by the Google Play Billing Library, and after querying the inventory, with the
     * user's purchases. Successful purchases are handled; any non-OK result finishes a pending
     * purchase flow.
     *
     * @param billingResult Result of the operation
     * @param purchases Purchases to process, may be null
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        int responseCode = billingResult.getResponseCode();
        if ((purchases != null) && (responseCode == BillingClient.BillingResponseCode.OK)) {
            for (Purchase purchase : purchases) {
                handlePurchase(purchase);
            }

        } else if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            Log.i(TAG, "onPurchasesUpdated() - user cancelled the purchase flow - skipping");
        } else {
            Log.w(TAG, "onPurchasesUpdated() got unknown resultCode: " + responseCode);
        }

        // Every non-OK result, including a user cancel, finishes the pending flow right away. On
        // OK the flow is finished later, from the acknowledgement callback in handlePurchase.
        if (responseCode != BillingClient.BillingResponseCode.OK) {
            // Purchase failed, invoke callback
            callOnPurchaseFlowFinished(billingResult);
        }
    }

    /**
     * Calls the '{@link #purchaseFlowListener}' then nullifies it.
     */
    private void callOnPurchaseFlowFinished(final BillingResult billingResult) {
        // No-op when no flow is pending, for example for acknowledgements started by the startup
        // inventory query.
        if (purchaseFlowListener == null || purchasingProductId == null) {
            return;
        }
        // Android id of the item. E.g. com.myapp.mysku
        Purchase purchase = getPurchase(purchasingProductId);

        purchaseFlowListener.onPurchaseFlowFinished(billingResult, purchase);
        // Clearing both fields makes the listener fire at most once per flow.
        purchaseFlowListener = null;
        purchasingProductId = null;
    }

    /**
     * Begin a purchase flow. In the callback onPurchasesUpdated is triggered after the purchase.
     * @param productId Google Play id of the product
     * @param listener A receiver of the purchase result
     */
    public void initiatePurchaseFlow(final String productId, final PurchaseFlowResponseListener listener) {
        executeServiceRequest(() -> {
            Log.d(TAG, "Launching in-app purchase flow.");
            // Stored before the details query so that a failure at any later step reaches this
            // listener. A new flow replaces one that is still pending.
            purchaseFlowListener = listener;
            purchasingProductId = productId;

            queryProductDetailsAsync(productId, (billingResult, queryProductDetailsResult) -> {
                Log.d(TAG, "onSkuDetailsResponse: " + billingResult.getResponseCode() + " 1." + queryProductDetailsResult);

                List<ProductDetails> productDetailsList = queryProductDetailsResult.getProductDetailsList();
                // Unknown product, report the failure instead of launching the flow
                if (productDetailsList.isEmpty()) {
                    callOnPurchaseFlowFinished(billingResult);
                    return;
                }
                // Only one id was requested, so only the first entry is used.
                ProductDetails productDetails = productDetailsList.get(0);

                ImmutableList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList =
                        ImmutableList.of(
                                // retrieve a value for "productDetails" by calling queryProductDetailsAsync()
                                BillingFlowParams.ProductDetailsParams.newBuilder()
                                        .setProductDetails(productDetails)
                                        .build()
                        );

                // The outcome of the launched flow arrives through onPurchasesUpdated.
                BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                        .setProductDetailsParamsList(productDetailsParamsList)
                        .build();
                // Launch the billing flow
                mBillingClient.launchBillingFlow(mActivity, billingFlowParams);
            });
        });
    }

    public Context getContext() {
        return mActivity;
    }

    /**
     * Destroys the instance of the billing client.
     */
    public void destroy() {
        Log.d(TAG, "Destroying the manager.");
        // Only a ready client is ended and nulled. A null client is what onQueryPurchasesFinished
        // treats as destroyed.
        if (mBillingClient != null && mBillingClient.isReady()) {
            mBillingClient.endConnection();
            mBillingClient = null;
        }
    }

    /**
     * Use this instead of the native {@link BillingClient#queryProductDetailsAsync(QueryProductDetailsParams, ProductDetailsResponseListener)} method
     * @param productId Google Play id of the product
     * @param listener A receiver of the product details result
     */
    public void queryProductDetailsAsync(String productId, ProductDetailsResponseListener listener) {
        // Built as a Runnable so it can run later, once executeServiceRequest has had to connect
        // first.
        Runnable queryRequest = () -> {
            ImmutableList<QueryProductDetailsParams.Product> productList = ImmutableList.of(
                    QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(productId) /* The product ID you want to fetch details for.*/
                            .setProductType(BillingClient.ProductType.INAPP) /* The product type for the parent product. */
                            .build());
            QueryProductDetailsParams queryProductDetailsParams =
                    QueryProductDetailsParams.newBuilder()
                            .setProductList(productList)
                            .build();

            mBillingClient.queryProductDetailsAsync(queryProductDetailsParams, listener);
        };

        executeServiceRequest(queryRequest);
    }

    public int getBillingClientResponseCode() {
        return mBillingClientResponseCode;
    }

    /**
     * Acknowledges a purchased {@code purchase} if needed and caches it.
     *
     * @param purchase User's purchase.
     */
    private void handlePurchase(Purchase purchase) {
        Log.d(TAG, "Got a verified purchase: " + purchase);

        int purchaseState = purchase.getPurchaseState();
        if (purchaseState == Purchase.PurchaseState.PURCHASED) {
            /*
              Grant the item to the user, and then acknowledge the purchase
             */
            if (!purchase.isAcknowledged() && !pendingPurchasesForAcknowledge.contains(purchase.getOrderId())) {
                Log.d(TAG, "acknowledgePurchase for: " + purchase.getOrderId());
                pendingPurchasesForAcknowledge.add(purchase.getOrderId());

                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();

                AcknowledgePurchaseResponseListener acknowledgeListener = billingResult -> {
                    Log.d(TAG, "onAcknowledgePurchaseResponse: " + billingResult.getResponseCode() + " for " + purchase.getOrderId());
                    pendingPurchasesForAcknowledge.remove(purchase.getOrderId());
                    callOnPurchaseFlowFinished(billingResult);
                };

                mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgeListener);
            }
            // Cached whether or not an acknowledgement was needed. Purchases in any state other
            // than PURCHASED are never cached.
            mPurchases.add(purchase);
        }
    }

    private void onQueryPurchasesFinished(BillingResult billingResult, List<Purchase> purchases) {
        // Have we been disposed of in the meantime? If so, or bad result code, then quit
        if (mBillingClient == null || billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            Log.w(TAG, "Billing client was null or result code (" + billingResult.getResponseCode()
                    + ") was bad - quitting");
            return;
        }

        Log.d(TAG, "Query inventory was successful.");
        // Cleared before replaying the results, so the cache holds exactly what this query
        // returned. Replaying with OK also acknowledges anything still unacknowledged.
        mPurchases.clear();
        // onPurchasesUpdated normally only thru PurchaseProduct, but it also acknowledges them
        onPurchasesUpdated(billingResult, purchases);
    }

    /**
     * Query for the current purchases.
     */
    public void queryPurchases() {
        executeServiceRequest(() -> {
            QueryPurchasesParams queryParams = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build();
            mBillingClient.queryPurchasesAsync(queryParams, this::onQueryPurchasesFinished);
        });
    }

    /**
     * Seeks a {@link Purchase} with the corresponding {@code productId}
     * @param productId Google Play id of the product
     * @return Purchase of the product, or null if not found
     */
    public Purchase getPurchase(final String productId) {
        // Returns the first cached purchase whose product list contains productId.
        for (Purchase purchase : mPurchases) {
            for (String product : purchase.getProducts())
                if (product.equals(productId))
                    return purchase;
        }
        return null;
    }
    public Purchase[] getAllPurchases() {
        Purchase[] purchases = new Purchase[mPurchases.size()];
        return mPurchases.toArray(purchases);
    }

    /**
     * Start a set-up process which will asynchronously connect to Google Play.
     *
     * @param executeOnSuccess Action to perform when {@link BillingClient} is finished setting up.
     */
    public void startServiceConnection(final Runnable executeOnSuccess) {
        mBillingClient.startConnection(
                new BillingClientStateListener() {
                    @Override
                    public void onBillingSetupFinished(final BillingResult billingResult) {
                        Log.d(TAG, "Setup finished. Response code: " + billingResult.getDebugMessage());

                        // mIsServiceConnected is set only on OK, and executeOnSuccess is dropped
                        // on any other code. The code is stored after the action runs, so during
                        // that action getBillingClientResponseCode still returns the previous
                        // value (-1 on first setup).
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            mIsServiceConnected = true;
                            if (executeOnSuccess != null) {
                                executeOnSuccess.run();
                            }
                        }
                        mBillingClientResponseCode = billingResult.getResponseCode();
                    }

                    @Override
                    public void onBillingServiceDisconnected() {
                        // The next request reconnects through executeServiceRequest.
                        mIsServiceConnected = false;
                    }
                });
    }

    /**
     * Runs a request which may require a BillingClient connection.
     *
     * <p>If the Billing Client is available, the request is executed immediately on the calling thread.
     *
     * <p>Otherwise, the BillingClient connection is started, and the request is executed later.
     */
    private void executeServiceRequest(Runnable runnable) {
        // When not connected, the request becomes the success action of a new connection. If that
        // setup fails, the request never runs and its listener is never called.
        if (mIsServiceConnected) {
            runnable.run();
        } else {
            // If billing service was disconnected, we try to reconnect 1 time.
            startServiceConnection(runnable);
        }
    }

    /**
     * Receives the result of a purchase flow.
     */
    public interface PurchaseFlowResponseListener {
        /**
         * Triggered after the user finishes his purchase
         *
         * @param billingResult Contains success/error information
         * @param purchase Information about the purchase, use {@link Purchase#getPurchaseToken()} to get its token
         */
        void onPurchaseFlowFinished(BillingResult billingResult, Purchase purchase);
    }

}
