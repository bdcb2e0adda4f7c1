/*
 * Runs a track list's action-mode menu. A container turns the checked rows of a ListView into
 * tracks, prepareActionMode shows or hides download and delete for those tracks, and
 * handleActionItem carries out the tapped action. Queueing, playlists and downloads finish the
 * action mode directly. Delete first asks for confirmation and reports to the listener. A track
 * counts as on the device when its cache state reports cached, and that single test decides both
 * download eligibility and the default delete rule.
 */
package uk.co.braratra.android.library.util;

import android.content.DialogInterface;
import android.database.Cursor;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ActionMode;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import uk.co.braratra.android.library.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.SDIPlaylistHelper;
import uk.co.braratra.android.library.eo.SDITrack;
import uk.co.braratra.android.library.ui.helper.SDIPlayableItem;

/**
 * The actions a track list's action mode offers on the tracks the user checked: add them to the
 * play queue, make a playlist of them, download them, delete them from the device. Which show
 * depends on the tracks (a download only for tracks not on the device, a delete only for tracks
 * on it); the list's container turns checked rows into tracks.
 */
public final class SDIActionModeTrackUtil {

	private SDIActionModeTrackUtil() {
	}

	/** The screen the actions report to. */
	public interface ActionModeTrackListener {

		/** The user confirmed deleting these tracks (database ids) from the device. */
		void onTracksDeleteRequested(long[] trackIds);

		/** The tracks are deleted; {@code statusChange} when the removal is to be passed on. */
		default void onTracksDeleteConfirmed(long[] trackIds, boolean statusChange) {
		}

		/** A dialog the actions opened is gone. */
		default void onDialogDismissed() {
		}
	}

	/** The checked rows of a list as tracks. */
	public abstract static class ActionModeTrackListContainer {

		private final ListView listView;
		/**
		 * Only stored and reported through isPurchased; the actions here do not read it.
		 */
		private final boolean purchased;

		protected ActionModeTrackListContainer(@NonNull ListView listView, boolean purchased) {
			this.listView = listView;
			this.purchased = purchased;
		}

		/** The track of the row, null for a row that is no track (a heading). */
		@Nullable
		public abstract SDITrack.TaggedTrack getTrack(@NonNull ListAdapter adapter, int position);

		/** Whether the list's tracks are all bought (a release the user owns). */
		public boolean isPurchased() {
			return purchased;
		}

		/** Whether the track may be deleted from this list: by default while it is on the device. */
		public boolean canDelete(@NonNull SDITrack.TaggedTrack track) {
			return isOnDevice(track);
		}

		/** The tracks of the checked rows, in list order. */
		@NonNull
		public List<SDITrack.TaggedTrack> getSelectedTracks() {
			final List<SDITrack.TaggedTrack> tracks = new ArrayList<>();
			// The checked array can hold positions set back to false, so each entry's value is
			// tested. Positions past the adapter's end, left over after the list shrank, are
			// skipped.
			final SparseBooleanArray checked = listView.getCheckedItemPositions();
			final ListAdapter adapter = listView.getAdapter();
			if (checked == null || adapter == null) {
				return tracks;
			}
			for (int i = 0; i < checked.size(); i++) {
				if (checked.valueAt(i) && checked.keyAt(i) < adapter.getCount()) {
					final SDITrack.TaggedTrack track = getTrack(adapter, checked.keyAt(i));
					// Rows without a track, such as headings, are left out, so the result can be
					// shorter than the checked count.
					if (track != null) {
						tracks.add(track);
					}
				}
			}
			return tracks;
		}
	}

	/** A list whose rows' tracks its screen provides. */
	public static class TrackActionModeTrackTaggedListContainer extends ActionModeTrackListContainer {

		/** Gives the track of a row. */
		public interface TrackProvider {
			@Nullable
			SDITrack.TaggedTrack getTrack(ListAdapter adapter, int position);
		}

