/*
 * Binds an artist's top tracks into recycler rows. It can sit inside a merged list because every
 * row reports one view type, equal to its layout id. Each bind sets the title (with the version),
 * the chart number, and an album-only label for tracks that can't be bought alone, then runs the
 * shared purchasable-row binding. After that it hides the buy button for album-only tracks and for
 * the track being bought, and shows the spinner only for the latter. Buy taps log an analytics
 * event and ask the listener for package selection; row taps go to the optional click listener
 * with this adapter and the position. setSelectedTrackId doesn't refresh rows, so callers notify
 * after it.
 */
package uk.co.braratra.android.library.ui.helper.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import java.util.List;

import nz.co.meldavia.android.proguard.JSAKeep;
import nz.co.meldavia.android.widget.adapter.JSAArrayRecyclerAdapter;
import nz.co.meldavia.android.widget.adapter.JSACustomArrayRecyclerAdapter;
import nz.co.meldavia.android.widget.adapter.JSACustomViewHolder;

import uk.co.braratra.android.library.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.eo.SDIChartTrack;
import uk.co.braratra.android.library.ui.helper.SDIPurchasableItem;
import uk.co.braratra.android.library.ui.widget.SDIDownloadButton;
import uk.co.braratra.android.library.util.SDIShopItemRowUtil;

/**
 * An artist's top tracks as rows: the chart number, the title, and the buy button with the
 * track's price (or "album only" for a track sold only with its release). The selected track (the
 * one being bought) shows a spinner in place of its buy button.
 */
public class SDIChartTopTracksRecyclerAdapter extends JSACustomArrayRecyclerAdapter<SDIChartTrack, SDIChartTopTracksRecyclerAdapter.ViewHolder> {

	/** The rows' view type, apart from the other lists a merge adapter holds. */
	private static final int VIEW_TYPE = R.layout.sdi_row_chart_top_track;

	/** What a row asks of the screen. */
	public interface AdapterListener {

		/** The buy button of the track was tapped: the screen offers the track's packages. */
		void showPackageSelection(SDIChartTrack track);

		/** No track is being bought any more. */
		void clearSelectedTrack();
	}

	/**
	 * Screen name sent as the label of the buy analytics event.
	 */
	private final String source;
	private final AdapterListener listener;
	private final boolean showChartNumbers;
	/**
	 * It is -1 by default, so no row shows a spinner unless a track's id is -1; it is compared
	 * with getTrackId, not with the chart position.
	 */
	private long selectedTrackId = -1L;
	/**
	 * Null by default; while it is null, rows get no click handler at all.
	 */
	private JSAArrayRecyclerAdapter.OnListItemClickListener<SDIChartTopTracksRecyclerAdapter, SDIChartTrack> itemClickListener;

	/**
	 * @param fragment         the screen that shows the rows
	 * @param tracks           the tracks; the list itself is shown
	 * @param source           the screen's name, for analytics
	 * @param listener         hears the rows' buy buttons
	 * @param showChartNumbers whether rows show their chart number
	 */
	public SDIChartTopTracksRecyclerAdapter(Fragment fragment, List<SDIChartTrack> tracks, String source, AdapterListener listener, boolean showChartNumbers) {
		super(ViewHolder.class, fragment.getActivity(), R.layout.sdi_row_chart_top_track, tracks);
		this.source = source;
		this.listener = listener;
		this.showChartNumbers = showChartNumbers;
	}

	/** The track being bought (its row shows a spinner), -1 for none. */
	public void setSelectedTrackId(long selectedTrackId) {
		this.selectedTrackId = selectedTrackId;
	}

	/**
	 * Taps on rows go to the listener with this adapter and the row's position in this adapter
	 * (also where the rows are part of a merged list).
	 */
	public void setOnListItemClickListener(JSAArrayRecyclerAdapter.OnListItemClickListener<SDIChartTopTracksRecyclerAdapter, SDIChartTrack> listener) {
		this.itemClickListener = listener;
	}

	@Override
	public int getItemViewType(int position) {
		// Returns the same value for every position. A layout resource id won't equal another
		// adapter's view type when that adapter also uses its own layout id, so a merge adapter
		// can keep these rows apart.
		return VIEW_TYPE;
	}

