/*
 * A button whose attribute-taking constructors pass itself, the context and the attributes to
 * JSAFontTextView.loadTypeface after the superclass constructor returns.
 */
package nz.co.meldavia.android.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;

/**
 * Extends the {@link AppCompatButton} to allow the use of a custom font.
 */
public class JSAFontButton extends AppCompatButton {

	/**
	 * No AttributeSet exists here, so the shared typeface step is skipped.
	 */
	public JSAFontButton(Context context) {
		super(context);
	}

	public JSAFontButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		JSAFontTextView.loadTypeface(this, context, attrs);
	}

	public JSAFontButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		JSAFontTextView.loadTypeface(this, context, attrs);
	}

}
