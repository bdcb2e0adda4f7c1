/*
 * On the last pin field, entered text submits the pin through widget; clearing the field refocuses
 * the previous field.
 */
package nz.co.meldavia.android.widget;

import android.text.Editable;

class FocusAdvanceWatcher extends JSAPinEntryWidget.CustomTextWatcher {
    JSAPinEntryWidget widget;

    public void afterTextChanged(Editable s) {

        if (s.length() > 0) {
            widget.submitPin();
        } else {
            focusPrevious();
        }

    }

}
