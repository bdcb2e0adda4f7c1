/*
 * Shows a playlist's tracks as rows and takes the drag and swipe callbacks of an item touch
 * helper. The rows read the list the screen passes in, and that list is shared: onItemMove
 * reorders it in place while a row is dragged, and onItemDrop then reports the positions to the
 * screen. A swipe only reports the position. Taps, long presses, download taps and handle touches
 * reach the listener with the holder's current adapter position. toPlayableItems builds such a
 * list from a playlist's stored entries, pairing each entry with the device's item for the same
 * track when there is one.
 */
package uk.co.braratra.android.library.ui.helper.adapter;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import uk.co.braratra.android.library.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.eo.SDITrack;
import uk.co.braratra.android.library.eo.portal.SDIStorageFolderStatePortal;
import uk.co.braratra.android.library.playlist.SDIPlayableDataPlaylistTrack;
import uk.co.braratra.android.library.service.SDIPlayerService;
import uk.co.braratra.android.library.ui.helper.SDIPlayQueueItem;
import uk.co.braratra.android.library.ui.helper.SDIPlayableItem;
import uk.co.braratra.android.library.ui.helper.SDIServerPlayQueueItem;
import uk.co.braratra.android.library.util.recyclerutil.ItemTouchHelperAdapter;

/**
 * The tracks of a playlist's screen: title and artist of each, the one playing marked, a button
 * that downloads a track not on the device yet, and (in a playlist of the user's) a handle that
 * drags the track to another place; a row swiped away is removed from the playlist. The adapter
 * shows the list it is given; the screen changes that list and tells the adapter.
 */
public class SDIPlaylistTrackRecyclerAdapter extends RecyclerView.Adapter<SDIPlaylistTrackRecyclerAdapter.TrackViewHolder> implements ItemTouchHelperAdapter {

	/** The screen the rows report to. */
	public interface PlaylistAdapterListener {

		/** A tap on a row; true when the tap was taken. */
		boolean onRowClicked(View view, int position);

		/** A long press on a row; true when the press was taken. */
		boolean onItemLongClicked(View view, int position);

		/** The row's download button was tapped. */
		void onItemClicked(int position);

		/** The row was dragged from the position to the other and dropped there. */
		void onItemMoved(int position, int destPosition);

		/** The row was swiped away. */
		void onItemRemoved(int position);

		/** The row's handle was touched: its drag starts. */
		void startDrag(RecyclerView.ViewHolder viewHolder);

		/** Whether the row is selected (in the action mode). */
		boolean isSelected(int position);
	}

	private final Context mContext;
	/**
	 * This is the caller's list itself, not a copy. onItemMove swaps its entries, so the caller
	 * sees the new order.
	 */
	private final List<SDIPlayableItem> mTracks;
	private final PlaylistAdapterListener mListener;
	private final boolean mUserPlaylist;

	/**
	 * @param userPlaylist whether the rows belong to a playlist of the user's, whose tracks can be
	 *                     moved and removed
	 */
	public SDIPlaylistTrackRecyclerAdapter(@NonNull Context context, @NonNull List<SDIPlayableItem> tracks, @NonNull PlaylistAdapterListener listener, boolean userPlaylist) {
		mContext = context;
		mTracks = tracks;
		mListener = listener;
		mUserPlaylist = userPlaylist;
	}

