/*
 * Adapts a list of shop releases, owned by the caller, for a list or grid view. It inflates a cell
 * layout in GRID mode and a row layout otherwise. Each getView binds the title, artist and cover,
 * attaches a new cover tap handler for the current item, and marks the row activated when its
 * release id equals the selected id. Grid cells get a fixed height unless list mode is on. Covers
 * are cleared when rows go to the scrap heap, so the adapter must also be registered as the view's
 * recycler listener.
 */
package uk.co.braratra.android.library.ui.helper;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;

import java.util.List;

import uk.co.braratra.android.library.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.eo.SDIShopRelease;

/**
 * Shop releases in a list or a grid view: each row shows the release's cover, title and artist; a
 * grid's cells are as tall as they are wide. The selected (highlighted) release's row is marked.
 * A tap on a row's cover tells the {@link RowClickListener}.
 */
public class SDIShopReleaseListAdapter<T extends SDIShopRelease> extends BaseAdapter implements AbsListView.RecyclerListener {

	/** Rows of a list, or cells of a grid. */
	public enum LayoutMode { LIST, GRID }

	public interface RowClickListener<T> {
		void onRowClick(T item);
	}

	private final Context context;
	private final List<T> items;
	private final RowClickListener<T> listener;
	private final LayoutMode layoutMode;
	private final int itemSize;
	/**
	 * Release id of the marked row; it is -1 by default, so no row is marked unless a release has
	 * that id.
	 */
	private long selectedId = -1L;
	private boolean listMode;

	/**
	 * @param items    The releases, the list the caller keeps filling (notify after a change).
	 * @param itemSize A grid cell's height in pixels; 0 leaves the cell's own.
	 */
	public SDIShopReleaseListAdapter(Context context, List<T> items, RowClickListener<T> listener, LayoutMode layoutMode, int itemSize) {
		this.context = context;
		this.items = items;
		this.listener = listener;
		this.layoutMode = layoutMode;
		this.itemSize = itemSize;
	}

	public void setSelectedId(long selectedId) {
		this.selectedId = selectedId;
	}

	/**
	 * Same as setSelectedId; neither refreshes the view, so rows already shown keep their mark
	 * until they are bound again.
	 */
	public void setHighlightedId(long highlightedId) {
		setSelectedId(highlightedId);
	}

	/** Whether the rows are a plain list's (full width, no fixed height). */
	public void setListMode(boolean listMode) {
		this.listMode = listMode;
	}

	public void setListLayout(boolean listLayout) {
		setListMode(listLayout);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public T getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are release ids, and hasStableIds promises they don't change for an item, so each
		// release in the list should have its own id.
		return items.get(position).getReleaseId();
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Reuses the recycled view when one is given; the layout is chosen by layoutMode, which is
		// fixed per adapter, so every recycled view has the same kind.
		final View row = convertView != null ? convertView
				: LayoutInflater.from(context).inflate(layoutMode == LayoutMode.GRID ? R.layout.sdi_cell_shop_release : R.layout.sdi_row_shop_release, parent, false);
		final T item = getItem(position);

		// Fixed height applies only to grid cells outside list mode with a positive size; e.g.
		// itemSize 240 sets the height to 240, while itemSize 0 keeps the layout's height. It is
		// skipped when the view has no layout params.
		if (layoutMode == LayoutMode.GRID && !listMode && itemSize > 0) {
			final ViewGroup.LayoutParams params = row.getLayoutParams();
			if (params != null) {
				params.height = itemSize;
			}
		}

		((TextView) row.findViewById(R.id.title)).setText(item.getTitle());
		((TextView) row.findViewById(R.id.artist)).setText(item.getArtistName());
		final NetworkImageView cover = (NetworkImageView) row.findViewById(R.id.cover);
		cover.setImageUrl(item.getImageUrl(), SDIApplication.getImageLoader());
		// A new listener is attached on every bind, so a recycled row's cover reports the item it
		// now shows rather than the one it held before.
		cover.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onRowClick(item);
				}
			}
		});
		// Set on every bind, so a recycled row never keeps the mark of its previous release.
		row.setActivated(item.getReleaseId() == selectedId);
		return row;
	}

	@Override
	public void onMovedToScrapHeap(View view) {
		// a recycled row shows no old cover while the next one loads
		final View cover = view.findViewById(R.id.cover);
		if (cover instanceof NetworkImageView) {
			((NetworkImageView) cover).setImageUrl(null, SDIApplication.getImageLoader());
		}
	}
}
