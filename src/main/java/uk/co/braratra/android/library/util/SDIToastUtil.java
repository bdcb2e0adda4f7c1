/*
 * Builds toasts taller than the default. The runnable's toast gets 20 dp of extra padding at the
 * top and at the bottom, converted to pixels for the device's density. This padding is added to
 * the view's existing padding rather than replacing it, and the left and right padding stay
 * unchanged.
 */
package uk.co.braratra.android.library.util;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

import nz.co.meldavia.android.runnable.JSAShowToastRunnable;
import nz.co.meldavia.android.util.JSADimensionUtil;

public class SDIToastUtil {

    public static final class SDIShowFatToastDialogRunnable extends JSAShowToastRunnable {

        public SDIShowFatToastDialogRunnable(Context context, CharSequence text, int duration) {
            super(context, text, duration);
        }

        @Override
        protected Toast createToast() {
            Toast toast = super.createToast();
            View toastView = toast.getView();
            int pad = JSADimensionUtil.dipToPixels(20.0F, getContext());

            toastView.setPadding(toastView.getPaddingLeft(), toastView.getPaddingTop() + pad, toastView.getPaddingRight(), toastView.getPaddingBottom() + pad);

            return toast;
        }

    }

}
