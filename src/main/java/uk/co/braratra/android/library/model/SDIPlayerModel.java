/*
 * Holds no state of its own: every value lives as a property of the root application model and is
 * read back with a default when unset. The player service writes through the inner Writer, which
 * turns each StateWriter call into one setProperty. The screens, and a restarted service, read
 * through the getters. The queue is a list property plus a separate size property, so both must be
 * written for getPlayQueue and hasPlayQueueItems to agree. Player settings live in the default
 * preferences, with a notification after each write.
 */
package uk.co.braratra.android.library.model;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import nz.co.meldavia.android.event.JSAOnEventListener;
import nz.co.meldavia.android.event.events.JSAPropertyChangeEvent;

import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.eo.SDIFormat;
import uk.co.braratra.android.library.service.playerservice.SDIPlayerServiceUtil.PlayerState;
import uk.co.braratra.android.library.service.playerservice.SDIPlayerServiceUtil.RepeatMode;
import uk.co.braratra.android.library.service.playerservice.SDIPlayerServiceUtil.StateWriter;
import uk.co.braratra.android.library.ui.helper.SDIPlayableItem;
import uk.co.braratra.android.library.ui.helper.SDIPurchasableRelease;
import uk.co.braratra.android.library.ui.helper.SDIServerPlayQueueItem;

/**
 * The player's published state: what the player service writes through its {@link Writer}, for
 * the screens and the service itself (after a restart) to read. Every write is a property of the
 * application model, so its listeners hear each change under the property's name.
 */
public class SDIPlayerModel {

	/**
	 * Property names shared by the Writer and the getters; a write and its matching read must use
	 * the same constant.
	 */
	public static final String PROPERTY_PLAYER_STATE = "player_state";
	public static final String PROPERTY_PLAYER_INFO = "player_info";
	public static final String PROPERTY_PLAY_QUEUE = "play_queue";
	public static final String PROPERTY_PLAY_QUEUE_SIZE = "current_play_queue_count";
	public static final String PROPERTY_PLAY_QUEUE_CHANGED = "play_queue_changed";
	public static final String PROPERTY_QUEUE_POSITION = "queue_position";
	public static final String PROPERTY_DURATION = "player_duration";
	public static final String PROPERTY_BUFFER_PERCENT = "player_buffer_percent";
	public static final String PROPERTY_POSITION = "player_position";
	public static final String PROPERTY_PREVIOUS_ITEM = "player_previous_item";
	public static final String PROPERTY_CURRENT_ITEM = "current_track_item";
	public static final String PROPERTY_NEXT_ITEM = "player_next_item";
	public static final String PROPERTY_SHUFFLE = "player_shuffle";
	public static final String PROPERTY_REPEAT_MODE = "player_repeat_mode";
	public static final String PROPERTY_FORMAT = "player_format";
	public static final String PROPERTY_CURRENT_RELEASE = "player_current_release";
	public static final String PROPERTY_ALBUM_ART = "album_art";

	/**
	 * Keys in the default preferences, not root-model properties.
	 */
	public static final String PREF_HARDWARE_ACCELERATION = "hardware_acceleration";
	public static final String PREF_OPEN_SLES = "open_sles_enabled";
	public static final String PREF_LOCK_SCREEN_WIDGET = "use_lock_screen_widget";

	private final SDIApplicationModel mRoot;

	public SDIPlayerModel(SDIApplicationModel root) {
		mRoot = root;
	}

	/** Hears the player's property changes (the application model's listeners hear them all). */
	public boolean addListener(JSAOnEventListener<JSAPropertyChangeEvent> listener) {
		return mRoot.addListener(listener);
	}

	public boolean removeListener(JSAOnEventListener<JSAPropertyChangeEvent> listener) {
		return mRoot.removeListener(listener);
	}

	// region reads for the player service

	/** The play queue published last, or null when none was published in this process. */
	@Nullable
	public List<SDIPlayableItem> getPlayQueueOrNull() {
		// setPlayQueue publishes an unmodifiable copy, but Writer.writePlayQueue passes the
		// service's own list straight to setProperty, so callers must not change the list they
		// get.
		return mRoot.getProperty(PROPERTY_PLAY_QUEUE, null);
	}

