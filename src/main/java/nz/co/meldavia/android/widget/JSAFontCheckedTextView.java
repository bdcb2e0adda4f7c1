package nz.co.meldavia.android.widget;

import android.support.v7.widget.AppCompatCheckedTextView;

/**
 * Plain subclass with no added code.
 */
public class JSAFontCheckedTextView extends AppCompatCheckedTextView {}
