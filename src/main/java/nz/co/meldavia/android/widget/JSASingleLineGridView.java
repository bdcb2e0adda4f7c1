package nz.co.meldavia.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * <code>GridView</code> with additional ability to make all child views always maximise their height.  Implies single row (as it makes of little sense for a wrapping grid view).
 *
 * Default behaviour is for child views to not take up more than they need (based on the children's height).
 *
 */
public class JSASingleLineGridView extends JSANonScrollingGridView {

    protected boolean maximiseChildHeight;
    /**
     * Forces one more pass after maximising is turned off, so children are reset to WRAP_CONTENT
     * once.
     */
    protected boolean needsHeightUpdate;

    public JSASingleLineGridView(Context context) {
        super(context);
    }

    public JSASingleLineGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    protected void applyChildHeights() {
        // don't need to do anything
        if (!maximiseChildHeight && !needsHeightUpdate)
            return;

        // Stays true while maximising, so every pass rechecks. A pass with maximising off clears
        // it, and later passes return early.
        needsHeightUpdate = maximiseChildHeight;

        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);

            ViewGroup.LayoutParams layoutParameters = child.getLayoutParams();
            // Children without layout params are left as they are.
            if (layoutParameters == null)
                continue;

            int newHeight = (maximiseChildHeight) ? getHeight() : ViewGroup.LayoutParams.WRAP_CONTENT;
            int oldHeight = layoutParameters.height;

            // don't set if the same
            if (oldHeight == newHeight)
                continue;

            layoutParameters.height = newHeight;

            // knock off any cached layout params
            child.requestLayout();
        }
    }

    @Override
    protected boolean addViewInLayout(View child, int index, ViewGroup.LayoutParams params, boolean preventRequestLayout) {
        // If super rejects the child, it is left untouched.
        boolean result = super.addViewInLayout(child, index, params, preventRequestLayout);

        if (!result)
            return result;

        // New children get the grid height straight away, so their first layout already uses it.
        if (maximiseChildHeight) {
            child.getLayoutParams().height = getHeight();
            needsHeightUpdate = true;
        }

        return result;
    }

    /**
     * If <code>true</code>, the height of the child views will match the height of the grid view.  Otherwise
     * the height used it the 'bounds height' which equates to the max height of children in the view.
     * @return whether or not child views are scaled to fit to max height.
     *
     * @see #setMaximiseChildHeight(boolean)
     */
    public boolean getMaximiseChildHeight() {
        return maximiseChildHeight;
    }

    @Override
    protected void layoutChildren() {
        // Runs after super, so the children and getHeight are current.
        super.layoutChildren();

        applyChildHeights();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // The grid height changed, so maximised children need the new height.
        applyChildHeights();
    }

    /**
     * If <code>true</code>, the height of the child views will match the height of the grid view.  Otherwise
     * the height used it the 'bounds height' which equates to the max height of children in the view.
     * @param value whether or not child views are scaled to fit to max height.
     *
     * @see #getMaximiseChildHeight()
     */
    public void setMaximiseChildHeight(boolean value) {
        if (value == maximiseChildHeight)
            return;

        maximiseChildHeight = value;
        // Only redraws; children are resized on the next layoutChildren or size change.
        invalidate();
    }

}