	@Override
	public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new TrackViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_playlist_track, parent, false));
	}

	@Override
	public void onBindViewHolder(final TrackViewHolder holder, int position) {
		final SDIPlayableItem track = mTracks.get(position);
		// The player's current item is read once per bind. A row's title turns bold only when the
		// row is bound again, so a change of current item shows only after a rebind.
		final SDIPlayableItem current = SDIApplication.getApplicationModel().getPlayerModel().getCurrentItem();

		holder.titleTextView.setText(track.getTrackTitle());
		holder.titleTextView.setTypeface(null, track.isSameItem(current) ? Typeface.BOLD : Typeface.NORMAL);
		holder.artistTextView.setText(track.getArtistName());
		// The selection is kept by the listener, and the activated state only shows it. A change
		// of selection needs the row to be rebound.
		holder.itemView.setActivated(mListener.isSelected(position));

		// The download button shows only for a track that counts plays and is not downloaded. A
		// PlaylistTrackItem without a device item answers false to isPlayCounted, so its row never
		// shows the button.
		holder.downloadImageView.setVisibility(track.isPlayCounted() && !track.isDownloaded() ? View.VISIBLE : View.GONE);
		// Long-press drag is off, so on these rows a drag starts from the handle's touch. Where
		// the handle is hidden, the rows offer no drag.
		holder.dragHandleImageView.setVisibility(mUserPlaylist ? View.VISIBLE : View.GONE);
	}

	@Override
	public int getItemCount() {
		return mTracks.size();
	}

	// the rows' moves (ItemTouchHelperAdapter)

	@Override
	public boolean onItemMove(int fromPosition, int toPosition) {
		// Out-of-range positions, such as -1 from a holder already removed, leave the list
		// unchanged and return false.
		if (fromPosition < 0 || toPosition < 0 || fromPosition >= mTracks.size() || toPosition >= mTracks.size()) {
			return false;
		}
		// Adjacent swaps move one entry and shift the ones between by one place. From 1 to 4 the
		// swaps are (1,2), (2,3), (3,4): the entry at 1 lands at 4, and entries 2..4 move to 1..3.
		// From 4 to 1 the swaps are (4,3), (3,2), (2,1).
		if (fromPosition < toPosition) {
			for (int i = fromPosition; i < toPosition; i++) {
				Collections.swap(mTracks, i, i + 1);
			}
		} else {
			for (int i = fromPosition; i > toPosition; i--) {
				Collections.swap(mTracks, i, i - 1);
			}
		}
		// One move notification animates the row from its old place to the new one, and the rows
		// between shift with it.
		notifyItemMoved(fromPosition, toPosition);
		return true;
	}

	@Override
	public void onItemDrop(int fromPosition, int toPosition) {
		// By the time this runs, mTracks already holds the order made by the onItemMove calls.
		// Only the listener is told here.
		mListener.onItemMoved(fromPosition, toPosition);
	}

	@Override
	public void onItemDismiss(int position) {
		// An out-of-range position is ignored. The adapter neither removes the entry from mTracks
		// nor notifies about it itself.
		if (position < 0 || position >= mTracks.size()) {
			return;
		}
		// the screen removes the entry from the store's playlist and reloads the rows
		mListener.onItemRemoved(position);
	}

	@Override
	public boolean isLongPressDragEnabled() {
		// A long press goes to onItemLongClicked instead of starting a drag.
		return false;
	}

	/** A row: title and artist, the download button and the drag handle. */
	public class TrackViewHolder extends RecyclerView.ViewHolder {

		final TextView titleTextView;
		final TextView artistTextView;
		final ImageView downloadImageView;
		final ImageView dragHandleImageView;

		TrackViewHolder(View itemView) {
			super(itemView);
			titleTextView = (TextView) itemView.findViewById(R.id.item_playlist_track_title);
			artistTextView = (TextView) itemView.findViewById(R.id.item_playlist_track_artist);
			downloadImageView = (ImageView) itemView.findViewById(R.id.item_playlist_track_download);
			dragHandleImageView = (ImageView) itemView.findViewById(R.id.item_playlist_track_drag_handle);

			itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The position is read at the moment of the tap, not at bind, so it follows
					// moves. NO_POSITION means the holder is being removed or its place is not
					// known yet, and the tap is then dropped.
					if (getAdapterPosition() != RecyclerView.NO_POSITION) {
						mListener.onRowClicked(v, getAdapterPosition());
					}
				}
			});
			itemView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					// A long press at NO_POSITION returns false and is not consumed. Otherwise the
					// listener's answer decides whether it is consumed.
					return getAdapterPosition() != RecyclerView.NO_POSITION && mListener.onItemLongClicked(v, getAdapterPosition());
				}
			});
			downloadImageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (getAdapterPosition() != RecyclerView.NO_POSITION) {
						mListener.onItemClicked(getAdapterPosition());
					}
				}
			});
			dragHandleImageView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// The drag starts at ACTION_DOWN, so it begins at the touch rather than after
					// a hold. Returning false leaves the touch unconsumed.
					if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
						mListener.startDrag(TrackViewHolder.this);
					}
					return false;
				}
			});
		}
	}

	// the playlist's tracks as the rows show them

	/**
	 * The playlist's tracks as playable items, in order: each with the details of the same track
	 * on the device. Reads the database: call it off the main thread.
	 */
	@NonNull
	public static List<SDIPlayableItem> toPlayableItems(@Nullable List<SDIPlayableDataPlaylistTrack> playlistTracks) {
		final List<SDIPlayableItem> items = new ArrayList<SDIPlayableItem>();
		// A null input gives an empty, modifiable list, and the database is never opened.
		if (playlistTracks == null) {
			return items;
		}
		// One readable database serves every lookup in the loop.
		final SQLiteDatabase db = SDIApplication.getDbHelper().getReadableDatabase();
		for (final SDIPlayableDataPlaylistTrack playlistTrack : playlistTracks) {
			SDIPlayQueueItem deviceItem = null;
			final Long localTrackId = playlistTrack.getLocalTrackId();
			// An entry with no local track id keeps a null device item. Its PlaylistTrackItem then
			// shows the store's id as its title and gives the fallback answers below.
			if (localTrackId != null) {
				@SuppressWarnings("deprecation")
				final SDIPlayQueueItem item = SDIPlayerService.createPlayQueueItem(db, localTrackId);
				// Only a server queue item is given a cache state, copied from the tagged track
				// with the same id. If that track is missing, the item stays as it was created.
				final SDITrack track = item instanceof SDIServerPlayQueueItem ? SDITrack.getTaggedTrackById(db, localTrackId) : null;
				if (track != null) {
					((SDIServerPlayQueueItem) item).setCacheState(track.getCacheState(), null);
				}
				deviceItem = item;
			}
			// Entries keep the order of the input list.
			items.add(new PlaylistTrackItem(playlistTrack.getId(), playlistTrack.getTrackExternalId(), deviceItem));
		}
		return items;
	}

	/**
	 * A track of a playlist as a playable item: the entry's own row id, and the same track on the
	 * device (what is played and shown), when it is there.
	 */
	public static class PlaylistTrackItem implements SDIPlayableItem {

		private static final long serialVersionUID = 1L;

		private final long mPlaylistTrackId;
		private final String mTrackExternalId;
		@Nullable private final SDIPlayQueueItem mItem;

		public PlaylistTrackItem(long playlistTrackId, String trackExternalId, @Nullable SDIPlayQueueItem item) {
			mPlaylistTrackId = playlistTrackId;
			mTrackExternalId = trackExternalId;
			mItem = item;
		}

		/** The row id of the entry in the playlist (a track may be in a playlist twice). */
		public long getPlaylistTrackId() {
			return mPlaylistTrackId;
		}

		/** The store's id of the track. */
		public String getTrackExternalId() {
			return mTrackExternalId;
		}

		/** The same track on the device, or null. */
		@Nullable
		public SDIPlayQueueItem getItem() {
			return mItem;
		}

		@Override
		public long P() {
			// Delegates to the device item. With no device item it returns -1, as getReleaseId and
			// getArtistId do.
			return mItem != null ? mItem.P() : -1L;
		}

		@Override
		public String getTitle() {
			// Without a device item, the store's id stands in as the title, and getMediaTitle and
			// toString use it too.
			return mItem != null ? mItem.getTitle() : mTrackExternalId;
		}

		@Override
		public String getArtistName() {
			return mItem != null ? mItem.getArtistName() : null;
		}

		@Override
		public String getReleaseTitle() {
			return mItem != null ? mItem.getReleaseTitle() : null;
		}

		@Override
		public CharSequence getMediaTitle() {
			return mItem != null ? mItem.getMediaTitle() : getTitle();
		}

		@Override
		public CharSequence getMediaAlbum() {
			return mItem != null ? mItem.getMediaAlbum() : null;
		}

		@Override
		public CharSequence getMediaArtist() {
			return mItem != null ? mItem.getMediaArtist() : null;
		}

		@Override
		public boolean isPlayCounted() {
			// Without a device item every boolean here is false, so such an entry can't be played,
			// queued or counted.
			return mItem != null && mItem.isPlayCounted();
		}

		@Override
		public boolean isQueueable() {
			return mItem != null && mItem.isQueueable();
		}

		@Override
		public boolean isReleased() {
			return mItem != null && mItem.isReleased();
		}

		@Nullable
		@Override
		public String getCoverUrl() {
			return mItem != null ? mItem.getCoverUrl() : null;
		}

		@Nullable
		@Override
		public String getArtistImageUrl() {
			return mItem != null ? mItem.getArtistImageUrl() : null;
		}

		@Override
		public void setPlayerType(@NonNull SDIPlayerService.RemoteMediaPlayerType remoteMediaPlayerType) {
			// Without a device item, setting or clearing the player type does nothing.
			if (mItem != null) {
				mItem.setPlayerType(remoteMediaPlayerType);
			}
		}

		@Override
		public void clearPlayerType(@NonNull SDIPlayerService.RemoteMediaPlayerType remoteMediaPlayerType) {
			if (mItem != null) {
				mItem.clearPlayerType(remoteMediaPlayerType);
			}
		}

		@Override
		public boolean canPlay(boolean haveConnection, boolean meteredConnection, @NonNull SDIStorageFolderStatePortal storageFolderStatePortal, boolean allowCache) {
			return mItem != null && mItem.canPlay(haveConnection, meteredConnection, storageFolderStatePortal, allowCache);
		}

		@Override
		public SDITrack.CacheState getCacheState(SDITrack.CacheState defaultState) {
			// Without a device item, the caller's default is returned.
			return mItem != null ? mItem.getCacheState(defaultState) : defaultState;
		}

		@Override
		public boolean isStorageFolderAvailable(@NonNull SDIStorageFolderStatePortal storageFolderStatePortal) {
			return mItem != null && mItem.isStorageFolderAvailable(storageFolderStatePortal);
		}

		@Override
		public long getReleaseId() {
			return mItem != null ? mItem.getReleaseId() : -1L;
		}

		@Override
		public long getArtistId() {
			return mItem != null ? mItem.getArtistId() : -1L;
		}

		@Nullable
		@Override
		public String getFileFormat() {
			return mItem != null ? mItem.getFileFormat() : null;
		}

		@Nullable
		@Override
		public String getFilePath() {
			return mItem != null ? mItem.getFilePath() : null;
		}

		@Override
		public String toString() {
			return "playlist track " + mPlaylistTrackId + " " + getTitle();
		}
	}
}
