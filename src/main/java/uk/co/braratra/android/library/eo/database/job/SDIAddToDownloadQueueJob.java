/*
 * Queues tracks for download by writing download-track rows, given one of five kinds of id array:
 * track ids, track sdi ids, release ids, release sdi ids or artist ids. The static create...Bundle
 * helpers put a copy of an array and a user_action flag into a Bundle through the memory bundle
 * manager. execute passes that Bundle to processQueueRequest, which calls the enqueue method
 * matching the array it finds. Each enqueue method turns its ids into tracks not yet cached
 * complete and passes them to insertDownloadTracks, which writes them in one transaction. It then
 * restores failed user downloads if the downloader is idle, starts the downloader and broadcasts
 * any queue change.
 */
package uk.co.braratra.android.library.eo.database.job;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.broadcast.JSABroadcastSender;
import nz.co.meldavia.android.runnable.JSAShowDebugToastRunnable;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSALogUtil;

import uk.co.braratra.android.library.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.download.SDIDownloader;
import uk.co.braratra.android.library.eo.SDIDownloadTrack;
import uk.co.braratra.android.library.eo.SDIRelease;
import uk.co.braratra.android.library.eo.SDITrack;
import uk.co.braratra.android.library.eo.SDITrackArtist;
import uk.co.braratra.android.library.util.SDIDownloadUtil;

public class SDIAddToDownloadQueueJob extends JSABackgroundJob.SimpleBackgroundJob {

	/**
	 * Loads each id as a tagged track. Ids with no track and tracks whose cache state resolves to
	 * cached are dropped before insertion. Returns the count of rows inserted or reset by
	 * insertDownloadTracks.
	 */
	private static int addTrackIdsToQueue(Context context, SQLiteDatabase database, long[] trackIds) {
		if (database == null || trackIds == null) {
			throw new IllegalArgumentException();
		}
		List<SDITrack> tracksToAdd = new ArrayList<SDITrack>(trackIds.length);
		SDITrack track;
		for (long trackId : trackIds) {
			track = SDITrack.getTaggedTrackById(database, trackId);
			if (track != null && !track.resolveCacheState(SDITrack.CacheState.COMPLETE).isCached()) {
				tracksToAdd.add(track);
			}
		}
		return insertDownloadTracks(context, database, tracksToAdd);
	}

	/**
	 * The array is copied, so later changes to the caller's array do not change what the job
	 * reads. A null array throws before any Bundle is built.
	 */
	public static Bundle createTrackIdsBundle(long[] trackIds, boolean userAction) {
		if (trackIds == null) {
			throw new IllegalArgumentException();
		}
		Bundle args = new Bundle();
		SDIApplication.getMemoryBundleManager().putObject(args, "track_ids", Arrays.copyOf(trackIds, trackIds.length));
		args.putBoolean("user_action", userAction);
		return args;
	}

	@Override
	public Object execute(Context context, Bundle args, Handler uiHandler) throws Exception {
		return processQueueRequest(context, args, uiHandler);
	}

	@Override
	public Object handleErrorBasic(Context context, Bundle args, Exception e, Handler uiHandler) {
		return handleJobError(context, args, e, uiHandler);
	}

	/**
	 * The arrays are checked in a fixed order, and only the first non-null one is used. For
	 * example, a Bundle holding both release_ids and artist_ids queues only the releases. Every
	 * enqueue method here returns true unless it throws, so a normal return is always TRUE.
	 */
	public Boolean processQueueRequest(Context context, Bundle args, Handler uiHandler) throws Exception {
		long[] trackIds = (long[]) SDIApplication.getMemoryBundleManager().getObject(args, "track_ids");
		long[] trackSdiIds = (long[]) SDIApplication.getMemoryBundleManager().getObject(args, "track_sdi_ids");
		long[] releaseIds = (long[]) SDIApplication.getMemoryBundleManager().getObject(args, "release_ids");
		long[] releaseSdiIds = (long[]) SDIApplication.getMemoryBundleManager().getObject(args, "release_sdi_ids");
		long[] artistIds = (long[]) SDIApplication.getMemoryBundleManager().getObject(args, "artist_ids");
		boolean userAction = args.getBoolean("user_action");
		// get database
		SQLiteDatabase database = SDIApplication.getDbHelper().getWritableDatabase();
		Boolean success;
		if (trackIds != null) {
			success = SDIAddToDownloadQueueJob.enqueueTrackIds(context, database, trackIds, userAction);
		} else if (trackSdiIds != null) {
			success = SDIAddToDownloadQueueJob.enqueueTrackSdiIds(context, database, trackSdiIds, userAction);
		} else if (releaseIds != null) {
			success = SDIAddToDownloadQueueJob.enqueueReleaseIds(context, database, releaseIds, userAction);
		} else if (releaseSdiIds != null) {
			success = SDIAddToDownloadQueueJob.enqueueReleaseSdiIds(context, database, releaseSdiIds, userAction);
		} else if (artistIds != null) {
			success = SDIAddToDownloadQueueJob.enqueueArtistIds(context, database, artistIds, userAction);
		} else {
			throw new IllegalArgumentException("no contents specified");
		}
		return success;
	}

