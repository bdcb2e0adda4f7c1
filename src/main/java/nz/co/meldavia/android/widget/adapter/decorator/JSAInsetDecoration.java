/*
 * getItemOffsets picks one of four ways in a fixed order: a listener decides the whole rectangle,
 * a delegate can refuse an item, a grid config splits the inset between columns, and otherwise
 * every side gets it. Each constructor sets only one field, and inset stays -1 unless the size
 * constructor gave one.
 */
package nz.co.meldavia.android.widget.adapter.decorator;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import nz.co.meldavia.android.R;

/**
 * Insets the items of a recycler view. Given a size, every item is inset by it on each side;
 * otherwise the inset is R.dimen.jsa__inset_decoration and, as configured, applies only to the
 * items a delegate picks, spaces a grid evenly, or comes from a listener for each position.
 */
public class JSAInsetDecoration extends RecyclerView.ItemDecoration {

	public interface DecoratorDelegate {
		boolean shouldInset(int position);
	}

	public interface JSAInsetDecorationListener {
		/**
		 * @param reusableRect the empty offsets of the item, to fill in and return
		 */
		Rect getInsetForPosition(Rect reusableRect, int childAdapterPosition);
	}

	/**
	 * A grid of getSpanCount columns holding getItemCount items: every column gets the same
	 * width, with an inset between columns and rows and around the grid.
	 */
	public interface InsetConfig {
		int getSpanCount();

		int getItemCount();
	}

	/**
	 * -1 means read the dimension resource at layout time; a negative size passed in does the
	 * same, while 0 gives no inset.
	 */
	protected int inset = -1;
	protected DecoratorDelegate delegate;
	protected JSAInsetDecorationListener listener;
	protected InsetConfig config;

	public JSAInsetDecoration(int inset) {
		this.inset = inset;
	}

	public JSAInsetDecoration(DecoratorDelegate delegate) {
		this.delegate = delegate;
	}

	public JSAInsetDecoration(JSAInsetDecorationListener listener) {
		this.listener = listener;
	}

	public JSAInsetDecoration(InsetConfig config) {
		this.config = config;
	}

	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
		int position = parent.getChildAdapterPosition(view);

		if (position == RecyclerView.NO_POSITION) {
			return;
		}

		if (listener != null) {
			outRect.set(listener.getInsetForPosition(outRect, position));
			return;
		}

		// A refused item keeps the zeroed rectangle RecyclerView passes in.
		if (delegate != null && !delegate.shouldInset(position)) {
			return;
		}

		int inset = (this.inset >= 0) ? this.inset : parent.getResources().getDimensionPixelSize(R.dimen.jsa__inset_decoration);

		if (config != null && config.getSpanCount() > 0) {
			int spanCount = config.getSpanCount();
			int column = position % spanCount;
			// Example: 7 items in 3 columns give (6 / 3) * 3 = 6, so only position 6 is in the
			// last row and gets a bottom inset; with no items this comes to 0.
			int lastRowStart = ((config.getItemCount() - 1) / spanCount) * spanCount;

			// Each column gives up the same share of the spacing, e.g. 3 columns with 12 px are
			// inset 12|4, 8|8 and 4|12
			outRect.left = inset - (column * inset / spanCount);
			// A column's right share plus the next column's left share always add up to inset, so
			// columns sit exactly inset apart; position % spanCount assumes every item spans one
			// column.
			outRect.right = ((column + 1) * inset) / spanCount;
			outRect.top = inset;
			outRect.bottom = (position >= lastRowStart) ? inset : 0;
			return;
		}

		outRect.set(inset, inset, inset, inset);
	}

}
