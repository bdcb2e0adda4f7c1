/*
 * Turns three separately delivered lists of search results into one flat list of rows, each
 * section headed by a title string, and serves those rows to a RecyclerView. Each of setReleases,
 * setArtists and setTracks stores its list and total, then rebuilds every row through updateRows,
 * so sections always appear in the order releases, artists, tracks, whatever order the setters are
 * called in. A row's view type comes from the class of the object at that position, and
 * onBindViewHolder picks its branch by holder class. Taps and price-button presses are passed to
 * the two listeners given at construction. shouldDrawDivider reads the same row list.
 */
package uk.co.braratra.android.library.ui.helper.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import java.util.ArrayList;
import java.util.List;

import nz.co.meldavia.android.proguard.JSAKeep;

import uk.co.braratra.android.library.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.eo.search.SDIArtistSearchResult;
import uk.co.braratra.android.library.eo.search.SDIReleaseSearchResult;
import uk.co.braratra.android.library.eo.search.SDITrackSearchResult;
import uk.co.braratra.android.library.eo.server.xml.SDIPurchasableSearchResult;
import uk.co.braratra.android.library.imageloader.SDIVolleyNetworkImageView;
import uk.co.braratra.android.library.util.SDIShopItemRowUtil;

/**
 * The store search's results in sections: the releases, the artists and the tracks found, each
 * under a heading with how many match. A tap on a result goes to the click listener; a release's or
 * track's price button to the buy listener. Dividers are drawn between the results of a section.
 */
