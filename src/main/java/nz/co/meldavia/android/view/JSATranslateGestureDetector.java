/*
 * Tracks how far one pointer has moved from where a drag began and reports each move to a
 * listener. A down event, or a move while no pointer is tracked, records the start point, zeroes
 * the deltas and calls onTranslateStart. Later moves set the deltas from that start and call
 * onTranslate. Up and cancel stop tracking by setting pointerId to -1. The listener is called
 * without a null check, so it must be set before touch events arrive.
 */
package nz.co.meldavia.android.view;

import android.view.MotionEvent;

public class JSATranslateGestureDetector {

	public static interface OnTranslateGestureListener {

		void onTranslate(JSATranslateGestureDetector detector);

		void onTranslateStart(JSATranslateGestureDetector detector);
	}

	public static class SimpleOnTranslateGestureListener implements OnTranslateGestureListener {

		@Override
		public void onTranslate(JSATranslateGestureDetector detector) {
		}

		@Override
		public void onTranslateStart(JSATranslateGestureDetector detector) {
		}
	}

	protected OnTranslateGestureListener listener;

	protected float startX;
	protected float startY;
	protected float deltaX;
	protected float deltaY;

	/**
	 * Starts at 0 rather than -1, so isTracking() reports true until reset(), an up or a cancel.
	 */
	protected int pointerId;

	public float getDeltaX() {
		return deltaX;
	}

	public float getDeltaY() {
		return deltaY;
	}

	public boolean onTouchEvent(MotionEvent event) {
		// Masking drops the pointer index bits, so a secondary pointer's up compares equal to
		// ACTION_POINTER_UP.
		int action = event .getAction() & MotionEvent.ACTION_MASK;

		if (action == MotionEvent.ACTION_DOWN || (action == MotionEvent.ACTION_MOVE && pointerId == -1)) {
			startX = event.getX();
			startY = event.getY();
			deltaX = 0f;
			deltaY = 0f;

			pointerId = event.getPointerId(0);

			listener.onTranslateStart(this);
		}
		else if (action == MotionEvent.ACTION_MOVE) {
			int pointerIndex = event .findPointerIndex(pointerId);

			// Deltas are totals since the start, not per-event steps: a start of 100 and a current
			// x of 130 give deltaX 30.
			deltaX = event.getX(pointerIndex) - startX;
			deltaY = event.getY(pointerIndex) - startY;
			listener.onTranslate(this);
		}
		else if (action == MotionEvent.ACTION_UP) {
			pointerId = -1;
		}
		else if (action == MotionEvent.ACTION_CANCEL) {
			pointerId = -1;
		}
		else if (action == MotionEvent.ACTION_POINTER_UP ) {
			// Index of the pointer that lifted, taken from the action bits.
			int pointerIndex = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
			int pointerId = event.getPointerId(pointerIndex);

			if(pointerId == this.pointerId) {
				// Switch to another pointer. This new pointer doesn't have any previous data, so we have to re-initialize
				// startX and startY or next move events will create a sudden jump based on the data of the previous pointer.
				int newIndex = pointerIndex == 0 ? 1 : 0;
				startX = event.getX(newIndex);
				startY = event.getY(newIndex);
				this.pointerId = event.getPointerId(newIndex);
			}

		}

		// Every event is reported as consumed.
		return true;
	}

	public boolean isTracking() {
		return pointerId != -1;
	}

	public void reset() {
		pointerId = -1;
	}
}
