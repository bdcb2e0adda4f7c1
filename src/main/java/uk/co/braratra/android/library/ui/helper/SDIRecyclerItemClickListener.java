/*
 * Only a holder for the OnItemClickListener callback; the private constructor keeps it from being
 * created. The adapter passes itself with the row view and position, so one listener can serve
 * several adapters.
 */
package uk.co.braratra.android.library.ui.helper;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Taps and long presses on the rows of a recycler adapter, as the adapter reports them.
 */
public final class SDIRecyclerItemClickListener {

	private SDIRecyclerItemClickListener() {
	}

	/** Told of a tap or long press on the row at the adapter's position. */
	public interface OnItemClickListener {

		void onItemClick(RecyclerView.Adapter<?> adapter, View view, int position);

		/** @return whether the long press was taken */
		boolean onItemLongClick(RecyclerView.Adapter<?> adapter, View view, int position);
	}
}
