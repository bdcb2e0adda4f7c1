package nz.co.meldavia.android.widget;

import android.content.Context;
import android.graphics.Paint;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View.MeasureSpec;

/**
 * A text view that sets its text size so that the text fits the width of the
 * view, using a binary search between the minimum and maximum text sizes.
 */
public class JSAFontFitTextView extends AppCompatTextView {
	
	/**
	 * Copy of the view's paint used for trial sizes so that measuring does not change the drawn
	 * text.
	 */
	private Paint workPaint;
	
	/**
	 * The text size in pixels (can be a {@code float} value with a fraction).
	 * 
	 */
	protected float fittedTextSize;
	
	/**
	 * The last measured height. This may be 0 initially and it may change
	 * many times since visibility and layout also causes it to change.
	 * 
	 */
	protected float lastHeight;
	
	/**
	 * The last measured width.
	 * 
	 */
	protected float lastWidth;
	
	/**
	 * The maximum text size--the test must not choose a higher maximum than
	 * this number.
	 * 
	 */
	protected float maxTextSize;
	
	/**
	 * The minimum text size--the test must not choose a smaller
	 * minimum than this number.
	 * 
	 */
	protected float minTextSize;
	
	public JSAFontFitTextView(Context context) {
		super(context);
		initFitting();
	}

	public JSAFontFitTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initFitting();
		JSAFontTextView.loadTypeface(this, context, attrs);
	}

	/**
	 * Fits between 1 px and the text size the view was given.
	 */
	private void initFitting() {
		workPaint = new Paint();
		minTextSize = 1;
		maxTextSize = getTextSize();
	}

	/**
	 * Fits the text to the given width using a binary search algorithm to
	 * arrive at the most optimal answer.
	 * 
	 * @param text
	 * @param width
	 */
	private void fitText(String text, int width) {
		
		// Make sure to sanitize the input parameters
		if(width <= 0 || TextUtils.isEmpty(text))
			return;
		
		// The padding reduces the width available to the text
		int paddingLeft = getPaddingLeft(), paddingRight = getPaddingRight();
		
		// Copies the current typeface and style so the measured widths match the drawn text.
		workPaint.set(getPaint());
		
		// The text will be measured with this font size
		float testTextSize;
		// The search range stays within the min and max sizes set by the constructors.
		float tempMinTextSize = minTextSize;
		float tempMaxTextSize = maxTextSize;
		
		// Perform a binary search when finding the optimal text size
		while ((tempMaxTextSize - tempMinTextSize) > 0.5f) {
			
			// Calculate the new test text size based on the current maximum and minimum
			testTextSize = (tempMinTextSize + tempMaxTextSize) / 2f;
			
			// Apply the test text size to the work paint
			workPaint.setTextSize(testTextSize);
			
			// If the text is too big then move the new test text size into the new maximum
			if(workPaint.measureText(text) >= (width - paddingLeft - paddingRight))
				tempMaxTextSize = testTextSize;
			
			// If the text is not too big then move the new test text size into the new minimum
			else
				tempMinTextSize = testTextSize;
		}
		
		// Takes the lower bound, the largest size known to fit, not the last size tried.
		fittedTextSize = tempMinTextSize;
		
		// Apply the fitted text size in pixels
		setTextSize(TypedValue.COMPLEX_UNIT_PX, tempMinTextSize);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		
		// First the super onMeasure method needs to be called in order that
		// the width and height of the text view are available
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		int newWidth = MeasureSpec.getSize(widthMeasureSpec);
		// The width comes from the spec, but the height from super's measure, which already
		// reflects the current text size.
		int newHeight = getMeasuredHeight();
		
		// If there is a change in height or a change in width then it is time
		// to try and squeeze as much out of this text as possible
		if(newHeight != lastHeight || newWidth != lastWidth) {
			
			// Stored first because setTextSize in fitText asks for another layout, and the stored
			// values stop it fitting again.
			lastHeight = newHeight;
			lastWidth = newWidth;
			
			// Now take the new width and find the optimal text size
			fitText(getText().toString(), newWidth);
		}
		
		// Finally set the dimensions for the layout measuring pass
		setMeasuredDimension(newWidth, newHeight);
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		
		// Refit only when the width changes
		if(w != oldw)
			fitText(getText().toString(), w);
	}
	
	@Override
	protected void onTextChanged(CharSequence text, int start, int before, int after) {
		
		// Completely refit the text using the current width
		fitText(text.toString(), getWidth());
	}
	
}
