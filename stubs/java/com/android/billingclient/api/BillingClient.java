// Stand-in for Play Billing's BillingClient (a billing service): it connects and answers unpaid. It holds no purchase
// and no product unless a test's own call adds one, and launchBillingFlow always answers BILLING_UNAVAILABLE.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class BillingClient {
    public static final class ProductType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    public static final class BillingResponseCode {
        public static final int SERVICE_TIMEOUT = -3;
        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    /** What one application's account holds: products to offer and purchases by product type. */
    private static final class Store {
        final List<ProductDetails> products = new ArrayList<>();
        final Map<Purchase, String> purchases = new LinkedHashMap<>();
    }

    private static final Map<Context, Store> stores = new WeakHashMap<>();

    private static synchronized Store store(Context context) {
        return stores.computeIfAbsent(context.getApplicationContext(), c -> new Store());
    }

    /** A test's own call: a product that product queries may return. */
    public static void addProduct(Context context, ProductDetails product) {
        store(context).products.add(product);
    }

    /** A test's own call: a purchase of the given product type held by the account. */
    public static void addPurchase(Context context, String productType, Purchase purchase) {
        store(context).purchases.put(purchase, productType);
    }

    private final Store store;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean ready = false;

    private BillingClient(Context context) {
        store = store(context);
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static final class Builder {
        private final Context context;

        private Builder(Context context) {
            this.context = context;
        }

        /**
         * Drops the listener, unlike the library, so no purchase update is ever delivered.
         */
        public Builder setListener(PurchasesUpdatedListener listener) {
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * Builds with no listener and without pending purchases enabled, unlike the library, which
         * throws IllegalArgumentException then.
         */
        public BillingClient build() {
            return new BillingClient(context);
        }
    }

    private static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Always reports OK on the main looper and never disconnects, unlike the library, whose
     * connection to the Play service can fail or drop.
     */
    public void startConnection(BillingClientStateListener listener) {
        handler.post(() -> {
            ready = true;
            listener.onBillingSetupFinished(result(BillingResponseCode.OK));
        });
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        List<Purchase> purchases = new ArrayList<>();
        for (Map.Entry<Purchase, String> entry : store.purchases.entrySet())
            if (entry.getValue().equals(params.productType)) purchases.add(entry.getKey());
        handler.post(() -> listener.onQueryPurchasesResponse(result(BillingResponseCode.OK), purchases));
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product wanted : params.products)
            for (ProductDetails product : store.products)
                if (product.getProductId().equals(wanted.productId) && product.getProductType().equals(wanted.productType))
                    found.add(product);
        handler.post(() -> listener.onProductDetailsResponse(result(BillingResponseCode.OK), found));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        return result(BillingResponseCode.BILLING_UNAVAILABLE);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        int code = BillingResponseCode.ITEM_NOT_OWNED;
        for (Purchase purchase : store.purchases.keySet()) {
            if (purchase.getPurchaseToken().equals(params.purchaseToken)) {
                purchase.acknowledged = true;
                code = BillingResponseCode.OK;
            }
        }
        int answer = code;
        handler.post(() -> listener.onAcknowledgePurchaseResponse(result(answer)));
    }
}
