/*
 * An autocomplete text field whose two attribute-taking constructors pass the view, its context
 * and its XML attributes to JSAFontTextView.loadTypeface once the superclass constructor has run.
 */
package nz.co.meldavia.android.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatAutoCompleteTextView;
import android.util.AttributeSet;

/**
 * Extends the {@link AppCompatAutoCompleteTextView} to allow the use of a custom font.
 */
public class JSAFontAutoCompleteTextView extends AppCompatAutoCompleteTextView {

	/**
	 * Built from code with no attributes, so loadTypeface is never called here and the superclass
	 * typeface stays in use.
	 */
	public JSAFontAutoCompleteTextView(Context context) {
		super(context);
	}

	public JSAFontAutoCompleteTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		JSAFontTextView.loadTypeface(this, context, attrs);
	}

	public JSAFontAutoCompleteTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		JSAFontTextView.loadTypeface(this, context, attrs);
	}

}
