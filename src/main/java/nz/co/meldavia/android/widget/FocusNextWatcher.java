package nz.co.meldavia.android.widget;

import android.text.Editable;

/**
 * Moves the focus from the current field to the next. This will be the default scenario.
 */
class FocusNextWatcher extends JSAPinEntryWidget.CustomTextWatcher {

    /**
     * Same as the inherited behaviour: advances focus once the field has a character.
     */
    public void afterTextChanged(Editable s) {

        if (s.length() > 0) {
            focusNext();
        }
    }

}
