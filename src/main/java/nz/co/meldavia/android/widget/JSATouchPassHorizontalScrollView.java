package nz.co.meldavia.android.widget;

import android.content.Context;
import android.graphics.Point;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;

/**
 * A horizontally scrolling view that handles touch events itself and also passes them on to its first child. Once the touch
 * has moved vertically, the remaining events of the gesture are passed on to the child as well.
 */
public class JSATouchPassHorizontalScrollView extends HorizontalScrollView {
    /**
     * The point that touch was initially detected at.
     */
    private Point touchDownPoint;
    /**
     * Whether the current touch gesture has not moved vertically yet. While false, events are passed on to the child.
     */
    private boolean touchPassActive;

    public JSATouchPassHorizontalScrollView(Context context) {
        super(context);
    }

    public JSATouchPassHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Returns whether the touch has moved from the point the current touch down gesture was detected at.
     * 
     * @param event
     *            The current motion event.
     * @return Whether the touch has moved from its original position.
     */
    protected boolean hasMoved(MotionEvent event) {
        // Returns false before any ACTION_DOWN has been seen, because touchDownPoint is still
        // null.
        return touchDownPoint != null && (hasMovedHorizontally(event) || hasMovedVertically(event));
    }

    /**
     * Returns whether the touch has moved horizontally from the touch down point.
     * 
     * @param event
     *            The current motion event.
     * @return Whether the touch has moved horizontally from its original position.
     */
    protected boolean hasMovedHorizontally(MotionEvent event) {
        // A movement counts once it reaches 1 pixel or more. Smaller jitter is treated as no
        // movement.
        return touchDownPoint != null && Math.abs(touchDownPoint.x - event.getX()) >= 1.0F;
    }

    /**
     * Returns whether the touch has moved vertically from the touch down point.
     * 
     * @param event
     *            The current motion event.
     * @return Whether the touch has moved vertically from its original position.
     */
    protected boolean hasMovedVertically(MotionEvent event) {
        return touchDownPoint != null && Math.abs(touchDownPoint.y - event.getY()) >= 1.0F;
    }

    /**
     * Dispatches a motion event to the first child of this view.
     * 
     * @param event
     *            The event to be dispatched.
     */
    protected void dispatchToChild(MotionEvent event) {
        // Check we have a child.
        if (getChildCount() == 0)
            return;

        // Initialise variables for position originally obtained in the given event.
        PointF originalPoint = new PointF(event.getX(), event.getY());
        // Coordinates are truncated to whole pixels here, while the restore below uses the
        // unrounded values kept in originalPoint.
        int originalX = (int) event.getX();
        int scrollX = getScrollX();
        int originalY = (int) event.getY();
        int scrollY = getScrollY();
        View child = getChildAt(0);

        // Move the event to the first child view's coordinates.
        event.setLocation(originalX + scrollX - child.getLeft(), originalY + scrollY - child.getTop());

        // Dispatch the event at a location the child can understand.
        child.dispatchTouchEvent(event);

        // Move the event back to the touch location.
        event.setLocation(originalPoint.x, originalPoint.y);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Extract the action and booleans to a readable format to track touch behaviour.
        int action = event.getAction() & MotionEvent.ACTION_MASK;
        boolean actionUp = action == MotionEvent.ACTION_UP;
        boolean actionDown = action == MotionEvent.ACTION_DOWN;
        boolean actionCancel = action == MotionEvent.ACTION_CANCEL;

        // Reset member variables on touch down.
        if (actionDown) {
            // The down point is truncated to whole pixels, so the 1-pixel movement checks compare
            // against the truncated position.
            touchDownPoint = new Point((int) event.getX(), (int) event.getY());
            touchPassActive = true;
        }

        // Let the scroll view update its intercept state unless the touch is ending.
        if (!actionUp)
            super.onInterceptTouchEvent(event);

        // Allow the HorizontalScrollView to handle the touch normally to update the state of the view.
        super.onTouchEvent(event);

        // Down and cancel always reach the child, so the child starts and ends each gesture in
        // step with this view.
        if (actionDown) {
            dispatchToChild(event);
        } else if (actionCancel) {
            dispatchToChild(event);
        } else if (actionUp && !hasMoved(event)) {
            // An up with no movement reaches the child, so a tap without movement still reaches
            // the child.
            dispatchToChild(event);
        } else {
            // An up after movement is consumed here and is passed to the child only when the
            // touch had moved vertically.
            if (actionUp) {
                if (!touchPassActive)
                    dispatchToChild(event);
                return true;
            }

            // Stop the touch pass state once the touch has moved vertically.
            touchPassActive = touchPassActive && !hasMovedVertically(event);
        }

        // Pass the event to the child once the touch has moved vertically.
        if (!touchPassActive)
            dispatchToChild(event);

        // Every event is reported as handled, so this view keeps receiving the rest of each
        // gesture.
        return true;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
    }
}
