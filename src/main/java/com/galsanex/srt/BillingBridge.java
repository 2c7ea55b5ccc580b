/*
 * Connects native code to the billing manager using product source ids. invoke() converts the
 * source id to a Google Play sku through a fixed table and starts an asynchronous product-details
 * query or purchase flow on the shared static billingManager. It reports the outcome to the native
 * onBillingBridgeCallback as a success flag plus a string array, tagged with the caller's eventId.
 * getPurchase and getAllPurchases read the manager's cached purchases synchronously.
 * billingManager must be assigned before these methods reach it, because it is used without a null
 * check.
 */
package com.galsanex.srt;

import android.util.Pair;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsResult;

import java.util.ArrayList;
import java.util.List;

public class BillingBridge {

    /**
     * This is the shared manager instance, assigned from outside this class. Every lookup and
     * request here goes through it.
     */
    public static BillingManager billingManager;

    /**
     * The table is built once at class load. Lookups return the first matching pair, so if an id
     * or sku appears twice, the earlier pair wins.
     */
    private static final List<Pair<String, String>> sourceId2SkuTable = getIdsMappingTable();

    public static Purchase getPurchase(String sourceId) {
        // An unknown source id maps to the test sku, so the result is null unless a purchase for
        // that sku is cached.
        return billingManager.getPurchase(id2Sku(sourceId));
    }

    public static Purchase[] getAllPurchases() {
        return billingManager.getAllPurchases();
    }