	public static Bundle createTrackSdiIdsBundle(long[] trackSdiIds, boolean userAction) {
		if (trackSdiIds == null) {
			throw new IllegalArgumentException();
		}
		Bundle args = new Bundle();
		SDIApplication.getMemoryBundleManager().putObject(args, "track_sdi_ids", Arrays.copyOf(trackSdiIds, trackSdiIds.length));
		args.putBoolean("user_action", userAction);
		return args;
	}

	/**
	 * Shows a debug toast and logs the exception with this class. It returns null, so a failed job
	 * yields null rather than a Boolean.
	 */
	public Boolean handleJobError(Context context, Bundle args, Exception e, Handler uiHandler) {
		SDIApplication.getInstance();
		JSAShowDebugToastRunnable.showToast(context, "error in " + getClass().getSimpleName(), Toast.LENGTH_LONG);
		JSALogUtil.logErrorForClass("error in " + getClass().getSimpleName(), e, SDIAddToDownloadQueueJob.class);
		return null;
	}

	public static Bundle createReleaseIdsBundle(long[] releaseIds, boolean userAction) {
		if (releaseIds == null) {
			throw new IllegalArgumentException();
		}
		Bundle args = new Bundle();
		SDIApplication.getMemoryBundleManager().putObject(args, "release_ids", Arrays.copyOf(releaseIds, releaseIds.length));
		args.putBoolean("user_action", userAction);
		return args;
	}

	/**
	 * An empty array returns true at once, without restoring failed downloads, starting the
	 * downloader or broadcasting. The database is not checked here, but addTrackIdsToQueue throws
	 * IllegalArgumentException if it is null.
	 */
	public static boolean enqueueTrackIds(Context context, SQLiteDatabase database, long[] trackIds, boolean userAction) {
		if (context == null || trackIds == null) {
			throw new IllegalArgumentException();
		}
		SDIDownloader downloader = SDIApplication.getDownloader();

		boolean queueModified;

		if (trackIds.length == 0) {
			return true;
		} else {
			// True when at least one download-track row was inserted or reset.
			queueModified = addTrackIdsToQueue(context, database, trackIds) != 0;
		}

		SDIDownloadTrack.DownloadSource filterDownloadSource = SDIDownloadTrack.DownloadSource.USER_DOWNLOAD;

		// Failed downloads with the USER_DOWNLOAD source are restored only when the downloader is
		// not running, before it is started.
		if (!downloader.isRunning()) {
			SDIRestoreFailedDownloadsJob.restoreFailedDownloads(context, database,
					new SDIDownloadTrack.DownloadSource[] {filterDownloadSource});
		}

		// The downloader is started even when no row changed.
		downloader.startDownloading(true);

		// Two actions are sent for one change, a short name and a fully qualified name. Both are
		// sent only when the queue changed.
		if (queueModified) {
			JSABroadcastSender.sendAction(context, "download_queue_modified");
		}

		if (queueModified) {
			JSABroadcastSender.sendAction(context, "uk.co.braratra.android.library.service.DOWNLOAD_ACTION_QUEUE_MODIFIED");
		}

		// The low-storage warning is shown only for requests made by the user.
		if (userAction) {
			warnIfPhoneStorageCritical(context);
		}

		return true;
	}

	/**
	 * Shows the toast only when storage is insufficient and the application model reports that
	 * phone storage is in use.
	 */
	private static void warnIfPhoneStorageCritical(Context context) {
		SDIApplicationModel applicationModel = SDIApplication.getApplicationModel();

		if (!SDIDownloadUtil.hasSufficientStorage(context)) {
			if (applicationModel.isUsingPhoneStorage()) {
				SDIApplication.showToastResource(R.string._toast_phone_storage_critical, Toast.LENGTH_LONG);

			}
		}
	}

