/*
 * Handles touches on a fast scroller's bar. Every event stops or releases parent interception,
 * shows or hides the section indicator, and scrolls the list and handle to the touch's place.
 */
package uk.co.braratra.android.library.ui.widget;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

import xyz.danoz.recyclerviewfastscroller.AbsRecyclerViewFastScroller;
import xyz.danoz.recyclerviewfastscroller.sectionindicator.SectionIndicator;

/**
 * Touch listener for a fast scroller's bar: a drag scrolls the list to the touched place and moves
 * the handle there, the section indicator shows while the finger is down, and the scroller's
 * parents (a swipe-to-refresh layout, a view pager) are kept from taking the drag over.
 */
public class FastScrollerTouchListener implements View.OnTouchListener {

	private final AbsRecyclerViewFastScroller fastScroller;

	public FastScrollerTouchListener(AbsRecyclerViewFastScroller fastScroller) {
		this.fastScroller = fastScroller;
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		final int action = event.getActionMasked();
		// Down and move count as dragging; up and cancel end the drag.
		final boolean dragging = action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL;

		final ViewParent parent = view.getParent();
		if (parent != null) {
			// Parents may intercept again once the finger lifts or the gesture is cancelled.
			parent.requestDisallowInterceptTouchEvent(dragging);
		}

		final SectionIndicator sectionIndicator = fastScroller.getSectionIndicator();
		if (sectionIndicator != null) {
			if (action == MotionEvent.ACTION_DOWN) {
				sectionIndicator.animateAlpha(1f);
			} else if (!dragging) {
				sectionIndicator.animateAlpha(0f);
			}
		}

		// Every event, up and cancel included, scrolls to the touch's place, so the list settles
		// where the finger left it.
		final float scrollProgress = fastScroller.getScrollProgress(event);
		fastScroller.scrollTo(scrollProgress, true);
		fastScroller.moveHandleToPosition(scrollProgress);
		// Returning true consumes the gesture, so this listener keeps receiving the moves.
		return true;
	}
}
