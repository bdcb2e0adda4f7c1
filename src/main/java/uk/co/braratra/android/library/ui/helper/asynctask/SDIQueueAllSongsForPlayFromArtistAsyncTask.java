package uk.co.braratra.android.library.ui.helper.asynctask;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import nz.co.braranex.android.util.JDHInjectUtil;
import nz.co.meldavia.android.service.JSANamedAsyncTask;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSALogUtil;
import nz.co.meldavia.android.util.JSARandomUtil;

import uk.co.braratra.android.library.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.eo.SDIDbHelper;
import uk.co.braratra.android.library.eo.SDIRelease;
import uk.co.braratra.android.library.eo.SDITrack;
import uk.co.braratra.android.library.service.SDIPlayerServiceLauncher;
import uk.co.braratra.android.library.service.playerservice.SDIPlayerServiceUtil.QueueParams;
import uk.co.braratra.android.library.ui.SDIMusicPlayerActivity;
import uk.co.braratra.android.library.util.SDIAnalyticsUtil;
import uk.co.braratra.android.library.util.SDIUiTrackUtil;

/**
 * Collects released, playable tracks for the builder's release ids and queues them, either
 * replacing the queue or appending to it, and returns how many were queued.
 */
public class SDIQueueAllSongsForPlayFromArtistAsyncTask extends JSANamedAsyncTask<Void, Void, Integer> {
	@Inject
	SDIPlayerServiceLauncher mPlayerServiceLauncher;

	@Inject
	SDIApplicationModel mModel;

	@Inject
	SDIDbHelper mDbHelper;

	private long startTime;
	private final Builder builder;
	private ProgressDialog progressDialog;
	private final Context context;

	public SDIQueueAllSongsForPlayFromArtistAsyncTask(Context context, Builder builder) {
		// The application context is kept so the task does not hold on to an activity; UI work
		// uses the builder's context instead.
		this.context = context.getApplicationContext();
		this.builder = builder;

		// perform dependency injection
		JDHInjectUtil.inject(context, this);
	}

	@Override
	protected Integer doInBackground(Void... params) {
		return queueTracks(params);
	}

	@Override
	protected void onPostExecute(Integer result) {
		onQueueComplete(result);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		if(Builder.isShowProgressDialog(builder)) {
			Resources res = Builder.getContext(builder).getResources();
			String progressDialogMessage = res.getString(R.string.common_building_play_queue_progress_text);
			progressDialog = ProgressDialog.show(Builder.getContext(builder), "", progressDialogMessage, true);
		}
	}

	protected Integer queueTracks(Void... params) {
		super.doInBackground(params);
		startTime = System.currentTimeMillis();

		// read the tracks from the local database
		SQLiteDatabase readableDatabase = mDbHelper.getReadableDatabase();

		// track select parameters
		List<Long> releaseIdList = JSAArrayUtil.toList(Builder.getReleaseIds(builder));
		List<Long> trackIdList = releaseIdList;

		// restrict to selected ids if specified
		if(Builder.getSelectedIds(builder) != null) {
			// When selected ids are given, only those among the release ids are used; an empty
			// result returns 0 without touching the player.
			trackIdList = JSAArrayUtil.filterCollection(releaseIdList, Builder.getSelectedIds(builder));
		}

		if(trackIdList.size() == 0) {
			return 0;
		}

		// get the track ids to be queue-ed
		List<Long> trackIdsToQueue = new ArrayList<Long>();
		for(Long releaseId : trackIdList) {
			Cursor cursor = SDITrack.getTracksByArtist(readableDatabase, releaseId);

			try {
				for(cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
					// check whether the release date has passed
					boolean sold = SDIRelease.isReleased(cursor.getString(cursor.getColumnIndex("releaseddate")));

					// add those that:
					//
					//		a) are cached, unless uncached playback is allowed
					//		b) have been released
					//
					if((SDIApplication.getRuntimeConfig().allowsUncachedPlayback() || SDITrack.CacheState.CACHED.equals(SDITrack.CacheState.fromString(cursor.getString(cursor.getColumnIndex("sditrack_cachestate")), null))) && sold) {
						// Column 0 is taken to be the track id.
						trackIdsToQueue.add(cursor.getLong(0));
					}
				}
			} finally {
				cursor.close();
			}
		}


		// Returning 0 still runs onQueueComplete, which shows the "0 tracks" message when a
		// context is present.
		if(trackIdsToQueue.size() == 0) {
			return 0;
		}

		long[] inputTrackIdArray = JSAArrayUtil.toLongPrimitiveArray(trackIdsToQueue);
		long[] queueTrackIdArray = inputTrackIdArray;

		// get the start index
		int startIndex;
		if (Builder.getStartTrackId(builder) != -1) {
			// If the start track was filtered out, indexOfLong gives -1 and the line below turns
			// that into 0.
			startIndex = JSAArrayUtil.indexOfLong(Builder.getStartTrackId(builder), queueTrackIdArray);
		} else if (Builder.isShuffle(builder)) {
			// Shuffle only picks a random start index here; the shuffle flag itself is passed on
			// through the queue parameters.
			startIndex = JSARandomUtil.randomInt(0, queueTrackIdArray.length);
		} else {
			startIndex = 0;
		}

        startIndex = (startIndex == -1) ? 0 : startIndex;

		if (Builder.isReplaceQueue(builder)) {
			QueueParams queueParams = new QueueParams(startIndex, 0, true, true, Builder.isShuffle(builder));
			mPlayerServiceLauncher.queueAndPlay(queueTrackIdArray, queueParams);
		} else {
			// When appending, startIndex is not used, and playback starts only if auto play is
			// set.
			mPlayerServiceLauncher.appendToQueue(queueTrackIdArray);
			if (Builder.isAutoPlay(builder)) {
				mPlayerServiceLauncher.startPlayback(true);
			}
		}

		// return the number of tracks added
		return trackIdsToQueue.size();
	}

