/*
 * Fetches one playlist from the server with an OAuth 1.0 signed GET and turns the JSON reply into
 * a Result holding a code, an SCMServerPlaylist and the Volley cache entry. runJob reads the
 * token, playlist id and fallback flag from the bundle and calls fetchPlaylistWithFallback. That
 * method signs the URL, runs the request and stores the reply in the queue's cache under the
 * unsigned URL. On a network failure with fallback on, it rebuilds the reply from that cache
 * entry. parseResult binds the body to the nested Jackson classes, where a custom deserializer
 * picks a device, cloud or unknown track class for each entry by its source field.
 */
package uk.co.braratra.commons.eo.server.playlist;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.widget.Toast;

import com.android.volley.Cache;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyUtil;
import com.android.volley.toolbox.HttpHeaderParser;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Proxy;
import java.security.SignatureException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import javax.inject.Inject;

import nz.co.braranex.android.job.JDHDaggerBackgroundJob;
import nz.co.meldavia.android.proguard.JSAKeepNames;
import nz.co.meldavia.android.runnable.JSAShowDebugToastRunnable;
import nz.co.meldavia.android.service.JSAStoppableProcess;
import nz.co.meldavia.android.tuple.JSATuple;
import nz.co.meldavia.android.util.JSAArrayUtil;

import org.simpleframework.xml.Serializer;

import uk.co.braratra.commons.model.object.playlist.SCMPlaylist;
import uk.co.braratra.commons.model.object.playlist.SCMPlaylistCloudTrack;
import uk.co.braratra.commons.model.object.playlist.SCMPlaylistDeviceTrack;
import uk.co.braratra.commons.module.core.SCMServerEndpoints;
import uk.co.braratra.commons.server.object.SCMServerPlaylist;
import uk.co.braratra.commons.server.object.SCMServerPlaylistCloudTrack;
import uk.co.braratra.commons.server.object.SCMServerPlaylistDeviceTrack;
import uk.co.braratra.commons.server.object.SCMServerPlaylistTrack;
import uk.co.braratra.commons.server.object.SCMServerPlaylistUnknownTrack;
import uk.co.braratra.commons.util.SCMCalendarUtil;
import uk.co.braratra.commons.util.SCMOauthHelper;
import uk.co.braratra.commons.util.SCMServerUtil;

public final class SCMGetPlaylistJob extends JDHDaggerBackgroundJob<SCMGetPlaylistJob.Result> {

    // extras
    public static final String EXTRA_SERVER_ACCESS_TOKEN = "extra_server_access_token"; // parcelable
    /**
     * Bundle keys read by runJob; an absent token gives a request signed without one, while a
     * missing playlist id makes the fetch throw NullPointerException.
     */
    public static final String EXTRA_PLAYLIST_EXTERNAL_ID = "extra_playlist_external_id"; // String
    /**
     * Read with getBoolean, so an absent key means false and network errors are not served from
     * the cache.
     */
    public static final String EXTRA_FALLBACK_ON_CACHE = "fallback_on_cache"; // bool

    // dependencies
    @Inject SCMServerUtil.OauthConsumer mOauthConsumer;
    @Inject SCMServerEndpoints mServerEndpoints;
    @Inject RequestQueue mRequestQueue;
    @Inject ObjectMapper mObjectMapper;
    @Inject Serializer mSerializer;
    @Inject static ObjectMapper sObjectMapper;

    public SCMGetPlaylistJob(Context context) {
        super(context);
    }

    /**
     * Calls with fallback off, so any ExecutionException from the request reaches the caller.
     */
    public static Result fetchPlaylist(final Context context, final SCMServerEndpoints serverEndpoints, final RequestQueue requestQueue, final ObjectMapper objectMapper, final Serializer serializer, final SCMServerUtil.OauthConsumer consumer, final SCMServerUtil.ServerAccessToken serverAccessToken, final String externalId) throws InterruptedException, ExecutionException, IOException, SignatureException {
        return fetchPlaylistWithFallback(context, serverEndpoints, requestQueue, objectMapper, serializer, consumer, serverAccessToken, externalId, false);
    }

