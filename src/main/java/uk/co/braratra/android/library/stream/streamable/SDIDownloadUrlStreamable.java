/*
 * Streams an arbitrary url through streamUrl from the range the player asked for. The short
 * constructor passes -1 for both sizes and no file, so it never saves. The full constructor saves
 * only a whole-file request whose known content length fits the limit. No listener is given, so
 * saving fires no cache events.
 */
package uk.co.braratra.android.library.stream.streamable;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import uk.co.braratra.android.library.stream.SDIStreamService;
import uk.co.braratra.android.library.stream.util.SDIStreamUtil.HttpGetRequestContents;

/**
 * Serves any url through the media server. With a destination file, the bytes are also saved to
 * it, when the content is no bigger than the most that may be downloaded.
 */
public class SDIDownloadUrlStreamable extends SDIStreamService.Streamable {

    private final String url;
    private final HttpGetRequestContents contents;
    /**
     * A negative value means the size is unknown, and that alone blocks saving.
     */
    private final int contentLengthBytes;
    @Nullable private final File destinationFile;
    private final int maxDownloadBytes;

    public SDIDownloadUrlStreamable(@NonNull Context context, @NonNull String url, @NonNull HttpGetRequestContents contents, int timeoutMs,
                                    @NonNull InputStream inputStream, @NonNull OutputStream outputStream) {
        this(context, url, contents, timeoutMs, -1, null, -1, inputStream, outputStream);
    }

    public SDIDownloadUrlStreamable(@NonNull Context context, @NonNull String url, @NonNull HttpGetRequestContents contents, int timeoutMs,
                                    int contentLengthBytes, @Nullable File destinationFile, int maxDownloadBytes,
                                    @NonNull InputStream inputStream, @NonNull OutputStream outputStream) {
        super(timeoutMs, inputStream, outputStream);
        this.url = url;
        this.contents = contents;
        this.contentLengthBytes = contentLengthBytes;
        this.destinationFile = destinationFile;
        this.maxDownloadBytes = maxDownloadBytes;
    }

    @Override
    public boolean isFromNetwork() {
        return true;
    }

    @Override
    public void stream() throws IOException {
        final long rangeStart = contents.getRangeStart();
        // All four conditions must hold. A 3000-byte content under a 5000-byte limit with
        // rangeStart 0 is saved; rangeStart 100, a length of -1 or a 6000-byte content is only
        // streamed.
        final boolean save = destinationFile != null && rangeStart == 0 && contentLengthBytes >= 0 && contentLengthBytes <= maxDownloadBytes;
        streamUrl(url, rangeStart, save ? destinationFile : null, null);
    }
}
