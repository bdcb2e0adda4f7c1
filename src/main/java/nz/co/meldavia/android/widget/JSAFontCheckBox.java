/*
 * A check box that, when built with attributes, hands itself and those attributes to
 * JSAFontTextView.loadTypeface after the superclass has applied them.
 */
package nz.co.meldavia.android.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatCheckBox;
import android.util.AttributeSet;

/**
 * Extends the {@link AppCompatCheckBox} to allow the use of a custom font.
 */
public class JSAFontCheckBox extends AppCompatCheckBox {

	public JSAFontCheckBox(Context context) {
		super(context);
	}

	public JSAFontCheckBox(Context context, AttributeSet attrs) {
		super(context, attrs);
		JSAFontTextView.loadTypeface(this, context, attrs);
	}

	/**
	 * The defStyle argument goes only to the superclass, and loadTypeface sees just attrs.
	 */
	public JSAFontCheckBox(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		JSAFontTextView.loadTypeface(this, context, attrs);
	}

}
