/*
 * submit hands a connection's work to a cached thread pool that start creates, and it throws until
 * start has been called. The work calls serve, which keeps the streamable in a shared set exactly
 * while its stream() runs. Cache clearing can then ask getActiveTrackIds which tracks to keep.
 * Each Streamable kind answers in stream() either from a file through streamFile or from the store
 * through streamUrl. streamUrl can also copy every byte into a cache file and report that to a
 * StreamListener. getStreamUrl signs the store urls that locker and catalogue tracks use.
 */
package uk.co.braratra.android.library.stream;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.apache.http.client.HttpResponseException;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SignatureException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import nz.co.meldavia.android.tuple.JSATuple;

import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.download.SDIDownloadQueue;
import uk.co.braratra.android.library.eo.database.model.SDIDbeCacheTrack;
import uk.co.braratra.android.library.eo.server.job.SDIDownloadTrackJob;
import uk.co.braratra.android.library.stream.streamer.util.SDIStreamerUtil.StreamListener;
import uk.co.braratra.android.library.stream.util.SDIStreamUtil;
import uk.co.braratra.android.library.stream.util.SDIStreamUtil.HttpGetRequestContents;
import uk.co.braratra.playback.playback.SDHttpDataStream;
import uk.co.braratra.playback.stream.sizeinputstream.SDSizeInputStream;

/**
 * Serves the media server's streamables: each connection is handled on a worker, and the
 * streamables being served are known, so the tracks they stream are not cleared from the cache
 * under them.
 */
public class SDIStreamService {

    /**
     * Chunk size for each read in copy and streamUrl: 16 KiB.
     */
    private static final int BUFFER_BYTES = 16 * 1024;

    /**
     * Locked on itself rather than on the service, so serve and the readers never wait on start or
     * submit; snapshots keep insertion order.
     */
    private final Set<Streamable> activeStreamables = new LinkedHashSet<>();
    /**
     * Null until start is called; this class never replaces or shuts it down.
     */
    private ExecutorService executor;

    public SDIStreamService(@NonNull Context context) {
    }

    @NonNull
    public static SDIStreamService getInstance() {
        return SDIApplication.getStreamService();
    }

    /** Starts the workers that connections are served on. */
    public synchronized void start() {
        if (executor == null) {
            // A cached pool starts a thread whenever none is idle, so each connection is served at
            // once instead of queueing behind a long stream.
            executor = Executors.newCachedThreadPool();
        }
    }

    /** Runs a connection's work on a worker. */
    public synchronized void submit(@NonNull Runnable connectionWork) {
        // Work given before start is refused with an exception rather than queued.
        if (executor == null) {
            throw new IllegalStateException("stream service not started");
        }
        executor.execute(connectionWork);
    }

    /** Streams a streamable to its connection, known as active until it ends. */
    public void serve(@NonNull Streamable streamable) throws IOException {
        // Added before streaming begins, so the track counts as active for the whole time its
        // cache file may be read or written.
        synchronized (activeStreamables) {
            activeStreamables.add(streamable);
        }
        try {
            streamable.stream();
        } finally {
            // Inside finally, so a stream that throws still leaves the set; otherwise its track
            // would stay protected from clearing.
            synchronized (activeStreamables) {
                activeStreamables.remove(streamable);
            }
        }
    }

    /** @return the streamables being served */
    @NonNull
    public List<Streamable> getActiveStreamables() {
        synchronized (activeStreamables) {
            // A copy made under the lock, so callers can iterate it while workers add and remove
            // streamables.
            return new ArrayList<>(activeStreamables);
        }
    }

    /** @return the ids of the tracks being streamed through the cache */
    @NonNull
    public List<Long> getActiveTrackIds() {
        final List<Long> trackIds = new ArrayList<>();
        for (Streamable streamable : getActiveStreamables()) {
            // Only cache-track streamables count, as file streams and uncached network streams
            // have no cache file to keep. For example, an active cache-track streamable with
            // external id "42" beside an SDILocalFileStreamable gives [42].
            if (streamable instanceof CacheTrackStreamable) {
                trackIds.add(((CacheTrackStreamable) streamable).getTrackId());
            }
        }
        return trackIds;
    }

