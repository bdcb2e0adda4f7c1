/*
 * Adapter with exactly one disabled row, reporting a single view type (the header layout) through
 * JSAViewTypeIndexedAdapter. On every getView it asks the callback whether its section has tracks.
 * That answer hides or shows the empty note and, for the queue only, the clear button. A tap on
 * the button logs an analytics event, starts the clear-queue service and tells the callback.
 * Changes in the sections show only when the row is bound again.
 */
package uk.co.braratra.android.library.ui.helper;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;

import nz.co.meldavia.android.widget.adapter.JSAViewTypeIndexedAdapter;

import uk.co.braratra.android.library.R;
import uk.co.braratra.android.library.eo.database.launcher.SDIDatabaseJobLauncher;
import uk.co.braratra.android.library.util.SDIAnalyticsUtil;

/**
 * The heading of a section of the download screen's list: one row with the section's title, a note
 * while the section is empty, and for the queue a button that clears it. The row takes no taps of
 * its own (it is no track).
 */
public class SDIDownloadHeaderTrackAdapter extends BaseAdapter implements JSAViewTypeIndexedAdapter {

	/** The sections of the download screen. */
	public enum HeaderType {
		/** The tracks waiting, downloading or failed. */
		QUEUE,
		/** The tracks downloaded most recently. */
		RECENT
	}

	/** The screen the heading belongs to. */
	public interface DownloadHeaderTrackAdaptorCallback {

		/** The heading's action was taken (the queue is being cleared). */
		void onHeaderActionClicked();

		/** Whether the queue section holds tracks. */
		boolean hasQueueTracks();

		/** Whether the recent section holds tracks. */
		boolean hasRecentTracks();
	}

	private final Context context;
	private final HeaderType headerType;
	private final DownloadHeaderTrackAdaptorCallback callback;

	public SDIDownloadHeaderTrackAdapter(final Context context, final HeaderType headerType, final DownloadHeaderTrackAdaptorCallback callback) {
		this.context = context;
		this.headerType = headerType;
		this.callback = callback;
	}

	@Override
	public int getCount() {
		// Always one row, whether or not the section has tracks. Emptiness is shown inside the
		// row.
		return 1;
	}

	@Override
	public Object getItem(final int position) {
		return null;
	}

	@Override
	public long getItemId(final int position) {
		// -1 because the row stands for no item.
		return -1L;
	}

	@Override
	public boolean areAllItemsEnabled() {
		// With isEnabled also false, the list gives the heading no selection or click.
		return false;
	}

	@Override
	public boolean isEnabled(final int position) {
		return false;
	}

	@Override
	public List<Integer> getViewTypes() {
		// getItemViewType's 0 indexes into this one-element list.
		return Collections.singletonList(R.layout.row_download_header);
	}

	@Override
	public int getItemViewType(final int position) {
		return 0;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.row_download_header, parent, false);
		}
		final TextView title = (TextView) convertView.findViewById(R.id.header_title);
		final TextView empty = (TextView) convertView.findViewById(R.id.header_empty);
		final Button action = (Button) convertView.findViewById(R.id.header_action);

		final boolean queue = headerType == HeaderType.QUEUE;
		// Asked on each bind, so the row reflects the callback at the moment it's drawn. For
		// example, a queue with tracks shows the button and hides the empty note.
		final boolean hasTracks = queue ? callback.hasQueueTracks() : callback.hasRecentTracks();

		title.setText(queue ? R.string.download_header_queue : R.string.download_header_recent);
		empty.setText(queue ? R.string.download_header_queue_empty : R.string.download_header_recent_empty);
		empty.setVisibility(hasTracks ? View.GONE : View.VISIBLE);

		if (queue && hasTracks) {
			action.setVisibility(View.VISIBLE);
			// A new listener on each bind. The else branch clears it, so a reused, hidden button
			// can't fire.
			action.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					SDIAnalyticsUtil.cancelDownload();
					// The callback is told as soon as the service starts, not once the queue is
					// actually empty.
					SDIDatabaseJobLauncher.ClearDownloadQueueIntentService.start(context);
					callback.onHeaderActionClicked();
				}
			});
		} else {
			action.setVisibility(View.GONE);
			action.setOnClickListener(null);
		}
		return convertView;
	}
}
