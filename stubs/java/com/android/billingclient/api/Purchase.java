// Stand-in for Play Billing's Purchase; its order id serves as the purchase token.
package com.android.billingclient.api;

import java.util.List;

public class Purchase {
    public static final class PurchaseState {
        public static final int UNSPECIFIED_STATE = 0;
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;
    }

    private final List<String> products;
    private final String orderId;
    private final int purchaseState;
    boolean acknowledged;
    private final String originalJson;
    private final String signature;

    public Purchase(List<String> products, String orderId, int purchaseState, boolean acknowledged, String originalJson, String signature) {
        this.products = products;
        this.orderId = orderId;
        this.purchaseState = purchaseState;
        this.acknowledged = acknowledged;
        this.originalJson = originalJson;
        this.signature = signature;
    }

    public List<String> getProducts() {
        return products;
    }

    public String getOrderId() {
        return orderId;
    }

    /**
     * Returns the order id; Play Billing's purchase token is a separate value.
     */
    public String getPurchaseToken() {
        return orderId;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }
}
