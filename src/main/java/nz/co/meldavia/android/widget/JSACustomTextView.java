package nz.co.meldavia.android.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.view.View;
import android.view.View.MeasureSpec;

import nz.co.meldavia.android.util.JSAMathUtil;
import nz.co.meldavia.android.util.JSAObjectUtil;

/**
 * A text view that can draw its text rotated and aligned.
 * <br><br>
 * It is worth noting that for orientations of 0 and 180 degrees the measured
 * width and height will be at their minimum therefore not allowing the
 * {@link Align} to do much alignment. To exploit the alignment
 * the view should be set to match_parent or whatever size is the most reasonable.
 */
public class JSACustomTextView extends View {

	/**
	 * Null until setText is given a value; onDraw draws nothing while it or textBounds is null.
	 */
	protected String text;
	protected Align textAlign;
	protected float textRotation;
	protected TextPaint paint;
	/**
	 * Filled by onMeasure from the paint, so it stays null until the first measure pass and onDraw
	 * skips drawing until then.
	 */
	protected Rect textBounds;

	private boolean textUnderline;
	/**
	 * Only applied when textUnderline is set; onMeasure then extends textBounds.bottom to at least
	 * this many pixels below the baseline.
	 */
	private int textUnderlineOffset;

	/**
	 * Calculates how far along the free space the text is moved for the given
	 * alignment and angle (0 is the start, 1 is the end).
	 * 
	 * @param textAlign
	 * @param angleInRadians
	 * @param x true for the horizontal factor, false for the vertical one
	 * @return the alignment factor between 0 and 1
	 */
	protected static double getAlignmentFactor(Align textAlign, double angleInRadians, boolean x) {
		// Centering is the same for every angle, so the factor is a constant half of the free
		// space.
		if (textAlign == Paint.Align.CENTER)
			return 0.5;

		double angle = angleInRadians;

		if (!x) {
			// The vertical factor is the horizontal curve shifted by a quarter turn, e.g. an angle
			// of PI/2 becomes 0 and gives factor 0 for LEFT.
			angle = JSAMathUtil.wrap(angle - Math.PI / 2, 0, 2 * Math.PI);
		}

		// RIGHT mirrors LEFT, so it is LEFT's curve shifted by half a turn; at angle 0 this gives
		// factor 1.
		if (textAlign == Paint.Align.RIGHT)
			angle = JSAMathUtil.wrap(angle + Math.PI, 0, 2 * Math.PI);

		// Piecewise curve: 0 within 45 degrees of 0, 1 within 45 degrees of PI, and a linear ramp
		// between, e.g. PI/2 gives (PI/2 - PI/4) / (PI/2) = 0.5.
		if (angle < Math.PI / 4)
			return 0;
		else if (angle < 3 * Math.PI / 4)
			return (angle - Math.PI / 4) / (Math.PI / 2);
		else if (angle < 5 * Math.PI / 4)
			return 1;
		else if (angle < 7 * Math.PI / 4)
			return 1 - (angle - 5 * Math.PI / 4) / (Math.PI / 2);
		else
			return 0;
	}

	/**
	 * This View's constructor can be called from code.
	 * 
	 * @param context
	 */
	public JSACustomTextView(Context context) {

		super(context);

		// Set the default text properties
		textRotation = 0;
		// The view's alignment is separate from the paint's; the paint always draws from the left
		// edge and onDraw moves the origin to align.
		textAlign = Paint.Align.RIGHT;

		// Setup the text paint
		paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		// onDraw positions the text by translating the canvas, which assumes the text starts at
		// the origin.
		paint.setTextAlign(Paint.Align.LEFT);
		paint.setColor(Color.BLACK);
	}

	private int measureWidth(int widthMeasureSpec) {

		// Find the specifications
		int specMode = MeasureSpec.getMode(widthMeasureSpec);
		// Size of the rotated bounding box: width*|cos| + height*|sin|, e.g. a 100x20 text at 90
		// degrees needs 20 pixels plus padding.
		int specSize = MeasureSpec.getSize(widthMeasureSpec);

		// If the width is exact then use the specification
		if (specMode == MeasureSpec.EXACTLY)
			return specSize;

		// Calculate the orientation of the text measurement
		double calculationAngleRad = JSAMathUtil.toRadians(textRotation);

		// Calculate the width and height based on the text size at the current rotation
		int measuredWidth = (int)(textBounds.width() * Math.abs(Math.cos(calculationAngleRad)) + textBounds.height() * Math.abs(Math.sin(calculationAngleRad))) + getPaddingLeft() + getPaddingRight();

		// AT_MOST caps the content size; UNSPECIFIED gets the full content size.
		if (specMode == MeasureSpec.AT_MOST)
			return Math.min(measuredWidth, specSize);

		return measuredWidth;
	}