	/** The published queue position, -1 for none. */
	public int getCurrentTrackIndex() {
		return mRoot.getProperty(PROPERTY_QUEUE_POSITION, -1);
	}

	/** Whether shuffle was on. */
	public boolean isShuffling() {
		return mRoot.getProperty(PROPERTY_SHUFFLE, Boolean.FALSE);
	}

	/** The last known play position in ms, 0 when none. */
	public int getLastPosition() {
		// Clamps negatives to 0, so an unset or -1 position reads as 0 here while
		// getCurrentTrackPosition still returns -1.
		return Math.max(0, mRoot.getProperty(PROPERTY_POSITION, 0));
	}

	/** Whether a queue is waiting to be restored into the player. */
	public boolean hasPendingRestore() {
		// Tests only whether a queue property exists, not whether it holds items; a published
		// empty list still counts as pending.
		return getPlayQueueOrNull() != null;
	}

	/** The repeat mode, none by default. */
	public RepeatMode getRepeatMode() {
		return mRoot.getProperty(PROPERTY_REPEAT_MODE, RepeatMode.a);
	}

	/** Publishes the format the current track plays in; null when unknown. */
	public void setCurrentFormat(@Nullable SDIFormat format) {
		mRoot.setProperty(PROPERTY_FORMAT, format);
	}

	// endregion

	// region reads for the screens

	@Nullable
	public SDIFormat getCurrentFormat() {
		return mRoot.getProperty(PROPERTY_FORMAT, null);
	}

	public PlayerState getPlayerState() {
		return mRoot.getProperty(PROPERTY_PLAYER_STATE, PlayerState.a);
	}

	public PlayerState getPlayState() {
		return getPlayerState();
	}

	public PlayerState getState() {
		return getPlayerState();
	}

	@Nullable
	public SDIPlayableItem getCurrentItem() {
		return mRoot.getProperty(PROPERTY_CURRENT_ITEM, null);
	}

	@Nullable
	public SDIPlayableItem getCurrentTrackItem() {
		return getCurrentItem();
	}

	@Nullable
	public SDIPlayableItem getPreviousItem() {
		return mRoot.getProperty(PROPERTY_PREVIOUS_ITEM, null);
	}

	@Nullable
	public SDIPlayableItem getNextItem() {
		return mRoot.getProperty(PROPERTY_NEXT_ITEM, null);
	}

	public int getCurrentTrackDuration() {
		// -1 means no duration has been written yet.
		return mRoot.getProperty(PROPERTY_DURATION, -1);
	}

	public int getCurrentTrackPosition() {
		return mRoot.getProperty(PROPERTY_POSITION, -1);
	}

	public int getCurrentTrackBufferPercent() {
		return mRoot.getProperty(PROPERTY_BUFFER_PERCENT, 0);
	}

	/** How far into the current track play is, 0 to 100; 0 while the duration is unknown. */
	public int getCurrentTrackPercent() {
		final int duration = getCurrentTrackDuration();
		final int position = getCurrentTrackPosition();
		// Covers the unknown-duration default of -1, prevents division by zero, and maps an unset
		// position to 0.
		if (duration <= 0 || position <= 0) {
			return 0;
		}
		// Multiplies in long before dividing so large millisecond values cannot overflow int, and
		// caps at 100 if the position passes the duration. For example, position 90000 and
		// duration 240000 give 9000000 / 240000 = 37.
		return (int) Math.min(100L, (100L * position) / duration);
	}

	public int getPlayQueueCount() {
		return mRoot.getProperty(PROPERTY_PLAY_QUEUE_SIZE, 0);
	}

	public boolean hasPlayQueueItems() {
		// Reads the size property, not the list, so it depends on the size being written in step
		// with the queue.
		return getPlayQueueCount() > 0;
	}

	/** The published queue, empty when none. */
	public List<SDIPlayableItem> getPlayQueue() {
		final List<SDIPlayableItem> queue = getPlayQueueOrNull();
		// Returns the shared empty list instead of null; callers can iterate it but not change it.
		return queue != null ? queue : Collections.<SDIPlayableItem>emptyList();
	}

