/*
 * Moves every cache track with source DOWNLOAD and state COMPLETE into a destination directory,
 * then records the new storage folder and relative filename for each. executeStoppable reads
 * destination_directory from the Bundle and calls moveCompleteTracks. The outcome is a Result
 * code: 101 done, 200 destination not inside a known storage folder, 201 directory not creatable
 * or writable, 202 stopped, and 102 from the error handler. Each track has its own transaction, so
 * tracks finished before a stop or exception stay committed.
 */
package uk.co.braratra.android.library.eo.database.job;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;

import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.inject.Inject;

import nz.co.braranex.android.util.JDHInjectUtil;
import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.database.JSATypedDbBase;
import nz.co.meldavia.android.media.JSASimpleMediaScanner;
import nz.co.meldavia.android.runnable.JSAShowDebugToastRunnable;
import nz.co.meldavia.android.service.JSAStoppableProcess;
import nz.co.meldavia.android.util.JSAFileUtil;
import nz.co.meldavia.android.util.JSALogUtil;

import uk.co.braratra.android.library.eo.SDIDbHelper;
import uk.co.braratra.android.library.eo.database.model.SDIDbeCacheTrack;
import uk.co.braratra.android.library.eo.database.model.SDIDbeStorageFolder;
import uk.co.braratra.android.library.eo.database.portal.SDIDatabaseStorageFolderPortal;
import uk.co.braratra.android.library.eo.portal.SDIStorageFolderPortal;
import uk.co.braratra.android.library.util.SDITrackUtil;

public class SDIMoveCompleteDownloadTracksJob extends JSABackgroundJob.SimpleBackgroundJob {

	/**
	 * Filled by JDHInjectUtil.inject in the constructor. Both this field and the portal below must
	 * be set before any move runs.
	 */
	@Inject
	SDIDbHelper mDbHelper;
	@Inject
	SDIDatabaseStorageFolderPortal mStorageFolderPortal;
	/**
	 * The constructor's context. It is used for track files and media scans, not the context
	 * passed to executeStoppable.
	 */
	private final Context context;

	public SDIMoveCompleteDownloadTracksJob(Context context) {
		JDHInjectUtil.inject(context, this);
		this.context = context;
	}

	@Override
	public Object executeStoppable(Context context, Bundle args, Handler uiHandler, JSAStoppableProcess stoppableProcess)
		throws Exception {
		return moveCompleteTracksFromBundle(context, args, uiHandler, stoppableProcess);
	}

	@Override
	public Object handleError(Context context, Bundle args, Exception e, Handler uiHandler, JSAStoppableProcess stoppableProcess) {
		return handleMoveError(context, args, e, uiHandler, stoppableProcess);
	}

