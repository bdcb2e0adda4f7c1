package nz.co.meldavia.android.widget;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.text.Layout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import nz.co.meldavia.android.R;
import nz.co.meldavia.android.util.JSALogUtil;

/**
 * TextView subclass that can render a custom embedded font.
 *
 * Also, includes auto shrink functionality that attempts to fit the text inside
 * the bounds of the view.
 *
 * @see JSAFontCache
 */
public class JSAFontTextView extends AppCompatTextView {

    protected TextPaint textPaint = new TextPaint();
    protected Rect textBounds = new Rect();
    /**
     * Unscaled text size in pixels that every fit starts from; it is changed only by the public
     * setTextSize, never by fitting.
     */
    protected float baseTextSize; // no custom text_size configured, so grab it from base TextView
    /**
     * Scale bounds default to 1.0, which means no fitting; readAttributes and the setters keep
     * each min at or above 0.1 and each max at or above its min.
     */
    protected float textScaleMin = 1.0f;
    protected float textScaleMax = 1.0f;
    protected float textSizeScaleMin = 1.0f;
    protected float textSizeScaleMax = 1.0f;
    /**
     * Set by onSizeChanged and cleared by the next onLayout after it refits.
     */
    protected boolean needsResize;

    public JSAFontTextView(Context context) {
        super(context);
        baseTextSize = getTextSize();
    }