	private int measureHeight(int heightMeasureSpec) {

		// Find the specifications
		int specMode = MeasureSpec.getMode(heightMeasureSpec);
		// Same rotated box as measureWidth with the roles of width and height swapped.
		int specSize = MeasureSpec.getSize(heightMeasureSpec);

		// If the height is exact then use the specification
		if (specMode == MeasureSpec.EXACTLY)
			return specSize;

		// Calculate the orientation of the text measurement
		double calculationAngleRad = JSAMathUtil.toRadians(textRotation);

		// Calculate the width and height based on the text size at the current rotation
		int measuredHeight = (int)(textBounds.height() * Math.abs(Math.cos(calculationAngleRad)) + textBounds.width() * Math.abs(Math.sin(calculationAngleRad))) + getPaddingTop() + getPaddingBottom();

		if (specMode == MeasureSpec.AT_MOST)
			return Math.min(measuredHeight, specSize);

		return measuredHeight;
	}

	/**
	 * Gets the current text (rotated or otherwise).
	 * 
	 * @return the text
	 */
	public String getText() {
		return text;
	}

	/**
	 * Gets the {@link Align} of this text view (default is {@link Align#RIGHT}).
	 * 
	 * @return the text alignment
	 */
	public Align getTextAlign() {
		return textAlign;
	}

	/**
	 * Get the color of the text.
	 * 
	 * @return the text color
	 */
	public int getTextColor() {
		return paint.getColor();
	}

	/**
	 * Gets the current font.
	 * 
	 * @return the paints typeface
	 */
	public Typeface getTextFont() {
		return paint.getTypeface();
	}

	/**
	 * Gets the rotation of the text (in degrees).
	 * 
	 * @return the amount of degrees the text is rotated
	 * @see #setTextRotation(float)
	 */
	public float getTextRotation() {
		return textRotation;
	}

	/**
	 * Gets the text size.
	 * 
	 * @return the current text size
	 */
	public float getTextSize() {
		return paint.getTextSize();
	}

	/**
	 * Gets the text underline in case the default font does not support it.
	 * 
	 * @return true if the text includes the default underline, false otherwise
	 * @see #setTextUnderline(boolean)
	 */
	public boolean getTextUnderline() {
		return textUnderline;
	}

	/**
	 * Gets the offset (in pixels) for the underline.
	 * 
	 * @return the current text underline offset
	 */
	public int getTextUnderlineOffset() {
		return textUnderlineOffset;
	}

	@Override
	protected void onDraw(Canvas canvas) {

		// Call super
		super.onDraw(canvas);

		// If the text is null then do nothing
		if (text == null || textBounds == null)
			return;

		// Calculate additional offset for padding and centering
		double calculationAngleRad = JSAMathUtil.toRadians(textRotation);
		// Cast to float because they scale pixel offsets on the canvas.
		float sinAngle = (float)Math.sin(calculationAngleRad);
		float cosAngle = (float)Math.cos(calculationAngleRad);

		// To compensate for the negative bottom of the text bounds
		canvas.translate(0, textBounds.height() * cosAngle);

		// Change the origin based on padding
		canvas.translate(getPaddingLeft(), getPaddingTop());

		// And based on orientation to put "bounds" in first quadrant
		if (sinAngle < 0)
			canvas.translate(-sinAngle * textBounds.height(), -sinAngle * textBounds.width());

		// Each negative sine or cosine pushes the rotated text out of the negative quadrant so its
		// box starts at the padded origin.
		if (cosAngle < 0)
			canvas.translate(-cosAngle * textBounds.width(), -cosAngle * textBounds.height());

		// Get the width of bounding rect for text for current orientation
		int boundWidth = (int)(textBounds.width() * Math.abs(cosAngle) + textBounds.height() * Math.abs(sinAngle));

		// Get the padding for the drawing region
		int paddingX = getPaddingLeft() + getPaddingRight();

		// Get the height of bounding rect for text for current orientation
		int boundHeight = (int)(textBounds.width() * Math.abs(sinAngle) + textBounds.height() * Math.abs(cosAngle));

		// Get the padding for the drawing region
		int paddingY = getPaddingTop() + getPaddingBottom();

		// Calculate adjustment values for current orientation
		double adjustX = getAlignmentFactor(textAlign, calculationAngleRad, true);
		// The factors scale the free space left after the rotated box and padding; with no free
		// space the alignment has no effect.
		double adjustY = getAlignmentFactor(textAlign, calculationAngleRad, false);

		// Adjust the origin based on text alignment
		canvas.translate((int)(adjustX * (getWidth() - (boundWidth + paddingX))), (int)(adjustY * (getHeight() - (boundHeight + paddingY))));

		// Now rotate to the correct orientation
		canvas.rotate(textRotation);

		// Now draw text at origin
		canvas.drawText(text, 0, -textBounds.bottom, paint);
	}

