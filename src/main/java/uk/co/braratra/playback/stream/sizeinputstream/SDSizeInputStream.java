/*
 * Wraps an input stream with a size fixed by the caller and a running count of the bytes consumed,
 * which every read and skip made through it updates.
 */
package uk.co.braratra.playback.stream.sizeinputstream;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream that knows its total size in bytes (-1 when unknown) and counts the bytes read
 * from it.
 */
public class SDSizeInputStream extends FilterInputStream {

    private final long size;
    private long bytesRead;

    public SDSizeInputStream(InputStream in, long size) {
        super(in);
        this.size = size;
    }

    public long getSize() {
        return size;
    }

    public long getBytesRead() {
        return bytesRead;
    }

    @Override
    public int read() throws IOException {
        final int b = super.read();
        if (b != -1) {
            bytesRead++;
        }
        return b;
    }

    @Override
    public int read(byte[] buffer, int offset, int count) throws IOException {
        final int n = super.read(buffer, offset, count);
        // Only positive counts are added, so -1 at the end of the stream and a zero-length read
        // leave bytesRead unchanged.
        if (n > 0) {
            bytesRead += n;
        }
        return n;
    }

    @Override
    public long skip(long count) throws IOException {
        final long n = super.skip(count);
        // Skipped bytes count as read, so bytesRead follows the position in the underlying stream.
        bytesRead += n;
        return n;
    }
}
