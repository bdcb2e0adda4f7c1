/*
 * Feeds raw HTTP request text to HttpGetRequestContents.readFrom and checks the query parameters,
 * Range start and timeout it parses. It then checks the status line and headers that
 * writeResponseHeaders writes for a whole answer and for a partial one.
 */
package uk.co.braratra.android.library.stream.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

import org.junit.Test;

import uk.co.braratra.android.library.stream.util.SDIStreamUtil.HttpGetRequestContents;

public class SDIStreamUtilTest {

    /**
     * US-ASCII gives one byte per character, so the bytes the parser reads match the request text
     * exactly.
     */
    private static HttpGetRequestContents read(String request) throws IOException {
        return HttpGetRequestContents.readFrom(new ByteArrayInputStream(request.getBytes("US-ASCII")));
    }

    @Test
    public void aPlayersRequestGivesItsDecodedParametersAndRange() throws IOException {
        final HttpGetRequestContents contents = read("GET /?file=%252Fsdcard%252Fa%2Bb.mp3&request_type=d&timeout_ms=5000 HTTP/1.1\r\n"
                + "Host: 127.0.0.1\r\nRange: bytes=2048-\r\n\r\nignored body");

        // Query values are percent-decoded exactly once: %25 becomes % and %2B becomes +, so %252F
        // ends as %2F rather than a slash.
        assertEquals(Arrays.asList("%2Fsdcard%2Fa+b.mp3"), contents.getParameters().get("file"));
        assertEquals(Arrays.asList("d"), contents.getParameters().get("request_type"));
        // Range bytes=2048- gives a start of 2048, and the text after the blank line is not taken
        // as a header.
        assertEquals(2048, contents.getRangeStart());
        assertEquals(5000, SDIStreamUtil.getTimeoutMs(contents));
        // Without a Range header the start is 0.
        assertEquals(0, read("GET /?request_type=a HTTP/1.1\r\n\r\n").getRangeStart());
        // A timeout_ms that is not a number falls back to DEFAULT_TIMEOUT_MS rather than failing
        // the read.
        assertEquals(SDIStreamUtil.DEFAULT_TIMEOUT_MS, SDIStreamUtil.getTimeoutMs(read("GET /?timeout_ms=soon HTTP/1.1\r\n\r\n")));
    }

    @Test
    public void onlyACompleteGetIsTaken() {
        // Two refusals: a method other than GET, and a request whose headers never end with the
        // blank line.
        for (String request : new String[]{"POST / HTTP/1.1\r\n\r\n", "GET /?a=b HTTP/1.1\r\nHost: x\r\n"}) {
            try {
                read(request);
                fail(request);
            } catch (IOException expected) {
                // refused
            }
        }
    }

    @Test
    public void aRangeIsAnsweredAsPartialContent() throws IOException {
        final ByteArrayOutputStream whole = new ByteArrayOutputStream();
        // Start 0 with length 100 of 100 is the whole body, so the answer is 200 OK with the type
        // and length.
        SDIStreamUtil.writeResponseHeaders(whole, "audio/mpeg", 0, 100, 100);
        assertTrue(whole.toString("US-ASCII").startsWith("HTTP/1.1 200 OK\r\nContent-Type: audio/mpeg\r\nContent-Length: 100\r\n"));

        final ByteArrayOutputStream part = new ByteArrayOutputStream();
        // Start 40, length 60, total 100: the last byte is 40 + 60 - 1 = 99, giving status 206 and
        // Content-Range bytes 40-99/100. A null content type puts no Content-Type line before
        // Content-Range.
        SDIStreamUtil.writeResponseHeaders(part, null, 40, 60, 100);
        final String headers = part.toString("US-ASCII");
        assertTrue(headers, headers.startsWith("HTTP/1.1 206 Partial Content\r\nContent-Range: bytes 40-99/100\r\nContent-Length: 60\r\n"));
        assertTrue(headers.endsWith("\r\n\r\n"));
    }
}
