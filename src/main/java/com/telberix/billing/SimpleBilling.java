/*
 * Defines the billing contract the app codes against: operations to load and buy one-time products
 * and subscriptions, plus the callbacks and plain data objects that carry the results.
 * Implementations report connection state, errors and completed purchases through BillingListener,
 * while each load call answers through its own OwnedProductsListener.
 */
package com.telberix.billing;

import android.app.Activity;

import java.util.List;

public interface SimpleBilling {
    /**
     * Long-lived callbacks given to the implementation once; the two set…ToSettings methods
     * receive the verified owned products of each load call.
     */
    interface BillingListener {
        void onBillingInitialized();
        void onBillingError(String message);
        void onProductPurchased(List<SimpleBilling.OwnedProduct> ownedProducts);
        void setInAppPurchasesToSettings(Activity activity, List<OwnedProduct> ownedProducts);
        void setSubscriptionPurchasesToSettings(Activity activity, List<OwnedProduct> ownedProducts);
    }

    void loadOwnedPurchases(Activity activity, List<String> productIds, OwnedProductsListener ownedProductsListener);
    void purchase(Activity activity, String productId);

    void loadOwnedSubscriptions(Activity activity, List<String> productIds, OwnedProductsListener ownedProductsListener);
    void subscribe(Activity activity, String productId, String selectedOfferToken);

    /**
     * buyableProducts is null when the product details lookup failed, while the other two lists
     * are then still supplied.
     */
    interface OwnedProductsListener {
        void onOwnedProducts(List<OwnedProduct> ownedProducts, List<String> pendingProductIds, List<BuyableProduct> buyableProducts);
    }

    /**
     * One owned product id together with the order id of the purchase it came from; a purchase
     * covering several ids yields several objects with the same order id.
     */
    class OwnedProduct {
        public String productId;
        public String orderId;

        OwnedProduct(String productId, String orderId) {
            this.productId = productId;
            this.orderId = orderId;
        }
    }

    /**
     * subscription stays null for one-time products and is filled only by the six-argument
     * constructor.
     */
    class BuyableProduct {
        public String productId;
        public String description;
        public String price;
        public Subscription subscription;

        /**
         * Identifies one subscription offer; offerToken is the value to pass to subscribe.
         */
        public static class Subscription {
            public String basePlanId;
            public String offerId;
            public String offerToken;
        }

        BuyableProduct(String productId, String description, String price) {
            this.productId = productId;
            this.description = description;
            this.price = price;
        }

        BuyableProduct(String productId, String description, String price, String basePlanId, String offerId, String offerToken) {
            this.productId = productId;
            this.description = description;
            this.price = price;
            this.subscription = new Subscription();
            this.subscription.basePlanId = basePlanId;
            this.subscription.offerId = offerId;
            this.subscription.offerToken = offerToken;
        }
    }
}
