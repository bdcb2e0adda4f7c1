package nz.co.meldavia.android.widget;

import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import nz.co.meldavia.android.widget.adapter.JSACyclicViewPagerAdapter;

/**
 * Cyclic pager adapter whose pages are views. Each page is made by createView and bound by
 * updateView; a page view that saveView keeps when the page is destroyed is handed to restoreView
 * and used again the next time that page is made. Every page is rebuilt when the data set
 * changes, e.g. when the current page index moves.
 */
public abstract class JSACyclicPagerAdapter extends JSACyclicViewPagerAdapter<View> {

	private final SparseArray<View> savedViews = new SparseArray<View>();

	protected abstract View createView(ViewGroup parent, int itemType, int position);

	protected abstract void updateView(View view, int itemType, int position);

	protected int getItemType(int position) {
		return 0;
	}

	protected void restoreView(View view, int position) {}

	/**
	 * @return the view to keep for the page, or null to keep none
	 */
	protected View saveView(ViewGroup container, View view, int position) {
		return null;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		int itemType = getItemType(position);

		View view = savedViews.get(position);

		if (view != null) {
			savedViews.remove(position);
			restoreView(view, position);
		} else {
			view = createView(container, itemType, position);
		}

		updateView(view, itemType, position);
		container.addView(view);

		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		View view = (View) object;

		container.removeView(view);

		View saved = saveView(container, view, position);

		if (saved != null) {
			savedViews.put(position, saved);
		}
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}

}
