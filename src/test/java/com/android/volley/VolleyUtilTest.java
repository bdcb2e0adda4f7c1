/*
 * Tests VolleyUtil.executeRequest against a local HttpServer on a loopback port the system picks.
 * The server echoes the method, Content-Type, Accept header and body back as the response text,
 * answers 404 for any path below /playlists, and always adds Location and a 60-second
 * Cache-Control. Each request runs on a single background executor while the test thread idles
 * Robolectric's main looper, because Volley delivers its answer there and executeRequest blocks
 * until that answer arrives.
 */
package com.android.volley;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.DiskBasedCache;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The blocking request the SCM server jobs make: what they send, and what comes back on success and on an error status. */
@RunWith(RobolectricTestRunner.class)
public class VolleyUtilTest {
    private HttpServer server;
    private RequestQueue queue;
    private final ExecutorService jobThread = Executors.newSingleThreadExecutor();

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port; url() reads the chosen port back once the
        // server is bound.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/playlists", exchange -> {
            final String seen = exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Content-Type")
                    + " " + exchange.getRequestHeaders().getFirst("Accept") + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // The context also matches longer paths such as /playlists/pl-unknown, so this check
            // is what makes those answer 404.
            final boolean known = exchange.getRequestURI().getPath().equals("/playlists");
            exchange.getResponseHeaders().add("Location", "/playlists/pl-7");
            exchange.getResponseHeaders().add("Cache-Control", "max-age=60");
            // A length of 0 makes the server send a chunked body of any length.
            exchange.sendResponseHeaders(known ? 200 : 404, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(seen.getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
        // The disk cache lives in a new temporary directory, so each test starts with an empty
        // cache and lookups see only that test's requests.
        queue = new RequestQueue(new DiskBasedCache(Files.createTempDirectory("volley").toFile()), new BasicNetwork(new HurlStack()));
        queue.start();
    }

    @After
    public void tearDown() {
        queue.stop();
        server.stop(0);
        jobThread.shutdownNow();
    }

    /** Runs the request on a job thread, as the jobs do, while the main looper delivers Volley's answer. */
    private VolleyUtil.CacheEntryResponse<String> run(final VolleyUtil.CacheEntryRequestParams params) throws Exception {
        final Future<VolleyUtil.CacheEntryResponse<String>> result = jobThread.submit(() -> VolleyUtil.executeRequest(params));
        // The job thread cannot finish until the main looper runs Volley's delivery, so the loop
        // keeps idling it until the future completes. The 5 ms sleep keeps the loop from spinning.
        while (!result.isDone()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        try {
            return result.get();
        } catch (ExecutionException e) {
            // Unwraps the executor's own ExecutionException so that a test sees exactly what
            // executeRequest threw.
            throw (Exception) e.getCause();
        }
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Test
    public void aPostSendsItsBodyTypeAndHeadersAndGivesBackStatusHeadersAndBody() throws Exception {
        final VolleyUtil.CacheEntryRequestParams params = new VolleyUtil.CacheEntryRequestParams(queue, Request.Method.POST, url("/playlists"));
        params.setContentType("application/json; charset=utf-8");
        params.setBody("{\"name\":\"Mix\"}".getBytes(StandardCharsets.UTF_8));
        params.addHeader("Accept", "application/json");

        final VolleyUtil.CacheEntryResponse<String> response = run(params);

        assertEquals(200, response.getNetworkResponse().statusCode);
        assertEquals("/playlists/pl-7", response.getNetworkResponse().headers.get("Location"));
        // The echoed text shows that the method, the content type, the extra Accept header and the
        // body all reached the server.
        assertEquals("POST application/json; charset=utf-8 application/json {\"name\":\"Mix\"}", response.getResult());
        // The POST leaves no entry under its URL, even though the answer carried Cache-Control
        // max-age=60.
        assertNull("a change is never kept as an answer", queue.getCache().get(url("/playlists")));
    }

    @Test
    public void aReadIsKeptInTheCacheUnderItsUrlWhereTheJobsLookWhenOffline() throws Exception {
        final VolleyUtil.CacheEntryResponse<String> response = run(new VolleyUtil.CacheEntryRequestParams(queue, Request.Method.GET, url("/playlists")));

        // The cache entry is keyed by the full request URL.
        final Cache.Entry kept = queue.getCache().get(url("/playlists"));
        assertEquals(response.getResult(), new String(kept.data, StandardCharsets.UTF_8));
    }

    @Test
    public void anErrorStatusReachesTheJobAsAnExecutionExceptionCarryingTheResponse() throws Exception {
        try {
            // The server answers 404 because the path is not exactly /playlists.
            run(new VolleyUtil.CacheEntryRequestParams(queue, Request.Method.DELETE, url("/playlists/pl-unknown")));
            fail("a 404 must not pass as a response");
        } catch (ExecutionException e) {
            assertTrue(e.getCause() instanceof VolleyError);
            assertEquals(404, ((VolleyError) e.getCause()).networkResponse.statusCode);
        }
    }
}