    /**
     * Fetch a playlist.
     *
     * @param context
     *         the context.
     * @param serverEndpoints
     *         the server endpoints.
     * @param requestQueue
     *         the request queue.
     * @param objectMapper
     *         the object mapper.
     * @param serializer
     *         the serializer.
     * @param consumer
     *         the java oauth consumer.
     * @param serverAccessToken
     *         the server access token, or {@code null}.
     * @param externalId
     *         the playlist external id.
     * @param fallbackOnCache
     *         true to fall back on cache if we are not connected.
     * @return the result.
     * @throws InterruptedException
     *         on interruption.
     * @throws ExecutionException
     *         on execution problem.
     * @throws IOException
     *         on json parse problem.
     * @throws SignatureException
     *         on oauth signing problem.
     */
    public static Result fetchPlaylistWithFallback(final Context context, final SCMServerEndpoints serverEndpoints, final RequestQueue requestQueue, final ObjectMapper objectMapper, final Serializer serializer, final SCMServerUtil.OauthConsumer consumer, @Nullable final SCMServerUtil.ServerAccessToken serverAccessToken, @NonNull final String externalId, final boolean fallbackOnCache) throws InterruptedException, ExecutionException, IOException, SignatureException {
        // Six checks; the access token is not among them because null is allowed and only changes
        // how the request is signed.
        if (context == null) {
            throw new NullPointerException("context cannot be null");
        } else if (requestQueue == null) {
            throw new NullPointerException("request queue cannot be null");
        } else if (objectMapper == null) {
            throw new NullPointerException("object mapper queue cannot be null");
        } else if (serializer == null) {
            throw new NullPointerException("serialiser cannot be null");
        } else if (consumer == null) {
            throw new NullPointerException("consumer cannot be null");
        } else if (externalId == null) {
            throw new NullPointerException("playlist external id cannot be null");
        }

        // params - must be sorted list
        final String timestamp = SCMOauthHelper.createTimestamp(serverEndpoints, SCMServerUtil.getCurrentTime(), consumer.getTimestampKey());
        final String nonce = SCMOauthHelper.createNonce();
        // baseUrl is both the URL that gets signed and the cache key used for the offline
        // fallback.
        final String baseUrl = serverEndpoints.getPlaylistUrl(externalId);

        // create signature
        final List<JSATuple<String, String>> params = new ArrayList<JSATuple<String, String>>();
        // Four OAuth parameters are signed, or five when a token is given; they are sorted by
        // PARAM_COMPARATOR before createGetSignature reads them.
        params.add(new JSATuple<String, String>("oauth_consumer_key", consumer.getKey()));
        params.add(new JSATuple<String, String>("oauth_nonce", nonce));
        params.add(new JSATuple<String, String>("oauth_signature_method", "HMAC-SHA1"));
        params.add(new JSATuple<String, String>("oauth_timestamp", timestamp));
        if (serverAccessToken != null) {
            params.add(new JSATuple<String, String>("oauth_token", serverAccessToken.getToken()));
        }
        Collections.sort(params, SCMServerUtil.PARAM_COMPARATOR);

        // add signature
        final String signature;
        // With a token the signature uses the consumer and token secrets; without one it uses only
        // the consumer secret, so the playlist can be fetched with no user token.
        if (serverAccessToken != null) {
            signature = SCMOauthHelper.createGetSignature(baseUrl, params, consumer.getSecret(), serverAccessToken.getTokenSecret());
        } else {
            signature = SCMOauthHelper.createGetSignature(baseUrl, params, consumer.getSecret());
        }
        // The signature joins as the fifth or sixth parameter and the list is sorted again, so the
        // query string lists every parameter in comparator order.
        params.add(new JSATuple<String, String>("oauth_signature", signature));
        Collections.sort(params, SCMServerUtil.PARAM_COMPARATOR);

        // do the request
        final String url = baseUrl + '?' + SCMServerUtil.toQueryString(params);
        // Set either by the live request or from the cached entry during fallback; every other
        // path out of the try throws.
        VolleyUtil.CacheEntryResponse<String> response;

        try {
            final VolleyUtil.CacheEntryRequestParams requestParams = new VolleyUtil.CacheEntryRequestParams(requestQueue, Request.Method.GET, url);
            requestParams.addHeader("Accept", "application/json");
            response = VolleyUtil.executeRequest(requestParams);
            // A reply that carries a cache entry is also stored under baseUrl, so a later offline
            // call can find it.
            if (response.getCacheEntry() != null) {
                requestQueue.getCache().put(baseUrl, response.getCacheEntry());
            }
        } catch (ExecutionException ex) {
            // Only ExecutionException is caught. Without the fallback flag it is rethrown
            // unchanged; with it, only a cause of NoConnectionError or NetworkError is served from
            // cache, and any other cause is rethrown.
            if (!fallbackOnCache) {
                throw ex;
            } else if ((ex.getCause() instanceof NoConnectionError) || ex.getCause() instanceof NetworkError) {
                final Cache cache = requestQueue.getCache();
                // The answer is kept under the unsigned url too, since the signed one holds a
                // nonce and timestamp that change on every call.
                final Cache.Entry entry = cache.get(baseUrl);
                // Nothing cached for this playlist means the original network error is rethrown.
                if (entry == null) {
                    throw ex;
                } else {
                    // The cached bytes and headers are wrapped as a NetworkResponse so decodeBody
                    // can pick the charset from the stored headers. The rebuilt response keeps the
                    // cache entry, which parseResult copies into a successful Result.
                    final NetworkResponse networkResponse = new NetworkResponse(entry.data, entry.responseHeaders);
                    response = new VolleyUtil.CacheEntryResponse<String>(networkResponse, decodeBody(networkResponse), entry);
                }
            } else {
                throw ex;
            }
        }

        // parse response
        if (response == null || response.getResult() == null) {
            // No response or no body throws IllegalStateException rather than returning an error
            // code.
            throw new IllegalStateException("response invalid: " + response);
        } else {
            return parseResult(objectMapper, serializer, response.getResult(), response.getCacheEntry());
        }
    }

