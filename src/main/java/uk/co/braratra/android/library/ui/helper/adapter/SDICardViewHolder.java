package uk.co.braratra.android.library.ui.helper.adapter;

import uk.co.braratra.android.library.imageloader.SDIVolleyNetworkImageView;

/**
 * A card's view holder: the card shows an image.
 */
public interface SDICardViewHolder {

	/** The card's image view. */
	SDIVolleyNetworkImageView getImageView();
}
