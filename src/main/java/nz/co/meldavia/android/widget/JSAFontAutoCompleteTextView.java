package nz.co.meldavia.android.widget;

import android.support.v7.widget.AppCompatAutoCompleteTextView;

/**
 * Extends the {@link AppCompatAutoCompleteTextView} to allow the use of a custom font.
 */
public class JSAFontAutoCompleteTextView extends AppCompatAutoCompleteTextView {}
