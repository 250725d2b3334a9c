/*
 * Wraps the Play Billing client behind SimpleBilling: it connects on construction, reconnects with
 * a growing delay after each disconnect, and offers querying and buying of one-time products and
 * subscriptions. Purchases reach the app by two routes: the client-wide PurchasesUpdatedListener
 * after a billing flow, and the queries run by the two load methods. Both routes pass each
 * PURCHASED purchase through acknowledgement and a signature check before reporting it. Every
 * non-OK BillingResult goes through ckeckBillingResult, which posts its message to
 * BillingListener.onBillingError with runOnUiThread. The four public operations check isReady
 * first, so calls made before onBillingInitialized either report an error or do nothing.
 */
package com.telberix.billing;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.List;

/**
 * One instance owns one BillingClient. The Activity given to the constructor is captured by the
 * purchases listener and the connection callbacks, while each public method posts its results
 * through the Activity passed to that call.
 */
public class GoogleBilling implements SimpleBilling {
    private final BillingClient billingClient;
    private final BillingListener listener;
    /**
     * Base64 public key handed to Security.verifyPurchase on every signature check; if it is null
     * or empty, verifyPurchase returns false, so every purchase is rejected as having an invalid
     * signature.
     */
    private final String LICENSE_KEY;

    /**
     * Static, so it is shared by all instances; it is bound to the main looper, so delayed
     * reconnect attempts run initConnection on the main thread.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static final long RECONNECT_TIMER_START_MILLISECONDS = 1000L;
    /**
     * Upper bound for the reconnect delay, 900000 ms, which is fifteen minutes.
     */
    private static final long RECONNECT_TIMER_MAX_TIME_MILLISECONDS = 900000L;
    /**
     * Per-instance delay before the next reconnect attempt; doubled on each disconnect and reset
     * to the start value after a successful setup.
     */
    private long reconnectMilliseconds = RECONNECT_TIMER_START_MILLISECONDS;

    public GoogleBilling(Activity activity, String LICENSE_KEY, BillingListener listener) {
        this.listener = listener;
        this.LICENSE_KEY = LICENSE_KEY;

        // The listener set here receives the outcome of every billing flow launched by purchase or
        // subscribe. Pending purchases are enabled, and handlePurchase drops them because they are
        // not PURCHASED; the load methods report them as pendingProductIds instead.
        billingClient = BillingClient.newBuilder(activity)
                .setListener(new PurchasesUpdatedListener() {
                    @Override
                    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
                        // A non-OK result, such as USER_CANCELED when the user backs out of the
                        // flow, is reported as an error and the purchase list is ignored.
                        if (ckeckBillingResult(activity, billingResult)) {
                            if (list != null) {
                                for (Purchase purchase : list) {
                                    handlePurchase(activity, purchase);
                                }
                            }
                        }
                    }
                })
                .enablePendingPurchases()
                .build();

