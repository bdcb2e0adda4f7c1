package nz.co.meldavia.android.widget.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows single views and the items of several recycler adapters one after another, in the order
 * they were added. Each adapter's view types pass through unchanged, so adapters whose holders
 * differ must use different view types; each added view gets a negative view type of its own.
 */
public class JSAMergeRecyclerAdapter<T extends RecyclerView.Adapter> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	/**
	 * Where a merged position lies: the adapter holding it (null for an added view), the merged
	 * position and the position within that adapter.
	 */
	public static class LocalAdapter<T> {
		public final T adapter;
		public final int position;
		public final int localPosition;
		/** The adapter or added view holding the position. */
		protected final Object piece;

		protected LocalAdapter(Object piece, T adapter, int position, int localPosition) {
			this.piece = piece;
			this.adapter = adapter;
			this.position = position;
			this.localPosition = localPosition;
		}
	}

	/** One added view, shown as a single item. */
	protected static class ViewPiece {
		protected final View view;
		protected final int viewType;

		protected ViewPiece(View view, int viewType) {
			this.view = view;
			this.viewType = viewType;
		}
	}

	protected final Context context;

	/** Added adapters and views (as ViewPiece), in order. */
	protected final List<Object> pieces = new ArrayList<Object>();

	/** The adapter that last gave each view type, which makes the holders of that type. */
	protected final SparseArray<T> typeOwners = new SparseArray<T>();

	protected int nextViewType = -1;

	protected final RecyclerView.AdapterDataObserver observer = new RecyclerView.AdapterDataObserver() {
		@Override
		public void onChanged() {
			notifyDataSetChanged();
		}

		@Override
		public void onItemRangeChanged(int positionStart, int itemCount) {
			notifyDataSetChanged();
		}

		@Override
		public void onItemRangeInserted(int positionStart, int itemCount) {
			notifyDataSetChanged();
		}

		@Override
		public void onItemRangeRemoved(int positionStart, int itemCount) {
			notifyDataSetChanged();
		}

		@Override
		public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
			notifyDataSetChanged();
		}
	};

	public JSAMergeRecyclerAdapter(Context context) {
		this.context = context;
	}

	public Context getContext() {
		return context;
	}

	public void addAdapter(T adapter) {
		pieces.add(adapter);
		adapter.registerAdapterDataObserver(observer);
		notifyDataSetChanged();
	}

	public void removeAdapter(T adapter) {
		if (pieces.remove(adapter)) {
			adapter.unregisterAdapterDataObserver(observer);
			notifyDataSetChanged();
		}
	}

	/**
	 * Removes every adapter; added views stay.
	 */
	public void removeAllAdapters() {
		for (T adapter : getAdapters()) {
			removeAdapter(adapter);
		}
	}

	public void addView(View view) {
		pieces.add(new ViewPiece(view, nextViewType--));
		notifyDataSetChanged();
	}

	public void removeView(View view) {
		for (int i = 0; i < pieces.size(); i++) {
			Object piece = pieces.get(i);

			if (piece instanceof ViewPiece && ((ViewPiece) piece).view == view) {
				pieces.remove(i);
				notifyDataSetChanged();
				return;
			}
		}
	}

	/**
	 * Removes every adapter and view.
	 */
	public void clear() {
		removeAllAdapters();
		pieces.clear();
		notifyDataSetChanged();
	}

	@SuppressWarnings("unchecked")
	public List<T> getAdapters() {
		List<T> adapters = new ArrayList<T>();

		for (Object piece : pieces) {
			if (!(piece instanceof ViewPiece)) {
				adapters.add((T) piece);
			}
		}

		return adapters;
	}

	public int getAdapterCount() {
		return getAdapters().size();
	}

	public int indexOfAdapter(T adapter) {
		return getAdapters().indexOf(adapter);
	}

	public boolean isEmpty() {
		return getItemCount() == 0;
	}

	/**
	 * @return where the merged position lies, or null when it is out of range
	 */
	@SuppressWarnings("unchecked")
	public LocalAdapter<T> getLocalAdapter(int position) {
		if (position < 0) {
			return null;
		}

		int localPosition = position;

		for (Object piece : pieces) {
			int count = (piece instanceof ViewPiece) ? 1 : ((T) piece).getItemCount();

			if (localPosition < count) {
				return new LocalAdapter<T>(piece, (piece instanceof ViewPiece) ? null : (T) piece, position, localPosition);
			}

			localPosition -= count;
		}

		return null;
	}

	public LocalAdapter<T> getPositionInfo(int position) {
		return getLocalAdapter(position);
	}

	@SuppressWarnings("unchecked")
	@Override
	public int getItemCount() {
		int count = 0;

		for (Object piece : pieces) {
			count += (piece instanceof ViewPiece) ? 1 : ((T) piece).getItemCount();
		}

		return count;
	}

	@SuppressWarnings("unchecked")
	@Override
	public int getItemViewType(int position) {
		LocalAdapter<T> local = getLocalAdapter(position);

		if (local.adapter == null) {
			return ((ViewPiece) local.piece).viewType;
		}

		int viewType = local.adapter.getItemViewType(local.localPosition);

		typeOwners.put(viewType, local.adapter);

		return viewType;
	}

	@SuppressWarnings("unchecked")
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		for (Object piece : pieces) {
			if (piece instanceof ViewPiece && ((ViewPiece) piece).viewType == viewType) {
				return new RecyclerView.ViewHolder(((ViewPiece) piece).view) {};
			}
		}

		return typeOwners.get(viewType).onCreateViewHolder(parent, viewType);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		LocalAdapter<T> local = getLocalAdapter(position);

		if (local.adapter != null) {
			local.adapter.onBindViewHolder(holder, local.localPosition);
		}
	}

}
