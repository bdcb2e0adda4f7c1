package uk.co.braratra.android.library.stream;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.inject.Inject;

import nz.co.meldavia.android.database.JSATypedDbBase;
import nz.co.meldavia.android.tuple.JSATuple;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSALogUtil;
import nz.co.meldavia.android.util.JSANetworkUtil;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpResponseException;
import org.apache.http.message.BasicNameValuePair;

import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.SDITrackHelper;
import uk.co.braratra.android.library.config.SDIRuntimeConfig;
import uk.co.braratra.android.library.eo.SDIDbHelper;
import uk.co.braratra.android.library.eo.SDIFormat;
import uk.co.braratra.android.library.eo.SDITrack;
import uk.co.braratra.android.library.eo.SDITrackFormat;
import uk.co.braratra.android.library.eo.database.model.SDIDbeCacheTrack;
import uk.co.braratra.android.library.eo.database.model.SDIDbeCacheTrack.CacheState;
import uk.co.braratra.android.library.eo.database.model.SDIDbeCacheTrack.TrackSource;
import uk.co.braratra.android.library.eo.database.model.SDIDbeStorageFolder;
import uk.co.braratra.android.library.eo.database.model.SDIDbeStorageFolder.FolderType;
import uk.co.braratra.android.library.eo.database.portal.SDIDatabaseCacheTrackPortal;
import uk.co.braratra.android.library.eo.database.portal.SDIDatabaseStorageFolderPortal;
import uk.co.braratra.android.library.eo.portal.SDIStorageFolderPortal.StorageFolderPath;
import uk.co.braratra.android.library.eo.server.job.SDIDownloadCatalogTrackJob;
import uk.co.braratra.android.library.eo.server.job.SDIDownloadPreviewTrackJob;
import uk.co.braratra.android.library.eo.server.job.SDIDownloadStreamTrackJob;
import uk.co.braratra.android.library.eo.server.job.SDIDownloadTrackJob;
import uk.co.braratra.android.library.stream.streamable.SDIDownloadUrlStreamable;
import uk.co.braratra.android.library.stream.streamable.SDILocalFileStreamable;
import uk.co.braratra.android.library.stream.streamable.util.SDIStreamableUtil;
import uk.co.braratra.android.library.stream.util.SDIStreamUtil;
import uk.co.braratra.android.library.stream.SDIStreamService.CacheTrackDownloadCatalogTrackStreamable;
import uk.co.braratra.android.library.stream.SDIStreamService.CacheTrackDownloadPreviewTrackStreamable;
import uk.co.braratra.android.library.stream.SDIStreamService.DownloadStreamTrackStreamable;
import uk.co.braratra.android.library.stream.SDIStreamService.LocalFileStreamable;
import uk.co.braratra.android.library.stream.SDIStreamService.Streamable;
import uk.co.braratra.android.library.stream.util.SDIStreamUtil.HttpGetRequestContents;
import uk.co.braratra.android.library.util.SDIDownloadUtil;
import uk.co.braratra.commons.util.SCMServerUtil.ServerAccessToken;

/**
 * Instance state is only the accept thread and the context; request handling is static and reaches
 * the database through the injected portals and SDIApplication.
 */
public class SDIMediaServer {

    /**
     * Null until startMasterThread succeeds; getPort reads its socket, so a null here is what
     * makes every URL getter return null. Accessed only from synchronized methods of this object.
     */
    @Nullable private MasterThread masterThread;
    private final Context context;

    /**
     * Static injection targets that the static request path uses directly, so injection must have
     * happened before the first request is handled.
     */
    @Inject static SDIDatabaseStorageFolderPortal sDatabaseStorageFolderPortal;
    @Inject static SDIDatabaseCacheTrackPortal sDatabaseCacheTrackPortal;
    @Inject static SDIRuntimeConfig sRuntimeConfig;

    /**
     * Generated once per class load, so every file URL from getFileUrl carries the same value
     * until the process restarts. Request type d refuses any request whose token differs, which
     * makes file URLs kept from an earlier process fail with 400.
     */
    private static final String FILE_TOKEN = UUID.randomUUID().toString();

    /**
     * Fails fast on a null context, because MasterThread later passes it to every request.
     */
    public SDIMediaServer(@NonNull final Context context) {
        super();

        // validate
        if (context == null) {
            throw new IllegalArgumentException();
        }

        this.context = context;
    }

    @Deprecated
    public static SDIMediaServer getCurrentServer() {
        return SDIApplication.getMediaServer();
    }

    /**
     * A second call keeps the running thread. If binding throws in the MasterThread constructor,
     * the assignment never happens, so masterThread stays null and a later call retries the bind.
     */
    public synchronized SDIMediaServer startMasterThread() throws IOException {
        if (masterThread == null) {
            masterThread = new MasterThread(context);
            masterThread.start();
        }

        return this;
    }

