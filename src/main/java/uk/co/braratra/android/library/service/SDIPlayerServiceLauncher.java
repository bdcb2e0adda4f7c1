/*
 * Gives app code one object for driving playback. Each method forwards to a static
 * SDIPlayerService call, passing the application context and the service class fixed at
 * construction, so callers never name the service class. The list-based methods turn their ids
 * into a long array first. playReleases reads the release tracks from the database on the calling
 * thread before queueing them.
 */
package uk.co.braratra.android.library.service;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import nz.co.meldavia.android.util.JSAArrayUtil;

import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.eo.SDIReleaseBase;
import uk.co.braratra.android.library.eo.SDITrack;
import uk.co.braratra.android.library.service.SDIPlayerService.RemoteMediaPlayerType;
import uk.co.braratra.android.library.service.playerservice.SDIPlayerServiceUtil.QueueParams;
import uk.co.braratra.android.library.ui.helper.SDIPlayableItem;

/**
 * Sends the app's player requests to the player service class the app runs.
 */
public class SDIPlayerServiceLauncher {

    private final Context context;
    private final Class<? extends SDIPlayerService> serviceClass;
    private boolean queuedFromId;

    public SDIPlayerServiceLauncher(@NonNull Context context, @NonNull Class<? extends SDIPlayerService> serviceClass) {
        // Keeps the application context, so a launcher built from an activity does not hold on to
        // that activity.
        this.context = context.getApplicationContext();
        this.serviceClass = serviceClass;
    }

    /** @return the player service class */
    public Class<? extends SDIPlayerService> getServiceClass() {
        return serviceClass;
    }

    public void startPlayerService() {
        SDIPlayerService.startPlayerService(context, serviceClass);
    }

    /** Plays a new queue of items. */
    public void queue(@NonNull List<? extends SDIPlayableItem> items, @NonNull QueueParams queueParams) {
        SDIPlayerService.createQueueWithTracks(context, serviceClass, items, queueParams);
    }

    /** Plays a new queue of one item. */
    public void queueItem(@NonNull SDIPlayableItem item, @NonNull QueueParams queueParams) {
        SDIPlayerService.createQueueWithTrack(context, serviceClass, item, queueParams);
    }

    /** Plays a new queue of tracks by id. */
    public void queueTrackList(@NonNull List<Long> trackIds, @NonNull QueueParams queueParams) {
        // JSAArrayUtil turns the boxed list into the long array that queueLocalIds takes.
        queueLocalIds(JSAArrayUtil.toLongPrimitiveArray(trackIds), queueParams);
    }

    /** Makes a new queue of tracks by id, from the first, without playing. */
    public void queueTrackListWithDefaults(@NonNull List<Long> trackIds) {
        queueLocalIdsWithDefaults(JSAArrayUtil.toLongPrimitiveArray(trackIds));
    }

    /** Plays a new queue of tracks by id. */
    public void queueLocalIds(@NonNull long[] trackIds, @NonNull QueueParams queueParams) {
        SDIPlayerService.createQueueWithTrackIds(context, serviceClass, trackIds, queueParams);
    }

    /** Makes a new queue of tracks by id, from the first, without playing. */
    public void queueLocalIdsWithDefaults(@NonNull long[] trackIds) {
        // The same service call as queueLocalIds, with fixed params in place of the caller's.
        SDIPlayerService.createQueueWithTrackIds(context, serviceClass, trackIds, new QueueParams(0, false, false));
    }

    /** Plays a new queue of tracks by id. */
    public void queueAndPlay(@NonNull long[] trackIds, @NonNull QueueParams queueParams) {
        SDIPlayerService.createQueueWithTrackIds(context, serviceClass, trackIds, queueParams);
    }

    /** Adds tracks by id to the end of the queue. */
    public void appendToQueue(@NonNull long[] trackIds) {
        SDIPlayerService.addTrackIdsToQueue(context, serviceClass, trackIds);
    }

    /** Adds tracks by id to the queue, to play after what is queued. */
    public void queueNext(@NonNull long[] trackIds) {
        SDIPlayerService.addTrackIdsToQueue(context, serviceClass, trackIds);
    }

    /** Notes that the last queue was made from track ids. */
    public void setQueuedFromId(boolean queuedFromId) {
        this.queuedFromId = queuedFromId;
    }

    /** Plays the current item on from where it is. */
    public void resume() {
        SDIPlayerService.startPlayer(context, serviceClass, false);
    }

    public void startPlayback(boolean goNextOnPlaybackError) {
        SDIPlayerService.startPlayer(context, serviceClass, goNextOnPlaybackError);
    }

