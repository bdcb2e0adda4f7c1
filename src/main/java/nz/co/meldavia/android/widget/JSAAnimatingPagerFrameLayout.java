/*
 * Fills the frame's children from a JSAPagerAdapter: one FrameLayout container per adapter
 * position, with child position equal to adapter position, and an item instantiated into each.
 * populateItems does the work and runs on measure, layout, data set changes and adapter
 * replacement. It does nothing until the view has a window token. While a switch is animating it
 * only sets pendingUpdate, which notifyAnimatingEnded acts on. Items are rebuilt only when their
 * count differs from the adapter's.
 */
package nz.co.meldavia.android.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;

import nz.co.meldavia.android.widget.adapter.JSAPagerAdapter;

public class JSAAnimatingPagerFrameLayout extends JSAAnimatingFrameLayout {

	/***
	 * Item Info
	 */

	private static class ItemInfo {
		private Object item;
		private ViewGroup container;
		private int position;
	}

	/***
	 * Pager Observer
	 */

	private class PagerObserver extends DataSetObserver {

		public void onChanged() {
			populateItems();
		}

		public void onInvalidated() {
			populateItems();
		}
	}

	/**
	 * protected
	 **/

	protected static int nextViewId = 500;

	protected ArrayList<ItemInfo> items;

	protected boolean pendingUpdate;

	protected JSAPagerAdapter adapter;

	protected DataSetObserver observer;

	/***
	 * Constructors
	 **/

	public JSAAnimatingPagerFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		items = new ArrayList<ItemInfo>();
	}

	/***
	 * Children
	 **/

	// Do nothing for children changed
	@Override
	protected void onChildrenChanged() {
	}

	@Override
	protected void showChild(int index) {
		super.showChild(index);
	}

	protected void destroyItem(ItemInfo item) {

		// The adapter destroys the item before its container leaves the layout.
		adapter.destroyItem(item.container, item.position, item.item);
		removeView(item.container);
	}

	/**
	 * Empty, like onChildrenChanged, so adding or removing containers does not reset animations
	 * each time; populateItems resets once at the end.
	 */
	@Override
	protected void onChildrenRemoved() {
	}

	@Override
	protected void hideChild(int index) {
		super.hideChild(index);
	}

	protected void addItem(int position) {
		ItemInfo item = new ItemInfo();

		item.position = position;
		item.container = getPageContainer(position);
		item.item = adapter.instantiateItem(item.container, position);

		items.add(item);
	}

	/**
	 * Only adds containers; extra children are not removed here.
	 */
	protected void ensureChildCount(int count) {
		//Ensure right count of children
		while(getChildCount() < count) {
			ViewGroup newPageContainer = createPageContainer();
			addView(newPageContainer);
			// Layout params exist only after addView, which assigns the frame's defaults; they are
			// then widened to fill the parent.
			ViewGroup.LayoutParams params = newPageContainer.getLayoutParams();
			params.width = ViewGroup.LayoutParams.MATCH_PARENT;
			params.height = ViewGroup.LayoutParams.MATCH_PARENT;
		}
	}

	protected ViewGroup getPageContainer(int position) {
		return (ViewGroup) getChildAt(position);
	}

	@Override
	public void notifyAnimatingEnded() {
		super.notifyAnimatingEnded();

		//If an update is pending, do it right now
		if(pendingUpdate) {
			populateItems();
		}
	}

	protected void populateItems() {

		if(adapter == null || getWindowToken() == null) {
			return;
		}

		// Deferred: notifyAnimatingEnded calls back in once the switch finishes.
		if(isAnimating()) {
			pendingUpdate = true;

			return;
		}

		pendingUpdate = false;

		adapter.startUpdate(this);

		//Ensure right count of children
		ensureChildCount(adapter.getCount());

		//Populate items
		if(items.size() != adapter.getCount()) {
			// A count change rebuilds everything. With 3 items and a new count of 4, the first
			// ensureChildCount adds one container. The 3 item containers are then destroyed and
			// removed, and the second ensureChildCount refills to 4 before the items are
			// instantiated.
			for(int i = 0; i < items.size(); i++) {
				destroyItem(items.get(i));
			}
			items.clear();
			ensureChildCount(adapter.getCount());

			for(int i = 0; i < adapter.getCount(); i++) {
				addItem(i);
			}
		}

		// Skipped if there is no item at the index, for example when the adapter is empty.
		if(index < items.size()) {
			ItemInfo primaryItem = items.get(index);
			adapter.setPrimaryItem(primaryItem.container, index, primaryItem.item);
		}

		adapter.finishUpdate(this);

		//Children have now changed, update the animations
		resetAnimations();
	}

	protected ViewGroup createPageContainer() {

		FrameLayout container = new FrameLayout(getContext());

		// Ids come from a static counter shared by every instance, starting at 500.
		container.setId(nextViewId++);

		return container;
	}

	/***
	 * Overrides
	 **/

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		populateItems();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		populateItems();
	}

	/***
	 * Setters/Getters
	 */

	public void setAdapter(JSAPagerAdapter pagerAdapter) {

		if(adapter != null) {

			adapter.removeDataSetObserver(observer);

			adapter.startUpdate(this);

			for(int i = 0; i < items.size(); i++) {
				ItemInfo item = items.get(i);
				destroyItem(item);
			}

			adapter.finishUpdate(this);

			// The index returns to the first page for the new adapter.
			index = 0;
			items.clear();

			resetAnimations();
		}

		adapter = pagerAdapter;

		if(adapter != null) {

			// One observer is reused across adapters; it was unregistered from the old adapter
			// above.
			if(observer == null) {
				observer = new PagerObserver();
			}

			adapter.addDataSetObserver(observer);

			populateItems();
		}
	}
}
