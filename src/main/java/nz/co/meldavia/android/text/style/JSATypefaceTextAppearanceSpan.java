/*
 * Builds a TextAppearanceSpan from a context and a style resource, passing both to the platform
 * constructor unchanged.
 */
package nz.co.meldavia.android.text.style;

import android.content.Context;
import android.text.style.TextAppearanceSpan;

/**
 * Styles text with a text appearance style resource, its typeface included.
 */
public class JSATypefaceTextAppearanceSpan extends TextAppearanceSpan {

    public JSATypefaceTextAppearanceSpan(Context context, int appearance) {
        super(context, appearance);
    }
}
