/*
 * Maps the item touch helper's gestures onto an ItemTouchHelperAdapter: each drag step goes to
 * onItemMove, each swipe to onItemDismiss, and a finished drag to one onItemDrop. onMove keeps the
 * first accepted start and the latest accepted target. clearView runs when a gesture ends, reports
 * that pair and resets both to -1.
 */
package uk.co.braratra.android.library.util.recyclerutil;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

/**
 * Lets a vertical list's rows be dragged up and down and swiped sideways, telling an
 * {@link ItemTouchHelperAdapter} of each move, drop and swipe.
 */
public class SimpleItemTouchHelperCallback extends ItemTouchHelper.Callback {

	private final ItemTouchHelperAdapter mAdapter;

	/** Where the row being dragged started, -1 while none is. */
	private int mDragFrom = -1;
	/**
	 * Target of the last accepted move in the current drag, -1 before any.
	 */
	private int mDragTo = -1;

	public SimpleItemTouchHelperCallback(ItemTouchHelperAdapter adapter) {
		mAdapter = adapter;
	}

	@Override
	public boolean isLongPressDragEnabled() {
		return mAdapter.isLongPressDragEnabled();
	}

	@Override
	public boolean isItemViewSwipeEnabled() {
		return true;
	}

	@Override
	public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
		final int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
		final int swipeFlags = ItemTouchHelper.START | ItemTouchHelper.END;
		return makeMovementFlags(dragFlags, swipeFlags);
	}

	@Override
	public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
		// Rows of different view types never swap, and a rejected move leaves the recorded start
		// and target unchanged.
		if (source.getItemViewType() != target.getItemViewType()) {
			return false;
		}
		final int from = source.getAdapterPosition();
		final int to = target.getAdapterPosition();
		if (!mAdapter.onItemMove(from, to)) {
			return false;
		}
		if (mDragFrom == -1) {
			mDragFrom = from;
		}
		mDragTo = to;
		return true;
	}

	@Override
	public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
		mAdapter.onItemDismiss(viewHolder.getAdapterPosition());
	}

	@Override
	public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
		super.clearView(recyclerView, viewHolder);
		// the drag has ended: the row stays where it was dropped
		if (mDragFrom != -1 && mDragTo != -1 && mDragFrom != mDragTo) {
			// Moves from 2 to 3 and then 3 to 4 report a drop from 2 to 4; moves from 2 to 3 and
			// back to 2, or a swipe, report none.
			mAdapter.onItemDrop(mDragFrom, mDragTo);
		}
		mDragFrom = -1;
		mDragTo = -1;
	}
}