    /**
     * The body is first read as a success document, which counts only when status is "ok" and both
     * the playlist and its tracks are present. Otherwise the same body is read again as an error
     * document: error code 2001 gives 201, and a missing error object or any other code gives 102.
     */
    public static Result parseResult(final ObjectMapper objectMapper, final Serializer serializer, final String body, final Cache.Entry cacheEntry) throws IOException {
        final JsonResponse response = objectMapper.readValue(body, JsonResponse.class);
        if (response != null && response.mStatus.equals("ok") && response.mPlaylist != null && response.mPlaylist.mTracks != null) {
            // validate must run first, because getTracks copies the list it fills.
            response.mPlaylist.validate();
            // Only success results carry the cache entry and playlist; the error results here
            // carry neither.
            return new Result(101, cacheEntry, new SCMServerPlaylist(response.mPlaylist));
        } else {
            // handle json error
            final JsonErrorResponse errorResponse = objectMapper.readValue(body, JsonErrorResponse.class);
            if (errorResponse == null) {
                return new Result(102);
            } else if (errorResponse.mErrorCode == null) {
                return new Result(102);
            } else if (errorResponse.mErrorCode.mCode == 2001) {
                return new Result(201);
            } else {
                return new Result(102);
            }

        }
    }

    /**
     * Returns 102, so a failed fetch reaches the caller as a Result whose isError is true instead
     * of an exception.
     */
    @Override
    public Result handleError(@Nullable final Bundle params, @NonNull final Exception error, @Nullable final JSAStoppableProcess process) {
        JSAShowDebugToastRunnable.showToast(getContext(), "problem retrieving playlist tracks", Toast.LENGTH_LONG);
        return new Result(102);
    }

    @Override
    public Result runJob(@Nullable final Bundle params, @Nullable final JSAStoppableProcess process) throws Exception {
        // A null bundle throws; missing extras pass on as null or false to
        // fetchPlaylistWithFallback.
        if (params == null) {
            throw new NullPointerException("bundle cannot be null");
        }

        // read params
        final SCMServerUtil.ServerAccessToken serverAccessToken = params.getParcelable(EXTRA_SERVER_ACCESS_TOKEN);
        final String playlistExternalId = params.getString(EXTRA_PLAYLIST_EXTERNAL_ID);
        final boolean fallbackOnCache = params.getBoolean(EXTRA_FALLBACK_ON_CACHE);

        // do operation
        return fetchPlaylistWithFallback(getContext(), mServerEndpoints, mRequestQueue, mObjectMapper, mSerializer, mOauthConsumer, serverAccessToken, playlistExternalId, fallbackOnCache);
    }

    /**
     * Result for playlist fetch request.
     */
    public static final class Result {

