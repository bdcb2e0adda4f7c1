package nz.co.meldavia.android.widget;

import android.support.v7.widget.AppCompatEditText;

/**
 * Extends the {@link AppCompatEditText} to allow the use of a custom font.
 */
public class JSAFontEditText extends AppCompatEditText {}
