// Stand-in for Google Play Billing (not the real library): Play's billing service can't run here.
package com.android.billingclient.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

public final class Purchase {
    private final String orderId;
    private final String purchaseToken;
    private final List<String> products;
    private final int purchaseState;
    private boolean acknowledged;

    /** Only a test's own call makes a purchase: the store holds none otherwise. */
    public Purchase(String orderId, String purchaseToken, List<String> products, int purchaseState, boolean acknowledged) {
        this.orderId = orderId;
        this.purchaseToken = purchaseToken;
        this.products = products;
        this.purchaseState = purchaseState;
        this.acknowledged = acknowledged;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public List<String> getProducts() {
        return products;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public synchronized boolean isAcknowledged() {
        return acknowledged;
    }

    synchronized void acknowledge() {
        acknowledged = true;
    }

    public String getOriginalJson() {
        try {
            // Only these five fields go into the JSON, whereas Play's original JSON also carries
            // fields such as the package name and purchase time.
            return new JSONObject()
                    .put("orderId", orderId)
                    .put("purchaseToken", purchaseToken)
                    .put("productIds", new JSONArray(products))
                    .put("purchaseState", purchaseState)
                    .put("acknowledged", isAcknowledged())
                    .toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Nothing signs here. */
    public String getSignature() {
        return "";
    }

    @Override
    public String toString() {
        return "Purchase. Json: " + getOriginalJson();
    }

    public interface PurchaseState {
        int UNSPECIFIED_STATE = 0;
        int PURCHASED = 1;
        int PENDING = 2;
    }
}
