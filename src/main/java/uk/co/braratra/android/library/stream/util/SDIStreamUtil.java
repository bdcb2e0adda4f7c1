/*
 * Handles the plain HTTP side of a local endpoint. readFrom parses a GET request byte by byte into
 * a path, decoded query parameters and lower-cased headers. The static helpers turn that into
 * decisions (socket timeout, first byte of a range) and then write a 200, 206 or body-less error
 * answer. Every answer carries Connection: close, so each connection holds one request and one
 * answer, and header text is ASCII both ways.
 */
package uk.co.braratra.android.library.stream.util;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import uk.co.braratra.android.library.R;
import uk.co.braratra.commons.module.core.SCMServerEndpointsImpl;

/**
 * HTTP for the app's media server: reading a player's GET request, and writing the answer's
 * status line and headers.
 */
public final class SDIStreamUtil {

    /** The socket timeout when a request names none. */
    public static final int DEFAULT_TIMEOUT_MS = 30000;

    private static final Charset ASCII = Charset.forName("US-ASCII");
    /**
     * Caps every byte read before the blank line, line breaks included, so the 16385th byte fails
     * the request.
     */
    private static final int MAX_HEADER_BYTES = 16 * 1024;

    private SDIStreamUtil() {
    }

    /**
     * @return the socket timeout for a request: its timeout_ms parameter, else the default
     */
    public static int getTimeoutMs(@NonNull HttpGetRequestContents contents) {
        // Only the first value counts: timeout_ms=5000&timeout_ms=9 gives 5000, and timeout_ms=abc
        // gives 30000. Any parsed integer, 0 or negative too, is returned as is.
        final List<String> values = contents.getParameters().get("timeout_ms");
        if (values != null && !values.isEmpty()) {
            try {
                return Integer.parseInt(values.get(0));
            } catch (NumberFormatException e) {
                return DEFAULT_TIMEOUT_MS;
            }
        }
        return DEFAULT_TIMEOUT_MS;
    }

    /**
     * @return the store server's base URL, the one the server endpoints use
     */
    @NonNull
    public static String getStoreBaseUrl(@NonNull Context context) {
        // A JVM system property of that name, when set, wins over the string resource, which
        // serves only as the default.
        return System.getProperty(SCMServerEndpointsImpl.BASE_URL_PROPERTY, context.getString(R.string.scm_server_base_url));
    }

    /**
     * Writes the status line and headers of an answer with a body. A range answer (206) runs from
     * rangeStart to the end of totalLength bytes; length is the body's length, -1 when unknown, and
     * the body then ends when the connection closes.
     */
    public static void writeResponseHeaders(@NonNull OutputStream out, @Nullable String contentType, long rangeStart, long length, long totalLength) throws IOException {
        final StringBuilder headers = new StringBuilder();
        if (rangeStart > 0) {
            headers.append("HTTP/1.1 206 Partial Content\r\n");
            headers.append("Content-Range: bytes ").append(rangeStart).append('-')
                    .append(totalLength > 0 ? Long.toString(totalLength - 1) : "")
                    .append('/').append(totalLength > 0 ? Long.toString(totalLength) : "*").append("\r\n");
        } else {
            headers.append("HTTP/1.1 200 OK\r\n");
        }
        if (contentType != null) {
            headers.append("Content-Type: ").append(contentType).append("\r\n");
        }
        // A length of 0 still writes Content-Length: 0; only a negative one leaves the header out.
        if (length >= 0) {
            headers.append("Content-Length: ").append(length).append("\r\n");
        }
        headers.append("Accept-Ranges: bytes\r\n");
        headers.append("Connection: close\r\n\r\n");
        // Flushed here so the headers leave before the caller starts writing the body.
        out.write(headers.toString().getBytes(ASCII));
        out.flush();
    }