    public void pause() {
        // The action text must match what SDIPlayerService handles. The last argument sits where
        // stop passes mustBeRunning, and is fixed here at true.
        SDIPlayerService.startAction(context, serviceClass, "external_pause_player", true);
    }

    /** Stops playing; with mustBeRunning, only a running player is told. */
    public void stop(boolean mustBeRunning) {
        SDIPlayerService.startAction(context, serviceClass, "external_stop_player", mustBeRunning);
    }

    /** Clears the queue and stops, as when the user signs out. */
    public void destroyPlayer() {
        SDIPlayerService.clearPlayQueue(context, serviceClass);
    }

    /** Seeks the current item to a percentage of its length. */
    public void seekTo(float percent) {
        SDIPlayerService.setCurrentPositionPercent(context, serviceClass, percent);
    }

    /** Makes the item at a queue position the current one, without playing it. */
    public void setCurrentPosition(int queuePosition) {
        SDIPlayerService.setCurrentTrackAtQueuePosition(context, serviceClass, queuePosition, false, false);
    }

    public void play(int queuePosition, boolean play, boolean restart) {
        // play and restart are passed through unchanged; setCurrentPosition is this same call with
        // both set to false.
        SDIPlayerService.setCurrentTrackAtQueuePosition(context, serviceClass, queuePosition, play, restart);
    }

    /** Moves the queue item at one position to another (a drag in the play queue screen). */
    public void moveTrack(int fromPosition, int toPosition) {
        SDIPlayerService.moveTrack(context, serviceClass, fromPosition, toPosition);
    }

    public void removeItems(@NonNull int[] queuePositions) {
        SDIPlayerService.removeTracksAtPositions(context, serviceClass, queuePositions);
    }

    public void playNext() {
        SDIPlayerService.goNextTrack(context, serviceClass, true, true, true);
    }

    public void playPrevious() {
        SDIPlayerService.goPreviousOrRestartTrack(context, serviceClass, true, true);
    }

    public void changeShuffle() {
        SDIPlayerService.toggleShuffle(context, serviceClass);
    }

    public void changeRepeatMode() {
        SDIPlayerService.toggleRepeat(context, serviceClass);
    }

    /**
     * The playback settings have changed: the player notification is refreshed. The service hears
     * the settings themselves from the player model, and prepares the next item again with them.
     */
    public void reloadPlaybackSettings() {
        SDIPlayerService.updatePlayerNotification(context, serviceClass);
    }

    /** Plays the user's songs of a release. */
    public void playRelease(@NonNull SDIReleaseBase release) {
        // singletonList gives a fixed-size list, which is enough because playReleases only reads
        // it.
        playReleases(Collections.singletonList(release));
    }

    /** Plays the user's songs of releases, in order. */
    public void playReleases(@NonNull List<? extends SDIReleaseBase> releases) {
        // One query per release on the calling thread, so this blocks until every release's tracks
        // are listed.
        final SQLiteDatabase db = SDIApplication.getDbHelper().getReadableDatabase();
        final List<Long> trackIds = new ArrayList<>();
        for (SDIReleaseBase release : releases) {
            // Ids keep release order, and within each release the order listReleaseTracks gives.
            // For release A with 3 tracks and B with 2, the queue is A1, A2, A3, B1, B2.
            for (SDITrack.TaggedTrack track : SDITrack.listReleaseTracks(db, release.getId())) {
                trackIds.add(track.getId());
            }
        }
        // With no tracks nothing is sent, so an empty selection leaves the current queue as it
        // was.
        if (!trackIds.isEmpty()) {
            // Starts at position 0 with both flags true, unlike the false flags in
            // queueLocalIdsWithDefaults.
            queueTrackList(trackIds, new QueueParams(0, true, true));
        }
    }

    /**
     * Plays the queue there is, as it is: shuffle only applies to a queue being made.
     */
    public void playTracks(boolean shuffle) {
        // Passes true for goNextOnPlaybackError, so an item that fails to play moves on to the
        // next one.
        startPlayback(true);
    }

    /** Moves playback to a player type; deviceId names the device where the type has several. */
    public void setRemoteMediaPlayerType(@NonNull RemoteMediaPlayerType type, @Nullable String deviceId) {
        SDIPlayerService.setRemoteMediaPlayerType(context, serviceClass, type, deviceId);
    }

    /** Moves playback to a player type, only when it plays through conditionalType now. */
    public void setRemoteMediaPlayerTypeConditional(@NonNull RemoteMediaPlayerType type, @NonNull RemoteMediaPlayerType conditionalType) {
        SDIPlayerService.setRemoteMediaPlayerTypeConditional(context, serviceClass, type, conditionalType);
    }
}