	/** Publishes a queue put together outside the player service (a copy of it). */
	public void setPlayQueue(List<? extends SDIPlayableItem> playQueue) {
		// The copy is taken before publishing, so later changes to the caller's list do not reach
		// readers. A null argument throws in the copy before anything is published.
		mRoot.setProperty(PROPERTY_PLAY_QUEUE, Collections.unmodifiableList(new ArrayList<SDIPlayableItem>(playQueue)));
		mRoot.setProperty(PROPERTY_PLAY_QUEUE_SIZE, playQueue.size());
	}

	/** The shop release whose tracks were queued last, or null. */
	@Nullable
	public SDIPurchasableRelease getCurrentRelease() {
		return mRoot.getProperty(PROPERTY_CURRENT_RELEASE, null);
	}

	/** The store id of the current track, -1 when it has none. */
	public long getCurrentTrackSdiId() {
		final SDIPlayableItem item = getCurrentItem();
		// Only server queue items carry a store id; other item kinds, and no current item, give
		// -1.
		return item instanceof SDIServerPlayQueueItem ? ((SDIServerPlayQueueItem) item).getSdiId() : -1L;
	}

	/** Only streamed: the current track is not stored on the device. */
	public boolean isStreamOnly() {
		final SDIPlayableItem item = getCurrentItem();
		// No current item counts as not stream-only.
		return item != null && !item.isDownloaded();
	}

	@Nullable
	public SDIFormat getCurrentTrackFormat() {
		return getCurrentFormat();
	}