    /**
     * Invoke a method asynchronously in the BillingManager.
     * @param eventId Identifies the request in the native callback
     * @param method Method to call in BillingManager
     * @param id Source id of the product
     */
    public static void invoke(final int eventId, final String method, final String id) {
        // Method names must match exactly. Each branch replies through onBillingBridgeCallback
        // with the same eventId.
        if (method.equals("getProductDetails")) {
            String sku = id2Sku(id);
            billingManager.queryProductDetailsAsync(sku, new ProductDetailsResponseListener() {
                @Override
                public void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult queryProductDetailsResult) {
                    List<ProductDetails> productDetailsList = queryProductDetailsResult.getProductDetailsList();
                    boolean billingFailed = false;
                    // Anything other than exactly one product counts as a failure, even when the
                    // response code is OK. For example, an unknown sku returns an empty list.
                    if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || productDetailsList.size() != 1) {
                        billingFailed = true;
                    }

                    String productDetailsTitle = "";
                    String productDetailsDescription = "";
                    String productDetailsLocalizedPrice = "";
                    // These defaults are only placeholders. On failure the callback sends just the
                    // id and the debug message.
                    double productDetailsPriceMicros = -1.0;
                    String productDetailsCurrency = "";

                    if (!billingFailed) {
                        ProductDetails productDetails = productDetailsList.get(0);
                        productDetailsTitle = productDetails.getTitle();
                        // Double quotes are backslash-escaped, so Say "hi" becomes Say \"hi\". The
                        // title is passed without escaping.
                        productDetailsDescription = productDetails.getDescription().replace("\"", "\\\"");

                        // Products are queried as in-app items, so the price comes from the
                        // one-time purchase offer.
                        ProductDetails.OneTimePurchaseOfferDetails productDetailsOffer = productDetails.getOneTimePurchaseOfferDetails();
                        productDetailsLocalizedPrice = productDetailsOffer.getFormattedPrice();
                        // Micros are converted to whole currency units: 1990000 micros becomes
                        // 1.99, which is sent as the text "1.99".
                        productDetailsPriceMicros = productDetailsOffer.getPriceAmountMicros() / 1000000.0;
                        productDetailsCurrency = productDetailsOffer.getPriceCurrencyCode();
                    }

                    // Success sends six fields: id, title, description, formatted price, numeric
                    // price and currency code. Failure sends two fields: id and the billing debug
                    // message.
                    onBillingBridgeCallback(eventId, !billingFailed, !billingFailed ? new String[] { id, productDetailsTitle, productDetailsDescription, productDetailsLocalizedPrice, String.valueOf(productDetailsPriceMicros), productDetailsCurrency } : new String[] { id, billingResult.getDebugMessage() });
                }
            });

        }
        else if (method.equals("purchaseProduct")) {
            // The manager calls this listener after acknowledging a new purchase, on a non-OK
            // purchase update, or when the sku returns no product details. In each case it passes
            // the purchase it finds cached for the sku, which may be null.
            billingManager.initiatePurchaseFlow(id2Sku(id), new BillingManager.PurchaseFlowResponseListener() {
                @Override
                public void onPurchaseFlowFinished(BillingResult billingResult, Purchase purchase) {
                    String[] results;
                    // Success needs both an OK code and a cached purchase. An OK result without a
                    // purchase falls through to the failure message below.
                    if (purchase != null && billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        String orderId = purchase.getOrderId();
                        String payload = purchase.getOriginalJson();
                        String signature = purchase.getSignature();
                        results = new String[] { id, orderId, payload, signature };
                    }
                    else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                        // An empty second field marks a cancellation. A failure's second field
                        // carries a message instead.
                        results = new String[] { id, "" };
                    }
                    else {
                        // The message combines the readable response text with the raw debug
                        // message, which is appended directly after the final period.
                        results = new String[] { id, "Transaction failed (" + getBillingResponseText(billingResult) + "). If the problem persists contact support with a screenshot of this message error." + billingResult.getDebugMessage() };
                    }
                    // if resultCode is BillingClient.BillingResponseCode.OK, also the purchase should contain a value
                    onBillingBridgeCallback(eventId, billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchase != null, results);
                }
            });

        }
        else {
            // Error: The use of a not configured method. Revise the code or update this switch
            onBillingBridgeCallback(eventId, false, new String[] { "Error: '" + method + "' is not implemented!" });
        }
    }

    ///
    /// Collection of private methods
    ///
    private static String getBillingResponseText(BillingResult billingResult) {
        // Codes not listed fall back to the numeric code as text, so an unlisted 99 yields "99".
        switch (billingResult.getResponseCode()) {
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                return "Billing API version is not supported for the type requested";
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                return "Invalid arguments provided to the API";
            case BillingClient.BillingResponseCode.ERROR:
                return "Fatal error during the API action";
            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                return "Requested feature is not supported by Play Store on the current device";
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                return "Failure to purchase since item is already owned, tap on the restore button";
            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
                return "Failure to consume since item is not owned";
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                return "Requested product is not available for purchase";
            case BillingClient.BillingResponseCode.OK:
                return "Success";
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                return "Play Store service is not connected now - potentially transient state";
            case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
                return "The request has reached the maximum timeout before Google Play responds";
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                return "Network connection is down";
            case BillingClient.BillingResponseCode.USER_CANCELED:
                return "User pressed back or canceled a dialog";
            default:
                return Integer.toString(billingResult.getResponseCode());
        }
    }

    /**
     * Inverse of sku2id, source id to Google Play sku
     * @param id Source id of the product
     * @return Mapped sku if the product exists, otherwise a test product
     */
    private static String id2Sku(final String id) {
        // This is a linear scan with an exact, case-sensitive match on the source id; compareTo
        // returning 0 means equality.
        for (int i = 0; i < sourceId2SkuTable.size(); i++) {
            if (id.compareTo(sourceId2SkuTable.get(i).first) == 0)
                return sourceId2SkuTable.get(i).second;
        }
        // An unmatched id gets a fixed test sku instead of null, so callers always receive a sku
        // they can pass to the store query.
        return "android.test.item_unavailable";
    }

    /**
     * Maps a Google Play sku back to its source id
     * @param sku Sku returned in the purchase
     * @return Null if the product doesn't exists, the id if found
     */
    private static String sku2id(final String sku) {
        // This scans the sku column in the reverse direction and returns the first source id whose
        // sku matches exactly.
        for (int i = 0; i < sourceId2SkuTable.size(); i++) {
            if (sku.compareTo(sourceId2SkuTable.get(i).second) == 0)
                return sourceId2SkuTable.get(i).first;
        }
        return null;
    }

    /**
     * Table to map IDs and skus
     * @return Pairs of source id and sku
     */
    private static List<Pair<String, String>> getIdsMappingTable() {
        // Each pair is (source id, Google Play sku). Adding a product means adding one pair here,
        // and both lookups then see it.
        List<Pair<String, String>> table = new ArrayList<>();
        table.add(new Pair<>("F12016", "com.galsanex.srt.f12016"));
        table.add(new Pair<>("F12017", "com.galsanex.srt.f12017"));
        table.add(new Pair<>("F12018", "com.galsanex.srt.f12018"));
        table.add(new Pair<>("F12019", "com.galsanex.srt.f12019"));
        table.add(new Pair<>("F12020", "com.galsanex.srt.f12020"));
        table.add(new Pair<>("F12021", "com.galsanex.srt.f12021"));
        table.add(new Pair<>("F12022", "com.galsanex.srt.f12022"));
        table.add(new Pair<>("F12023", "com.galsanex.srt.f12023"));
        table.add(new Pair<>("F12024", "com.galsanex.srt.f12024"));
        table.add(new Pair<>("F12025", "com.galsanex.srt.f12025"));
        table.add(new Pair<>("F12026", "com.galsanex.srt.f12026"));
        table.add(new Pair<>("PCARS", "com.galsanex.srt.pcars"));
        table.add(new Pair<>("PCARS2v1", "com.galsanex.srt.pcars2v1"));
        table.add(new Pair<>("AMS2v1", "com.galsanex.srt.ams2v1"));
        table.add(new Pair<>("MOTOGP18", "com.galsanex.srt.motogp18"));
        table.add(new Pair<>("AC", "com.galsanex.srt.ac"));
        table.add(new Pair<>("ACC", "com.galsanex.srt.acc"));
        return table;
    }

    // Native callback receiving the results of invoke()
    private static native void onBillingBridgeCallback(int eventId, boolean success, String[] results);
}
