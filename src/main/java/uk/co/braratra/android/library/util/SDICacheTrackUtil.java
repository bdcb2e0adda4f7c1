/*
 * Finds streamed cache tracks whose stored format is below a requested bit rate. It selects
 * complete stream tracks through the typed database helper, using the caller's database, then
 * filters them in memory by their derived format.
 */
package uk.co.braratra.android.library.util;

import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import nz.co.meldavia.android.database.JSATypedDbBase;

import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.eo.SDIFormat;
import uk.co.braratra.android.library.eo.database.model.SDIDbeCacheTrack;
import uk.co.braratra.android.library.eo.database.model.SDIDbeCacheTrack.CacheState;
import uk.co.braratra.android.library.eo.database.model.SDIDbeCacheTrack.TrackSource;

/**
 * Queries over the cache tracks.
 */
public final class SDICacheTrackUtil {

    private SDICacheTrackUtil() {
    }

    /**
     * @return the complete stream cache tracks whose format's bit rate is below newQuality: the
     * streamed tracks worth downloading again in the better format
     */
    @NonNull
    public static List<SDIDbeCacheTrack> getUpgradeableCacheTracks(final int newQuality, @NonNull final SQLiteDatabase db) {
        final JSATypedDbBase<SDIDbeCacheTrack> cacheTrackDb = SDIApplication.getDbHelper().getTypedDb(SDIDbeCacheTrack.class);
        // Column names and values pair up by index, so this selects rows whose source is a stream
        // download and whose state is complete.
        final List<SDIDbeCacheTrack> streamed = cacheTrackDb.getSelectedItems(
                new String[]{"sdicachetrack_track_source", "sdicachetrack_cache_state"},
                new String[]{TrackSource.DOWNLOAD_STREAM_TRACK.toString(), CacheState.COMPLETE.toString()},
                db,
                true);
        final List<SDIDbeCacheTrack> upgradeable = new ArrayList<>();
        for (final SDIDbeCacheTrack cacheTrack : streamed) {
            final SDIFormat format = cacheTrack.getDerivedFormat();
            // The test is strictly below: with newQuality 320, a 128 track is kept and a 320 one
            // is not. Tracks without a derived format are skipped.
            if (format != null && format.getBitrate() < newQuality) {
                upgradeable.add(cacheTrack);
            }
        }
        return upgradeable;
    }
}
