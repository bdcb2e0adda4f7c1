/*
 * Holds a file, an optional mime type and a start offset, all fixed at construction. When
 * streamed, it hands them to streamFile, which seeks to the offset (or to byte 0 when the offset
 * is past the end) and writes the headers and the rest of the file.
 */
package uk.co.braratra.android.library.stream.streamable;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import uk.co.braratra.android.library.stream.SDIStreamService;

/**
 * Serves a file on the device, from the byte the player asks for.
 */
public class SDILocalFileStreamable extends SDIStreamService.LocalFileStreamable {

    private final File file;
    /**
     * Written into the response headers as given; may be null.
     */
    @Nullable private final String mimeType;
    private final long rangeStart;

    public SDILocalFileStreamable(@NonNull File file, @Nullable String mimeType, long rangeStart, int timeoutMs,
                                  @NonNull InputStream inputStream, @NonNull OutputStream outputStream) {
        super(timeoutMs, inputStream, outputStream);
        this.file = file;
        this.mimeType = mimeType;
        this.rangeStart = rangeStart;
    }

    @NonNull
    @Override
    public File getFile() {
        return file;
    }

    @Override
    public void stream() throws IOException {
        streamFile(file, mimeType, rangeStart);
    }
}
