/*
 * Hosts the purchase confirmation flow as a dialog fragment, added under the tag "purchase_dialog"
 * when the activity is created. The add-card and voucher dialogs report back to this activity,
 * which forwards each result to the purchase fragment by finding it through that tag. When the
 * fragment is not there, the call is skipped. A completed purchase or a basket error finishes the
 * activity.
 */
package uk.co.braratra.android.library.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.widget.Toast;

import uk.co.braratra.android.library.R;
import uk.co.braratra.android.library.eo.SDICreditCard;
import uk.co.braratra.android.library.ui.core.SDIBaseActivity;
import uk.co.braratra.android.library.ui.fragment.checkout.SDIShopAddNewCardDialogFragment;
import uk.co.braratra.android.library.ui.fragment.checkout.SDIShopApplyVoucherDialogFragment;
import uk.co.braratra.android.library.ui.fragment.checkout.SDIShopPurchaseConfirmationDialogFragment;

public class SDIShopPurchaseConfirmationActivity extends SDIBaseActivity implements SDIShopAddNewCardDialogFragment.FragmentListener, SDIShopApplyVoucherDialogFragment.FragmentListener, SDIShopPurchaseConfirmationDialogFragment.FragmentListener {

    @Deprecated
    public static void startForResult(Fragment fragment, int requestCode) {

        Intent intent = new Intent(fragment.getActivity(), SDIShopPurchaseConfirmationActivity.class);
        fragment.startActivityForResult(intent, requestCode);
    }


    /**
     * Forwards the chosen card to the purchase fragment; if that fragment is not found, the card
     * is dropped.
     */
    public void onCardSelected(SDICreditCard card) {

        // purchase dialog reference
        Fragment purchaseFragment = getSupportFragmentManager().findFragmentByTag("purchase_dialog");
        if (purchaseFragment != null) {
            ((SDIShopPurchaseConfirmationDialogFragment) purchaseFragment).onCardSelected(card);
        }
    }

    /**
     * Two calls reach the purchase fragment in order: first its payment method is cleared, then
     * resetPurchaseDialog tells it the payment was cancelled.
     */
    public void onPaymentCancelled() {

        // purchase dialog reference
        Fragment purchaseFragment = getSupportFragmentManager().findFragmentByTag("purchase_dialog");
        if (purchaseFragment != null) {
            ((SDIShopPurchaseConfirmationDialogFragment) purchaseFragment).onPaymentMethodCleared();
        }
        resetPurchaseDialog();
    }

    @Override
    public void onVoucherDialogCancelled() {
        dismissVoucherDialog();
    }

    /**
     * The voucher dialog stays open with the store's reason, so another code can be tried.
     */
    @Override
    public void onVoucherApplicationFailed(Throwable throwable) {
        Toast.makeText(this, throwable.getMessage(), Toast.LENGTH_LONG).show();
    }

    /**
     * Finds the voucher dialog by the tag that onEnterVoucher shows it under, so the two strings
     * must stay the same.
     */
    private void dismissVoucherDialog() {
        Fragment voucherFragment = getSupportFragmentManager().findFragmentByTag("voucher_dialog");
        if (voucherFragment != null) {
            ((DialogFragment) voucherFragment).dismiss();
        }
    }

    @Override
    public void onBasketPurchased() {
        // Both basket outcomes finish the activity without setting a result here.
        finish();
    }

    @Override
    public void onBasketError() {
        finish();
    }

    @Override
    public void onAddCreditCard() {
        SDIShopAddNewCardDialogFragment.newInstance().show(getSupportFragmentManager(), "new_card_dialog");
    }

    @Override
    public void onEnterVoucher() {

        SDIShopApplyVoucherDialogFragment.newInstance().show(getSupportFragmentManager(), "voucher_dialog");
    }

    @Override
    public void onVoucherApplied() {
        // The voucher dialog is dismissed before the purchase fragment is asked to check out
        // again.
        dismissVoucherDialog();

        // purchase dialog reference
        Fragment purchaseFragment = getSupportFragmentManager().findFragmentByTag("purchase_dialog");
        if (purchaseFragment != null) {
            ((SDIShopPurchaseConfirmationDialogFragment) purchaseFragment).onCheckoutRequested();
        }
    }

    public void resetPurchaseDialog() {

        // purchase dialog reference
        Fragment purchaseFragment = getSupportFragmentManager().findFragmentByTag("purchase_dialog");
        if (purchaseFragment != null) {
            ((SDIShopPurchaseConfirmationDialogFragment) purchaseFragment).onPaymentCancelled();
        }
    }


    //-----------------------------------------------------------------------------------------------------------------------------------------//
    // BASE CLASS IMPLEMENTATION
    //-----------------------------------------------------------------------------------------------------------------------------------------//

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_shop_purchase;
    }


    //-----------------------------------------------------------------------------------------------------------------------------------------//
    // CLASS OVERRIDE(S)
    //-----------------------------------------------------------------------------------------------------------------------------------------//

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // adding fragments
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Added with no container id, so the fragment has no slot in the layout and appears only
        // as its dialog; this runs on every onCreate.
        transaction.add(SDIShopPurchaseConfirmationDialogFragment.newInstance(), "purchase_dialog");
        transaction.commit();
    }

}
