/*
 * Holds PaymentAvenue, the payment kind that SDIUiShopUtil reports to analytics after each
 * purchase.
 */
package uk.co.braratra.android.library.util;

/**
 * Shop values shared by the purchase screens and the analytics.
 */
public class SDIShopUtil {

    /** How a basket was paid for. */
    public enum PaymentAvenue {
        PAYPAL,
        SAVED_CARD,
        NEW_CARD,
        VOUCHER,
        /** Nothing to pay. */
        FREE
    }
}