public class SDIStoreSearchResultRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	/** Told when the price button of a release or track is tapped. */
	public interface OnBuyClickListener {
		void handleBuyClick(SDIPurchasableSearchResult result);
	}

	/** Told when a result is tapped. */
	public interface OnResultClickListener {
		void onArtistClick(SDIArtistSearchResult artist);

		void onReleaseClick(SDIReleaseSearchResult release);

		void onTrackClick(SDITrackSearchResult track);
	}

	/** Decides, by adapter position, below which rows a divider is drawn. */
	public interface DecoratorCallback {
		boolean shouldDrawDivider(int position);
	}

	/**
	 * Releases and tracks have separate types but share one layout and holder (the default branch
	 * of onCreateViewHolder); TYPE_HEADER is also the fallback for any row that is not a result.
	 */
	private static final int TYPE_HEADER = 0;
	private static final int TYPE_ARTIST = 1;
	private static final int TYPE_RELEASE = 2;
	private static final int TYPE_TRACK = 3;

	private final Context mContext;
	private final LayoutInflater mInflater;
	private final OnResultClickListener mClickListener;
	private final OnBuyClickListener mBuyClickListener;

	/**
	 * The adapter's own copies: the setters clear these and copy into them, so later changes to
	 * the caller's lists have no effect here.
	 */
	private final List<SDIReleaseSearchResult> mReleases = new ArrayList<>();
	private final List<SDIArtistSearchResult> mArtists = new ArrayList<>();
	private final List<SDITrackSearchResult> mTracks = new ArrayList<>();
	/**
	 * Totals are shown in each heading and may be larger than the number of results held; they do
	 * not decide whether a section appears.
	 */
	private int mReleaseTotal;
	private int mArtistTotal;
	private int mTrackTotal;

	/** The rows shown: a section's heading (its title) or a result. */
	private final List<Object> mRows = new ArrayList<>();

	public SDIStoreSearchResultRecyclerAdapter(Context context, OnResultClickListener clickListener, OnBuyClickListener buyClickListener) {
		mContext = context;
		mInflater = LayoutInflater.from(context);
		mClickListener = clickListener;
		mBuyClickListener = buyClickListener;
	}

	/**
	 * A null or empty list removes the release section entirely, whatever the total. Because every
	 * setter rebuilds all rows, each call notifies the whole list once.
	 */
	public void setReleases(int total, List<SDIReleaseSearchResult> releases) {
		mReleaseTotal = total;
		mReleases.clear();
		if (releases != null) {
			mReleases.addAll(releases);
		}
		updateRows();
	}

	public void setArtists(int total, List<SDIArtistSearchResult> artists) {
		mArtistTotal = total;
		mArtists.clear();
		if (artists != null) {
			mArtists.addAll(artists);
		}
		updateRows();
	}

	public void setTracks(int total, List<SDITrackSearchResult> tracks) {
		mTrackTotal = total;
		mTracks.clear();
		if (tracks != null) {
			mTracks.addAll(tracks);
		}
		updateRows();
	}

	/**
	 * Resets lists and totals together so the next rebuild produces no rows at all.
	 */
	public void clear() {
		mReleases.clear();
		mArtists.clear();
		mTracks.clear();
		mReleaseTotal = mArtistTotal = mTrackTotal = 0;
		updateRows();
	}

	public boolean isEmpty() {
		// This is true whenever all three lists are empty, even if a total is non-zero, because
		// addSection skips empty sections.
		return mRows.isEmpty();
	}

	/** The row at the position: a heading's title (a String) or a result. */
	public Object getItem(int position) {
		return mRows.get(position);
	}

	private void updateRows() {
		// The row list is rebuilt from scratch rather than edited, so positions after a changed
		// section shift; notifyDataSetChanged covers that.
		mRows.clear();
		addSection(R.string.search_section_releases, mReleaseTotal, mReleases);
		addSection(R.string.search_section_artists, mArtistTotal, mArtists);
		addSection(R.string.search_section_tracks, mTrackTotal, mTracks);
		notifyDataSetChanged();
	}

	private void addSection(int titleResId, int total, List<?> results) {
		// An empty section adds no heading, so headings never stand alone.
		if (results.isEmpty()) {
			return;
		}
		// The count shown is never below the number of rows listed: a total of 120 with 20 results
		// shows 120, while a total of 0 with 3 results shows 3.
		mRows.add(mContext.getString(titleResId, Math.max(total, results.size())));
		mRows.addAll(results);
	}

	/** The dividers' rule for this adapter's rows. */
	public DecoratorCallback getDecoratorCallback() {
		// The callback calls back into this adapter on each use, so it always reads the current
		// rows and not a snapshot.
		return new DecoratorCallback() {
			@Override
			public boolean shouldDrawDivider(int position) {
				return SDIStoreSearchResultRecyclerAdapter.this.shouldDrawDivider(position);
			}
		};
	}

	public boolean shouldDrawDivider(int position) {
		// between two results of a section: not below a heading, nor the last result of a section
		if (position < 0 || position + 1 >= mRows.size()) {
			return false;
		}
		return getItemViewType(position) != TYPE_HEADER && getItemViewType(position + 1) != TYPE_HEADER;
	}

	@Override
	public int getItemCount() {
		return mRows.size();
	}

	@Override
	public int getItemViewType(int position) {
		// Only result rows match these checks; the heading titles stored as Strings fall through
		// to TYPE_HEADER.
		final Object row = mRows.get(position);
		if (row instanceof SDIArtistSearchResult) {
			return TYPE_ARTIST;
		} else if (row instanceof SDIReleaseSearchResult) {
			return TYPE_RELEASE;
		} else if (row instanceof SDITrackSearchResult) {
			return TYPE_TRACK;
		}
		return TYPE_HEADER;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		switch (viewType) {
			case TYPE_HEADER:
				// Each view is inflated without attaching it to the parent, so the RecyclerView
				// can add it itself.
				return new HeaderViewHolder(mInflater.inflate(R.layout.sdi_row_search_header, parent, false));
			case TYPE_ARTIST:
				return new ArtistViewHolder(mInflater.inflate(R.layout.sdi_row_search_artist, parent, false));
			default:
				return new PurchasableViewHolder(mInflater.inflate(R.layout.sdi_row_search_purchasable, parent, false));
		}
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		final Object row = mRows.get(position);
		// Dispatches on holder class, which matches the view type the holder was created for, so
		// each cast below fits the row at this position.
		if (holder instanceof HeaderViewHolder) {
			((HeaderViewHolder) holder).mHeaderTextView.setText((String) row);
		} else if (holder instanceof ArtistViewHolder) {
			final SDIArtistSearchResult artist = (SDIArtistSearchResult) row;
			final ArtistViewHolder artistHolder = (ArtistViewHolder) holder;
			artistHolder.mTitleTextView.setText(artist.getName());
			artistHolder.mImageView.setImageUrl(artist.getImageUrl(), SDIApplication.getImageLoader());
			// The listener is set again on every bind because holders are reused for other rows;
			// the closure captures this row's artist.
			holder.itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mClickListener.onArtistClick(artist);
				}
			});
		} else {
			// Release and track rows both reach this branch, so each must be an
			// SDIPurchasableSearchResult for this cast.
			final SDIPurchasableSearchResult result = (SDIPurchasableSearchResult) row;
			final PurchasableViewHolder purchasableHolder = (PurchasableViewHolder) holder;
			// Shows just the name when there is no version; otherwise the search_title_version
			// string is formatted with both the name and the version.
			purchasableHolder.mTitleTextView.setText(TextUtils.isEmpty(result.getVersion())
					? result.getName() : mContext.getString(R.string.search_title_version, result.getName(), result.getVersion()));
			purchasableHolder.mArtistTextView.setText(result.getArtistName());
			purchasableHolder.mImageView.setImageUrl(result.getImageUrl(), SDIApplication.getImageLoader());
			// The shared shop-row helper gets the whole holder and reaches the price button
			// through getBuyButton.
			SDIShopItemRowUtil.bindPurchasableRow(mContext, purchasableHolder, result);
			purchasableHolder.mBuyButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mBuyClickListener.handleBuyClick(result);
				}
			});
			holder.itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Only release and track rows reach this listener, so any result that is not a
					// release is handed on as a track.
					if (result instanceof SDIReleaseSearchResult) {
						mClickListener.onReleaseClick((SDIReleaseSearchResult) result);
					} else {
						mClickListener.onTrackClick((SDITrackSearchResult) result);
					}
				}
			});
		}
	}

	/** A section's heading. */
	@JSAKeep
	public static class HeaderViewHolder extends RecyclerView.ViewHolder {
		/**
		 * ButterKnife fills these fields in the constructor; they are not private because
		 * injection sets them directly.
		 */
		@InjectView(R.id.header_text_view)
		TextView mHeaderTextView;

		public HeaderViewHolder(View itemView) {
			super(itemView);
			ButterKnife.inject(this, itemView);
		}
	}

	/** An artist found: the artist's image and name. */
	@JSAKeep
	public static class ArtistViewHolder extends RecyclerView.ViewHolder {
		@InjectView(R.id.image_view)
		SDIVolleyNetworkImageView mImageView;

		@InjectView(R.id.title_text_view)
		TextView mTitleTextView;

		public ArtistViewHolder(View itemView) {
			super(itemView);
			ButterKnife.inject(this, itemView);
		}
	}

	/** A release or track found: the cover, title, artist and price button. */
	@JSAKeep
	public static class PurchasableViewHolder extends RecyclerView.ViewHolder implements SDIShopItemRowUtil.PurchasableRowWrapper {
		@InjectView(R.id.image_view)
		SDIVolleyNetworkImageView mImageView;

		@InjectView(R.id.title_text_view)
		TextView mTitleTextView;

		@InjectView(R.id.artist_text_view)
		TextView mArtistTextView;

		@InjectView(R.id.buy_button)
		Button mBuyButton;

		public PurchasableViewHolder(View itemView) {
			super(itemView);
			ButterKnife.inject(this, itemView);
		}

		/**
		 * A Button is a TextView, so the button itself is returned through the wrapper's wider
		 * type.
		 */
		@NonNull
		@Override
		public TextView getBuyButton() {
			return mBuyButton;
		}
	}
}
