/*
 * Opens an HTTP GET as an SDSizeInputStream that starts at a byte offset, sending a Range header
 * when the offset is positive. The response code decides whether the body can be used, and a 200
 * answer to a ranged request is read forward to the offset by skipping. The returned stream
 * reports the bytes still to come as its size and disconnects the connection when it is closed, so
 * callers must close it.
 */
package uk.co.braratra.playback.playback;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import uk.co.braratra.playback.stream.sizeinputstream.SDSizeInputStream;

/**
 * Opens the body of an HTTP GET as a sized stream, from a byte offset onwards.
 */
public final class SDHttpDataStream {

    private SDHttpDataStream() {
    }

    /**
     * Opens the url from offset (a Range request when offset is above 0). The stream's size is the
     * length of what is left to read, -1 when the server does not say.
     *
     * @throws InvalidResponseCodeException when the answer is not 200, or 206 for a range
     */
    public static SDSizeInputStream open(String url, long offset, int timeoutMs) throws IOException {
        final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // The connect timeout and the read timeout take the same value in milliseconds.
        connection.setConnectTimeout(timeoutMs);
        connection.setReadTimeout(timeoutMs);
        if (offset > 0) {
            // This is an open-ended range: an offset of 1000 gives "bytes=1000-", which asks for
            // everything from that byte to the end.
            connection.setRequestProperty("Range", "bytes=" + offset + "-");
        }
        final int responseCode = connection.getResponseCode();
        // A 206 counts only when a range was sent; a 206 for offset 0 is refused like any other
        // code.
        final boolean ok = responseCode == HttpURLConnection.HTTP_OK || (offset > 0 && responseCode == HttpURLConnection.HTTP_PARTIAL);
        if (!ok) {
            connection.disconnect();
            throw new InvalidResponseCodeException(url, responseCode);
        }
        final InputStream body = connection.getInputStream();
        // getContentLength gives -1 when the server sends no length or the length is larger than
        // an int can hold.
        long length = connection.getContentLength();
        // a server that ignores the range sends the whole body: skip to the offset
        if (offset > 0 && responseCode == HttpURLConnection.HTTP_OK) {
            long skipped = 0;
            while (skipped < offset) {
                // skip may return fewer bytes than asked, so the loop continues until the offset
                // is reached or a call makes no progress.
                final long n = body.skip(offset - skipped);
                if (n <= 0) {
                    break;
                }
                skipped += n;
            }
            // A 5000-byte body with offset 1000 leaves 4000. If skipping stopped early, only the
            // bytes actually skipped are taken off.
            length = length == -1 ? -1 : length - skipped;
        }
        // Closing the stream always disconnects the connection, even when closing the body throws.
        return new SDSizeInputStream(body, length) {
            @Override
            public void close() throws IOException {
                try {
                    super.close();
                } finally {
                    connection.disconnect();
                }
            }
        };
    }

    /**
     * The server answered with a code that has no body to stream.
     */
    public static class InvalidResponseCodeException extends IOException {

        /**
         * Holds the refused HTTP status so callers can read it through getResponseCode.
         */
        private final int responseCode;

        public InvalidResponseCodeException(String url, int responseCode) {
            super("invalid response code " + responseCode + " for " + url);
            this.responseCode = responseCode;
        }

        public int getResponseCode() {
            return responseCode;
        }
    }
}
