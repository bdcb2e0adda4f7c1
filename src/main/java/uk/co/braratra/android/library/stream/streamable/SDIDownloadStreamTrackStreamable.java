/*
 * Asks its FormatFetcher for the track id and format only when streaming starts, then builds the
 * signed locker url through SDIStreamService.getStreamUrl. It passes that url to streamUrl from
 * the requested range start, with no cache file and no listener. Nothing is written to disk and no
 * stream events fire.
 */
package uk.co.braratra.android.library.stream.streamable;

import android.content.Context;
import android.support.annotation.NonNull;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import uk.co.braratra.android.library.eo.SDIFormat;
import uk.co.braratra.android.library.stream.SDIStreamService;
import uk.co.braratra.android.library.stream.util.SDIStreamUtil.HttpGetRequestContents;

/**
 * Streams a track of the user's locker from the store without caching it, in the format the
 * fetcher gives.
 */
public class SDIDownloadStreamTrackStreamable extends SDIStreamService.DownloadStreamTrackStreamable {

    private final Context context;
    private final FormatFetcher formatFetcher;
    private final HttpGetRequestContents contents;

    public SDIDownloadStreamTrackStreamable(@NonNull Context context, @NonNull FormatFetcher formatFetcher, @NonNull HttpGetRequestContents contents,
                                            int timeoutMs, @NonNull InputStream inputStream, @NonNull OutputStream outputStream) {
        super(timeoutMs, inputStream, outputStream);
        this.context = context;
        this.formatFetcher = formatFetcher;
        this.contents = contents;
    }

    @Override
    public long getTrackId() {
        return formatFetcher.getTrackId();
    }

    @Override
    public void stream() throws IOException {
        final SDIFormat format = formatFetcher.getFormat();
        // With no format, the request fails before any header reaches the connection.
        if (format == null) {
            throw new IOException("no format to stream track " + formatFetcher.getTrackId() + " in");
        }
        streamUrl(SDIStreamService.getStreamUrl(context, formatFetcher.getTrackId(), format.getSdiId()), contents.getRangeStart(), null, null);
    }

    /**
     * Says which track to stream, and in which format.
     */
    public interface FormatFetcher {
        /**
         * May return null, which stream() turns into an IOException naming the track id.
         */
        SDIFormat getFormat();

        long getTrackId();
    }
}
