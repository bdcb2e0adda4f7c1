/*
 * Binds chart tracks into recycler rows through an image fade-in base adapter; constructor flags
 * choose whether chart numbers show and whether the subtitle is the artist or the release. Each
 * bind sets the unescaped title and subtitle, the chart number, a themed default image and a cover
 * load at a square size fixed at construction. It then runs the shared purchasable-row binding and
 * overrides it for the track being bought. The buy button logs analytics and calls the listener,
 * and the preview button opens the track from the fragment's activity. Row clicks reach the base
 * class's listener only while enabled; the chosen listener is kept here so that enabling clicks
 * again restores it.
 */
package uk.co.braratra.android.library.ui.helper.adapter;

import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import java.util.List;

import nz.co.meldavia.android.proguard.JSAKeep;
import nz.co.meldavia.android.util.JSADimensionUtil;
import nz.co.meldavia.android.util.JSAResourceUtil;
import nz.co.meldavia.android.widget.adapter.JSACustomArrayRecyclerAdapter;
import nz.co.meldavia.android.widget.adapter.JSACustomViewHolder;

import uk.co.braratra.android.library.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.eo.SDIChartTrack;
import uk.co.braratra.android.library.imageloader.SDIVolleyImageLoaderUtil;
import uk.co.braratra.android.library.imageloader.SDIVolleyNetworkImageView;
import uk.co.braratra.android.library.util.SDIHtmlUtil;
import uk.co.braratra.android.library.util.SDIImageFadeUtil;
import uk.co.braratra.android.library.util.SDIShopArtistUtil;
import uk.co.braratra.android.library.util.SDIShopItemRowUtil;

/**
 * Recycler adapter for chart tracks: each row the track's chart number, title, artist (or release)
 * and cover, a preview button that plays the track's preview, and its buy button; the track being
 * bought shows a spinner in place of its buy button.
 */
public class SDIChartTrackRecyclerAdapter extends SDIImageFadeUtil.ImageFadeInRecyclerAdapter<SDIChartTrack, SDIChartTrackRecyclerAdapter.ViewHolder> {

	/** What a row asks of the screen. */
	public interface AdapterListener {

		/** The track's buy button was tapped. */
		void onBuyClicked(SDIChartTrack track);
	}

	/**
	 * Kept so its activity can be reached when a preview is tapped, which happens after
	 * construction.
	 */
	private final Fragment fragment;
	private final boolean showChartNumbers;
	private final boolean showArtistNames;
	private final String source;
	private final AdapterListener listener;
	/**
	 * Square cover side in pixels, fixed from the context at construction.
	 */
	private final int imageSize;
	/**
	 * It is -1 by default, so no row shows a spinner unless a track's id is -1; it is matched
	 * against getTrackId.
	 */
	private long selectedTrackId = -1L;
	/**
	 * True by default, so a listener set before any call to setItemClickEnabled takes effect at
	 * once.
	 */
	private boolean itemClickEnabled = true;
	/**
	 * The listener given last, kept even while clicks are disabled so that enabling them again
	 * restores it.
	 */
	private JSACustomArrayRecyclerAdapter.OnListItemClickListener itemClickListener;

	/** A chart's rows: chart numbers and artist names shown. */
	public SDIChartTrackRecyclerAdapter(Fragment fragment, List<SDIChartTrack> tracks, String source, AdapterListener listener) {
		this(fragment, tracks, true, true, source, listener);
	}

	/**
	 * @param showChartNumbers whether rows show the chart number
	 * @param showArtistNames  whether rows show the artist's name (else the release's title)
	 * @param source           the screen's name, for analytics
	 */
	public SDIChartTrackRecyclerAdapter(Fragment fragment, List<SDIChartTrack> tracks, boolean showChartNumbers, boolean showArtistNames,
			String source, AdapterListener listener) {
		super(ViewHolder.class, fragment.getActivity(), R.layout.sdi_row_chart_track, tracks);
		this.fragment = fragment;
		this.showChartNumbers = showChartNumbers;
		this.showArtistNames = showArtistNames;
		this.source = source;
		this.listener = listener;
		this.imageSize = JSADimensionUtil.getImageSize(getContext());
	}

	/** The track being bought (its row shows a spinner), -1 for none. */
	public void setSelectedTrackId(long selectedTrackId) {
		this.selectedTrackId = selectedTrackId;
	}

	/** Whether a tap on a row goes to the row click listener. */
	public void setItemClickEnabled(boolean itemClickEnabled) {
		this.itemClickEnabled = itemClickEnabled;
		// E.g. set listener L, then disable: the base gets null while L stays here. Enable again
		// and the base gets L back. Either order of the two calls ends in the same state.
		super.setOnListItemClickListener(itemClickEnabled ? itemClickListener : null);
	}

