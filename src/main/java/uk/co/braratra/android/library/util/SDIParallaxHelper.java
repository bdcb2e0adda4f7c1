/*
 * Registers itself as the list's scroll listener and adds a layout listener. On each scroll or
 * layout it recomputes how far the spacer has scrolled, moves the image by half that distance, and
 * sets the fade and status bar alpha from the fraction scrolled. Layout changes first resize the
 * footer space and then update, so the values use the new sizes.
 */
package uk.co.braratra.android.library.util;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;

/**
 * Scrolls a header image behind a list at half the list's speed (parallax): the list's header holds
 * a spacer as tall as the image, and as the spacer scrolls away the image follows it halfway and
 * the status bar turns opaque. A footer space keeps a short list scrollable far enough to uncover
 * the whole content.
 */
public class SDIParallaxHelper implements AbsListView.OnScrollListener {

	private final SDITintHelper tintHelper;
	private final ListView listView;
	private final ImageView imageView;
	private final View spacer;
	private final View footerSpace;
	@Nullable private final View fadingView;

	/**
	 * @param fadingView a view over the image that fades out as the image scrolls away; may be null
	 */
	public SDIParallaxHelper(@NonNull AppCompatActivity activity, @Nullable SDITintHelper tintHelper, @NonNull ListView listView,
	                         @NonNull ImageView imageView, @NonNull View spacer, @NonNull View footerSpace, @Nullable View fadingView) {
		this.tintHelper = tintHelper;
		this.listView = listView;
		this.imageView = imageView;
		this.spacer = spacer;
		this.footerSpace = footerSpace;
		this.fadingView = fadingView;
		// A ListView holds one scroll listener, so this replaces any listener the list had before.
		listView.setOnScrollListener(this);
		listView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
				// The footer goes first, so that update reads the list with the new footer height
				// applied.
				updateFooterSpace();
				update();
			}
		});
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		update();
	}

	/** How far the header's spacer has scrolled up, 0 to its height. */
	private int getScrolled() {
		final int spacerHeight = spacer.getHeight();
		// Once the header row is off screen, or before any row is laid out, the spacer counts as
		// fully scrolled.
		if (listView.getFirstVisiblePosition() != 0 || listView.getChildCount() == 0) {
			return spacerHeight;
		}
		// While position 0 is visible, the first child is the header, and its negative top is the
		// distance scrolled. The value is clamped to 0 when overscrolled downward and to the
		// spacer height.
		return Math.min(spacerHeight, Math.max(0, -listView.getChildAt(0).getTop()));
	}

	private void update() {
		final int spacerHeight = spacer.getHeight();
		final int scrolled = getScrolled();
		// Example: spacer 400 px, header top -120. That gives scrolled 120, image moved up 60,
		// progress 0.3, fading view alpha 0.7 and status bar alpha 0.3.
		imageView.setTranslationY(-scrolled / 2f);
		// A spacer that is not laid out yet has height 0, which would otherwise divide by zero.
		final float progress = spacerHeight == 0 ? 0f : scrolled / (float) spacerHeight;
		if (fadingView != null) {
			fadingView.setAlpha(1f - progress);
		}
		if (tintHelper != null) {
			tintHelper.setStatusBarAlpha(progress);
		}
	}

	/** Makes the footer space tall enough that the list can scroll its spacer out of sight. */
	private void updateFooterSpace() {
		int contentHeight = 0;
		for (int i = 0; i < listView.getChildCount(); i++) {
			final View child = listView.getChildAt(i);
			// The footer's own height is left out, so it doesn't feed back into the height it is
			// given.
			if (child != footerSpace) {
				contentHeight += child.getHeight();
			}
		}
		final boolean allShown = listView.getFirstVisiblePosition() == 0 && listView.getLastVisiblePosition() == listView.getCount() - 1;
		// When every row fits, the footer fills what remains of the list height after the rows
		// below the spacer. Example: list 1000 px, rows 700 px including a 400 px spacer, so 1000
		// - 300 = 700. The content then reaches 1400 px and can scroll exactly the spacer's 400. A
		// list that already scrolls gets 0.
		final int needed = allShown ? Math.max(0, listView.getHeight() - (contentHeight - spacer.getHeight())) : 0;
		ViewGroup.LayoutParams params = footerSpace.getLayoutParams();
		if (params == null) {
			params = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, needed);
		}
		// Setting the params requests another layout, so it is done only when the height changes,
		// which keeps layout passes from repeating.
		if (params.height != needed) {
			params.height = needed;
			footerSpace.setLayoutParams(params);
		}
	}
}
