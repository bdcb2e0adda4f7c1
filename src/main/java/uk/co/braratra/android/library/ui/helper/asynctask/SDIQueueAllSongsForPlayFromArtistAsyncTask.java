package uk.co.braratra.android.library.ui.helper.asynctask;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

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
import uk.co.braratra.android.library.eo.SDITrack$CacheState;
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
	private final SDIQueueAllSongsForPlayFromArtistAsyncTask$Builder builder;
	private ProgressDialog progressDialog;
	private final Context context;

	public SDIQueueAllSongsForPlayFromArtistAsyncTask(Context context, SDIQueueAllSongsForPlayFromArtistAsyncTask$Builder builder) {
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

		if(SDIQueueAllSongsForPlayFromArtistAsyncTask$Builder.isShowProgressDialog(builder)) {
			Resources res = SDIQueueAllSongsForPlayFromArtistAsyncTask$Builder.getContext(builder).getResources();
			String progressDialogMessage = res.getString(R.string.common_building_play_queue_progress_text);
			progressDialog = ProgressDialog.show(SDIQueueAllSongsForPlayFromArtistAsyncTask$Builder.getContext(builder), "", progressDialogMessage, true);
		}
	}

	protected Integer queueTracks(Void... params) {
		super.doInBackground(params);
		startTime = System.currentTimeMillis();

		// read the tracks from the local database
		SQLiteDatabase readableDatabase = mDbHelper.getReadableDatabase();

		// track select parameters
		List<Long> releaseIdList = JSAArrayUtil.toList(SDIQueueAllSongsForPlayFromArtistAsyncTask$Builder.getReleaseIds(builder));
		List<Long> trackIdList = releaseIdList;

		// restrict to selected ids if specified
		if(SDIQueueAllSongsForPlayFromArtistAsyncTask$Builder.getSelectedIds(builder) != null) {
			// When selected ids are given, only those among the release ids are used; an empty
			// result returns 0 without touching the player.
			trackIdList = JSAArrayUtil.filterCollection(releaseIdList, SDIQueueAllSongsForPlayFromArtistAsyncTask$Builder.getSelectedIds(builder));
		}

		if(trackIdList.size() == 0) {
			return 0;
		}

		// get the track ids to be queue-ed
		List<Long> trackIdsToQueue = new ArrayList<Long>();
		for(Long releaseId : trackIdList) {
			Cursor cursor = SDITrack.getTracksCursor(readableDatabase, releaseId);

			try {
				for(cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
					// check whether the release date has passed
					boolean sold = SDIRelease.isReleased(cursor.getString(cursor.getColumnIndex("releaseddate")));

					// add those that:
					//
					//		a) are cached, unless uncached playback is allowed
					//		b) have been released
					//
					if((SDIApplication.getRuntimeConfig().allowsUncachedPlayback() || SDITrack$CacheState.CACHED.equals(SDITrack$CacheState.fromString(cursor.getString(cursor.getColumnIndex("sditrack_cachestate")), null))) && sold) {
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
		if (SDIQueueAllSongsForPlayFromArtistAsyncTask$Builder.getStartTrackId(builder) != -1) {
			// If the start track was filtered out, indexOfLong gives -1 and the line below turns
			// that into 0.
			startIndex = JSAArrayUtil.indexOfLong(SDIQueueAllSongsForPlayFromArtistAsyncTask$Builder.getStartTrackId(builder), queueTrackIdArray);
		} else if (SDIQueueAllSongsForPlayFromArtistAsyncTask$Builder.isShuffle(builder)) {
			// Shuffle only picks a random start index here; the shuffle flag itself is passed on
			// through the queue parameters.
			startIndex = JSARandomUtil.randomInt(0, queueTrackIdArray.length);
		} else {
			startIndex = 0;
		}

        startIndex = (startIndex == -1) ? 0 : startIndex;

		if (SDIQueueAllSongsForPlayFromArtistAsyncTask$Builder.isReplaceQueue(builder)) {
			QueueParams queueParams = new QueueParams(startIndex, 0, true, true, SDIQueueAllSongsForPlayFromArtistAsyncTask$Builder.isShuffle(builder));
			mPlayerServiceLauncher.queueAndPlay(queueTrackIdArray, queueParams);
		} else {
			// When appending, startIndex is not used, and playback starts only if auto play is
			// set.
			mPlayerServiceLauncher.appendToQueue(queueTrackIdArray);
			if (SDIQueueAllSongsForPlayFromArtistAsyncTask$Builder.isAutoPlay(builder)) {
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
		SDIAnalyticsUtil.trackQueueTime(System.currentTimeMillis() - startTime, numTracksQueued);

		// notify the user that items have been added to the playlist
		if (SDIQueueAllSongsForPlayFromArtistAsyncTask$Builder.isShowMessage(builder) || (numTracksQueued == 0 && SDIQueueAllSongsForPlayFromArtistAsyncTask$Builder.getContext(builder) != null)) {
			// get a pretty title string
			String fromText = SDIQueueAllSongsForPlayFromArtistAsyncTask$Builder.getContext(builder).getString(R.string.common_search_play_text);
			// numTracksQueued is given both as the plural selector and as the first format
			// argument, with fromText as the second.
			String pluralTrackText = this.context.getResources().getQuantityString(R.plurals.common_track_text_plural, numTracksQueued, numTracksQueued, fromText);

			// show the text
			SDIUiTrackUtil.showTracksAddedMessage(SDIQueueAllSongsForPlayFromArtistAsyncTask$Builder.getContext(builder), SDIQueueAllSongsForPlayFromArtistAsyncTask$Builder.getMessageTarget(builder), pluralTrackText);
		}

		// if requested launch the player
		if(SDIQueueAllSongsForPlayFromArtistAsyncTask$Builder.isLaunchPlayer(builder) && numTracksQueued != 0) {
			// The player is launched only when at least one track was queued.
			SDIMusicPlayerActivity.launch(SDIQueueAllSongsForPlayFromArtistAsyncTask$Builder.getContext(builder), mModel);
		}
	}
}
