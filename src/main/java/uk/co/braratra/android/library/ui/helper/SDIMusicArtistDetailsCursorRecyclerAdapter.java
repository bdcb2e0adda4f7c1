/*
 * Binds each release row of an artist's page from the cursor. It reuses the release row layout and
 * its view holder, and puts the release date where the release list shows the artist. Selection
 * comes from the fragment's action mode, read at bind time by cursor position, while clicks report
 * the holder's adapter position read at click time. Images fade in only the first time a release
 * id is shown, when fade tracking is on, and changeCursor closes the cursor it replaces.
 */
package uk.co.braratra.android.library.ui.helper;

import android.content.Context;
import android.database.Cursor;
import android.view.View;

import nz.co.meldavia.android.util.JSADimensionUtil;
import nz.co.meldavia.android.widget.adapter.JSACustomViewHolder;

import uk.co.braratra.android.library.R;
import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.eo.SDIRelease;
import uk.co.braratra.android.library.imageloader.SDIVolleyImageLoaderUtil;
import uk.co.braratra.android.library.imageloader.SDIVolleyNetworkImageView;
import uk.co.braratra.android.library.ui.core.SDIActionModeRecyclerCursorBaseFragment;
import uk.co.braratra.android.library.util.SDIDateUtil;
import uk.co.braratra.android.library.util.SDIHtmlUtil;
import uk.co.braratra.android.library.util.SDIImageFadeUtil;

/**
 * The releases of an artist in the user's music (a cursor of {@link SDIRelease#buildSortedSelect}):
 * title, release date and cover; a row selected in the screen's action mode is shown activated, an
 * unavailable release dimmed. Clicks report the row's position in the list (headers included).
 */
public class SDIMusicArtistDetailsCursorRecyclerAdapter extends SDIImageFadeUtil.ImageFadeInCursorRecyclerAdapter<SDIMusicReleaseRecyclerAdapter.ViewHolder> {

	/** Told of taps and long presses on the rows, by their position in the list. */
	public interface OnItemClickListener {

		boolean onItemClick(View view, int position);

		boolean onItemLongClick(View view, int position);
	}

	/**
	 * Asked at every bind whether action mode is on and whether the row's cursor position is
	 * selected, so a change there shows only after the rows are rebound.
	 */
	private final SDIActionModeRecyclerCursorBaseFragment selectionFragment;
	private final SDIApplicationModel model;
	private final int thumbnailSize;
	/**
	 * Read when a row is clicked, not when it is bound, so a listener set after binding still
	 * receives clicks; while it is null, clicks are ignored.
	 */
	private OnItemClickListener itemClickListener;

	public SDIMusicArtistDetailsCursorRecyclerAdapter(Context context, Cursor cursor, SDIActionModeRecyclerCursorBaseFragment selectionFragment, SDIApplicationModel model) {
		super(SDIMusicReleaseRecyclerAdapter.ViewHolder.class, context, cursor, R.layout.view_music_release_row);
		this.selectionFragment = selectionFragment;
		this.model = model;
		this.thumbnailSize = JSADimensionUtil.getThumbnailSize(context);
	}

	public void setOnItemClickListener(OnItemClickListener itemClickListener) {
		this.itemClickListener = itemClickListener;
	}

	/** Shows the rows of the cursor, closing the one shown before. */
	public void changeCursor(Cursor cursor) {
		// swapCursor hands back the previous cursor instead of closing it, so it is closed here to
		// keep it from staying open; a null or already closed cursor is left alone.
		final Cursor old = swapCursor(cursor);
		if (old != null && !old.isClosed()) {
			old.close();
		}
	}

	@Override
	protected void bindViewHolder(JSACustomViewHolder holder, Cursor cursor) {
		final SDIMusicReleaseRecyclerAdapter.ViewHolder row = (SDIMusicReleaseRecyclerAdapter.ViewHolder) holder;
		final long releaseId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
		final int availableIndex = cursor.getColumnIndex("sdirelease_available");
		// A cursor without this column gives index -1 and every release counts as available; with
		// the column, 0 means unavailable and any other value means available.
		final boolean available = availableIndex == -1 || cursor.getInt(availableIndex) != 0;
		final String releaseDate = cursor.getString(cursor.getColumnIndexOrThrow("releaseddate"));

		row.mReleaseTextView.setText(SDIHtmlUtil.fromHtml(cursor.getString(cursor.getColumnIndexOrThrow("title"))));
		// A null release date leaves the line empty rather than formatting null.
		row.mArtistTextView.setText(releaseDate != null ? SDIDateUtil.formatDate(releaseDate) : "");
		row.getRow().setAlpha(available ? 1f : 0.5f);
		row.getRow().setActivated(selectionFragment.isActionModeActive() && selectionFragment.isSelected(cursor.getPosition()));

		final SDIVolleyNetworkImageView imageView = row.getImageView();
		if (imageView != null) {
			imageView.setDefaultImageResId(R.drawable.ic_music_release_placeholder);
			// Fades in unless fade tracking is on and this release id has already faded in, so a
			// release scrolled back into view appears at once.
			imageView.setFadeIn(!(isFadeTrackingEnabled() && hasFadedIn(releaseId)));
			SDIVolleyImageLoaderUtil.loadImage(imageView, cursor.getString(cursor.getColumnIndexOrThrow("image")),
					cursor.getInt(cursor.getColumnIndexOrThrow("releasetype")), releaseId, true, thumbnailSize, thumbnailSize);
		}

		row.getRow().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// -1 is RecyclerView's NO_POSITION, returned while the holder has no current
				// position, so such a tap is dropped.
				if (itemClickListener != null && row.getAdapterPosition() != -1) {
					itemClickListener.onItemClick(view, row.getAdapterPosition());
				}
			}
		});
		row.getRow().setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				// False when there is no listener or no position, so the long press is not
				// consumed.
				return itemClickListener != null && row.getAdapterPosition() != -1 && itemClickListener.onItemLongClick(view, row.getAdapterPosition());
			}
		});
	}
}