	@Override
	public void setOnListItemClickListener(JSACustomArrayRecyclerAdapter.OnListItemClickListener listener) {
		this.itemClickListener = listener;
		// Forwards the listener only while clicks are enabled; a listener set while they are
		// disabled waits in itemClickListener.
		super.setOnListItemClickListener(itemClickEnabled ? listener : null);
	}

	@Override
	public long getItemId(int position) {
		// Ids are track ids, the same ids that selectedTrackId is matched against.
		return getItem(position).getTrackId();
	}

	@Override
	protected void bindViewHolder(JSACustomViewHolder holder, int position) {
		final ViewHolder viewHolder = (ViewHolder) holder;
		final SDIChartTrack track = getItem(position);

		// An empty or null version gives the bare title; a null result shows as empty text instead
		// of being unescaped.
		final String title = TextUtils.isEmpty(track.getTrackVersion()) ? track.getTitle()
				: getContext().getString(R.string.sdi_track_title_with_version, track.getTitle(), track.getTrackVersion());
		viewHolder.mTitleTextView.setText(title != null ? SDIHtmlUtil.unescapeHtml(title) : "");
		// With showArtistNames false, the release's title replaces the artist's name; a null
		// subtitle shows as empty text.
		final String subtitle = showArtistNames ? track.getArtistName() : track.getReleaseTitle();
		viewHolder.mArtistTextView.setText(subtitle != null ? SDIHtmlUtil.unescapeHtml(subtitle) : "");
		viewHolder.mChartNumberTextView.setText(track.getChartNumber());
		viewHolder.mChartNumberTextView.setVisibility(showChartNumbers ? View.VISIBLE : View.GONE);

		final SDIVolleyNetworkImageView imageView = viewHolder.getImageView();
		imageView.setDefaultImageResId(JSAResourceUtil.resolveAttribute(getContext(), R.attr.common_default_image_release).resourceId);
		// Loads the release cover at imageSize in both directions, passing the release id along
		// with the URL; the default image is set first.
		SDIVolleyImageLoaderUtil.loadImage(imageView, track.getImageUrl(), 0, track.getReleaseId(), false, imageSize, imageSize);

		final boolean purchasing = track.getTrackId() == selectedTrackId;
		SDIShopItemRowUtil.bindPurchasableRow(getContext(), viewHolder, track);
		// Comes after the shared binding, so this hide is the last visibility applied to the
		// button.
		if (purchasing) {
			viewHolder.mBuyButton.setVisibility(View.GONE);
		}
		// Set on every bind, so a recycled row that showed a spinner for another track stops
		// showing it.
		viewHolder.mBuyProgressBar.setVisibility(purchasing ? View.VISIBLE : View.GONE);
		viewHolder.mBuyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				SDIApplication.getAnalyticsTracker().trackEvent("Shop", "Buy track", source);
				// The listener may be null; the analytics event is logged either way.
				if (listener != null) {
					listener.onBuyClicked(track);
				}
			}
		});
		viewHolder.mPreviewButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Reads the fragment's activity at tap time, which is null if the fragment has
				// been detached by then.
				SDIShopArtistUtil.openTrack(fragment.getActivity(), track);
			}
		});
	}

	/**
	 * Chart track row; the spinner starts hidden.
	 */
	@JSAKeep
	public static class ViewHolder extends SDIImageFadeUtil.ImageFadeInViewHolder implements SDIShopItemRowUtil.PurchasableRowWrapper {

		@InjectView(R.id.chart_tracks_item_title_text_view)
		TextView mTitleTextView;

		@InjectView(R.id.chart_tracks_item_artist_text_view)
		TextView mArtistTextView;

		@InjectView(R.id.chart_tracks_item_chart_number_text_view)
		TextView mChartNumberTextView;

		@InjectView(R.id.chart_tracks_item_buy_button)
		Button mBuyButton;

		@InjectView(R.id.chart_tracks_item_buy_progress_bar)
		ProgressBar mBuyProgressBar;

		@InjectView(R.id.chart_tracks_item_preview_button)
		View mPreviewButton;

		@JSAKeep
		public ViewHolder(View row) {
			super(row);
			ButterKnife.inject(this, row);
			mBuyProgressBar.setVisibility(View.GONE);
		}

		@Override
		protected SDIVolleyNetworkImageView getImageView() {
			// The cast relies on the row's image view being an SDIVolleyNetworkImageView.
			return (SDIVolleyNetworkImageView) super.getImageView();
		}

		@Override
		protected ImageView findImageView(View row) {
			// Finds the cover by its own id within the given row, so the row layout must contain
			// that id.
			return (ImageView) row.findViewById(R.id.chart_tracks_item_image_view);
		}

		@NonNull
		@Override
		public Button getBuyButton() {
			// Lets the shared purchasable-row binding reach this row's buy button.
			return mBuyButton;
		}
	}
}