    /**
     * Writes an answer without a body, such as 404 Not Found.
     */
    public static void writeErrorResponse(@NonNull OutputStream out, int status, @NonNull String reason) throws IOException {
        // The reason is written as given, so it must be ASCII and hold no line break.
        out.write(("HTTP/1.1 " + status + " " + reason + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes(ASCII));
        out.flush();
    }

    /**
     * A player's GET request: its path, query parameters and headers.
     */
    public static class HttpGetRequestContents {

        private final String path;
        private final Map<String, List<String>> parameters;
        private final Map<String, String> headers;

        public HttpGetRequestContents(@NonNull String path, @NonNull Map<String, List<String>> parameters, @NonNull Map<String, String> headers) {
            this.path = path;
            this.parameters = parameters;
            this.headers = headers;
        }

        /**
         * Reads a request up to the blank line that ends its headers.
         *
         * @throws IOException when the stream ends first or the request is not a GET
         */
        @NonNull
        public static HttpGetRequestContents readFrom(@NonNull InputStream in) throws IOException {
            final List<String> lines = new ArrayList<>();
            // Bytes are read one at a time so nothing past the blank line is taken from the
            // stream.
            final ByteArrayOutputStream line = new ByteArrayOutputStream();
            int total = 0;
            while (true) {
                final int b = in.read();
                if (b == -1) {
                    throw new IOException("request ended before its headers");
                }
                if (++total > MAX_HEADER_BYTES) {
                    throw new IOException("request headers too long");
                }
                // A line ends at LF and a CR just before it is dropped, so both CRLF and bare LF
                // endings are accepted.
                if (b == '\n') {
                    String text = new String(line.toByteArray(), ASCII);
                    if (text.endsWith("\r")) {
                        text = text.substring(0, text.length() - 1);
                    }
                    line.reset();
                    // The first empty line ends the headers; if it is the very first line, lines
                    // stays empty and the request is refused below.
                    if (text.isEmpty()) {
                        break;
                    }
                    lines.add(text);
                } else {
                    line.write(b);
                }
            }
            if (lines.isEmpty()) {
                throw new IOException("empty request");
            }

            // Split on single spaces: GET /track?id=7 HTTP/1.1 gives method, target and version.
            // The method must be exactly GET, in upper case.
            final String[] requestLine = lines.get(0).split(" ");
            if (requestLine.length < 2 || !"GET".equals(requestLine[0])) {
                throw new IOException("not a GET request: " + lines.get(0));
            }

            final String target = requestLine[1];
            final int query = target.indexOf('?');
            // The path keeps its percent escapes; only query names and values are decoded.
            final String path = query == -1 ? target : target.substring(0, query);
            final Map<String, List<String>> parameters = new LinkedHashMap<>();
            if (query != -1) {
                // Example: ?id=7&id=8&&flag gives id -> [7, 8] and flag -> [""], with the empty
                // pair skipped. Names keep the order they first appeared in.
                for (String pair : target.substring(query + 1).split("&")) {
                    if (pair.isEmpty()) {
                        continue;
                    }
                    final int eq = pair.indexOf('=');
                    // URLDecoder turns + into a space and throws IllegalArgumentException, not
                    // IOException, on a malformed % escape.
                    final String name = URLDecoder.decode(eq == -1 ? pair : pair.substring(0, eq), "UTF-8");
                    final String value = eq == -1 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                    List<String> values = parameters.get(name);
                    if (values == null) {
                        values = new ArrayList<>();
                        parameters.put(name, values);
                    }
                    values.add(value);
                }
            }

            final Map<String, String> headers = new LinkedHashMap<>();
            for (int i = 1; i < lines.size(); i++) {
                final int colon = lines.get(i).indexOf(':');
                // Lines with no colon, or with one at the start, are skipped. Names are trimmed
                // and lower-cased in Locale.US so lookups do not depend on the device's locale,
                // and a repeated name keeps its last value.
                if (colon > 0) {
                    headers.put(lines.get(i).substring(0, colon).trim().toLowerCase(Locale.US), lines.get(i).substring(colon + 1).trim());
                }
            }
            return new HttpGetRequestContents(path, parameters, headers);
        }

        @NonNull
        public String getPath() {
            return path;
        }

        /** @return the query parameters, each with its values in order */
        @NonNull
        public Map<String, List<String>> getParameters() {
            // A read-only view of the map; the value lists inside are the parser's own lists and
            // are not wrapped.
            return Collections.unmodifiableMap(parameters);
        }

        /** @return a header's value (names are case-insensitive), null when absent */
        @Nullable
        public String getHeader(@NonNull String name) {
            return headers.get(name.toLowerCase(Locale.US));
        }

        /**
         * @return the first byte asked for by a "Range: bytes=N-" header, 0 when the whole body is
         * asked for
         */
        public long getRangeStart() {
            final String range = getHeader("range");
            if (range == null || !range.startsWith("bytes=")) {
                return 0;
            }
            final String spec = range.substring("bytes=".length());
            final int dash = spec.indexOf('-');
            // Nothing before the dash, as in the suffix form bytes=-500, counts as no range.
            if (dash <= 0) {
                return 0;
            }
            try {
                // Only the start is read: bytes=500-999 gives 500 with the end ignored, and
                // bytes=x- gives 0.
                return Long.parseLong(spec.substring(0, dash).trim());
            } catch (NumberFormatException e) {
                return 0;
            }
        }

        @Override
        public String toString() {
            return "GET " + path + " " + parameters;
        }
    }
}
