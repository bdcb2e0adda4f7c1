/*
 * Fans out a streamable's progress events: StreamListener names the four events a stream reports
 * (start, progress, completion, failure), and ProxiedStreamListener forwards each one to every
 * listener in an array, so one stream can feed several observers through a single listener. The
 * outer class only holds these types; its private constructor keeps it from being instantiated.
 */
package uk.co.braratra.android.library.stream.streamer.util;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.IOException;

import uk.co.braratra.android.library.stream.SDIStreamService.Streamable;

/**
 * What a streamable tells about its progress.
 */
public final class SDIStreamerUtil {

    private SDIStreamerUtil() {
    }

    /**
     * Hears a streamable: it started, a number of bytes of the track have arrived, it completed
     * (the whole track has arrived), or it failed.
     */
    public interface StreamListener {

        void onStreamStarted(@NonNull Streamable streamable);

        /**
         * @param bytesReceived the bytes of the track received so far
         * @param totalBytes the track's size, -1 when unknown
         */
        void onStreamProgress(@NonNull Streamable streamable, long bytesReceived, long totalBytes);

        void onStreamCompleted(@NonNull Streamable streamable, long totalBytes);

        void onStreamFailed(@NonNull Streamable streamable, @Nullable IOException error);
    }

    /**
     * Passes every event to each of its listeners in turn.
     */
    public static class ProxiedStreamListener implements StreamListener {

        /**
         * The caller's array itself, not a copy, so changing its entries later changes who hears
         * the events. Null entries are allowed and skipped.
         */
        private final StreamListener[] listeners;

        public ProxiedStreamListener(@NonNull StreamListener[] listeners) {
            this.listeners = listeners;
        }

        @Override
        public void onStreamStarted(@NonNull Streamable streamable) {
            // Listeners are called in array order on the caller's thread; if one throws, the ones
            // after it hear nothing of this event.
            for (StreamListener listener : listeners) {
                if (listener != null) {
                    listener.onStreamStarted(streamable);
                }
            }
        }

        @Override
        public void onStreamProgress(@NonNull Streamable streamable, long bytesReceived, long totalBytes) {
            // Progress values pass through unchanged, so totalBytes stays -1 for every listener
            // when the size is unknown.
            for (StreamListener listener : listeners) {
                if (listener != null) {
                    listener.onStreamProgress(streamable, bytesReceived, totalBytes);
                }
            }
        }

        @Override
        public void onStreamCompleted(@NonNull Streamable streamable, long totalBytes) {
            for (StreamListener listener : listeners) {
                if (listener != null) {
                    listener.onStreamCompleted(streamable, totalBytes);
                }
            }
        }

        @Override
        public void onStreamFailed(@NonNull Streamable streamable, @Nullable IOException error) {
            for (StreamListener listener : listeners) {
                if (listener != null) {
                    listener.onStreamFailed(streamable, error);
                }
            }
        }
    }
}
