package uk.co.braratra.android.library.ui.helper.asynctask;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.Toast;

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
import uk.co.braratra.android.library.eo.SDIRelease;
import uk.co.braratra.android.library.eo.SDITrack;
import uk.co.braratra.android.library.service.SDIPlayerServiceLauncher;
import uk.co.braratra.android.library.service.playerservice.SDIPlayerServiceUtil;
import uk.co.braratra.android.library.ui.SDIMusicPlayerActivity;
import uk.co.braratra.android.library.util.SDIAnalyticsUtil;
import uk.co.braratra.android.library.util.SDIUiTrackUtil;

/**
 * Background task that collects every playable track of the builder's releases and queues them on
 * the player service; the result is the number of tracks queued, 0 when nothing qualified.
 */
public class SDIQueueAllSongsForPlayFromReleaseAsyncTask extends JSANamedAsyncTask<Void, Void, Integer>
{
	@Inject
	SDIPlayerServiceLauncher mPlayerServiceLauncher;
	@Inject
	SDIApplicationModel mModel;

	private final SDIQueueAllSongsForPlayFromReleaseAsyncTask.Builder builder;
	private final Context appContext;
	private ProgressDialog progressDialog;
	private long startTime;


	public SDIQueueAllSongsForPlayFromReleaseAsyncTask(final Context context, final SDIQueueAllSongsForPlayFromReleaseAsyncTask.Builder builder)
	{
		// Only the application context is kept, so the task does not hold on to an activity; the
		// builder's own context is still used for the dialog, toasts and player intent.
		appContext = context.getApplicationContext();
		this.builder = builder;
		// Injection uses the caller's context, so the injected fields are set before any step of
		// the task runs.
		JDHInjectUtil.inject(context, this);
	}


	@Override protected Integer doInBackground(final Void... params)
	{
		super.doInBackground(params);
		startTime = System.currentTimeMillis();

		final SQLiteDatabase db = SDIApplication.getDbHelper().getReadableDatabase();

		// build a list of all the release ids we will be queuing tracks for
		final List<Long> releaseIds = JSAArrayUtil.toList(builder.ids);
		// Released ids listed in idsToIgnore are dropped; with no ignore list the builder's ids
		// are used unchanged.
		final List<Long> tmpReleaseIds = (builder.idsToIgnore != null) ? JSAArrayUtil.subtract(releaseIds, builder.idsToIgnore) : releaseIds;
		if (tmpReleaseIds.size() == 0)
		{
			// Returning 0 here still reaches onPostExecute, which then shows the "nothing queued"
			// notice.
			return 0;
		}

		// get the id of every qualifying track
		final List<Long> trackIds = new ArrayList<Long>();
		for (long releaseId : tmpReleaseIds)
		{
			// get the cursor from db
			final Cursor cursor = (builder.fullOverResampled) ? SDITrack.getProxyReleaseTrackCursor(db, releaseId) : SDITrack.getReleaseTrackCursor(db, releaseId);

			try
			{
				// move to first
				cursor.moveToFirst();

				// loop through all items in cursor
				while (!cursor.isAfterLast())
				{
					// check if we are allowed to play this track
					final boolean canPlayTrack = (SDIRelease.isReleased(cursor.getString(cursor.getColumnIndex("releaseddate"))));

					// without a connection only cached tracks can be played
					if (((SDIApplication.getDeviceState().isOnline()) || (SDITrack.CacheState.CACHED.equals(SDITrack.CacheState.fromString(cursor.getString(cursor.getColumnIndex("sditrack_cachestate")), null))))
						&& (canPlayTrack))
					{
						// track can be played right now! so add it to the list
						trackIds.add(cursor.getLong(0));
					}

					// Advancing in every pass, kept or not, is what ends the loop at isAfterLast.
					cursor.moveToNext();
				}
			}
			finally
			{
				// close cursor
				if (!cursor.isClosed())
				{
					cursor.close();
				}
			}
		}

		// there were no songs from the package
		if (trackIds.size() == 0)
		{
			// A release list that yields no playable track counts the same as an empty release
			// list.
			return 0;
		}

		// convert the track ids to an array
		final long[] queueIds = JSAArrayUtil.toLongPrimitiveArray(trackIds);

		// get start index, priority is as follows:
		// 1) requestedTrackId
		// 2) if trackShuffle, get random position
		// 3) start from 0
		int playFromThisIndex = 0;
		// -1 means no track was requested; an id not found in the queue also gives -1 and is reset
		// to 0 below.
		if (builder.requestedTrackId != -1)
		{
			// attempt to get track index of 'requestedTrackId' in the queueIds array
			playFromThisIndex = JSAArrayUtil.indexOfLong(builder.requestedTrackId, queueIds);
		}
		else if (builder.trackShuffle)
		{
			// The random index is drawn over the queue length, so with 5 tracks it must fall in 0
			// to 4 to be a valid start.
			playFromThisIndex = JSARandomUtil.randomInt(0, queueIds.length);
		}
		// Guards against a requested track that was filtered out, so playback starts at the first
		// track instead.
		if (playFromThisIndex == -1)
		{
			playFromThisIndex = 0;
		}

		// whether to prepare, or play and prepare
		if (builder.prepare)
		{
			// The fourth argument is true here, matching the other queueLocalIds call sites in
			// this package; queueTrackList passes false.
			final SDIPlayerServiceUtil.QueueParams queueParams = new SDIPlayerServiceUtil.QueueParams(playFromThisIndex, 0, builder.isQueuedFromId, true, builder.trackShuffle);
			mPlayerServiceLauncher.queueLocalIds(queueIds, queueParams);
		}
		else
		{
			// Without prepare the service defaults are used, so the start index and shuffle worked
			// out above are not passed on.
			mPlayerServiceLauncher.queueLocalIdsWithDefaults(queueIds);
			if (builder.isQueuedFromId)
			{
				mPlayerServiceLauncher.setQueuedFromId(true);
			}
		}

		// done
		return trackIds.size();
	}


	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();