	/**
	 * Cache tracks are queried once before the loop, and each one is reloaded inside its own
	 * transaction. A row that can no longer be loaded is skipped. All three folder types are
	 * accepted when matching the destination to a storage folder.
	 */
	@NonNull
	public Result moveCompleteTracks(File destinationDirectory, JSAStoppableProcess stoppableProcess) {
		JSATypedDbBase cacheTrackDbHelper = mDbHelper.getTypedDb(SDIDbeCacheTrack.class);
		SQLiteDatabase db = mDbHelper.getWritableDatabase();

		String trackSource = SDIDbeCacheTrack.TrackSource.DOWNLOAD.name();
		String cacheState = SDIDbeCacheTrack.CacheState.COMPLETE.name();

		@SuppressWarnings("unchecked")
		List<SDIDbeCacheTrack> cacheTracks = cacheTrackDbHelper.getSelectedItems(
			new String[] {
				"sdicachetrack_track_source",
				"sdicachetrack_cache_state"
			},
			new String[] {
				trackSource,
				cacheState
			},
			db,
			false,
			null);

		SDIStorageFolderPortal.StorageFolderPath storageFolderPath = mStorageFolderPortal.findFolderForFile(
			destinationDirectory,
			SDIDbeStorageFolder.FolderType.INTERNAL,
			SDIDbeStorageFolder.FolderType.EXTERNAL,
			SDIDbeStorageFolder.FolderType.CUSTOM);

		// destination is not inside a known storage folder
		if (storageFolderPath == null) {
			return new Result(200);
		}

		// destination directory cannot be created or written to
		if (!destinationDirectory.exists()) {
			boolean created = destinationDirectory.mkdirs();
			if (!created) {
				return new Result(201);
			}
		}

		if (!destinationDirectory.canWrite()) {
			return new Result(201);

		}

		// The stop flag is checked only between tracks. Tracks committed earlier stay moved when
		// 202 is returned.
		for (SDIDbeCacheTrack cacheTrack : cacheTracks) {
			// job was stopped
			if (stoppableProcess.isStopped()) {
				return new Result(202);
			}
			db.beginTransaction();
			try {
				// reload the cache track from the database
				cacheTrack = (SDIDbeCacheTrack) cacheTrackDbHelper.getItem(cacheTrack, db, true, null);
				if (cacheTrack == null) {
					continue;
				}
				File trackFile = cacheTrack.getFile(context);
				File destinationFile = new File(destinationDirectory, trackFile.getName());
				// The file is already in the destination, so nothing is done.
				if (trackFile.equals(destinationFile)) {
					continue;
				}
				if (!trackFile.exists() || !trackFile.canRead()) {
					continue;
				}
				try {
					// A file that cannot be written is copied, which leaves the source in place. A
					// writable file is moved, and a failed move is turned into an IOException.
					// Either failure is logged and the track is skipped without any database
					// change.
					if (!trackFile.canWrite()) {
						JSAFileUtil.copyFile(trackFile, destinationFile);
					} else {
						boolean moved = JSAFileUtil.move(trackFile, destinationFile);
						if (!moved) {
							throw new IOException("error moving file: " + trackFile + " to: " +
							                      destinationFile);
						}
					}
				} catch (IOException e) {
					JSALogUtil.logError(
						"error copying or moving file: " + trackFile + " to: " + destinationFile,
						e);
					continue;
				}
				// Both the old path and the new path are passed to the media scanner. The new file
				// is scanned with the MIME type worked out from its name.
				JSASimpleMediaScanner.scanFile(context, trackFile);
				JSASimpleMediaScanner.scanFileWithMimeType(context, destinationFile, SDITrackUtil.getMimeTypeForFile(destinationFile));
				cacheTrack.setStorageFolder((SDIDbeStorageFolder) storageFolderPath.getStorageFolder());
				// The stored name is relative to the storage folder. For example, relative path
				// Music/x and file a.mp3 give Music/x/a.mp3.
				cacheTrack.setLocalFilename(new File(storageFolderPath.getRelativePath(), trackFile.getName()).getPath());
				boolean updated = cacheTrackDbHelper.updateItem(
					cacheTrack,
					db,
					new String[] {
						"sdicachetrack_storage_folder_id",
						"sdicachetrack_local_filename",
					},
					null
				);
				// Throwing here ends the transaction without marking it successful, so the row
				// change rolls back and the exception leaves moveCompleteTracks.
				if (!updated) {
					throw new RuntimeException("cache track was not updated in database: " +
					                           cacheTrack);
				}
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}

		return new Result(101);
	}

	public SDIMoveCompleteDownloadTracksJob.Result moveCompleteTracksFromBundle(Context context, Bundle args, Handler uiHandler,
			JSAStoppableProcess stoppableProcess) throws Exception {
		File destinationDirectory = new File(args.getString("destination_directory"));
		return moveCompleteTracks(destinationDirectory, stoppableProcess);
	}

	/**
	 * Shows a debug toast, logs the exception and reports code 102.
	 */
	public SDIMoveCompleteDownloadTracksJob.Result handleMoveError(Context context, Bundle args, Exception e, Handler uiHandler,
			JSAStoppableProcess stoppableProcess) {
		JSAShowDebugToastRunnable.showToast(context, "error moving complete download tracks");
		JSALogUtil.logError("error moving complete download tracks", e);
		return new Result(102);
	}

	/**
	 * The job's result code: 101 when done, anything else an error (see moveCompleteTracks).
	 */
	public static final class Result {

		private final int resultCode;

		public Result(int resultCode) {
			this.resultCode = resultCode;
		}

		public int getResultCode() {
			return resultCode;
		}

		/**
		 * Any code other than 101 counts as an error, including 202 for a stopped job.
		 */
		public boolean isError() {
			return resultCode != 101;
		}
	}
}
