/*
 * Keeps a copy of the section header row pinned at the top of a ListView while it scrolls. setList
 * makes this wrapper the list's scroll listener, and attachAdapter reads the list's adapter,
 * watches it for data changes and records which positions are sticky. Each scroll event calls
 * updateHeader. It finds the last sticky position at or above the first visible row, rebuilds the
 * overlay child only when that position changes, and otherwise just moves it. headerPosition and
 * stickyPositions are the state that the lookup and positioning methods share.
 */
package nz.co.meldavia.android.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Overlays a copy of the sticky row above the attached ListView, taking over its scroll listener.
 * The adapter must implement both StickyListAdapter and NewViewListAdapter, or attachAdapter
 * throws. A list without an adapter attaches with no header until attachAdapter is called again.
 */
public class JSACategoryHeaderListWrapper extends RelativeLayout implements OnScrollListener {

	/**
	 * The wrapper calls this with itself as parent and no view to reuse, so the overlay is a
	 * separate view from the list's own row at that position.
	 */
	public interface NewViewListAdapter {
		public View getView(int position, ViewGroup parent);
	}
	
	public interface StickyListAdapter {
		public boolean isSticky(int position);
	}
	
	/**
	 * Any data change or invalidation goes back through attachAdapter, which re-reads the adapter
	 * and rebuilds the sticky positions before redrawing.
	 */
	protected class SimpleDataSetObserver extends DataSetObserver {
		JSACategoryHeaderListWrapper wrapper;
		
		@Override
		public void onChanged() {
			wrapper.attachAdapter();
		}

		@Override
		public void onInvalidated() {
			wrapper.attachAdapter();
		}		
	}
	
	protected ListAdapter adapter;
	protected DataSetObserver dataSetObserver;
	protected int headerPosition;
	protected ListView listView;
	/**
	 * Ascending list positions, filled in index order by rebuildStickyPositions; both find methods
	 * scan assuming that order.
	 */
	protected List<Integer> stickyPositions;
	
	public JSACategoryHeaderListWrapper(Context context) {
		super(context);
		SimpleDataSetObserver observer = new SimpleDataSetObserver();
		observer.wrapper = this;
		this.dataSetObserver = observer;
		this.headerPosition = -1;
	}
	
	/**
	 * Returns the largest sticky position not after the given one: with sticky rows [0, 5, 12] and
	 * position 7 the backward scan returns 5; with [5, 12] and position 3 it returns -1.
	 */
	protected int findPreviousHeader(int position) {
		int result;
		if(this.stickyPositions == null || this.listView == null || this.adapter == null || this.adapter.getCount() == 0)
			result = -1;
		else {
			for(int i = this.stickyPositions.size() -1;i >= 0;i--) {
				result = this.stickyPositions.get(i);
				if(result <= position)
					return result;
			}
			return -1;
		}
		return result;
	}

	/**
	 * The observer comes off the old adapter first because the platform's observable rejects a
	 * second registration of the same observer, and this method also runs from that observer on
	 * each change.
	 */
	public void attachAdapter() {
		if(this.adapter != null)
			this.adapter.unregisterDataSetObserver(this.dataSetObserver);
		if(this.listView == null) {
			this.rebuildStickyPositions();
			this.updateHeader();
			return;
		}
		this.adapter = this.listView.getAdapter();
		boolean intercepted = this.adapter instanceof StickyListAdapter && (this.adapter instanceof NewViewListAdapter);
		if(!intercepted && this.adapter != null)
			throw new IllegalArgumentException("list adapter must implement StickyListAdapter and NewViewAdapter");
		if(this.adapter != null)
			this.adapter.registerDataSetObserver(this.dataSetObserver);
		this.rebuildStickyPositions();
		this.updateHeader();
	}

