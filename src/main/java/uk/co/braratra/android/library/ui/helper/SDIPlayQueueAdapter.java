/*
 * Backs the play queue list with the screen's own list of playable items, binding each row's
 * title, artist, drag handle and download button on every getView. On each bind the current item
 * is fetched from the player model and matched with isSameItem, and a match is drawn with a bold
 * title. Download button clicks go to the adapter's listener with the row position. Rows moved to
 * the scrap heap drop their button listener.
 */
package uk.co.braratra.android.library.ui.helper;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import uk.co.braratra.android.library.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.ui.widget.SDIDownloadButton;

/**
 * The rows of the play queue screen, over the list the screen holds (it refills that list and
 * tells the adapter): each item's title and artist, the playing one in bold, a drag handle while
 * the queue is editable, and a download button for a store track not on the device yet.
 */
public class SDIPlayQueueAdapter extends BaseAdapter implements AbsListView.RecyclerListener {

	private final LayoutInflater inflater;
	private final SDIApplicationModel model;
	/**
	 * Held as given; after the screen changes it, notifyDataSetChanged must be called before the
	 * list reads it again.
	 */
	private final List<SDIPlayableItem> items;
	private boolean editable;
	private SDIShopReleaseTrackListAdapter.OnDownloadButtonAdapterClickListener<? super SDIPlayQueueAdapter> downloadButtonClickListener;

	public SDIPlayQueueAdapter(Context context, SDIApplicationModel model, List<SDIPlayableItem> items) {
		this.inflater = LayoutInflater.from(context);
		this.model = model;
		this.items = items;
	}

	/** Whether the rows show their drag handle. */
	public void setEditable(boolean editable) {
		// Rebinds the visible rows so their drag handles follow the new value.
		this.editable = editable;
		notifyDataSetChanged();
	}

	public void setOnDownloadButtonClickListener(SDIShopReleaseTrackListAdapter.OnDownloadButtonAdapterClickListener<? super SDIPlayQueueAdapter> listener) {
		this.downloadButtonClickListener = listener;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The track id, so two queue entries of the same track share an id.
		return items.get(position).getTrackId();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A recycled row is bound again in full below, since every view's state is set again on
		// each call.
		final View row = convertView != null ? convertView : inflater.inflate(R.layout.sdi_play_queue_row, parent, false);
		final SDIPlayableItem item = items.get(position);

		final TextView titleView = (TextView) row.findViewById(R.id.track_title_text_view);
		final TextView artistView = (TextView) row.findViewById(R.id.artist_name_text_view);
		final View dragHandle = row.findViewById(R.id.text_drag_handle);
		final SDIDownloadButton downloadButton = (SDIDownloadButton) row.findViewById(R.id.download_button);

		titleView.setText(item.getTrackTitle());
		artistView.setText(item.getTrackArtistName());

		final SDIPlayableItem currentItem = model.getPlayerModel().getCurrentItem();
		// Bold only when there is a current item and it is the same item as this row's.
		final boolean isCurrent = currentItem != null && item.isSameItem(currentItem);
		titleView.setTypeface(null, isCurrent ? Typeface.BOLD : Typeface.NORMAL);

		dragHandle.setVisibility(editable ? View.VISIBLE : View.GONE);

		// a store track not on the device yet can be downloaded from here
		final boolean queued = SDIApplication.getDownloadQueue() != null && SDIApplication.getDownloadQueue().isQueued(item.getTrackId());
		// Shown only for play-counted items that are not yet downloaded.
		downloadButton.setVisibility(item.isPlayCounted() && !item.isDownloaded() ? View.VISIBLE : View.GONE);
		downloadButton.setTrackId(item.getTrackId());
		downloadButton.setState(SDIDownloadButton.State.fromCacheState(item.getCacheState(), queued));
		// A new listener on each bind carries this row's position and reads the adapter's listener
		// at click time, so a listener set later still applies.
		downloadButton.setOnDownloadButtonClickListener(new SDIDownloadButton.OnDownloadButtonClickListener() {
			@Override
			public void onDownloadButtonClicked(SDIDownloadButton button) {
				if (downloadButtonClickListener != null) {
					downloadButtonClickListener.onClick(SDIPlayQueueAdapter.this, position, button);
				}
			}
		});

		return row;
	}

	@Override
	public void onMovedToScrapHeap(View view) {
		final SDIDownloadButton downloadButton = (SDIDownloadButton) view.findViewById(R.id.download_button);
		if (downloadButton != null) {
			downloadButton.setOnDownloadButtonClickListener(null);
		}
	}
}
