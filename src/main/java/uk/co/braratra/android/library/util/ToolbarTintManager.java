/*
 * Tints drawables in one colour through a cache of SRC_IN colour filters keyed by the colour int,
 * so repeated binds reuse one filter per colour; a null drawable is ignored.
 */
package uk.co.braratra.android.library.util;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;

/**
 * Tints icons (toolbar and row icons) in one colour. The drawable is mutated first, so the tint
 * stays on that drawable and doesn't reach other users of the same resource; the colour filters are
 * kept, one per colour, for the rows that tint on every bind.
 */
public class ToolbarTintManager {

	private final Context context;

	private final SparseArray<PorterDuffColorFilter> filters = new SparseArray<>();

	public ToolbarTintManager(Context context) {
		this.context = context.getApplicationContext();
	}

	/**
	 * Tints the drawable in place (an animation's frames too) in the colour.
	 */
	public void tint(Drawable drawable, int color) {
		if (drawable == null) {
			return;
		}
		PorterDuffColorFilter filter = filters.get(color);
		if (filter == null) {
			// SRC_IN keeps each pixel's alpha from the drawable and takes the colour from the
			// filter, so the icon keeps its shape but takes the given colour; cached entries are
			// never removed.
			filter = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN);
			filters.put(color, filter);
		}
		drawable.mutate().setColorFilter(filter);
	}
}
