package nz.co.meldavia.android.widget.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;

/**
 * Recycler adapter over an array of items.
 */
public abstract class JSAArrayRecyclerAdapter<T, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

	/**
	 * @param <A> the adapter reporting the click
	 * @param <T> the adapter's item type
	 */
	public interface OnListItemClickListener<A, T> {

		void onItemClick(A adapter, int position);

		/**
		 * @return whether the touch was consumed
		 */
		boolean onItemTouch(MotionEvent motionEvent, int position);
	}

}