		private final TrackProvider trackProvider;

		public TrackActionModeTrackTaggedListContainer(@NonNull ListView listView, boolean purchased, @NonNull TrackProvider trackProvider) {
			super(listView, purchased);
			this.trackProvider = trackProvider;
		}

		@Nullable
		@Override
		public SDITrack.TaggedTrack getTrack(@NonNull ListAdapter adapter, int position) {
			return trackProvider.getTrack(adapter, position);
		}
	}

	/**
	 * The download screen's list: rows are queued tracks (cursor rows with an "_id"), recent
	 * tracks (playable items) and headings (neither); each track is read from the database.
	 */
	public static class ActionModeTrackDownloadRecentListContainer extends ActionModeTrackListContainer {

		public ActionModeTrackDownloadRecentListContainer(@NonNull ListView listView, boolean purchased) {
			super(listView, purchased);
		}

		@Nullable
		@Override
		public SDITrack.TaggedTrack getTrack(@NonNull ListAdapter adapter, int position) {
			final Object item = adapter.getItem(position);
			final long trackId;
			// A row that already is a tagged track is returned as it is, without a database read.
			if (item instanceof SDITrack.TaggedTrack) {
				return (SDITrack.TaggedTrack) item;
			} else if (item instanceof SDIPlayableItem) {
				trackId = ((SDIPlayableItem) item).P();
			} else if (item instanceof Cursor && ((Cursor) item).getColumnIndex("_id") != -1) {
				trackId = ((Cursor) item).getLong(((Cursor) item).getColumnIndex("_id"));
			} else {
				return null;
			}
			// A negative id means no track and gives null. Otherwise the track is read from the
			// database on the calling thread.
			return trackId < 0 ? null : SDITrack.getTaggedTrackById(SDIApplication.getDbHelper().getReadableDatabase(), trackId);
		}

		/** Every track here may go: a queued one is taken out of the queue, a downloaded one deleted. */
		@Override
		public boolean canDelete(@NonNull SDITrack.TaggedTrack track) {
			return true;
		}
	}

