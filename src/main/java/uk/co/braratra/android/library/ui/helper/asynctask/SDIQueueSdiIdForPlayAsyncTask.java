package uk.co.braratra.android.library.ui.helper.asynctask;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Vector;

import javax.inject.Inject;

import nz.co.braranex.android.util.JDHInjectUtil;
import nz.co.meldavia.android.service.JSANamedAsyncTask;
import nz.co.meldavia.android.util.JSAArrayUtil;

import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.eo.SDIDbHelper;
import uk.co.braratra.android.library.eo.SDIRelease;
import uk.co.braratra.android.library.eo.SDITrack;
import uk.co.braratra.android.library.service.SDIPlayerService;
import uk.co.braratra.android.library.service.SDIPlayerServiceLauncher;
import uk.co.braratra.android.library.service.playerservice.SDIPlayerServiceUtil;
import uk.co.braratra.android.library.shop.SDIExternalActionActivity;
import uk.co.braratra.android.library.ui.SDIMusicPlayerActivity;
import uk.co.braratra.android.library.ui.helper.SDIPlayQueueItem;

/**
 * Queue a sdiId for play
 */
public class SDIQueueSdiIdForPlayAsyncTask extends JSANamedAsyncTask<Void, Void, Boolean>
{
	/**
	 * Injected through the caller's context in the constructor; must be present before
	 * doInBackground touches the database.
	 */
	@Inject
	SDIDbHelper mDbHelper;
	@Inject
	SDIPlayerServiceLauncher mPlayerServiceLauncher;
	@Inject
	SDIApplicationModel mModel;

	private Context context;
	private SDIExternalActionActivity.IntentExtras intentExtras;


	public SDIQueueSdiIdForPlayAsyncTask(final Context context, final SDIExternalActionActivity.IntentExtras intentExtras)
	{
		// The application context is kept because onPostExecute starts activities after the caller
		// may be gone.
		this.context = context.getApplicationContext();
		this.intentExtras = intentExtras;
		JDHInjectUtil.inject(context, this);
	}


	/**
	 * Queues every released track of the local copy of a release and starts at its first track;
	 * false when the release is not stored locally or has no released tracks.
	 */
	private boolean playRelease(final long sdiReleaseId)
	{
		// get readable database
		final SQLiteDatabase db = mDbHelper.getReadableDatabase();

		// get release from sdiReleaseId
		final SDIRelease release = SDIRelease.findBySdiIdAndType(db, sdiReleaseId, 0);
		// A null release means the release is not held locally, which sends the user to the
		// external action instead.
		if (release != null)
		{
			// try and find all tracks associated with this release
			final Cursor cursor = SDITrack.getReleaseTrackCursor(db, release.getId());

			try
			{
				// all we need from here is the ARRAY of TrackIds
				final Vector<Long> trackIds = new Vector<Long>();

				// start loop through cursor and build a LIST of TRACKIDS
				cursor.moveToFirst();
				while (!cursor.isAfterLast())
				{
					// check if we are allowed to play this track
					final boolean canPlayTrack = (SDIRelease.isReleased(cursor.getString(cursor.getColumnIndex("releaseddate"))));

					// if available for play, add to list
					if (canPlayTrack)
					{
						// The id is read by the "_id" column name rather than by position.
						trackIds.add(cursor.getLong(cursor.getColumnIndex("_id")));
					}

					cursor.moveToNext();
				}

				// queue the tracks
				if (trackIds.size() != 0)
				{
					// convert to LONG[]
					final long[] queueIds = JSAArrayUtil.toLongPrimitiveArray(trackIds);

					// play first track
					int requestedTrackIndex = 0;

					// queue
					final SDIPlayerServiceUtil.QueueParams queueParams = new SDIPlayerServiceUtil.QueueParams(requestedTrackIndex, true, true);
					// Only released tracks are filtered here; unlike the release task this ignores
					// network and cache state.
					mPlayerServiceLauncher.queueLocalIds(queueIds, queueParams);

					// done
					return true;
				}
				else
				{
					// The cursor is still closed by the finally block on this early return.
					return false;
				}
			}
			finally
			{
				// tidy up
				if (!cursor.isClosed())
				{
					cursor.close();
				}
			}
		}
		else
		{
			// no local release
			return false;
		}
	}


	/**
	 * Queues one track by its sdi id; false when no local copy or queue item can be made.
	 */
	private boolean playTrack(final long sdiTrackId)
	{
		// open readable database
		final SQLiteDatabase db = mDbHelper.getReadableDatabase();

		// get local track id for sdiTrackId
		final long trackId_local = SDITrack.getTrackId(db, sdiTrackId, 0);
		// -1 marks a track with no local row.
		if (trackId_local != -1)
		{
			// build the queue item
			final SDIPlayQueueItem queueItem = SDIPlayerService.createPlayQueueItem(db, trackId_local);

			// queue
			if (queueItem != null)
			{
				// queue params
				final SDIPlayerServiceUtil.QueueParams queueParams = new SDIPlayerServiceUtil.QueueParams(0, true, true);
				mPlayerServiceLauncher.queueItem(queueItem, queueParams);

				// return success
				return true;
			}
			else
			{
				return false;
			}
		}
		else
		{
			// error finding track
			return false;
		}
	}


	/**
	 * A missing or non-positive sdiTrackId means the request is for a release instead.
	 */
	@Override protected Boolean doInBackground(final Void... params)
	{
		super.doInBackground(params);


		// attempt to queue
		// first, check if trackId is set, if not, assume releaseId set
		boolean tryQueueRelease = (intentExtras.sdiTrackId == null || intentExtras.sdiTrackId <= 0);

		// attempt to queue the model with releaseId - returns if success or not
		if (tryQueueRelease)
		{
			// If sdiReleaseId is null this unboxing throws.
			return playRelease((long) intentExtras.sdiReleaseId);
		}
		else
		{
			return playTrack(intentExtras.sdiTrackId);
		}
	}


	@Override protected void onPostExecute(final Boolean success)
	{
		super.onPostExecute(success);

		// build player intent
		final Intent playerIntent = SDIMusicPlayerActivity.createIntent(context, mModel);

		// Failure falls back to the external action, so the user is never left without a screen.
		if (success)
		{
			// start player
			context.startActivity(playerIntent);
		}
		else
		{
			// fall back to the external action
			SDIExternalActionActivity.start(context, intentExtras, true);
		}
	}
}
