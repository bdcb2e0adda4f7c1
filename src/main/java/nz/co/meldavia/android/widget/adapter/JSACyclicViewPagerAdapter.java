package nz.co.meldavia.android.widget.adapter;

/**
 * Adapter of a {@link nz.co.meldavia.android.widget.JSACyclicViewPager}: the pager stays on its
 * middle page and this adapter keeps the index of the page shown there, which runs round the
 * page count in both directions.
 *
 * @param <T> the type of the page objects the adapter instantiates
 */
public abstract class JSACyclicViewPagerAdapter<T> extends JSAPagerAdapter {

	protected int currentPageIndex;

	public int getCurrentPageIndex() {
		return currentPageIndex;
	}

	/**
	 * Wraps the index into 0..count-1 (one before the first page is the last page) and has the
	 * pages bound again.
	 */
	public void setCurrentPageIndex(int index) {
		int count = getCount();

		currentPageIndex = (count > 0) ? ((index % count) + count) % count : 0;

		notifyDataSetChanged();
	}

}
