/*
 * A radio button that forwards itself, its context and its XML attributes to
 * JSAFontTextView.loadTypeface in each constructor taking an AttributeSet.
 */
package nz.co.meldavia.android.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatRadioButton;
import android.util.AttributeSet;

/**
 * Extends the {@link AppCompatRadioButton} to allow the use of a custom font.
 */
public class JSAFontRadioButton extends AppCompatRadioButton {

	public JSAFontRadioButton(Context context) {
		super(context);
	}

	public JSAFontRadioButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		JSAFontTextView.loadTypeface(this, context, attrs);
	}

	/**
	 * The superclass alone consumes defStyle, and loadTypeface is called with the same arguments
	 * as in the two-argument constructor.
	 */
	public JSAFontRadioButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		JSAFontTextView.loadTypeface(this, context, attrs);
	}

}
