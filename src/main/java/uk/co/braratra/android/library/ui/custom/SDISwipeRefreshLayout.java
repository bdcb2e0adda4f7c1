/*
 * Wraps the swipe-to-refresh layout so that its pull gesture can be switched off from outside with
 * a single flag.
 */
package uk.co.braratra.android.library.ui.custom;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * Swipe-to-refresh layout whose pull can be switched off: the lists permit the pull only while
 * they are scrolled to their top, so a downward drag in mid-list scrolls the list instead.
 */
public class SDISwipeRefreshLayout extends SwipeRefreshLayout {

	private boolean pullPermitted = true;

	public SDISwipeRefreshLayout(Context context) {
		super(context);
	}

	public SDISwipeRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setPullPermitted(boolean pullPermitted) {
		this.pullPermitted = pullPermitted;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// While the pull is not permitted, the layout never intercepts, so every touch goes to the
		// child list. The short-circuit also means super sees none of those events.
		return pullPermitted && super.onInterceptTouchEvent(event);
	}
}
