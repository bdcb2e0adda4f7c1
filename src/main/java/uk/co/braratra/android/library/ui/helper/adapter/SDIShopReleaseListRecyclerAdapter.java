/*
 * Binds new releases to list rows on an array adapter base that holds the list and the row layout.
 * Each bind fills the title, date and cover, then lets the shared purchasable-row helper set up
 * the buy button. It then hides the button when buy buttons are off or when the release is the one
 * being bought; in the second case, with buy buttons on, the progress bar shows instead.
 * setSelectedReleaseId only takes effect as rows are bound, so the screen must rebind rows to show
 * a purchase starting or ending.
 */
package uk.co.braratra.android.library.ui.helper.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import java.util.List;

import nz.co.meldavia.android.proguard.JSAKeep;
import nz.co.meldavia.android.widget.adapter.JSACustomArrayRecyclerAdapter;
import nz.co.meldavia.android.widget.adapter.JSACustomViewHolder;

import uk.co.braratra.android.library.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.eo.SDINewRelease;
import uk.co.braratra.android.library.imageloader.SDIVolleyNetworkImageView;
import uk.co.braratra.android.library.util.SDIShopItemRowUtil;

/**
 * Releases as list rows: the cover, the title with its version, the release date, and the buy
 * button with the release's price. The selected release (the one being bought) shows a spinner in
 * place of its buy button.
 */
public class SDIShopReleaseListRecyclerAdapter<T extends SDINewRelease> extends JSACustomArrayRecyclerAdapter<T, SDIShopReleaseListRecyclerAdapter.ViewHolder> {

	/** What a row asks of the screen. */
	public interface RowClickListener<T> {

		/** The buy button of the release was tapped. */
		void onRowClick(T release);
	}

	private final RowClickListener<T> rowClickListener;
	private final boolean showBuyButtons;
	/**
	 * Compared with each release's getReleaseSdiId. The value -1 marks no purchase in progress.
	 */
	private long selectedReleaseId = -1L;

	/**
	 * @param context          the context
	 * @param releases         the releases; the list itself is shown
	 * @param rowClickListener hears the rows' buy buttons
	 * @param showBuyButtons   whether rows offer the release for sale
	 */
	public SDIShopReleaseListRecyclerAdapter(Context context, List<T> releases, RowClickListener<T> rowClickListener, boolean showBuyButtons) {
		super(ViewHolder.class, context, R.layout.sdi_row_shop_artist_release, releases);
		this.rowClickListener = rowClickListener;
		this.showBuyButtons = showBuyButtons;
	}

	/** The release being bought (its row shows a spinner), -1 for none. */
	public void setSelectedReleaseId(long selectedReleaseId) {
		this.selectedReleaseId = selectedReleaseId;
	}

	@Override
	protected void bindItemToHolder(ViewHolder holder, int position) {
		final T release = getItem(position);
		final Context context = getContext();

		// With a version, the title and version go through the title-with-version string. Without
		// one, the bare title is shown.
		holder.mTitleTextView.setText(TextUtils.isEmpty(release.getVersion())
				? release.getTitle() : context.getString(R.string.sdi_track_title_with_version, release.getTitle(), release.getVersion()));
		holder.mReleaseDateTextView.setText(release.getReleaseDate());
		// A null or empty date hides the view.
		holder.mReleaseDateTextView.setVisibility(TextUtils.isEmpty(release.getReleaseDate()) ? View.GONE : View.VISIBLE);
		holder.mImageView.setImageUrl(release.getImageUrl(), SDIApplication.getImageLoader());

		final boolean purchasing = release.getReleaseSdiId() == selectedReleaseId;
		SDIShopItemRowUtil.bindPurchasableRow(context, holder, release);
		// This runs after the helper, so hiding the button here has the last word. The button is
		// never made visible here: when buying is on and this release isn't being bought, it keeps
		// whatever the helper set.
		if (!showBuyButtons || purchasing) {
			holder.mBuyButton.setVisibility(View.GONE);
		}
		holder.mPurchaseProgressBar.setVisibility(showBuyButtons && purchasing ? View.VISIBLE : View.GONE);
		// Each tap passes the release bound here, not a position.
		holder.mBuyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				rowClickListener.onRowClick(release);
			}
		});
	}

	/**
	 * A release row; kept from stripping for reflective construction with an item view.
	 */
	@JSAKeep
	public static class ViewHolder extends JSACustomViewHolder implements SDIShopItemRowUtil.PurchasableRowWrapper {

		@InjectView(R.id.image_view)
		SDIVolleyNetworkImageView mImageView;

		@InjectView(R.id.title_text_view)
		TextView mTitleTextView;

		@InjectView(R.id.release_date_text_view)
		TextView mReleaseDateTextView;

		@InjectView(R.id.buy_button)
		Button mBuyButton;

		@InjectView(R.id.purchase_progress_bar)
		ProgressBar mPurchaseProgressBar;

		@JSAKeep
		public ViewHolder(View row) {
			super(row);
			// Injection must come first, because mImageView is null until it runs and setFadeIn
			// needs it.
			ButterKnife.inject(this, row);
			mImageView.setFadeIn(true);
		}

		@NonNull
		@Override
		public Button getBuyButton() {
			return mBuyButton;
		}
	}
}
