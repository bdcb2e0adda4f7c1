package uk.co.braratra.android.library.ui.helper.asynctask;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import nz.co.braranex.android.util.JDHInjectUtil;
import nz.co.meldavia.android.service.JSANamedAsyncTask;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSALogUtil;
import nz.co.meldavia.android.util.JSARandomUtil;

import uk.co.braratra.android.library.R;
import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.eo.SDIDbHelper;
import uk.co.braratra.android.library.service.SDIPlayerServiceLauncher;
import uk.co.braratra.android.library.service.playerservice.SDIPlayerServiceUtil;
import uk.co.braratra.android.library.ui.SDIMusicPlayerActivity;
import uk.co.braratra.android.library.ui.helper.SDIPlayableItem;

/**
 * Async task to play a list of tracks
 */
public class SDIQueueTracksForPlayAsyncTask extends JSANamedAsyncTask<Void, Void, Boolean>
{
	/**
	 * Injected fields are filled from the caller's context in the constructor.
	 */
	@Inject
	SDIDbHelper mDbHelper;
	@Inject
	SDIPlayerServiceLauncher mPlayerServiceLauncher;
	@Inject
	SDIApplicationModel mModel;

	private final SDIQueueTracksForPlayAsyncTask.Builder builder;
	private final Context context;
	private ProgressDialog progressDialog;


	public SDIQueueTracksForPlayAsyncTask(final Context context, final SDIQueueTracksForPlayAsyncTask.Builder builder)
	{
		// Only the application context is retained; UI work uses builder.context.
		this.context = context.getApplicationContext();
		this.builder = builder;
		JDHInjectUtil.inject(context, this);
	}


	/**
	 * Queues the builder's track ids, minus any to ignore; false when none remain.
	 */
	private boolean queueTrackList()
	{
		// With no ignore list the builder's list itself is queued.
		final List<Long> tmpTrackIds = (builder.idsToIgnore == null) ? builder.trackIds : JSAArrayUtil.subtract(builder.trackIds, builder.idsToIgnore);
		if (tmpTrackIds.size() == 0)
		{
			return false;
		}

		// get start index, priority is as follows:
		// 1) requestedTrackId
		// 2) if trackShuffle, get random position
		// 3) start from 0
		int requestedTrackIndex;
		// null means no requested track; an id removed by idsToIgnore gives -1 and falls back to
		// 0.
		if (builder.requestedTrackId != null)
		{
			requestedTrackIndex = tmpTrackIds.indexOf(builder.requestedTrackId);
		}
		else
		{
			// randomInt over the list size gives a start index within the list, e.g. 0 to 2 for
			// three tracks.
			requestedTrackIndex = (builder.trackShuffle) ? JSARandomUtil.randomInt(0, tmpTrackIds.size()) : 0;
		}
		if (requestedTrackIndex == -1)
		{
			requestedTrackIndex = 0;
		}

		// queue
		if (builder.prepare)
		{
			// The fourth argument is false for track lists and true for local ids in
			// queueTrackIds.
			final SDIPlayerServiceUtil.QueueParams queueParams = new SDIPlayerServiceUtil.QueueParams(requestedTrackIndex, 0, builder.isQueuedFromId, false, builder.trackShuffle);
			mPlayerServiceLauncher.queueTrackList(tmpTrackIds, queueParams);
		}
		else
		{
			mPlayerServiceLauncher.queueTrackListWithDefaults(tmpTrackIds);
			if (builder.isQueuedFromId)
			{
				mPlayerServiceLauncher.setQueuedFromId(true);
			}
		}

		// done
		return true;
	}


