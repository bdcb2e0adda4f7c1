/*
 * An editable text field whose attribute-taking constructors call JSAFontTextView.loadTypeface
 * with the field, its context and its attributes once the superclass is set up.
 */
package nz.co.meldavia.android.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;

/**
 * Extends the {@link AppCompatEditText} to allow the use of a custom font.
 */
public class JSAFontEditText extends AppCompatEditText {

	/**
	 * Used from code, and without attributes this constructor leaves the typeface to the
	 * superclass.
	 */
	public JSAFontEditText(Context context) {
		super(context);
	}

	public JSAFontEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		JSAFontTextView.loadTypeface(this, context, attrs);
	}

	public JSAFontEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		JSAFontTextView.loadTypeface(this, context, attrs);
	}

}
