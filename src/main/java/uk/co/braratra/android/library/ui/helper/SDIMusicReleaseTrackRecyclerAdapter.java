/*
 * Shows a release's tracks from a plain list in which each String is a disc heading and each
 * SDITrack.TaggedTrack is a track, so the view type at a position follows from the class of the
 * item there. Headings and tracks are inflated from their own layouts and bound by holder class.
 * Track rows send taps and long presses to the listener with the holder's position, which counts
 * headings too, so the listener must look the track up with getItem rather than by track number.
 * The list is kept as passed, not copied, so changes to it need a notify call.
 */
package uk.co.braratra.android.library.ui.helper;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import java.util.List;

import nz.co.meldavia.android.proguard.JSAKeep;
import nz.co.meldavia.android.widget.adapter.JSACustomViewHolder;

import uk.co.braratra.android.library.R;
import uk.co.braratra.android.library.SDITrackHelper;
import uk.co.braratra.android.library.eo.SDITrack;
import uk.co.braratra.android.library.ui.widget.SDIDownloadButton;
import uk.co.braratra.android.library.util.SDIHtmlUtil;

/**
 * The tracks of a release as recycler rows, with a heading row (a String item) before each disc;
 * taps and long presses on a track row go to the listener.
 */
public class SDIMusicReleaseTrackRecyclerAdapter extends RecyclerView.Adapter<JSACustomViewHolder> {

	private static final int VIEW_TYPE_TRACK = 0;
	private static final int VIEW_TYPE_HEADING = 1;

	/** Told of taps and long presses on the track rows, by adapter position. */
	public interface ReleaseTrackRecyclerAdapterListener {

		void onTrackClicked(int position);

		void onTrackLongClicked(int position);
	}

	private final LayoutInflater inflater;
	/**
	 * Mixes Strings and TaggedTracks; an item of any other class is treated as a track and fails
	 * the cast when bound.
	 */
	private final List<?> items;
	private final ReleaseTrackRecyclerAdapterListener listener;

	/**
	 * @param items the rows: {@link SDITrack.TaggedTrack}s, and Strings for the disc headings
	 */
	public SDIMusicReleaseTrackRecyclerAdapter(Context context, List<?> items, ReleaseTrackRecyclerAdapterListener listener) {
		this.inflater = LayoutInflater.from(context);
		this.items = items;
		this.listener = listener;
	}

	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	@Override
	public int getItemViewType(int position) {
		// Any String is a heading, so every other item is bound as a track.
		return items.get(position) instanceof String ? VIEW_TYPE_HEADING : VIEW_TYPE_TRACK;
	}

	@Override
	public JSACustomViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		if (viewType == VIEW_TYPE_HEADING) {
			return new TrackHeadingRow(inflater.inflate(R.layout.view_music_release_track_heading, parent, false));
		}
		// Every track row shares the one listener given to the adapter.
		return new TrackRow(inflater.inflate(R.layout.view_music_release_track_row, parent, false), listener);
	}

	@Override
	public void onBindViewHolder(JSACustomViewHolder holder, int position) {
		final Object item = items.get(position);
		// Dispatching on the holder's class matches getItemViewType, since each view type only
		// ever gets its own holder class.
		if (holder instanceof TrackHeadingRow) {
			((TrackHeadingRow) holder).mTitleTextView.setText((String) item);
			return;
		}
		final TrackRow row = (TrackRow) holder;
		final SDITrack.TaggedTrack track = (SDITrack.TaggedTrack) item;
		final String number = SDITrackHelper.formatTrackNumber(track.getTrackNumber());
		// A null from formatTrackNumber is shown as empty text.
		row.mTrackNumberTextView.setText(number != null ? number : "");
		row.mTitleTextView.setText(SDIHtmlUtil.fromHtml(track.getTitle() != null ? track.getTitle() : ""));
		final String artistName = track.getArtistName();
		row.mArtistTextView.setText(artistName != null ? artistName : "");
		// The artist line collapses when the track has no artist, so rows without one are shorter.
		row.mArtistTextView.setVisibility(artistName != null ? View.VISIBLE : View.GONE);
		// Reset on every bind because a recycled holder may keep earlier state; this adapter
		// always hides them.
		row.mPlayProgressBar.setVisibility(View.GONE);
		row.mLeftIconImageView.setVisibility(View.GONE);
		row.mDownloadButton.setTrackId(track.getId());
		// Only a track of type 0 that is not cached offers the download.
		row.mDownloadButton.setVisibility(track.getTrackType() == 0 && !track.isCached() ? View.VISIBLE : View.GONE);
	}

	/**
	 * Heading holder with one text view and no click listeners, so taps on a heading never reach
	 * the listener.
	 */
	@JSAKeep
	static class TrackHeadingRow extends JSACustomViewHolder {

		@InjectView(R.id.title_text_view)
		TextView mTitleTextView;

		@JSAKeep
		public TrackHeadingRow(final View view) {
			super(view);
			ButterKnife.inject(this, view);
			// Disabled so the heading does not act as a pressable track row.
			getRow().setEnabled(false);
		}
	}

	/**
	 * Track holder whose click listeners are attached once in the constructor and read the
	 * position at click time, so rebinding does not replace them.
	 */
	@JSAKeep
	static class TrackRow extends JSACustomViewHolder {

		@InjectView(R.id.track_number_text_view)
		TextView mTrackNumberTextView;

		@InjectView(R.id.title_text_view)
		TextView mTitleTextView;

		@InjectView(R.id.artist_text_view)
		TextView mArtistTextView;

		@InjectView(R.id.row_layout)
		RelativeLayout mRowLayout;

		@InjectView(R.id.play_progress_bar)
		ProgressBar mPlayProgressBar;

		@InjectView(R.id.left_icon_image_view)
		ImageView mLeftIconImageView;

		@InjectView(R.id.download_button)
		SDIDownloadButton mDownloadButton;

		/**
		 * The listener must be non-null because both handlers below call it directly.
		 */
		@JSAKeep
		public TrackRow(final View row, final SDIMusicReleaseTrackRecyclerAdapter.ReleaseTrackRecyclerAdapterListener listener) {
			super(row);
			ButterKnife.inject(this, row);
			this.getRow().setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					// The position is read at click time, so it reflects where the holder sits now
					// rather than where it was created.
					listener.onTrackClicked(getPosition());
				}
			});
			this.getRow().setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(final View v) {
					listener.onTrackLongClicked(getPosition());
					// Returning true consumes the long press, so no ordinary click follows it.
					return true;
				}
			});
		}
	}
}
