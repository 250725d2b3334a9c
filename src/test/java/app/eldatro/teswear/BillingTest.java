package app.eldatro.teswear;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Looper;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import app.eldatro.tesla.Utils;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.telberix.billing.SimpleBilling;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BillingTest extends AppHarness {
    private static final String PREMIUM = Settings.Billing.PRODUCT_PREMIUM_SETTINGS;

    private static Dialog dialog(MainActivity activity, String tag) {
        // show() commits its transaction later; without executing it and idling, the fragment or
        // its dialog is not there yet.
        activity.getFragmentManager().executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idle();
        return ((DialogFragment) activity.getFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    private static Dialog openBuyDialog(MainActivity activity) {
        activity.findViewById(R.id.layout_buy).performClick();
        return dialog(activity, "buy");
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private void addPremiumProduct() {
        BillingClient.addProduct(app, new ProductDetails(PREMIUM, "Premium settings", "4.99 EUR"));
    }

    @Test
    public void startLoadsPurchasesAndResetsThePremiumSettings() {
        // Stored as on, but the start finds no premium purchase, so the setting comes back off.
        Settings.setRefreshOnLaunch(app, true);
        MainActivity activity = launch();
        assertFalse(Settings.isPremium(app));
        assertFalse(Settings.getRefreshOnLaunch(app));
        assertFalse(((Switch) activity.findViewById(R.id.switch_refresh_on_launch)).isChecked());
    }

    @Test
    public void buyDialogShowsThePriceAndBuyingEndsUnpaidWithTheError() {
        addPremiumProduct();
        MainActivity activity = launch();
        Dialog buy = openBuyDialog(activity);
        assertEquals("4.99 EUR", text(buy, R.id.text_price));
        assertEquals(Settings.getCurrentTeaserText(app), text(buy, R.id.teaser_multi));
        assertEquals(View.VISIBLE, buy.findViewById(R.id.layout_button_buy).getVisibility());

        // The test billing client answers a purchase with "Billing unavailable.", shown in the
        // billing_error dialog.
        buy.findViewById(R.id.layout_button_buy).performClick();
        assertEquals("Billing unavailable.", text(dialog(activity, "billing_error"), R.id.textview_alert_message));
        assertFalse(Settings.isPremium(app));
    }

    @Test
    public void pendingPurchaseShowsPendingAndNoBuyButton() {
        addPremiumProduct();
        // A pending purchase is not premium; the teaser says pending and nothing can be bought.
        BillingClient.addPurchase(app, BillingClient.ProductType.INAPP,
                new Purchase(List.of(PREMIUM), "GPA.1", Purchase.PurchaseState.PENDING, false, "{}", "c2ln"));
        Dialog buy = openBuyDialog(launch());
        assertEquals(app.getString(R.string.pending_purchase_title), text(buy, R.id.teaser_multi));
        assertEquals(View.GONE, buy.findViewById(R.id.layout_button_buy).getVisibility());
    }

    @Test
    public void premiumInDemoModeShowsTheOwnedCard() {
        addPremiumProduct();
        // Demo mode counts as premium (FleetApiTest checks isPremium after the demo switch), so
        // the dialog shows the owned card.
        Utils.setDemoMode(app, true);
        Dialog buy = openBuyDialog(launch());
        assertEquals(View.VISIBLE, buy.findViewById(R.id.image_premium_multi).getVisibility());
        assertEquals(View.GONE, buy.findViewById(R.id.image_buy_multi).getVisibility());
        assertEquals(View.GONE, buy.findViewById(R.id.layout_button_buy).getVisibility());
    }

    @Test
    public void purchasesFailTheSignatureCheckAndStayUnacknowledged() {
        // Neither signature verifies against the license key, so neither purchase counts and the
        // unacknowledged one is never acknowledged.
        Purchase acknowledged = new Purchase(List.of(PREMIUM), "GPA.2", Purchase.PurchaseState.PURCHASED, true, "{\"orderId\":\"GPA.2\"}", "c2lnbmF0dXJl");
        Purchase unacknowledged = new Purchase(List.of(PREMIUM), "GPA.3", Purchase.PurchaseState.PURCHASED, false, "{\"orderId\":\"GPA.3\"}", "c2lnbmF0dXJl");
        BillingClient.addPurchase(app, BillingClient.ProductType.INAPP, acknowledged);
        BillingClient.addPurchase(app, BillingClient.ProductType.INAPP, unacknowledged);
        MainActivity activity = launch();
        assertEquals("Invalid signature.", text(dialog(activity, "billing_error"), R.id.textview_alert_message));
        assertFalse(Settings.isPremium(app));
        assertFalse(unacknowledged.isAcknowledged());
    }

    @Test
    public void subscriptionsOfferEachPricedOfferAndSubscribingEndsInTheError() {
        // Three offers: one priced phase, a free phase then a priced one, and no phases at all.
        BillingClient.addProduct(app, new ProductDetails("monthly", "Monthly", List.of(
                new ProductDetails.SubscriptionOfferDetails("base", null, "token-base", List.of(new ProductDetails.PricingPhase("2.99 EUR"))),
                new ProductDetails.SubscriptionOfferDetails("base", "trial", "token-trial",
                        List.of(new ProductDetails.PricingPhase("Free"), new ProductDetails.PricingPhase("1.99 EUR"))),
                new ProductDetails.SubscriptionOfferDetails("base", "none", "token-none", List.of()))));
        MainActivity activity = launch();
        List<SimpleBilling.BuyableProduct> buyable = new ArrayList<>();
        activity.getBilling().loadOwnedSubscriptions(activity, List.of("monthly"), (owned, pending, products) -> buyable.addAll(products));
        shadowOf(Looper.getMainLooper()).idle();
        // The offer without phases is left out, so 3 offers give 2 products. Each price is the
        // offer's last phase: Free then 1.99 EUR gives 1.99 EUR.
        assertEquals(2, buyable.size());
        assertEquals("2.99 EUR", buyable.get(0).price);
        assertEquals("1.99 EUR", buyable.get(1).price);
        assertEquals("token-trial", buyable.get(1).subscription.offerToken);

        activity.getBilling().subscribe(activity, "monthly", buyable.get(1).subscription.offerToken);
        assertEquals("Billing unavailable.", text(dialog(activity, "billing_error"), R.id.textview_alert_message));
    }

    @Test
    public void teaserFollowsTheSeasonOfThisMonth() {
        // Indexed by Calendar.MONTH, where 0 is January: Jan–Feb winter, Mar–May spring, Jun–Aug
        // summer, Sep–Nov autumn, Dec winter.
        int[] seasons = {R.string.teaser_buy_winter, R.string.teaser_buy_winter, R.string.teaser_buy_spring, R.string.teaser_buy_spring,
                R.string.teaser_buy_spring, R.string.teaser_buy_summer, R.string.teaser_buy_summer, R.string.teaser_buy_summer,
                R.string.teaser_buy_autumn, R.string.teaser_buy_autumn, R.string.teaser_buy_autumn, R.string.teaser_buy_winter};
        assertEquals(app.getString(seasons[Calendar.getInstance().get(Calendar.MONTH)]), Settings.getCurrentTeaserText(app));
    }
}
