/*
 * Builds a ProxiedStreamListener over a two-element array: the required listener first, then the
 * optional second one. The second slot holds null when no second listener is given.
 */
package uk.co.braratra.android.library.stream.streamable.util;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import uk.co.braratra.android.library.stream.streamer.util.SDIStreamerUtil.ProxiedStreamListener;
import uk.co.braratra.android.library.stream.streamer.util.SDIStreamerUtil.StreamListener;

/**
 * Passes events to a listener and then to a second one, when there is a second.
 */
public class SimpleProxiedStreamListener extends ProxiedStreamListener {

    public SimpleProxiedStreamListener(@NonNull StreamListener listener, @Nullable StreamListener secondListener) {
        super(new StreamListener[]{listener, secondListener});
    }
}