	protected int findNextHeader(int position) {
		int result;
		if(this.stickyPositions == null || this.listView == null || this.adapter == null || this.adapter.getCount() == 0)
			result = -1;
		else {
			for(int i = 0;i < this.stickyPositions.size();i++) {
				result = this.stickyPositions.get(i);
				if(result >= position)
					return result;
			}
			return -1;
		}
		return result;
	}

	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
		ViewGroup.LayoutParams params = super.generateDefaultLayoutParams();
		params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		return params;
	}

    protected void rebuildStickyPositions() {
		if(this.adapter == null)
			this.stickyPositions = null;
		else {
			this.stickyPositions = new ArrayList<Integer>();
			StickyListAdapter adapter = (StickyListAdapter)this.adapter;
			for(int i = 0;i < this.adapter.getCount();i++)
				if(adapter.isSticky(i))
					this.stickyPositions.add(i);
		}
	}

	protected void updateHeader() {
		int next = this.listView == null ? -1 : this.findPreviousHeader(this.listView.getFirstVisiblePosition());
		if(this.headerPosition == next) {
			if(this.headerPosition != -1)
				this.positionHeaderView();
		}
		else {
			this.removeAllViews();
			this.headerPosition = next;
			if(this.headerPosition == -1) return;
			this.createHeaderView();
			this.positionHeaderView();
		}
	}

	protected void createHeaderView() {
		if(this.adapter == null) return;
		NewViewListAdapter adapter = (NewViewListAdapter)this.adapter;
		// Builds the overlay at its measured size in the top-left corner; addView gives a view
		// without layout params the ones from generateDefaultLayoutParams, which
		// positionHeaderView later casts to RelativeLayout params.
		View view = adapter.getView(this.headerPosition, this);
		if(view == null) return;
		this.addView(view);
		ViewGroup.LayoutParams params = this.generateDefaultLayoutParams();
		this.measureChild(view, params.width, params.height);
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
	}

	protected void positionHeaderView() {
		if(this.listView == null || this.getChildCount() == 0 || this.headerPosition == -1) return;
		int firstPos = this.listView.getFirstVisiblePosition();
		int nextHeader = this.findNextHeader(this.headerPosition + 1); //Find the next header after the current one
		View headerView = this.getChildAt(0);
		// The overlay is hidden only while the real header row is the first visible row and its
		// top is not above the list edge, so it takes over once that row starts to scroll off.
		boolean leeway = firstPos != this.headerPosition || this.listView.getChildCount() == 0 || this.listView.getChildAt(0).getTop() < 0;
		headerView.setVisibility(leeway ? View.VISIBLE : View.INVISIBLE);
		int stickToTop = 0;
		//Check if we actually have a header after this one. If we do, hide partway when it approaches top
		if(nextHeader != -1) {
			if(nextHeader == firstPos + 1) {
				if(this.listView.getChildCount() < 2)
					stickToTop = 0;
				else {
					View nextHeaderView = this.listView.getChildAt(1);
					// When the next sticky row is the second visible child, the overlay is pushed
					// up by its overlap: header height 40, divider 2 and next row top 30 give 30 -
					// 40 - 2 = -12, so it sits 12 pixels higher; a top of 100 gives 58, clamped to
					// 0.
					stickToTop = Math.min(nextHeaderView.getTop() - headerView.getHeight() - this.listView.getDividerHeight(), 0);
				}
			}
		}
		((LayoutParams)headerView.getLayoutParams()).topMargin = stickToTop;
		headerView.requestLayout();
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		this.updateHeader();
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {}
	
	/**
	 * A previous list loses its scroll listener here, so only one list drives the header at a
	 * time.
	 */
	public void setList(ListView listView) {
		if(this.listView == listView) return;
		if(this.listView != null)
			this.listView.setOnScrollListener(null);
		this.listView = listView;
		if(this.listView != null)
			this.listView.setOnScrollListener(this);
		if(this.listView != null)
			this.listView.setVerticalFadingEdgeEnabled(false);
		this.attachAdapter();
	}
}