	/**
	 * Same as queueTrackList but for local ids, which are sent as a long array.
	 */
	private boolean queueTrackIds()
	{
		final List<Long> tmpTrackIds = JSAArrayUtil.toList(builder.trackIds_local);
		final List<Long> tmp_ids = (builder.idsToIgnore_local == null) ? tmpTrackIds : JSAArrayUtil.subtract(tmpTrackIds, builder.idsToIgnore_local);
		if (tmp_ids.size() == 0)
		{
			return false;
		}

		// get start index, priority is as follows:
		// 1) requestedTrackId
		// 2) if trackShuffle, get random position
		// 3) start from 0
		int requestedTrackIndex;
		// Local ids use -1, not null, to mean no requested track.
		if (builder.requestedTrackId_local != -1)
		{
			requestedTrackIndex = tmp_ids.indexOf(builder.requestedTrackId_local);
		}
		else
		{
			requestedTrackIndex = (builder.trackShuffle) ? JSARandomUtil.randomInt(0, tmp_ids.size()) : 0;
		}
		if (requestedTrackIndex == -1)
		{
			requestedTrackIndex = 0;
		}

		// queue
		if (builder.prepare)
		{
			final SDIPlayerServiceUtil.QueueParams queueParams = new SDIPlayerServiceUtil.QueueParams(requestedTrackIndex, 0, builder.isQueuedFromId, true, builder.trackShuffle);
			mPlayerServiceLauncher.queueLocalIds(JSAArrayUtil.toLongPrimitiveArray(tmp_ids), queueParams);
		}
		else
		{
			mPlayerServiceLauncher.queueLocalIdsWithDefaults(JSAArrayUtil.toLongPrimitiveArray(tmp_ids));
			if (builder.isQueuedFromId)
			{
				mPlayerServiceLauncher.setQueuedFromId(true);
			}
		}

		// done
		return true;
	}


	@Override protected Boolean doInBackground(final Void... params)
	{
		super.doInBackground(params);

		// A non-null trackIds list takes priority over local ids when both are set.
		if (builder.trackIds != null)
		{
			return queueTrackList();
		}
		else
		{
			return queueTrackIds();
		}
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


	@Override protected void onPostExecute(final Boolean success)
	{
		super.onPostExecute(success);

		// A null result is treated as failure, so unboxing cannot throw.
		boolean successBool = (success != null && success);

		// open the player if tracks were queued
		if (successBool && builder.isQueueSetToPrepare)
		{
			// The player opens with the intent created here.
			builder.context.startActivity(SDIMusicPlayerActivity.createIntent(builder.context, mModel));
		}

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
			// A dismiss failure is only logged and does not stop the task.
			JSALogUtil.logError("error dismissing dialog", e, SDIQueueTracksForPlayAsyncTask.class);
		}
	}

	/**
	 * What to queue and how: tracks (as playable items, or local ids), the track to start at or a
	 * random start, whether the queue plays, the progress dialog, and whether the player opens
	 * after.
	 */
	public static class Builder
	{
		private List<Long> trackIds;
		private List<Long> idsToIgnore;
		private Long requestedTrackId;
		private Long[] trackIds_local;
		private List<Long> idsToIgnore_local;
		private long requestedTrackId_local = -1;
		private boolean trackShuffle;
		private boolean prepare;
		private boolean isQueuedFromId;
		private boolean showProgressDialog;
		private Context context;
		private boolean isQueueSetToPrepare;


		/** The items that are tracks of the device, in order. */
		public Builder(final List<? extends SDIPlayableItem> items)
		{
			this.trackIds = new ArrayList<Long>();
			for (SDIPlayableItem item : items)
			{
				if (item != null && item.getTrackId() != -1)
				{
					this.trackIds.add(item.getTrackId());
				}
			}
		}


		/** Tracks by local id. */
		public Builder(final long[] trackIds_local)
		{
			this.trackIds_local = JSAArrayUtil.toLongArray(trackIds_local);
		}


		public void setIdsToIgnore(final List<Long> idsToIgnore)
		{
			this.idsToIgnore = idsToIgnore;
			this.idsToIgnore_local = idsToIgnore;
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
		public void setStartPlaying(final boolean startPlaying)
		{
			this.isQueuedFromId = startPlaying;
			this.prepare |= startPlaying;
		}


		public void setAutoPlay(final boolean autoPlay)
		{
			setStartPlaying(autoPlay);
		}


		/** Starts (and plays) at this item. */
		public void setStartItem(final boolean startItem, final SDIPlayableItem item)
		{
			this.requestedTrackId = (startItem && item != null) ? item.getTrackId() : null;
			this.requestedTrackId_local = (requestedTrackId != null) ? requestedTrackId : -1;
			setStartPlaying(startItem);
		}


		public void setProgressDialog(final boolean showProgressDialog, final Context context)
		{
			this.showProgressDialog = showProgressDialog;
			this.context = context;
		}


		/** Opens the player once the tracks are queued. */
		public void setShowPlayer(final boolean showPlayer, final Context context)
		{
			this.isQueueSetToPrepare = showPlayer;
			this.context = context;
		}
	}
}