	@SuppressLint("DrawAllocation")
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		// textBounds is reused once created; a Rect is made here before the first non-null text
		// is measured into it.
		if (text != null) {
			if (textBounds == null)
				textBounds = new Rect();
			paint.getTextBounds(text, 0, text.length(), textBounds);
		}

		else
			textBounds = new Rect();

		// Makes room below the baseline for the underline so it is not clipped.
		if (textUnderline)
			textBounds.bottom = Math.max(textBounds.bottom, textUnderlineOffset);

		int measuredWidth = measureWidth(widthMeasureSpec);
		int measuredHeight = measureHeight(heightMeasureSpec);
		// Both sizes use the textBounds just computed, so the bounds must be updated first.
		setMeasuredDimension(measuredWidth, measuredHeight);
	}

	/**
	 * Should the paint be anti-alias?
	 * 
	 * @param antiAlias
	 * @see TextPaint#setAntiAlias(boolean)
	 * @see TextPaint#ANTI_ALIAS_FLAG
	 */
	public void setAntiAlias(boolean antiAlias) {
		paint.setAntiAlias(antiAlias);
		this.invalidate();
	}

	/**
	 * Sets the default font.
	 * 
	 * @param style
	 * @see Typeface#defaultFromStyle(int)
	 */
	public void setDefaultTextFont(int style) {
		setTextFont(Typeface.defaultFromStyle(style));
	}

	/**
	 * Set the text for the text view.
	 * 
	 * @param text
	 *            the text
	 */
	public void setText(String text) {

		// Null is ignored, so text cannot be cleared back to null through this setter.
		if (text == null || JSAObjectUtil.isEqual(this.text, text))
			return;

		this.text = text;
		// A new text changes the measured size, so a layout pass is needed as well as a redraw.
		this.requestLayout();
		this.invalidate();
	}

	/**
	 * Sets the alignment of the text view.
	 * 
	 * @param alignment the ordinal of the {@link Align}
	 * @see Align#values()
	 */
	public void setTextAlign(int alignment) {

		// If the mode is wrong then return
		if (alignment < 0 || alignment > 2)
			return;

		// Depends on Align declaring LEFT, CENTER and RIGHT in that order as ordinals 0 to 2.
		setTextAlign(Paint.Align.values()[alignment]);
	}

	/**
	 * Sets the alignment of the text view.
	 * 
	 * @param textAlign
	 * @see #getTextAlign()
	 */
	public void setTextAlign(Paint.Align textAlign) {

		if (textAlign == null || this.textAlign.equals(textAlign))
			return;

		this.textAlign = textAlign;
		// Alignment only moves the text inside the existing size, so no new layout is requested.
		invalidate();
	}

	/**
	 * Sets the color of the drawn text.
	 * 
	 * @param color
	 */
	public void setTextColor(int color) {

		if (paint.getColor() == color)
			return;

		paint.setColor(color);
		invalidate();
	}

	/**
	 * Sets the tye face.
	 * 
	 * @param typeface
	 * @see Typeface#create(Typeface, int)
	 */
	public void setTextFont(Typeface typeface) {

		if (typeface == null)
			return;

		paint.setTypeface(typeface);
		requestLayout();
		invalidate();
	}

	/**
	 * Sets the rotation of the text (in degrees).
	 * 
	 * @param rotationInDegrees
	 */
	public void setTextRotation(float rotationInDegrees) {

		// Wrapped into 0 to 360 so that equal angles compare equal, e.g. -90 becomes 270.
		float newRotation = JSAMathUtil.wrap(rotationInDegrees, 0, 360);

		if (textRotation == newRotation)
			return;

		textRotation = newRotation;
		requestLayout();
		invalidate();
	}

	/**
	 * Sets the size of the drawn text.
	 * 
	 * @param size
	 */
	public void setTextSize(float size) {

		if (paint.getTextSize() == size)
			return;

		paint.setTextSize(size);
		requestLayout();
		invalidate();
	}

	/**
	 * Sets an underline for the text in case the default font does not support it.
	 * 
	 * @param underline
	 * @see #getTextUnderline()
	 * @see #setTextUnderlineOffset(int)
	 */
	public void setTextUnderline(boolean underline) {

		if (this.textUnderline == underline)
			return;

		paint.setUnderlineText(underline);
		this.textUnderline = underline;
		// Only redraws; the extra room for the underline is added in onMeasure.
		invalidate();
	}

	/**
	 * Sets the offset (in pixels) for the underline.
	 * 
	 * @param textUnderlineOffset
	 * @see #getTextUnderlineOffset()
	 * @see #setTextUnderline(boolean)
	 */
	public void setTextUnderlineOffset(int textUnderlineOffset) {

		if (this.textUnderlineOffset == textUnderlineOffset)
			return;

		this.textUnderlineOffset = textUnderlineOffset;
		// Only redraws; the new offset reaches textBounds on the next measure pass.
		invalidate();
	}

}