        /**
         * mCode is 101 on success, while 102 and 201 come from parseResult and handleError;
         * mCacheEntry and mPlaylist are non-null only when a success result was built with them.
         */
        private final int mCode;
        private final Cache.Entry mCacheEntry;
        private final SCMServerPlaylist mPlaylist;

        /**
         * The constructors chain down to the three-argument one, leaving the cache entry and
         * playlist null.
         */
        private Result(final int code) {
            this(code, null);
        }

        private Result(final int code, final Cache.Entry cacheEntry) {
            this(code, cacheEntry, null);
        }

        private Result(final int code, final Cache.Entry cacheEntry, final SCMServerPlaylist playlist) {
            mCode = code;
            mCacheEntry = cacheEntry;
            mPlaylist = playlist;
        }

        /**
         * @return the result code.
         */
        public int getCode() {
            return mCode;
        }

        public int getResultCode() {
            return mCode;
        }

        /**
         * True for every code but 101, including 201; isFailure gives the same answer.
         */
        public boolean isError() {
            return mCode != 101;
        }

        public boolean isFailure() {
            return isError();
        }

        /**
         * @return playlist, or {@code null}.
         */
        public SCMServerPlaylist getPlaylist() {
            return mPlaylist;
        }

        /**
         * @return the cache entry, or {@code null}
         */
        public Cache.Entry getCacheEntry() {
            return mCacheEntry;
        }
    }

    /**
     * Error document shape: an error object whose code field is read into JsonErrorCode.mCode.
     */
    @SuppressWarnings("UnusedDeclaration")
    @JSAKeepNames
    private static final class JsonErrorResponse {

        @JsonProperty("error") public JsonErrorCode mErrorCode;

    }

    @SuppressWarnings("UnusedDeclaration")
    @JSAKeepNames
    private static final class JsonErrorCode {

        /**
         * A primitive int, so an error object without a code reads as 0, which parseResult maps to
         * 102.
         */
        @JsonProperty("code") public int mCode;

    }

    @SuppressWarnings("UnusedDeclaration")
    @JSAKeepNames
    private static final class JsonResponse {

        /**
         * parseResult compares the status with "ok"; the playlist and its tracks must also be
         * present for success.
         */
        @JsonProperty("playlist") private JsonPlaylist mPlaylist;
        @JsonProperty("status") private String mStatus;

    }

    /**
     * Jackson fills these fields; the getters then expose them as an
     * SCMServerPlaylist.Composition.
     */
    @SuppressWarnings("UnusedDeclaration")
    @JSAKeepNames
    private static final class JsonPlaylist implements SCMServerPlaylist.Composition {

        @JsonProperty("annotations") private Map<String, String> mAnnotations;
        @JsonProperty("id") private String mId;
        @JsonProperty("image") private String mImageUrl;
        @JsonProperty("lastUpdated") private String mLastUpdated;
        @JsonProperty("name") private String mName;
        @JsonProperty("visibility") private String mVisibility;
        /**
         * Each element is built by JsonPlaylistTrackWrapperDeserializer through the annotation on
         * the wrapper class.
         */
        @JsonProperty("tracks") private List<JsonPlaylistTrackWrapper> mTracks;

        // validated json
        private List<SCMServerPlaylistTrack> mValidatedTracks;

        /**
         * Throws when tracks are missing, then maps each wrapper to the track it holds,
         * unknown-source tracks included.
         */
        private void validate() {
            if (mTracks == null) {
                throw new IllegalStateException("json tracks cannot be null");
            }

            mValidatedTracks = JSAArrayUtil.mapCollectionToList(mTracks, new JSAArrayUtil.MapFunction<JsonPlaylistTrackWrapper, SCMServerPlaylistTrack>() {

                @Override
                public SCMServerPlaylistTrack apply(final JsonPlaylistTrackWrapper jsonPlaylistTrackWrapper) {
                    return jsonPlaylistTrackWrapper.mTrack;
                }

            });
        }

        @NonNull
        @Override
        public String getExternalId() {
            return mId;
        }

        @Override
        public String getImageUrl() {
            return mImageUrl;
        }

        @NonNull
        @Override
        public Calendar getLastModifiedTimestamp() {
            // The lastUpdated text is parsed with a null default, and that value and the
            // annotations go to the playlist-list job's parser, which returns the timestamp.
            return SCMGetPlaylistsJob.parseLastModifiedTimestamp(mAnnotations, SCMCalendarUtil.parseCalendar(mLastUpdated, null));
        }

