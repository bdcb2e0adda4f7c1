/*
 * Binds artist items to rows through the ImageFadeInArrayAdapter base, which creates a RowWrapper
 * for each row view and calls bindRowItem for each artist. The name is HTML-unescaped. The label
 * line is hidden in list mode or when the artist has no label. Images load by URL at one square
 * size, read once from the context. Changing list mode rebinds every visible row.
 */
package uk.co.braratra.android.library.ui.helper;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import java.util.List;

import nz.co.meldavia.android.proguard.JSAKeep;
import nz.co.meldavia.android.util.JSADimensionUtil;

import uk.co.braratra.android.library.R;
import uk.co.braratra.android.library.eo.SDIItem;
import uk.co.braratra.android.library.imageloader.SDIVolleyImageLoaderUtil;
import uk.co.braratra.android.library.imageloader.SDIVolleyNetworkImageView;
import uk.co.braratra.android.library.util.SDIHtmlUtil;
import uk.co.braratra.android.library.util.SDIImageFadeUtil;

/**
 * List adapter of artists: each row the artist's name (and, out of list mode, its label) beside the
 * artist's image.
 */
public class SDIArtistAdapter<T extends SDIItem> extends SDIImageFadeUtil.ImageFadeInArrayAdapter<T, SDIArtistAdapter.RowWrapper> {

	/**
	 * Pixel width and height for every artist image, taken once in the constructor and used on
	 * each bind.
	 */
	private final int imageSize;
	private boolean listMode;

	public SDIArtistAdapter(Context context, int rowLayoutId, List<T> artists) {
		super(RowWrapper.class, context, rowLayoutId, artists);
		imageSize = JSADimensionUtil.getImageSize(context);
	}

	/** In list mode a row shows only the artist's name beside its image. */
	public void setListMode(boolean listMode) {
		// Rebinds only on a real change, so repeated calls with the same value don't redraw the
		// list.
		if (this.listMode != listMode) {
			this.listMode = listMode;
			notifyDataSetChanged();
		}
	}

	public boolean isListMode() {
		return listMode;
	}

	@Override
	protected void bindRowItem(RowWrapper row, T artist) {
		row.mPrimaryTextView.setText(artist.getArtistName() != null ? SDIHtmlUtil.unescapeHtml(artist.getArtistName()) : "");
		// The label is also cleared when hidden, so a recycled row never keeps the previous
		// artist's label. GONE collapses the row to the name line.
		final boolean showLabel = !listMode && artist.getLabel() != null;
		row.mSecondaryTextView.setText(showLabel ? artist.getLabel() : "");
		row.mSecondaryTextView.setVisibility(showLabel ? View.VISIBLE : View.GONE);
		row.mImageView.setDefaultImageResId(R.drawable.ic_music_artist_placeholder);
		// Called on every bind, so a recycled row's image view is pointed at the current artist's
		// URL, with the placeholder set just above as its default image.
		SDIVolleyImageLoaderUtil.loadImage(row.mImageView, artist.getArtistImageUrl(), 1, artist.getArtistSdiId(), false, imageSize, imageSize);
	}

	/**
	 * Artist row holder. The keep annotations preserve the class and its View constructor so it can
	 * still be created from its class after shrinking.
	 */
	@JSAKeep
	public static class RowWrapper extends SDIImageFadeUtil.ImageFadeInRowWrapper {

		@InjectView(R.id.primary_text_view)
		protected TextView mPrimaryTextView;

		@InjectView(R.id.secondary_text_view)
		protected TextView mSecondaryTextView;

		@InjectView(R.id.image_view)
		protected SDIVolleyNetworkImageView mImageView;

		@InjectView(R.id.dowload_button)
		protected View mDowloadButton;

		@InjectView(R.id.now_playing_icon)
		protected View mNowPlayingIcon;

		@JSAKeep
		public RowWrapper(final View convertView) {
			super(convertView);
			ButterKnife.inject(this, convertView);
			// Artist rows never offer a download or a now-playing marker. Both start hidden and
			// nothing here shows them again.
			mDowloadButton.setVisibility(View.GONE);
			mNowPlayingIcon.setVisibility(View.GONE);
		}

		@Override
		protected ImageView findImageView(final View convertView) {
			// Both overrides return the same injected view, so the base's fade works on the view
			// that loadImage fills.
			return mImageView;
		}

		@Override
		protected SDIVolleyNetworkImageView getImageView() {
			return mImageView;
		}
	}
}
