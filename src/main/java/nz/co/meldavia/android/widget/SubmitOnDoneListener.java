/*
 * Submits the pin through widget when the keyboard's Done action fires and consumes the action;
 * any other action is left unhandled.
 */
package nz.co.meldavia.android.widget;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

class SubmitOnDoneListener implements TextView.OnEditorActionListener {
    JSAPinEntryWidget widget;

    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            widget.submitPin();
            return true;
        }
        return false;
    }
}
