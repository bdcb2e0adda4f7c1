package nz.co.meldavia.android.widget;

import android.text.InputFilter;
import android.text.Spanned;

class DigitOnlyFilter implements InputFilter {

    /**
     * Returning "" rejects the edit, and null accepts the source unchanged.
     */
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

        // Match is operating on a single digit edit text, so don't allow more
        // than the original single digit once the current has been replaced
        // Note, doesn't help preventing the second digit if the first is highlighted
        // this is usually acceptable behaviour

        if (dest.length() == 1) {
            // A deletion also replaces with "", so backspace on a filled field still works.
            return "";
        }


        // check to see if original data was already valid
        // i.e. returning something irrelevant or
        // null will leave the original data intact
        // this becomes important when dealing with deletions
        // where you may character zero from start to end which is valid
        while (start < end) {
            // One non-digit rejects the whole inserted span; e.g. pasting "1a" into an empty field
            // inserts nothing.
            if (!Character.isDigit(source.charAt(start++))) {
                return "";
            }
        }

        return null;
    }
}