        @NonNull
        @Override
        public String getName() {
            return mName;
        }

        @Override
        public int getTrackCount() {
            // Counts the raw JSON tracks, so it works before validate; it returns zero when the
            // array is missing.
            return mTracks == null ? 0 : mTracks.size();
        }

        @Override
        public List<SCMServerPlaylistTrack> getTracks() {
            // Returns a new list on each call, so callers cannot change the validated tracks.
            return new ArrayList<SCMServerPlaylistTrack>(mValidatedTracks);
        }

        @Override
        public Long getUserId() {
            return null; // json does not provide userId
        }

        @Nullable
        @Override
        public Float getUserPosition() {
            return SCMGetPlaylistsJob.parseUserPosition(mAnnotations);
        }

        @NonNull
        @Override
        public SCMPlaylist.PlaylistVisibility getVisibility() {
            return SCMPlaylist.PlaylistVisibility.fromString(mVisibility);
        }

    }

    /**
     * Wrapper for deserialisation.
     */
    @JsonDeserialize(using = SCMGetPlaylistJob.JsonPlaylistTrackWrapperDeserializer.class)
    protected static class JsonPlaylistTrackWrapper {

        /**
         * The concrete track chosen by the deserializer: a device, cloud or unknown server track.
         */
        private final SCMServerPlaylistTrack mTrack;

        private JsonPlaylistTrackWrapper(final SCMServerPlaylistTrack track) {
            mTrack = track;
        }

    }

    /**
     * Reads a track as the kind its source names: a device's, the catalogue's (the source the
     * add-tracks job sends for catalogue tracks), or else one of unknown kind.
     */
    static final class JsonPlaylistTrackWrapperDeserializer extends JsonDeserializer<JsonPlaylistTrackWrapper> {

        @Override
        public JsonPlaylistTrackWrapper deserialize(final JsonParser parser, final DeserializationContext context) throws IOException {
            // The codec is cast to ObjectMapper so the entry can be read once as a tree, then
            // bound to whichever track class fits.
            final ObjectMapper mapper = (ObjectMapper) parser.getCodec();
            final JsonNode node = mapper.readTree(parser);
            // asText(null) yields null when source is absent or JSON null.
            final String source = node.path("source").asText(null);
            // The device test runs first: any source from which a device id decodes makes a device
            // track, before the cloud comparison is tried.
            if (SCMPlaylistDeviceTrack.SourceEncoder.decodeDeviceId(source) != null) {
                return new JsonPlaylistTrackWrapper(new SCMServerPlaylistDeviceTrack(mapper.treeToValue(node, JsonPlaylistDeviceTrack.class)));
            } else if (cloudSource(mapper).equals(source)) {
                // Only a source equal to the value the add-tracks job writes for cloud tracks
                // gives a cloud track; a null source never matches, because equals is called on
                // the computed string.
                return new JsonPlaylistTrackWrapper(new SCMServerPlaylistCloudTrack(mapper.treeToValue(node, JsonPlaylistCloudTrack.class)));
            }
            // Any other source, including a missing one, becomes an unknown track, so the playlist
            // still loads.
            return new JsonPlaylistTrackWrapper(new SCMServerPlaylistUnknownTrack(mapper.treeToValue(node, JsonPlaylistUnknownTrack.class)));
        }

        /**
         * Derives the cloud source string rather than holding a constant. A proxy
         * SCMPlaylistCloudTrack returns 0 from methods returning long and null from all others. It
         * is wrapped in the add-tracks job's JSON class, serialized to a tree, and its source
         * field is read. It is computed again for every non-device track, so both jobs share one
         * value.
         */
        private static String cloudSource(final ObjectMapper mapper) {
            final SCMPlaylistCloudTrack blank = (SCMPlaylistCloudTrack) Proxy.newProxyInstance(SCMPlaylistCloudTrack.class.getClassLoader(),
                    new Class<?>[]{SCMPlaylistCloudTrack.class}, (proxy, method, args) -> method.getReturnType() == long.class ? 0L : null);
            return mapper.valueToTree(new SCMAddPlaylistTracksJob.JsonPlaylistCloudTrack(blank)).path("source").asText();
        }
    }

