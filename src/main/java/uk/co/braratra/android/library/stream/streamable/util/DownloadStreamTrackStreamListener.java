/*
 * Broadcasts the same "track_cache_state_updated" intent as the preview listener once a locker
 * track's cache file is complete. It sends through the context passed to the constructor rather
 * than the application instance. The other events do nothing, and the track id is read from the
 * held streamable, not the event source.
 */
package uk.co.braratra.android.library.stream.streamable.util;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.IOException;

import nz.co.meldavia.android.broadcast.JSABroadcastSender;

import uk.co.braratra.android.library.stream.SDIStreamService.CacheTrackStreamable;
import uk.co.braratra.android.library.stream.SDIStreamService.Streamable;

/**
 * Announces a locker track whose stream cache file is complete: it now plays without a
 * connection, so the player and the music lists update.
 */
public class DownloadStreamTrackStreamListener implements FailoverCacheTrackableStreamListener {

    private final Context context;
    @Nullable private CacheTrackStreamable streamable;

    public DownloadStreamTrackStreamListener(@NonNull Context context, @Nullable CacheTrackStreamable streamable) {
        this.context = context;
        this.streamable = streamable;
    }

    @Override
    public void setStreamable(@NonNull CacheTrackStreamable streamable) {
        this.streamable = streamable;
    }

    @Override
    public void onStreamStarted(@NonNull Streamable source) {
    }

    @Override
    public void onStreamProgress(@NonNull Streamable source, long bytesReceived, long totalBytes) {
    }

    @Override
    public void onStreamCompleted(@NonNull Streamable source, long totalBytes) {
        final Intent intent = new Intent("track_cache_state_updated");
        // The id is read at completion from whichever streamable was set last; with none, the
        // intent carries no track_id.
        if (streamable != null) {
            intent.putExtra("track_id", streamable.getTrackId());
        }
        JSABroadcastSender.send(context, intent);
    }

    @Override
    public void onStreamFailed(@NonNull Streamable source, @Nullable IOException error) {
    }
}