	/**
	 * All writes run in one transaction, and an exception skips setTransactionSuccessful, so the
	 * whole batch rolls back. Null entries are skipped. An existing USER_DOWNLOAD row in state 0
	 * or 2 is left as it is and not counted. Any other existing row is switched to USER_DOWNLOAD,
	 * reset to state 0 and updated. A track with no row gets a new row in state 0. Example: one
	 * new track, one row with another source and one user download in state 2 gives a return of 2
	 * and broadcasts one id.
	 */
	private static int insertDownloadTracks(Context context, SQLiteDatabase db, List<SDITrack> tracksToAdd) {
		if (tracksToAdd == null || db == null) {
			throw new IllegalArgumentException();
		}
		int tracksAdded = 0;
		// ids of existing download tracks whose download source is changed, to broadcast
		List<Long> tracksToBroadcast = new ArrayList<Long>();
		// begin db transaction
		db.beginTransaction();
		try {
			for (SDITrack trackToAdd : tracksToAdd) {
				if (trackToAdd == null) {
					continue;
				}
				// check if download track already in database
				SDIDownloadTrack existingDownloadTrack = SDIDownloadTrack.findByTrackId(db, trackToAdd.getId());
				// Only rows already marked USER_DOWNLOAD can be skipped. Rows from other sources
				// always fall through to the update below.
				if (existingDownloadTrack != null) {
					boolean alreadyUserDownload = existingDownloadTrack.getDownloadSource().equals(SDIDownloadTrack.DownloadSource.USER_DOWNLOAD);
					if (alreadyUserDownload) {
						// skip user downloads in download state 0 or 2
						int existingState = existingDownloadTrack.getDownloadState();
						if (existingState == 0) {
							continue;
						} else if (existingState == 2) {
							continue;
						}
					}
				}
				// An existing row reaches this point only if it has another source, or if it is a
				// user download in a state other than 0 or 2.
				if (existingDownloadTrack != null) {
					tracksToBroadcast.add(trackToAdd.getId());
					existingDownloadTrack.setDownloadSource(SDIDownloadTrack.DownloadSource.USER_DOWNLOAD);
					existingDownloadTrack.setDownloadState(0);
					existingDownloadTrack.update(db);
				} else {
					existingDownloadTrack = new SDIDownloadTrack(trackToAdd.getId(), trackToAdd.getSdiId(),
							SDIDownloadTrack.DownloadSource.USER_DOWNLOAD);
					existingDownloadTrack.setDownloadState(0);
					existingDownloadTrack.insert(db);
				}
				// track successfully added
				tracksAdded++;
			}
			// transaction successful
			db.setTransactionSuccessful();
		} finally {
			// end transaction
			db.endTransaction();
		}

		// broadcast only once the transaction has ended
		if (tracksToBroadcast.size() != 0) {
			// The extra lists only rows that existed and were changed. Newly inserted tracks are
			// not included.
			Intent broadcast = new Intent("download_tracks_download_source_modified");
			broadcast.putExtra("broadcast_extra_track_ids", JSAArrayUtil.toLongPrimitiveArray(tracksToBroadcast));
			JSABroadcastSender.send(context, broadcast);
		}
		return tracksAdded;
	}

	/**
	 * Same as addTrackIdsToQueue, except that tracks are found by sdi id through getTrackBySdiId
	 * with 0 as its third argument.
	 */
	private static int addTrackSdiIdsToQueue(Context context, SQLiteDatabase database, long[] trackSdiIds) {
		if (database == null || trackSdiIds == null) {
			throw new IllegalArgumentException();
		}
		// convert track sdi ids to tracks
		List<SDITrack> tracksToAdd = new ArrayList<SDITrack>(trackSdiIds.length);
		SDITrack track;
		for (long trackSdiId : trackSdiIds) {
			track = SDITrack.getTrackBySdiId(database, trackSdiId, 0);
			if (track != null && !track.resolveCacheState(SDITrack.CacheState.COMPLETE).isCached()) {
				tracksToAdd.add(track);
			}
		}
		return insertDownloadTracks(context, database, tracksToAdd);
	}

