/*
 * Answers whether a RecyclerView or list view is scrolled fully to its top, and applies the shared
 * colours and sizes to refresh spinners and tab strips. Both top checks take the same steps. Null
 * or empty input returns the caller's emptyIsTop, and a first visible position other than 0
 * returns false. Otherwise the first row's top edge is compared with the view's top padding. The
 * style methods only set resource values and hold no state, so they can be called again on each
 * new view.
 */
package uk.co.braratra.android.library.util;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AbsListView;

import com.astuetz.PagerSlidingTabStrip;

import uk.co.braratra.android.library.R;

/**
 * Small view helpers the list and pager screens share: whether a list is scrolled to its top (the
 * pull-to-refresh is only permitted there), and the app's look for refresh spinners and tab strips.
 */
public final class SDIUiUtil {

	private SDIUiUtil() {
	}

	/**
	 * Whether the recycler view shows its first item with that item's top in view (no part of it
	 * scrolled off); an empty list counts as at the top when {@code emptyIsTop}.
	 */
	public static boolean isAtTop(@Nullable RecyclerView recyclerView, @Nullable LinearLayoutManager layoutManager, boolean emptyIsTop) {
		if (recyclerView == null || layoutManager == null) {
			return emptyIsTop;
		}
		// An adapter with no items or a view with no laid-out children leaves no row to measure,
		// so the caller's choice decides.
		if (layoutManager.getItemCount() == 0 || recyclerView.getChildCount() == 0) {
			return emptyIsTop;
		}
		if (layoutManager.findFirstVisibleItemPosition() != 0) {
			return false;
		}
		final View first = layoutManager.findViewByPosition(0);
		// findViewByPosition gives null while item 0 has no view, which counts as not at the top.
		// With a top padding of 8, a top of 8 is at the top and a top of 3 is scrolled by 5
		// pixels.
		return first != null && first.getTop() >= recyclerView.getPaddingTop();
	}

	/** As {@link #isAtTop}, for a list view. */
	public static boolean isListAtTop(@Nullable AbsListView listView, boolean emptyIsTop) {
		if (listView == null || listView.getCount() == 0 || listView.getChildCount() == 0) {
			return emptyIsTop;
		}
		return listView.getFirstVisiblePosition() == 0 && listView.getChildAt(0).getTop() >= listView.getPaddingTop();
	}

	/** The app's refresh spinner colours. */
	public static void styleSwipeRefreshLayout(@NonNull SwipeRefreshLayout swipeRefreshLayout) {
		swipeRefreshLayout.setColorSchemeResources(R.color.sdi_refresh_color_1, R.color.sdi_refresh_color_2, R.color.sdi_refresh_color_3);
	}

	public static void setupSwipeRefreshLayout(@NonNull SwipeRefreshLayout swipeRefreshLayout) {
		styleSwipeRefreshLayout(swipeRefreshLayout);
	}

	/** The app's tab strip: tabs spread over the width, the indicator and texts in the app's colours. */
	public static void styleTabStrip(@NonNull Context context, @NonNull PagerSlidingTabStrip tabStrip) {
		tabStrip.setShouldExpand(true);
		tabStrip.setIndicatorColorResource(R.color.sdi_tab_strip_indicator);
		tabStrip.setUnderlineColorResource(R.color.sdi_tab_strip_underline);
		tabStrip.setDividerColorResource(android.R.color.transparent);
		tabStrip.setTextColorResource(R.color.sdi_tab_strip_text);
		// getDimensionPixelSize turns the dimension resource into whole pixels for this context's
		// display.
		tabStrip.setTextSize(context.getResources().getDimensionPixelSize(R.dimen.sdi_tab_strip_text_size));
	}
}
