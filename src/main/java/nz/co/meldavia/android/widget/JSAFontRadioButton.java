package nz.co.meldavia.android.widget;

import android.support.v7.widget.AppCompatRadioButton;

/**
 * Extends the {@link AppCompatRadioButton} to allow the use of a custom font.
 */
public class JSAFontRadioButton extends AppCompatRadioButton {}
