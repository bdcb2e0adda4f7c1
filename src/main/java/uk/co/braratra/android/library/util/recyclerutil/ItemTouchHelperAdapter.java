package uk.co.braratra.android.library.util.recyclerutil;

/**
 * An adapter whose rows can be dragged to another place and swiped away, as
 * {@link SimpleItemTouchHelperCallback} reports it.
 */
public interface ItemTouchHelperAdapter {

	/**
	 * A row was dragged from one position to the next.
	 *
	 * @return whether the row was moved
	 */
	boolean onItemMove(int fromPosition, int toPosition);

	/** A row has been dropped where it was dragged to, having started at fromPosition. */
	void onItemDrop(int fromPosition, int toPosition);

	/** A row was swiped away. */
	void onItemDismiss(int position);

	/** Whether rows may be dragged by a long press (else only through a handle). */
	boolean isLongPressDragEnabled();
}