    @Nullable
    public synchronized String getTrackUrl(final long trackId) throws UnsupportedEncodingException {
        if (getPort() == -1) {
            return null;
        }
        final List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("track_id", Long.toString(trackId)));
        return buildRequestUrl(RequestType.a, getPort(), params);
    }

    /**
     * Same shape as getTrackUrl but with track_sdi_id and request type b, which
     * createStreamableForRequest routes to createPreviewTrackStreamable.
     */
    @Nullable
    public synchronized String getTrackSdiUrl(final long trackSDiId) throws UnsupportedEncodingException {
        if (getPort() == -1) {
            return null;
        }
        final List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("track_sdi_id", Long.toString(trackSDiId)));
        return buildRequestUrl(RequestType.b, getPort(), params);
    }

    /**
     * track_sdi_id with request type c, routed to createCatalogTrackStreamable, where caching
     * additionally needs the runtime config to report catalogue caching support.
     */
    @Nullable
    public synchronized String getStreamUrl(final long trackSdiId) throws UnsupportedEncodingException {
        if (getPort() == -1) {
            return null;
        }
        final List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("track_sdi_id", Long.toString(trackSdiId)));
        return buildRequestUrl(RequestType.c, getPort(), params);
    }

    /**
     * The absolute path is URL-encoded here and decoded with URLDecoder when served, and
     * FILE_TOKEN is attached so that request type d accepts only URLs made by this process. A null
     * mime type leaves the parameter out, and the file is then served with a null mime type.
     */
    @Nullable
    public synchronized String getFileUrl(@NonNull final File file, @Nullable final String mimeType) throws UnsupportedEncodingException {

        // validate
        if (file == null) {
            throw new IllegalArgumentException();
        }

        if (getPort() == -1) {
            return null;
        }

        final List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("file", URLEncoder.encode(file.getAbsolutePath(), "UTF-8")));
        params.add(new BasicNameValuePair("token", FILE_TOKEN));
        if (mimeType != null) {
            params.add(new BasicNameValuePair("mime_type", mimeType));
        }
        return buildRequestUrl(RequestType.d, getPort(), params);
    }

    /**
     * track_sdi_id with request type f, which is streamed through
     * SDIStreamableUtil.createDownloadStreamable with no cache-track lookup or insert in this
     * class.
     */
    @Nullable
    public synchronized String getAlternateTrackUrl(final long trackSdiId) throws UnsupportedEncodingException {
        if (getPort() == -1) {
            return null;
        }

        final List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("track_sdi_id", Long.toString(trackSdiId)));
        return buildRequestUrl(RequestType.f, getPort(), params);
    }

    /**
     * -1 signals that no socket is bound; every URL getter checks it before building a URL.
     */
    public synchronized int getPort() {
        return masterThread != null ? masterThread.serverSocket.getLocalPort() : -1;
    }

    /**
     * Non-throwing form of startMasterThread: a bind failure is logged and reported as null
     * instead of an IOException.
     */
    @Nullable
    public synchronized SDIMediaServer start() {
        try {
            return startMasterThread();
        } catch (final IOException e) {
            JSALogUtil.logException("error starting media server", e);
            return null;
        }
    }

    /**
     * Runs on a stream service worker for one accepted socket: parses the GET request from the
     * socket's input, takes the timeout from it, builds the matching Streamable around both socket
     * streams and hands it to SDIStreamService.serve. Every exception propagates to
     * MasterThread.serve, which maps it to an HTTP error reply and closes the socket.
     */
    @NonNull
    protected static void handleConnection(@NonNull final Context context, @NonNull final Socket connection) throws IOException, InterruptedException, StreamableException {

        // grab streams
        final InputStream connectionInputStream = connection.getInputStream();
        final OutputStream connectionOutputStream = connection.getOutputStream();

        // determine streamable
        final HttpGetRequestContents contents = HttpGetRequestContents.readFrom(connectionInputStream);
        final int timeoutMs = SDIStreamUtil.getTimeoutMs(contents);
        final Streamable streamable = createStreamableForRequest(context, contents, timeoutMs, connectionInputStream, connectionOutputStream);
        final SDIStreamService streamService = SDIStreamService.getInstance();
        streamService.serve(streamable);
    }

    @NonNull
    private static String buildRequestUrl(final RequestType requestType, final int port, @NonNull final List<NameValuePair> params) throws UnsupportedEncodingException {
        params.add(new BasicNameValuePair("request_type", requestType.toString()));
        return "http://127.0.0.1:" + port + "/?" + JSANetworkUtil.encodeQueryString(params);
    }

    /**
     * Dispatches on request_type. An unknown name makes RequestType.valueOf throw
     * IllegalArgumentException, and a non-numeric id makes Long.parseLong throw
     * NumberFormatException, a subclass of it; MasterThread answers both with 400. Only the first
     * value of each parameter is read.
     */
    @NonNull
    private static Streamable createStreamableForRequest(@NonNull final Context context, @NonNull final HttpGetRequestContents contents, final int timeoutMs, @NonNull final InputStream connectionInputStream, @NonNull final OutputStream connectionOutputStream) throws IOException, StreamableException {

        // validate
        if (context == null || contents == null) {
            throw new IllegalArgumentException();
        }

        final SDIApplicationModel applicationModel = SDIApplication.getApplicationModel();

        // setup content params
        final Map<String, List<String>> params = contents.getParameters();

        // setup request type
        final Streamable result;
        final RequestType requestType = RequestType.valueOf(params.get("request_type").get(0));

        // setup db
        final SDIDbHelper dbHelper = SDIApplication.getInstance() != null ? SDIApplication.getDbHelper() : null;
        final SQLiteDatabase db = dbHelper != null ? dbHelper.getReadableDatabase() : null;

        switch (requestType) {
            case b: {
                final boolean cachingEnabled = applicationModel.getCacheSettings().isCachingEnabled();
                final boolean canDownload = SDIDownloadUtil.canDownload(context);
                // For types a, b and c the flag passed on is caching enabled AND that type's own
                // caching setting AND SDIDownloadUtil.canDownload; here the type setting is
                // preview caching.
                final boolean wifiEnabled = cachingEnabled && applicationModel.isPreviewCachingEnabled() && canDownload;
                final String trackSdiIdString = params.get("track_sdi_id").get(0);
                if (trackSdiIdString == null) {
                    throw new IllegalStateException("track sdi id invalid");
                }
                result = createPreviewTrackStreamable(
                    context,
                    contents,
                    timeoutMs,
                    connectionInputStream,
                    connectionOutputStream,
                    wifiEnabled,
                    Long.parseLong(trackSdiIdString),
                    db
                );
                break;
            }

            // No caching flag is computed: this path goes straight to the download streamable
            // without resolving a cache track.
            case f: {
                final String trackSdiIdString = params.get("track_sdi_id").get(0);
                if (trackSdiIdString == null) {
                    throw new IllegalStateException("track sdi id invalid");
                }
                result = createDownloadStreamTrackStreamable(
                    context,
                    contents,
                    timeoutMs,
                    connectionInputStream,
                    connectionOutputStream,
                    Long.parseLong(trackSdiIdString),
                    db
                );
                break;
            }

            case a: {
                final boolean cachingEnabled = applicationModel.getCacheSettings().isCachingEnabled();
                final boolean canDownload = SDIDownloadUtil.canDownload(context);
                final boolean wifiEnabled = cachingEnabled && applicationModel.isStreamCachingEnabled() && canDownload;
                final String trackIdString = params.get("track_id").get(0);
                if (trackIdString == null) {
                    throw new IllegalStateException("track id invalid");
                }
                result = createStreamableByTrackId(
                    context,
                    contents,
                    timeoutMs,
                    connectionInputStream,
                    connectionOutputStream,
                    wifiEnabled,
                    Long.parseLong(trackIdString),
                    db
                );
                break;
            }

            case c: {
                final boolean cachingEnabled = applicationModel.getCacheSettings().isCachingEnabled();
                final boolean canDownload = SDIDownloadUtil.canDownload(context);
                // The catalogue case adds a fourth condition, catalogue caching support in the
                // runtime config, so one false value among the four turns the flag off.
                final boolean wifiEnabled = cachingEnabled && applicationModel.isCatalogCachingEnabled() && canDownload && sRuntimeConfig.isCatalogCachingSupported();
                final String trackSdiIdString = params.get("track_sdi_id").get(0);
                if (trackSdiIdString == null) {
                    throw new IllegalStateException("track sdi id invalid");
                }
                result = createCatalogTrackStreamable(
                    context,
                    contents,
                    timeoutMs,
                    connectionInputStream,
                    connectionOutputStream,
                    wifiEnabled,
                    Long.parseLong(trackSdiIdString),
                    db
                );
                break;
            }

            // File requests must carry the token issued by getFileUrl; a missing or different
            // token is rejected as a bad request.
            case d:
                if (!params.containsKey("token") || !FILE_TOKEN.equals(params.get("token").get(0))) {
                    throw new IllegalArgumentException("file request not recognised");
                }
                final File file = new File(URLDecoder.decode(params.get("file").get(0), "UTF-8"));
                final String mimeType = params.containsKey("mime_type") ? URLDecoder.decode(params.get("mime_type").get(0), "UTF-8") : null;
                result = createLocalFileStreamable(
                    context,
                    contents,
                    timeoutMs,
                    connectionInputStream,
                    connectionOutputStream,
                    file,
                    mimeType
                );
                break;

            // Only the url is decoded here; destination_file, content_length_bytes and
            // max_download_bytes are read in createUrlStreamable.
            case e:
                final String urlString = URLDecoder.decode(params.get("url").get(0), "UTF-8");
                result = createUrlStreamable(
                    context,
                    params,
                    contents,
                    timeoutMs,
                    connectionInputStream,
                    connectionOutputStream,
                    urlString
                );
                break;

            // Every RequestType constant has a case above, so this is reached only if a constant
            // is added without one.
            default:
                throw new IllegalArgumentException("streamable cannot be determined from request type: " + params);
        }

        return result;
    }

    /**
     * Counts a track as cached only when resolveCacheTrack returns a row; any failure, a null db
     * included, reads as not cached. resolveCacheTrack may insert a row for a file found on disk,
     * so this check can write to the database.
     */
    public static boolean isTrackCached(@NonNull final Context context, @Nullable final SQLiteDatabase db, @NonNull final SDITrack track) {
        try {
            return resolveCacheTrack(context, db, track) != null;
        } catch (final Exception e) {
            return false;
        }
    }

    private static ServerSocket bindServerSocket(int portStart, final int portEnd) throws IOException {
        final InetAddress loopbackAddress = InetAddress.getByName("127.0.0.1");
        while (portStart < portEnd) {
            try {
                return new ServerSocket(portStart, 0, loopbackAddress);
            } catch (final IOException e) {
                portStart++;
            }
        }

        // bind to any available port
        return new ServerSocket(0, 0, loopbackAddress);
    }

    /**
     * Looks only for rows whose external id is the track id and whose source is TrackSource.a,
     * returning the first. With none, it checks for a file on disk through createLegacyFileAction
     * and, when one exists, inserts a COMPLETE row for it in the same transaction. Returns null
     * when neither exists; IOExceptions from the folder lookup or the insert propagate and the
     * transaction rolls back.
     */
    @Nullable
    public static SDIDbeCacheTrack resolveCacheTrack(@NonNull final Context context, @Nullable final SQLiteDatabase db, @NonNull final SDITrack track) throws IOException {

        // validate
        if (context == null || db == null || track == null) {
            throw new IllegalArgumentException();
        }

        // get track id
        final String trackIdString = Long.toString(track.getId());

        // ensure nothing in there
        db.beginTransaction();
        SDIDbeCacheTrack cacheTrack = null;
        try {
            final JSATypedDbBase<SDIDbeCacheTrack> cacheTrackTDb = SDIApplication.getDbHelper().getTypedDb(SDIDbeCacheTrack.class);
            final List<SDIDbeCacheTrack> cachedFiles = cacheTrackTDb.getSelectedItems(new String[]{ "sdicachetrack_external_id", "sdicachetrack_track_source" }, new String[]{ trackIdString, TrackSource.a.toString() }, db, true);
            // Returning here skips setTransactionSuccessful; the finally block still ends the
            // transaction, and since only a read happened nothing is lost.
            if (cachedFiles.size() != 0) {
                return cachedFiles.get(0);
            }

            // determine track action
            final CacheTrackAction cacheTrackAction = createLegacyFileAction(context, track);

            // apply action
            if (cacheTrackAction != null) {
                cacheTrack = applyTrackCacheAction(context, db, track, cacheTrackAction);
            }

            // success
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        return cacheTrack;
    }

    /**
     * Produces an insert action for the file SDITrackHelper.findDownloadedFile returns, or null
     * when there is none. The file must lie inside a DOWNLOAD, EXTERNAL_DOWNLOAD or
     * CUSTOM_DOWNLOAD storage folder, otherwise an IOException is thrown. The action records the
     * file's format, its length, the folder and the subfolder path, and the subfolder path sends
     * the insert through insertCacheTrackWithState.
     */
    @Nullable
    private static InsertCacheTrackAction createLegacyFileAction(@NonNull final Context context, @NonNull final SDITrack track) throws IOException {

        final SQLiteDatabase db = SDIApplication.getInstance() != null ? SDIApplication.getDbHelper().getReadableDatabase() : null;
        final JSATuple<File, SDIFormat> legacyFileFormat = SDITrackHelper.findDownloadedFile(context, db, track, SDITrackFormat.getFormats(db, track.getId()));
        File file = null;
        SDIFormat format = null;
        if (legacyFileFormat != null) {
            file = legacyFileFormat.getFirst();
            format = legacyFileFormat.getSecond();
            // A zero-length or vanished file counts as absent, so no row is inserted for it.
            if (!file.exists() || file.length() == 0) {
                file = null;
            }
        }

        // create action
        InsertCacheTrackAction action = null;
        if (file != null) {
            final StorageFolderPath<SDIDbeStorageFolder> storageFolderPath = sDatabaseStorageFolderPortal.findFolderForFile(file, FolderType.DOWNLOAD, FolderType.EXTERNAL_DOWNLOAD, FolderType.CUSTOM_DOWNLOAD);
            if (storageFolderPath == null) {
                throw new IOException("error retrieving storage folder path for legacy file: " + file);
            }
            action = new InsertCacheTrackAction(format, TrackSource.a, CacheState.COMPLETE, (int) file.length(), storageFolderPath.getStorageFolder(), storageFolderPath.getSubfolderPath());
        }

        return action;
    }

    /**
     * Builds and applies the catalogue action in one transaction. An IOException from building is
     * logged and gives null with any insert rolled back; an IllegalStateException from the apply
     * step ends the transaction uncommitted and propagates to the caller.
     */
    @Nullable
    public static SDIDbeCacheTrack getCacheTrackForCatalog(@NonNull final Context context, @Nullable final SQLiteDatabase db, final long trackId, final boolean isWifiEnabled) {
        db.beginTransaction();
        SDIDbeCacheTrack cacheTrack = null;
        try {
            final CacheTrackAction cacheTrackAction = buildCatalogAction(context, db, trackId, isWifiEnabled);
            cacheTrack = applySecondaryCacheTrackAction(context, db, trackId, cacheTrackAction);
            db.setTransactionSuccessful();
        } catch (final IOException e) {
            JSALogUtil.logException("error resolving cache track request for catalog playback: " + trackId, e);
        } finally {
            db.endTransaction();
        }

        return cacheTrack;
    }

    /**
     * Same transaction pattern as getCacheTrackForCatalog, with the preview action and
     * applyCacheTrackAction.
     */
    @Nullable
    public static SDIDbeCacheTrack getCacheTrackForPreview(@NonNull final Context context, @Nullable final SQLiteDatabase db, final long trackId) {
        db.beginTransaction();
        SDIDbeCacheTrack cacheTrack = null;
        try {
            final CacheTrackAction cacheTrackAction = buildPreviewAction(context, db, trackId);
            cacheTrack = applyCacheTrackAction(context, db, trackId, cacheTrackAction);
            db.setTransactionSuccessful();
        } catch (final IOException e) {
            JSALogUtil.logException("error resolving cache track request for preview playback: " + trackId, e);
        } finally {
            db.endTransaction();
        }

        return cacheTrack;
    }

    /**
     * Same pattern for playback: the action reuses an existing row for the track or inserts one
     * through applyTrackCacheAction, whose IOExceptions are logged here and turned into null with
     * the insert rolled back.
     */
    @Nullable
    public static SDIDbeCacheTrack getCacheTrackForPlayback(@NonNull final Context context, @Nullable final SQLiteDatabase db, @NonNull final SDITrack track, final boolean isWifiEnabled) {
        db.beginTransaction();
        SDIDbeCacheTrack cacheTrack = null;
        try {
            final CacheTrackAction cacheTrackAction = buildPlaybackAction(context, db, track, isWifiEnabled);
            cacheTrack = applyTrackCacheAction(context, db, track, cacheTrackAction);
            db.setTransactionSuccessful();
        } catch (final IOException e) {
            JSALogUtil.logException("error resolving cache track request for playback: " + track, e);
        } finally {
            db.endTransaction();
        }

        return cacheTrack;
    }

    /**
     * Loads the tagged track for the given id and delegates; request type a passes its track_id
     * value here. A missing track throws IllegalStateException, which MasterThread answers with
     * 400.
     */
    @NonNull
    public static Streamable createStreamableByTrackId(@NonNull final Context context, @NonNull final HttpGetRequestContents contents, final int timeoutMs, @NonNull final InputStream connectionInputStream, @NonNull final OutputStream connectionOutputStream, final boolean wifiEnabled, final long trackSdiId, @NonNull final SQLiteDatabase db) throws StreamableException {

        // validate
        if (context == null || db == null) {
            throw new IllegalArgumentException();
        }

        // resolve track
        final SDITrack.TaggedTrack track = SDITrack.getTaggedTrackById(db, trackSdiId);
        if (track == null) {
            throw new IllegalStateException("track cannot be retrieved");
        }

        return createStreamableForTrack(
            context,
            contents,
            timeoutMs,
            connectionInputStream,
            connectionOutputStream,
            wifiEnabled,
            track,
            db
        );
    }

    /**
     * Resolves the cache track with the device's current Wi-Fi connection state, which selects the
     * stream format in chooseStreamAction, while the caller's wifiEnabled flag only goes to the
     * streamable. No resolvable row becomes NetworkFileSystemStreamableException, answered with
     * 404.
     */
    @NonNull
    private static Streamable createStreamableForTrack(@NonNull final Context context, @NonNull final HttpGetRequestContents contents, final int timeoutMs, @NonNull final InputStream connectionInputStream, @NonNull final OutputStream connectionOutputStream, final boolean wifiEnabled, @NonNull final SDITrack track, @NonNull final SQLiteDatabase db) throws StreamableException {

        // validate
        if (context == null || track == null || db == null) {
            throw new IllegalArgumentException();
        }

        // resolve file
        final SDIDbeCacheTrack cacheTrack = getCacheTrackForPlayback(context, db, track, SDIApplication.getDeviceState().isWifiConnected());
        if (cacheTrack == null) {
            throw new NetworkFileSystemStreamableException("cache track cannot be resolved");
        }

        return createStreamableForCacheTrack(
            context,
            contents,
            timeoutMs,
            connectionInputStream,
            connectionOutputStream,
            wifiEnabled,
            cacheTrack
        );
    }

    /**
     * Same transaction pattern for an active download. For audio tracks the format also depends on
     * playLosslessDownloadsOnMobile, and IOExceptions, including a missing track or a track with
     * no formats, yield null.
     */
    @Nullable
    public static SDIDbeCacheTrack getCacheTrackForActiveDownload(@NonNull final Context context, @Nullable final SQLiteDatabase db, @NonNull final SDITrack track, final boolean isWifiEnabled, final boolean playLosslessDownloadsOnMobile) {
        db.beginTransaction();
        SDIDbeCacheTrack cacheTrackNew = null;
        try {
            final CacheTrackAction cacheTrackAction = buildActiveDownloadAction(context, db, track, isWifiEnabled, playLosslessDownloadsOnMobile);
            cacheTrackNew = applyTrackCacheAction(context, db, track, cacheTrackAction);
            db.setTransactionSuccessful();
        } catch (final IOException e) {
            JSALogUtil.logException("error resolving cache track request for active download: " + track, e);
        } finally {
            db.endTransaction();
        }

        return cacheTrackNew;
    }

    /**
     * Rows of TrackSource.a are served directly from their local file with no mime type; every
     * other source goes through SDIStreamableUtil.createStreamable together with the wifiEnabled
     * flag.
     */
    @NonNull
    private static Streamable createStreamableForCacheTrack(@NonNull final Context context, @NonNull final HttpGetRequestContents contents, final int timeoutMs, @NonNull final InputStream connectionInputStream, @NonNull final OutputStream connectionOutputStream, final boolean wifiEnabled, @NonNull final SDIDbeCacheTrack cacheTrack) throws StreamableException {

        // validate
        if (context == null || cacheTrack == null) {
            throw new IllegalArgumentException();
        }

        // determine result
        final Streamable result;
        if (cacheTrack.getTrackSource().equals(TrackSource.a)) {
            result = createLocalFileStreamable(
                context,
                contents,
                timeoutMs,
                connectionInputStream,
                connectionOutputStream,
                cacheTrack.getLocalFile(),
                null
            );
        } else {
            result = SDIStreamableUtil.createStreamable(context, cacheTrack, contents, timeoutMs, connectionInputStream, connectionOutputStream, wifiEnabled);
        }

        return result;
    }

    /**
     * Serving begins at the range start taken from the request. A missing file throws
     * IllegalArgumentException, which MasterThread answers with 400.
     */
    @NonNull
    public static LocalFileStreamable createLocalFileStreamable(@NonNull final Context context, @NonNull final HttpGetRequestContents contents, final int timeoutMs, @NonNull final InputStream connectionInputStream, @NonNull final OutputStream connectionOutputStream, @NonNull final File file, @Nullable final String mimeType) throws StreamableException {

        // validate
        if (context == null || file == null) {
            throw new IllegalArgumentException();
        }

        // check exists
        if (!file.exists()) {
            throw new IllegalArgumentException("file does not exist: " + file);
        }

        return new SDILocalFileStreamable(file, mimeType, contents.getRangeStart(), timeoutMs, connectionInputStream, connectionOutputStream);
    }

    /**
     * Chooses the stream format from the current Wi-Fi connection state and hands the id and
     * format to SDIStreamableUtil.createDownloadStreamable; the cache-track table is not consulted
     * here.
     */
    @NonNull
    public static DownloadStreamTrackStreamable createDownloadStreamTrackStreamable(@NonNull final Context context, @NonNull final HttpGetRequestContents contents, final int timeoutMs, @NonNull final InputStream connectionInputStream, @NonNull final OutputStream connectionOutputStream, final long trackSdiId, @NonNull final SQLiteDatabase db) throws StreamableException {

        // validate
        if (context == null || db == null) {
            throw new IllegalArgumentException();
        }

        return SDIStreamableUtil.createDownloadStreamable(
            context,
            trackSdiId,
            SDIDownloadStreamTrackJob.getFormat(SDIApplication.getDeviceState().isWifiConnected(), db),
            contents,
            timeoutMs,
            connectionInputStream,
            connectionOutputStream
        );
    }

    /**
     * Keeps rows in the requested format whose source is TrackSource.a or the requested
     * trackSource, sorts them by TrackSource declaration order and reuses the first. With none, it
     * returns an insert action for an EMPTY row of unknown size in PREVIEW_CACHE for
     * TrackSource.c, or CACHE otherwise. E.g. requesting source d in format X with rows d/Y and
     * c/X: d/Y fails the format, c/X fails the source, so the result is an insert into CACHE.
     */
    @NonNull
    private static CacheTrackAction chooseCacheTrackAction(@NonNull final Context context, @NonNull final Collection<SDIDbeCacheTrack> dbCacheTracks, @NonNull final TrackSource trackSource, @NonNull final SDIFormat format) throws IOException {

        // work out which one to use
        CacheTrackAction action = null;

        // determine valid tracks
        final List<SDIDbeCacheTrack> validCacheTracks = JSAArrayUtil.filterCollection(dbCacheTracks, new JSAArrayUtil.FilterFunction<SDIDbeCacheTrack>() {
            @Override
            public boolean test(@NonNull final SDIDbeCacheTrack dbCacheTrack) {
                return dbCacheTrack.getTrackSource().equals(TrackSource.a) ? format.equals(dbCacheTrack.getDerivedFormat()) : trackSource.equals(dbCacheTrack.getTrackSource()) && format.equals(dbCacheTrack.getDerivedFormat());
            }
        });
        Collections.sort(validCacheTracks, new Comparator<SDIDbeCacheTrack>() {
            @Override
            public int compare(@NonNull final SDIDbeCacheTrack fileA, @NonNull final SDIDbeCacheTrack fileB) {

                // validate
                if (fileA == null || fileB == null) {
                    throw new IllegalArgumentException();
                }

                // Compares enum positions, so the source declared earlier wins; Collections.sort
                // is stable, so rows with the same source keep their query order.
                return fileA.getTrackSource().compareTo(fileB.getTrackSource());
            }
        });

        if (validCacheTracks.size() != 0) {
            action = new UseCacheTrackAction(validCacheTracks.get(0));
        } else {
            FolderType folderType;
            if (trackSource.equals(TrackSource.c)) {
                folderType = FolderType.PREVIEW_CACHE;
            } else {
                folderType = FolderType.CACHE;
            }
            final SDIDbeStorageFolder storageFolder = sDatabaseStorageFolderPortal.getFolder(folderType);
            // -1 marks the size as unknown. The preview and catalogue apply methods take only the
            // format from this action and insert with -1 themselves.
            action = new InsertCacheTrackAction(format, trackSource, CacheState.EMPTY, -1, storageFolder);
        }

        return action;
    }

    /**
     * The format comes from SDIDownloadPreviewTrackJob without any Wi-Fi input, and the source is
     * TrackSource.c, which is why a new row's folder here would be PREVIEW_CACHE.
     */
    @NonNull
    private static CacheTrackAction choosePreviewAction(@NonNull final Context context, @NonNull final Collection<SDIDbeCacheTrack> dbCacheTracks) throws IOException {

        // validate
        if (context == null || dbCacheTracks == null) {
            throw new IllegalArgumentException();
        }

        // determine format
        final SQLiteDatabase db = SDIApplication.getInstance() != null ? SDIApplication.getDbHelper().getReadableDatabase() : null;
        final SDIFormat format = SDIDownloadPreviewTrackJob.getFormat(db);

        return chooseCacheTrackAction(
            context,
            dbCacheTracks,
            TrackSource.c,
            format
        );
    }

    /**
     * The format depends on wifiEnabled through SDIDownloadCatalogTrackJob, and the source is
     * TrackSource.d; applySecondaryCacheTrackAction later uses only the format of an insert
     * action.
     */
    @NonNull
    private static CacheTrackAction chooseCatalogAction(@NonNull final Context context, @NonNull final Collection<SDIDbeCacheTrack> dbCacheTracks, final boolean wifiEnabled) throws IOException {

        // validate
        if (context == null || dbCacheTracks == null) {
            throw new IllegalArgumentException();
        }

        // determine format
        final SQLiteDatabase db = SDIApplication.getInstance() != null ? SDIApplication.getDbHelper().getReadableDatabase() : null;
        final SDIFormat format = SDIDownloadCatalogTrackJob.getFormat(wifiEnabled, db);
        return chooseCacheTrackAction(
            context,
            dbCacheTracks,
            TrackSource.d,
            format
        );
    }

    /**
     * Ignores format: any row whose source is in trackSources qualifies, the same source ordering
     * picks the first, and null means none matched. The order of the trackSources array has no
     * effect on which row wins.
     */
    @Nullable
    private static UseCacheTrackAction chooseExistingCacheTrackAction(final @NonNull Context context, final @NonNull Collection<SDIDbeCacheTrack> dbCacheTracks, final TrackSource[] trackSources) {

        // determine valid tracks
        final List<SDIDbeCacheTrack> validCacheTracks = JSAArrayUtil.filterCollection(dbCacheTracks, new JSAArrayUtil.FilterFunction<SDIDbeCacheTrack>() {
            @Override
            public boolean test(@NonNull final SDIDbeCacheTrack dbCacheTrack) {
                return Arrays.asList(trackSources).contains(dbCacheTrack.getTrackSource());
            }
        });
        Collections.sort(validCacheTracks, new Comparator<SDIDbeCacheTrack>() {
            @Override
            public int compare(@NonNull final SDIDbeCacheTrack fileA, @NonNull final SDIDbeCacheTrack fileB) {

                // validate
                if (fileA == null || fileB == null) {
                    throw new IllegalArgumentException();
                }

                return fileA.getTrackSource().compareTo(fileB.getTrackSource());
            }
        });
        UseCacheTrackAction action = null;
        if (validCacheTracks.size() != 0) {
            action = new UseCacheTrackAction(validCacheTracks.get(0));
        }

        return action;
    }

    /**
     * Prefers any existing row of source b or a, whatever its format. Only when neither exists
     * does it take a format from the Wi-Fi flag; with no a or b row present,
     * chooseCacheTrackAction then finds nothing valid and returns an insert action for source b in
     * the CACHE folder.
     */
    @NonNull
    private static CacheTrackAction chooseStreamAction(@NonNull Context context, @NonNull final Collection<SDIDbeCacheTrack> dbCacheTracksHalfDecent, final boolean wifiEnabled) throws IOException {

        // validate
        if (context == null || dbCacheTracksHalfDecent == null) {
            throw new IllegalArgumentException();
        }

        // check existing
        final UseCacheTrackAction action = chooseExistingCacheTrackAction(
            context,
            dbCacheTracksHalfDecent,
            new TrackSource[]{ TrackSource.b, TrackSource.a }
        );
        if (action != null) {
            return action;
        }

        // determine format
        final SQLiteDatabase db = SDIApplication.getInstance() != null ? SDIApplication.getDbHelper().getReadableDatabase() : null;
        final SDIFormat format = SDIDownloadStreamTrackJob.getFormat(wifiEnabled, db);

        return chooseCacheTrackAction(
            context,
            dbCacheTracksHalfDecent,
            TrackSource.b,
            format
        );
    }

    /**
     * Queries this track's rows restricted to TrackSource.c, so only preview rows are candidates.
     */
    @NonNull
    private static CacheTrackAction buildPreviewAction(@NonNull final Context context, @Nullable final SQLiteDatabase db, final long trackId) throws IOException {

        // validate
        if (context == null) {
            throw new IllegalArgumentException();
        }

        final JSATypedDbBase<SDIDbeCacheTrack> cachedTrackTDb = SDIApplication.getDbHelper().getTypedDb(SDIDbeCacheTrack.class);
        final String trackIdString = Long.toString(trackId);
        final String trackSourceString = TrackSource.c.toString();
        final List<SDIDbeCacheTrack> dbCacheTracks = cachedTrackTDb.getSelectedItems(new String[]{ "sdicachetrack_external_id", "sdicachetrack_track_source" }, new String[]{ trackIdString, trackSourceString }, db, true);
        return choosePreviewAction(
            context,
            dbCacheTracks
        );
    }

    /**
     * Queries this track's rows restricted to TrackSource.d, so only catalogue rows are
     * candidates.
     */
    @NonNull
    private static CacheTrackAction buildCatalogAction(@NonNull final Context context, @Nullable final SQLiteDatabase db, final long trackId, final boolean isWifiEnabled) throws IOException {

        // validate
        if (context == null) {
            throw new IllegalArgumentException();
        }

        final JSATypedDbBase<SDIDbeCacheTrack> cachedTrackTDb = SDIApplication.getDbHelper().getTypedDb(SDIDbeCacheTrack.class);
        final String trackIdString = Long.toString(trackId);
        final String trackSourceString = TrackSource.d.toString();
        final List<SDIDbeCacheTrack> dbCacheTracks = cachedTrackTDb.getSelectedItems(new String[]{ "sdicachetrack_external_id", "sdicachetrack_track_source" }, new String[]{ trackIdString, trackSourceString }, db, true);
        return chooseCatalogAction(
            context,
            dbCacheTracks,
            isWifiEnabled
        );
    }

    /**
     * Queries every row for the track's id whatever its source, so chooseStreamAction can look for
     * a row of source a or b among them.
     */
    @NonNull
    private static CacheTrackAction buildPlaybackAction(final @NonNull Context context, final @Nullable SQLiteDatabase db, final @NonNull SDITrack track, final boolean isWifiEnabled) throws IOException {

        // validate
        if (context == null || track == null) {
            throw new IllegalArgumentException();
        }

        final JSATypedDbBase<SDIDbeCacheTrack> cachedTrackTDb = SDIApplication.getDbHelper().getTypedDb(SDIDbeCacheTrack.class);
        final String trackIdString = Long.toString(track.getId());
        final List<SDIDbeCacheTrack> dbCacheTracks = cachedTrackTDb.getSelectedItems("sdicachetrack_external_id", trackIdString, db, true);
        return chooseStreamAction(
            context,
            dbCacheTracks,
            isWifiEnabled
        );
    }

    /**
     * Queries all rows for the track. If the query throws IncompatibleClassChangeError it is
     * reported to Crashlytics and the list stays empty, which makes chooseCacheTrackAction return
     * an insert action.
     */
    @NonNull
    private static CacheTrackAction buildActiveDownloadAction(final @NonNull Context context, final @Nullable SQLiteDatabase db, final @NonNull SDITrack track, final boolean isWifiEnabled, final boolean playLosslessDownloadsOnMobile) throws IOException {

        // validate
        if (context == null || track == null) {
            throw new IllegalArgumentException();
        }

        final JSATypedDbBase<SDIDbeCacheTrack> cachedTrackTDb = SDIApplication.getDbHelper().getTypedDb(SDIDbeCacheTrack.class);
        final List<SDIDbeCacheTrack> dbCacheTracks = new ArrayList<>();
        try {
            dbCacheTracks.addAll(cachedTrackTDb.getSelectedItems("sdicachetrack_external_id", Long.toString(track.getId()), db, true));
        }
        catch (final IncompatibleClassChangeError e) {
            Crashlytics.logException(e);
        }
        return chooseActiveDownloadAction(
            context,
            track.getId(),
            dbCacheTracks,
            isWifiEnabled,
            playLosslessDownloadsOnMobile
        );
    }

    /**
     * Reloads the track by id and throws IOException when it is absent. Audio tracks get their
     * format from SDIDownloadTrackJob using both flags, the stored access token and the API
     * version; other tracks take the first of their stored formats, with IOException when there
     * are none. The action is then chosen for TrackSource.a.
     */
    @NonNull
    private static CacheTrackAction chooseActiveDownloadAction(final @NonNull Context context, final long trackSdiId, final @NonNull Collection<SDIDbeCacheTrack> dbCacheTracksHalfDecent, final boolean isWifiEnabled, final boolean playLosslessDownloadsOnMobile) throws IOException {

        // validate
        if (context == null || dbCacheTracksHalfDecent == null) {
            throw new IllegalArgumentException();
        }


        // resolve track
        final SDIFormat format;
        final SQLiteDatabase db = SDIApplication.getInstance() != null ? SDIApplication.getDbHelper().getReadableDatabase() : null;
        final SDITrack.TaggedTrack track = SDITrack.getTaggedTrackById(db, trackSdiId);
        if (track == null) {
            throw new IOException("track could not be retrieved from database: " + trackSdiId);
        }

        // determine format
        if (track.isAudio()) {
            final SDIApplicationModel applicationModel = SDIApplication.getApplicationModel();
            final ServerAccessToken accessToken = new ServerAccessToken(applicationModel.getAccessToken());
            final String apiVersion = applicationModel.getApiConfig().getApiVersion();
            format = SDIDownloadTrackJob.getFormat(context, isWifiEnabled, playLosslessDownloadsOnMobile, db, trackSdiId, accessToken, apiVersion);
        } else {
            final List<SDIFormat> formats = SDITrackFormat.getFormats(db, trackSdiId);
            if (formats.size() == 0) {
                throw new IOException("no formats available for track: " + trackSdiId);
            }
            format = formats.get(0);
        }

        // resolve action
        return chooseCacheTrackAction(
            context,
            dbCacheTracksHalfDecent,
            TrackSource.a,
            format
        );
    }

    /**
     * Without destination_file the url is only streamed. With it, content_length_bytes and
     * max_download_bytes are parsed as ints, and a bad number throws NumberFormatException,
     * answered with 400. The destination must lie in the CACHE storage folder, which keeps files
     * written on behalf of this request inside the cache.
     */
    @NonNull
    private static Streamable createUrlStreamable(final @NonNull Context context, final @NonNull Map<String, List<String>> params, final @NonNull HttpGetRequestContents contents, final int timeoutMs, final @NonNull InputStream connectionInputStream, final @NonNull OutputStream connectionOutputStream, final String url) {

        // validate url
        if (url == null) {
            throw new IllegalArgumentException("url invalid");
        }

        // determine result
        final Streamable result;
        if (!params.containsKey("destination_file")) {
            result = new SDIDownloadUrlStreamable(
                context,
                url,
                contents,
                timeoutMs,
                connectionInputStream,
                connectionOutputStream
            );
        } else {
            final String contentLengthBytesString = params.get("content_length_bytes").get(0);
            final int contentLengthBytes = Integer.parseInt(contentLengthBytesString);
            final File destinationFile = new File(params.get("destination_file").get(0));
            if (sDatabaseStorageFolderPortal.findFolderForFile(destinationFile, FolderType.CACHE) == null) {
                throw new IllegalArgumentException("destination file outside the cache folder: " + destinationFile);
            }
            final String maxDownloadBytesString = params.get("max_download_bytes").get(0);
            final int maxDownloadBytes = Integer.parseInt(maxDownloadBytesString);
            result = new SDIDownloadUrlStreamable(
                context,
                url,
                contents,
                timeoutMs,
                contentLengthBytes,
                destinationFile,
                maxDownloadBytes,
                connectionInputStream,
                connectionOutputStream
            );
        }

        return result;
    }

    /**
     * Resolves the row with the device's current Wi-Fi state rather than the wifiEnabled flag,
     * which goes only to SDIStreamableUtil.createCatalogStreamable. A null row, such as one left
     * by a logged IOException, becomes a 404.
     */
    @NonNull
    public static CacheTrackDownloadCatalogTrackStreamable createCatalogTrackStreamable(final @NonNull Context context, final @NonNull HttpGetRequestContents contents, final int timeoutMs, final @NonNull InputStream connectionInputStream, final @NonNull OutputStream connectionOutputStream, final boolean wifiEnabled, final long trackId, final @NonNull SQLiteDatabase db) throws StreamableException {

        // validate
        if (context == null || db == null) {
            throw new IllegalArgumentException();
        }

        // resolve file
        final SDIDbeCacheTrack cacheTrack = getCacheTrackForCatalog(context, db, trackId, SDIApplication.getDeviceState().isWifiConnected());
        if (cacheTrack == null) {
            throw new NetworkFileSystemStreamableException("cache track cannot be resolved");
        }

        return SDIStreamableUtil.createCatalogStreamable(
            context,
            cacheTrack,
            contents,
            timeoutMs,
            connectionInputStream,
            connectionOutputStream,
            wifiEnabled
        );
    }

    /**
     * Same as the catalogue path, except that the preview row is resolved without any Wi-Fi input.
     */
    @NonNull
    public static CacheTrackDownloadPreviewTrackStreamable createPreviewTrackStreamable(final @NonNull Context context, final @NonNull HttpGetRequestContents contents, final int timeoutMs, final @NonNull InputStream connectionInputStream, final @NonNull OutputStream connectionOutputStream, final boolean wifiEnabled, final long trackId, final @NonNull SQLiteDatabase db) throws StreamableException {

        // validate
        if (context == null || db == null) {
            throw new IllegalArgumentException();
        }

        // resolve file
        final SDIDbeCacheTrack cacheTrack = getCacheTrackForPreview(context, db, trackId);
        if (cacheTrack == null) {
            throw new NetworkFileSystemStreamableException("cache track cannot be resolved");
        }

        return SDIStreamableUtil.createPreviewStreamable(
            context,
            cacheTrack,
            contents,
            timeoutMs,
            connectionInputStream,
            connectionOutputStream,
            wifiEnabled
        );
    }

    /**
     * A use action returns its row unchanged. An insert action with a subfolder path goes through
     * insertCacheTrackWithState, otherwise through insertCacheTrackInFolder, each receiving every
     * field of the action. The new row is read back through the typed db, and a null from either
     * step throws IOException; getCacheTrackForPlayback and getCacheTrackForActiveDownload log it
     * and return null, while resolveCacheTrack lets it propagate.
     */
    private static SDIDbeCacheTrack applyTrackCacheAction(@NonNull final Context context, @Nullable final SQLiteDatabase db, @NonNull final SDITrack track, @NonNull final CacheTrackAction cacheTrackAction) throws IOException {

        // validate
        if (cacheTrackAction == null) {
            throw new IllegalStateException("cache track action invalid");
        }

        SDIDbeCacheTrack cacheTrack;
        final JSATypedDbBase<SDIDbeCacheTrack> cacheTrackTDb = SDIApplication.getDbHelper().getTypedDb(SDIDbeCacheTrack.class);
        if (cacheTrackAction instanceof UseCacheTrackAction) {
            final UseCacheTrackAction useCacheTrackAction = (UseCacheTrackAction) cacheTrackAction;
            cacheTrack = useCacheTrackAction.cacheTrack;
        } else { // InsertCacheTrackAction
            // The cast holds because UseCacheTrackAction and InsertCacheTrackAction are the only
            // CacheTrackAction subclasses in this class; a third one would throw
            // ClassCastException here.
            final InsertCacheTrackAction insertCacheTrackAction = (InsertCacheTrackAction) cacheTrackAction;
            final SDIDbeCacheTrack newCacheTrack;
            if (insertCacheTrackAction.subfolderPath != null) {
                newCacheTrack = sDatabaseCacheTrackPortal.insertCacheTrackWithState(track, insertCacheTrackAction.format, insertCacheTrackAction.trackSource, insertCacheTrackAction.cacheState, insertCacheTrackAction.sizeBytes, insertCacheTrackAction.subfolderPath, insertCacheTrackAction.storageFolder);
            } else {
                newCacheTrack = sDatabaseCacheTrackPortal.insertCacheTrackInFolder(track, insertCacheTrackAction.format, insertCacheTrackAction.trackSource, insertCacheTrackAction.cacheState, insertCacheTrackAction.sizeBytes, insertCacheTrackAction.storageFolder);
            }
            if (newCacheTrack == null) {
                throw new IOException("new track cannot be inserted from action: " + cacheTrackAction);
            }

            cacheTrack = cacheTrackTDb.getItem(newCacheTrack, db, true);
            if (cacheTrack == null) {
                throw new IOException("error retrieving track after insert from action: " + cacheTrackAction);
            }
        }

        return cacheTrack;
    }

    /**
     * Preview variant: an insert uses only the action's format and inserts through
     * insertCacheTrack with size -1. IOExceptions are logged and rethrown as
     * IllegalStateException, which the caller's IOException catch does not stop, so the request
     * gets a 400. A null from the read-back is returned as is and becomes a 404 in
     * createPreviewTrackStreamable.
     */
    private static SDIDbeCacheTrack applyCacheTrackAction(@NonNull final Context context, @Nullable final SQLiteDatabase db, final long trackId, @NonNull final CacheTrackAction cacheTrackAction) {

        // validate
        if (cacheTrackAction == null) {
            throw new IllegalStateException("cache track action invalid");
        }

        SDIDbeCacheTrack cacheTrack;
        final JSATypedDbBase<SDIDbeCacheTrack> cacheTrackTDb = SDIApplication.getDbHelper().getTypedDb(SDIDbeCacheTrack.class);
        if (cacheTrackAction instanceof UseCacheTrackAction) {
            final UseCacheTrackAction useCacheTrackAction = (UseCacheTrackAction) cacheTrackAction;
            cacheTrack = useCacheTrackAction.cacheTrack;
        } else { // InsertCacheTrackAction
            final InsertCacheTrackAction insertCacheTrackAction = (InsertCacheTrackAction) cacheTrackAction;
            try {
                final SDIDbeCacheTrack newCacheTrack = sDatabaseCacheTrackPortal.insertCacheTrack(trackId, insertCacheTrackAction.format, -1);
                if (newCacheTrack == null) {
                    throw new IllegalStateException("new track cannot be inserted: " + trackId + " " + insertCacheTrackAction.format);
                }
                cacheTrack = cacheTrackTDb.getItem(newCacheTrack, db, true);
            } catch (final IOException e) {
                JSALogUtil.logException("error inserting cache track: " + trackId + " " + insertCacheTrackAction.format, e);
                throw new IllegalStateException("new track cannot be inserted: " + trackId + " " + insertCacheTrackAction.format);
            }
        }

        return cacheTrack;
    }

    /**
     * Catalogue variant of applyCacheTrackAction, inserting through
     * insertCacheTrackFromSecondarySource with the same error handling and the same 400 for a
     * failed insert.
     */
    private static SDIDbeCacheTrack applySecondaryCacheTrackAction(@NonNull final Context context, @Nullable final SQLiteDatabase db, final long trackId, @NonNull final CacheTrackAction cacheTrackAction) {

        // validate
        if (cacheTrackAction == null) {
            throw new IllegalStateException("cache track action invalid");
        }

        SDIDbeCacheTrack cacheTrack;
        final JSATypedDbBase<SDIDbeCacheTrack> cacheTrackTDb = SDIApplication.getDbHelper().getTypedDb(SDIDbeCacheTrack.class);
        if (cacheTrackAction instanceof UseCacheTrackAction) {
            final UseCacheTrackAction useCacheTrackAction = (UseCacheTrackAction) cacheTrackAction;
            cacheTrack = useCacheTrackAction.cacheTrack;
        } else { // InsertCacheTrackAction
            final InsertCacheTrackAction insertCacheTrackAction = (InsertCacheTrackAction) cacheTrackAction;
            try {
                final SDIDbeCacheTrack newCacheTrack = sDatabaseCacheTrackPortal.insertCacheTrackFromSecondarySource(trackId, insertCacheTrackAction.format, -1);
                if (newCacheTrack == null) {
                    throw new IllegalStateException("new track cannot be inserted: " + trackId + " " + insertCacheTrackAction.format);
                }
                cacheTrack = cacheTrackTDb.getItem(newCacheTrack, db, true);
            } catch (final IOException e) {
                JSALogUtil.logException("error inserting cache track: " + trackId + " " + insertCacheTrackAction.format, e);
                throw new IllegalStateException("new track cannot be inserted: " + trackId + " " + insertCacheTrackAction.format);
            }
        }

        return cacheTrack;
    }

    /**
     * What a media server url asks for; the constant's name is the url's request_type.
     */
    public enum RequestType {
        /** A track by id: from its downloaded file, its stream cache or the store. */
        a,
        /** A track's preview by sdi id, through the preview cache. */
        b,
        /** A catalogue track by sdi id, through the cache. */
        c,
        /** A file on the device. */
        d,
        /** Any url. */
        e,
        /** A track by sdi id streamed from the store without caching. */
        f
    }

    /**
     * A request that no streamable can answer.
     */
    public static class StreamableException extends Exception {
        public StreamableException(final String message) {
            super(message);
        }
    }

    /**
     * A request whose cache track cannot be resolved, on the network or in the file system.
     */
    public static class NetworkFileSystemStreamableException extends StreamableException {
        public NetworkFileSystemStreamableException(final String message) {
            super(message);
        }
    }

    /**
     * What to do for a track's cache track: use one there is, or insert a new one.
     */
    abstract static class CacheTrackAction {
    }

    /**
     * Carries an existing row, which each apply method returns without touching the database.
     */
    static class UseCacheTrackAction extends CacheTrackAction {
        @NonNull final SDIDbeCacheTrack cacheTrack;

        UseCacheTrackAction(@NonNull final SDIDbeCacheTrack cacheTrack) {
            this.cacheTrack = cacheTrack;
        }

        @Override
        public String toString() {
            return "use " + cacheTrack;
        }
    }

    /**
     * Describes a row to insert. sizeBytes is -1 when unknown and the file length for a file found
     * on disk, and a null subfolderPath selects insertCacheTrackInFolder in applyTrackCacheAction.
     */
    static class InsertCacheTrackAction extends CacheTrackAction {
        @NonNull final SDIFormat format;
        @NonNull final TrackSource trackSource;
        @NonNull final CacheState cacheState;
        final int sizeBytes;
        @NonNull final SDIDbeStorageFolder storageFolder;
        @Nullable final String subfolderPath;

        /**
         * Leaves subfolderPath null; chooseCacheTrackAction builds its actions through this form.
         */
        InsertCacheTrackAction(@NonNull final SDIFormat format, @NonNull final TrackSource trackSource, @NonNull final CacheState cacheState, final int sizeBytes, @NonNull final SDIDbeStorageFolder storageFolder) {
            this(format, trackSource, cacheState, sizeBytes, storageFolder, null);
        }

        InsertCacheTrackAction(@NonNull final SDIFormat format, @NonNull final TrackSource trackSource, @NonNull final CacheState cacheState, final int sizeBytes, @NonNull final SDIDbeStorageFolder storageFolder, @Nullable final String subfolderPath) {
            this.format = format;
            this.trackSource = trackSource;
            this.cacheState = cacheState;
            this.sizeBytes = sizeBytes;
            this.storageFolder = storageFolder;
            this.subfolderPath = subfolderPath;
        }

        /**
         * Lists every field, so the IOException messages in applyTrackCacheAction show the whole
         * action.
         */
        @Override
        public String toString() {
            return "insert " + format + " " + trackSource + " " + cacheState + " " + sizeBytes + " " + storageFolder + " " + subfolderPath;
        }
    }

    /**
     * Accepts the players' connections on 127.0.0.1 and serves each on a stream service worker.
     */
    static class MasterThread extends Thread {

        /**
         * Ports are tried in order from PORT_START up to but not including PORT_END, then any free
         * port.
         */
        private static final int PORT_START = 52000;
        private static final int PORT_END = 52100;

        @NonNull private final Context context;
        /**
         * Read by getPort from other threads; final and set in the constructor, so it is in place
         * before the thread starts.
         */
        @NonNull final ServerSocket serverSocket;

        /**
         * Binds in the constructor, so a bind failure surfaces from startMasterThread before any
         * thread starts. As a daemon thread it does not hold the VM open.
         */
        MasterThread(@NonNull final Context context) throws IOException {
            super(SDIMediaServer.class.getSimpleName());
            this.context = context;
            this.serverSocket = bindServerSocket(PORT_START, PORT_END);
            setDaemon(true);
        }

        @Override
        public void run() {
            // Loops until the socket closes, handing each accepted connection to
            // SDIStreamService.submit and going straight back to accept.
            while (!serverSocket.isClosed()) {
                final Socket connection;
                try {
                    connection = serverSocket.accept();
                } catch (final IOException e) {
                    // Any accept failure, including one caused by closing the socket, ends this
                    // thread; startMasterThread does not start another, because masterThread stays
                    // set.
                    JSALogUtil.logException("media server stopped accepting", e);
                    return;
                }
                SDIStreamService.getInstance().submit(new Runnable() {
                    @Override
                    public void run() {
                        serve(connection);
                    }
                });
            }
        }

        /**
         * Maps failures to replies: HttpResponseException keeps its own status code,
         * StreamableException gives 404, IllegalArgumentException and IllegalStateException give
         * 400, and IOException or InterruptedException end without a reply. HttpResponseException
         * is an IOException, so its catch must stay before the IOException one or the code would
         * not compile. The socket is closed in every case.
         */
        private void serve(@NonNull final Socket connection) {
            try {
                handleConnection(context, connection);
            } catch (final HttpResponseException e) {
                answerError(connection, e.getStatusCode(), "Refused");
            } catch (final StreamableException e) {
                JSALogUtil.logException("no streamable for request", e);
                answerError(connection, 404, "Not Found");
            } catch (final IllegalArgumentException | IllegalStateException e) {
                JSALogUtil.logException("bad media request", e);
                answerError(connection, 400, "Bad Request");
            } catch (final IOException | InterruptedException e) {
                // the player closed the connection, or the source failed mid-stream
            } finally {
                try {
                    connection.close();
                } catch (final IOException e) {
                    // already closed
                }
            }
        }

        /**
         * Writes through SDIStreamUtil.writeErrorResponse; a failed write is dropped, since serve
         * closes the socket right after.
         */
        private static void answerError(@NonNull final Socket connection, final int status, @NonNull final String reason) {
            try {
                SDIStreamUtil.writeErrorResponse(connection.getOutputStream(), status, reason);
            } catch (final IOException e) {
                // the player has gone
            }
        }
    }
}
