/*
 * Shows artist shop items as cards in a recycler. It uses an array adapter base that builds a
 * ViewHolder for each card from the card layout. Each bind forces the card to the configured
 * width, then sets the artist's name and loads the image through the app's image loader. Each
 * holder injects its views, turns on fade-in for its image and keeps its own image package.
 */
package uk.co.braratra.android.library.ui.helper.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.android.volley.toolbox.NetworkImagePackage;

import java.util.List;

import nz.co.meldavia.android.proguard.JSAKeep;
import nz.co.meldavia.android.widget.adapter.JSACustomArrayRecyclerAdapter;
import nz.co.meldavia.android.widget.adapter.JSACustomViewHolder;

import uk.co.braratra.android.library.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.eo.SDIShopItem;
import uk.co.braratra.android.library.imageloader.SDIVolleyNetworkImageView;

/**
 * Cards of artists (the artist's image with the artist's name under it), each as wide as the grid
 * gives it.
 */
public class SDIArtistCardRecyclerAdapter<T extends SDIShopItem> extends JSACustomArrayRecyclerAdapter<T, SDIArtistCardRecyclerAdapter.ViewHolder> {

	/**
	 * Width in pixels applied to every card; a value of 0 or less leaves the layout's own width.
	 */
	private final int itemWidth;

	/**
	 * @param context   the context
	 * @param items     the artists; the list itself is shown, so later changes to it show once the
	 *                  adapter is told
	 * @param itemWidth each card's width in pixels
	 */
	public SDIArtistCardRecyclerAdapter(Context context, List<T> items, int itemWidth) {
		super(ViewHolder.class, context, R.layout.sdi_card_artist, items);
		this.itemWidth = itemWidth;
	}

	@Override
	protected void bindItemToHolder(ViewHolder holder, int position) {
		final T item = getItem(position);
		final ViewGroup.LayoutParams layoutParams = holder.getItemView().getLayoutParams();
		// E.g. an itemWidth of 300 makes every card 300 pixels wide; setLayoutParams is called
		// again so the view lays out with the new width.
		if (layoutParams != null && itemWidth > 0) {
			layoutParams.width = itemWidth;
			holder.getItemView().setLayoutParams(layoutParams);
		}
		// Uses the item's name, whatever kind of shop item T is.
		holder.getArtistTextView().setText(item.getName());
		holder.getImageView().setImageUrl(item.getImageUrl(), SDIApplication.getImageLoader());
	}

	/**
	 * Card holder for an artist image and name; kept from stripping for reflective construction with a
	 * context and an item view.
	 */
	@JSAKeep
	public static class ViewHolder extends JSACustomViewHolder implements SDICardViewHolder {


	// MARK: Attributes


	    @InjectView(R.id.release_image_view)
	    SDIVolleyNetworkImageView releaseImageView;

	    @InjectView(R.id.artist_text_view)
	    TextView mArtistTextView;

	    /**
	     * Built once per holder from the holder's context and handed out by
	     * getNetworkImagePackage.
	     */
	    private NetworkImagePackage mNetworkImagePackage;


	// MARK: - Constructors


	    @JSAKeep
	    public ViewHolder(Context context, View itemView) {

	        super(context, itemView);

	        ButterKnife.inject(this, itemView);

	        // Each holder owns its own image package, built from the context it was given.
	        this.mNetworkImagePackage = new NetworkImagePackage(context);

	        // Requires injection to have run first, or the image view is still null.
	        this.releaseImageView.setFadeIn(true);

	    }


	// MARK: - Implemented SDICardViewHolder Methods


	    @Override
	    public SDIVolleyNetworkImageView getImageView() {
	        return this.releaseImageView;
	    }


	    public NetworkImagePackage getNetworkImagePackage() {
	        return this.mNetworkImagePackage;
	    }


	    /**
	     * Returns the root view given to the constructor, whose layout params bindItemToHolder
	     * changes.
	     */
	    public View getItemView() {
	        return this.itemView;
	    }


	    public TextView getArtistTextView() {
	        return this.mArtistTextView;
	    }


	}

}
