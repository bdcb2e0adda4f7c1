/*
 * Binds store releases to cards on top of an array adapter base that holds the list and builds the
 * holders. Each bind sets the title, artist, cover and activated mark, then installs click,
 * long-click and touch listeners that close over the bound position. onCardClick routes a click to
 * the first listener that is set. Each release id's cover fades in only once, until setRefreshTime
 * gets a new time and clears that record. The view type is the layout id, so the cards can share a
 * merged list with heading rows.
 */
package uk.co.braratra.android.library.ui.helper.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import nz.co.meldavia.android.proguard.JSAKeep;
import nz.co.meldavia.android.util.JSADimensionUtil;
import nz.co.meldavia.android.widget.adapter.JSAArrayRecyclerAdapter;
import nz.co.meldavia.android.widget.adapter.JSACustomArrayRecyclerAdapter;
import nz.co.meldavia.android.widget.adapter.JSACustomViewHolder;

import uk.co.braratra.android.library.R;
import uk.co.braratra.android.library.config.SDIRuntimeConfig;
import uk.co.braratra.android.library.eo.SDIShopRelease;
import uk.co.braratra.android.library.imageloader.SDIVolleyImageLoaderUtil;
import uk.co.braratra.android.library.imageloader.SDIVolleyNetworkImageView;
import uk.co.braratra.android.library.util.SDIHtmlUtil;

/**
 * Shows the store's releases as cards: cover, title, artist and a buy button (which opens the
 * release, where it is bought). A click on a card (or its buy button) goes to the list item click
 * listener when one is set, and otherwise to the row click listener with the card's holder; a long
 * click goes to the row click listener. The card of the selected release is shown activated.
 */
public class SDIShopReleaseCardAdapter<T extends SDIShopRelease> extends JSACustomArrayRecyclerAdapter<T, SDIShopReleaseCardAdapter.ViewHolder> {

	/**
	 * Told of clicks on a card.
	 */
	public interface RowClickListener<T> {

		/**
		 * @param holder the card's holder, whose views a screen transition may share
		 */
		void onRowClick(T item, RecyclerView.ViewHolder holder);

		/**
		 * @return whether the long click was consumed; by default it isn't
		 */
		default boolean onRowLongClick(T item) {
			// This is a default method, so a listener only has to handle clicks.
			return false;
		}
	}

	private final RowClickListener<T> rowClickListener;
	private final boolean hideArtistName;
	private final int imageSize;

	/**
	 * Set through the override below, which also passes it to the base class. It is kept here so
	 * that onCardClick checks it first.
	 */
	private JSACustomArrayRecyclerAdapter.OnListItemClickListener listItemClickListener;
	/**
	 * The typed listener is kept only here and is not given to the base class. It takes clicks
	 * when the other listener is unset, and it sees every touch on a card.
	 */
	private JSAArrayRecyclerAdapter.OnListItemClickListener<SDIShopReleaseCardAdapter<T>, T> itemClickListener;

	private final int layoutId;
	/**
	 * Compared with each release's getId during bind. The value -1 marks no selection.
	 */
	private long selectedId = -1;

	/**
	 * Covers fade in once per refresh: the ids faded in since the last refresh time was set.
	 */
	private long refreshTime;
	/**
	 * Gains one entry for each distinct release bound, until setRefreshTime clears it.
	 */
	private final Set<Long> fadedInIds = new HashSet<>();

	public SDIShopReleaseCardAdapter(Context context, List<T> releases, RowClickListener<T> rowClickListener, SDIRuntimeConfig.SpanConfig spanConfig) {
		this(context, releases, R.layout.sdi_row_release_card, rowClickListener, spanConfig, false);
	}

	/**
	 * @param hideArtistName true on an artist's own screen, where every card is that artist's
	 */
	public SDIShopReleaseCardAdapter(Context context, List<T> releases, RowClickListener<T> rowClickListener, SDIRuntimeConfig.SpanConfig spanConfig, boolean hideArtistName) {
		this(context, releases, R.layout.sdi_row_release_card, rowClickListener, spanConfig, hideArtistName);
	}

	public SDIShopReleaseCardAdapter(Context context, List<T> releases, int layoutId, RowClickListener<T> rowClickListener, SDIRuntimeConfig.SpanConfig spanConfig) {
		this(context, releases, layoutId, rowClickListener, spanConfig, false);
	}

	private SDIShopReleaseCardAdapter(Context context, List<T> releases, int layoutId, RowClickListener<T> rowClickListener, SDIRuntimeConfig.SpanConfig spanConfig, boolean hideArtistName) {
		super(ViewHolder.class, context, layoutId, releases);
		this.layoutId = layoutId;
		this.rowClickListener = rowClickListener;
		this.hideArtistName = hideArtistName;
		// rows of release cards show small covers; grids and standard cards full-size ones
		this.imageSize = spanConfig == SDIRuntimeConfig.SpanConfig.RELEASE_CARDS
				? JSADimensionUtil.getThumbnailSize(context)
				: JSADimensionUtil.getImageSize(context);
	}

	/** The cards' view type: their layout, apart from the types of the adapters merged with them. */
	public int getItemViewType() {
		return layoutId;
	}

	@Override
	public int getItemViewType(int position) {
		return getItemViewType();
	}

	@Override
	protected View inflateItemView(int viewType, ViewGroup parent) {
		// The view type here is the layout id, so 0 is passed to the base inflater in its place.
		return super.inflateItemView(0, parent);
	}