	/**
	 * Follows the same steps as enqueueTrackIds: return early on empty input, insert, restore if
	 * idle, start, broadcast on change, then warn for user actions.
	 */
	public static boolean enqueueTrackSdiIds(Context context, SQLiteDatabase database, long[] trackSdiIds, boolean userAction) {
		if (context == null || trackSdiIds == null) {
			throw new IllegalArgumentException();
		}

		SDIDownloader downloader = SDIApplication.getDownloader();

		boolean queueModified;

		if (trackSdiIds.length == 0) {
			return true;
		} else {
			queueModified = addTrackSdiIdsToQueue(context, database, trackSdiIds) != 0;
		}

		SDIDownloadTrack.DownloadSource filterDownloadSource = SDIDownloadTrack.DownloadSource.USER_DOWNLOAD;

		if (!downloader.isRunning()) {
			SDIRestoreFailedDownloadsJob.restoreFailedDownloads(context, database,
					new SDIDownloadTrack.DownloadSource[] {filterDownloadSource});
		}

		downloader.startDownloading(true);

		if (queueModified) {
			JSABroadcastSender.sendAction(context, "download_queue_modified");
		}

		if (queueModified) {
			JSABroadcastSender.sendAction(context, "uk.co.braratra.android.library.service.DOWNLOAD_ACTION_QUEUE_MODIFIED");
		}

		if (userAction) {
			warnIfPhoneStorageCritical(context);
		}
		return true;
	}

	/**
	 * A release that is missing or not downloadable is skipped whole. For the rest, every listed
	 * track not cached complete is collected, and all of them go to one insertDownloadTracks call.
	 */
	private static int addReleaseIdsToQueue(Context context, SQLiteDatabase database, long[] releaseIds) {
		if (database == null || releaseIds == null) {
			throw new IllegalArgumentException();
		}
		List<SDITrack> tracksToAdd = new ArrayList<SDITrack>();
		SDIRelease release;
		List<? extends SDITrack> tracks;
		for (long releaseId : releaseIds) {
			release = SDIRelease.findById(database, releaseId);
			if (release != null && release.isDownloadable()) {
				tracks = SDITrack.listReleaseTracks(database, releaseId);
				for (SDITrack track : tracks) {
					if (track != null && !track.resolveCacheState(SDITrack.CacheState.COMPLETE).isCached()) {
						tracksToAdd.add(track);
					}
				}
			}
		}
		return insertDownloadTracks(context, database, tracksToAdd);
	}

	/**
	 * The release is found by sdi id with type 0. Its tracks are then listed by the release's
	 * local id, not by the sdi id.
	 */
	private static int addReleaseSdiIdsToQueue(Context context, SQLiteDatabase database, long[] releaseSdiIds) {
		if (database == null || releaseSdiIds == null) {
			throw new IllegalArgumentException();
		}
		List<SDITrack> tracksToAdd = new ArrayList<SDITrack>();
		SDIRelease release;
		List<? extends SDITrack> tracks;
		for (long releaseSdiId : releaseSdiIds) {
			release = SDIRelease.findBySdiIdAndType(database, releaseSdiId, 0);
			if (release != null && release.isDownloadable()) {
				tracks = SDITrack.listReleaseTracks(database, release.getId());
				for (SDITrack track : tracks) {
					if (track != null && !track.resolveCacheState(SDITrack.CacheState.COMPLETE).isCached()) {
						tracksToAdd.add(track);
					}
				}
			}
		}
		return insertDownloadTracks(context, database, tracksToAdd);
	}

	/**
	 * Same sequence as enqueueTrackIds, with releases resolved to their tracks by
	 * addReleaseIdsToQueue.
	 */
	public static boolean enqueueReleaseIds(Context context, SQLiteDatabase database, long[] releaseIds, boolean userAction) {
		if (context == null || releaseIds == null) {
			throw new IllegalArgumentException();
		}

		SDIDownloader downloader = SDIApplication.getDownloader();

		boolean queueModified;

		if (releaseIds.length == 0) {
			return true;
		} else {
			queueModified = addReleaseIdsToQueue(context, database, releaseIds) != 0;
		}

		SDIDownloadTrack.DownloadSource filterDownloadSource = SDIDownloadTrack.DownloadSource.USER_DOWNLOAD;

		if (!downloader.isRunning()) {
			SDIRestoreFailedDownloadsJob.restoreFailedDownloads(context, database,
					new SDIDownloadTrack.DownloadSource[] {filterDownloadSource});
		}

		downloader.startDownloading(true);

		if (queueModified) {
			JSABroadcastSender.sendAction(context, "download_queue_modified");
		}

		if (queueModified) {
			JSABroadcastSender.sendAction(context, "uk.co.braratra.android.library.service.DOWNLOAD_ACTION_QUEUE_MODIFIED");
		}

		if (userAction) {
			warnIfPhoneStorageCritical(context);
		}
		return true;
	}