    public JSAFontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
        // Read after readAttributes, so the base is the size the styled attributes produced.
        baseTextSize = getTextSize();
    }

    public JSAFontTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs);
        baseTextSize = getTextSize();
    }

    /**
     * @param typefaceName name of an asset to use.
     */
    public JSAFontTextView(Context context, String typefaceName) {
        super(context);
        baseTextSize = getTextSize();
        loadTypeface(context, typefaceName);
    }

    /**
     * Uses a binary search (measures text 10x) to find
     * text scale value that makes the width fit the targetWidth (or close)
     *
     * @param tooSmallScale too small of a text scale
     * @param tooBigScale too big of a text scale
     * @return a text scale that makes the text fit the targetWidth
     */
    protected float findFittingTextSize(int targetWidth, float tooSmallScale, float tooBigScale) {
        // Ten halvings narrow the range 1024 times, e.g. 0.5..1.0 ends within about 0.0005.
        // Returning low keeps the answer on the side measured narrower than the target; if no
        // trial was narrower, tooSmallScale comes back.
        float low = tooSmallScale;
        float high = tooBigScale;
        for (int i = 0; i < 10; i++) {
            float currentScale = (low + high) / 2;

            // Every trial measures at baseTextSize, whatever size is currently applied.
            int measuredWidth = measureTextWidth(baseTextSize, currentScale);

            if (measuredWidth == targetWidth) {
                return currentScale;
            } else if (measuredWidth < targetWidth) {
                low = currentScale;
            } else {
                high = currentScale;
            }
        }

        return low;
    }

    /**
     * Binary search for a text size that makes the text fit the target width
     */
    protected float findTextSizeForWidth(int targetWidth, float tooSmallTextSize, float tooBigTextSize) {
        // Same search as findFittingTextSize, but over text size at the view's current horizontal
        // scale.
        float low = tooSmallTextSize;
        float high = tooBigTextSize;
        for (int i = 0; i < 10; i++) {
            float currentSize = (low + high) / 2;

            int measuredWidth = measureTextWidth(currentSize, getTextScaleX());

            if (measuredWidth == targetWidth) {
                return currentSize;
            } else if (measuredWidth < targetWidth) {
                low = currentSize;
            } else {
                high = currentSize;
            }
        }

        return low;
    }

    /**
     * Measures on a copy so trial sizes and scales never touch the paint the view draws with; the
     * width is truncated to whole pixels.
     */
    protected int measureTextWidth(float textSize, float textScale) {
        // copy existing paint
        TextPaint testPaint = new TextPaint(getPaint());

        // modify the size and scale
        testPaint.setTextSize(textSize);
        testPaint.setTextScaleX(textScale);

        // calculate desired width using this special method
        return (int)Layout.getDesiredWidth(getText(), testPaint);
    }

    /**
     * Adjusts the text scale and size so the text fits the given width.
     */
    protected void fitTextToBounds(int targetWidth, int targetHeight) {
        // Covers calls made before the first layout, when getWidth and getHeight are still 0.
        if ((getText() == null) || (getText().length() == 0) || targetHeight <= 0 || targetWidth <= 0) {
            // nothing to measure
            return;
        }

        float minTextSize = baseTextSize * textSizeScaleMin;
        float maxTextSize = baseTextSize * textSizeScaleMax;

        // degenerate case (no scaling configured at all)
        if (textScaleMin == textScaleMax) {
            // The text size range is not applied on this path; the size goes back to baseTextSize.
            setTextScaleX(textScaleMin);
            setTextSizePixels(baseTextSize);
            return;
        }

        // Even the narrowest settings reach the target, so the smallest settings are kept and the
        // text may still be wider than the bounds.
        if (measureTextWidth(minTextSize, textScaleMin) >= targetWidth) {
            // smallest scale is too big
            setTextScaleX(textScaleMin);
            setTextSizePixels(minTextSize);
            return;
        }

        // Fits at base size with the widest scale; maxTextSize is not used to grow the text here.
        if (measureTextWidth(baseTextSize, textScaleMax) <= targetWidth) {
            // largest scale fits within bounds
            setTextScaleX(textScaleMax);
            setTextSizePixels(baseTextSize);
            return;
        }

        // in here the scale min doesn't fit, so try and see if it can be made to
        if (measureTextWidth(baseTextSize, textScaleMin) <= targetWidth) {
            setTextSizePixels(baseTextSize);
        }
        else {
            // text size will be smaller than base with this scale
            setTextScaleX(textScaleMin);
            setTextSizePixels(findTextSizeForWidth(targetWidth, minTextSize, baseTextSize));
            return;
        }

        // Searched between the scale bounds, measured at baseTextSize.
        float fittingScale = findFittingTextSize(targetWidth, textScaleMin, textScaleMax);

        // assign the whole thing
        setTextScaleX(fittingScale);

        // Widths are whole pixels, so an exact match is rare and the size search usually runs as
        // well, starting at baseTextSize with the fitted scale.
        if (measureTextWidth(baseTextSize, fittingScale) != targetWidth) {
            // the text scale can't make the text fit within the bounds, so try scaling the text size
            float fittingSize = findTextSizeForWidth(targetWidth, baseTextSize, maxTextSize);
            setTextSizePixels(fittingSize);
        }
    }

    protected void readAttributes(Context context, AttributeSet attrs) {
        // The typeface name is read before recycle, and the typeface is loaded only after it.
        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.JSAFontTextView);

        String customTypefaceName = a.getString(R.styleable.JSAFontTextView_jsaTypeface);
        // Clamped so min is at least 0.1 and max is never below min; e.g. min 0.05 and max 0.08
        // both become 0.1.
        textScaleMin = Math.max(0.1f, a.getFloat(R.styleable.JSAFontTextView_jsaTextScaleMin, 1.0f));
        textScaleMax = Math.max(textScaleMin, a.getFloat(R.styleable.JSAFontTextView_jsaTextScaleMax, 1.0f));
        textSizeScaleMin = Math.max(0.1f, a.getFloat(R.styleable.JSAFontTextView_jsaTextSizeScaleMin, 1.0f));
        textSizeScaleMax = Math.max(textSizeScaleMin, a.getFloat(R.styleable.JSAFontTextView_jsaTextSizeScaleMax, 1.0f));

        a.recycle();

        loadTypeface(context, customTypefaceName);
    }

    /**
     * A null context or name, or the layout editor, leaves the current typeface in place.
     */
    protected void loadTypeface(Context context, String typefaceName) {
        if (context == null)
            return;

        if (typefaceName == null)
            return;

        if (isInEditMode())
            return;

        Context app = context.getApplicationContext();

        try {
            Typeface typeface = null;

            // An application that implements JSAFontCache supplies the typeface; otherwise a new
            // Typeface is created from the assets on every call.
            if (app instanceof JSAFontCache) {
                // easy way, use font cache
                JSAFontCache fontCache = (JSAFontCache)app;
                typeface = fontCache.loadTypeface(context, typefaceName);
            }
            else {
                // no font cache, so use the hard way
                AssetManager assets = context.getAssets();
                typeface = Typeface.createFromAsset(assets, typefaceName);
            }

            if (typeface != null) {
                setTypeface(typeface);
            }
        }

        catch (Exception e) {
            JSALogUtil.logError("error assigning font to " + getClass().getSimpleName() + ": " + typefaceName, e);
        }
    }

    /**
     * Sets the typeface named by the jsaTypeface attribute on one of the other font widgets, loaded
     * as {@link #loadTypeface(Context, String)} loads it.
     */
    static void loadTypeface(TextView view, Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.JSAFontTextView);
        String typefaceName = a.getString(R.styleable.JSAFontTextView_jsaTypeface);
        a.recycle();

        if (typefaceName == null || view.isInEditMode())
            return;

        Context app = context.getApplicationContext();

        try {
            if (app instanceof JSAFontCache) {
                view.setTypeface(((JSAFontCache) app).loadTypeface(context, typefaceName));
            } else {
                view.setTypeface(Typeface.createFromAsset(context.getAssets(), typefaceName));
            }
        }
        catch (Exception e) {
            JSALogUtil.logError("error assigning font to " + view.getClass().getSimpleName() + ": " + typefaceName, e);
        }
    }

    public float getTextScaleMax() {
        return textScaleMax;
    }

    /**
     * @return the min value the text can be scaled to.
     *         Ultimately the amount of scaling is determined by how much space it has to grow/shrink within specified bounds.
     */
    public float getTextScaleMin() {
        return textScaleMin;
    }

    /**
     * @return the max value the text size can be scaled to.
     *         Ultimately the amount of scaling is determined by how much space it has to grow/shrink within specified bounds.
     */
    public float getTextSizeScaleMax() {
        return textSizeScaleMax;
    }

    /**
     * @return the min value the text size can be scaled to.
     *         Ultimately the amount of scaling is determined by how much space it has to grow/shrink within specified bounds.
     */
    public float getTextSizeScaleMin() {
        return textSizeScaleMin;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Bounds exclude compound padding, so any compound drawables are left out of the width the
        // text must fit.
        if (changed || needsResize) {
            int widthLimit = (right - left) - getCompoundPaddingLeft()
                    - getCompoundPaddingRight();
            int heightLimit = (bottom - top) - getCompoundPaddingBottom()
                    - getCompoundPaddingTop();
            fitTextToBounds(widthLimit, heightLimit);
            needsResize = false;
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w != oldw || h != oldh) {
            needsResize = true;
        }
    }

    @Override
    protected void onTextChanged(final CharSequence text, final int start,
                                 final int before, final int after) {
        // Refits against the current size on every text change; before the first layout this
        // returns early because the size is 0.
        int widthLimit = getWidth() - getCompoundPaddingLeft()
                - getCompoundPaddingRight();
        int heightLimit = getHeight() - getCompoundPaddingTop()
                - getCompoundPaddingBottom();
        fitTextToBounds(widthLimit, heightLimit);
    }

    /**
     * Sets the max scaling that the text will be adjusted to in order to fit inside the bounds of the view (minimum will be lowered to the same value if greater).
     */
    public void setTextScaleMax(float max) {
        if (max < 0)
            throw new IllegalArgumentException();

        // Negative values throw; values below 0.1 are raised to 0.1, and min is pulled down to
        // stay at or below max.
        textScaleMax = Math.max(0.1f, max);

        // scale min may need to be adjusted
        textScaleMin = Math.min(textScaleMin, textScaleMax);

        requestLayout();
    }

    /**
     * Sets the minimum scaling that the text will be adjusted to in order to fit inside the bounds of the view (max will be bumped up if smaller than min).
     */
    public void setTextScaleMin(float min) {
        if (min < 0)
            throw new IllegalArgumentException();

        textScaleMin = Math.max(0.1f, min);

        // scale max may need to be adjusted
        textScaleMax = Math.max(textScaleMin, textScaleMax);
    }

    @Override
    public void setTextSize(int unit, float size) {
        super.setTextSize(unit, size);

        // store the base
        baseTextSize = getTextSize();
    }

    /**
     * Calls super directly so the override above is skipped and baseTextSize stays unchanged while
     * fitting.
     */
    protected void setTextSizePixels(float sizePixels) {
        super.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizePixels);
    }

    /**
     * Sets the max size that the text size will be set to in order to fit inside the bounds of the view (minimum will be capped).
     */
    public void setTextSizeScaleMax(float max) {
        if (max < 0)
            throw new IllegalArgumentException();

        // Same clamping rule as setTextScaleMax, applied to the text size range.
        textSizeScaleMax = Math.max(0.1f, max);

        // scale min may need to be adjusted
        textSizeScaleMin = Math.min(textSizeScaleMin, textSizeScaleMax);
    }

    /**
     * Sets the minimum scaling that the text size will be adjusted to in order to fit inside the bounds of the view (max will be bumped up if smaller than min).
     */
    public void setTextSizeScaleMin(float min) {
        if (min < 0)
            throw new IllegalArgumentException();

        textSizeScaleMin = Math.max(0.1f, min);

        // scale max may need to be adjusted
        textSizeScaleMax = Math.max(textSizeScaleMin, textSizeScaleMax);
    }
}