	@Override
	public void setOnListItemClickListener(JSACustomArrayRecyclerAdapter.OnListItemClickListener listener) {
		super.setOnListItemClickListener(listener);
		this.listItemClickListener = listener;
	}

	public void setOnListItemClickListener(JSAArrayRecyclerAdapter.OnListItemClickListener<SDIShopReleaseCardAdapter<T>, T> listener) {
		this.itemClickListener = listener;
	}

	/**
	 * The release (by its store id) whose card shows activated; -1 for none. Takes effect as cards
	 * bind.
	 */
	public void setSelectedSdiId(long selectedId) {
		this.selectedId = selectedId;
	}

	/**
	 * The same as setSelectedSdiId.
	 */
	public void setSelectedId(long selectedId) {
		setSelectedSdiId(selectedId);
	}

	/**
	 * The time the releases were last fetched; a new time lets every cover fade in again.
	 */
	public void setRefreshTime(long refreshTime) {
		// Only a changed time clears the set. Calling with 5 and then 5 again keeps the ids, so
		// covers don't fade in again; 5 and then 6 clears them.
		if (refreshTime != this.refreshTime) {
			this.refreshTime = refreshTime;
			fadedInIds.clear();
		}
	}

	@Override
	protected void bindItemToHolder(final ViewHolder holder, final int position) {
		final T release = getItem(position);
		// A null item leaves the holder as it was, including its old listeners.
		if (release == null) {
			return;
		}

		holder.titleTextView.setText(release.getTitle() != null ? SDIHtmlUtil.unescapeHtml(release.getTitle()) : "");

		final String artistName = release.getArtistName();
		// A null or empty artist name hides the view, just as hideArtistName does, instead of
		// leaving a blank line.
		if (hideArtistName || TextUtils.isEmpty(artistName)) {
			holder.artistTextView.setVisibility(View.GONE);
		} else {
			holder.artistTextView.setText(SDIHtmlUtil.unescapeHtml(artistName));
			holder.artistTextView.setVisibility(View.VISIBLE);
		}

		final long id = release.getId();
		holder.imageView.setDefaultImageResId(R.drawable.sdi_release_card_placeholder);
		// The fade flag is read before the id is added. The first bind of id 42 since the last
		// refresh fades the cover in; later binds of 42 show it without fading.
		SDIVolleyImageLoaderUtil.loadImage(holder.imageView, release.getImageUrl(), 0, id, false, imageSize, imageSize, !fadedInIds.contains(id));
		fadedInIds.add(id);

		// Set on every bind, so a recycled card drops the mark left from the release it showed
		// before.
		holder.getRow().setActivated(id == selectedId);

		final View.OnClickListener clickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The adapter's own listeners get the position captured at bind, while the list's
				// listener gets the holder's current position.
				onCardClick(holder, position);
			}
		};
		holder.getRow().setOnClickListener(clickListener);
		// findViewById gives null for a layout without a buy button. When the button exists, it
		// routes clicks the same way as the card.
		if (holder.buyButton != null) {
			holder.buyButton.setOnClickListener(clickListener);
		}

		holder.getRow().setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				// Reads the item again at the bound position when the press happens.
				return rowClickListener != null && rowClickListener.onRowLongClick(getItem(position));
			}
		});

		// When no typed listener is set, null clears any touch listener a recycled card still
		// held.
		holder.getRow().setOnTouchListener(itemClickListener == null ? null : new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				// The typed listener's answer decides whether the touch is consumed, and a
				// consumed touch keeps the card's click from firing.
				return itemClickListener != null && itemClickListener.onItemTouch(motionEvent, position);
			}
		});
	}

	/**
	 * A tap on a card: the list's listener gets the card's position in the list (inside a merged
	 * list the merged position, which the home and release screens resolve); the adapter's listener
	 * the card's position within this adapter.
	 */
	private void onCardClick(ViewHolder holder, int position) {
		if (listItemClickListener != null) {
			listItemClickListener.onItemClick(holder.getRow(), holder.getAdapterPosition());
		} else if (itemClickListener != null) {
			itemClickListener.onItemClick(this, position);
		} else if (rowClickListener != null) {
			rowClickListener.onRowClick(getItem(position), holder);
		}
	}

	/**
	 * A release card: cover, title, artist and buy button.
	 */
	@JSAKeep
	public static class ViewHolder extends JSACustomViewHolder {

		private final SDIVolleyNetworkImageView imageView;
		private final TextView titleTextView;
		private final TextView artistTextView;
		private final Button buyButton;

		@JSAKeep
		public ViewHolder(View row) {
			// Looks up the cover, title, artist and buy views once per holder. The buy button is
			// null in a layout that lacks it.
			super(row);
			this.imageView = (SDIVolleyNetworkImageView) row.findViewById(R.id.release_card_image_view);
			this.titleTextView = (TextView) row.findViewById(R.id.release_card_title_text_view);
			this.artistTextView = (TextView) row.findViewById(R.id.release_card_artist_text_view);
			this.buyButton = (Button) row.findViewById(R.id.release_card_buy_button);
		}

		public SDIVolleyNetworkImageView getImageView() {
			return imageView;
		}

		public TextView getTitleTextView() {
			return titleTextView;
		}

		public TextView getArtistTextView() {
			return artistTextView;
		}

		public Button getBuyButton() {
			return buyButton;
		}
	}
}
