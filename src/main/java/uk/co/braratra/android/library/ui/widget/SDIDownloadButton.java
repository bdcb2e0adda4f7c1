/*
 * Shows a track's download state as an image button and passes clicks to a single listener. The
 * row sets the track id and the state. setState picks the image and content description through
 * showState, and the constructors apply the starting NOT_DOWNLOADED look. The button wires its own
 * click listener once at construction and hands itself to whatever OnDownloadButtonClickListener
 * is set.
 */
package uk.co.braratra.android.library.ui.widget;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatImageButton;
import android.util.AttributeSet;
import android.view.View;

import uk.co.braratra.android.library.R;
import uk.co.braratra.android.library.eo.SDITrack;

/**
 * The download control of a track row: an image button that shows where the row's track stands
 * (not downloaded, queued, downloaded, or stream only) and reports a click to its
 * OnDownloadButtonClickListener. What a click does (queue the track, open the download list) is the
 * screen's to decide; the screens set the button QUEUED once they have queued its track.
 */
public class SDIDownloadButton extends AppCompatImageButton {

	/**
	 * Where the button's track stands.
	 */
	public enum State {
		/** Can be downloaded and isn't queued. */
		NOT_DOWNLOADED,
		/** Waiting in (or going through) the download queue. */
		QUEUED,
		/** Kept on the device, so it plays without a connection. */
		DOWNLOADED,
		/** Can only be streamed, never downloaded. */
		STREAM_ONLY;

		/**
		 * The state a track shows for its cache state: a downloaded or fully cached track is
		 * DOWNLOADED; any other track (no state known, not cached, partly cached) is QUEUED while it
		 * is in the download queue and NOT_DOWNLOADED otherwise.
		 */
		@NonNull
		public static State fromCacheState(@Nullable SDITrack.CacheState cacheState, boolean queued) {
			if (cacheState != null && cacheState.isCached()) {
				return DOWNLOADED;
			}
			return queued ? QUEUED : NOT_DOWNLOADED;
		}
	}

	/**
	 * Told when the button is clicked.
	 */
	public interface OnDownloadButtonClickListener {

		void onDownloadButtonClicked(SDIDownloadButton button);
	}

	/**
	 * -1 marks a button that no row has bound yet.
	 */
	private long trackId = -1;

	private State state = State.NOT_DOWNLOADED;

	private OnDownloadButtonClickListener onDownloadButtonClickListener;

	public SDIDownloadButton(Context context) {
		super(context);
		init();
	}

	public SDIDownloadButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public SDIDownloadButton(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	private void init() {
		// The inner click listener is installed once. A later setOnClickListener call on the
		// button would replace it and cut off the download listener.
		super.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (onDownloadButtonClickListener != null) {
					// The button passes itself, so the listener can read its track id and change
					// its state.
					onDownloadButtonClickListener.onDownloadButtonClicked(SDIDownloadButton.this);
				}
			}
		});
		// Applies the starting NOT_DOWNLOADED image, so a new button never shows a blank image.
		showState();
	}

	/**
	 * The track the button stands for; -1 until a row sets it.
	 */
	public long getTrackId() {
		return trackId;
	}

	public void setTrackId(long trackId) {
		this.trackId = trackId;
	}

	@NonNull
	public State getState() {
		return state;
	}

	/**
	 * Shows the state at once; null counts as NOT_DOWNLOADED.
	 */
	public void setState(@Nullable State state) {
		this.state = state != null ? state : State.NOT_DOWNLOADED;
		showState();
	}

	/**
	 * Replaces the listener; null makes clicks do nothing.
	 */
	public void setOnDownloadButtonClickListener(@Nullable OnDownloadButtonClickListener listener) {
		this.onDownloadButtonClickListener = listener;
	}

	private void showState() {
		final int imageId;
		final int descriptionId;
		// Image and content description change together, so screen readers announce the state the
		// image shows.
		switch (state) {
			case QUEUED:
				imageId = R.drawable.sdi_download_button_queued;
				descriptionId = R.string.sdi_download_button_queued;
				break;
			case DOWNLOADED:
				imageId = R.drawable.sdi_download_button_downloaded;
				descriptionId = R.string.sdi_download_button_downloaded;
				break;
			case STREAM_ONLY:
				imageId = R.drawable.sdi_download_button_stream_only;
				descriptionId = R.string.sdi_download_button_stream_only;
				break;
			// NOT_DOWNLOADED takes the default branch.
			default:
				imageId = R.drawable.sdi_download_button_not_downloaded;
				descriptionId = R.string.sdi_download_button_not_downloaded;
				break;
		}
		setImageResource(imageId);
		setContentDescription(getContext().getString(descriptionId));
	}
}