    /**
     * Common fields of a playlist track.
     */
    @SuppressWarnings("UnusedDeclaration") @JSAKeepNames
    protected static class JsonPlaylistTrack {

        @JsonProperty("id") private String mId;
        @JsonProperty("trackTitle") private String mTitle;
        @JsonProperty("trackVersion") private String mVersion;
        @JsonProperty("artistAppearsAs") private String mArtist;
        @JsonProperty("releaseArtistAppearsAs") private String mReleaseArtist;
        @JsonProperty("releaseTitle") private String mReleaseTitle;
        @JsonProperty("releaseVersion") private String mReleaseVersion;
        /**
         * Not mapped from JSON; stays null until setPlaylistExternalId is called.
         */
        private String mPlaylistExternalId;

        public String getArtist() {
            return mArtist;
        }

        public String getExternalId() {
            return mId;
        }

        public String getPlaylistExternalId() {
            return mPlaylistExternalId;
        }

        public String getReleaseArtist() {
            return mReleaseArtist;
        }

        public String getReleaseTitle() {
            return mReleaseTitle;
        }

        public String getReleaseVersion() {
            return mReleaseVersion;
        }

        public String getTitle() {
            return mTitle;
        }

        public String getVersion() {
            return mVersion;
        }

        public void setPlaylistExternalId(final String playlistExternalId) {
            mPlaylistExternalId = playlistExternalId;
        }

    }

    @SuppressWarnings("UnusedDeclaration") @JSAKeepNames
    private static final class JsonPlaylistCloudTrack extends JsonPlaylistTrack implements SCMServerPlaylistCloudTrack.Composition {

        /**
         * trackId and releaseId arrive as strings and are parsed to long on each getter call;
         * Long.parseLong throws NumberFormatException when the text is missing or not a number.
         */
        @JsonProperty("trackId") private String mSdiId;
        @JsonProperty("releaseId") private String mReleaseSdiId;
        @JsonProperty("image") private String mImageUrl;

        @Override
        public String getImageUrl() {
            return mImageUrl;
        }

        @Override
        public long getReleaseSdiId() {
            return Long.parseLong(mReleaseSdiId);
        }

        @Override
        public long getSdiId() {
            return Long.parseLong(mSdiId);
        }

    }

    @SuppressWarnings("UnusedDeclaration") @JSAKeepNames
    private static final class JsonPlaylistDeviceTrack extends JsonPlaylistTrack implements SCMServerPlaylistDeviceTrack.Composition {

        /**
         * The ids are parsed the same way as for the cloud track, and the source string also
         * yields the device id.
         */
        @JsonProperty("trackId") private String mMediaStoreId;
        @JsonProperty("releaseId") private String mMediaStoreReleaseId;
        @JsonProperty("source") private String mSource;

        @Override
        public String getDeviceId() {
            // Uses the same call the deserializer used to choose this class, which returned
            // non-null for this source on tracks read through it.
            return SCMPlaylistDeviceTrack.SourceEncoder.decodeDeviceId(mSource);
        }

        @Override
        public long getMediaStoreId() {
            return Long.parseLong(mMediaStoreId);
        }

        @Override
        public long getMediaStoreReleaseId() {
            return Long.parseLong(mMediaStoreReleaseId);
        }

    }

    @SuppressWarnings("UnusedDeclaration") @JSAKeepNames
    private static final class JsonPlaylistUnknownTrack extends JsonPlaylistTrack implements SCMServerPlaylistUnknownTrack.Composition {

        /**
         * The ids are kept as raw strings with no parsing, since an unknown source gives no rule
         * for them.
         */
        @JsonProperty("trackId") private String mTrackId;
        @JsonProperty("releaseId") private String mReleaseId;
        @JsonProperty("source") private String mSource;

        public String getId() {
            return mTrackId;
        }

        public String getReleaseId() {
            return mReleaseId;
        }

        public String getSource() {
            return mSource;
        }

    }

    /**
     * Decodes cached bytes with the charset named in the stored headers; an unsupported charset
     * falls back to the platform default charset.
     */
    private static String decodeBody(final NetworkResponse networkResponse) {
        try {
            final String charset = HttpHeaderParser.parseCharset(networkResponse.headers);
            return new String(networkResponse.data, charset);
        } catch (UnsupportedEncodingException e) {
            return new String(networkResponse.data);
        }
    }
}
