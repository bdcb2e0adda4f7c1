/*
 * Runs playlist sends on the IntentService worker thread, one intent at a time. start only queues
 * the intent, while sendPlaylist queues it and blocks its caller on a latch until the receiver
 * hears back. onHandleIntent claims the model's gear sync flag and loads the playlist's playable
 * tracks from the portal. It calls sendTracks only when there are tracks and the model reports a
 * watch. sendTracks binds the remote control service, waits for it, and hands it each downloaded
 * file before unbinding.
 */
package uk.co.braratra.android.library.service;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.File;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import nz.co.braranex.android.util.JDHInjectUtil;
import nz.co.meldavia.android.tuple.JSATuple;
import nz.co.meldavia.android.util.JSALogUtil;

import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.SDITrackHelper;
import uk.co.braratra.android.library.eo.SDIFormat;
import uk.co.braratra.android.library.eo.SDITrack;
import uk.co.braratra.android.library.eo.SDITrackFormat;
import uk.co.braratra.android.library.eo.portal.SDIPlaylistPortal;
import uk.co.braratra.android.library.playlist.SDIPlayableDataPlaylistTrack;
import uk.co.braratra.android.library.service.remoteservice.gear2.SDIGear2RemoteControlService;

/**
 * Sends a playlist to a connected Gear watch: each of its tracks downloaded on the device goes to
 * the watch as a file through the Gear remote control service. One send runs at a time (the
 * model's gear sync flag). The service answers the {@link ResultReceiver} in
 * {@link #EXTRA_RESULT_RECEIVER} with how many tracks the playlist has and how many are on their
 * way (not complete yet); with no watch connected nothing is sent and none are on their way.
 */
public class SDIGearSyncIntentService extends IntentService {

	/** The playlist to send (its id on the device). */
	public static final String EXTRA_PLAYLIST_ID = "extra_playlist_id";
	/** Where the answer goes. */
	public static final String EXTRA_RESULT_RECEIVER = "extra_result_receiver";
	/** Answer: how many tracks the playlist has. */
	public static final String EXTRA_TRACKS_TOTAL = "extra_tracks_total";
	/** Answer: how many of them are being sent, their transfers not complete yet. */
	public static final String EXTRA_TRACKS_NOT_COMPLETE = "extra_tracks_not_complete";

	/** The answer's result code. */
	public static final int RESULT_DONE = 1;

	/**
	 * How long sendTracks waits for the remote control service to connect before giving up with no
	 * transfers.
	 */
	private static final long BIND_TIMEOUT_SECONDS = 15;
	/**
	 * How long sendPlaylist blocks for an answer; after that it returns null even if the service
	 * answers later.
	 */
	private static final long ANSWER_TIMEOUT_SECONDS = 60;

	public SDIGearSyncIntentService() {
		super("SDIGearSyncIntentService");
	}

	/** Starts sending the playlist; the receiver hears the answer. */
	public static void start(@NonNull Context context, long playlistId, @Nullable ResultReceiver receiver) {
		final Intent intent = new Intent(context, SDIGearSyncIntentService.class);
		intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		intent.putExtra(EXTRA_RESULT_RECEIVER, receiver);
		context.startService(intent);
	}

