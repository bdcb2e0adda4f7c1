/*
 * streamUrl calls onStreamStarted when it opens the cache file, onStreamCompleted after closing
 * the whole file, and onStreamFailed on an IOException while the file is open. Each event resolves
 * the cache track, then sets its state, its size when one is known and its last access time. The
 * row is then written through the typed database on the handle passed in. Progress events are
 * ignored.
 */
package uk.co.braratra.android.library.stream.streamable.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.IOException;
import java.util.Date;

import nz.co.meldavia.android.database.JSATypedDbBase;

import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.eo.database.model.SDIDbeCacheTrack;
import uk.co.braratra.android.library.eo.database.model.SDIDbeCacheTrack.CacheState;
import uk.co.braratra.android.library.stream.SDIStreamService.CacheTrackStreamable;
import uk.co.braratra.android.library.stream.SDIStreamService.Streamable;

/**
 * Keeps a cache track's row in step with its file while a streamable fills it: incomplete while
 * it fills, complete with its size when it is full, empty (and the partial file deleted) when the
 * stream fails.
 */
public class CacheTrackStreamListener implements FailoverCacheTrackableStreamListener {

    /**
     * Handle used for every row update; this class never opens or closes it.
     */
    private final SQLiteDatabase db;
    /**
     * Used when an event's source is not a cache-track streamable; may be null until setStreamable
     * is called.
     */
    @Nullable private CacheTrackStreamable streamable;

    public CacheTrackStreamListener(@NonNull Context context, @NonNull SQLiteDatabase db, @Nullable CacheTrackStreamable streamable) {
        this.db = db;
        this.streamable = streamable;
    }

    @Override
    public void setStreamable(@NonNull CacheTrackStreamable streamable) {
        this.streamable = streamable;
    }

    @Override
    public void onStreamStarted(@NonNull Streamable source) {
        final SDIDbeCacheTrack cacheTrack = getCacheTrack(source);
        if (cacheTrack != null) {
            // -1 leaves the stored size unchanged while the file is still filling.
            update(cacheTrack, CacheState.INCOMPLETE, -1);
        }
    }

    @Override
    public void onStreamProgress(@NonNull Streamable source, long bytesReceived, long totalBytes) {
    }

    @Override
    public void onStreamCompleted(@NonNull Streamable source, long totalBytes) {
        final SDIDbeCacheTrack cacheTrack = getCacheTrack(source);
        if (cacheTrack != null) {
            // The total bytes read become the row's stored size.
            update(cacheTrack, CacheState.COMPLETE, (int) totalBytes);
        }
    }

    @Override
    public void onStreamFailed(@NonNull Streamable source, @Nullable IOException error) {
        final SDIDbeCacheTrack cacheTrack = getCacheTrack(source);
        if (cacheTrack != null) {
            // The half-written file is deleted before the row is marked empty, so a later request
            // does not find a partial file.
            cacheTrack.getLocalFile().delete();
            update(cacheTrack, CacheState.EMPTY, -1);
        }
    }

    /** The track of the streamable that sent the event, else of the one this listener was given. */
    @Nullable
    private SDIDbeCacheTrack getCacheTrack(@NonNull Streamable source) {
        if (source instanceof CacheTrackStreamable) {
            return ((CacheTrackStreamable) source).getCacheTrack();
        }
        // With neither a cache-track source nor a stored streamable, the event changes nothing.
        return streamable != null ? streamable.getCacheTrack() : null;
    }

    private void update(@NonNull SDIDbeCacheTrack cacheTrack, @NonNull CacheState cacheState, int contentLengthBytes) {
        cacheTrack.setCacheState(cacheState);
        if (contentLengthBytes >= 0) {
            cacheTrack.setContentLengthBytes(contentLengthBytes);
        }
        // Every state change also refreshes the last access time.
        cacheTrack.setLastAccessTimestamp(new Date());
        final JSATypedDbBase<SDIDbeCacheTrack> cacheTrackDb = SDIApplication.getDbHelper().getTypedDb(SDIDbeCacheTrack.class);
        cacheTrackDb.updateItem(cacheTrack, db);
    }
}
