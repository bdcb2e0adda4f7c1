package nz.co.meldavia.android.widget.adapter;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the rows of several adapters one after another. The view types of the merged adapter are
 * the distinct row layouts of all its adapters, so adapters that share a layout share a view type
 * and recycle each other's rows.
 */
public class JSAMergeAdapter extends BaseAdapter {

	protected final List<JSAViewTypeIndexedAdapter> adapters = new ArrayList<JSAViewTypeIndexedAdapter>();

	/** Layout resource id of each merged view type, in order of first appearance. */
	protected final List<Integer> viewTypes = new ArrayList<Integer>();

	protected final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			notifyDataSetChanged();
		}

		@Override
		public void onInvalidated() {
			notifyDataSetInvalidated();
		}
	};

	/**
	 * Adds the adapter's rows after those already merged. View types are fixed once a list view
	 * holds this adapter, so adapters are added before it is set on one.
	 */
	public void addAdapter(JSAViewTypeIndexedAdapter adapter) {
		adapters.add(adapter);

		for (Integer layoutId : adapter.getViewTypes()) {
			if (!viewTypes.contains(layoutId)) {
				viewTypes.add(layoutId);
			}
		}

		adapter.registerDataSetObserver(observer);
		notifyDataSetChanged();
	}

	/**
	 * @return the adapter holding the merged position, or null when it is out of range
	 */
	public JSAViewTypeIndexedAdapter getAdapterForPosition(int position) {
		if (position < 0) {
			return null;
		}

		for (JSAViewTypeIndexedAdapter adapter : adapters) {
			int count = adapter.getCount();

			if (position < count) {
				return adapter;
			}

			position -= count;
		}

		return null;
	}

	/**
	 * @return the merged position as a position in the adapter holding it, or -1 when it is out
	 *         of range
	 */
	public int getPositionInAdapter(int position) {
		if (position < 0) {
			return -1;
		}

		for (JSAViewTypeIndexedAdapter adapter : adapters) {
			int count = adapter.getCount();

			if (position < count) {
				return position;
			}

			position -= count;
		}

		return -1;
	}

	@Override
	public int getCount() {
		int count = 0;

		for (JSAViewTypeIndexedAdapter adapter : adapters) {
			count += adapter.getCount();
		}

		return count;
	}

	@Override
	public Object getItem(int position) {
		return getAdapterForPosition(position).getItem(getPositionInAdapter(position));
	}

	@Override
	public long getItemId(int position) {
		return getAdapterForPosition(position).getItemId(getPositionInAdapter(position));
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return getAdapterForPosition(position).getView(getPositionInAdapter(position), convertView, parent);
	}

	@Override
	public int getViewTypeCount() {
		return Math.max(1, viewTypes.size());
	}

	/**
	 * The adapter's own view type indexes its layouts; the merged type is the index of that layout
	 * among the merged layouts. A row the adapter does not recycle keeps its ignore type.
	 */
	@Override
	public int getItemViewType(int position) {
		JSAViewTypeIndexedAdapter adapter = getAdapterForPosition(position);
		int viewType = adapter.getItemViewType(getPositionInAdapter(position));

		if (viewType < 0) {
			return viewType;
		}

		return viewTypes.indexOf(adapter.getViewTypes().get(viewType));
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return getAdapterForPosition(position).isEnabled(getPositionInAdapter(position));
	}

}