	protected void onQueueComplete(Integer numTracksQueued) {
		super.onPostExecute(numTracksQueued);
		// Dismissing can throw IllegalArgumentException if the dialog's window has already gone,
		// so that error is logged and ignored.
		try {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
		} catch (IllegalArgumentException e) {
			JSALogUtil.error("error dismissing dialog", e, SDIQueueAllSongsForPlayFromArtistAsyncTask.class);
		}

		// log to analytics
		SDIAnalyticsUtil.playQueueAdd(System.currentTimeMillis() - startTime, numTracksQueued);

		// notify the user that items have been added to the playlist
		if (Builder.isShowMessage(builder) || (numTracksQueued == 0 && Builder.getContext(builder) != null)) {
			// get a pretty title string
			String fromText = Builder.getContext(builder).getString(R.string.common_search_play_text);
			// numTracksQueued is given both as the plural selector and as the first format
			// argument, with fromText as the second.
			String pluralTrackText = this.context.getResources().getQuantityString(R.plurals.common_track_text_plural, numTracksQueued, numTracksQueued, fromText);

			// show the text
			SDIUiTrackUtil.showTracksAddedMessage(Builder.getContext(builder), Builder.getMessageTarget(builder), pluralTrackText);
		}

		// if requested launch the player
		if(Builder.isLaunchPlayer(builder) && numTracksQueued != 0) {
			// The player is launched only when at least one track was queued.
			SDIMusicPlayerActivity.launch(Builder.getContext(builder), mModel);
		}
	}

	/**
	 * What to queue and how: the artists (local ids), a random start, whether the tracks replace
	 * the queue or go after it and play, the progress dialog, the message of what was queued, and
	 * whether the player opens after. Read by the task through the static getters.
	 */
	public static class Builder {
		private final Long[] releaseIds;
		private JSAArrayUtil.FilterFunction<Long> selectedIds;
		private long startTrackId = -1;
		private boolean shuffle;
		private boolean replaceQueue;
		private boolean autoPlay;
		private boolean showProgressDialog;
		private boolean showMessage;
		private View messageTarget;
		private boolean launchPlayer;
		private Context context;

		/**
		 * @param ids     the artists' local ids
		 * @param shuffle start at a random track (when the tracks replace the queue)
		 */
		public Builder(long[] ids, boolean shuffle) {
			this.releaseIds = JSAArrayUtil.toLongArray(ids);
			this.shuffle = shuffle;
		}

		public void setShuffle(boolean shuffle) {
			this.shuffle = shuffle;
		}

		/** The tracks make a new queue (else they go after the queue there is). */
		public void setReplaceQueue(boolean replaceQueue) {
			this.replaceQueue = replaceQueue;
		}

		/** Whether playback starts once the tracks are queued. */
		public void setPlay(boolean play) {
			this.autoPlay = play;
		}

		/** Starts at this track (local id) when the tracks replace the queue. */
		public void setStartTrackId(long startTrackId) {
			this.startTrackId = startTrackId;
		}

		/** Only the ids this accepts are queued. */
		public void setSelectedIds(JSAArrayUtil.FilterFunction<Long> selectedIds) {
			this.selectedIds = selectedIds;
		}

		public void setShowProgress(boolean showProgressDialog, Context context) {
			this.showProgressDialog = showProgressDialog;
			this.context = context;
		}

		public void setShowSnackbar(boolean showMessage, View messageTarget, Context context) {
			this.showMessage = showMessage;
			this.messageTarget = messageTarget;
			this.context = context;
		}

		public void setLaunchPlayer(boolean launchPlayer, Context context) {
			this.launchPlayer = launchPlayer;
			this.context = context;
		}

		static boolean isShowProgressDialog(Builder builder) {
			return builder.showProgressDialog;
		}

		static Context getContext(Builder builder) {
			return builder.context;
		}

		static Long[] getReleaseIds(Builder builder) {
			return builder.releaseIds;
		}

		static JSAArrayUtil.FilterFunction<Long> getSelectedIds(Builder builder) {
			return builder.selectedIds;
		}

		static long getStartTrackId(Builder builder) {
			return builder.startTrackId;
		}

		static boolean isShuffle(Builder builder) {
			return builder.shuffle;
		}

		static boolean isReplaceQueue(Builder builder) {
			return builder.replaceQueue;
		}

		static boolean isAutoPlay(Builder builder) {
			return builder.autoPlay;
		}

		static boolean isShowMessage(Builder builder) {
			return builder.showMessage;
		}

		static View getMessageTarget(Builder builder) {
			return builder.messageTarget;
		}

		static boolean isLaunchPlayer(Builder builder) {
			return builder.launchPlayer;
		}
	}
}
