/*
 * Tints a button's background to match its state. The alpha is 0xFF when enabled and disabledAlpha
 * otherwise. A SRC_ATOP color filter applies selectedColor, else pressedColor, else normalColor.
 * All four values come from the JSALazyState attributes in the two-argument constructor. The
 * one-argument constructor leaves them at zero, so a disabled button becomes fully transparent.
 */
package nz.co.meldavia.android.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import nz.co.meldavia.android.R;

/**
 * Button that supports a normal, selected and pressed color, as well as alpha changes based on enabled status.
 */
public class JSALazyStateButton extends JSAFontButton {

    /**
     * Alpha from 0 to 255 used while disabled; if the attribute is absent it stays 0.
     */
    private int disabledAlpha;
    private int normalColor;
    private int pressedColor;
    private int selectedColor;

    public JSALazyStateButton(Context context) {
        super(context);
    }

    public JSALazyStateButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.JSALazyState);
        disabledAlpha = array.getInt(R.styleable.JSALazyState_jsaDisabledAlpha, disabledAlpha);
        normalColor = array.getColor(R.styleable.JSALazyState_jsaNormalColor, normalColor);
        pressedColor = array.getColor(R.styleable.JSALazyState_jsaPressedColor, pressedColor);
        selectedColor = array.getColor(R.styleable.JSALazyState_jsaSelectedColor, selectedColor);
        array.recycle();
    }

    @Override
    public void refreshDrawableState() {
        super.refreshDrawableState();

        Drawable background = getBackground();

        if (background == null)
            return;

        // Mutating stops the alpha and filter changes from reaching other views that share this
        // drawable's state.
        background = background.mutate();

        // handle alpha
        int alpha = (isEnabled()) ? 0xFF : disabledAlpha;
        background.setAlpha(alpha);

        int color = normalColor;
        // Selected wins over pressed, so a selected button keeps selectedColor while pressed.
        if (isSelected()) {
            color = selectedColor;
        }
        else if (isPressed()) {
            color = pressedColor;
        }

        background.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
    }
}
