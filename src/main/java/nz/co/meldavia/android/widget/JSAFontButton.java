package nz.co.meldavia.android.widget;

import android.support.v7.widget.AppCompatButton;

/**
 * Extends the {@link AppCompatButton} to allow the use of a custom font.
 */
public class JSAFontButton extends AppCompatButton {}
