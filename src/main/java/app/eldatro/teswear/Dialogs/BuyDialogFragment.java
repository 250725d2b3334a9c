/*
 * Shows the premium purchase dialog. It first sets the layout from the premium flag stored in
 * Settings. It then asks the billing object held by MainActivity for owned, pending and buyable
 * products, and refines the premium card when that answer arrives. setProductCard picks one of
 * three card states (pending, not yet bought, bought), and getOrderId finds the order identifier
 * for the bought state. The host activity must be a MainActivity, since every billing call casts
 * to it.
 */
package app.eldatro.teswear.Dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import app.eldatro.teswear.MainActivity;
import app.eldatro.teswear.R;
import app.eldatro.teswear.Settings;

import com.telberix.billing.SimpleBilling;

import java.util.List;

public class BuyDialogFragment extends DialogFragment {
    public BuyDialogFragment() {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_buy, null, false);
        View layoutButtonBuy = dialogView.findViewById(R.id.layout_button_buy);
        View layoutProductCardPremium = dialogView.findViewById(R.id.layout_product_card_premium);
        View imageDonePremium = dialogView.findViewById(R.id.image_premium_multi);
        // The stored flag drives all initial visibility: premium shows the done image and label,
        // while non-premium shows the buy image, the teaser and the buy button.
        boolean hasDonePremium = Settings.isPremium(getContext());
        imageDonePremium.setVisibility(hasDonePremium ? View.VISIBLE : View.GONE);
        dialogView.findViewById(R.id.done_multi).setVisibility(imageDonePremium.getVisibility());
        View buyPremium = dialogView.findViewById(R.id.image_buy_multi);
        buyPremium.setVisibility(imageDonePremium.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
        TextView teaserMulti = dialogView.findViewById(R.id.teaser_multi);
        teaserMulti.setText(Settings.getCurrentTeaserText(getContext()));
        teaserMulti.setVisibility(imageDonePremium.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
        layoutButtonBuy.setVisibility(buyPremium.getVisibility());
        layoutButtonBuy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity) getActivity()).getBilling().purchase(getActivity(), Settings.Billing.PRODUCT_PREMIUM_SETTINGS);
                // Both the buy button and, later, the product card start the same premium purchase
                // and then close the dialog.
                dismiss();
            }
        });
        ((MainActivity) getActivity()).getBilling().loadOwnedPurchases(getActivity(), Settings.Billing.getAllProductIds(),
                new SimpleBilling.OwnedProductsListener() {
                    @Override
                    public void onOwnedProducts(List<SimpleBilling.OwnedProduct> ownedProducts, List<String> pendingProductIds, List<SimpleBilling.BuyableProduct> buyableProducts) {
                        // With a null or empty buyable list, the card keeps the state set from
                        // Settings above.
                        if (buyableProducts != null && !buyableProducts.isEmpty()) {
                            for (SimpleBilling.BuyableProduct buyableProduct : buyableProducts) {
                                // Only the premium product id is handled; any other buyable
                                // product is skipped.
                                switch (buyableProduct.productId) {
                                    case Settings.Billing.PRODUCT_PREMIUM_SETTINGS:
                                        setProductCard(ownedProducts, pendingProductIds, buyableProduct,
                                                teaserMulti, layoutProductCardPremium, layoutButtonBuy,
                                                dialogView.findViewById(R.id.text_price), hasDonePremium);
                                        break;
                                }
                            }
                        }
                    }
                });
        return new AlertDialog.Builder(getActivity())
                .setView(dialogView)
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dismiss();
                    }
                })
                .create();
    }

    /**
     * Returns true when the teaser was set to show text (a pending notice or an order id) and
     * false otherwise. The pending check comes first, so a pending premium purchase shows the
     * pending title and hides the buy button even when the stored flag says premium.
     */
    boolean setProductCard(List<SimpleBilling.OwnedProduct> ownedProducts, List<String> pendingProductIds, SimpleBilling.BuyableProduct buyableProduct
            , TextView teaser, View layoutCard, View layoutBuy, TextView priceText, boolean hasDonePremium) {
        if (pendingProductIds.contains(buyableProduct.productId)) {
            teaser.setVisibility(View.VISIBLE);
            teaser.setText(getString(R.string.pending_purchase_title));
            layoutBuy.setVisibility(View.GONE);
            return true;
        } else if (!hasDonePremium) {
            priceText.setText(buyableProduct.price);
            layoutCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((MainActivity) getActivity()).getBilling().purchase(getActivity(), Settings.Billing.PRODUCT_PREMIUM_SETTINGS);
                    dismiss();
                }
            });
            return false;
        } else {
            // Premium: the order id is shown as selectable text so it can be copied; with no
            // matching owned product, or an empty id, the teaser is hidden.
            String orderId = getOrderId(ownedProducts, buyableProduct.productId);
            if(orderId != null && !orderId.isEmpty()) {
                teaser.setVisibility(View.VISIBLE);
                teaser.setTextColor(getContext().getColor(R.color.textSubtitle));
                teaser.setText(orderId);
                teaser.setTextIsSelectable(true);
                return true;
            } else {
                teaser.setVisibility(View.GONE);
                return false;
            }
        }
    }

    /**
     * Returns the order id of the first owned product whose id equals sku, or null when none
     * matches or the list is empty.
     */
    String getOrderId(List<SimpleBilling.OwnedProduct> ownedProducts, String sku) {
        for(SimpleBilling.OwnedProduct p : ownedProducts) {
            if(p.productId.equals(sku))return p.orderId;
        }
        return null;
    }
}
