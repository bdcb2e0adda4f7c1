package nz.co.meldavia.android.widget;

import android.support.v7.widget.AppCompatCheckBox;

/**
 * Extends the {@link AppCompatCheckBox} to allow the use of a custom font.
 */
public class JSAFontCheckBox extends AppCompatCheckBox {}