	/**
	 * Starts sending the playlist and waits for the service's answer: call it off the main thread.
	 *
	 * @return the answer's extras, or null when none came in time
	 */
	@Nullable
	public static Bundle sendPlaylist(@NonNull Context context, long playlistId) {
		final CountDownLatch answered = new CountDownLatch(1);
		// A one-slot array lets the anonymous receiver store the answer. Because the write happens
		// before countDown, it is visible once await returns.
		final Bundle[] answer = new Bundle[1];
		// no handler: the answer is taken on the service's thread
		start(context, playlistId, new ResultReceiver(null) {
			@Override
			protected void onReceiveResult(int resultCode, Bundle resultData) {
				answer[0] = resultData;
				answered.countDown();
			}
		});
		try {
			// The await result is ignored because on timeout answer[0] is still null, which is
			// what the caller receives.
			answered.await(ANSWER_TIMEOUT_SECONDS, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			// Restores the interrupt flag for the caller and returns whatever has arrived so far,
			// usually null.
			Thread.currentThread().interrupt();
		}
		return answer[0];
	}

	@Override
	protected void onHandleIntent(@Nullable Intent intent) {
		if (intent == null) {
			return;
		}
		// A missing playlist id reads as -1, is still passed to the portal, and is echoed back in
		// the answer.
		final long playlistId = intent.getLongExtra(EXTRA_PLAYLIST_ID, -1L);
		final ResultReceiver receiver = intent.getParcelableExtra(EXTRA_RESULT_RECEIVER);
		final SDIApplicationModel model = SDIApplication.getApplicationModel();

		int total = 0;
		int notComplete = 0;
		// While another send holds the flag, this intent sends nothing and answers 0 total and 0
		// not complete.
		if (!model.isGearSyncRunning()) {
			model.setGearSyncRunning(true);
			try {
				final List<SDIPlayableDataPlaylistTrack> tracks = JDHInjectUtil.getInstance(this, SDIPlaylistPortal.class).getPlayableTracks(playlistId);
				// A null list counts as 0 tracks, so nothing is sent.
				total = tracks != null ? tracks.size() : 0;
				if (total != 0 && model.isGearAvailable()) {
					notComplete = sendTracks(tracks);
				}
			} catch (RuntimeException e) {
				JSALogUtil.logError("error sending a playlist to the watch", e, SDIGearSyncIntentService.class);
			} finally {
				// Cleared in finally so that a failed send does not make later intents skip.
				model.setGearSyncRunning(false);
			}
		}

		// The answer goes out on every path, including a skipped or failed send, so sendPlaylist's
		// latch is always released when a receiver was given.
		if (receiver != null) {
			final Bundle answer = new Bundle();
			answer.putLong(EXTRA_PLAYLIST_ID, playlistId);
			answer.putInt(EXTRA_TRACKS_TOTAL, total);
			answer.putInt(EXTRA_TRACKS_NOT_COMPLETE, notComplete);
			receiver.send(RESULT_DONE, answer);
		}
	}

	/** Sends the downloaded files of the tracks to the watch, if one is connected; the number of transfers started. */
	private int sendTracks(@NonNull List<SDIPlayableDataPlaylistTrack> tracks) {
		final CountDownLatch bound = new CountDownLatch(1);
		final SDIGear2RemoteControlService[] gear = new SDIGear2RemoteControlService[1];
		// Connection callbacks are delivered on the main thread while this method blocks the
		// worker thread, so the wait below does not hold them back.
		final ServiceConnection connection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				gear[0] = ((SDIGear2RemoteControlService.LocalBinder) binder).getService();
				bound.countDown();
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				// A disconnect before the service is read below makes the send look as if no watch
				// is connected.
				gear[0] = null;
			}
		};
		// When binding fails there is nothing to unbind, so this returns before the try whose
		// finally unbinds.
		if (!bindService(new Intent(this, SDIGear2RemoteControlService.class), connection, Context.BIND_AUTO_CREATE)) {
			return 0;
		}
		int started = 0;
		try {
			// A timeout leaves gear[0] null, which the check below treats as no watch.
			bound.await(BIND_TIMEOUT_SECONDS, TimeUnit.SECONDS);
			final SDIGear2RemoteControlService service = gear[0];
			// Without a connected peer agent no transfer is tried and 0 is returned; the finally
			// still unbinds.
			if (service == null || !service.hasConnectedPeerAgent()) {
				return 0;
			}
			final SQLiteDatabase db = SDIApplication.getDbHelper().getReadableDatabase();
			for (final SDIPlayableDataPlaylistTrack playlistTrack : tracks) {
				final File file = findFile(db, playlistTrack);
				// Tracks with no downloaded file are skipped, and a transfer counts only when
				// sendPlaylistTrack returns non-null. For example, 10 tracks of which 7 are
				// downloaded and accepted give 7, while the answer's total stays 10.
				if (file != null && service.sendPlaylistTrack(file.getAbsolutePath()) != null) {
					started++;
				}
			}
		} catch (InterruptedException e) {
			// Restores the interrupt flag and returns the count reached so far.
			Thread.currentThread().interrupt();
		} finally {
			unbindService(connection);
		}
		return started;
	}

	/** The downloaded file of the playlist's track on the device, or null. */
	@Nullable
	private File findFile(@NonNull SQLiteDatabase db, @NonNull SDIPlayableDataPlaylistTrack playlistTrack) {
		// Needs a local id, that track's row and a downloaded file among its formats; a miss at
		// any step gives null.
		final Long localTrackId = playlistTrack.getLocalTrackId();
		if (localTrackId == null) {
			return null;
		}
		final SDITrack track = SDITrack.getTaggedTrackById(db, localTrackId);
		if (track == null) {
			return null;
		}
		final JSATuple<File, SDIFormat> file = SDITrackHelper.findDownloadedFile(this, db, track, SDITrackFormat.getFormatsForTrack(db, localTrackId));
		// findDownloadedFile pairs the file with its format, and only the file is needed for the
		// transfer.
		return file != null ? file.getFirst() : null;
	}
}
