/*
 * Runs audio playback as a started Android service. The static helpers turn each request into an
 * intent, and onHandleIntent dispatches it on the service thread to handlers that edit the play
 * queue, shuffle and repeat state and drive the active SDIRemoteMediaPlayer. The player calls back
 * through the MediaPlayerListener methods. Those callbacks write buffer, duration, position and
 * state into the player model's StateWriter and, on completion, advance the queue and hand the
 * player the item after it to prepare ahead. queuePosition holds the real index into playQueue,
 * while shuffleQueue maps it to a shuffled order. Construction runs on the UI thread, and the
 * first intent finishes setup by restoring the saved player type and queue. Audio focus, media
 * buttons, the lock-screen client, the foreground notification and two idle timers all follow the
 * player's state.
 */
package uk.co.braratra.android.library.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v7.media.MediaRouter;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImagePackage;
import com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import nz.co.braranex.android.util.JDHInjectUtil;
import nz.co.meldavia.android.broadcast.JSABroadcastHandler;
import nz.co.meldavia.android.broadcast.JSABroadcastReceiver;
import nz.co.meldavia.android.event.JSAOnEventListener;
import nz.co.meldavia.android.event.events.JSAPropertyChangeEvent;
import nz.co.meldavia.android.runnable.JSAShowToastRunnable;
import nz.co.meldavia.android.service.JSASingleThreadedService;
import nz.co.meldavia.android.tuple.JSATuple;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSADeviceUtil;
import nz.co.meldavia.android.util.JSADimensionUtil;
import nz.co.meldavia.android.util.JSALogUtil;
import nz.co.meldavia.android.util.JSAMathUtil;
import nz.co.meldavia.android.util.JSAObjectUtil;
import nz.co.meldavia.android.util.JSAResourceUtil;
import nz.co.meldavia.android.util.JSAStringUtil;
import nz.co.meldavia.android.util.JSAThreadUtil;

import uk.co.braratra.android.library.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIHelper;
import uk.co.braratra.android.library.config.SDIRuntimeConfig;
import uk.co.braratra.android.library.dagger.InjectPrivateSharedPreferences;
import uk.co.braratra.android.library.download.SDICoverHelper;
import uk.co.braratra.android.library.eo.SDIArtist;
import uk.co.braratra.android.library.eo.SDIFormat;
import uk.co.braratra.android.library.eo.SDIRelease;
import uk.co.braratra.android.library.eo.SDIScrobble;
import uk.co.braratra.android.library.eo.SDITrack;
import uk.co.braratra.android.library.eo.SDITrack.CacheState;
import uk.co.braratra.android.library.eo.SDITrackArtist;
import uk.co.braratra.android.library.eo.database.launcher.SDIDatabaseJobLauncher.IncrementTrackPlayCountIntentService;
import uk.co.braratra.android.library.eo.database.model.SDIDbeCacheTrack;
import uk.co.braratra.android.library.eo.portal.SDIStorageFolderStatePortal;
import uk.co.braratra.android.library.eo.server.util.SDIServerJobUtil.SendLastFmScrobblesIntentService;
import uk.co.braratra.android.library.imageloader.SDIVolleyImageLoaderUtil;
import uk.co.braratra.android.library.imageloader.SDIVolleyImageLoaderUtil.FixedSizeImageRequestBuilder;
import uk.co.braratra.android.library.media.SDIOneShotMediaScanner;
import uk.co.braratra.android.library.model.SDIPlayerModel;
import uk.co.braratra.android.library.player.SDIAudioFocusHelper;
import uk.co.braratra.android.library.player.SDIMediaButtonAudioManagerBroadcastReceiver;
import uk.co.braratra.android.library.player.SDIMediaButtonHelper;
import uk.co.braratra.android.library.player.SDIRemoteControlClientCompat;
import uk.co.braratra.android.library.player.SDIRemoteControlClientCompat.MetadataEditorCompat;
import uk.co.braratra.android.library.player.SDIRemoteControlHelper;
import uk.co.braratra.android.library.service.playerservice.SDIPlayerServiceUtil.OnPreparedData;
import uk.co.braratra.android.library.service.playerservice.SDIPlayerServiceUtil.PlayerState;
import uk.co.braratra.android.library.service.playerservice.SDIPlayerServiceUtil.PrepareTrackParams;
import uk.co.braratra.android.library.service.playerservice.SDIPlayerServiceUtil.QueueParams;
import uk.co.braratra.android.library.service.playerservice.SDIPlayerServiceUtil.RepeatMode;
import uk.co.braratra.android.library.service.playerservice.SDIPlayerServiceUtil.StateWriter;
import uk.co.braratra.android.library.service.playerservice.SDIShuffleQueue;
import uk.co.braratra.android.library.service.playerservice.remote.SDIRemoteMediaPlayer;
import uk.co.braratra.android.library.service.playerservice.remote.SDIRemoteMediaPlayer.OnCompletionResult;
import uk.co.braratra.android.library.service.playerservice.remote.SDIRemoteMediaPlayer.OnCompletionState;
import uk.co.braratra.android.library.service.playerservice.remote.caskeid.SDICaskeidMediaPlayer;
import uk.co.braratra.android.library.service.playerservice.remote.chromecast.SDIChromecastMediaPlayer;
import uk.co.braratra.android.library.stream.SDIMediaServer;
import uk.co.braratra.android.library.stream.SDIStreamService;
import uk.co.braratra.android.library.stream.SDIStreamService.CacheTrackStreamable;
import uk.co.braratra.android.library.stream.SDIStreamService.Streamable;
import uk.co.braratra.android.library.ui.helper.SDILocalPlayQueueItem;
import uk.co.braratra.android.library.ui.helper.SDIOneShotPlayableItem;
import uk.co.braratra.android.library.ui.helper.SDIPlayQueueItem;
import uk.co.braratra.android.library.ui.helper.SDIPlayableItem;
import uk.co.braratra.android.library.ui.helper.SDIPreviewPlayableItem;
import uk.co.braratra.android.library.ui.helper.SDIServerPlayQueueItem;
import uk.co.braratra.android.library.util.SDIAnalyticsUtil;
import uk.co.braratra.android.library.util.SDIAppNotificationUtil;
import uk.co.braratra.android.library.util.SDIShareUtil;
import uk.co.braratra.android.library.util.SDITrackUtil;

/**
 * Threading: the constructor, onCreate and onDestroy require the UI thread, intent handlers and
 * player callbacks require the service thread, and helpers that call ensureCorrectThread accept
 * either. Callbacks for audio focus, image loads, property events and broadcasts wrap their work
 * in runOnServiceThread, because the methods they call assert the service thread.
 */
