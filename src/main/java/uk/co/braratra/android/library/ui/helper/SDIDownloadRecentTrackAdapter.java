/*
 * Binds SDIPlayableItem rows through JSACustomArrayAdapter, which builds a RowWrapper for each row
 * and calls bindRowItem and updateRow. Title and artist are HTML-decoded, with empty text for
 * null. The divider is hidden under the last row.
 */
package uk.co.braratra.android.library.ui.helper;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import java.util.List;

import butterknife.ButterKnife;
import butterknife.InjectView;

import nz.co.meldavia.android.widget.adapter.JSACustomArrayAdapter;
import nz.co.meldavia.android.widget.adapter.JSACustomRowWrapper;

import uk.co.braratra.android.library.R;
import uk.co.braratra.android.library.util.SDIHtmlUtil;

/**
 * Adapter for the recently downloaded tracks of the download screen. It shows the list it is given
 * (the screen fills and clears that same list), so a row's position is the item's index there.
 */
public class SDIDownloadRecentTrackAdapter extends JSACustomArrayAdapter<SDIPlayableItem, SDIDownloadRecentTrackAdapter.RowWrapper> {

	public SDIDownloadRecentTrackAdapter(final Context context, final List<SDIPlayableItem> items) {
		super(RowWrapper.class, context, R.layout.row_download_recent_track, items);
	}

	@Override
	protected void bindRowItem(final RowWrapper row, final SDIPlayableItem item) {
		final String title = item.getTitle();
		row.mTrackTitle.setText(title != null ? SDIHtmlUtil.decodeHtml(title) : "");
		final String artist = item.getArtistName();
		row.mTrackArtists.setText(artist != null ? SDIHtmlUtil.decodeHtml(artist) : "");
	}

	@Override
	protected void updateRow(final RowWrapper row, final int position) {
		// The base binding runs first. The divider is then set from the row's position, which
		// bindRowItem doesn't receive. INVISIBLE rather than GONE keeps the last row the same
		// height as the others.
		super.updateRow(row, position);
		// no bottom border under the last row
		row.mDivider.setVisibility(position == getCount() - 1 ? View.INVISIBLE : View.VISIBLE);
	}

	/**
	 * The views of a recent track's row.
	 */
	public static class RowWrapper extends JSACustomRowWrapper {

		@InjectView(R.id.track_title)
		TextView mTrackTitle;
		@InjectView(R.id.track_artists)
		TextView mTrackArtists;
		@InjectView(R.id.divider)
		View mDivider;

		/**
		 * ButterKnife.inject fills the three annotated fields from the row view. They are
		 * package-private because ButterKnife can't set private fields.
		 */
		public RowWrapper(final View row) {
			super(row);
			ButterKnife.inject(this, row);
		}
	}
}
