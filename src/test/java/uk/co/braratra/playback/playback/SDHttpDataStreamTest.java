/*
 * Checks SDHttpDataStream.open against a local JDK HttpServer on a free loopback port, started
 * afresh for each test. The server's behaviour depends on the path, so the same open call meets a
 * server that honours byte ranges, one that ignores them and one that refuses. Reads use a 4-byte
 * buffer, so the stream is read over several calls.
 */
package uk.co.braratra.playback.playback;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import uk.co.braratra.playback.stream.sizeinputstream.SDSizeInputStream;

public class SDHttpDataStreamTest {

    private static final byte[] BODY = "0123456789".getBytes();

    private HttpServer server;
    private String base;

    @Before
    public void startServer() throws IOException {
        // Port 0 picks a free port, and a backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // /ranged honours "Range: bytes=N-", /whole always sends the whole body, /gone answers 404
        server.createContext("/", exchange -> {
            final String range = exchange.getRequestHeaders().getFirst("Range");
            final String path = exchange.getRequestURI().getPath();
            if (path.equals("/gone")) {
                // A length of -1 sends headers with no body.
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            // Parses only the bytes=N- form; for bytes=4- the substring from 6 to 7 gives 4.
            // /whole ignores any Range and starts at 0.
            final int from = path.equals("/ranged") && range != null ? Integer.parseInt(range.substring(6, range.length() - 1)) : 0;
            final byte[] body = Arrays.copyOfRange(BODY, from, BODY.length);
            // A range gets 206 with the remaining length, and anything else gets 200 with the full
            // length; for offset 4 that is 206 and 6 bytes.
            exchange.sendResponseHeaders(from > 0 ? 206 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final byte[] buffer = new byte[4];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    @Test
    public void opensFromAnOffsetWhetherOrNotTheServerTakesRanges() throws IOException {
        for (String path : new String[]{"/ranged", "/whole"}) {
            // Offset 4 of ten bytes leaves six. /ranged sends only those, while /whole sends all
            // ten and the stream has to skip the first four itself, so both paths must report size
            // 6.
            try (SDSizeInputStream in = SDHttpDataStream.open(base + path, 4, 5000)) {
                assertEquals(path, 6, in.getSize());
                assertArrayEquals(path, "456789".getBytes(), readAll(in));
                // Counts bytes delivered from the offset, not bytes received over the wire, which
                // for /whole is ten.
                assertEquals(path, 6, in.getBytesRead());
            }
        }
    }

    @Test
    public void aRefusalCarriesItsResponseCode() throws IOException {
        try {
            SDHttpDataStream.open(base + "/gone", 0, 5000);
            fail();
        } catch (SDHttpDataStream.InvalidResponseCodeException e) {
            // The 404 comes out as an InvalidResponseCodeException that carries the code, and no
            // stream is returned.
            assertEquals(404, e.getResponseCode());
        }
    }
}