	/**
	 * The album art at a release image URL, from the app's image loader: null until it has
	 * loaded, and then the model tells {@link #PROPERTY_ALBUM_ART} so the player shows it.
	 * Called on the main thread.
	 */
	@Nullable
	public Bitmap getAlbumArt(@Nullable final String imageUrl) {
		// Volley's ImageLoader.get calls the listener at once with isImmediate true. The container
		// it returns holds the cached bitmap, or null when none is cached yet.
		final ImageLoader imageLoader = SDIApplication.getImageLoader();
		if (imageUrl == null || imageLoader == null) {
			return null;
		}
		return imageLoader.get(imageUrl, new ImageLoader.ImageListener() {
			@Override
			public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
				// The immediate callback is skipped because get already returns its bitmap. Only a
				// later load notifies, with the URL as the value, so a listener can call
				// getAlbumArt again and get the now-cached bitmap.
				if (!isImmediate && response.getBitmap() != null) {
					mRoot.notifyPropertyChanged(PROPERTY_ALBUM_ART, imageUrl);
				}
			}

			@Override
			public void onErrorResponse(VolleyError error) {
				// no art: the page stays empty
			}
		}).getBitmap();
	}

	// region the player's settings, kept in the default preferences

	private SharedPreferences preferences() {
		return PreferenceManager.getDefaultSharedPreferences(mRoot.getContext());
	}

	/** Lets tracks play one into the other without a gap (read back through the preferences model). */
	public void setGaplessPlaybackPermitted(boolean permitted) {
		// Writes under the preferences model's key so that SDIPreferencesModel.isGaplessPlayback
		// reads it, then notifies under that same key.
		preferences().edit().putBoolean(SDIPreferencesModel.PREF_GAPLESS_PLAYBACK, permitted).commit();
		mRoot.notifyPropertyChanged(SDIPreferencesModel.PREF_GAPLESS_PLAYBACK, permitted);
	}

	public String getHardwareAcceleration() {
		// "auto" is returned when the user never chose a setting.
		return preferences().getString(PREF_HARDWARE_ACCELERATION, "auto");
	}

	public void setHardwareAcceleration(String hardwareAcceleration) {
		preferences().edit().putString(PREF_HARDWARE_ACCELERATION, hardwareAcceleration).commit();
		mRoot.notifyPropertyChanged(PREF_HARDWARE_ACCELERATION, hardwareAcceleration);
	}

	public boolean isOpenSlesEnabled() {
		return preferences().getBoolean(PREF_OPEN_SLES, false);
	}

	public void setOpenSlesEnabled(Boolean enabled) {
		// A null Boolean is stored as false, while the notification carries the value as passed.
		preferences().edit().putBoolean(PREF_OPEN_SLES, enabled != null && enabled).commit();
		mRoot.notifyPropertyChanged(PREF_OPEN_SLES, enabled);
	}

	public boolean isUseLockScreenWidget() {
		// Defaults to on, unlike the other player booleans here.
		return preferences().getBoolean(PREF_LOCK_SCREEN_WIDGET, true);
	}

	public void setUseLockScreenWidget(boolean use) {
		preferences().edit().putBoolean(PREF_LOCK_SCREEN_WIDGET, use).commit();
		mRoot.notifyPropertyChanged(PREF_LOCK_SCREEN_WIDGET, use);
	}

	// endregion

	/** Name of the player that plays now, as the player gives it. */
	@Nullable
	public String getPlayerInfo() {
		return mRoot.getProperty(PROPERTY_PLAYER_INFO, null);
	}

	// endregion

	/**
	 * The player service's writer of this model.
	 */
	public class Writer implements StateWriter {

		/**
		 * Each method below is one setProperty under its constant. getPlayQueue and
		 * getPlayQueueCount read different properties, so a queue write without a size write
		 * leaves them out of step.
		 */
		@Override
		public void writePlayerState(PlayerState playerState) {
			mRoot.setProperty(PROPERTY_PLAYER_STATE, playerState);
		}

		@Override
		public void writePlayerInfo(String mediaPlayerInfo) {
			mRoot.setProperty(PROPERTY_PLAYER_INFO, mediaPlayerInfo);
		}

		@Override
		public void writePlayQueue(List<SDIPlayableItem> playQueue) {
			mRoot.setProperty(PROPERTY_PLAY_QUEUE, playQueue);
		}

		@Override
		public void writePlayQueueSize(int queueSize) {
			mRoot.setProperty(PROPERTY_PLAY_QUEUE_SIZE, queueSize);
		}

		@Override
		public void notifyPlayQueueChanged() {
			// Uses notifyPropertyChanged rather than setProperty, with null as the value, so the
			// event carries no data; listeners read the queue through getPlayQueue.
			mRoot.notifyPropertyChanged(PROPERTY_PLAY_QUEUE_CHANGED, null);
		}

		@Override
		public void writeDuration(int durationPmsec) {
			mRoot.setProperty(PROPERTY_DURATION, durationPmsec);
		}

		@Override
		public void writeBufferPercent(int bufferPercent) {
			mRoot.setProperty(PROPERTY_BUFFER_PERCENT, bufferPercent);
		}

		@Override
		public void writeLastPosition(int position) {
			// Written in milliseconds; getLastPosition clamps it to zero or more, while
			// getCurrentTrackPosition returns it as written.
			mRoot.setProperty(PROPERTY_POSITION, position);
		}

		@Override
		public void writeQueuePosition(int queuePosition) {
			mRoot.setProperty(PROPERTY_QUEUE_POSITION, queuePosition);
		}

		@Override
		public void writePreviousItem(SDIPlayableItem item) {
			mRoot.setProperty(PROPERTY_PREVIOUS_ITEM, item);
		}

		@Override
		public void writeCurrentItem(SDIPlayableItem item) {
			mRoot.setProperty(PROPERTY_CURRENT_ITEM, item);
		}

		@Override
		public void writeNextItem(SDIPlayableItem item) {
			mRoot.setProperty(PROPERTY_NEXT_ITEM, item);
		}

		@Override
		public void writeShuffleEnabled(boolean shuffleEnabled) {
			mRoot.setProperty(PROPERTY_SHUFFLE, shuffleEnabled);
		}

		@Override
		public void writeRepeatMode(RepeatMode repeatMode) {
			mRoot.setProperty(PROPERTY_REPEAT_MODE, repeatMode);
		}

		/** Publishes the shop release whose tracks were just queued to play. */
		public void setCurrentRelease(SDIPurchasableRelease release) {
			// Not part of StateWriter, so callers need the Writer type, not the interface, to
			// reach it.
			mRoot.setProperty(PROPERTY_CURRENT_RELEASE, release);
		}
	}
}
