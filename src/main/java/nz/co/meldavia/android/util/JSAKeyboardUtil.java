/*
 * Hides or shows the soft keyboard through the input method service, using the activity's focused
 * view as the target.
 */
package nz.co.meldavia.android.util;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

/**
 * Soft keyboard helpers.
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public abstract class JSAKeyboardUtil {

    /** Hides the soft keyboard of the activity's focused view; does nothing without an activity. */
    public static void hideKeyboard(Activity activity) {
        if (activity == null) {
            return;
        }
        View view = activity.getCurrentFocus();
        if (view == null) {
            // With nothing focused, the decor view still supplies the window token that hiding
            // needs.
            view = activity.getWindow().getDecorView();
        }
        InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null) {
            // Flags of 0 hide the keyboard whether it was shown implicitly or explicitly.
            manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /** Shows the soft keyboard for the activity; does nothing without an activity. */
    public static void showKeyboard(Activity activity) {
        if (activity == null) {
            return;
        }
        // Setting the window mode first asks for the keyboard whenever this window gains focus, so
        // it can still appear when no view is focused and the request below is skipped.
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        View view = activity.getCurrentFocus();
        InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (view != null && manager != null) {
            // SHOW_IMPLICIT marks the request as not directly asked for by the user.
            manager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }
}
