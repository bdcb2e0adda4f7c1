/*
 * Chooses an item's price label, buy-button text and price colour, and binds them to a shop row's
 * views. The bind methods build on getPriceLabel, getBuyButtonText and getPriceColor. The older
 * bind also fills a separate price text view, and reads the signed-in state from the application's
 * runtime config when the caller does not pass it.
 */
package uk.co.braratra.android.library.util;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import nz.co.meldavia.android.util.JSAResourceUtil;

import uk.co.braratra.android.library.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.ui.helper.SDIPurchasableItem;

public class SDIShopItemRowUtil {
    public static String getPriceLabel(Context context, SDIPurchasableItem purchasableItem) {
        String priceText;

        if (purchasableItem.isFree()) {
            priceText = context.getString(R.string.game_free);
        } else {
            priceText = purchasableItem.getDisplayPrice();
        }

        return priceText;
    }

    /**
     * When signed out, the button names an action: download for a free item and buy otherwise.
     * When signed in, it shows the free label or the item's display price, which is the same text
     * getPriceLabel returns.
     */
    public static String getBuyButtonText(Context context, SDIPurchasableItem purchasableItem, boolean isSignedIn) {
        String buttonText;

        if (!isSignedIn) {
            if (purchasableItem.isFree()) {
                buttonText = context.getString(R.string.character_download);
            } else {
                buttonText = context.getString(R.string.character_buy);
            }
        } else {
            if (purchasableItem.isFree()) {
                buttonText = context.getString(R.string.game_free);
            } else {
                buttonText = purchasableItem.getDisplayPrice();
            }
        }

        return buttonText;
    }

    /**
     * A row that shows an item's price on its buy button.
     */
    public interface PurchasableRowWrapper {
        TextView getBuyButton();
    }

    @Deprecated
    public interface OldPurchasableRowWrapper {
        public Button getBuyButton();

        public TextView getPriceTextView();
    }

    @Deprecated
    public static void bindOldPurchasableRow(Context context, OldPurchasableRowWrapper gameRowWrapper, SDIPurchasableItem purchasableItem) {
        bindOldPurchasableRow(context, gameRowWrapper, purchasableItem, SDIApplication.getRuntimeConfig().isSignedIn());
    }

    @Deprecated
    public static void bindOldPurchasableRow(Context context, OldPurchasableRowWrapper gameRowWrapper, SDIPurchasableItem purchasableItem, boolean isSignedIn) {
        Button buyButton = gameRowWrapper.getBuyButton();

        TextView priceTextView = gameRowWrapper.getPriceTextView();
        priceTextView.setTextColor(getPriceColor(context, purchasableItem));
        priceTextView.setText(getPriceLabel(context, purchasableItem));
        // The price view is hidden only when the item is buyable, the user is signed in and a buy
        // button exists, because the button then shows the price itself. For example, a buyable
        // item while signed out shows both the price view and a "buy" button.
        priceTextView.setVisibility(purchasableItem.isBuyable() && isSignedIn && buyButton != null ? View.GONE : View.VISIBLE);

        if (buyButton != null) {
            buyButton.setText(getBuyButtonText(context, purchasableItem, isSignedIn));
        }

        if (buyButton != null) {
            buyButton.setVisibility(purchasableItem.isBuyable() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Always binds as if signed in, so the button shows the free label or the price. The text is
     * set even for an item that is not buyable, and only the visibility hides it. A null button
     * leaves the row untouched.
     */
    public static void bindPurchasableRow(Context context, PurchasableRowWrapper purchasableRowWrapper, @NonNull SDIPurchasableItem purchasableItem) {
        TextView buyButton = purchasableRowWrapper.getBuyButton();

        if (buyButton != null) {
            buyButton.setText(getBuyButtonText(context, purchasableItem, true));
        }

        if (buyButton != null) {
            buyButton.setVisibility(purchasableItem.isBuyable() ? View.VISIBLE : View.GONE);
        }
    }

    public static int getPriceColor(Context context, SDIPurchasableItem purchasableItem) {
        int attrId;

        // Free is checked before buyable, so a free item always gets the free colour. The chosen
        // theme attribute is resolved to a resource id and then to a colour.
        if (purchasableItem.isFree()) {
            attrId = R.attr.storeLoginScreen_free;
        } else if (purchasableItem.isBuyable()) {
            attrId = R.attr.storeLoginScreen_price;
        } else {
            attrId = R.attr.storeLoginScreen_unavailable;
        }

        int colorResId = JSAResourceUtil.resolveAttribute(context, attrId).resourceId;

        return context.getResources().getColor(colorResId);
    }
}