        // create the first connection
        initConnection(activity);
    }

    /**
     * Returns early when already connected, so a scheduled retry that fires after a connection was
     * restored does not start a second connection.
     */
    private void initConnection(Activity activity) {
        if (this.billingClient.isReady()) {
            return;
        }

        this.billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
                // A failed setup is reported once, and no retry is scheduled here; only
                // onBillingServiceDisconnected schedules another attempt.
                if (!ckeckBillingResult(activity, result)) {
                    return;
                }

                // Resetting here makes the next disconnect wait 1 s again instead of continuing
                // from the last backed-off delay.
                reconnectMilliseconds = RECONNECT_TIMER_START_MILLISECONDS;
                // Signals the app that the public methods will now pass their isReady check.
                activity.runOnUiThread(listener::onBillingInitialized);
            }

            @Override
            public void onBillingServiceDisconnected() {
                // delay connection start and try to reconnect
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        initConnection(activity);
                    }
                }, reconnectMilliseconds);

                // double the delay, capped at the maximum
                reconnectMilliseconds = Math.min(reconnectMilliseconds * 2, RECONNECT_TIMER_MAX_TIME_MILLISECONDS);
            }
        });
    }

    /**
     * Checks the purchase JSON and signature against LICENSE_KEY; on failure it logs, posts an
     * INVALID_SIGNATURE error to the listener on the UI thread, and returns false so callers skip
     * the purchase.
     */
    private boolean isSignatureValid(Activity activity, Purchase purchase) {
        if (Security.verifyPurchase(purchase.getOriginalJson(), purchase.getSignature(), this.LICENSE_KEY)) {
            return true;
        }
        Log.e("eldatro", "Invalid signature on purchase.");
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                listener.onBillingError(getErrorMessage(activity,
                        BillingResult.newBuilder().setResponseCode(ResponseCode.INVALID_SIGNATURE).build()));
            }
        });
        return false;
    }

    /**
     * Verifies the signature before acknowledging, so a purchase with a bad signature is never
     * acknowledged. The app hears about the purchase only after the acknowledgement result is OK,
     * as one OwnedProduct per product id, all sharing the purchase's order id.
     */
    private void acknowledgePurchase(Activity activity, Purchase purchase) {
        if (!isSignatureValid(activity, purchase)) {
            return;
        }

        AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken())
                .build();
        billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(BillingResult acknowledgeResult) {
                if (!ckeckBillingResult(activity, acknowledgeResult)) {
                    return;
                }

                List<SimpleBilling.OwnedProduct> ownedProducts = new ArrayList<>();
                for (String productId : purchase.getProducts()) {
                    ownedProducts.add(new SimpleBilling.OwnedProduct(productId, purchase.getOrderId()));
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onProductPurchased(ownedProducts);
                    }
                });
            }
        });
    }

    /**
     * Handles a purchase from onPurchasesUpdated. Only PURCHASED purchases are reported; PENDING
     * and any other state are dropped here without a message.
     */
    private void handlePurchase(Activity activity, Purchase purchase) {
        int state = purchase.getPurchaseState();
        if (state != Purchase.PurchaseState.PURCHASED) {
            return;
        }

        // acknowledgePurchase does its own signature check and reporting, so returning here keeps
        // the purchase from being reported twice.
        if (!purchase.isAcknowledged()) {
            // Acknowledge the purchase if it hasn't already been acknowledged
            acknowledgePurchase(activity, purchase);
            return;
        }

        if (!isSignatureValid(activity, purchase)) {
            return;
        }

        // report purchase to user interface
        List<SimpleBilling.OwnedProduct> ownedProducts = new ArrayList<>();
        for (String productId : purchase.getProducts()) {
            ownedProducts.add(new SimpleBilling.OwnedProduct(productId, purchase.getOrderId()));
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                listener.onProductPurchased(ownedProducts);
            }
        });
    }

    /**
     * Queries owned one-time purchases, then looks up details for productIds, and delivers owned,
     * pending and buyable products to ownedProductsListener on the UI thread.
     */
    @Override
    public void loadOwnedPurchases(Activity activity, List<String> productIds, SimpleBilling.OwnedProductsListener ownedProductsListener) {
        // When not connected, neither ownedProductsListener nor onBillingError is called, so the
        // caller gets no callback at all.
        if (!this.billingClient.isReady()) {
            return;
        }

        billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(), new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {

                // Created before the result check so that the failure path can still hand empty
                // lists to the listener.
                List<SimpleBilling.OwnedProduct> ownedProducts = new ArrayList<>();
                List<String> pendingProductIds = new ArrayList<>();

                // On failure the app gets two callbacks: onBillingError from ckeckBillingResult,
                // then onOwnedProducts with empty lists and null buyable products.
                if (!ckeckBillingResult(activity, billingResult)) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ownedProductsListener.onOwnedProducts(ownedProducts, pendingProductIds, null);
                        }
                    });
                    return;
                }

                for (Purchase purchase : purchases) {

                    if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                        // Here you can confirm to the user that they've started the pending
                        // purchase, and to complete it, they should follow instructions that
                        // are given to them. You can also choose to remind the user in the
                        // future to complete the purchase if you detect that it is still
                        // pending.
                        pendingProductIds.addAll(purchase.getProducts());
                        continue;
                    }

                    if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                        // state not supported
                        continue;
                    }

                    // Unacknowledged purchases are left out of ownedProducts in this callback;
                    // they reach the app later through onProductPurchased once the acknowledgement
                    // succeeds.
                    if (!purchase.isAcknowledged()) {
                        // Acknowledge the purchase if it hasn't already been acknowledged
                        acknowledgePurchase(activity, purchase);
                        continue;
                    }

                    // A purchase with a bad signature is skipped here, and isSignatureValid has
                    // already posted an error for it.
                    if (!isSignatureValid(activity, purchase)) {
                        continue;
                    }

                    // report purchase
                    for (String productId : purchase.getProducts()) {
                        ownedProducts.add(new SimpleBilling.OwnedProduct(productId, purchase.getOrderId()));
                    }
                }

                // Called directly from the query callback rather than through runOnUiThread. It
                // gets only acknowledged purchases with valid signatures, and it runs before the
                // details query starts.
                listener.setInAppPurchasesToSettings(activity, ownedProducts);

                // Details are requested for every id passed in, whether owned or not, so the
                // buyable list can include products the user already has.
                List<QueryProductDetailsParams.Product> products = new ArrayList<>();
                for (String productId : productIds) {
                    products.add(QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(productId)
                            .setProductType(BillingClient.ProductType.INAPP)
                            .build());
                }

                QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder().setProductList(products).build();
                billingClient.queryProductDetailsAsync(params, new ProductDetailsResponseListener() {
                    @Override
                    public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
                        // If the details query fails, owned and pending products are still
                        // delivered, but with null in place of the buyable list.
                        if (!ckeckBillingResult(activity, billingResult)) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ownedProductsListener.onOwnedProducts(ownedProducts, pendingProductIds, null);
                                }
                            });
                            return;
                        }

                        // Each one-time product's price is the formatted price of its one-time
                        // purchase offer.
                        List<SimpleBilling.BuyableProduct> buyableProducts = new ArrayList<>();
                        for (ProductDetails productDetails : productDetailsList) {
                            buyableProducts.add(new SimpleBilling.BuyableProduct(productDetails.getProductId(),
                                    productDetails.getDescription(),
                                    productDetails.getOneTimePurchaseOfferDetails().getFormattedPrice()));
                        }
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ownedProductsListener.onOwnedProducts(ownedProducts, pendingProductIds, buyableProducts);
                            }
                        });
                    }
                });

            }
        });
    }

    /**
     * Starts a one-time purchase: it looks up the product's details, then launches the billing
     * flow; the outcome arrives later in onPurchasesUpdated, not here.
     */
    @Override
    public void purchase(Activity activity, String productId) {
        // Unlike the load methods, a call made before the client is ready is reported to the app
        // as BILLING_CLIENT_NOT_READY.
        if (!this.billingClient.isReady()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listener.onBillingError(getErrorMessage(activity,
                            BillingResult.newBuilder().setResponseCode(ResponseCode.BILLING_CLIENT_NOT_READY).build()));
                }
            });
            return;
        }

        List<QueryProductDetailsParams.Product> products = new ArrayList<>();
        products.add(QueryProductDetailsParams.Product.newBuilder()
                .setProductId(productId)
                .setProductType(BillingClient.ProductType.INAPP)
                .build());

        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder().setProductList(products).build();
        billingClient.queryProductDetailsAsync(params, new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
                if (!ckeckBillingResult(activity, billingResult)) {
                    return;
                }

                // A null details list ends the call without any message to the app.
                if (productDetailsList == null) {
                    return;
                }

                List<BillingFlowParams.ProductDetailsParams> productDetailsParams = new ArrayList<>();
                // One params entry is built for every details object returned; with the single id
                // requested, that is normally one entry.
                for (ProductDetails productDetails : productDetailsList) {
                    productDetailsParams.add(BillingFlowParams.ProductDetailsParams.newBuilder()
                            .setProductDetails(productDetails)
                            .build()
                    );
                }

                BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                        .setProductDetailsParamsList(productDetailsParams)
                        .build();

                // This result only tells whether the flow could be shown; a failure such as
                // ITEM_ALREADY_OWNED is passed to ckeckBillingResult and reported as an error.
                BillingResult resultLaunchBilling = billingClient.launchBillingFlow(activity, billingFlowParams);
                ckeckBillingResult(activity, resultLaunchBilling);
            }
        });
    }

    /**
     * Returns true only for OK. Any other code posts onBillingError on the UI thread and returns
     * false, so callers just return or skip the item; for example, USER_CANCELED yields the
     * message "User canceled." unless the result carries its own debug message.
     */
    private boolean ckeckBillingResult(Activity activity, BillingResult billingResult) {
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listener.onBillingError(getErrorMessage(activity, billingResult));
                }
            });
            return false;
        }
        return true;
    }

    /**
     * Returns null for a null or OK result. Otherwise a non-empty debug message from the library
     * wins over the fixed texts, so the local codes map to their own text only when no debug
     * message is set.
     */
    private static String getErrorMessage(Context activity, BillingResult billingResult) {
        if (billingResult == null || billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            return null;
        }

        if (!billingResult.getDebugMessage().isEmpty()) {
            return billingResult.getDebugMessage();
        }

        // Library codes and the two local ResponseCode values share this switch; any code not
        // listed falls through to the generic message.
        switch (billingResult.getResponseCode()) {
            case ResponseCode.INVALID_SIGNATURE:
                return "Invalid signature.";
            case ResponseCode.BILLING_CLIENT_NOT_READY:
                return "Billing client was not yet initialized.";
            case BillingClient.BillingResponseCode.USER_CANCELED:
                return "User canceled.";
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                return "Service unavailable.";
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                return "Billing unavailable.";
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                return "Item unavailable.";
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                return "Developer error.";
            case BillingClient.BillingResponseCode.ERROR:
                return "Error.";
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                return "Item already owned.";
            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
                return "Item not owned.";
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                return "Service disconnected.";
            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                return "Feature not supported.";
            case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
                return "Service timeout.";
        }
        return "Billing encountered an unknown error.";
    }



    /**
     * Mirrors loadOwnedPurchases for the SUBS product type, but stores the result through
     * setSubscriptionPurchasesToSettings and builds buyable entries per subscription offer.
     */
    @Override
    public void loadOwnedSubscriptions(Activity activity, List<String> productIds, OwnedProductsListener ownedProductsListener) {
        // Same silent return as loadOwnedPurchases: when not connected, no callback is made.
        if (!this.billingClient.isReady()) {
            return;
        }

        billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build(), new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {

                List<SimpleBilling.OwnedProduct> ownedProducts = new ArrayList<>();
                List<String> pendingProductIds = new ArrayList<>();

                if (!ckeckBillingResult(activity, billingResult)) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ownedProductsListener.onOwnedProducts(ownedProducts, pendingProductIds, null);
                        }
                    });
                    return;
                }

                for (Purchase purchase : purchases) {
                    if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                        // Here you can confirm to the user that they've started the pending
                        // purchase, and to complete it, they should follow instructions that
                        // are given to them. You can also choose to remind the user in the
                        // future to complete the purchase if you detect that it is still
                        // pending.
                        pendingProductIds.addAll(purchase.getProducts());
                        continue;
                    }

                    if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                        // state not supported
                        continue;
                    }

                    // As with one-time products, an unacknowledged subscription is reported later
                    // through onProductPurchased, not in this list.
                    if (!purchase.isAcknowledged()) {
                        // Acknowledge the purchase if it hasn't already been acknowledged
                        acknowledgePurchase(activity, purchase);
                        continue;
                    }

                    if (!isSignatureValid(activity, purchase)) {
                        continue;
                    }

                    // report purchase
                    for (String productId : purchase.getProducts()) {
                        ownedProducts.add(new SimpleBilling.OwnedProduct(productId, purchase.getOrderId()));
                    }
                }

                // Called directly in the callback and before the details query, with only
                // acknowledged, signature-checked subscriptions.
                listener.setSubscriptionPurchasesToSettings(activity, ownedProducts);

                List<QueryProductDetailsParams.Product> products = new ArrayList<>();
                for (String productId : productIds) {
                    products.add(QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(productId)
                            .setProductType(BillingClient.ProductType.SUBS)
                            .build());
                }

                QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder().setProductList(products).build();
                billingClient.queryProductDetailsAsync(params, new ProductDetailsResponseListener() {
                    @Override
                    public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
                        if (!ckeckBillingResult(activity, billingResult)) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ownedProductsListener.onOwnedProducts(ownedProducts, pendingProductIds, null);
                                }
                            });
                            return;
                        }

                        List<SimpleBilling.BuyableProduct> buyableProducts = new ArrayList<>();
                        for (ProductDetails productDetails : productDetailsList) {
                            // Subscription products yield one BuyableProduct per offer, so one
                            // product id can appear several times, once for the base plan and once
                            // for each offer on it.
                            if (productDetails.getSubscriptionOfferDetails() != null) {
                                for (ProductDetails.SubscriptionOfferDetails subscriptionOfferDetails : productDetails.getSubscriptionOfferDetails()) {
                                    List<ProductDetails.PricingPhase> list = subscriptionOfferDetails.getPricingPhases().getPricingPhaseList();
                                    // Offers with no pricing phases are skipped. The last phase is
                                    // used as the price, so for phases of a free trial followed by
                                    // a monthly charge, the monthly price is shown.
                                    if (!list.isEmpty()) {
                                        // Get the last pricing phase if there exists
                                        buyableProducts.add(new SimpleBilling.BuyableProduct(productDetails.getProductId(),
                                                productDetails.getDescription(),
                                                list.get(list.size() - 1).getFormattedPrice(),
                                                subscriptionOfferDetails.getBasePlanId(),
                                                subscriptionOfferDetails.getOfferId(),
                                                subscriptionOfferDetails.getOfferToken()));
                                    }
                                }
                            } else {
                                // Details without subscription offers fall back to the one-time
                                // offer price, with no subscription data attached.
                                buyableProducts.add(new SimpleBilling.BuyableProduct(productDetails.getProductId(),
                                        productDetails.getDescription(),
                                        productDetails.getOneTimePurchaseOfferDetails().getFormattedPrice()));
                            }
                        }
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ownedProductsListener.onOwnedProducts(ownedProducts, pendingProductIds, buyableProducts);
                            }
                        });
                    }
                });

            }
        });
    }

    /**
     * Starts a subscription purchase for one product, using the offer token the caller picked,
     * normally taken from a BuyableProduct's subscription field.
     */
    @Override
    public void subscribe(Activity activity, String productId, String selectedOfferToken) {
        if (!this.billingClient.isReady()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listener.onBillingError(getErrorMessage(activity,
                            BillingResult.newBuilder().setResponseCode(ResponseCode.BILLING_CLIENT_NOT_READY).build()));
                }
            });
            return;
        }

        List<QueryProductDetailsParams.Product> products = new ArrayList<>();
        products.add(QueryProductDetailsParams.Product.newBuilder()
                .setProductId(productId)
                .setProductType(BillingClient.ProductType.SUBS)
                .build());

        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder().setProductList(products).build();
        billingClient.queryProductDetailsAsync(params, new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
                if (!ckeckBillingResult(activity, billingResult)) {
                    return;
                }

                if (productDetailsList == null) {
                    return;
                }

                List<BillingFlowParams.ProductDetailsParams> productDetailsParams = new ArrayList<>();
                for (ProductDetails productDetails : productDetailsList) {
                    BillingFlowParams.ProductDetailsParams.Builder builder = BillingFlowParams.ProductDetailsParams.newBuilder();
                    builder.setProductDetails(productDetails);

                    // A null selectedOfferToken becomes an empty string, because setOfferToken is
                    // always called here.
                    String offerToken = "";
                    // use the selected offer token, or an empty one if none was given
                    if (selectedOfferToken != null) {
                        offerToken = selectedOfferToken;
                    }
                    // The same token is applied to every details object returned, which with the
                    // single id requested is normally one.
                    builder.setOfferToken(offerToken);

                    productDetailsParams.add(builder.build());
                }

                BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                        .setProductDetailsParamsList(productDetailsParams)
                        .build();

                // As in purchase, only the launch result is checked here; the subscription's
                // outcome arrives in onPurchasesUpdated.
                BillingResult resultLaunchBilling = billingClient.launchBillingFlow(activity, billingFlowParams);
                ckeckBillingResult(activity, resultLaunchBilling);
            }
        });
    }

    /**
     * Local codes placed in BillingResult objects built in this class, so that getErrorMessage can
     * map them to messages alongside the library's own codes.
     */
    private interface ResponseCode {
        int BILLING_CLIENT_NOT_READY = -9943;
        int INVALID_SIGNATURE = -9942;
    }
}
