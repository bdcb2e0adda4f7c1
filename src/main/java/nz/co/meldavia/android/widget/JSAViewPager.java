package nz.co.meldavia.android.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * A ViewPager that adds functionality to dynamically disable swipe scrolling.
 *
 */
public class JSAViewPager extends ViewPager {
    /**
     * Whether swipe scrolling is currently enabled.
     */
    private boolean touchScrollingEnabled = true;
    /**
     * Whether to handle a touch event if swipe scrolling is not enabled
     */
    private boolean handleDisabledTouchScrollingEvents = true;

    // region ViewPager Constructors Region

    /**
     * Constructs a view pager.
     *
     * @param context The Context the view is running in, through which it can access the current theme, resources, etc.
     */
    public JSAViewPager(Context context) {
        super(context);
    }

    /**
     * Constructs a view pager.
     *
     * @param context The Context the view is running in, through which it can access the current theme, resources, etc.
     * @param attrs   The attributes of the XML tag that is inflating the view.
     */
    public JSAViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // endregion

    /**
     * Calls the superclass method and ignores null pointer exceptions thrown by it.
     */
    @Override
    public void fakeDragBy(float velocity) {
        try {
            // Any NullPointerException the superclass throws is swallowed, so the call becomes a
            // no-op.
            super.fakeDragBy(velocity);
        } catch (NullPointerException e) {
        }
    }

    /**
     * Gets whether touch scrolling is currently enabled.
     */
    @Deprecated
    public boolean getTouchScrollingEnabled() {
        return touchScrollingEnabled;
    }

    // region Touch Events Region

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Handle implicit touch events when touch scrolling is explicitly disabled.
        if (!touchScrollingEnabled)
            return handleDisabledTouchScrollingEvents;

        // Ignore index exceptions thrown by the superclass.
        try {
            // If the superclass throws IndexOutOfBoundsException, this returns false, so the touch
            // is not intercepted.
            return super.onInterceptTouchEvent(event);
        } catch (IndexOutOfBoundsException ex) {
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Handle implicit touch events when touch scrolling is explicitly disabled.
        if (!touchScrollingEnabled)
            return handleDisabledTouchScrollingEvents;

        // Handle other exceptions.
        try {
            // Any exception from the superclass is caught, and the event is then reported as
            // consumed.
            return super.onTouchEvent(event);
        } catch (Exception e) {
            return true;
        }
    }

    // endregion

    /**
     * Sets whether to handle a touch event if touch scrolling is not enabled.
     *
     * @param handleDisabledTouchScrollingEvents
     *         Whether to handle a touch event if touch scrolling is not enabled.
     */
    public void setHandleDisabledTouchScrollingEvents(boolean handleDisabledTouchScrollingEvents) {
        // Setting the current value again returns early. There is no other side effect either way.
        if (this.handleDisabledTouchScrollingEvents == handleDisabledTouchScrollingEvents)
            return;

        this.handleDisabledTouchScrollingEvents = handleDisabledTouchScrollingEvents;
    }

    /**
     * Sets whether touch scrolling is currently enabled.
     *
     * @param touchScrollingEnabled
     *         Whether swipe scrolling is currently enabled.
     */
    public void setTouchScrollingEnabled(boolean touchScrollingEnabled) {
        // The new value takes effect from the next touch event, including partway through a
        // gesture.
        if (this.touchScrollingEnabled == touchScrollingEnabled)
            return;

        this.touchScrollingEnabled = touchScrollingEnabled;
    }

    /**
     * A page change listener that passes events to other listeners.
     */
    public static class OnPageChangeListenerProxy implements ViewPager.OnPageChangeListener {
        /**
         * The page change listeners proxied to.
         */
        protected final List<ViewPager.OnPageChangeListener> listeners = new ArrayList<>();

        /**
         * Constructs a page change listener with no listener proxies.
         */
        public OnPageChangeListenerProxy() {
            // Delegates with an empty array, so the listener list starts empty.
            this(new ViewPager.OnPageChangeListener[0]);
        }

        /**
         * Constructs a page change listener with listener proxies.
         *
         * @param listeners
         *         The page change listeners to proxy events to.
         */
        public OnPageChangeListenerProxy(ViewPager.OnPageChangeListener... listeners) {
            // Listeners are kept and notified in argument order. Duplicates are kept, so a
            // listener passed twice is notified twice.
            for (ViewPager.OnPageChangeListener listener : listeners) {
                this.listeners.add(listener);
            }
        }

        /**
         * This method will be invoked when the scroll state changes. This will notify the proxied page change listeners.
         *
         * @param state
         *         The new scroll state.
         */
        @Override
        public void onPageScrollStateChanged(int state) {
            // Notification is synchronous and in list order. An exception from one listener stops
            // the remaining ones from being notified.
            for (ViewPager.OnPageChangeListener listener : listeners) {
                listener.onPageScrollStateChanged(state);
            }
        }

        /**
         * This method will be invoked when the current page is scrolled. This will notify the proxied page change listeners.
         *
         * @param position
         *         Position index of the first page currently being displayed.
         * @param positionOffset
         *         Value indicating the offset from the page at position.
         * @param positionOffsetPixels
         *         Value in pixels indicating the offset from position.
         */
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            for (ViewPager.OnPageChangeListener listener : listeners) {
                listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        /**
         * This method will be invoked when a new page becomes selected. This will notify the proxied page change listeners.
         *
         * @param position
         *         Position index of the new selected page.
         */
        @Override
        public void onPageSelected(int position) {
            for (ViewPager.OnPageChangeListener listener : listeners) {
                listener.onPageSelected(position);
            }
        }
    }
}
