/*
 * A checked text view that passes itself, its context and its XML attributes to
 * JSAFontTextView.loadTypeface from both attribute-taking constructors.
 */
package nz.co.meldavia.android.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatCheckedTextView;
import android.util.AttributeSet;

public class JSAFontCheckedTextView extends AppCompatCheckedTextView {

	public JSAFontCheckedTextView(Context context) {
		super(context);
	}

	public JSAFontCheckedTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Runs after super so the view is fully constructed before loadTypeface receives it.
		JSAFontTextView.loadTypeface(this, context, attrs);
	}

	public JSAFontCheckedTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		JSAFontTextView.loadTypeface(this, context, attrs);
	}

}