public class SDIPlayerService extends JSASingleThreadedService implements
		JSABroadcastReceiver,
		JSAOnEventListener<JSAPropertyChangeEvent>,
		SDIAudioFocusHelper.AudioFocusable,
		SDIRemoteMediaPlayer.MediaPlayerListener<SDIPlayableItem, OnPreparedData>
{

	// player error codes for which a prepare is retried
	private final static int[] retryErrorCodes = new int[] {
			-107,
			Integer.MIN_VALUE,
	};

	/**
	 * Control actions
	 */
	private static final String ExternalStartPlayerAction = "external_start_player";
	/**
	 * The External* actions have their own handlers with fixed defaults. For example,
	 * ExternalGoNextAction defaults play and cycle to true where GoNextTrackAction defaults them
	 * to false, and the external toggle and start pass goNextOnPlaybackError as true.
	 */
	private static final String ExternalStopPlayerAction = "external_stop_player";
	private static final String ExternalPausePlayerAction = "external_pause_player";
	private static final String ExternalTogglePlayPauseAction = "external_toggle_start_pause_player";
	private static final String ExternalGoPreviousOrRestartAction = "external_go_previous_or_restart_track";
	private static final String ExternalGoNextAction = "external_go_next_track";
	private static final String ExternalClearPlayQueueAction = "external_clear_play_queue";

	/**
	 * Internal actions, matched one by one in onHandleIntent; most have a static helper below that
	 * builds the intent and its extras.
	 */
	private static final String CreateQueueWithTracksAction = "create_queue_with_tracks";
	private static final String AddTracksToQueueAction = "add_tracks_to_queue";
	private static final String RemoveTracksFromQueueAction = "remove_tracks_from_queue";
	private static final String GoPreviousTrackAction = "go_previous_track";
	private static final String GoNextTrackAction = "go_next_track";
	private static final String TogglePlayPausePlayerAction = "toggle_start_pause_player";
	private static final String StartPlayerAction = "start_player";
	private static final String RestartPlayerAction = "restart_player";
	private static final String SetCurrentPositionPercentAction = "set_current_position_percent";
	private static final String GoPreviousOrRestartTrackAction = "go_previous_or_restart_track";
	private static final String ToggleShuffleAction = "toggle_shuffle";
	private static final String ToggleRepeatAction = "toggle_repeat";
	private static final String SetCurrentTrackAction = "set_current_track";
	private static final String SetCurrentTrackAtQueuePositionAction = "set_current_track_to_item_at_queue_position";
	private static final String ClearPlayQueueAction = "clear_play_queue";
	private static final String MoveTrackAction = "move_track_at_position";
	private static final String RemoveTracksAtPositionsAction = "remove_tracks_at_positions";
	/**
	 * notifyAppVisible and notifyAppHidden both send this same action; updateNotification then
	 * decides from the player state whether to show, keep or cancel the notification.
	 */
	private static final String UpdatePlayerNotificationAction = "action_update_player_notification";
	private static final String SetRemoteMediaPlayerTypeAction = "action_set_remote_media_player_type";
	/**
	 * The intent carries either a path or a URI extra, as set by playOneShotTrack;
	 * handlePlayOneShotTrack prefers the path when both are present.
	 */
	private static final String PlayOneShotTrackAction = "play_one_shot_track";

	/**
	 * Keys with Byte in their name hold Serializable objects that are read back with
	 * getSerializableExtra: an ArrayList of items here, and QueueParams under queue_params.
	 */
	private static final String ExtendedDataBytePlayQueueTracks = "tracks";

	/**
	 * Used by the add, create and remove actions; when this extra is present, the add and create
	 * handlers use it and ignore any item list.
	 */
	private static final String ExtendedDataLongTrackIds = "track_ids";
	private static final String ExtendedDataByteQueueParams = "queue_params";
	/**
	 * handleSetCurrentTrack reads this with getParcelableExtra and then finds the item in
	 * playQueue by equals, so an item that is not in the queue does nothing.
	 */
	private static final String ExtendedDataParcelablePlayableItem = "track";
	private static final String ExtendedDataBooleanPlay = "play";
	private static final String ExtendedDataBooleanRestart = "restart";
	private static final String ExtendedDataIntQueuePosition = "queue_position";
	private static final String ExtendedDataIntFromPosition = "from_position";
	private static final String ExtendedDataIntToPosition = "to_position";
	private static final String ExtendedDataIntArrayPositions = "extra_positions";
	/**
	 * This is not an extra key: createPendingIntentWithSection prefixes it to the section to build
	 * the intent's data URI.
	 */
	private static final String ExtendedDataStringUriScheme = "http://";
	private static final String ExtendedDataBooleanGoNextOnPlaybackError = "go_next_on_playback_failure";
	/**
	 * The value is a percentage: seekToPercent multiplies the duration by it and divides by 100,
	 * so 50 means halfway.
	 */
	private static final String ExtendedDataFloatCurrentPositionPercent = "current_position_percent";
	/**
	 * When true, the previous and next lookups wrap past the ends of the queue instead of stopping
	 * there.
	 */
	private static final String ExtendedDataBooleanCycle = "cycle";
	private static final String ExtendedDataEnumRemoteMediaPlayerType = "remote_media_player_type";
	private static final String ExtendedDataStringRemoteMediaPlayerDevice = "remote_media_player_device_id";
	/**
	 * When this is present, handleSetRemoteMediaPlayerType switches only if the current type
	 * equals it; otherwise the request is dropped.
	 */
	private static final String ExtendedDataEnumRemoteMediaConditionalPlayerType = "remote_media_player_conditional_type";
	private static final String ExtendedDataStringOneShotPlayableItemPath = "one_shot_playable_path";
	private static final String ExtendedDataStringOneShotPlayableItemUri = "one_shot_playable_uri";

	/**
	 * Preference key holding the enum name of the last player type chosen; completeDeferredCreate
	 * reads it back.
	 */
	private static final String RestoreRemoteMediaPlayerTypePreference = "restore_remote_media_player_type";

	// positions below this restart threshold go to the previous track instead of restarting
	public static final Integer restartThresholdMs;

	/**
	 * The section is read for widget analytics, and it also makes pending intents distinct through
	 * their data URI.
	 */
	private static final String ExtendedDataStringSection = "section";

	/**
	 * Set in onCreate and cleared in onDestroy. startAction with mustBeRunning drops the request
	 * while it is false. It is a plain static, so it only reflects the current process.
	 */
	private static boolean running;

	static {
		// rewindOrSkipPrevious compares the play position in ms against this value: at 3500 it
		// goes to the previous item, and at 4000 or more it restarts the current one.
		restartThresholdMs = 4000;
	}

	/**
	 * The same component backs both the media button registration and the PendingIntent given to
	 * the remote control client.
	 */
	private final ComponentName mediaButtonReceiver;
	private final AudioManager audioManager;

	//dependencies #############################################################

	private final StateWriter stateWriter;
	/**
	 * Lock-screen metadata and transport flags, refreshed by updateRemoteControlClient; it is
	 * built once, in the constructor.
	 */
	private final SDIRemoteControlClientCompat remoteControlClient;
	/**
	 * Writes the play position every 1000 ms while playing; onPlaybackStarted starts it and
	 * onPlaybackStopped stops it.
	 */
	private final PlayProgressTicker progressTicker = new PlayProgressTicker(this, 1000L);
	/**
	 * With an unbounded LinkedBlockingQueue, a ThreadPoolExecutor never grows past its core size.
	 * Its single worker therefore runs queue saves and item renovations one at a time, in the
	 * order submitted, so the latest save is written last.
	 */
	private final ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 2, 60000L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
	//broadcast listeners ######################################################

	private final JSABroadcastHandler broadcastHandler;

	//state ####################################################################
	private final List<SDIPlayableItem> playQueue = new ArrayList<>();
	/**
	 * Maps between real indices in playQueue and a shuffled order. It is kept in step through
	 * onItemInserted, onItemMoved and onItemRemoved, and cleared whenever shuffle is turned off.
	 */
	private final SDIShuffleQueue<SDIPlayableItem> shuffleQueue = new SDIShuffleQueue<>();
	/**
	 * Guards playableItemCache, which the cache helpers may touch from either the UI thread or the
	 * service thread, since they use ensureCorrectThread.
	 */
	private final Object cacheLock = new Object();
	/**
	 * Artwork at lockScreenCoverSize for the remote control client, kept apart from imagePackage,
	 * which serves the notification cover.
	 */
	private final ClonedNetworkImagePackage clonedImagePackage;
	/**
	 * -1 means there is no current item. Otherwise this is a real index into playQueue even when
	 * shuffled, because setShuffledPosition copies it from shuffleQueue.
	 */
	private int queuePosition = -1;
	private boolean shuffleEnabled;

	/**
	 * False from onCreate until the first onHandleIntent runs completeDeferredCreate, which throws
	 * if it is reached a second time.
	 */
	private boolean deferredCreateDone;
	/**
	 * Replaced by setRemoteMediaPlayerType; from the constructor on, it always holds a player.
	 */
	protected SDIRemoteMediaPlayer<SDIPlayableItem, OnPreparedData> mediaPlayer;
	/**
	 * Tracks which kind mediaPlayer is; it starts as a alongside the local player built in the
	 * constructor.
	 */
	protected RemoteMediaPlayerType remoteMediaPlayerType;

	//audio focus ##############################################################
	private final SDIAudioFocusHelper audioFocusHelper;

	//model state ##############################################################
	private RepeatMode repeatMode = RepeatMode.a;
	/**
	 * A partial wake lock, acquired in onCreate. WakelockCountdownTimer releases it a minute after
	 * the player goes idle and takes it again once the player is busy.
	 */
	private final WakeLock wakeLock;
	/**
	 * Stops the service after ten idle minutes; see updateTimers and onHandleIntent.
	 */
	private final PlayerCountdownTimer playerCountdownTimer;
	private final WakelockCountdownTimer wakelockCountdownTimer;
	/**
	 * The notification cover, sized by notificationCoverSize.
	 */
	private final NetworkImagePackage imagePackage;

	/**
	 * Starts at a, so resumePlayback refuses to play until requestAudioFocus has moved it to c.
	 */
	private AudioFocus audioFocus = AudioFocus.a;

	// this is the size for the media controls notification (the artwork)
	// and the size for the lock screen artwork
	private final int notificationCoverSize;
	/**
	 * Used as both the width and the height of the lock-screen artwork request.
	 */
	private final int lockScreenCoverSize;
	/**
	 * Keyed by each item's P() value; cacheItem skips items without image URLs.
	 */
	private final Map<Long, SDIPlayableItem> playableItemCache = new HashMap<>();

	/**
	 * There is at most one reload at a time; it is replaced and cancelled under
	 * synchronized(this).
	 */
	private ReloadQueueAsyncTask reloadQueueTask;

	/**
	 * The last state passed through writePlayerState.
	 */
	private SDIRemoteMediaPlayer.State playerState = SDIRemoteMediaPlayer.State.a;

	/**
	 * Stays a until updateNotification has shown a notification; cancelNotification resets it.
	 * While it is b, a paused player keeps its notification.
	 */
	private NotificationState notificationState = NotificationState.a;
	/**
	 * The last position written that was not -1. setRemoteMediaPlayerType falls back on it when
	 * the old player has no valid state, and SaveQueueRunnable saves it.
	 */
	private int lastPosition;

	/**
	 * Injected by JDHInjectUtil.inject in the constructor; it stores the restored player type.
	 */
	@Inject
	@InjectPrivateSharedPreferences
	SharedPreferences mSharedPreferences;

	private boolean seeking;
	private long pendingPosition;
	/**
	 * Set only when focus is lost without ducking while playback is active, so onGainedAudioFocus
	 * resumes only playback that the focus loss itself paused.
	 */
	private boolean pausedForFocusLoss;

	/**
	 * Injected, and needed before the constructor builds the local player from it.
	 */
	@Inject SDIRuntimeConfig mRuntimeConfig;
	/**
	 * Passed to the notification view builders along with the track and player state.
	 */
	@Inject VideoCastManager mVideoCastManager;

	private final MediaRouter mediaRouter;

	@SuppressLint("HandlerLeak")
	public SDIPlayerService() {
		super(SDIPlayerService.class.getSimpleName());
		// The service is built on the UI thread. Work that must run on the service thread, such as
		// restoring the queue, waits for completeDeferredCreate.
		ensureUiThread();

		final Context context = SDIApplication.getInstance().getApplicationContext();
		context.getResources();

		// Injection has to come first: mRuntimeConfig and mSharedPreferences stay null until it
		// runs, and the player below is built from mRuntimeConfig.
		JDHInjectUtil.inject(context, this);

		mediaRouter = MediaRouter.getInstance(context);

		// lifecycle ############################################################
		stateWriter = createStateWriter();

		// The player always starts local; completeDeferredCreate later switches to the saved type,
		// if that differs.
		mediaPlayer = mRuntimeConfig.createLocalMediaPlayer(context, this);
		remoteMediaPlayerType = RemoteMediaPlayerType.a;
		// Tells the new player whether the player model has a restore pending.
		mediaPlayer.setPendingRestore(hasPendingRestore());

		// With notify false, the model's saved mode is stored and looping is set on the player
		// built just above. It skips analytics, writing the mode back and preparing a next item,
		// since the queue is still empty here.
		setRepeatMode(SDIApplication.getApplicationModel().getPlayerModel().getRepeatMode(), false);

		// Needs stateWriter and mediaPlayer, both assigned above.
		writeMediaPlayerInfo();

		// setup android native media stuff #########################################
		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		// An explicit component, so the media button broadcast reaches
		// SDIMediaButtonAudioManagerBroadcastReceiver only.
		mediaButtonReceiver = new ComponentName(context, SDIMediaButtonAudioManagerBroadcastReceiver.class);
		// build the PendingIntent for the remote control client
		final Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
		mediaButtonIntent.setComponent(mediaButtonReceiver);
		// FLAG_IMMUTABLE suits this intent because it is fully built here, with an explicit
		// component and action.
		PendingIntent mediaPendingIntent = PendingIntent.getBroadcast(context, 0, mediaButtonIntent, PendingIntent.FLAG_IMMUTABLE);
		// create the remote control client
		remoteControlClient = new SDIRemoteControlClientCompat(mediaPendingIntent);

		// This service is passed as the AudioFocusable, so focus changes come back through
		// onGainedAudioFocus and onLostAudioFocus.
		audioFocusHelper = new SDIAudioFocusHelper(context, this);

		// Each broadcast with one of the actions added below reaches onAction, which re-prepares
		// the next item whatever the action is.
		broadcastHandler = new JSABroadcastHandler(context, this);
		broadcastHandler.addAction("media_files_scanned");
		broadcastHandler.addAction("track_cache_state_updated");
		broadcastHandler.addAction("network_state_changed");

		final PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, SDIPlayerService.class.getName());
		// Both timers post to the service's handler, so their run methods execute where
		// isActivelyPlaying's thread check passes.
		playerCountdownTimer = new PlayerCountdownTimer(this, getHandler());

		wakelockCountdownTimer = new WakelockCountdownTimer(this, getHandler());

		final boolean isTablet = JSADeviceUtil.isLollipopOrLater();

		// notification cover ###################################################
		this.imagePackage = new NetworkImagePackage(context);

		final int placeHolderSmall = R.attr.sdi_application_player_background_small;
		final int placeHolderMedium = R.attr.sdi_application_player_background_medium;
		final int placeHolderLarge = R.attr.sdi_application_player_background_large;

		final int smallPlaceholderResourceId = JSAResourceUtil.resolveAttribute(context, placeHolderSmall).resourceId;
		final int mediumPlaceholderResourceId = JSAResourceUtil.resolveAttribute(context, placeHolderMedium).resourceId;
		final int largePlaceholderResourceId = JSAResourceUtil.resolveAttribute(context, placeHolderLarge).resourceId;

		// The notification placeholder is the small drawable or the medium one; the lock-screen
		// package below always uses the large one.
		this.imagePackage.setDefaultImageResId(!isTablet ? smallPlaceholderResourceId : mediumPlaceholderResourceId);

		this.clonedImagePackage = new ClonedNetworkImagePackage(context);
		clonedImagePackage.setDefaultImageResId(largePlaceholderResourceId);

		int coverSize;

		if (!isTablet) {
			// The first branch uses the platform's notification large icon width; the second uses
			// a fixed 128dp converted to pixels.
			coverSize = JSADimensionUtil.getNotificationLargeIconWidth(context);
		} else {
			coverSize = JSADimensionUtil.dpToPx(128f, context);
		}

		// SDICoverHelper turns the requested pixel size into the size that cover images are served
		// at.
		notificationCoverSize = SDICoverHelper.getServedCoverSize(coverSize);

		final JSATuple<Integer, Integer> dimensions = JSADimensionUtil.getScreenSize(context);
		// The lock-screen artwork is sized to the shorter screen side. For example, a 1080x1920
		// screen gives 1080 before SDICoverHelper.getServedCoverSize adjusts it.
		coverSize = Math.min(dimensions.getFirst(), dimensions.getSecond());

		lockScreenCoverSize = SDICoverHelper.getServedCoverSize(coverSize);
	}

	@Override
	public void onCreate() {
		ensureUiThread();

		if (SDIApplication.isAppReady()) {
			JSALogUtil.logError("player service created");
		}

		// Read by startAction so that mustBeRunning requests are only sent while this is true.
		SDIPlayerService.running = true;

		// The lock is held from the start; updateTimers later decides when WakelockCountdownTimer
		// releases it.
		wakeLock.acquire();

		setTheme(SDIApplication.getRuntimeConfig().getThemeResId());

		// Property changes arrive in onEvent; onDestroy removes the listener.
		SDIApplication.getApplicationModel().addListener(this);

		broadcastHandler.register();

		// completeDeferredCreate then runs at the top of the first onHandleIntent, on the service
		// thread.
		deferredCreateDone = false;
	}

	@Override
	public void onDestroy() {
		ensureUiThread();

		// Cleared first, so startAction calls with mustBeRunning stop sending intents during
		// teardown.
		SDIPlayerService.running = false;

		// Also drops foreground state, through stopForeground(true).
		cancelNotification();

		if (this.wakeLock.isHeld()) {
			this.wakeLock.release();
		}

		SDIApplication.getApplicationModel().removeListener(this);

		broadcastHandler.unregister();

		// shutdown still runs tasks already queued, such as a pending queue save, and then lets
		// the worker end.
		executor.shutdown();

		// true also blanks the lock-screen metadata, in a posted runnable.
		unregisterMediaControls(true);

		progressTicker.stop();

		// The true argument is passed to the player's release; the player switch in
		// setRemoteMediaPlayerType passes false.
		mediaPlayer.release(true);

		cancelReloadQueue();

		// Leaves the model reporting PlayerState.a once the service is gone.
		getStateWriter().writePlayerState(PlayerState.a);

		super.onDestroy();
	}

	/**
	 * Publishes the active player's name through the state writer; it is called again after each
	 * player switch.
	 */
	private void writeMediaPlayerInfo() {
		ensureCorrectThread();
		getStateWriter().writePlayerInfo(mediaPlayer.getName());
	}

	/**
	 * Returns true only when focus is available and the player accepts play(). On success it
	 * registers media controls and reports the start, with the current duration, to the runtime
	 * config.
	 */
	private boolean resumePlayback() {
		ensureServiceThread();

		// Focus a means none is held. Ducked focus b still lets playback resume, at the lower
		// volume that applyVolume sets.
		if (requestAudioFocus() == AudioFocus.a) {
			return false;
		}

		applyVolume();

		if (mediaPlayer.play()) {
			registerMediaControls();

			// log a start event
			final SDIPlayableItem track = getCurrentItem();
			final int duration = mediaPlayer.getDuration();

			if (track != null) {
				// Start reporting is skipped when no current item exists, although play() already
				// succeeded.
				SDIApplication.getRuntimeConfig().onItemStarted(track, duration);
			}

			return true;
		} else {
			return false;
		}

	}

	private void applyVolume() {
		ensureServiceThread();

		float volume = 1.0f;

		// Only a local player ducks: 0.5 while focus is b, 1.0 otherwise. Remote players always
		// get 1.0.
		if (mediaPlayer.isLocal() && (audioFocus == AudioFocus.b)) {
			volume = 0.5f;
		}

		mediaPlayer.setVolume(volume);
	}

	@Override
	public void onEvent(final JSAPropertyChangeEvent event) {
		final String property = event.getPropertyName();

		if ((property == null)) {
			return;
		}

		boolean update = false;

		if (property.equals("storage_folder_state")) {
			update = true;
		}

		if (property.equals("gapless_playback_permitted")) {
			update = true;
		}

		// The storage folder state feeds canPlay, and gapless permission feeds the cannot-play
		// message, so the next item is prepared again once either changes.
		if (update) {
			// requestPrepareNext asserts the service thread, which is why the call is posted
			// rather than made here.
			runOnServiceThread(new Runnable() {
				@Override
				public void run() {
					requestPrepareNext();
				}
			});
		}

	}

	private void toggleShuffle() {
		ensureServiceThread();

		if (shuffleEnabled) {
			disableShuffle();
		} else {
			enableShuffle();
		}
	}

	private void enableShuffle() {
		ensureServiceThread();

		if (shuffleEnabled) {
			return;
		}

		shuffleEnabled = true;

		// The current position is passed, so shuffleQueue can build its order around the item
		// being played.
		shuffleQueue.shuffle(playQueue, queuePosition);

		// Both the flag and the previous, current and next items are written, since shuffling
		// changes which items are neighbours.
		writeShuffleState();
		writeQueueState();
	}

	private void disableShuffle() {
		ensureServiceThread();

		if (!shuffleEnabled) {
			return;
		}

		shuffleEnabled = false;
		// Dropping the mapping means getCurrentItem and the offset lookups go back to reading
		// playQueue directly by queuePosition.
		shuffleQueue.clear();

		writeShuffleState();
		writeQueueState();
	}

	@NonNull private RemoteMediaPlayerType getRestoredRemoteMediaPlayerType() {
		final String enumName = mSharedPreferences.getString(RestoreRemoteMediaPlayerTypePreference, null);
		// A missing or unreadable preference falls back to a, the value passed as the default.
		return JSAStringUtil.toEnum(enumName, RemoteMediaPlayerType.a, RemoteMediaPlayerType.class);
	}

	/**
	 * Cycles a to b to c and back to a. Each step goes through setRepeatMode with notify, which
	 * writes the mode and re-prepares the next item, since wrapping at the queue's end depends on
	 * the mode.
	 */
	private void cycleRepeatMode() {
		ensureServiceThread();

		if (repeatMode == RepeatMode.a) {
			setRepeatMode(RepeatMode.b);
		} else if (repeatMode == RepeatMode.b) {
			setRepeatMode(RepeatMode.c);
		} else {
			setRepeatMode(RepeatMode.a);
		}
	}

	/**
	 * Mode b makes the next-item lookups wrap from the end of the queue back to its start.
	 */
	private boolean isRepeatAll() {
		return repeatMode.equals(RepeatMode.b);
	}

	private PrepareTrackResultBundle prepareNextTrackBundle() throws IOException {
		// goNextOnPlaybackError must be true here, because prepareTrack throws otherwise; the 2
		// gives the next item two prepare retries.
		return prepareTrack(new PrepareTrackParams(true, 2, false));
	}

	/**
	 * Method that is called when the player starts playback
	 */
	private void onPlaybackStarted() {
		ensureServiceThread();

		// Starting the ticker first means position updates begin as soon as playback does.
		progressTicker.start();

		updateNotification();

		// updateStreamFormat throws when the current prepared data is null; this only runs once
		// the player has reported a playing state.
		updateStreamFormat(mediaPlayer.getCurrentData());
	}

	/**
	 * Method that is called when the player stops playback
	 */
	private void onPlaybackStopped() {
		ensureServiceThread();
		progressTicker.stop();
		updateNotification();
	}

	/**
	 * Logs the prepare analytics once for the prepared current track.
	 */
	private void handlePreparedDataReady() {
		// The flag lives on PrepareTrackParams, which retryPreparedTrack reuses for each retry, so
		// one logical prepare is logged once however many attempts it takes.
		ensureServiceThread();

		final OnPreparedData data = mediaPlayer.getCurrentData();

		if (data != null && mediaPlayer.getCurrentItem() != null && !data.getParams().isAnalyticsLogged()) {
			data.getParams().setAnalyticsLogged(true);

			logPlaybackAnalytics(data);
		}
	}

	private void registerMediaControls() {
		// Called again for each new queue or added item, so registration is repeated rather than
		// guarded.
		ensureCorrectThread();

		if (SDIMediaButtonHelper.isSupported()) {
			// register media button listener if the newer API is available
			SDIMediaButtonHelper.registerMediaButtonEventReceiver(audioManager, mediaButtonReceiver);
		}

		SDIRemoteControlHelper.registerRemoteControlClient(audioManager, remoteControlClient);

		// Posted instead of called inline: updateRemoteControlClient asserts the service thread,
		// whereas this method also accepts the UI thread.
		JSAThreadUtil.post(new Runnable() {
			@Override
			public void run() {
				updateRemoteControlClient();
			}
		});
	}

	@SuppressLint("InlinedApi")
	private void updateRemoteControlClient() {
		// Called on every state change, queue move and artwork arrival, and rebuilds state, flags,
		// metadata and artwork from scratch each time.
		ensureServiceThread();

		if (!SDIRemoteControlHelper.isSupported()) {
			return;
		}

		SDIRemoteControlClientCompat client = this.remoteControlClient;
		SDIPlayableItem track = getCurrentItem();

		// With no current item, an empty metadata edit is applied, which clears what the lock
		// screen shows.
		if (track == null) {
			client.editMetadata(true).apply();
			return;
		}

		SDIRemoteMediaPlayer.State state = mediaPlayer.getState();

		final int playbackState;

		final boolean preparing = state.isPreparing();
		final boolean completed = state.isCompleted();
		final boolean paused = state.isPaused();
		final boolean playing = state.isPlaying();
		final boolean stopped = state.isStopped();
		final boolean ready = state.isPrepared();
		final boolean error = state.isFailed();

		// The first matching flag wins, so a state that reports both preparing and playing shows
		// as buffering.
		if (preparing) {
			playbackState = RemoteControlClient.PLAYSTATE_BUFFERING;
		} else if (playing) {
			playbackState = RemoteControlClient.PLAYSTATE_PLAYING;
		} else if (stopped) {
			playbackState = RemoteControlClient.PLAYSTATE_PAUSED;
		} else if (ready) {
			playbackState = RemoteControlClient.PLAYSTATE_STOPPED;
		} else if (error) {
			playbackState = RemoteControlClient.PLAYSTATE_ERROR;
		} else {
			playbackState = RemoteControlClient.PLAYSTATE_STOPPED;
		}

		client.setPlaybackState(playbackState);

		int flags = 0;

		// Play is offered when paused, stopped or prepared, and pause when playing or completed.
		// Previous and next are offered in every state except error.
		if (paused || stopped || ready) {
			flags |= RemoteControlClient.FLAG_KEY_MEDIA_PLAY;
		}

		if (completed || playing) {
			flags |= RemoteControlClient.FLAG_KEY_MEDIA_PAUSE;
		}

		if (playbackState != RemoteControlClient.PLAYSTATE_ERROR) {
			flags |= RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS;
		}

		if (playbackState != RemoteControlClient.PLAYSTATE_ERROR) {
			flags |= RemoteControlClient.FLAG_KEY_MEDIA_NEXT;
		}

		client.setTransportControlFlags(flags);

		MetadataEditorCompat editor = client.editMetadata(true);

		final CharSequence artist = track.getMediaArtist();
		final CharSequence album = track.getMediaAlbum();
		final CharSequence title = track.getMediaTitle();
		final int duration = mediaPlayer.getDuration();

		if (artist != null) {
			editor.putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, artist.toString());
		}

		if (album != null) {
			editor.putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, album.toString());
		}

		// The artist string also fills the album artist field.
		if (artist != null) {
			editor.putString(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, artist.toString());
		}

		if (title != null) {
			editor.putString(MediaMetadataRetriever.METADATA_KEY_TITLE, title.toString());
		}

		// Clamped because getDuration returns -1 when no duration is known; -1 becomes 0.
		editor.putLong(MediaMetadataRetriever.METADATA_KEY_DURATION, Math.max(0, duration));

		// update the control with the album art
		final int artworkWidth = lockScreenCoverSize;
		final int artworkHeight = lockScreenCoverSize;

		// A null URL means the track has no artwork at this size, so the stale bitmap is cleared
		// rather than kept.
		final String url = SDIVolleyImageLoaderUtil.getImageUrl(track, artworkWidth, artworkHeight);

		if (url == null) {
			clonedImagePackage.clear();
		} else {
			clonedImagePackage.setImageUrl(
					url,
					SDIApplication.getImageLoader(),
					new FixedSizeImageRequestBuilder(artworkWidth, artworkHeight),
					new ImageLoader.ImageListener() {
						@Override
						public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
							// An immediate response is already visible through
							// clonedImagePackage.getBitmapCopy() below. Only a later network result needs
							// another pass, which is posted back to the service thread.
							if (isImmediate) {
								return;
							}

							runOnServiceThread(new Runnable() {
								@Override
								public void run() {
									updateRemoteControlClient();
								}
							});
						}

						@Override
						public void onErrorResponse(VolleyError error) {
						}
					},
					artworkWidth,
					artworkHeight
			);
		}

		// Whatever bitmap the package holds now is sent. A later network result reruns this method
		// through the listener above.
		editor.putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, clonedImagePackage.getBitmapCopy());

		editor.apply();

	}

	protected static PendingIntent createPendingIntent(Context context, Class<? extends SDIPlayerService> cls, String action, int flags) {
		return SDIPlayerService.createPendingIntentWithSection(context, cls, action, null, flags);
	}

	/**
	 * Builds a service PendingIntent for an action; the section, when given, goes both into an
	 * extra and into the data URI.
	 */
	protected static PendingIntent createPendingIntentWithSection(Context context, Class<? extends SDIPlayerService> cls, String action, String section, int flags) {
		if ((context == null) || (action == null)) {
			throw new IllegalArgumentException();
		}

		final Intent intent = SDIPlayerService.createIntent(context, cls, action);

		if (section != null) {
			intent.putExtra(ExtendedDataStringSection, section);
		}

		// a distinct data uri keeps pending intents for different sections apart
		if (section != null) {
			intent.setData(Uri.parse(ExtendedDataStringUriScheme + section));
		}

		// Request code 0 is shared by every call. PendingIntent identity ignores extras, so
		// without a section, two calls with the same action refer to one PendingIntent, and flags
		// decide whether its extras are replaced.
		return PendingIntent.getService(context, 0, intent, flags);
	}

	/**
	 * The deprecated public overloads resolve the service class through the player service
	 * launcher, then delegate to the protected versions that take the class.
	 */
	@Deprecated
	public static PendingIntent createPendingIntent(Context context, String action, int flags) {
		final Class<? extends SDIPlayerService> cls = SDIApplication.getPlayerServiceLauncher().getServiceClass();
		return createPendingIntent(context, cls, action, flags);
	}

	@Deprecated
	public static PendingIntent createPendingIntentWithSection(Context context, String action, String section, int flags) {
		final Class<? extends SDIPlayerService> cls = SDIApplication.getPlayerServiceLauncher().getServiceClass();
		return createPendingIntentWithSection(context, cls, action, section, flags);
	}

	/**
	 * Explicit intents, so only the given service class receives them.
	 */
	private static Intent createIntent(Context context, Class<? extends SDIPlayerService> cls, String action) {
		Intent intent = new Intent(context, cls);
		intent.setAction(action);
		return intent;
	}

	/**
	 * The common text for the problem toast
	 *
	 * @param context a context
	 * @return unknown problem message text
	 */
	private static String getUnknownProblemMessage(Context context, int queueSize) {
		// The plural form is chosen by the queue size, so a queue of one and a longer queue get
		// different wording.
		return context.getResources().getQuantityString(R.plurals._toast_cannot_play_track_unknown_problem, queueSize);
	}

	// media player listener ################################################

	/**
	 * Method to prepare the next track
	 *
	 * @param params the prepare parameters
	 * @throws java.io.IOException if there's an error
	 */
	private PrepareTrackResultBundle prepareTrack(PrepareTrackParams params) throws IOException {

		// Prepares the item getNextIndex() points at as the player's next item; queuePosition
		// itself does not move.
		if (params == null) {
			throw new IllegalArgumentException();
		}

		// Next items must always skip ahead on error: both prepareNextTrackBundle and onCompletion
		// build their params with this flag set to true.
		if (!params.isGoNextOnPlaybackError()) {
			throw new IllegalStateException("next tracks must go next on error");
		}

		boolean success = false;

		try {
			// This is an offset from the current position, not an index; getWrappedOffsetItem
			// below turns it into an item, wrapping only under repeat-all.
			final int nextIndex = getNextIndex();

			// With no playable next item, a failure bundle is returned and the finally block below
			// still runs mediaPlayer.releaseNext().
			if (nextIndex == -1) {
				// No playable next item is a normal outcome at the end of a queue; callers such as
				// prepareNextTrack ignore the returned bundle.
				final String errorMessage = getUnknownProblemMessage(this, playQueue.size());
				return new PrepareTrackResultBundle(PrepareTrackResult.d, errorMessage, null);
			}

			final SDIPlayableItem queueItem = getWrappedOffsetItem(nextIndex);

			if (queueItem == null) {
				throw new IllegalStateException("null queue item: " + nextIndex);
			}

			// current is false, so the player's prepareNext runs with seek 0; the play argument is
			// not used on that path.
			final PrepareTrackResultBundle result = prepareItem(queueItem, params, false, 0, true);
			success = result.prepareTrackResult.equals(PrepareTrackResult.a);

			return result;
		} finally {
			// Any failure, including an exception from prepareItem, drops a half-prepared next
			// item so the player does not move on to it.
			if (!success) {
				mediaPlayer.releaseNext();
			}
		}
	}

	private PrepareTrackResultBundle prepareQueueItem(@NonNull PrepareTrackParams params, int seekPmsec, boolean play) throws IOException {

		if (params == null) {
			throw new IllegalArgumentException();
		}

		final SDIPlayableItem item = getCurrentItem();
		boolean success = false;

		try {
			// Focus is requested only when playing. A prepare without play, such as a restore,
			// succeeds even while focus is a.
			AudioFocus audioFocus = AudioFocus.a;

			if (play) {
				audioFocus = requestAudioFocus();
			}

			// The bundle is d for both an empty current slot and refused focus, with the generic
			// message.
			if ((item == null) || ((audioFocus == AudioFocus.a) && play)) {
				final String errorMessage = getUnknownProblemMessage(this, playQueue.size());
				return new PrepareTrackResultBundle(PrepareTrackResult.d, errorMessage, null);
			}

			// Records the player kind on the item before preparing; onCompletion clears it again
			// with clearPlayerType.
			item.setPlayerType(remoteMediaPlayerType);

			// Repeat mode c loops the current item inside the player instead of advancing the
			// queue.
			mediaPlayer.setLooping(this.repeatMode.equals(RepeatMode.c));

			PrepareTrackResultBundle result = prepareItem(item, params, true, seekPmsec, play);

			success = result.prepareTrackResult.equals(PrepareTrackResult.a);

			return result;
		} finally {
			// releaseCurrent also runs after an exception, so a failed prepare leaves no
			// half-prepared current item behind.
			if (!success) {
				mediaPlayer.releaseCurrent();
			}
			// Runs even on failure, so the model's duration, buffer and queue position always
			// match what the player now holds.
			updateDurationFromPlayer();
			writeBufferPercent(0);
			writeQueuePosition();
		}
	}

	private PrepareTrackResultBundle prepareItem(@NonNull SDIPlayableItem item, @NonNull PrepareTrackParams params, boolean current, int seekPmsec, boolean play) throws IOException {

		if (item == null) {
			throw new IllegalArgumentException("track cannot be null");
		}

		if (params == null) {
			throw new IllegalArgumentException("prepare track params cannot be null");
		}

		// canPlay receives connectivity, metering, storage folder state and allowCache; when it
		// returns false, the player is never asked to prepare.
		final boolean allowCache = true;
		final boolean haveConnection = SDIApplication.getDeviceState().isNetworkConnected();
		final boolean meteredConnection = SDIApplication.getDeviceState().isMetered();

		boolean playable = item.canPlay(haveConnection, meteredConnection, getStorageFolderState(), allowCache);

		if (!playable) {
			// d is passed as the default and also replaces a null result, so the message always
			// has a cache state to describe.
			CacheState cacheState = item.getCacheState(CacheState.d);

			if (cacheState == null) {
				cacheState = CacheState.d;
			}

			final String errorMessage = SDITrackUtil.getCannotPlayMessage(getApplicationContext(), cacheState, haveConnection, meteredConnection, item.isStorageFolderAvailable(getStorageFolderState()), isGaplessPlaybackPermitted(), playQueue.size());

			// c marks an item that cannot be played under the current conditions, as opposed to d,
			// a failed prepare.
			return new PrepareTrackResultBundle(PrepareTrackResult.c, errorMessage, null);
		}

		// track is playable, request player prepares it
		final OnPreparedData data = new OnPreparedData(item, params);

		// Current items go through prepare with the seek position and the play flag; next items go
		// through prepareNext with the seek position only.
		if (current) {
			mediaPlayer.prepare(item, data, seekPmsec, play);
		} else {
			mediaPlayer.prepareNext(item, data, seekPmsec);
		}

		// Result a only means the player accepted the request. Failures that come later arrive
		// through onPlaybackError.
		return new PrepareTrackResultBundle(PrepareTrackResult.a, null, null);
	}

	/**
	 * Prepares the current track and, on success, the next one.
	 *
	 * @param play true if playback should start once prepared
	 * @param seekPmsec the position to start from
	 * @param goNextOnPlaybackError true if the next track should be tried when playback fails
	 * @param retries the number of prepare retries
	 */
	private PrepareTrackResultBundle prepareTrackWithRetries(boolean play, int seekPmsec, boolean goNextOnPlaybackError, int retries) throws IOException {
		// The retry count is stored in the PrepareTrackParams; retryPreparedTrack decrements it on
		// each retry.
		PrepareTrackResultBundle result;
		boolean success = false;

		try {
			result = prepareQueueItem(new PrepareTrackParams(goNextOnPlaybackError, retries, false), seekPmsec, play);
			success = result.prepareTrackResult.equals(PrepareTrackResult.a);
		} finally {
			// When the current item fails, the next item is released too, so the player never
			// holds a next item for a current one that did not prepare.
			if (!success) {
				mediaPlayer.releaseNext();
			}
		}

		// The next item is only prepared once the current prepare request has been accepted.
		if (success) {
			prepareNextTrack();
		}

		return result;
	}

	@Nullable
	private SDIRemoteMediaPlayer<SDIPlayableItem, OnPreparedData> createRemoteMediaPlayer(RemoteMediaPlayerType remoteMediaPlayerType) throws IOException {
		JSALogUtil.logInfo("Player Type: " + (remoteMediaPlayerType != null ? remoteMediaPlayerType.name() : "null"));

		// Each enum constant maps to one player class; a type outside the switch gives null, and
		// setRemoteMediaPlayerType treats null as a build failure.
		switch (remoteMediaPlayerType) {
			case a: {
				return mRuntimeConfig.createLocalMediaPlayer(getApplicationContext(), this);
			}
			case b: {
				return new SDIChromecastMediaPlayer<>(getApplicationContext(), this);
			}
			case c: {
				SDIRemoteMediaPlayer player = new SDICaskeidMediaPlayer(getApplicationContext(), this);
				return player;
			}
		}

		return null;
	}

	/**
	 * Builds a queue item for one track row, or null when the track, its release or any tagged
	 * artist is missing.
	 */
	@Deprecated
	public static SDIPlayQueueItem createPlayQueueItem(SQLiteDatabase database, long trackId) {

		final SDITrack.TaggedTrack track = SDITrack.getTaggedTrackById(database, trackId);

		if (track == null) {
			return null;
		}

		final SDIRelease release = SDIRelease.findById(database, track.getReleaseId());

		if (release == null) {
			return null;
		}

		final List<SDIArtist> taggedArtists = SDITrackArtist.getArtists(database, trackId);

		// Only the first tagged artist is used, for its id, SDI id and name.
		if ((taggedArtists == null) || (taggedArtists.size() == 0)) {
			return null;
		}

		// The share message is built from the track title, release title and share URL, and is
		// passed only to server items.
		final String shareMessage = SDIShareUtil.buildShareMessage(track.getTitle(), release.getTitle(), track.getShareUrl());

		// Track type 0 (a store track) builds a server queue item; any other type builds a local one.
		final boolean storeTrack = track.getTrackType() == 0;

		if (storeTrack) {
			return new SDIServerPlayQueueItem(
					trackId,
					track.getTitle(),
					track.getVersion(),
					track.getSdiId(),
					track.getTrackNumber(),
					(int) track.getDuration(),
					release.getId(),
					release.getTitle(),
					track.getArtistName(),
					taggedArtists.get(0).getId(),
					taggedArtists.get(0).getSdiId(),
					taggedArtists.get(0).getName(),
					release.getImage(),
					shareMessage,
					release.getVersion(),
					release.isReleasedNow(),
					track.isStreamable()
			);
		} else {
			return new SDILocalPlayQueueItem(
					trackId,
					track.getTitle(),
					track.getVersion(),
					track.getTrackNumber(),
					release.getId(),
					release.getTitle(),
					track.getArtistName(),
					taggedArtists.get(0).getId(),
					taggedArtists.get(0).getName()
			);
		}
	}

	/**
	 * Moves one queue item and keeps queuePosition on the same item. Indices outside the queue
	 * make it return without change.
	 */
	private void moveQueueItem(int oldPosition, int newPosition) {
		ensureServiceThread();

		if ((oldPosition < 0) || (oldPosition >= playQueue.size())) {
			return;
		}

		if ((newPosition < 0) || (newPosition >= playQueue.size())) {
			return;
		}

		// Any edit of the queue cancels a pending reload, so a late restore cannot overwrite the
		// user's queue.
		cancelReloadQueue();

		final SDIPlayableItem item = playQueue.get(oldPosition);

		// Remove-then-insert: moving 4 to 1 in a queue of six shifts items 1 to 3 up one place;
		// when both positions are equal, the list is unchanged.
		playQueue.remove(oldPosition);
		playQueue.add(newPosition, item);

		if (shuffleEnabled) {
			// With shuffle on, shuffleQueue is told of the move through onItemMoved.
			shuffleQueue.onItemMoved(oldPosition, newPosition);
			return;
		} else if ((oldPosition > queuePosition) && (newPosition <= queuePosition)) {
			selectNextPosition();
		} else if ((oldPosition < queuePosition) && (newPosition >= queuePosition)) {
			selectPreviousPosition();
		} else if (oldPosition == queuePosition) {
			setQueuePosition(newPosition);
		} else {
			// Re-sets the same index so the state writer, notification and lock screen are
			// refreshed for the new neighbours.
			setQueuePosition(queuePosition);
		}

		notifyQueueChanged();

		saveQueue();
	}

	private void selectPreviousPosition() {
		ensureServiceThread();

		setQueuePosition(queuePosition - 1);
	}

	private void selectNextPosition() {
		ensureServiceThread();
		setQueuePosition(queuePosition + 1);
	}

	/**
	 * Makes the item at a real queue index current and prepares it; an index outside the queue is
	 * ignored.
	 */
	private void playItemAtPosition(int position, boolean play, boolean restart) {
		ensureServiceThread();

		if ((position < 0) || (position >= playQueue.size())) {
			return;
		}

		// Choosing the item that is already current does not prepare it again; with restart set,
		// it restarts from zero instead.
		final boolean play_change = (position != queuePosition);

		if (play_change) {

			// In shuffle mode, shuffleQueue is told the real index first, and its matching
			// shuffled position is then applied through setShuffledPosition.
			if (shuffleEnabled) {
				shuffleQueue.setCurrentQueuePosition(position);
			}

			if (shuffleEnabled) {
				setShuffledPosition(shuffleQueue.getShuffledPosition());
			} else {
				setQueuePosition(position);
			}

			// goNextOnPlaybackError is false here, so an unplayable chosen item only shows a toast
			// when play is set.
			prepareCurrentTrack(play, 0, false);

		} else if (restart) {
			restartPlayer(false);
		}
	}

	private void removeCachedItem(long trackId) {
		ensureCorrectThread();

		if (trackId == -1) {
			return;
		}

		// The same lock guards every access to playableItemCache.
		synchronized (cacheLock) {
			playableItemCache.remove(trackId);
		}
	}

	@Deprecated
	public static void clearPlayQueue(Context context) {
		final Class<? extends SDIPlayerService> cls = SDIApplication.getPlayerServiceLauncher().getServiceClass();
		clearPlayQueue(context, cls);
	}

	protected static void toggleShuffle(Context context, Class<? extends SDIPlayerService> cls) {
		if (context == null) {
			throw new IllegalArgumentException();
		}

		final Intent intent = SDIPlayerService.createIntent(context, cls, ToggleShuffleAction);
		context.startService(intent);
	}

	/**
	 * The percent becomes a float extra that handleSetCurrentPositionPercent passes to
	 * seekToPercent.
	 */
	protected static void setCurrentPositionPercent(Context context, Class<? extends SDIPlayerService> cls, float percent) {
		if (context == null) {
			throw new IllegalArgumentException();
		}

		final Intent intent = SDIPlayerService.createIntent(context, cls, SetCurrentPositionPercentAction);
		intent.putExtra(ExtendedDataFloatCurrentPositionPercent, percent);
		context.startService(intent);
	}

	/**
	 * Both positions default to 0 when they are read back, and moveQueueItem ignores positions
	 * outside the queue.
	 */
	protected static void moveTrack(Context context, Class<? extends SDIPlayerService> cls, int fromPosition, int toPosition) {
		if (context == null) {
			throw new IllegalArgumentException();
		}

		final Intent intent = SDIPlayerService.createIntent(context, cls, MoveTrackAction);
		intent.putExtra(ExtendedDataIntFromPosition, fromPosition);
		intent.putExtra(ExtendedDataIntToPosition, toPosition);
		context.startService(intent);
	}

	/**
	 * play and restart mirror playItemAtPosition: restart only matters when the position is
	 * already current.
	 */
	protected static void setCurrentTrackAtQueuePosition(Context context, Class<? extends SDIPlayerService> cls, int queuePosition, boolean play, boolean restart) {
		if (context == null) {
			throw new IllegalArgumentException();
		}

		final Intent intent = SDIPlayerService.createIntent(context, cls, SetCurrentTrackAtQueuePositionAction);
		intent.putExtra(ExtendedDataIntQueuePosition, queuePosition);
		intent.putExtra(ExtendedDataBooleanPlay, play);
		intent.putExtra(ExtendedDataBooleanRestart, restart);
		context.startService(intent);
	}

	/**
	 * With mustBeRunning set, nothing is sent unless the running flag is set, so the call never
	 * starts the service itself.
	 */
	protected static void startAction(Context context, Class<? extends SDIPlayerService> cls, String action, boolean mustBeRunning) {
		if ((context == null) || (action == null)) {
			throw new IllegalArgumentException();
		}

		// if the service must be running ensure we only ask for action if
		// it's already running.

		if (mustBeRunning) {
			if (!SDIPlayerService.running) {
				return;
			}
		}

		final Intent intent = SDIPlayerService.createIntent(context, cls, action);
		context.startService(intent);
	}

	protected static void addTracksToQueue(Context context, Class<? extends SDIPlayerService> cls, List<? extends SDIPlayableItem> items) {
		if ((context == null) || (items == null)) {
			throw new IllegalArgumentException();
		}

		checkNoNullEntries(items);

		final Intent intent = SDIPlayerService.createIntent(context, cls, AddTracksToQueueAction);
		// A fresh ArrayList makes the extra Serializable, and it is unaffected by later changes to
		// the caller's list.
		intent.putExtra(ExtendedDataBytePlayQueueTracks, new ArrayList<SDIPlayableItem>(items));
		context.startService(intent);
	}

	/**
	 * Sends the items with QueueParams, which carry the start position, shuffle, play, seek and
	 * go-next settings that createQueue reads.
	 */
	protected static void createQueueWithTracks(Context context, Class<? extends SDIPlayerService> cls, List<? extends SDIPlayableItem> items,
	                                            QueueParams queueParams) {
		if ((context == null) || (items == null) || (queueParams == null)) {
			throw new IllegalArgumentException();
		}

		checkNoNullEntries(items);

		final Intent intent = SDIPlayerService.createIntent(context, cls, CreateQueueWithTracksAction);
		intent.putExtra(ExtendedDataBytePlayQueueTracks, new ArrayList<SDIPlayableItem>(items));
		intent.putExtra(ExtendedDataByteQueueParams, queueParams);
		context.startService(intent);
	}

	/**
	 * deviceId travels as an extra; without a conditional type, the handler switches regardless of
	 * the current type.
	 */
	protected static void setRemoteMediaPlayerType(@NonNull Context context, @NonNull Class<? extends SDIPlayerService> cls, @NonNull RemoteMediaPlayerType type, @Nullable String deviceId) {
		final Intent intent = SDIPlayerService.createIntent(context, cls, SetRemoteMediaPlayerTypeAction);
		intent.putExtra(ExtendedDataEnumRemoteMediaPlayerType, type);
		intent.putExtra(ExtendedDataStringRemoteMediaPlayerDevice, deviceId);
		context.startService(intent);
	}

	/**
	 * The switch only takes place if the service's current type equals conditionalType when the
	 * intent is handled.
	 */
	protected static void setRemoteMediaPlayerTypeConditional(@NonNull Context context, @NonNull Class<? extends SDIPlayerService> cls, @NonNull RemoteMediaPlayerType type, @NonNull RemoteMediaPlayerType conditionalType) {
		final Intent intent = SDIPlayerService.createIntent(context, cls, SetRemoteMediaPlayerTypeAction);
		intent.putExtra(ExtendedDataEnumRemoteMediaPlayerType, type);
		intent.putExtra(ExtendedDataEnumRemoteMediaConditionalPlayerType, conditionalType);
		context.startService(intent);
	}

	protected static void playOneShotTrack(Context context, Class<? extends SDIPlayerService> cls, SDIOneShotPlayableItem item) {
		if ((context == null) || (item == null)) {
			throw new IllegalArgumentException();
		}

		final Intent intent = SDIPlayerService.createIntent(context, cls, PlayOneShotTrackAction);

		// Only one of path and URI is sent; the URI is used only when getPath() returns null.
		if (item.getPath() != null) {
			intent.putExtra(ExtendedDataStringOneShotPlayableItemPath, item.getPath());
		} else {
			intent.putExtra(ExtendedDataStringOneShotPlayableItemUri, item.getUri());
		}

		context.startService(intent);
	}

	/**
	 * Wraps a single item in a one-element list and sends it as a new queue.
	 */
	protected static void createQueueWithTrack(Context context, Class<? extends SDIPlayerService> cls, SDIPlayableItem item, QueueParams queueParams) {
		if ((context == null) || (item == null)) {
			throw new IllegalArgumentException();
		}

		SDIPlayerService.createQueueWithTracks(context, cls, JSAArrayUtil.toList(new SDIPlayableItem[]{item}), queueParams);
	}

	/**
	 * goNextOnFailure becomes the go-next extra, read when the toggle starts playback instead of
	 * pausing.
	 */
	protected static void togglePlayPause(Context context, Class<? extends SDIPlayerService> cls, boolean goNextOnFailure) {
		if (context == null) {
			throw new IllegalArgumentException();
		}

		final Intent intent = SDIPlayerService.createIntent(context, cls, TogglePlayPausePlayerAction);
		intent.putExtra(ExtendedDataBooleanGoNextOnPlaybackError, goNextOnFailure);

		context.startService(intent);
	}

	/**
	 * cycle lets the search wrap from the first item to the last; play decides whether the chosen
	 * item starts.
	 */
	protected static void goPreviousTrack(Context context, Class<? extends SDIPlayerService> cls, boolean cycle, boolean play) {
		if (context == null) {
			throw new IllegalArgumentException();
		}

		final Intent intent = SDIPlayerService.createIntent(context, cls, GoPreviousTrackAction);
		intent.putExtra(ExtendedDataBooleanPlay, play);
		intent.putExtra(ExtendedDataBooleanCycle, cycle);
		context.startService(intent);
	}

	/**
	 * goNextOnPlaybackError is used only if the chosen item has to be prepared from scratch or
	 * fails to.
	 */
	protected static void goNextTrack(Context context, Class<? extends SDIPlayerService> cls, boolean cycle, boolean play,
	                                  boolean goNextOnPlaybackError) {
		if (context == null) {
			throw new IllegalArgumentException();
		}

		final Intent intent = SDIPlayerService.createIntent(context, cls, GoNextTrackAction);
		intent.putExtra(ExtendedDataBooleanCycle, cycle);
		intent.putExtra(ExtendedDataBooleanPlay, play);
		intent.putExtra(ExtendedDataBooleanGoNextOnPlaybackError, goNextOnPlaybackError);
		context.startService(intent);
	}

	/**
	 * positions may be null here; handleRemoveTracksAtPositions then ignores the intent.
	 */
	protected static void removeTracksAtPositions(Context context, Class<? extends SDIPlayerService> cls, int[] positions) {
		if (context == null) {
			throw new IllegalArgumentException();
		}

		final Intent intent = SDIPlayerService.createIntent(context, cls, RemoveTracksAtPositionsAction);
		intent.putExtra(ExtendedDataIntArrayPositions, positions);
		context.startService(intent);
	}

	protected static void addTrackIdsToQueue(Context context, Class<? extends SDIPlayerService> cls, long[] trackIds) {
		if ((context == null) || (trackIds == null)) {
			throw new IllegalArgumentException();
		}

		final Intent intent = SDIPlayerService.createIntent(context, cls, AddTracksToQueueAction);
		// The array is copied, so later writes by the caller do not reach the queued intent.
		intent.putExtra(ExtendedDataLongTrackIds, JSAArrayUtil.copyLongArray(trackIds, trackIds.length));
		context.startService(intent);
	}

	/**
	 * The ids are resolved against the database on the service thread by createQueueFromIds.
	 */
	protected static void createQueueWithTrackIds(Context context, Class<? extends SDIPlayerService> cls, long[] trackIds, QueueParams queueParams) {
		if ((context == null) || (trackIds == null) || (queueParams == null)) {
			throw new IllegalArgumentException();
		}

		final Intent intent = SDIPlayerService.createIntent(context, cls, CreateQueueWithTracksAction);
		intent.putExtra(ExtendedDataLongTrackIds, JSAArrayUtil.copyLongArray(trackIds, trackIds.length));
		intent.putExtra(ExtendedDataByteQueueParams, queueParams);
		context.startService(intent);
	}

	@Deprecated
	public static void startAction(Context context, String action, boolean mustBeRunning) {
		final Class<? extends SDIPlayerService> cls = SDIApplication.getPlayerServiceLauncher().getServiceClass();
		startAction(context, cls, action, mustBeRunning);
	}

	@Deprecated
	public static void createQueueWithTracks(Context context, List<? extends SDIPlayableItem> items, QueueParams queueParams) {
		final Class<? extends SDIPlayerService> cls = SDIApplication.getPlayerServiceLauncher().getServiceClass();
		createQueueWithTracks(context, cls, items, queueParams);
	}

	@Deprecated
	public static void playOneShotTrack(Context context, SDIOneShotPlayableItem item) {
		final Class<? extends SDIPlayerService> cls = SDIApplication.getPlayerServiceLauncher().getServiceClass();
		playOneShotTrack(context, cls, item);
	}

	@Deprecated
	public static void togglePlayPause(Context context, boolean goNextOnPlaybackError) {
		final Class<? extends SDIPlayerService> cls = SDIApplication.getPlayerServiceLauncher().getServiceClass();
		togglePlayPause(context, cls, goNextOnPlaybackError);
	}

	@Deprecated
	public static void removeTrackIdsFromQueue(Context context, long[] trackIds) {
		final Class<? extends SDIPlayerService> cls = SDIApplication.getPlayerServiceLauncher().getServiceClass();
		removeTrackIdsFromQueue(context, cls, trackIds);
	}

	/**
	 * Appends tracks one at a time, skipping -1 ids and any id that createPlayQueueItem cannot
	 * build.
	 */
	private void addTrackIdsFromDb(SQLiteDatabase db, long[] trackIds) {
		ensureServiceThread();

		if (trackIds == null) {
			return;
		}

		for (long trackId : trackIds) {
			if (trackId != -1) {
				// Each append runs addItem separately, so every id queues its own next-item
				// prepare and its own save.
				appendQueueItem(db, trackId);
			}
		}
	}

	/**
	 * Builds a new queue from track ids, keeping the start position on the same track even when
	 * rows before it are dropped.
	 */
	private void createQueueFromIds(SQLiteDatabase db, long[] trackIds, QueueParams queueParams) {
		ensureServiceThread();

		if (trackIds == null) {
			throw new IllegalArgumentException("track ids cannot be null");
		}

		if (queueParams == null) {
			throw new IllegalArgumentException("queue parameters cannot be null");
		}

		final int position = queueParams.getPosition();

		// The position is checked against the id array, before any ids are filtered out.
		if ((position < 0) || (position >= trackIds.length)) {
			throw new IllegalStateException("queue position outside range: " + position);
		}

		final List<SDIPlayableItem> tracks = new ArrayList<>(trackIds.length);
		int newPosition = 0;

		// The reads share one transaction; it is never marked successful, since nothing is
		// written.
		db.beginTransaction();
		try {
			for (int i = 0; i < trackIds.length; ++i) {
				final SDIPlayableItem track = createPlayQueueItem(db, trackIds[i]);

				if (track == null) {
					continue;
				}

				// When canQueueUnreleasedTracks() is false, items whose isReleased() is false are dropped.
				if (!SDIApplication.getRuntimeConfig().canQueueUnreleasedTracks()) {
					if (!track.isReleased()) {
						continue;
					}
				}

				tracks.add(track);

				// For ids [10, 11, 12] with position 2 and no row for 11, tracks become [10, 12]
				// and newPosition is 1. If the track at position is itself dropped, newPosition
				// stays at the last value assigned, 0 at first.
				if (i == position) {
					newPosition = tracks.size() - 1;
				}
			}
		} finally {
			db.endTransaction();
		}

		// An empty result passes -1, which insertTracks never checks, since it clears the queue
		// for an empty list first.
		if (tracks.size() == 0) {
			newPosition = -1;
		}

		// Copies the caller's QueueParams with only the position replaced.
		final QueueParams newQueueParams = new QueueParams(queueParams, newPosition);

		createQueue(tracks, newQueueParams);
	}

	private void showToast(String message) {
		showToast(message, Toast.LENGTH_SHORT);
	}

	/**
	 * A helper method to add tracks to the play queue that are available for play
	 */
	private void insertTracks(final List<? extends SDIPlayableItem> tracks) {
		// Starts at the first queued item.
		insertTracks(tracks, 0);
	}

	/**
	 * Replaces the queue with the items that pass isQueueable, keeping queuePosition on the same
	 * item, and does not prepare anything.
	 */
	private void insertTracks(final List<? extends SDIPlayableItem> tracks, int queuePosition) {
		ensureServiceThread();

		if (tracks == null) {
			throw new IllegalArgumentException("tracks cannot be null");
		}

		// An empty list clears the queue, stops the player and saves, and it is not treated as an
		// error.
		if (tracks.size() == 0) {
			clearQueue(true, true);
			return;
		}

		// The range check uses the unfiltered list, as the index refers to it.
		if ((queuePosition < 0) || (queuePosition >= tracks.size())) {
			throw new IllegalStateException("queue position outside range: " + queuePosition + " for tracks size: " + tracks.size());
		}

		checkNoNullEntries(tracks);

		cancelReloadQueue();

		final List<SDIPlayableItem> groomedTracks = new ArrayList<>(tracks.size());
		int newQueuePosition = 0;

		// For tracks [A, B, C] with queuePosition 2 and B not queueable, the queue becomes [A, C]
		// and the new position is 1. If the item at queuePosition is dropped, the position falls
		// back to 0 or the last assigned value.
		for (int i = 0; i < tracks.size(); ++i) {
			final SDIPlayableItem track = tracks.get(i);

			if (!track.isQueueable()) {
				continue;
			}

			groomedTracks.add(track);

			if (i == queuePosition) {
				newQueuePosition = groomedTracks.size() - 1;
			}
		}

		if (groomedTracks.size() == 0) {
			// If every item fails isQueueable(), the result is the same as inserting an empty list.
			clearQueue(true, true);
			return;
		}

		// clear the queue
		clearQueue(false, false);

		// The queue is filled after the clear, so the state writers see only the new items.
		playQueue.addAll(groomedTracks);
		notifyQueueChanged();
		writeQueueSize();

		// Only items with a usable id and an image URL enter the cache.
		cacheItems(groomedTracks);

		// Setting the position also writes the previous, current and next items and refreshes the
		// notification and lock screen.
		setQueuePosition(newQueuePosition);
		registerMediaControls();

		saveQueue();
	}

	/**
	 * First clear the queue and then add the tracks and prepare the current one
	 *
	 * @param items       the list of items to play
	 * @param queueParams the queue parameters
	 */
	private void createQueue(List<? extends SDIPlayableItem> items, QueueParams queueParams) {
		// Replaces the queue, applies shuffle, prepares the start item with the QueueParams play,
		// seek and go-next settings, and saves.
		ensureServiceThread();

		if (items == null) {
			throw new IllegalArgumentException("tracks cannot be null");
		}

		if (queueParams == null) {
			throw new IllegalArgumentException("queue parameters cannot be null");
		}

		checkNoNullEntries(items);

		cancelReloadQueue();

		// clear the queue
		clearQueue(false, false);

		//add the tracks in
		insertTracks(items, queueParams.getPosition());

		// Shuffle is turned on after insertion, so the shuffled order is built around the start
		// item already set.
		if (queueParams.isShuffle()) { enableShuffle(); }

		// Only the item at the start position is prepared here; its next item follows through
		// prepareTrackWithRetries on success.
		prepareCurrentTrack(queueParams.isPlay(), queueParams.getSeekPmsec(), queueParams.isGoNextOnPlaybackError());

		saveQueue();
	}

	/**
	 * Swaps the active player for one of another kind, moving the current item and position over
	 * to it. Asking for the current type does nothing.
	 */
	private void setRemoteMediaPlayerType(@NonNull RemoteMediaPlayerType remoteMediaPlayerType, @Nullable String deviceId) {
		ensureServiceThread();

		if (remoteMediaPlayerType == this.remoteMediaPlayerType) {
			return;
		}

		SDIRemoteMediaPlayer.State state = mediaPlayer.getState();

		// A failed or idle player has no trustworthy position or play state, so lastPosition is
		// used and playback does not resume.
		boolean mediaPlayerValid = !(state.isFailed() || state.isIdle());

		final int position = mediaPlayerValid ? mediaPlayer.getCurrentPosition() : lastPosition;
		// Playback carries over only when the old player was playing or preparing.
		boolean play = mediaPlayerValid && state.isPlayingOrPreparing();

		JSALogUtil.logVerbose("current state: " + state + ", valid: " + mediaPlayerValid + ", position: " + position + ", play: " + play);

		SDIRemoteMediaPlayer<SDIPlayableItem, OnPreparedData> player;

		try {
			player = createRemoteMediaPlayer(remoteMediaPlayerType);

			// A new player reporting State.d never starts playing after the switch.
			if ((player != null) && (player.getState() == SDIRemoteMediaPlayer.State.d)) {
				play = false;
			}

			if (player == null) {
				throw new IOException("no remote media player for type: " + remoteMediaPlayerType);
			}
		} catch (IOException error) {
			// On failure the old player stays in place untouched, since the release below has not
			// run yet.
			JSALogUtil.logError("error building remote media player from type: " + remoteMediaPlayerType, error);
			return;
		}

		// The old player is released only after the new one exists, so there is always a usable
		// mediaPlayer.
		mediaPlayer.release(false);
		mediaPlayer = player;

		this.remoteMediaPlayerType = remoteMediaPlayerType;

		// The type is saved before preparing, so completeDeferredCreate restores this type even if
		// the prepare fails.
		saveRemoteMediaPlayerType(this.remoteMediaPlayerType);

		writeMediaPlayerInfo();
		// Uses the position captured from the old player, and goNextOnPlaybackError is false, so a
		// failure just shows a toast when play is set.
		prepareCurrentTrack(play, position, false);
	}

	/**
	 * Sets the player model's current format from the stream or cached file behind the prepared
	 * item, or null for items that are not server items.
	 */
	private void updateStreamFormat(OnPreparedData preparedData) {
		ensureServiceThread();

		if (preparedData == null) {
			throw new IllegalArgumentException();
		}

		final SDIPlayableItem item = preparedData.getItem();
		SDIFormat format;

		if (!(item instanceof SDIServerPlayQueueItem)) {
			SDIApplication.getApplicationModel().getPlayerModel().setCurrentFormat((SDIFormat) null);
			return;
		}

		final SDIServerPlayQueueItem serverItem = (SDIServerPlayQueueItem) item;
		// Looks for an active streamable whose track id equals the item's P() value.
		final Streamable streamable =
				JSAArrayUtil.findInCollection(SDIStreamService.getInstance().getActiveStreamables(), new JSAArrayUtil.FindFunction<Streamable>() {

					@Override
					public boolean matches(@NonNull Streamable candidate) {
						if (!(candidate instanceof CacheTrackStreamable)) {
							return false;
						}

						return ((CacheTrackStreamable) candidate).getTrackId() == serverItem.P();
					}
				});

		final boolean mobile = SDIApplication.getDeviceState().isMetered();
		// No active streamable counts as cached, and the format then comes from the cache track
		// that SDIMediaServer would pick for playback.
		final boolean cached = streamable == null;

		if (!cached) {
			final SDIDbeCacheTrack cachedTrack = streamable instanceof CacheTrackStreamable ? ((CacheTrackStreamable) streamable).getCacheTrack() : null;
			format = cachedTrack != null ? cachedTrack.getDerivedFormat() : null;
		} else {
			// A track id of -1 or a missing row leaves the format null.
			final SQLiteDatabase db = SDIApplication.getDbHelper().getWritableDatabase();
			final long trackId = preparedData.getItem().P();
			final SDITrack.TaggedTrack track = trackId != -1 ? SDITrack.getTaggedTrackById(db, trackId) : null;
			final SDIDbeCacheTrack cachedTrack = track != null ? SDIMediaServer.getCacheTrackForPlayback(this, db, track, mobile) : null;

			format = cachedTrack != null ? cachedTrack.getDerivedFormat() : null;
		}

		SDIApplication.getApplicationModel().getPlayerModel().setCurrentFormat(format);
	}

	/**
	 * Method to update the timer settings
	 */
	private void updateTimers(SDIRemoteMediaPlayer.State oldState, SDIRemoteMediaPlayer.State newState) {
		// While preparing or playing, both countdowns hold. In any other state, the idle stop
		// restarts its ten-minute wait and the wake lock gets a one-minute release countdown.
		ensureServiceThread();

		if (newState.isPreparing() || newState.isPlaying()) {
			playerCountdownTimer.hold();
			wakelockCountdownTimer.hold();
		} else {
			playerCountdownTimer.restart();
			wakelockCountdownTimer.startCountdown();
		}
	}

	/**
	 * Method to play one shot item
	 *
	 * @param item the playable item
	 */
	private void playOneShot(final SDIOneShotPlayableItem item) {
		// Queues the single one-shot item as a fresh queue and tries to play it; a null item is
		// ignored.
		ensureServiceThread();

		if (item == null) {
			return;
		}

		// A URI-based item is also copied into temp.mp3 in the cache folder, after the queue is
		// created.
		if (item.getUri() != null) {
			final File tempFile = new File(SDIHelper.getCacheFolder(this), "temp.mp3");
			// Both branches build the same QueueParams; they differ only in the follow-up step.
			final QueueParams queueParams = new QueueParams(0, true, false);
			createQueue(JSAArrayUtil.toList(new SDIOneShotPlayableItem[]{item}), queueParams);
			SDIOneShotPlayableItem.copyToFile(item, tempFile);
		} else {
			final QueueParams queueParams = new QueueParams(0, true, false);
			createQueue(JSAArrayUtil.toList(new SDIOneShotPlayableItem[]{item}), queueParams);
			// A path-based item is handed to the one-shot media scanner after queueing.
			SDIOneShotMediaScanner.scan(item);
		}
	}

	/**
	 * Add track to the end of the current queue
	 */
	private void appendItem(final SDIPlayableItem track) {
		ensureServiceThread();

		// Inserts at the end of the queue.
		addItem(track, playQueue.size());
	}

	private void renovateItem(SDIPlayableItem item, Intent intent) {
		ensureCorrectThread();

		if ((item == null) || (intent == null)) {
			throw new IllegalArgumentException();
		}

		executor.execute(new RenovateItemRunnable(this, item, intent));
	}

	private void playItem(SDIPlayableItem item, boolean play, boolean restart) {
		ensureServiceThread();

		if (item == null) {
			return;
		}

		// Matching uses equals on the queue items; an item that is not queued is ignored.
		final int index = playQueue.indexOf(item);

		if (index == -1) {
			return;
		}

		playItemAtPosition(index, play, restart);
	}

	/**
	 * Prepares the current item and, with goNextOnPlaybackError, moves on to later playable items
	 * until one prepares. A toast shows the last error when play is set.
	 */
	private void prepareCurrentTrack(boolean play, int seekPmsec, boolean goNextOnPlaybackError) {

		getUnknownProblemMessage(this, playQueue.size());

		String errorMessage;

		// Each failure with go-next set moves to the next playable item and tries again. The loop
		// ends on success, when no playable item is left, or once every queue item has been tried.
		int attempts = 0;
		while (true) {
			try {
				// Each try also prepares the following item once the current one succeeds.
				final PrepareTrackResultBundle prepareTrackResult = prepareTrackWithRetries(play, seekPmsec, goNextOnPlaybackError, 2);

				if (prepareTrackResult.prepareTrackResult.equals(PrepareTrackResult.a)) {
					return;
				}

				// Exceptions are turned into the generic message, so every failure path has text
				// for the toast.
				errorMessage = prepareTrackResult.errorMessage;
			} catch (Exception e) {
				JSALogUtil.logError("error preparing current track", e);
				errorMessage = getUnknownProblemMessage(this, playQueue.size());
			}

			// Without go-next, the first failure ends the attempt, showing a toast only for a play
			// request.
			if (!goNextOnPlaybackError) {
				if (play) {
					showToast(errorMessage);
				}
				return;
			}

			// try the next playable track from its start
			final int nextIndex = getNextIndex();

			// In a queue of 3 where every item fails, attempts go to 1 then 2 after advancing, and
			// the third failure makes it 3, which ends the loop. A -1 from getNextIndex ends it at
			// once.
			if (nextIndex == -1 || ++attempts >= playQueue.size()) {
				break;
			}

			advanceByOffset(nextIndex);
			// Later items start from zero; only the first item gets the requested seek position.
			seekPmsec = 0;
		}

		// Reached only after go-next attempts have run out.
		if (play) {
			showToast(errorMessage);
		}
	}

	/**
	 * Method to remove tracks from the play queue
	 */
	private void removeTracksById(long[] trackIds) {
		// Turns track ids into queue positions and removes those, through the same path as
		// positional removal.
		ensureServiceThread();

		if (trackIds == null) {
			throw new IllegalArgumentException();
		}

		// An empty id array leaves the queue, and any pending reload, untouched.
		if (trackIds.length == 0) {
			return;
		}

		// map each track id to its queue position, -1 when not queued
		removeTracksAtPositions(JSAArrayUtil.toIntArray(JSAArrayUtil.mapArray(JSAArrayUtil.toLongArray(trackIds), new JSAArrayUtil.MapFunction<Long, Integer>() {
			@Override
			public Integer apply(@NonNull Long trackId) {
				// Each id maps to the first queue item with the same P() value, or -1.
				// removeTracksAtPositions skips -1.
				for (int i = 0; i < playQueue.size(); ++i) {
					if (playQueue.get(i).P() == trackId) {
						return i;
					}
				}

				return -1;
			}
		})));
	}

	/**
	 * Method that sets the position of the track being played
	 *
	 * @param percent the percent to seek to
	 */
	private boolean seekToPercent(float percent) {
		// Returns false when the duration is unknown or the player refuses the seek; on success it
		// publishes the new position.
		ensureServiceThread();

		final int duration = mediaPlayer.getDuration();

		if (duration == -1) {
			return false;
		}

		JSALogUtil.logDuration(duration);

		// With a duration of 200000 ms and percent 25, this gives 5000000 / 100 = 50000 ms.
		final int position = Math.round(duration * percent) / 100;

		if (seekToPosition(position)) {
			updatePositionFromPlayer();
			JSALogUtil.logVerbose("seek complete");

			return true;
		}

		return false;
	}

	/**
	 * @return true if a prepare retry has been requested
	 */
	private boolean retryPreparedTrack(boolean currentQueueItem, int readyState, int preparingState) {
		// Retries a prepare when it failed before starting, with retries left and a listed error
		// code. It returns false when the caller should handle the error as usual.
		ensureServiceThread();

		// Reads the current or the next prepared data, depending on which slot failed.
		final OnPreparedData data = currentQueueItem ? mediaPlayer.getCurrentData() : mediaPlayer.getNextData();

		if (data == null) {
			throw new NullPointerException("data cannot be null");
		}

		final int position = currentQueueItem ? mediaPlayer.getCurrentPosition() : mediaPlayer.getNextPosition();

		// A non-negative position means playback had begun, so the error is not treated as a
		// failed prepare.
		if (position >= 0) {
			return false;
		}

		final PrepareTrackParams prepareTrackParams = data.getParams();
		final boolean retriesLeft = prepareTrackParams.getRetries() > 0;

		// A retry needs retries above 0, readyState exactly 1, and preparingState among
		// retryErrorCodes.
		if (!retriesLeft || (readyState != 1) || !JSAArrayUtil.containsInt(retryErrorCodes, preparingState)) {
			return false;
		}

		final SDIPlayableItem preparedItem = data.getItem();

		if (preparedItem == null) {
			throw new IllegalStateException("on prepared data playable item null");
		}

		// only retry for the matching item
		final SDIPlayableItem playable = currentQueueItem ? getCurrentItem() : peekNextItem();

		if (!preparedItem.equals(playable)) {
			return false;
		}

		try {
			// The count is decremented on the shared params object, so with the default of 2 an
			// item gets at most three attempts.
			prepareTrackParams.setRetries(prepareTrackParams.getRetries() - 1);

			// The current item is prepared again with the player's recorded seek position and play
			// intent; the next item goes back through prepareTrack.
			if (currentQueueItem) {
				prepareQueueItem(prepareTrackParams, mediaPlayer.getCurrentSeekPmsec(), mediaPlayer.isCurrentPreparedToPlay());
			} else {
				prepareTrack(prepareTrackParams);
			}
		} catch (Exception e) {
			JSALogUtil.logError("error in prepare track retry: " + prepareTrackParams, e);
			// A retry that throws still counts as handled, so onPlaybackError does not also skip
			// ahead or show a toast.
			return true;
		}

		return true;
	}

	/**
	 * Assert-then-prepare entry point used by the posted runnables from onEvent and onAction.
	 */
	private void requestPrepareNext() {
		ensureServiceThread();

		prepareNextTrack();
	}

	private void clearItemCache() {
		ensureCorrectThread();

		synchronized (cacheLock) {
			playableItemCache.clear();
		}
	}

	/**
	 * Scrobble the current item if playback has occurred
	 * @return true if a scrobble has been registered
	 */
	private boolean scrobbleCurrentTrack() {
		// Sends a scrobble for the current item when scrobbling is enabled, the item is not a
		// preview, and enough of it has played. Throws if no current item exists.
		ensureServiceThread();

		SDIPlayableItem item = getCurrentItem();

		if (item == null) {
			throw new IllegalStateException("current track item null");
		}

		final SDIRuntimeConfig runtimeConfig = SDIApplication.getRuntimeConfig();

		final int position;
		final int duration;

		if (!runtimeConfig.isLastfmEnabled()) {
			return false;
		}

		if (item instanceof SDIPreviewPlayableItem) {
			return false;
		}

		duration = mediaPlayer.getDuration();

		// Scrobble rules:
		//  Track must be at least 30 seconds long
		//  Track scrobbles if played for more than 4 minutes or at least half the track
		if (duration == -1 || duration < 30000) {
			return false;
		}

		position = mediaPlayer.getCurrentPosition();
		// Whole seconds played, with integer division: 239999 ms gives 239.
		final int hasPlayed = position / 1000;
		final float percentComplete = (float) position / (float) duration;

		// A 10-minute track at 250000 ms scrobbles after 250 s, though only 41.7% played; a
		// 3-minute track scrobbles at 90000 ms, exactly half.
		if (!(hasPlayed > 240 || !(percentComplete < 0.5f))) {
			return false;
		}

		final SDIScrobble mScrobble = new SDIScrobble();
		mScrobble.setTitle(item.getTitle());
		mScrobble.setArtistName(item.getArtistName());
		mScrobble.setDuration(duration / 1000);
		mScrobble.setAlbumName(item.getReleaseTitle());
		mScrobble.setTrackId(item.P());
		// The timestamp is in seconds since the epoch.
		mScrobble.setPlayTimestamp(new Date().getTime() / 1000L);
		SendLastFmScrobblesIntentService.startSendScrobble(getApplicationContext(), mScrobble);

		return true;
	}

	private AudioFocus requestAudioFocus() {
		ensureServiceThread();

		// Focus that is already held is returned without asking the helper again.
		if (audioFocus == AudioFocus.c) {
			return audioFocus;
		}

		// If the request is refused, the previous value stays, so a ducked b is still returned and
		// a caller can go ahead at reduced volume.
		if (audioFocusHelper.requestFocus()) {
			audioFocus = AudioFocus.c;
		}

		return audioFocus;
	}

	private AudioFocus abandonAudioFocus() {
		ensureServiceThread();

		if (audioFocus == AudioFocus.a) {
			return audioFocus;
		}

		// If the helper refuses, the state stays as it was.
		if (audioFocusHelper.abandonFocus()) {
			audioFocus = AudioFocus.a;
		}

		return audioFocus;
	}

	private void reloadQueue() {
		synchronized (this) {
			ensureCorrectThread();

			cancelReloadQueue();

			// Reading the file happens on its own thread; the restore runs on the service
			// handler's looper.
			reloadQueueTask = new ReloadQueueAsyncTask(this, this.getHandler().getLooper());
			reloadQueueTask.execute();
		}
	}

	private void cancelReloadQueue() {
		synchronized (this) {
			ensureCorrectThread();

			if (reloadQueueTask != null) {
				// Cancelling only sets a flag, so the read may still finish, but its posted
				// restore then does nothing.
				reloadQueueTask.cancel(true);
			}

			reloadQueueTask = null;
		}
	}

	private void saveQueue() {
		ensureCorrectThread();

		// SaveQueueRunnable copies the queue, position, last position and shuffle flag now, on the
		// calling thread; only the file write runs on the executor.
		executor.execute(new SaveQueueRunnable(this));
	}

	/**
	 * Method to return true if the play queue only contains playable items that are one-shot
	 *
	 * @return true if the play queue is not empty and only contains {@link uk.co.braratra.android.library.ui.helper.SDIOneShotPlayableItem}
	 */
	private boolean isOneShotQueue() {
		ensureServiceThread();

		if (playQueue.size() == 0) {
			return false;
		}

		for (int i=0 ; i < playQueue.size(); ++i) {
			final SDIPlayableItem item = playQueue.get(i);
			if (!(item instanceof SDIOneShotPlayableItem)) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Method to retrieve the item at the current queue position plus a count
	 * Shuffle is taken into account
	 *
	 * @param offset the offset from the queue position
	 * @param wrap   true if the count should wrap when off the end of the queue
	 * @return {@link SDIPlayableItem}
	 */
	private SDIPlayableItem getOffsetItem(int offset, boolean wrap) {
		// Returns the item offset steps after the current one, wrapping when asked. An empty queue
		// or an offset below 1 throws.
		ensureServiceThread();

		final int length = playQueue.size();
		if (length == 0) {
			throw new IllegalArgumentException("invalid play queue size: " + playQueue.size());
		}

		if (offset <= 0) {
			throw new IllegalArgumentException("invalid count: " + offset);
		}

		// The step is taken in shuffled order when shuffle is on.
		final int current = shuffleEnabled ? shuffleQueue.getShuffledPosition() : queuePosition;
		int position = current + offset;
		// In a queue of 5 at position 3, offset 4 gives 7 % 5 = 2 when wrapping; without wrapping,
		// 7 is out of range and the call throws.
		position = wrap ? position % playQueue.size() : position;

		if (position >= playQueue.size()) {
			throw new IllegalArgumentException("invalid count: " + offset + " " + current + " " + shuffleEnabled + " " + playQueue.size());
		}

		if (shuffleEnabled) {
			return shuffleQueue.getItem(position, playQueue);
		}

		return playQueue.get(position);
	}

	private SDIPlayableItem getCachedItem(long trackId) {
		ensureCorrectThread();

		synchronized (cacheLock) {
			return playableItemCache.get(trackId);
		}
	}

	private void cacheItems(Collection<? extends SDIPlayableItem> tracks) {
		ensureCorrectThread();

		// The lock is held across the loop; cacheItem takes it again, which Java monitors allow on
		// the same thread.
		synchronized (cacheLock) {
			for (final SDIPlayableItem track : tracks) {
				cacheItem(track);
			}
		}
	}

	@Deprecated
	public static void updatePlayerNotification(Context context) {
		final Class<? extends SDIPlayerService> cls = SDIApplication.getPlayerServiceLauncher().getServiceClass();
		updatePlayerNotification(context, cls);
	}

	/**
	 * Method to cycle the repeat track options
	 *
	 * @param context a context to use to create an intent
	 */
	protected static void toggleRepeat(Context context, Class<? extends SDIPlayerService> cls) {
		// Each intent moves repeat mode one step through cycleRepeatMode.
		if (context == null) {
			throw new IllegalArgumentException();
		}

		final Intent intent = SDIPlayerService.createIntent(context, cls, ToggleRepeatAction);
		context.startService(intent);
	}

	/**
	 * Method to start the player
	 *
	 * @param context               the context
	 * @param goNextOnPlaybackError a flag indicating whether to try the next track if unable to play the current track
	 */
	@Deprecated protected static void startPlayer(Context context, Class<? extends SDIPlayerService> cls, boolean goNextOnPlaybackError) {
		// StartPlayerAction reaches startPlayback, with the go-next flag taken from this extra.
		if (context == null) {
			throw new IllegalArgumentException();
		}

		final Intent intent = SDIPlayerService.createIntent(context, cls, StartPlayerAction);
		intent.putExtra(ExtendedDataBooleanGoNextOnPlaybackError, goNextOnPlaybackError);
		context.startService(intent);
	}

	/**
	 * Under the threshold the previous item is chosen; otherwise the current one restarts.
	 */
	protected static void goPreviousOrRestartTrack(Context context, Class<? extends SDIPlayerService> cls, boolean cycle, boolean play) {
		if (context == null) {
			throw new IllegalArgumentException();
		}

		final Intent intent = SDIPlayerService.createIntent(context, cls, GoPreviousOrRestartTrackAction);
		intent.putExtra(ExtendedDataBooleanPlay, play);
		intent.putExtra(ExtendedDataBooleanCycle, cycle);

		context.startService(intent);
	}

	/**
	 * Removal is by track id, so positions that shift meanwhile do not matter.
	 */
	protected static void removeTrackIdsFromQueue(Context context, Class<? extends SDIPlayerService> cls, long[] trackIds) {
		if ((context == null) || (trackIds == null)) {
			throw new IllegalArgumentException();
		}

		final Intent intent = SDIPlayerService.createIntent(context, cls, RemoveTracksFromQueueAction);
		intent.putExtra(ExtendedDataLongTrackIds, JSAArrayUtil.copyLongArray(trackIds, trackIds.length));
		context.startService(intent);
	}

	private void appendQueueItem(SQLiteDatabase db, long trackId) {
		ensureServiceThread();

		final SDIPlayQueueItem item = SDIPlayerService.createPlayQueueItem(db, trackId);

		// Ids with no complete database row are skipped without notice.
		if (item == null) {
			return;
		}

		appendItem(item);
	}

	/**
	 * @param tracks list of {@link SDIPlayableItem}
	 */
	private void appendItems(List<? extends SDIPlayableItem> tracks) {
		ensureServiceThread();

		if (tracks != null) {
			for (final SDIPlayableItem track : tracks) {
				appendItem(track);
			}
		}
	}

	private void saveRemoteMediaPlayerType(@NonNull RemoteMediaPlayerType remoteMediaPlayerType) {
		final SharedPreferences.Editor editor = mSharedPreferences.edit();
		// apply() writes asynchronously; completeDeferredCreate reads the value back on a later
		// start.
		editor.putString(RestoreRemoteMediaPlayerTypePreference, JSAStringUtil.nameOf(remoteMediaPlayerType));
		editor.apply();
	}

	/**
	 * Reports how long the prepare took, as a stream load or as a downloaded-file load, for server
	 * items only.
	 */
	private void logPlaybackAnalytics(OnPreparedData preparedData) {
		ensureServiceThread();

		if (preparedData == null) {
			throw new IllegalArgumentException();
		}

		final SDIPlayableItem item = preparedData.getItem();

		if (!(item instanceof SDIServerPlayQueueItem)) {
			return;
		}

		final SDIServerPlayQueueItem serverItem = (SDIServerPlayQueueItem) item;
		// The end time is taken now, when the player leaves its preparing state.
		final long end = System.currentTimeMillis();
		final Streamable streamable =
				JSAArrayUtil.findInCollection(SDIStreamService.getInstance().getActiveStreamables(), new JSAArrayUtil.FindFunction<Streamable>() {
					@Override
					public boolean matches(@NonNull Streamable candidate) {
						if (!(candidate instanceof CacheTrackStreamable)) {
							return false;
						}

						return ((CacheTrackStreamable) candidate).getTrackId() == serverItem.P();
					}
				});

		// getStartTimeMs comes from the OnPreparedData.
		final long prepareDuration = end - preparedData.getStartTimeMs();
		final boolean mobile = SDIApplication.getDeviceState().isMetered();
		// Only a streamable that reports isFromNetwork counts as a stream. No streamable, or a
		// local one, counts as cached.
		final boolean fromNetwork = streamable != null && streamable.isFromNetwork();
		final boolean cached = !fromNetwork;

		// A negative span, such as one caused by a clock change, is not reported.
		if (prepareDuration < 0) {
			return;
		}

		// The format id is -1 whenever no cache track or derived format is found.
		if (!cached) {
			final SDIDbeCacheTrack cachedTrack = streamable instanceof CacheTrackStreamable ? ((CacheTrackStreamable) streamable).getCacheTrack() : null;
			final SDIFormat cachedFormat = cachedTrack != null ? cachedTrack.getDerivedFormat() : null;
			final long formatId = cachedFormat != null ? cachedFormat.getSdiId() : -1L;

			SDIAnalyticsUtil.streamTrackLoadTime(prepareDuration, item, mobile, formatId);
		} else {
			final SQLiteDatabase db = SDIApplication.getDbHelper().getWritableDatabase();
			final long trackId = preparedData.getItem().P();
			final SDITrack.TaggedTrack track = trackId != -1 ? SDITrack.getTaggedTrackById(db, trackId) : null;
			final SDIDbeCacheTrack cachedTrack = track != null ? SDIMediaServer.getCacheTrackForPlayback(this, db, track, mobile) : null;
			final SDIFormat cachedFormat = cachedTrack != null ? cachedTrack.getDerivedFormat() : null;
			final long formatId = cachedFormat != null ? cachedFormat.getSdiId() : -1L;

			SDIAnalyticsUtil.downloadedTrackLoadTime(prepareDuration, item, formatId);
		}
	}

	private void selectItem(SDIPlayableItem item) {
		ensureServiceThread();
		playItem(item, false, false);
	}

	/**
	 * Close to the start of a track this moves to the previous item; later in the track it
	 * restarts the current one.
	 */
	private void rewindOrSkipPrevious(boolean cycle, boolean play) {
		ensureServiceThread();

		final int position = mediaPlayer.getCurrentPosition();

		// Positions are in ms, compared against restartThresholdMs, which is 4000.
		if (position < restartThresholdMs) {
			playPreviousItem(cycle, play);
		} else {
			restartPlayer(false);
		}
	}

	/**
	 * The item at the current queue position plus an offset
	 * The offset can be negative in which case it is in the reverse direction
	 * Shuffle is taken into account
	 *
	 * @param offset the requested queue offset
	 * @return {@link SDIPlayableItem}
	 */
	private SDIPlayableItem peekOffsetItem(int offset) {
		// Unlike getOffsetItem, negative offsets are allowed and nothing wraps; anything outside
		// the queue throws.
		ensureServiceThread();

		int queuePos = shuffleEnabled ? shuffleQueue.getShuffledPosition() : queuePosition;
		int position = queuePos + offset;

		// At position 3 in a queue of 4, offset -3 gives index 0, while offset 1 gives 4 and
		// throws.
		if ((position < 0) || (position >= playQueue.size())) {
			throw new IllegalArgumentException("invalid offset: " + offset + " " + queuePos + " " + shuffleEnabled + " " + playQueue.size());
		}

		if (shuffleEnabled) {
			return shuffleQueue.getItem(position, playQueue);
		}

		return playQueue.get(position);
	}

	/**
	 * Method to set the current queue position
	 * Shuffle is taken into account
	 *
	 * @param offset the offset from the queue position
	 */
	private void setOffsetPosition(int offset, boolean wrap) {
		// Moves the current position forward by offset, wrapping when asked, with the same bounds
		// as getOffsetItem.
		ensureServiceThread();

		final int length = playQueue.size();
		if (length == 0) {
			throw new IllegalArgumentException("invalid play queue size: " + playQueue.size());
		}

		if (offset <= 0) {
			throw new IllegalArgumentException("invalid count: " + offset);
		}

		int position = shuffleEnabled ? shuffleQueue.getShuffledPosition() : queuePosition;
		int new_position = position + offset;

		// At position 3 of 4 with offset 2 and wrap, this gives 5 % 4 = 1.
		new_position = wrap ? new_position % playQueue.size() : new_position;

		if (new_position >= playQueue.size()) {
			throw new IllegalArgumentException("invalid count: " + offset + " " + position + " " + shuffleEnabled + " " + playQueue.size());
		}

		// In shuffle mode the result is a shuffled position, which setShuffledPosition maps back
		// to a real queuePosition.
		if (shuffleEnabled) {
			setShuffledPosition(new_position);
		} else {
			setQueuePosition(new_position);
		}
	}

	@Deprecated
	public static void startPlayerService(Context context) {
		final Class<? extends SDIPlayerService> cls = SDIApplication.getPlayerServiceLauncher().getServiceClass();
		startPlayerService(context, cls);
	}

	/**
	 * Method to reset the play queue and stop playback.
	 *
	 * @param context a context to use to create an intent
	 */
	protected static void clearPlayQueue(Context context, Class<? extends SDIPlayerService> cls) {
		// The service stops playback, releases focus and saves the empty queue.
		if (context == null) {
			throw new IllegalArgumentException();
		}

		context.startService(SDIPlayerService.createIntent(context, cls, ClearPlayQueueAction));
	}

	private static void checkNoNullEntries(List<?> tracks) {
		if (tracks == null) {
			throw new IllegalStateException("list is null");
		}

		final Object firstNull = JSAArrayUtil.findInCollection(tracks, new JSAArrayUtil.FindFunction<Object>() {
			@Override public boolean matches(Object item) { return item == null; }
		});

		if (firstNull != null) {
			throw new IllegalStateException("list contains null entry: " + tracks);
		}
	}

	/**
	 * Caches an item under its P() value, skipping -1 and items without a cover or artist image
	 * URL.
	 */
	private void cacheItem(SDIPlayableItem item) {
		ensureCorrectThread();

		final long trackId = item.P();

		if (trackId == -1) {
			return;
		}

		// Items where both getCoverUrl() and getArtistImageUrl() are null are not cached.
		if (null == item.getCoverUrl() && null == item.getArtistImageUrl()) {
			return;
		}

		synchronized (cacheLock) {
			playableItemCache.put(trackId, item);
		}
	}

	/**
	 * Method to clear the queue
	 *
	 * @param stop true if the player needs to be stopped
	 * @param save a flag indicating whether to save the queue
	 */
	private void clearQueue(boolean stop, boolean save) {
		// Empties the queue and resets position, repeat and shuffle. stop also releases media
		// controls and focus; save writes the empty queue.
		ensureServiceThread();

		// Cancelled first, so a pending restore cannot refill the queue once it is cleared.
		cancelReloadQueue();

		playQueue.clear();

		shuffleQueue.clear();

		// Both prepared slots are released before the position resets, so the player keeps no item
		// from the old queue.
		mediaPlayer.releaseCurrent();
		mediaPlayer.releaseNext();

		// -1 means no current item; getCurrentItem returns null from now on.
		setQueuePosition(-1);
		// With notify set, this also writes the mode and re-prepares the next item, which finds
		// nothing in the empty queue.
		setRepeatMode(RepeatMode.a);
		// Runs after shuffleQueue.clear; it turns the flag off and writes the shuffle and queue
		// state.
		disableShuffle();

		// Read from the player after the release, so the model shows whatever the emptied player
		// reports.
		updateDurationFromPlayer();
		writeBufferPercent(0);
		updatePositionFromPlayer();

		notifyQueueChanged();
		writeQueueSize();

		clearItemCache();

		// Without stop, as when createQueue clears before refilling, media controls and focus are
		// kept.
		if (stop) {
			unregisterMediaControls(false);
		}

		if (stop) {
			abandonAudioFocus();
		}

		// insertTracks and createQueue pass false, because they save once the new queue is in
		// place.
		if (save) {
			saveQueue();
		}
	}

	protected static void updatePlayerNotification(Context context, Class<? extends SDIPlayerService> cls) {
		context.startService(new Intent(SDIPlayerService.createIntent(context, cls, UpdatePlayerNotificationAction)));
	}

	protected static void startPlayerService(Context context, Class<? extends SDIPlayerService> cls) {
		context.startService(new Intent(context, cls));
	}

	private void writeDuration(int durationPmsec) {
		ensureServiceThread();

		getStateWriter().writeDuration(durationPmsec);
	}

	private void removeItemFromCache(SDIPlayableItem item) {
		ensureCorrectThread();
		removeCachedItem(item.P());
	}

	/**
	 * Method to retrieve an item from the play queue at a specific offset,
	 * wrapping round the queue when repeating all
	 *
	 * @param offset the offset from the queue position
	 * @return {@link SDIPlayableItem}
	 */
	private SDIPlayableItem getWrappedOffsetItem(int offset) {
		// Wraps exactly when repeat mode is b, as findPlayableOffset does when called through
		// getNextIndex.
		return getOffsetItem(offset, isRepeatAll());
	}

	/**
	 * Method to advance through the queue by an offset
	 *
	 * @param offset the offset to advance
	 */
	private void advanceByOffset(int offset) {
		// Same wrapping rule as getWrappedOffsetItem, so an offset from getNextIndex moves to the
		// same item it looked at.
		setOffsetPosition(offset, isRepeatAll());
	}

	/**
	 * Method to play current track
	 *
	 * @param goNextOnPlaybackError a flag indicating whether to try the next track if unable to play the current track
	 */
	protected void playCurrentFromStart(final boolean goNextOnPlaybackError) {
		playFromPosition(0, goNextOnPlaybackError);
	}

	/**
	 * False means the player has no prepared data for that slot; callers then ignore the event.
	 */
	protected boolean hasPreparedData(final boolean currentQueueItem) {
		ensureServiceThread();

		final OnPreparedData data = currentQueueItem ? mediaPlayer.getCurrentData() : mediaPlayer.getNextData();

		if (data == null) {
			JSALogUtil.warning("on prepared data not available: " + currentQueueItem);
		}

		return data != null;
	}

	/**
	 * Method to retrieve the next track
	 * Shuffle is taken into account
	 *
	 * @return the next {@link SDIPlayableItem} or null if the queue is empty
	 */
	private SDIPlayableItem getNextQueueItem(boolean wrap) {
		// Feeds writeQueueState. If no other playable item is found while wrapping, the current
		// index is kept.
		ensureServiceThread();

		if (playQueue.size() == 0) {
			return null;
		}

		Integer nextIndex = shuffleEnabled ? shuffleQueue.getShuffledPosition() : queuePosition;
		final Integer candidateIndex = findNextIndex(wrap);

		// A null candidate is kept only when not wrapping; when wrapping, the current index
		// remains.
		if ((candidateIndex != null) || !wrap) {
			nextIndex = candidateIndex;
		}

		if (shuffleEnabled) {
			return shuffleQueue.getItem(nextIndex, playQueue);
		}

		return playQueue.get(nextIndex);
	}

	private void writeBufferPercent(int percent) {
		ensureServiceThread();
		getStateWriter().writeBufferPercent(percent);
	}

	/**
	 * Method to retrieve the previous track
	 * Shuffle is taken into account
	 *
	 * @return the previous {@link SDIPlayableItem} or null if the queue is empty
	 */
	private SDIPlayableItem getPreviousQueueItem(boolean wrap) {
		// Mirror of getNextQueueItem, searching backwards.
		ensureServiceThread();

		if (playQueue.size() == 0) {
			return null;
		}

		Integer previousIndex = shuffleEnabled ? shuffleQueue.getShuffledPosition() : queuePosition;
		Integer candidateIndex = findPreviousIndex(wrap);

		if ((candidateIndex != null) || !wrap) {
			previousIndex = candidateIndex;
		}

		if (shuffleEnabled) {
			return shuffleQueue.getItem(previousIndex, playQueue);
		}

		return playQueue.get(previousIndex);
	}

	/**
	 * Handle the intent to start the player
	 *
	 * @param intent an intent
	 */
	protected void handleStartPlayer(Intent intent) {
		ensureServiceThread();

		startPlayback(intent.getBooleanExtra(ExtendedDataBooleanGoNextOnPlaybackError, false));
	}

	/**
	 * Returns an absolute index, a shuffled one when shuffle is on, for the next item that canPlay
	 * accepts, or null.
	 */
	@Nullable
	private Integer findNextIndex(boolean wrap) {
		final int position = shuffleEnabled ? shuffleQueue.getShuffledPosition() : queuePosition;

		// At the last index without wrap there is nothing after the current item.
		if ((position == (playQueue.size() - 1)) && !wrap) {
			return null;
		}

		final int size = playQueue.size();
		final boolean haveConnection = SDIApplication.getDeviceState().isNetworkConnected();
		final boolean meteredConnection = SDIApplication.getDeviceState().isMetered();
		final SDIStorageFolderStatePortal storageFolderState = getStorageFolderState();

		// Starts one after the current position. In a queue of 4 at position 1 with wrap, the
		// candidates are 2, 3 and 0, and the search stops on returning to 1.
		int p = (position + 1) % size;
		boolean done = false;

		while (!done) {
			final SDIPlayableItem candidate = playQueue.get(p);
			final boolean allowCache = true;

			if (candidate.canPlay(haveConnection, meteredConnection, storageFolderState, allowCache)) {
				return p;
			}

			// A single-item queue checks its own item once, since p lands back on position after
			// one step.
			if (wrap) {
				p = (p + 1) % playQueue.size();
				done = p == position;
			} else {
				p++;
				done = p == playQueue.size();
			}
		}

		return null;
	}

	/**
	 * Method to set the current queue position for the current play mode
	 *
	 * @param position the position
	 */
	private void selectIndex(int position) {
		ensureServiceThread();
		playItemAtPosition(position, false, false);
	}

	/**
	 * Handle the intent to pause the player from the external service call
	 *
	 * @param intent an intent
	 */
	protected void handleExternalPausePlayer(Intent intent) {
		ensureServiceThread();

		pauseMediaPlayer();
	}

	/**
	 * Backward counterpart of findNextIndex; it returns an index, or null when no playable earlier
	 * item exists.
	 */
	@Nullable
	private Integer findPreviousIndex(boolean wrap) {
		final int position = shuffleEnabled ? shuffleQueue.getShuffledPosition() : queuePosition;

		// At index 0 without wrap there is no earlier item.
		if ((position == 0) && !wrap) {
			return null;
		}

		int p = JSAMathUtil.wrapIndex(position - 1, playQueue.size());
		boolean done = false;

		final boolean haveConnection = SDIApplication.getDeviceState().isNetworkConnected();
		final boolean meteredConnection = SDIApplication.getDeviceState().isMetered();
		final SDIStorageFolderStatePortal storageFolderState = getStorageFolderState();

		while (!done) {
			final SDIPlayableItem candidate = playQueue.get(p);
			boolean allowCache = true;

			if (candidate.canPlay(haveConnection, meteredConnection, storageFolderState, allowCache)) {
				return p;
			}

			// Without wrap the search stops below 0; with wrap it stops on coming back to the
			// start position.
			if (wrap) {
				p = JSAMathUtil.wrapIndex(p - 1, playQueue.size());
				done = p == position;
			} else {
				p -= 1;
				done = p < 0;
			}
		}

		return null;
	}

	/**
	 * Method to seek to a specific position in the current track
	 *
	 * @param positionPmsec the position
	 * @return true if successful
	 */
	private boolean seekToPosition(int positionPmsec) {
		// Clamps the target into 0..duration before seeking. With a 180000 ms track, -500 becomes
		// 0 and 200000 becomes 180000.
		ensureServiceThread();
		final int duration = mediaPlayer.getDuration();

		if (duration == -1) {
			return false;
		}

		final int position;

		if (positionPmsec < 0) {
			position = 0;
		} else if (positionPmsec > duration) {
			position = duration;
		} else {
			position = positionPmsec;
		}

		return this.mediaPlayer.seekTo(position);
	}

	private void showToastResource(int resourceId) {
		showToast(getString(resourceId), Toast.LENGTH_SHORT);
	}

	/**
	 * Method to restart the current track
	 *
	 * @param goNextOnPlaybackError a flag indicating whether to try the next track if unable to play the current track
	 */
	private void restartPlayer(boolean goNextOnPlaybackError) {
		// Restarts the current item from zero. An idle, preparing or failed player is started
		// through startPlayback instead of seeking.
		ensureServiceThread();

		final SDIRemoteMediaPlayer.State playerState = this.mediaPlayer.getState();

		if (playerState.isIdle() || playerState.isPreparing() || playerState.isFailed()) {
			JSALogUtil.warning("player requested to restart in unusual state: " + playerState);
			startPlayback(goNextOnPlaybackError);
		} else {
			// After a successful seek to 0, playback resumes whatever state it was in.
			if (seekToPosition(0)) {
				resumePlayback();
				return;
			}

			// If the seek fails, playback is still resumed from wherever the player is.
			if (!resumePlayback()) {
				JSALogUtil.warning("could not restart player");
			}
		}
	}

	/**
	 * @return offset of next playable item, or -1
	 */
	protected int getNextIndex() {
		// Returns an offset from the current position, as findPlayableOffset does, or -1. Callers
		// pass it to advanceByOffset or getWrappedOffsetItem.
		return findPlayableOffset(isRepeatAll());
	}

	/**
	 * Handle the intent to toggle start/pause the player
	 *
	 * @param intent an intent
	 */
	protected void handleToggleStartPausePlayer(Intent intent) {
		// Pauses when playback is active and the player can pause; every other case goes through
		// startPlayback.
		ensureServiceThread();

		boolean goNextOnPlaybackError = intent.getBooleanExtra(ExtendedDataBooleanGoNextOnPlaybackError, false);

		// Pausing also needs mediaPlayer.canPause(). Otherwise the toggle starts playback.
		if (isActivelyPlaying() && this.mediaPlayer.canPause()) {
			pauseMediaPlayer();
		} else {
			startPlayback(goNextOnPlaybackError);
		}
	}

	protected StateWriter getStateWriter() {
		// Either thread may read the writer; it is assigned once, in the constructor.
		ensureCorrectThread();
		return stateWriter;
	}

	/**
	 * Method to add tracks to the play queue
	 *
	 * @param intent an intent
	 */
	@SuppressWarnings("unchecked")
	private void handleAddTracksToQueue(Intent intent) {
		// Appends items to the existing queue; an id array, when present, wins over an item list.
		ensureServiceThread();
		final long[] trackIds = (long[]) intent.getSerializableExtra(ExtendedDataLongTrackIds);
		final List<SDIPlayableItem> tracks = (List<SDIPlayableItem>) intent.getSerializableExtra(ExtendedDataBytePlayQueueTracks);

		final SQLiteDatabase db = SDIApplication.getDbHelper().getReadableDatabase();

		// Database ids are turned into items here, one append per id.
		if (trackIds != null) {
			addTrackIdsFromDb(db, trackIds);
			return;
		}

		appendItems(tracks);
	}

	private void setShuffleEnabled(boolean shuffleEnabled) {
		ensureServiceThread();

		if (shuffleEnabled) { enableShuffle(); } else { disableShuffle(); }
	}

	protected void pauseMediaPlayer() {
		ensureServiceThread();

		mediaPlayer.pause();
	}

	/**
	 * Method to remove tracks from the play queue
	 *
	 * @param intent an intent
	 */
	private void handleRemoveTracksFromQueue(Intent intent) {
		ensureServiceThread();
		final long[] trackIds = (long[]) intent.getSerializableExtra(ExtendedDataLongTrackIds);
		removeTracksById(trackIds);
	}

	/**
	 * Method to remove the player from the media button and remote control receivers
	 */
	private void unregisterMediaControls(boolean clearRemoteControlClient) {
		// true also blanks the lock-screen metadata, which clearQueue does not ask for.
		ensureCorrectThread();

		if (SDIMediaButtonHelper.isSupported()) {
			// unregister media button listener
			SDIMediaButtonHelper.unregisterMediaButtonEventReceiver(audioManager, mediaButtonReceiver);
		}

		// The client is always unregistered, with no support check, unlike the media button
		// receiver.
		SDIRemoteControlHelper.unregisterRemoteControlClient(audioManager, remoteControlClient);

		if (clearRemoteControlClient) {
			JSAThreadUtil.post(new Runnable() {
				@Override public void run() {
					remoteControlClient.editMetadata(true).apply();
				}
			});
		}

	}

	@SuppressWarnings("unchecked")
	private void handleCreateQueueWithTracks(Intent intent) {
		ensureServiceThread();

		final long[] trackIds = (long[]) intent.getSerializableExtra(ExtendedDataLongTrackIds);

		final List<SDIPlayableItem> tracks = (List<SDIPlayableItem>) intent.getSerializableExtra(ExtendedDataBytePlayQueueTracks);
		final QueueParams queueParams = (QueueParams) intent.getSerializableExtra(ExtendedDataByteQueueParams);
		final SQLiteDatabase db = SDIApplication.getDbHelper().getReadableDatabase();

		if (trackIds != null) {
			createQueueFromIds(db, trackIds, queueParams);
			return;
		}

		createQueue(tracks, queueParams);
	}

	/**
	 * Method to prepare next
	 */
	protected void prepareNextTrack() {
		// Failures are only logged, so the callers here never see an exception from preparing the
		// next item.
		try {
			prepareNextTrackBundle();
		} catch (Exception error) {
			JSALogUtil.logError("error preparing next track", error);
		}
	}

	/**
	 * Method to update the player notification
	 */
	@SuppressLint("NewApi")
	protected void updateNotification() {
		// Shows, refreshes or cancels the player notification from the current item and player
		// state, and promotes the service to the foreground while it shows.
		ensureServiceThread();

		final boolean mediaRouteOnly = SDIApplication.getInstance().isPlayerEnabled();
		final SDIPlayableItem track = getCurrentItem();
		final boolean lollipop = JSADeviceUtil.isLollipopOrLater();
		final SDIRemoteMediaPlayer.State playerState = mediaPlayer.getState();

		// Cancels when no item is current, when the isPlayerEnabled check rejects this player
		// class, or when nothing plays and no notification is shown yet. A notification therefore
		// first appears only while playing.
		if (track == null || mediaRouteOnly && !(mediaPlayer instanceof SDIChromecastMediaPlayer) || !playerState.isPlaying() && notificationState.equals(NotificationState.a)) {
			cancelNotification();
			return;
		}

		final RemoteViews remoteView;
		RemoteViews bigViews = null;

		// The compact view is always built; the big view only on Lollipop and later.
		remoteView = SDIAppNotificationUtil.buildContentView(this, track, playerState, mVideoCastManager);

		if (lollipop) {
			bigViews = SDIAppNotificationUtil.buildBigContentView(this, track, playerState, mVideoCastManager);
		}

		final int coverWidth = notificationCoverSize;
		final int coverHeight = notificationCoverSize;
		// A null URL clears the cover, so the notification falls back to what the package shows
		// without an image.
		final String url = SDIVolleyImageLoaderUtil.getImageUrl(track, coverWidth, coverHeight);

		if (url == null) {
			imagePackage.clear();
		} else {

			this.imagePackage.setImageUrl(
					url,
					SDIApplication.getImageLoader(),
					new ImageLoader.ImageListener() {
						@Override
						public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
							// Only a later network result triggers another notification pass,
							// posted to the service thread.
							if (isImmediate) {
								return;
							}

							runOnServiceThread(new Runnable() {
								@Override
								public void run() {
									updateNotification();
								}
							});
						}

						@Override
						public void onErrorResponse(VolleyError error) {
						}
					}
					, coverWidth
					, coverHeight
			);

		}

		// Read after setImageUrl, so a cached cover shows at once; otherwise the package's current
		// bitmap is used.
		final Bitmap cover = imagePackage.getBitmap();

		remoteView.setImageViewBitmap(R.id.cover_imageview, cover);

		if (bigViews != null) {
			bigViews.setImageViewBitmap(R.id.cover_imageview, cover);
		}

		final NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
		final int notificationIcon = JSAResourceUtil.resolveAttribute(this, R.attr.sdi_application_player_notification_icon).resourceId;
		final Intent applicationIntent = new Intent(this, SDIApplication.getInstance().getLauncherActivityClass());

		// The launcher activity receives this action, so tapping the notification opens the player
		// screen.
		applicationIntent.setAction("uk.co.braratra.android.intent.action.VIEW_PLAYER");

		final PendingIntent builderContentIntent = PendingIntent.getActivity(this, 0, applicationIntent, PendingIntent.FLAG_IMMUTABLE);

		builder.setContentIntent(builderContentIntent);
		builder.setContent(remoteView);
		builder.setContentTitle(track.getMediaTitle());
		builder.setContentText(track.getMediaArtist());
		builder.setSmallIcon(notificationIcon);
		builder.setPriority(NotificationCompat.PRIORITY_MAX);
		builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

		final Notification notification = builder.build();

		if (bigViews != null) {
			notification.bigContentView = bigViews;
		}

		// Set before the foreground check below, so that check always sees b here.
		notificationState = NotificationState.b;

		// From Lollipop on, media notifications may be dismissed while paused: the notification is
		// not marked ongoing, and the foreground state is dropped below while not playing.
		if (JSADeviceUtil.isLollipopOrLater()) {
			notification.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
		} else {
			notification.flags |= Notification.FLAG_ONLY_ALERT_ONCE | Notification.FLAG_ONGOING_EVENT;
		}

		// ID 1 is the same one cancelNotification removes.
		startForeground(1, notification);

		// while not playing, keep the notification but drop the foreground state
		if (JSADeviceUtil.isLollipopOrLater() && !isActivelyPlaying() && notificationState.equals(NotificationState.b)) {
			stopForeground(false);
		}
	}

	@Override
	public void onAction(final String action, final Intent data) {
		// Every registered broadcast leads to the same re-prepare of the next item; the action and
		// data are not inspected.
		runOnServiceThread(new Runnable() {
			@Override public void run() { requestPrepareNext(); }
		});
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Handles one control intent per call on the service thread; the first call also finishes
		// the deferred setup.
		ensureServiceThread();

		// Setup is deferred to here because it calls methods that assert the service thread.
		if (!deferredCreateDone) {
			completeDeferredCreate();
		}

		// Unknown or null actions match nothing, but the idle countdown below still restarts.
		final String action = intent.getAction();

		if (JSAObjectUtil.areEqual(action, ExternalStartPlayerAction)) {
			handleExternalStartPlayer(intent);
		} else if (JSAObjectUtil.areEqual(action, ExternalStopPlayerAction)) {
			handleExternalStopPlayer(intent);
		} else if (JSAObjectUtil.areEqual(action, ExternalPausePlayerAction)) {
			handleExternalPausePlayer(intent);
		} else if (JSAObjectUtil.areEqual(action, ExternalTogglePlayPauseAction)) {
			handleExternalTogglePlayPause(intent);
		} else if (JSAObjectUtil.areEqual(action, ExternalGoPreviousOrRestartAction)) {
			handleExternalGoPreviousOrRestart(intent);
		} else if (JSAObjectUtil.areEqual(action, ExternalGoNextAction)) {
			handleExternalGoNextTrack(intent);
		} else if (JSAObjectUtil.areEqual(action, ExternalClearPlayQueueAction)) {
			handleExternalClearPlayQueue(intent);
		} else if (JSAObjectUtil.areEqual(action, PlayOneShotTrackAction)) {
			handlePlayOneShotTrack(intent);
		} else if (JSAObjectUtil.areEqual(action, CreateQueueWithTracksAction)) {
			handleCreateQueueWithTracks(intent);
		} else if (JSAObjectUtil.areEqual(action, AddTracksToQueueAction)) {
			handleAddTracksToQueue(intent);
		} else if (JSAObjectUtil.areEqual(action, RemoveTracksFromQueueAction)) {
			handleRemoveTracksFromQueue(intent);
		} else if (JSAObjectUtil.areEqual(action, GoPreviousTrackAction)) {
			handleGoPreviousTrack(intent);
		} else if (JSAObjectUtil.areEqual(action, GoPreviousOrRestartTrackAction)) {
			handleGoPreviousOrRestartTrack(intent);
		} else if (JSAObjectUtil.areEqual(action, GoNextTrackAction)) {
			handleGoNextTrack(intent);
		} else if (JSAObjectUtil.areEqual(action, TogglePlayPausePlayerAction)) {
			handleToggleStartPausePlayer(intent);
		} else if (JSAObjectUtil.areEqual(action, StartPlayerAction)) {
			handleStartPlayer(intent);
		} else if (JSAObjectUtil.areEqual(action, RestartPlayerAction)) {
			handleRestartPlayer(intent);
		} else if (JSAObjectUtil.areEqual(action, ToggleShuffleAction)) {
			handleToggleShuffle(intent);
		} else if (JSAObjectUtil.areEqual(action, ToggleRepeatAction)) {
			handleToggleRepeat(intent);
		} else if (JSAObjectUtil.areEqual(action, SetCurrentTrackAction)) {
			handleSetCurrentTrack(intent);
		} else if (JSAObjectUtil.areEqual(action, SetCurrentPositionPercentAction)) {
			handleSetCurrentPositionPercent(intent);
		} else if (JSAObjectUtil.areEqual(action, SetCurrentTrackAtQueuePositionAction)) {
			handleSetCurrentTrackAtQueuePosition(intent);
		} else if (JSAObjectUtil.areEqual(action, ClearPlayQueueAction)) {
			handleClearPlayQueue(intent);
		} else if (JSAObjectUtil.areEqual(action, MoveTrackAction)) {
			handleMoveTrack(intent);
		} else if (JSAObjectUtil.areEqual(action, RemoveTracksAtPositionsAction)) {
			handleRemoveTracksAtPositions(intent);
		} else if (JSAObjectUtil.areEqual(action, UpdatePlayerNotificationAction)) {
			handleUpdatePlayerNotification(intent);
		} else if (JSAObjectUtil.areEqual(action, SetRemoteMediaPlayerTypeAction)) {
			handleSetRemoteMediaPlayerType(intent);
		}

		// Each intent gives the service a fresh ten minutes before the idle stop, unless the
		// timers are held while the player is busy.
		playerCountdownTimer.restartUnlessHeld();
	}

	@Override
	protected int getThreadPriority() {
		return 10;
	}

	@Override
	public void onGainedAudioFocus() {
		// Focus only matters for local players, so remote players ignore focus changes.
		if (!mediaPlayer.isLocal()) {
			return;
		}

		runOnServiceThread(new Runnable() {
			@Override
			public void run() {
				audioFocus = AudioFocus.c;
				applyVolume();
				// Only playback that onLostAudioFocus paused is resumed; a user's own pause stays
				// in place.
				if (pausedForFocusLoss) {
					pausedForFocusLoss = false;
					resumePlayback();
				}
			}
		});
	}

	@Override
	@Nullable
	public OnCompletionResult<SDIPlayableItem, OnPreparedData> onCompletion(@NonNull final OnCompletionState state) {
		// Called when the current item ends. It counts the play, advances the queue, and tells the
		// player what to prepare after the new current item; null means no handoff.
		ensureServiceThread();

		if (state == null) {
			throw new IllegalArgumentException("state cannot be null");
		}

		// Without current prepared data, the completion is not acted on.
		if (!hasPreparedData(true)) {
			JSALogUtil.warning("prepared data invalid");
			return null;
		}

		final SDIPlayableItem completedItem = getCurrentItem();
		final SDIPlayableItem preparedItem = mediaPlayer.getCurrentData().getItem();

		// A completion for an item that is no longer current is ignored, which leaves the queue as
		// it is.
		if (!preparedItem.equals(completedItem)) {
			JSALogUtil.warning("different prepared track: " + preparedItem + " " + completedItem);
			return null;
		}

		// Only items whose isPlayCounted() is true count plays and scrobble. Scrobbling reads the position
		// before the queue advances.
		if (completedItem.isPlayCounted()) {
			IncrementTrackPlayCountIntentService.startIncrementTrackPlayCount(this, completedItem.P());
			scrobbleCurrentTrack();
		}

		// Undoes the setPlayerType from prepareQueueItem.
		completedItem.clearPlayerType(remoteMediaPlayerType);

		// An offset, or -1 when nothing later can be played.
		final int nextIndex = getNextIndex();

		if (nextIndex == -1) {
			// With no next item, state d gets an empty result and any other state is logged, with
			// the next slot released.
			if (state.equals(OnCompletionState.d)) {
				return new OnCompletionResult<>();
			}

			JSALogUtil.logError("next track unexpected: " + mediaPlayer.getPlayingItem());
			mediaPlayer.releaseNext();
			return null;
		}

		// The queue moves first, so getCurrentItem below returns the item that should now be
		// playing.
		advanceByOffset(nextIndex);

		final SDIPlayableItem currentQueueItem = getCurrentItem();

		if (currentQueueItem == null) {
			throw new IllegalStateException("queue item cannot be null");
		}

		// don't report analytics for one shots
		if (!completedItem.isPlayCounted() && !currentQueueItem.isPlayCounted()) {
			SDIAnalyticsUtil.previewNext(currentQueueItem.getReleaseTitle(), currentQueueItem.getTitle(), currentQueueItem.getArtistName());
		}

		// The player has moved on by itself if its playing item already equals the new current
		// item.
		SDIPlayableItem playerItem = mediaPlayer.getPlayingItem();
		// Only states a and b count as the player having advanced to its prepared next item.
		final boolean signaledNextTrack = state.equals(OnCompletionState.b) || state.equals(OnCompletionState.a);

		if (currentQueueItem.equals(playerItem) && signaledNextTrack) {
			// The former next slot's buffer, duration and position are published as the current
			// item's values.
			writeBufferPercent(mediaPlayer.getNextBufferPercent());
			writeDuration(mediaPlayer.getNextDuration());
			writeLastPosition(mediaPlayer.getNextPosition());

			// Offers the following playable item, or null, with a fresh prepare that skips ahead
			// on error and has two retries, starting at 0.
			final SDIPlayableItem peek = peekNextItem();
			final PrepareTrackParams params = new PrepareTrackParams(true, 2, false);
			final OnPreparedData data = peek != null ? new OnPreparedData(peek, params) : null;

			return new OnCompletionResult<>(peek, data, 0);
		}

		// The player and queue disagree, so the current item is prepared from scratch and played
		// with go-next on.
		JSALogUtil.logError("new current track unexpected: " + currentQueueItem + " " + playerItem);
		playCurrentFromStart(true);
		return null;
	}

	@Override
	public void onTerminate(@NonNull SDIRemoteMediaPlayer player) {
		// Falls back to the local player when the active remote player ends.
		ensureServiceThread();

		JSALogUtil.logInfo("Terminate Remote Media Player");

		// A player that is no longer active, or a local one, needs no switch.
		if ((player != mediaPlayer) || (remoteMediaPlayerType.equals(RemoteMediaPlayerType.a))) {
			return;
		}

		setRemoteMediaPlayerType(RemoteMediaPlayerType.a, null);
	}

	/**
	 * Method to set the shuffled queue position
	 */
	protected void setShuffledPosition(int position) {
		// Applies a shuffled position and copies the matching real index into queuePosition, then
		// publishes both like setQueuePosition.
		ensureServiceThread();

		shuffleQueue.setShuffledPosition(position);
		queuePosition = shuffleQueue.getCurrentQueuePosition();

		writeQueuePosition();
		writeQueueState();
		updateNotification();
		updateRemoteControlClient();
	}

	/**
	 * Method to set the queue position
	 */
	protected void setQueuePosition(int position) {
		// Every position change publishes the position and neighbours and refreshes the
		// notification and lock screen; nothing is prepared here.
		ensureServiceThread();

		queuePosition = position;

		writeQueuePosition();
		writeQueueState();
		updateNotification();
		updateRemoteControlClient();
	}

	/**
	 * Method to play the current track from a specific position
	 * @param seekPmsec the position
	 */
	protected void playFromPosition(int seekPmsec, boolean goNextOnError) {
		// Always plays; the caller decides whether failures move on to later items.
		prepareCurrentTrack(true, seekPmsec, goNextOnError);
	}

	/**
	 * Method to add an item to the play queue at a position
	 *
	 * @param item          the playable item to add to the queue
	 * @param queuePosition position in the queue to insert the item at
	 */
	protected void addItem(SDIPlayableItem item, int queuePosition) {
		// Inserts an item at a real index in 0..size; an index equal to size appends.
		ensureServiceThread();

		if (item == null) {
			throw new IllegalArgumentException("item cannot be null");
		}

		// Any other index, including -1, throws.
		if ((queuePosition < 0) || (queuePosition > playQueue.size())) {
			throw new IllegalArgumentException("invalid queue position: " + queuePosition + " for queue length: " + playQueue.size());
		}

		// A user edit wins over a restore that has not arrived yet.
		cancelReloadQueue();

		playQueue.add(queuePosition, item);

		notifyQueueChanged();

		writeQueueSize();

		// The first item added to an empty queue becomes current and is prepared without playing.
		if (this.queuePosition == -1) {
			setQueuePosition(0);
			prepareCurrentTrack(false, 0, false);
		}

		// Shuffle order is told of the new index so its mapping stays in step with playQueue.
		if (shuffleEnabled) {
			shuffleQueue.onItemInserted(queuePosition);
		}

		// Re-prepared after every insert, since the new item may now be the next one.
		this.prepareNextTrack();

		cacheItem(item);

		// Ensures controls are registered even when the queue started empty.
		registerMediaControls();

		saveQueue();
	}

	@Override
	public void onLostAudioFocus(final boolean canDuck) {

		// Remote players keep their volume and state whatever happens to local focus.
		if (!mediaPlayer.isLocal()) {
			return;
		}

		runOnServiceThread(new Runnable() {
			@Override public void run() {
				// Ducking sets b, so applyVolume halves a local player's volume; a full loss sets
				// a.
				audioFocus = canDuck ? AudioFocus.b : AudioFocus.a;
				applyVolume();
				// Records whether this loss paused playback; onGainedAudioFocus resumes only in
				// that case.
				pausedForFocusLoss = !canDuck && isActivelyPlaying();
				if (pausedForFocusLoss) {
					pauseMediaPlayer();
				}
			}
		});
	}

	@Override
	public void onBufferingUpdate(boolean currentQueueItem, int percent) {

		// Only the current slot's buffering is published; next-slot updates are dropped.
		ensureServiceThread();

		if (!hasPreparedData(currentQueueItem)) {
			return;
		}

		if (!currentQueueItem) {
			return;
		}

		SDIPlayableItem currentQueueTrack = getCurrentItem();

		final OnPreparedData data = mediaPlayer.getCurrentData();
		final SDIPlayableItem preparedTrack = data.getItem();

		if (!preparedTrack.equals(currentQueueTrack)) {
			JSALogUtil.warning("different prepared track: " + preparedTrack + " " + currentQueueTrack);
		}

		// A mismatch is logged above and its percentage is not written.
		if (preparedTrack.equals(currentQueueTrack)) {
			writeBufferPercent(percent);
		}
	}

	@Override
	public void onPlaybackError(boolean currentQueueItem, int readyState, int preparingState, boolean showError) {
		// Handles a failed prepare or playback for either slot: retry first, then skip ahead or
		// show a toast.
		ensureServiceThread();

		JSALogUtil.logDebug("error in media player playback: " + readyState + " " + preparingState);

		if (!hasPreparedData(currentQueueItem)) {
			return;
		}

		// Retries are tried for the next slot too; only the current slot goes further.
		if (retryPreparedTrack(currentQueueItem, readyState, preparingState)) {
			return;
		}

		if (!currentQueueItem) {
			return;
		}

		final OnPreparedData data = mediaPlayer.getCurrentData();

		if (data == null) {
			throw new IllegalStateException("on prepared data null");
		}

		final SDIPlayableItem preparedTrack = data.getItem();

		if (preparedTrack == null) {
			throw new IllegalStateException("on prepared data playable item null");
		}

		// An error for an item that is no longer current is dropped silently.
		if (!preparedTrack.equals(getCurrentItem())) {
			return;
		}

		final PrepareTrackParams pparams = data.getParams();

		// only skip to next track if current track has not started playing
		if (pparams.isGoNextOnPlaybackError() && mediaPlayer.getCurrentPosition() <= 0) {
			final int nextIndex = getNextIndex();

			// With no playable item after it, the error falls through to the toast below.
			if (nextIndex != -1) {
				advanceByOffset(nextIndex);
				playCurrentFromStart(true);
				return;
			}
		}

		// A toast is shown only when the player asks for one.
		if (showError) {
			showToastResource(R.string._toast_unable_to_play_track);
		}
	}

	@Override
	public void onStateChanged(boolean currentQueueItem, SDIRemoteMediaPlayer.State oldState, SDIRemoteMediaPlayer.State newState) {

		// Turns a current-slot state change into model writes, analytics, ticker and notification
		// updates, timer changes and a lock-screen refresh.
		ensureServiceThread();

		if (!currentQueueItem) {
			return;
		}

		// The state is written first, so later steps and model listeners see the new state.
		writePlayerState();

		// Leaving a preparing state triggers the one-time prepare analytics.
		if (oldState.isPreparing()) {
			handlePreparedDataReady();
		}

		// Both checks can fire for one change, and start runs before stop.
		if (newState.isPlaying()) {
			onPlaybackStarted();
		}

		if (oldState.isPlaying()) {
			onPlaybackStopped();
		}

		// The old state is passed but only newState decides.
		updateTimers(oldState, newState);
		updateRemoteControlClient();

		updateDurationFromPlayer();
	}

	@Override
	public void onPlayerError(@Nullable IOException error) {

		// A UserMessageException carries text meant for the user; any other error gets the generic
		// resource.
		if (error instanceof SDIRemoteMediaPlayer.UserMessageException) {
			final String text = ((SDIRemoteMediaPlayer.UserMessageException) error).getUserMessage();
			showToast(text);
		} else {
			showToastResource(R.string._toast_unable_to_play_track);
		}
	}

	/**
	 * Method to show a toast message
	 *
	 * @param text     the message
	 * @param duration the duration
	 */
	protected void showToast(final String text, final int duration) {
		// Posted to the UI thread, so the service thread can call it directly.
		SDIApplication.runOnUiThread(new JSAShowToastRunnable(this, text, duration));
	}

	protected void cancelNotification() {
		// Either thread may cancel; onDestroy calls this on the UI thread.
		ensureCorrectThread();

		final NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		notificationState = NotificationState.a;
		notificationManager.cancel(1);

		// true removes the notification together with the foreground state.
		stopForeground(true);
	}

	@NonNull
	@Override
	public Looper getLooper() {
		// The looper behind getHandler.
		return getHandler().getLooper();
	}

	/**
	 * Restores the play queue from the player model
	 */
	protected void restoreQueue() {
		// Loads the queue, position, shuffle and last position from the player model and prepares
		// without playing. Items are added to whatever playQueue already holds.
		synchronized (this) {
			ensureServiceThread();

			// Cancelled first, so a file-based reload cannot also add items on top.
			cancelReloadQueue();

			final SDIPlayerModel playerModel = SDIApplication.getApplicationModel().getPlayerModel();
			final List<SDIPlayableItem> restoredItems = playerModel.getPlayQueueOrNull();

			playQueue.addAll(restoredItems);

			final int queueSize = playQueue.size();
			// The index is clamped into the queue: 7 with 5 items gives 4, -1 gives 0, and an
			// empty queue gives -1.
			final int queuePosition = queueSize == 0 ? -1 : Math.max(0, Math.min(playerModel.getCurrentTrackIndex(), queueSize - 1));

			// Set directly, without the writers; enableShuffle and the prepare below publish
			// state.
			this.queuePosition = queuePosition;

			final boolean shuffled = playerModel.isShuffling();

			// Shuffling happens after the position is set, so the order is built around the
			// restored current item.
			if (shuffled) {
				enableShuffle();
			}

			cacheItems(restoredItems);

			final boolean shouldPlay = false;
			final int position = playerModel.getLastPosition();
			final boolean goNextOnPlaybackError = false;

			// Prepares at the saved position without playing and without skipping ahead on
			// failure.
			prepareCurrentTrack(shouldPlay, position, goNextOnPlaybackError);
		}
	}

	protected SDIStorageFolderStatePortal getStorageFolderState() {
		return SDIApplication.getApplicationModel();
	}

	protected boolean isGaplessPlaybackPermitted() {
		return SDIApplication.getApplicationModel().getPreferencesModel().isGaplessPlayback();
	}

	protected boolean hasPendingRestore() {
		return SDIApplication.getApplicationModel().getPlayerModel().hasPendingRestore();
	}

	protected void ensureCorrectThread() {
		// Code on any other thread throws, which catches calls from executor or loader threads.
		if (!isOnUiThread() && !isOnServiceThread()) {
			final Thread thread = Thread.currentThread();
			throw new IllegalStateException("expected service or ui thread but was " + thread.getName());
		}
	}

	/**
	 * Completes the service creation on the service thread
	 */
	private void completeDeferredCreate() {
		// Finishes creation on the service thread: restores the player type, restores or reloads
		// the queue, and hands the model a view of playQueue.
		ensureServiceThread();

		if (deferredCreateDone) {
			throw new IllegalStateException("on create deferred complete");
		}

		deferredCreateDone = true;

		// A saved a matches the local player already built, so setRemoteMediaPlayerType returns
		// without change.
		final RemoteMediaPlayerType remoteMediaPlayerType = getRestoredRemoteMediaPlayerType();
		JSALogUtil.logInfo("Remote Media Player type set to " + remoteMediaPlayerType.name());
		setRemoteMediaPlayerType(remoteMediaPlayerType, null);

		// The player model's queue wins; the saved file is only read when the model has none.
		if (SDIApplication.getApplicationModel().getPlayerModel().getPlayQueueOrNull() != null) {
			restoreQueue();
		} else {
			reloadQueue();
		}

		// An unmodifiable view of the live list, so the model sees later changes but cannot make
		// them.
		getStateWriter().writePlayQueue(Collections.unmodifiableList(playQueue));

		// Posted after the restore, so the first notification pass sees the queue and prepared
		// state.
		runOnServiceThread(new Runnable() {
			@Override public void run() {
				updateNotification();
			}
		});
	}

	/**
	 * Handle the intent to clear the play queue
	 *
	 * @param intent an intent
	 */
	private void handleClearPlayQueue(Intent intent) {
		ensureServiceThread();

		clearQueue(true, true);
	}

	/**
	 * Handle the intent to move a play queue item to a new location in the queue
	 *
	 * @param intent an intent
	 */
	private void handleMoveTrack(Intent intent) {
		ensureServiceThread();

		// Both positions default to 0 when missing.
		final int fromPosition = intent.getIntExtra(ExtendedDataIntFromPosition, 0);
		final int toPosition = intent.getIntExtra(ExtendedDataIntToPosition, 0);

		moveQueueItem(fromPosition, toPosition);
	}

	private boolean isActivelyPlaying() {
		ensureServiceThread();
		// Preparing counts as active, so a toggle during preparation pauses rather than starting
		// again.
		return mediaPlayer.getState().isPlayingOrPreparing();
	}

	/**
	 * Handle the intent to remove play queue items
	 *
	 * @param intent an intent
	 */
	private void handleRemoveTracksAtPositions(Intent intent) {
		ensureServiceThread();

		// A missing array is ignored, unlike the removeTracksAtPositions method, which throws on
		// null.
		final int[] positions = intent.getIntArrayExtra(ExtendedDataIntArrayPositions);

		if (positions == null) {
			return;
		}

		removeTracksAtPositions(positions);
	}

	private boolean isNextPrepared() {
		// True only when the player has already moved to its next item, that item is the current
		// queue item, and the player reports it prepared.
		if (mediaPlayer.hasMovedToNext()) {
			final SDIPlayableItem current = getCurrentItem();

			if (current == null) {
				throw new IllegalStateException("current queue item cannot be null");
			}

			final SDIPlayableItem playable = mediaPlayer.getPlayingItem();

			if (playable == null) {
				throw new IllegalStateException("next manager item cannot be null");
			}

			if (current.equals(playable)) {
				return mediaPlayer.isNextPrepared();
			}
		}

		return false;
	}

	/**
	 * Method to retrieve the next playable item, wrapping round when repeating all
	 */
	private SDIPlayableItem peekNextItem() {
		// Wraps exactly when repeat mode is b, like getNextIndex.
		return getNextPlayableItem(isRepeatAll());
	}

	/**
	 * Handle the intent to update the player notification
	 *
	 * @param intent an intent
	 */
	private void handleUpdatePlayerNotification(Intent intent) {
		ensureServiceThread();
		updateNotification();
	}

	private void handleSetRemoteMediaPlayerType(Intent intent) {
		ensureServiceThread();

		final RemoteMediaPlayerType remoteMediaPlayerType = (RemoteMediaPlayerType) intent.getSerializableExtra(ExtendedDataEnumRemoteMediaPlayerType);
		final RemoteMediaPlayerType remoteMediaPlayerConditionalType = (RemoteMediaPlayerType) intent.getSerializableExtra(ExtendedDataEnumRemoteMediaConditionalPlayerType);
		final String deviceId = intent.getStringExtra(ExtendedDataStringRemoteMediaPlayerDevice);

		// A conditional request whose type no longer matches the current player is ignored.
		if ((remoteMediaPlayerConditionalType != null) && (remoteMediaPlayerConditionalType != this.remoteMediaPlayerType)) {
			return;
		}

		setRemoteMediaPlayerType(remoteMediaPlayerType, deviceId);
	}

	private void updateDurationFromPlayer() {
		ensureServiceThread();
		final int duration = mediaPlayer.getDuration();
		writeDuration(duration);
	}

	private void writeQueuePosition() {
		ensureServiceThread();

		final StateWriter writer = getStateWriter();
		// -1 is written for an empty queue whatever queuePosition holds.
		final int writePosition = playQueue.size() == 0 ? -1 : queuePosition;
		writer.writeQueuePosition(writePosition);
	}

	private void writeQueueSize() {
		ensureServiceThread();

		final StateWriter writer = getStateWriter();
		writer.writePlayQueueSize(playQueue.size());
	}

	private void notifyQueueChanged() {
		ensureServiceThread();

		final StateWriter writer = getStateWriter();
		writer.notifyPlayQueueChanged();
	}

	private void updatePositionFromPlayer() {
		ensureServiceThread();
		final int position = mediaPlayer.getCurrentPosition();
		writeLastPosition(position);
	}

	private void writePlayerState() {
		ensureServiceThread();
		final StateWriter writer = getStateWriter();
		final SDIRemoteMediaPlayer.State currentState = mediaPlayer.getState();
		// The player's detailed state is collapsed to a PlayerState category for the model.
		final PlayerState category = PlayerState.fromMediaPlayerState(currentState);
		writer.writePlayerState(category);
		playerState = currentState;
	}

	private void writeQueueState() {
		ensureServiceThread();

		final StateWriter writer = getStateWriter();
		// Both neighbour lookups wrap, so the last item's next is the first playable item.
		final SDIPlayableItem previousItem = getPreviousQueueItem(true);
		final SDIPlayableItem currentItem = getCurrentItem();
		final SDIPlayableItem nextItem = getNextQueueItem(true);

		writer.writePreviousItem(previousItem);
		writer.writeCurrentItem(currentItem);
		writer.writeNextItem(nextItem);
	}

	private void writeShuffleState() {
		ensureServiceThread();

		final StateWriter writer = getStateWriter();
		writer.writeShuffleEnabled(shuffleEnabled);
	}

	private void writeRepeatState() {
		ensureServiceThread();

		final StateWriter writer = getStateWriter();
		writer.writeRepeatMode(repeatMode);
	}

	private void writeLastPosition(int position) {
		ensureServiceThread();

		final StateWriter writer = getStateWriter();
		writer.writeLastPosition(position);

		// -1 is written to the model but does not replace lastPosition.
		if (position != -1) {
			lastPosition = position;
		}
	}

	private void handlePlayOneShotTrack(Intent intent) {
		ensureServiceThread();

		final String path = intent.getStringExtra(ExtendedDataStringOneShotPlayableItemPath);
		final Uri uri = intent.getParcelableExtra(ExtendedDataStringOneShotPlayableItemUri);

		// A path wins over a URI; with neither, the intent is ignored.
		final SDIOneShotPlayableItem item = path != null ? new SDIOneShotPlayableItem(path) : uri != null ? new SDIOneShotPlayableItem(uri) : null;

		if (item == null) {
			return;
		}

		playOneShot(item);
	}

	/**
	 * Handle the intent to clear the play queue from the external service call
	 *
	 * @param intent an intent
	 */
	private void handleExternalClearPlayQueue(Intent intent) {
		ensureServiceThread();

		clearQueue(true, true);
	}

	/**
	 * Handle the intent to go to the previous track or restart the current one
	 *
	 * @param intent an intent
	 */
	protected void handleExternalGoPreviousOrRestart(Intent intent) {
		ensureServiceThread();

		// Cycle and play are both fixed to true for the external control.
		rewindOrSkipPrevious(true, true);
	}

	/**
	 * Returns the next playable item, or null when there isn't one
	 *
	 * @param wrap true to wrap round the end of the queue
	 */
	protected SDIPlayableItem getNextPlayableItem(boolean wrap) {
		// Returns the item that getNextIndex-style searching would move to, or null when none is
		// playable.
		ensureServiceThread();

		final int nextOffset = findPlayableOffset(wrap);

		if (nextOffset == -1) {
			return null;
		}

		final int position = shuffleEnabled ? shuffleQueue.getShuffledPosition() : queuePosition;

		// The modulo handles wrapping: position 3 of 4 with offset 1 gives 0.
		final int newPosition = (position + nextOffset) % playQueue.size();

		if (shuffleEnabled) {
			return shuffleQueue.getItem(newPosition, playQueue);
		}

		return playQueue.get(newPosition);
	}

	/**
	 * Returns the offset from the current position of the next playable item, or -1
	 *
	 * @param wrap true to wrap round the end of the queue
	 */
	protected int findPlayableOffset(boolean wrap) {
		// Returns the step count from the current position to the next item canPlay accepts, or
		// -1.
		ensureServiceThread();

		if (playQueue.size() == 0) {
			return -1;
		}

		final int position = shuffleEnabled ? shuffleQueue.getShuffledPosition() : queuePosition;

		final boolean haveConnection = SDIApplication.getDeviceState().isNetworkConnected();
		final boolean meteredConnection = SDIApplication.getDeviceState().isMetered();
		final SDIStorageFolderStatePortal storageFolderState = getStorageFolderState();

		// At most a full lap is checked; offset equal to the size checks the current item itself.
		for (int offset = 1; offset <= playQueue.size(); offset++) {
			final int candidatePosition = (position + offset) % playQueue.size();

			// Without wrap, reaching index 0 means the end was passed. In a queue of 4 at position
			// 2, offset 1 checks 3 and offset 2 returns -1.
			if (!wrap && candidatePosition == 0) {
				return -1;
			}

			// The candidate is expressed relative to the current position, so it can be negative
			// after wrapping: -3 for index 0 when position is 3.
			final int candidateOffset = candidatePosition - position;
			final SDIPlayableItem item = peekOffsetItem(candidateOffset);

			if (item == null) {
				throw new IllegalStateException("queue item null: " + candidateOffset);
			}

			if (item.canPlay(haveConnection, meteredConnection, storageFolderState, true)) {
				return offset;
			}
		}

		return -1;
	}

	/**
	 * Handle the intent to go to the previous track or restart the current one
	 *
	 * @param intent an intent
	 */
	protected void handleGoPreviousOrRestartTrack(Intent intent) {
		ensureServiceThread();

		final boolean cycle = intent.getBooleanExtra(ExtendedDataBooleanCycle, false);
		final boolean play = intent.getBooleanExtra(ExtendedDataBooleanPlay, false);

		rewindOrSkipPrevious(cycle, play);
	}

	/**
	 * Handle the intent to move forward one track from the external service call
	 *
	 * @param intent an intent
	 */
	protected void handleExternalGoNextTrack(Intent intent) {
		ensureServiceThread();

		// Play and cycle default to true for external requests, and go-next to false.
		final boolean play = intent.getBooleanExtra(ExtendedDataBooleanPlay, true);
		final boolean cycle = intent.getBooleanExtra(ExtendedDataBooleanCycle, true);
		final boolean goNextOnPlaybackError = intent.getBooleanExtra(ExtendedDataBooleanGoNextOnPlaybackError, false);

		playNextItem(cycle, play, goNextOnPlaybackError);

		final String section = intent.getStringExtra(ExtendedDataStringSection);

		// The widget section is counted for analytics after the move.
		if (JSAObjectUtil.areEqual(section, "home_screen_widget")) {
			SDIAnalyticsUtil.widgetNextTrack();
		}
	}

	/**
	 * Method to start playback
	 *
	 * @param goNextOnPlaybackError a flag indicating whether to try the next track if unable to play the current track
	 */
	protected void startPlayback(boolean goNextOnPlaybackError) {
		// Resumes a prepared player, or prepares and plays from the start when the player is in
		// state a or g.
		ensureServiceThread();

		final SDIRemoteMediaPlayer.State playerState = this.mediaPlayer.getState();

		if (playerState.equals(SDIRemoteMediaPlayer.State.a)) {
			JSALogUtil.warning("player requested to start in unusual state: " + playerState);
			playCurrentFromStart(goNextOnPlaybackError);
		} else {
			if (playerState.equals(SDIRemoteMediaPlayer.State.g)) {
				playCurrentFromStart(goNextOnPlaybackError);
			} else {

				// The stream format is refreshed before resuming; it throws when the player has no
				// current data.
				updateStreamFormat(mediaPlayer.getCurrentData());

				if (!resumePlayback()) {
					JSALogUtil.warning("failure in player request to start: " + playerState);
				}
			}
		}
	}

	/**
	 * Handle the intent to move forward one track
	 *
	 * @param intent an intent
	 */
	protected void handleGoNextTrack(Intent intent) {
		ensureServiceThread();

		final boolean cycle = intent.getBooleanExtra(ExtendedDataBooleanCycle, false);
		final boolean play = intent.getBooleanExtra(ExtendedDataBooleanPlay, false);
		final boolean goNextOnPlaybackError = intent.getBooleanExtra(ExtendedDataBooleanGoNextOnPlaybackError, false);

		playNextItem(cycle, play, goNextOnPlaybackError);
	}

	/**
	 * Method to move to the previous playable track
	 */
	protected void playPreviousItem(boolean cycle, boolean play) {
		ensureServiceThread();

		if (playQueue.size() == 0) {
			return;
		}

		// cycle controls wrapping at the start of the queue.
		final Integer previousIndex = findPreviousIndex(cycle);

		if (previousIndex == null) {
			return;
		}

		// In shuffle mode the index found is a shuffled position.
		if (shuffleEnabled) {
			setShuffledPosition(previousIndex);
		} else {
			setQueuePosition(previousIndex);
		}

		// Always starts from zero, without skipping ahead on failure.
		prepareCurrentTrack(play, 0, false);
	}

	/**
	 * Method to move to the next playable track
	 */
	protected void playNextItem(boolean cycle, boolean play, boolean goNextOnPlaybackError) {
		ensureServiceThread();

		if (playQueue.size() == 0) {
			return;
		}

		// An absolute index, shuffled when shuffle is on, or null at the end without cycle.
		final Integer nextIndex = findNextIndex(cycle);

		if (nextIndex == null) {
			return;
		}

		if (shuffleEnabled) {
			setShuffledPosition(nextIndex);
		} else {
			setQueuePosition(nextIndex);
		}

		// the player already has the new current track prepared
		if (isNextPrepared()) {
			// Gapless handoff: the player already holds the new current item, so it is only
			// started or paused.
			if (play) {
				startPlayback(goNextOnPlaybackError);
			} else {
				pauseMediaPlayer();
			}

			// The item after the new current one is prepared next, as onCompletion does.
			prepareNextTrack();
			// The player's values for the now-current item replace the stale ones in the model.
			writeBufferPercent(mediaPlayer.getBufferPercent());
			writeDuration(mediaPlayer.getDuration());
			writeLastPosition(mediaPlayer.getCurrentPosition());
			return;
		}

		// Without a prepared handoff, the new current item is prepared from zero.
		prepareCurrentTrack(play, 0, goNextOnPlaybackError);
	}

	/**
	 * Removes the items at the given queue positions
	 *
	 * @param positions the queue positions
	 */
	protected void removeTracksAtPositions(int[] positions) {
		// Removes queue items by position, keeps queuePosition on the same item where it survives,
		// and prepares again as needed.
		ensureServiceThread();

		if (positions == null) {
			throw new IllegalArgumentException();
		}

		if (positions.length == 0) {
			return;
		}

		// Positions are sorted and reversed before removal. Each index is then
		// applied to the queue as already shrunk by earlier removals, so this order decides which
		// items go.
		Arrays.sort(positions);
		JSAArrayUtil.reverseInts(positions);

		// A working copy of queuePosition, updated after each removal.
		int position = this.queuePosition;
		// Captured before removal, so losing the current item resumes playing only if it was
		// playing.
		final boolean wasPlaying = isActivelyPlaying();

		cancelReloadQueue();

		boolean removedCurrent = false;

		for (int index : positions) {
			if (index < 0 || index >= playQueue.size()) {
				continue;
			}

			final SDIPlayableItem item = playQueue.get(index);

			// Compared with the original queuePosition; removal in descending order never shifts
			// lower indices, so this still identifies the current item.
			removedCurrent = removedCurrent || index == this.queuePosition;

			playQueue.remove(index);

			int newPosition = position;

			// Removing the current item keeps its index, clamped to the new size. In a queue of 5
			// at position 4, removing 4 gives position 3.
			if (index == position) {
				newPosition = Math.min(position, playQueue.size() - 1);
			}

			// Removing an earlier item shifts the current one down: at position 2, removing 1
			// gives 1.
			if (index < newPosition) {
				newPosition = newPosition - 1;
			}

			if (shuffleEnabled) {
				shuffleQueue.onItemRemoved(index);
			}

			// The removed item also leaves the image cache.
			removeItemFromCache(item);

			position = newPosition;
		}

		// Emptying the queue becomes a full clear with stop and save.
		if (playQueue.size() == 0) {
			clearQueue(true, true);
			return;
		}

		// In shuffle mode the position comes from shuffleQueue, which onItemRemoved has kept in
		// step.
		if (shuffleEnabled) {
			setShuffledPosition(shuffleQueue.getShuffledPosition());
		} else {
			setQueuePosition(position);
		}

		notifyQueueChanged();
		writeQueueSize();

		// Losing the current item prepares its replacement with go-next on; otherwise only the
		// next slot is refreshed, as it may have been removed.
		if (removedCurrent) {
			prepareCurrentTrack(wasPlaying, 0, true);
		} else {
			prepareNextTrack();
		}

		saveQueue();
	}

	/**
	 * Handle the intent to start the player from the external service call
	 *
	 * @param intent an intent
	 */
	protected void handleExternalStartPlayer(Intent intent) {
		ensureServiceThread();

		// External starts always skip ahead on failure.
		startPlayback(true);
	}

	/**
	 * Handle the intent to stop the player from the external service call
	 *
	 * @param intent an intent
	 */
	protected void handleExternalStopPlayer(Intent intent) {
		ensureServiceThread();

		// The player is stopped and the notification dropped; the queue and position stay as they
		// are.
		if (mediaPlayer != null) {
			mediaPlayer.stop();
		}

		cancelNotification();
	}

	protected StateWriter createStateWriter() {
		// Called once, from the constructor; the writer is an inner instance of the player model.
		ensureUiThread();

		// A second call throws, since only one writer may be built per service.
		if (this.stateWriter != null) {
			throw new IllegalArgumentException("player service state writer already constructed");
		}

		final SDIPlayerModel model = SDIApplication.getApplicationModel().getPlayerModel();
		return model.new Writer();
	}

	/**
	 * Method to retrieve the current track or null if the queue position isn't set
	 * Shuffle is taken into account
	 *
	 * @return the current {@link SDIPlayableItem} or null if none is available
	 */
	protected SDIPlayableItem getCurrentItem() {
		// Returns the current item, or null for an empty queue or position -1.
		ensureServiceThread();

		if ((playQueue.size() == 0) || (queuePosition == -1)) {
			return null;
		}

		// In shuffle mode, shuffleQueue resolves the current item from playQueue.
		if (shuffleEnabled) {
			return shuffleQueue.getCurrentItem(playQueue);
		}

		return playQueue.get(queuePosition);
	}

	/**
	 * Handle the intent to toggle play pause the player from the external service call
	 *
	 * @param intent an intent
	 */
	protected void handleExternalTogglePlayPause(Intent intent) {
		ensureServiceThread();
		final String section = intent.getStringExtra(ExtendedDataStringSection);

		if (JSAObjectUtil.areEqual(section, "home_screen_widget")) {
			SDIAnalyticsUtil.widgetPlayPause();
		}

		// Unlike handleToggleStartPausePlayer, this pauses whenever playback is active, without
		// also checking mediaPlayer.canPause().
		if (isActivelyPlaying()) {
			pauseMediaPlayer();
		} else {
			startPlayback(true);
		}
	}

	/**
	 * Handle the intent to restart the current track
	 *
	 * @param intent an intent
	 */
	private void handleRestartPlayer(Intent intent) {
		ensureServiceThread();

		restartPlayer(intent.getBooleanExtra(ExtendedDataBooleanGoNextOnPlaybackError, false));
	}

	/**
	 * Handle the intent to go to the previous track
	 *
	 * @param intent an intent
	 */
	private void handleGoPreviousTrack(Intent intent) {
		ensureServiceThread();

		final boolean play = intent.getBooleanExtra(ExtendedDataBooleanPlay, false);
		final boolean cycle = intent.getBooleanExtra(ExtendedDataBooleanCycle, false);

		playPreviousItem(cycle, play);
	}

	/**
	 * Handle the intent to toggle shuffle
	 *
	 * @param intent an intent
	 */
	private void handleToggleShuffle(Intent intent) {
		ensureServiceThread();

		if (!shuffleEnabled) {
			SDIAnalyticsUtil.shuffleSelected();
		}

		toggleShuffle();
	}

	/**
	 * Handle the intent to toggle repeat
	 *
	 * @param intent an intent
	 */
	private void handleToggleRepeat(Intent intent) {
		ensureServiceThread();
		cycleRepeatMode();
	}

	/**
	 * Handle the intent to set the current track
	 *
	 * @param intent an intent
	 */
	private void handleSetCurrentTrack(Intent intent) {
		ensureServiceThread();

		// The item is a Parcelable extra; a missing one is null, which playItem ignores.
		final SDIPlayableItem item = intent.getParcelableExtra(ExtendedDataParcelablePlayableItem);

		final boolean play = intent.getBooleanExtra(ExtendedDataBooleanPlay, false);
		final boolean restart = intent.getBooleanExtra(ExtendedDataBooleanRestart, false);
		playItem(item, play, restart);
	}

	/**
	 * Handle the intent to set the current queue position
	 *
	 * @param intent an intent
	 */
	private void handleSetCurrentTrackAtQueuePosition(Intent intent) {
		ensureServiceThread();

		// The position defaults to 0 when missing.
		final int position = intent.getIntExtra(ExtendedDataIntQueuePosition, 0);
		final boolean play = intent.getBooleanExtra(ExtendedDataBooleanPlay, false);
		final boolean restart = intent.getBooleanExtra(ExtendedDataBooleanRestart, false);
		playItemAtPosition(position, play, restart);
	}

	/**
	 * Handle the intent to set the current position of the current track
	 *
	 * @param intent an intent
	 */
	private void handleSetCurrentPositionPercent(Intent intent) {
		ensureServiceThread();
		// The percent defaults to 0, which seeks to the start.
		final float percent = intent.getFloatExtra(ExtendedDataFloatCurrentPositionPercent, 0f);
		seekToPercent(percent);
	}

	protected void setRepeatMode(RepeatMode repeatMode) {
		// The one-argument form always notifies.
		setRepeatMode(repeatMode, true);
	}

	protected void setRepeatMode(RepeatMode repeatMode, boolean notify) {
		// Sets repeat mode and looping. With notify, it also reports analytics, writes the mode
		// and re-prepares the next item.
		ensureCorrectThread();

		if (repeatMode == null) {
			throw new IllegalArgumentException();
		}

		// A repeated mode returns early only when notifying; the silent call from the constructor
		// always applies it.
		if (notify && repeatMode.equals(this.repeatMode)) {
			return;
		}

		this.repeatMode = repeatMode;

		// Analytics are sent only for modes c and b.
		if (notify) {
			if (this.repeatMode.equals(RepeatMode.c)) {
				SDIAnalyticsUtil.repeatOneSelected();
			} else if (this.repeatMode.equals(RepeatMode.b)) {
				SDIAnalyticsUtil.repeatAllSelected();
			}
		}

		if (notify) {
			writeRepeatState();
		}

		// Looping is set even without notify, so mode c takes effect in the player at once.
		this.mediaPlayer.setLooping(this.repeatMode.equals(RepeatMode.c));

		// The next item depends on repeat mode, because mode b wraps, so it is prepared again.
		if (notify) {
			prepareNextTrack();
		}
	}

	/**
	 * Starts the player service.
	 */
	public static void startService(Context context) {
		// Delegates to the deprecated startPlayerService, which uses the launcher's service class.
		startPlayerService(context);
	}

	/**
	 * The app's screens have become visible: the player notification follows.
	 */
	public static void notifyAppVisible(Context context) {
		// Sent only while the service runs, so showing the app never starts it.
		startAction(context, UpdatePlayerNotificationAction, true);
	}

	/**
	 * The app's screens are all hidden: the player notification follows.
	 */
	public static void notifyAppHidden(Context context) {
		// Same action as notifyAppVisible, and likewise only sent while running.
		startAction(context, UpdatePlayerNotificationAction, true);
	}

	/**
	 * A pending intent for one of the external actions (external_start_player, ...), from a section
	 * of the app such as the home screen widget.
	 */
	public static PendingIntent getExternalActionPendingIntent(Context context, String action, String section, int flags) {
		// Passes the flags through to PendingIntent.getService, with request code 0.
		return createPendingIntentWithSection(context, action, section, flags);
	}

	/**
	 * Where the queue plays: a, this device; b, a cast device; c, a Caskeid speaker.
	 */
	public enum RemoteMediaPlayerType {
		a,
		b,
		c;

		/**
		 * CAST is the same constant as b, not a fourth value.
		 */
		public static final RemoteMediaPlayerType CAST = b;
	}

	/**
	 * How a prepare went: a, the player is preparing the item; c, the item cannot be played here and
	 * now; d, the prepare failed.
	 */
	enum PrepareTrackResult {
		/**
		 * There is no b; callers compare results only against a.
		 */
		a,
		c,
		d
	}

	/**
	 * A prepare's result, with the message for the user when it did not go.
	 */
	static class PrepareTrackResultBundle {
		final PrepareTrackResult prepareTrackResult;
		@Nullable final String errorMessage;
		/**
		 * The constructions here always pass null for error.
		 */
		@Nullable final Exception error;

		PrepareTrackResultBundle(PrepareTrackResult prepareTrackResult, @Nullable String errorMessage, @Nullable Exception error) {
			this.prepareTrackResult = prepareTrackResult;
			this.errorMessage = errorMessage;
			this.error = error;
		}
	}

	/**
	 * Whether the player notification is shown: a, no; b, yes.
	 */
	enum NotificationState {
		a,
		b
	}

	/**
	 * The audio focus held: a, none; b, lost for a while with ducking allowed; c, held.
	 */
	enum AudioFocus {
		a,
		b,
		c
	}

	/**
	 * Publishes the play position at a fixed interval while playing.
	 */
	static class PlayProgressTicker implements Runnable {
		/**
		 * The service whose handler runs the ticks and whose position is published.
		 */
		private final SDIPlayerService service;
		private final long intervalMs;
		private boolean running;

		PlayProgressTicker(SDIPlayerService service, long intervalMs) {
			this.service = service;
			this.intervalMs = intervalMs;
		}

		/** Starts ticking. */
		void start() {
			// stop() first, so calling start twice never leaves two ticks queued.
			stop();
			running = true;
			service.getHandler().postDelayed(this, intervalMs);
		}

		/** Stops ticking. */
		void stop() {
			running = false;
			service.getHandler().removeCallbacks(this);
		}

		@Override
		public void run() {
			// The flag covers a tick already running when stop was called.
			if (!running) {
				return;
			}
			service.updatePositionFromPlayer();
			// Reposted after each tick, so the interval counts from the end of the previous tick.
			service.getHandler().postDelayed(this, intervalMs);
		}
	}

	/**
	 * Stops the service once it has been idle (neither preparing nor playing) for a while.
	 */
	static class PlayerCountdownTimer implements Runnable {
		/**
		 * Ten minutes: 10 × 60 × 1000 = 600000 ms.
		 */
		private static final long IDLE_MS = 10 * 60 * 1000L;

		private final SDIPlayerService service;
		private final Handler handler;
		/**
		 * While held, restartUnlessHeld does nothing, so incoming intents cannot start the idle
		 * countdown during playback.
		 */
		private boolean held;

		PlayerCountdownTimer(SDIPlayerService service, Handler handler) {
			this.service = service;
			this.handler = handler;
		}

		/** Counts down afresh, unless held. */
		void restartUnlessHeld() {
			// Lets onHandleIntent restart the countdown only when the player is not busy.
			if (!held) {
				restart();
			}
		}

		/** Holds the countdown while the player is busy. */
		void hold() {
			// Holding cancels any queued stop.
			held = true;
			handler.removeCallbacks(this);
		}

		/** Starts the countdown afresh. */
		void restart() {
			held = false;
			handler.removeCallbacks(this);
			// Any earlier pending stop is removed first, so only the latest countdown counts.
			handler.postDelayed(this, IDLE_MS);
		}

		@Override
		public void run() {
			// The service is stopped only if the player is still not playing or preparing when the
			// time runs out.
			if (!service.isActivelyPlaying()) {
				service.stopSelf();
			}
		}
	}

	/**
	 * Keeps the service's wake lock while the player is busy, and lets it go a while after the
	 * player goes idle.
	 */
	static class WakelockCountdownTimer implements Runnable {
		/**
		 * One minute: 60 × 1000 = 60000 ms.
		 */
		private static final long RELEASE_AFTER_MS = 60 * 1000L;

		private final SDIPlayerService service;
		private final Handler handler;

		WakelockCountdownTimer(SDIPlayerService service, Handler handler) {
			this.service = service;
			this.handler = handler;
		}

		/** Starts the countdown to releasing the wake lock. */
		void startCountdown() {
			// Restarting replaces any earlier countdown.
			handler.removeCallbacks(this);
			handler.postDelayed(this, RELEASE_AFTER_MS);
		}

		/** Holds the wake lock. */
		void hold() {
			handler.removeCallbacks(this);
			// The lock is taken again if an earlier countdown released it.
			if (!service.wakeLock.isHeld()) {
				service.wakeLock.acquire();
			}
		}

		@Override
		public void run() {
			// Released only when held, so it is never released twice.
			if (service.wakeLock.isHeld()) {
				service.wakeLock.release();
			}
		}
	}

	/**
	 * The play queue as saved between runs of the service.
	 */
	static class SavedQueue implements Serializable {
		/**
		 * Fixed at 1 to mark the format of the saved file.
		 */
		private static final long serialVersionUID = 1L;

		/**
		 * The items are written with the Java serialization of SDIPlayableItem.
		 */
		final ArrayList<SDIPlayableItem> items;
		final int queuePosition;
		final int positionPmsec;
		final boolean shuffled;

		SavedQueue(ArrayList<SDIPlayableItem> items, int queuePosition, int positionPmsec, boolean shuffled) {
			this.items = items;
			this.queuePosition = queuePosition;
			this.positionPmsec = positionPmsec;
			this.shuffled = shuffled;
		}

		static File getFile(Context context) {
			// One fixed file in the app's private files directory.
			return new File(context.getFilesDir(), "player_queue.ser");
		}
	}

	/**
	 * Saves the play queue as it is when the runnable is made (on the service thread); the file is
	 * written on the executor.
	 */
	static class SaveQueueRunnable implements Runnable {
		/**
		 * The application context is kept, so the file write does not depend on the service
		 * instance.
		 */
		private final Context context;
		private final SavedQueue savedQueue;

		SaveQueueRunnable(SDIPlayerService service) {
			this.context = service.getApplicationContext();
			// The snapshot copies the list and clamps the position to at least 0, so later queue
			// edits do not change what this save writes.
			this.savedQueue = new SavedQueue(new ArrayList<>(service.playQueue), service.queuePosition, Math.max(0, service.lastPosition), service.shuffleEnabled);
		}

		@Override
		public void run() {
			final File file = SavedQueue.getFile(context);
			// Each save overwrites the whole file.
			try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
				out.writeObject(savedQueue);
			} catch (IOException e) {
				JSALogUtil.logError("error saving play queue", e);
				// A failed write deletes the file, so no partial file is left for
				// ReloadQueueAsyncTask.
				file.delete();
			}
		}
	}

	/**
	 * Reads the saved play queue off the service thread, then restores it on the service's looper,
	 * prepared at the saved position without playing.
	 */
	static class ReloadQueueAsyncTask implements Runnable {
		/**
		 * The service whose queue is refilled.
		 */
		private final SDIPlayerService service;
		private final Handler handler;
		/**
		 * Written by cancel and read in the posted runnable, which may run on another thread.
		 */
		private volatile boolean cancelled;

		ReloadQueueAsyncTask(SDIPlayerService service, Looper looper) {
			this.service = service;
			// Posts to the given looper, which reloadQueue takes from the service's handler.
			this.handler = new Handler(looper);
		}

		/** Starts reading. */
		void execute() {
			// A new thread per reload reads the file.
			new Thread(this, "ReloadQueue").start();
		}

		/** Cancels the restore. */
		void cancel(boolean mayInterrupt) {
			// Only the flag is set; a read in progress finishes, but its restore is skipped.
			cancelled = true;
		}

		@Override
		public void run() {
			final File file = SavedQueue.getFile(service.getApplicationContext());
			// No file means there is nothing to restore, and nothing is posted.
			if (!file.exists()) {
				return;
			}
			final SavedQueue savedQueue;
			try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
				savedQueue = (SavedQueue) in.readObject();
			} catch (IOException | ClassNotFoundException | ClassCastException e) {
				// A read or class error just leaves the queue empty.
				JSALogUtil.logError("error reading saved play queue", e);
				return;
			}
			// The restore runs on the service looper, because its methods assert the service
			// thread.
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Checked at restore time, so a cancel during the read still takes effect.
					if (!cancelled) {
						restore(savedQueue);
					}
				}
			});
		}

		private void restore(SavedQueue savedQueue) {
			final SDIPlayerService s = service;
			// An empty save, or a queue filled meanwhile, leaves the current queue alone.
			if (savedQueue.items.isEmpty() || !s.playQueue.isEmpty()) {
				return;
			}
			s.playQueue.addAll(savedQueue.items);
			// Clamped into the restored queue: 9 with 4 items gives 3.
			s.queuePosition = Math.max(0, Math.min(savedQueue.queuePosition, s.playQueue.size() - 1));
			// Shuffle is enabled after the position is set, so the order is built around it.
			if (savedQueue.shuffled) {
				s.enableShuffle();
			}
			s.cacheItems(savedQueue.items);
			s.notifyQueueChanged();
			s.writeQueueSize();
			s.writeQueuePosition();
			s.writeQueueState();
			// Prepared at the saved position without playing and without skipping ahead.
			s.prepareCurrentTrack(false, savedQueue.positionPmsec, false);
		}
	}

	/**
	 * Reloads an item from the database, so its details are fresh, and then sends the intent that
	 * needed it again.
	 */
	static class RenovateItemRunnable implements Runnable {
		/**
		 * The service whose cache is updated and which receives the intent again.
		 */
		private final SDIPlayerService service;
		private final SDIPlayableItem item;
		private final Intent intent;

		RenovateItemRunnable(SDIPlayerService service, SDIPlayableItem item, Intent intent) {
			this.service = service;
			this.item = item;
			this.intent = intent;
		}

		@Override
		public void run() {
			final SQLiteDatabase db = SDIApplication.getDbHelper().getReadableDatabase();
			// The item is rebuilt from the database by its P() value; when that yields nothing,
			// the cache is left as it was.
			final SDIPlayQueueItem renovated = createPlayQueueItem(db, item.P());
			if (renovated != null) {
				// The old entry is removed before the rebuilt item is cached, which skips it if it
				// has no image URL.
				service.removeItemFromCache(item);
				service.cacheItem(renovated);
			}
			// The intent is sent again whether or not the item was rebuilt.
			service.startService(intent);
		}
	}
}