	/**
	 * Same sequence as enqueueTrackIds, with releases found by sdi id in addReleaseSdiIdsToQueue.
	 */
	public static boolean enqueueReleaseSdiIds(Context context, SQLiteDatabase database, long[] releaseSdiIds, boolean userAction) {
		if (context == null || releaseSdiIds == null) {
			throw new IllegalArgumentException();
		}

		SDIDownloader downloader = SDIApplication.getDownloader();

		boolean queueModified;

		if (releaseSdiIds.length == 0) {
			return true;
		} else {
			queueModified = addReleaseSdiIdsToQueue(context, database, releaseSdiIds) != 0;
		}

		SDIDownloadTrack.DownloadSource filterDownloadSource = SDIDownloadTrack.DownloadSource.USER_DOWNLOAD;

		if (!downloader.isRunning()) {
			SDIRestoreFailedDownloadsJob.restoreFailedDownloads(context, database,
					new SDIDownloadTrack.DownloadSource[] {filterDownloadSource});
		}

		downloader.startDownloading(true);

		if (queueModified) {
			JSABroadcastSender.sendAction(context, "download_queue_modified");
		}

		if (queueModified) {
			JSABroadcastSender.sendAction(context, "uk.co.braratra.android.library.service.DOWNLOAD_ACTION_QUEUE_MODIFIED");
		}

		if (userAction) {
			warnIfPhoneStorageCritical(context);
		}
		return true;
	}

	/**
	 * For each artist, walks the track-artist rows and loads the tagged track named by each row's
	 * trackid column. A null cursor is skipped. An empty cursor is after its last row at once, so
	 * the loop body does not run. The cursor is closed in finally even if a lookup throws.
	 */
	private static int addArtistIdsToQueue(Context context, SQLiteDatabase db, long[] artistIds) {
		if (db == null || artistIds == null) {
			throw new IllegalArgumentException();
		}
		List<SDITrack> tracksToAdd = new ArrayList<SDITrack>();
		Cursor c;
		SDITrack track;
		for (long artistId : artistIds) {
			c = SDITrackArtist.queryByArtistId(db, artistId);
			if (c != null) {
				try {
					c.moveToFirst();
					while (!c.isAfterLast()) {
						track = SDITrack.getTaggedTrackById(db, c.getLong(c.getColumnIndex("trackid")));
						if (track != null && !track.resolveCacheState(SDITrack.CacheState.COMPLETE).isCached()) {
							tracksToAdd.add(track);
						}
						c.moveToNext();
					}
				} finally {
					c.close();
				}
			}
		}
		return insertDownloadTracks(context, db, tracksToAdd);
	}

	/**
	 * Same sequence as enqueueTrackIds, with artists resolved to tracks by addArtistIdsToQueue.
	 */
	public static boolean enqueueArtistIds(Context context, SQLiteDatabase database, long[] artistIds, boolean userAction) {
		if (context == null || artistIds == null) {
			throw new IllegalArgumentException();
		}

		SDIDownloader downloader = SDIApplication.getDownloader();

		boolean queueModified;

		if (artistIds.length == 0) {
			return true;
		} else {
			queueModified = addArtistIdsToQueue(context, database, artistIds) != 0;
		}

		SDIDownloadTrack.DownloadSource filterDownloadSource = SDIDownloadTrack.DownloadSource.USER_DOWNLOAD;

		if (!downloader.isRunning()) {
			SDIRestoreFailedDownloadsJob.restoreFailedDownloads(context, database,
					new SDIDownloadTrack.DownloadSource[] {filterDownloadSource});
		}

		downloader.startDownloading(true);

		if (queueModified) {
			JSABroadcastSender.sendAction(context, "download_queue_modified");
		}

		if (queueModified) {
			JSABroadcastSender.sendAction(context, "uk.co.braratra.android.library.service.DOWNLOAD_ACTION_QUEUE_MODIFIED");
		}

		if (userAction) {
			warnIfPhoneStorageCritical(context);
		}
		return true;
	}

	/**
	 * Inserts and starts the downloader only. It does not restore failed downloads, send the
	 * queue-modified actions or warn about storage.
	 */
	@Deprecated
	public static void addTracksToQueue(Context context, SQLiteDatabase db, List<SDITrack> tracksToAdd) {
		insertDownloadTracks(context, db, tracksToAdd);
		SDIDownloader downloader = SDIApplication.getDownloader();
		downloader.startDownloading(true);
	}
}
