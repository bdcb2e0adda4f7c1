/*
 * Adds one setter to StreamListener. The implementations use the streamable set through it
 * whenever an event's source cannot supply the cache track.
 */
package uk.co.braratra.android.library.stream.streamable.util;

import android.support.annotation.NonNull;

import uk.co.braratra.android.library.stream.SDIStreamService.CacheTrackStreamable;
import uk.co.braratra.android.library.stream.streamer.util.SDIStreamerUtil.StreamListener;

/**
 * A listener that works on the cache track of a failover streamable, whose track may change on a
 * failover. It is built before the streamable, and is given it once the streamable exists.
 */
public interface FailoverCacheTrackableStreamListener extends StreamListener {

    void setStreamable(@NonNull CacheTrackStreamable streamable);
}
