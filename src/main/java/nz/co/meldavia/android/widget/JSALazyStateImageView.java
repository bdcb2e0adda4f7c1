/*
 * Changes an ImageView's look to match its state. The whole view gets alpha 0xFF when enabled and
 * disabledAlpha otherwise. A color filter applies selectedColor, else pressedColor, else
 * normalColor, read from the same JSALazyState attributes. The color step is skipped below API 8,
 * and the one-argument constructor leaves every value at zero.
 */
package nz.co.meldavia.android.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageView;

import nz.co.meldavia.android.R;
import nz.co.meldavia.android.util.JSAImageUtil;

public class JSALazyStateImageView extends ImageView {

    private int disabledAlpha;
    private int normalColor;
    private int pressedColor;
    private int selectedColor;

    public JSALazyStateImageView(Context context) {
        super(context);
    }

    public JSALazyStateImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.JSALazyState);
        disabledAlpha = array.getInt(R.styleable.JSALazyState_jsaDisabledAlpha, disabledAlpha);
        normalColor = array.getColor(R.styleable.JSALazyState_jsaNormalColor, normalColor);
        pressedColor = array.getColor(R.styleable.JSALazyState_jsaPressedColor, pressedColor);
        selectedColor = array.getColor(R.styleable.JSALazyState_jsaSelectedColor, selectedColor);
        array.recycle();
    }

    @SuppressLint("NewApi")
    @Override
    public void refreshDrawableState() {
        super.refreshDrawableState();

        // handle alpha
        int alpha = (isEnabled()) ? 0xFF : disabledAlpha;
        // The alpha is set on the view itself through JSAImageUtil, not on a background drawable.
        JSAImageUtil.setAlpha(this, alpha);

        // can't do the rest if pre API 8
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO)
            return;

        int color = normalColor;
        if (isSelected()) {
            color = selectedColor;
        }
        else if (isPressed()) {
            color = pressedColor;
        }

        // ImageView.setColorFilter(int) tints using SRC_ATOP mode.
        setColorFilter(color);
    }
}