    /** @return the ids of the tracks whose cache files are in use, to be kept when clearing */
    @NonNull
    public List<Long> getDownloadPaneTrackGkeys() {
        return getActiveTrackIds();
    }

    /**
     * Reads until end of stream and flushes once at the end; empty input writes nothing but still
     * flushes.
     */
    private static void copy(@NonNull InputStream in, @NonNull OutputStream out) throws IOException {
        final byte[] buffer = new byte[BUFFER_BYTES];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        out.flush();
    }

    /**
     * Used in finally blocks, where a failing close must not hide the exception already on its way
     * out.
     */
    private static void closeQuietly(@Nullable Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // nothing more to do with it
            }
        }
    }

    /**
     * Something the media server streams to one connection: it writes the answer to the player's
     * request on the connection's output.
     */
    public abstract static class Streamable {

        /**
         * Given to SDHttpDataStream.open in streamUrl; file streams do not use it.
         */
        protected final int timeoutMs;
        protected final InputStream inputStream;
        /**
         * The connection's output: headers and then body are written to it and flushed, but it is
         * never closed here.
         */
        protected final OutputStream outputStream;
        private int failureCount;

        protected Streamable(int timeoutMs, @NonNull InputStream inputStream, @NonNull OutputStream outputStream) {
            this.timeoutMs = timeoutMs;
            this.inputStream = inputStream;
            this.outputStream = outputStream;
        }

        /** Writes the answer, headers and body. */
        public abstract void stream() throws IOException;

        /** @return how often this streamable has failed and was retried */
        public int getFailureCount() {
            return failureCount;
        }

        protected void onFailure() {
            failureCount++;
        }

        /** @return true while the bytes come over the network rather than from a file */
        public boolean isFromNetwork() {
            return false;
        }

        /** Serves a file from rangeStart. */
        protected void streamFile(@NonNull File file, @Nullable String mimeType, long rangeStart) throws IOException {
            final long length = file.length();
            // A start at or past the end serves the whole file from byte 0. For a 1000-byte file,
            // rangeStart 300 sends 700 bytes from 300, while rangeStart 1000 sends all 1000 bytes
            // from 0.
            final long start = rangeStart < length ? rangeStart : 0;
            final InputStream in = new FileInputStream(file);
            try {
                long skipped = 0;
                // skip may move fewer bytes than asked, so this loops until the offset is reached;
                // a skip of zero or less ends the request before any header is sent.
                while (skipped < start) {
                    final long n = in.skip(start - skipped);
                    if (n <= 0) {
                        throw new IOException("cannot skip to " + start + " in " + file);
                    }
                    skipped += n;
                }
                // Headers carry the start offset, the bytes to send and the full length, e.g. 300,
                // 700 and 1000.
                SDIStreamUtil.writeResponseHeaders(outputStream, mimeType, start, length - start, length);
                copy(in, outputStream);
            } finally {
                in.close();
            }
        }

        /**
         * Serves a url from rangeStart. A cacheFile, when given (only from the start), receives
         * every byte too.
         *
         * @throws HttpResponseException when the server refuses the url
         */
        protected void streamUrl(@NonNull String url, long rangeStart, @Nullable File cacheFile, @Nullable StreamListener listener) throws IOException {
            final SDSizeInputStream in;
            try {
                in = SDHttpDataStream.open(url, rangeStart, timeoutMs);
            } catch (SDHttpDataStream.InvalidResponseCodeException e) {
                // Turns SDHttpDataStream's bad-status failure into an HttpResponseException that
                // carries the code, so callers can tell a refused url from other IOExceptions.
                throw new HttpResponseException(e.getResponseCode(), e.getMessage());
            }
            OutputStream cache = null;
            try {
                // Treated as the bytes still to come from rangeStart, with -1 meaning unknown.
                final long size = in.getSize();
                // For example, rangeStart 500 and size 1500 give a total of 2000; an unknown size
                // leaves the total unknown.
                final long total = size == -1 ? -1 : rangeStart + size;
                if (cacheFile != null) {
                    // Missing parent directories are made first, because FileOutputStream will not
                    // create them; opening the file truncates any earlier partial content.
                    cacheFile.getParentFile().mkdirs();
                    cache = new FileOutputStream(cacheFile);
                    // Events fire only while a cache file is being filled; a stream without a file
                    // reports nothing, even when it has a listener.
                    if (listener != null) {
                        listener.onStreamStarted(this);
                    }
                }
                SDIStreamUtil.writeResponseHeaders(outputStream, null, rangeStart, size, total);
                final byte[] buffer = new byte[BUFFER_BYTES];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    // Each chunk reaches the cache file before the player, and progress reports
                    // the bytes read so far against the expected size.
                    if (cache != null) {
                        cache.write(buffer, 0, n);
                        if (listener != null) {
                            listener.onStreamProgress(this, in.getBytesRead(), size);
                        }
                    }
                    outputStream.write(buffer, 0, n);
                }
                outputStream.flush();
                if (cache != null) {
                    // Closed before onStreamCompleted, so the file is whole when listeners mark it
                    // complete. Clearing the variable stops the catch from reporting a failure and
                    // the finally from closing it twice.
                    cache.close();
                    cache = null;
                    if (listener != null) {
                        listener.onStreamCompleted(this, in.getBytesRead());
                    }
                }
            } catch (IOException e) {
                // Failure is reported only while the cache file is still open, so listeners can
                // discard a partial file; the exception still reaches serve's caller.
                if (cache != null && listener != null) {
                    listener.onStreamFailed(this, e);
                }
                throw e;
            } finally {
                // Closes a cache file left open by an exception; the network stream is closed on
                // every path.
                closeQuietly(cache);
                in.close();
            }
        }
    }

    /**
     * A file on the device, such as a track bought and downloaded.
     */
    public abstract static class LocalFileStreamable extends Streamable {

        protected LocalFileStreamable(int timeoutMs, @NonNull InputStream inputStream, @NonNull OutputStream outputStream) {
            super(timeoutMs, inputStream, outputStream);
        }

        @NonNull
        public abstract File getFile();
    }

    /**
     * A track streamed from the store without being cached.
     */
    public abstract static class DownloadStreamTrackStreamable extends Streamable {

        protected DownloadStreamTrackStreamable(int timeoutMs, @NonNull InputStream inputStream, @NonNull OutputStream outputStream) {
            super(timeoutMs, inputStream, outputStream);
        }

        /** @return the id of the track streamed */
        public abstract long getTrackId();

        @Override
        public boolean isFromNetwork() {
            return true;
        }
    }

    /**
     * A track played through its cache track: from the cache file once it is complete, else from
     * the store, filling the cache file on the way when the whole track is asked for.
     */
    public abstract static class CacheTrackStreamable extends Streamable {

        protected final Context context;
        protected final HttpGetRequestContents contents;
        @Nullable protected final StreamListener listener;
        /**
         * Volatile because other threads can read it through getActiveStreamables while the worker
         * sets it in stream(); once true, it stays true.
         */
        private volatile boolean fromNetwork;

        protected CacheTrackStreamable(@NonNull Context context, @NonNull HttpGetRequestContents contents, int timeoutMs,
                                       @NonNull InputStream inputStream, @NonNull OutputStream outputStream, @Nullable StreamListener listener) {
            super(timeoutMs, inputStream, outputStream);
            this.context = context;
            this.contents = contents;
            this.listener = listener;
        }

        /** @return the cache track streamed */
        @NonNull
        public abstract SDIDbeCacheTrack getCacheTrack();

        /** @return the store url of the cache track's bytes in its format */
        @NonNull
        protected abstract String getUrl(@NonNull SDIDbeCacheTrack cacheTrack) throws IOException;

        /** @return the id of the track streamed */
        public long getTrackId() {
            // Parses the external id, so a non-numeric id throws NumberFormatException here and in
            // getActiveTrackIds.
            return Long.parseLong(getCacheTrack().getExternalId());
        }

        @Override
        public boolean isFromNetwork() {
            return fromNetwork;
        }

        @Override
        public void stream() throws IOException {
            final SDIDbeCacheTrack cacheTrack = getCacheTrack();
            final File file = cacheTrack.getLocalFile();
            final long rangeStart = contents.getRangeStart();
            // Both checks are needed: a row marked cached whose file is empty or missing, which
            // File.length reports as 0, falls through to the store.
            if (cacheTrack.isCached() && file.length() > 0) {
                streamFile(file, null, rangeStart);
                return;
            }
            // Set before the network read, so isFromNetwork is already true while bytes arrive.
            fromNetwork = true;
            // Only a request from byte 0 fills the cache file, since a later start would leave its
            // head missing. rangeStart 0 passes the track's file; rangeStart 4096 passes null, and
            // no events fire.
            streamUrl(getUrl(cacheTrack), rangeStart, rangeStart == 0 ? file : null, listener);
        }
    }

    /** A preview, cached in the preview cache. */
    public abstract static class CacheTrackDownloadPreviewTrackStreamable extends CacheTrackStreamable {

        protected CacheTrackDownloadPreviewTrackStreamable(@NonNull Context context, @NonNull HttpGetRequestContents contents, int timeoutMs,
                                                           @NonNull InputStream inputStream, @NonNull OutputStream outputStream, @Nullable StreamListener listener) {
            super(context, contents, timeoutMs, inputStream, outputStream, listener);
        }

        @NonNull
        @Override
        protected String getUrl(@NonNull SDIDbeCacheTrack cacheTrack) {
            // Unlike the other two kinds, this url is not signed: it is just the store base url,
            // the external id as trackId and the derived format's id.
            return SDIStreamUtil.getStoreBaseUrl(context) + "/media/preview?trackId=" + cacheTrack.getExternalId()
                    + "&formatId=" + cacheTrack.getDerivedFormat().getSdiId();
        }
    }

    /** A track of the user's locker, streamed and cached in the stream cache. */
    public abstract static class CacheTrackDownloadStreamTrackStreamable extends CacheTrackStreamable {

        protected CacheTrackDownloadStreamTrackStreamable(@NonNull Context context, @NonNull HttpGetRequestContents contents, int timeoutMs,
                                                          @NonNull InputStream inputStream, @NonNull OutputStream outputStream, @Nullable StreamListener listener) {
            super(context, contents, timeoutMs, inputStream, outputStream, listener);
        }

        @NonNull
        @Override
        protected String getUrl(@NonNull SDIDbeCacheTrack cacheTrack) throws IOException {
            // The external id is parsed as the locker track id; a non-numeric id fails before any
            // request is made.
            return getStreamUrl(context, Long.parseLong(cacheTrack.getExternalId()), cacheTrack.getDerivedFormat().getSdiId());
        }
    }

    /** A catalogue track, streamed and cached in the cache. */
    public abstract static class CacheTrackDownloadCatalogTrackStreamable extends CacheTrackStreamable {

        protected CacheTrackDownloadCatalogTrackStreamable(@NonNull Context context, @NonNull HttpGetRequestContents contents, int timeoutMs,
                                                           @NonNull InputStream inputStream, @NonNull OutputStream outputStream, @Nullable StreamListener listener) {
            super(context, contents, timeoutMs, inputStream, outputStream, listener);
        }

        @NonNull
        @Override
        protected String getUrl(@NonNull SDIDbeCacheTrack cacheTrack) throws IOException {
            return getStreamUrl(context, Long.parseLong(cacheTrack.getExternalId()), cacheTrack.getDerivedFormat().getSdiId());
        }
    }

    /**
     * @return the store url that streams a track of the signed-in user's locker in a format: its
     * download url, signed for the user now
     */
    @NonNull
    public static String getStreamUrl(@NonNull Context context, long trackId, long formatSdiId) throws IOException {
        final SDIApplicationModel applicationModel = SDIApplication.getApplicationModel();
        final JSATuple<String, String> accessToken = applicationModel.getAccessToken();
        // Without an access token, both token parts are null; the shop id always comes from the
        // preferences.
        final SDIDownloadQueue.CacheTrackConfig account = new SDIDownloadQueue.CacheTrackConfig(
                accessToken == null ? null : accessToken.getFirst(),
                accessToken == null ? null : accessToken.getSecond(),
                applicationModel.getPreferencesModel().getShopId());
        try {
            return SDIDownloadTrackJob.getDownloadUrl(context, trackId, formatSdiId, account);
        } catch (SignatureException e) {
            // A signing failure becomes an IOException with its cause kept, so callers of stream()
            // treat it like any failed stream.
            throw new IOException("cannot sign stream url", e);
        }
    }
}
