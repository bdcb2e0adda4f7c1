package com.commonsware.cwac.tlv;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

/**
 * Stand-in for cwac's TouchListView (com.commonsware.cwac:touchlist, not served here): a plain
 * ListView whose rows are dragged to a new place by their grabber view. A touch that goes down on
 * a row's grabber and comes up over another row is reported to the drop listener as (from, to);
 * the remove listener hears rows removed by the caller through {@link #removeItem(int)}.
 * Members are the ones the app calls.
 */
public class TouchListView extends ListView {

	/** Hears a row dragged from one position and dropped at another. */
	public interface DropListener {
		void drop(int from, int to);
	}

	/** Hears a row removed from the list. */
	public interface RemoveListener {
		void remove(int which);
	}

	private DropListener dropListener;
	private RemoveListener removeListener;
	private int[] grabberIds = new int[0];
	private int normalHeight;
	private int dragFrom = INVALID_POSITION;

	public TouchListView(Context context) {
		super(context);
	}

	public TouchListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TouchListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setDropListener(DropListener listener) {
		dropListener = listener;
	}

	public void setRemoveListener(RemoveListener listener) {
		removeListener = listener;
	}

	/** The ids of the views inside a row that start a drag. */
	public void setGrabbers(int[] ids) {
		grabberIds = ids != null ? ids : new int[0];
	}

	/** The height of a row while nothing is dragged over it, in px. */
	public void setNormalHeight(int height) {
		// Only stored: no row is set back to this height, whereas cwac's list restores rows to it
		// after a drag.
		normalHeight = height;
	}

	public int getNormalHeight() {
		return normalHeight;
	}

	/** Moves the row at from to the place to, as a finished drag does. */
	public void moveItem(int from, int to) {
		if (dropListener != null && from != INVALID_POSITION && to != INVALID_POSITION) {
			dropListener.drop(from, to);
		}
	}

	/** Tells the remove listener that the row at which goes. */
	public void removeItem(int which) {
		if (removeListener != null && which != INVALID_POSITION) {
			removeListener.remove(which);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN && dropListener != null) {
			final int position = pointToPosition((int) ev.getX(), (int) ev.getY());
			if (position != INVALID_POSITION && isOnGrabber(position, ev)) {
				dragFrom = position;
				return true;
			}
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (dragFrom == INVALID_POSITION) {
			return super.onTouchEvent(ev);
		}
		final int action = ev.getAction();
		// No floating image of the row follows the finger and no gap opens under it, as cwac's
		// list draws; only the drop is reported.
		if (action == MotionEvent.ACTION_UP) {
			int to = pointToPosition((int) ev.getX(), (int) ev.getY());
			if (to == INVALID_POSITION) {
				to = ev.getY() < 0 ? getFirstVisiblePosition() : getLastVisiblePosition();
			}
			final int from = dragFrom;
			dragFrom = INVALID_POSITION;
			moveItem(from, to);
		} else if (action == MotionEvent.ACTION_CANCEL) {
			dragFrom = INVALID_POSITION;
		}
		return true;
	}

	private boolean isOnGrabber(int position, MotionEvent ev) {
		final View row = getChildAt(position - getFirstVisiblePosition());
		if (row == null) {
			return false;
		}
		for (int id : grabberIds) {
			final View grabber = row.findViewById(id);
			if (grabber == null) {
				continue;
			}
			// the grabber's bounds in the row's coordinates
			int left = 0;
			int top = 0;
			for (View v = grabber; v != row && v != null; v = (v.getParent() instanceof View) ? (View) v.getParent() : null) {
				left += v.getLeft();
				top += v.getTop();
			}
			final int x = (int) ev.getX() - row.getLeft();
			final int y = (int) ev.getY() - row.getTop();
			if (x >= left && x < left + grabber.getWidth() && y >= top && y < top + grabber.getHeight()) {
				return true;
			}
		}
		return false;
	}
}