	/**
	 * Runs the action of the item on the checked tracks; false for an item that is not one of
	 * these actions, or with no track checked.
	 */
	public static boolean handleActionItem(@Nullable final FragmentActivity activity, @NonNull SDIApplicationModel model, @NonNull final ActionMode actionMode,
	                                       @NonNull MenuItem menuItem, @NonNull ActionModeTrackListContainer container, @Nullable final ActionModeTrackListener listener) {
		// A detached screen has no activity, so the item is not handled.
		if (activity == null) {
			return false;
		}
		final int itemId = menuItem.getItemId();
		if (itemId != R.id.actionmode_option_queue && itemId != R.id.actionmode_option_add_to_playlist
				&& itemId != R.id.actionmode_option_download && itemId != R.id.actionmode_option_delete) {
			return false;
		}
		final List<SDITrack.TaggedTrack> tracks = container.getSelectedTracks();
		// With nothing checked the item is not handled, and the action mode stays open.
		if (tracks.isEmpty()) {
			return false;
		}

		if (itemId == R.id.actionmode_option_queue) {
			// Queueing and playlists take every checked track, whether or not it is on the device.
			SDIApplication.getPlayerServiceLauncher().appendToQueue(idsOf(tracks, false));
			SDIUiTrackUtil.showToast(activity, Toast.LENGTH_SHORT,
					activity.getResources().getQuantityString(R.plurals.sdi_action_mode_tracks_queued, tracks.size(), tracks.size()));
			actionMode.finish();
		} else if (itemId == R.id.actionmode_option_add_to_playlist) {
			SDIPlaylistHelper.showPlaylistMenu(activity, null, idsOf(tracks, false));
			actionMode.finish();
		} else if (itemId == R.id.actionmode_option_download) {
			if (!model.getPreferencesModel().canDownload()) {
				// downloads are turned off: the dialog says where to turn them on
				SDIDialogUtil.showDialog(activity, model);
				// Returns true with the action mode still open, so the user can try again after
				// changing the setting.
				return true;
			}
			// Tracks already on the device are left out. For example, 3 checked with 1 cached
			// queues 2. If all are cached, nothing is queued and no toast shows, but the mode
			// still ends.
			final long[] notOnDevice = idsOf(tracks, true);
			if (notOnDevice.length != 0) {
				SDIApplication.getDownloadQueue().enqueueTracks(notOnDevice);
				SDIUiTrackUtil.showToast(activity, Toast.LENGTH_SHORT, activity.getString(R.string.sdi_message_track_queued_for_download));
			}
			actionMode.finish();
		} else {
			// The ids are captured now, so the dialog confirms the tracks that were checked when
			// the item was tapped.
			final long[] trackIds = idsOf(tracks, false);
			// The action mode is not finished here. The dismiss listener also fires after a
			// confirm, so onDialogDismissed follows onTracksDeleteRequested as well.
			new AlertDialog.Builder(activity)
					.setTitle(R.string.sdi_action_mode_delete_title)
					.setMessage(activity.getResources().getQuantityString(R.plurals.sdi_action_mode_delete_message, trackIds.length, trackIds.length))
					.setPositiveButton(R.string.sdi_action_mode_delete_confirm, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (listener != null) {
								listener.onTracksDeleteRequested(trackIds);
							}
						}
					})
					.setNegativeButton(android.R.string.cancel, null)
					.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							if (listener != null) {
								listener.onDialogDismissed();
							}
						}
					})
					.show();
		}
		return true;
	}

	/**
	 * Shows the actions that fit the checked tracks: download while one is not on the device, delete
	 * while one is on it. True when the menu changed.
	 */
	public static boolean prepareActionMode(@Nullable FragmentActivity activity, @NonNull SDIApplicationModel model, @NonNull ActionMode actionMode,
	                                        @NonNull Menu menu, @NonNull ActionModeTrackListContainer container) {
		if (activity == null) {
			return false;
		}
		boolean anyDeletable = false;
		boolean anyNotOnDevice = false;
		// Each track is tested against both rules. For example, one cached and one uncached track
		// show both download and delete.
		for (final SDITrack.TaggedTrack track : container.getSelectedTracks()) {
			if (container.canDelete(track)) {
				anyDeletable = true;
			}
			if (!isOnDevice(track)) {
				anyNotOnDevice = true;
			}
		}
		boolean changed = setVisible(menu, R.id.actionmode_option_download, anyNotOnDevice);
		changed |= setVisible(menu, R.id.actionmode_option_delete, anyDeletable);
		// |= keeps changed true if either item was flipped.
		return changed;
	}

	private static boolean isOnDevice(@NonNull SDITrack.TaggedTrack track) {
		final SDITrack.CacheState cacheState = track.getCacheState();
		// A null cache state counts as not on the device.
		return cacheState != null && cacheState.isCached();
	}

	/** The tracks' database ids; only those not on the device when {@code notOnDeviceOnly}. */
	private static long[] idsOf(@NonNull List<SDITrack.TaggedTrack> tracks, boolean notOnDeviceOnly) {
		final List<Long> ids = new ArrayList<>();
		for (final SDITrack.TaggedTrack track : tracks) {
			if (!notOnDeviceOnly || !isOnDevice(track)) {
				ids.add(track.getId());
			}
		}
		// Copied into a primitive array for the download queue and the listener.
		final long[] result = new long[ids.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = ids.get(i);
		}
		return result;
	}

	private static boolean setVisible(@NonNull Menu menu, int itemId, boolean visible) {
		final MenuItem item = menu.findItem(itemId);
		// A missing item, or one already in the wanted state, reports no change.
		if (item == null || item.isVisible() == visible) {
			return false;
		}
		item.setVisible(visible);
		return true;
	}
}
