/*
 * Extends NumberPicker with a switch that lets its value be typed or only scrolled.
 */
package nz.co.meldavia.android.widget.compat;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.NumberPicker;

/**
 * NumberPicker whose value can be kept from being typed in.
 */
public class JSANumberPickerCompat extends NumberPicker {

	public JSANumberPickerCompat(Context context) {
		super(context);
	}

	public JSANumberPickerCompat(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * With soft input off the picker's text field cannot take focus, so no keyboard opens and the
	 * value changes only by scrolling.
	 */
	public void setSoftInputEnabled(boolean softInputEnabled) {
		// FOCUS_BLOCK_DESCENDANTS keeps focus from the inner text field; FOCUS_AFTER_DESCENDANTS
		// lets it take focus again.
		setDescendantFocusability(softInputEnabled ? FOCUS_AFTER_DESCENDANTS : FOCUS_BLOCK_DESCENDANTS);
	}

}