	@Override
	protected View inflateItemView(int viewType, ViewGroup parent) {
		// viewType is ignored because there is only one kind of row; the view isn't attached to
		// the parent here because the recycler adds it itself.
		return LayoutInflater.from(parent.getContext()).inflate(R.layout.sdi_row_chart_top_track, parent, false);
	}

	@Override
	protected void bindItemToHolder(ViewHolder holder, final int position) {
		final SDIChartTrack track = getItem(position);
		final Context context = getContext();

		// An empty or null version shows the bare title; otherwise the version string resource
		// joins the title and version.
		holder.mTitleTextView.setText(TextUtils.isEmpty(track.getTrackVersion())
				? track.getTitle() : context.getString(R.string.sdi_track_title_with_version, track.getTitle(), track.getTrackVersion()));
		holder.mChartNumberTextView.setText(track.getChartNumber());
		holder.mChartNumberTextView.setVisibility(showChartNumbers ? View.VISIBLE : View.GONE);

		// a track the store sells only with its release
		final boolean albumOnly = !SDIPurchasableItem.Helper.isIndividuallyPurchasable(track);
		holder.mAlbumOnlyTextView.setVisibility(albumOnly ? View.VISIBLE : View.GONE);

		// E.g. with selectedTrackId 7, a track whose id is 7 loses its button and shows the
		// spinner; any other id leaves the button as the shared binding set it.
		final boolean purchasing = track.getTrackId() == selectedTrackId;
		SDIShopItemRowUtil.bindPurchasableRow(context, holder, track);
		// Comes after the shared binding, so this hide overrides whatever visibility that binding
		// gave the button; an album-only track never shows it.
		if (albumOnly || purchasing) {
			holder.mBuyButton.setVisibility(View.GONE);
		}
		// Set on every bind, so a recycled row that showed a spinner for an earlier track stops
		// showing it.
		holder.mPurchaseProgressBar.setVisibility(purchasing ? View.VISIBLE : View.GONE);
		holder.mBuyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Logs the tap under the screen's source before handing the track to the listener,
				// which is called without a null check.
				SDIApplication.getAnalyticsTracker().trackEvent("Shop", "Buy track", source);
				listener.showPackageSelection(track);
			}
		});
		// A null listener clears any handler that a recycled row kept from an earlier bind.
		holder.itemView.setOnClickListener(itemClickListener == null ? null : new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// position is the one captured at bind time, counted within this adapter's own
				// items.
				itemClickListener.onItemClick(SDIChartTopTracksRecyclerAdapter.this, position);
			}
		});
	}

	/**
	 * Chart track row; the play spinner and download button start hidden and are shown only when
	 * binding needs them.
	 */
	@JSAKeep
	public static class ViewHolder extends JSACustomViewHolder implements SDIShopItemRowUtil.PurchasableRowWrapper {


	// MARK: Attributes


	    @InjectView(R.id.title_text_view)
	    TextView mTitleTextView;

	    @InjectView(R.id.chart_number_text_view)
	    TextView mChartNumberTextView;

	    @InjectView(R.id.album_only_text_view)
	    TextView mAlbumOnlyTextView;

	    @InjectView(R.id.buy_button)
	    Button mBuyButton;

	    /**
	     * Top-track rows don't show a download button; the constructor hides it, and binding here
	     * leaves it hidden.
	     */
	    @InjectView(R.id.download_button)
	    SDIDownloadButton mDownloadButton;

	    @InjectView(R.id.purchase_progress_bar)
	    ProgressBar mPurchaseProgressBar;

	    @InjectView(R.id.play_progress_bar)
	    ProgressBar mPlayProgressBar;


	// MARK: - Constructors


	    @JSAKeep
	    public ViewHolder(View row) {

	        super(row);

	        // inject views
	        ButterKnife.inject(this, row);

	        // hide icons
	        mPlayProgressBar.setVisibility(View.GONE);
	        // Injection must come first, or these fields are still null.
	        mDownloadButton.setVisibility(View.GONE);

	    }


	// MARK: - Implemented SDIShopItemRowUtil.PurchasableRowWrapper Methods


	    @NonNull
	    @Override
	    public Button getBuyButton() {
	        // Lets the shared purchasable-row binding reach this row's buy button.
	        return mBuyButton;
	    }


	}

}