		// check progressDialog
		if (builder.showProgressDialog)
		{
			// get resources
			final Resources res = builder.context.getResources();

			// set message
			this.progressDialog = ProgressDialog.show(builder.context, "", res.getString(R.string.sdi_progressdialog_generic_message), true);
		}
	}


	/**
	 * Runs on the UI thread; the dialog is dismissed before the notice so the toast is not hidden
	 * behind it.
	 */
	@Override protected void onPostExecute(final Integer numberOfTracksQueued)
	{
		super.onPostExecute(numberOfTracksQueued);

		// kill progressDialog
		try
		{
			if (progressDialog != null)
			{
				progressDialog.dismiss();
			}
		}
		catch (Exception e)
		{
			// A failed dismiss is only logged so the notice and player steps still run.
			JSALogUtil.logError("error dismissing dialog", e, SDIQueueAllSongsForPlayFromReleaseAsyncTask.class);
		}

		// log how long queuing took
		SDIAnalyticsUtil.playQueueAdd(System.currentTimeMillis() - startTime, numberOfTracksQueued);

		// show a notice if forced, or if no tracks were queued
		if (((builder.overrideQueueNotices) || (numberOfTracksQueued == 0)) && (builder.context != null))
		{
			// get the text to include in the notice
			final String rawString = builder.context.getString(2131296556);

			// build message
			final String playTrackIsInvalid = appContext.getResources().getQuantityString(R.plurals.sdi_queue_all_released_tracks_from_release_for_play_notices_notice, numberOfTracksQueued, numberOfTracksQueued, rawString);

			// toast
			SDIUiTrackUtil.showToast(builder.context, builder.toastLength, playTrackIsInvalid);
		}

		// open the player if tracks were queued for preparing
		if (builder.isQueueSetToPrepare && (numberOfTracksQueued != 0))
		{
			// The player opens with the intent built here.
			builder.context.startActivity(SDIMusicPlayerActivity.createIntent(builder.context, mModel));
		}
	}

	/**
	 * What to queue and how: the releases (local ids), the track to start at or a random start,
	 * whether the queue plays, the progress dialog, the notice of what was queued, and whether the
	 * player opens after.
	 */
	public static class Builder
	{
		private final Long[] ids;
		private List<Long> idsToIgnore;
		private boolean fullOverResampled;
		private long requestedTrackId = -1;
		private boolean trackShuffle;
		private boolean prepare;
		private boolean isQueuedFromId;
		private boolean addToPlayQueue;
		private boolean showProgressDialog;
		private Context context;
		private View messageTarget;
		private boolean overrideQueueNotices;
		private int toastLength = Toast.LENGTH_SHORT;
		private boolean isQueueSetToPrepare;


		/**
		 * @param ids     the releases' local ids
		 * @param shuffle start at a random track (unless a start track is set)
		 */
		public Builder(final long[] ids, final boolean shuffle)
		{
			this.ids = JSAArrayUtil.toLongArray(ids);
			this.trackShuffle = shuffle;
		}


		/** Releases to leave out. */
		public void setIdsToIgnore(final List<Long> idsToIgnore)
		{
			this.idsToIgnore = idsToIgnore;
		}


		/** Also the tracks of the releases' proxies (their full versions). */
		public void setFullOverResampled(final boolean fullOverResampled)
		{
			this.fullOverResampled = fullOverResampled;
		}


		public void setShuffle(final boolean shuffle)
		{
			this.trackShuffle = shuffle;
		}


		/** The tracks make a new queue, started as set here. */
		public void setClearQueue(final boolean clearQueue)
		{
			this.prepare = clearQueue;
		}


		/** Whether the queued tracks play. */
		public void setPlay(final boolean play)
		{
			this.isQueuedFromId = play;
		}


		public void setStartPlayback(final boolean startPlayback)
		{
			setPlay(startPlayback);
		}


		/** Plays from the first track. */
		public void setPlayFromStart(final boolean playFromStart)
		{
			if (playFromStart)
			{
				this.requestedTrackId = -1;
				this.trackShuffle = false;
			}
			setPlay(playFromStart);
		}


		/** Plays from the track with this local id. */
		public void setStartTrack(final boolean startTrack, final long trackId)
		{
			this.requestedTrackId = startTrack ? trackId : -1;
			setPlay(startTrack);
		}


		/** Whether the tracks go to the play queue the user has (rather than replace it). */
		public void setAddToPlayQueue(final boolean addToPlayQueue)
		{
			this.addToPlayQueue = addToPlayQueue;
		}


		public void setProgressDialog(final boolean showProgressDialog, final Context context)
		{
			this.showProgressDialog = showProgressDialog;
			this.context = context;
		}


		public void setShowProgress(final boolean showProgressDialog, final Context context)
		{
			setProgressDialog(showProgressDialog, context);
		}


		/** Tells what was queued even when something was. */
		public void setShowResult(final boolean showResult)
		{
			this.overrideQueueNotices = showResult;
		}


		public void setShowSnackbar(final boolean showSnackbar, final View messageTarget, final Context context)
		{
			this.overrideQueueNotices = showSnackbar;
			this.messageTarget = messageTarget;
			this.context = context;
		}


		public void setToastLength(final int toastLength)
		{
			this.toastLength = toastLength;
		}


		/** Opens the player once tracks are queued. */
		public void setOpenPlayer(final boolean openPlayer, final Context context)
		{
			this.isQueueSetToPrepare = openPlayer;
			this.context = context;
		}
	}
}
