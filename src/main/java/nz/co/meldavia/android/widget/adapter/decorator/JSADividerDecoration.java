/*
 * Both callbacks RecyclerView makes on a decoration ask hasDivider about the same adapter
 * position. getItemOffsets reserves room after the item as thick as the drawable, and onDraw
 * paints the drawable into that room for every attached child. The drawable is read once from the
 * theme. Each constructor sets at most one of the two filters, so a divider shows unless the
 * override hides it or the predicate refuses it.
 */
package nz.co.meldavia.android.widget.adapter.decorator;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Draws the theme's list divider after each item of a vertical (below) or horizontal (to the
 * right) list, except where the settings or the predicate leave it out.
 */
public class JSADividerDecoration extends RecyclerView.ItemDecoration {

	public interface OverrideDividerSettings {
		boolean shouldHideDivider(int position, RecyclerView parent);
	}

	public interface DividerPredicate {
		boolean shouldDrawDivider(int position);
	}

	/**
	 * Null when the theme has no list divider; hasDivider then answers false, so neither callback
	 * touches it.
	 */
	protected final Drawable divider;
	/**
	 * Compared with LinearLayoutManager.VERTICAL; any other value is laid out as horizontal.
	 */
	protected final int orientation;
	protected OverrideDividerSettings overrideSettings;
	protected DividerPredicate predicate;

	public JSADividerDecoration(Context context, int orientation) {
		TypedArray array = context.obtainStyledAttributes(new int[] {android.R.attr.listDivider});
		this.divider = array.getDrawable(0);
		array.recycle();

		this.orientation = orientation;
	}

	public JSADividerDecoration(Context context, int orientation, OverrideDividerSettings overrideSettings) {
		this(context, orientation);
		this.overrideSettings = overrideSettings;
	}

	public JSADividerDecoration(Context context, int orientation, DividerPredicate predicate) {
		this(context, orientation);
		this.predicate = predicate;
	}

	protected boolean hasDivider(int position, RecyclerView parent) {
		// Children being removed or not yet bound report NO_POSITION and get neither room nor a
		// line.
		if (divider == null || position == RecyclerView.NO_POSITION) {
			return false;
		}

		if (overrideSettings != null && overrideSettings.shouldHideDivider(position, parent)) {
			return false;
		}

		return predicate == null || predicate.shouldDrawDivider(position);
	}

	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
		if (!hasDivider(parent.getChildAdapterPosition(view), parent)) {
			return;
		}

		if (orientation == LinearLayoutManager.VERTICAL) {
			// Example: a divider 2 px high gives a bottom offset of 2, so the next item starts 2
			// px lower.
			outRect.set(0, 0, 0, divider.getIntrinsicHeight());
		} else {
			outRect.set(0, 0, divider.getIntrinsicWidth(), 0);
		}
	}

	@Override
	public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
		for (int i = 0; i < parent.getChildCount(); i++) {
			View child = parent.getChildAt(i);

			if (!hasDivider(parent.getChildAdapterPosition(child), parent)) {
				continue;
			}

			RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

			if (orientation == LinearLayoutManager.VERTICAL) {
				// RecyclerView puts the reserved room past the child's bottom margin, so the line
				// starts there and spans the parent's width inside its padding.
				int top = child.getBottom() + params.bottomMargin;
				divider.setBounds(parent.getPaddingLeft(), top, parent.getWidth() - parent.getPaddingRight(), top + divider.getIntrinsicHeight());
			} else {
				int left = child.getRight() + params.rightMargin;
				divider.setBounds(left, parent.getPaddingTop(), left + divider.getIntrinsicWidth(), parent.getHeight() - parent.getPaddingBottom());
			}

			divider.draw(canvas);
		}
	}

}
