/*
 * Fetches one page of playlists from the server as a background job, either for a given user id or
 * for the user behind an access token. runJob reads the page request from a Bundle and calls
 * fetchPlaylists. fetchPlaylists checks its inputs, builds an OAuth query signed with HMAC-SHA1,
 * sends a GET through Volley and maps the JSON reply into SCMServerPlaylist objects wrapped in a
 * Result. Failures reach createFailureResult through handleError and come back as a 102 Result.
 * The static annotation helpers convert a playlist's position and last-modified time to and from
 * string maps.
 */
package uk.co.braratra.commons.eo.server.playlist;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.widget.Toast;

import com.android.volley.Cache;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyUtil;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.security.SignatureException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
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
import nz.co.meldavia.android.util.JSAFloatUtil;

import uk.co.braratra.commons.model.object.playlist.SCMPlaylist;
import uk.co.braratra.commons.model.object.playlist.SCMPlaylist.PlaylistVisibility;
import uk.co.braratra.commons.model.object.playlist.SCMUserPlaylist;
import uk.co.braratra.commons.module.core.SCMServerEndpoints;
import uk.co.braratra.commons.server.object.SCMServerPlaylist;
import uk.co.braratra.commons.server.object.SCMServerPlaylist.Composition;
import uk.co.braratra.commons.server.object.SCMServerPlaylistTrack;
import uk.co.braratra.commons.util.SCMCalendarUtil;
import uk.co.braratra.commons.util.SCMOauthHelper;
import uk.co.braratra.commons.util.SCMServerUtil;
import uk.co.braratra.commons.util.SCMServerUtil.ServerAccessToken;

public final class SCMGetPlaylistsJob extends JDHDaggerBackgroundJob {

    /**
     * Injected collaborators. loadPlaylistsFromBundle passes all four to fetchPlaylists, which
     * throws NullPointerException for a null queue, mapper or consumer.
     */
    @Inject ObjectMapper mObjectMapper;
    @Inject RequestQueue mRequestQueue;
    @Inject SCMServerEndpoints mServerEndpoints;
    @Inject SCMServerUtil.OauthConsumer mOauthConsumer;

    public SCMGetPlaylistsJob(final Context context) {
        super(context);
    }

    /**
     * Parse the user position from annotations.
     *
     * @param annotations the annotations
     * @return the user position or null if absent
     */
    @Nullable
    public static Float parseUserPosition(final Map<String, String> annotations) {
        // Reads the "position" key that buildAnnotations writes. A missing key gives null;
        // otherwise the text goes to JSAFloatUtil.parse, so a stored "2.5" comes back from a user
        // position of 2.5f.
        final String temp = annotations.get("position");
        if (temp == null) {
            return null;
        }

        return JSAFloatUtil.parse(temp);
    }

    /**
     * Parse last modified timestamp from annotations.
     *
     * @param annotations the annotations
     * @param fail        value to use in case of lack of or failure to parse
     * @return the last modified timestamp or fail value
     */
    @NonNull
    public static Calendar parseLastModifiedTimestamp(final Map<String, String> annotations, @NonNull final Calendar fail) {
        final String temp = annotations.get("last_modified_timestamp");
        // When the key is absent, temp is null and is still passed to the parser with a null
        // default. Whenever the parse gives null, the caller's fail value is returned, so the
        // result is non-null as long as fail is.
        final Calendar parsed = SCMCalendarUtil.parse(temp, null);
        return parsed != null ? parsed : fail;
    }

    /**
     * Build annotations from Playlist.
     *
     * @param playlist the playlist
     * @return the annotations
     */
    public static Map<String, String> buildAnnotations(final SCMPlaylist<?> playlist) {
        // Uses the same keys that parseLastModifiedTimestamp and parseUserPosition read, so these
        // maps can be fed back to those helpers.
        final Map<String, String> builder = new HashMap<String, String>();

        builder.put("last_modified_timestamp", SCMCalendarUtil.format(playlist.getLastModifiedTimestamp()));

        // Only user playlists with a non-null position get a "position" entry. For any other
        // playlist the map holds the timestamp alone.
        if (playlist instanceof SCMUserPlaylist) {
            final SCMUserPlaylist userPlaylist = (SCMUserPlaylist)playlist;
            final Float userPosition = userPlaylist.getUserPosition();
            if (userPosition != null) {
                builder.put("position", Float.toString(userPosition));
            }
        }

        return builder;
    }

    /**
     * Returns 101 with the playlists, the cache entry and the total count. Returns 102 when the
     * JSON lacks an ok status, the details or the playlist list. Network, parse and signing
     * failures are thrown, not returned. page is one-based and pageSize must lie in 1..500, so a
     * size of 0 or 501 throws IllegalArgumentException before any request is made.
     */
    public static SCMGetPlaylistsJob.Result fetchPlaylists(
            final Context context,
            final SCMServerEndpoints serverEndpoints,
            final RequestQueue requestQueue,
            final ObjectMapper objectMapper,
            final SCMServerUtil.OauthConsumer oauthConsumer,
            final SCMServerUtil.ServerAccessToken token,
            final Long userId,
            final int page,
            final int pageSize)
            throws InterruptedException, ExecutionException, IOException, SignatureException {

        if (context == null) {
            throw new NullPointerException("context cannot be null");
        }
        if (requestQueue == null) {
            throw new NullPointerException("request queue cannot be null");
        }
        if (objectMapper == null) {
            throw new NullPointerException("object mapper queue cannot be null");
        }
        if (oauthConsumer == null) {
            throw new NullPointerException("consumer cannot be null");
        }
        if (page < 1) {
            throw new IllegalArgumentException("page one-indexed, invalid page: " + page);
        }
        if (pageSize < 1) {
            throw new IllegalArgumentException("page size invalid: " + pageSize);
        }
        if (pageSize > 500) {
            throw new IllegalArgumentException("page size: " + pageSize + " exceeds maximum: " + 500);
        }

        // At least one identity is required. When both are given, the user id picks the URL and is
        // sent as a parameter, while the token still takes part in signing.
        if (token == null && userId == null) {
            throw new IllegalArgumentException("either token or user id must be provided");
        }

        // Timestamp and nonce are created once and put into the parameters before signing, so the
        // values that are signed are the same values that are sent.
        final String timestamp = SCMOauthHelper.createTimestamp(serverEndpoints, SCMServerUtil.getTimeSource(), oauthConsumer.getTimeSourceKey());
        final String nonce = SCMOauthHelper.createNonce();

        // depending which parameters are available, assemble
        // the different oauth parameters and base uri
        final String baseUri;
        // A user id selects the general playlists URL with a "user" filter. With only a token, the
        // token user's playlists URL is used.
        if (userId != null) {
            baseUri = serverEndpoints.getPlaylistsUrl();
        } else {
            baseUri = serverEndpoints.getUserPlaylistsUrl();
        }

        final List<JSATuple<String, String>> params = new ArrayList<JSATuple<String, String>>();

        // add user id if given
        if (userId != null) {
            // Sent as "id:" plus the number, so user 42 becomes user=id:42.
            params.add(new JSATuple<String, String>("user", "id:" + Long.toString(userId)));
        }
        params.add(new JSATuple<String, String>("pageSize", Integer.toString(pageSize)));
        params.add(new JSATuple<String, String>("page", Integer.toString(page)));

        // consumer key
        params.add(new JSATuple<String, String>("oauth_consumer_key", oauthConsumer.getKey()));
        // nonce
        params.add(new JSATuple<String, String>("oauth_nonce", nonce));
        // signature method
        params.add(new JSATuple<String, String>("oauth_signature_method", "HMAC-SHA1"));
        // timestamp
        params.add(new JSATuple<String, String>("oauth_timestamp", timestamp));

        // optional oauth token
        if (token != null) {
            // The token must be in the list before sorting and signing because it is one of the
            // signed parameters.
            params.add(new JSATuple<String, String>("oauth_token", token.getToken()));
        }

        // sort params
        Collections.sort(params, SCMServerUtil.PARAMETER_COMPARATOR);

        // generate signature
        final String signature;
        // With a token, the signature is keyed by both the consumer secret and the token secret;
        // without one, only the consumer secret is used.
        if (token != null) {
            signature = SCMOauthHelper.createSignature(
                    baseUri,
                    params,
                    oauthConsumer.getSecret(),
                    token.getSecret());
        } else {
            signature = SCMOauthHelper.createSignature(
                    baseUri,
                    params,
                    oauthConsumer.getSecret());
        }

        // add signature to params
        params.add(new JSATuple<String, String>("oauth_signature", signature));

        // sort params again
        Collections.sort(params, SCMServerUtil.PARAMETER_COMPARATOR);

        // build uri and request
        final String requestUri = baseUri + "?" + SCMServerUtil.buildQueryString(params);
        // The full signed query string becomes the GET URL. The Accept header asks for the JSON
        // that the parse below expects.
        final VolleyUtil.CacheEntryRequestParams requestParams = new VolleyUtil.CacheEntryRequestParams(requestQueue, Request.Method.GET, requestUri);
        requestParams.addHeader("Accept", "application/json");

        // attempt to get response and extract playlists
        final VolleyUtil.CacheEntryResponse<String> response = VolleyUtil.executeRequest(requestParams);
        // A missing body is thrown rather than returned, so it reaches handleError and not the 102
        // path below.
        if (response == null || response.getResult() == null) {
            throw new IllegalStateException("response invalid: " + response);
        }

        // A body Jackson cannot parse throws IOException and ends in handleError. A parsed reply
        // that is incomplete or not ok becomes a 102 Result instead.
        final JsonResponse jsonResponse = objectMapper.readValue(response.getResult(), JsonResponse.class);
        if (jsonResponse == null || !jsonResponse.mStatus.equals("ok") || jsonResponse.mDetails == null || jsonResponse.mDetails.mPlaylists == null) {
            return new Result(102);
        }

        // extract playlists, tagging each with the requested user id
        final ArrayList<SCMServerPlaylist> playlists = JSAArrayUtil.mapCollectionToList(jsonResponse.mDetails.mPlaylists, new JSAArrayUtil.MapFunction<JsonPlaylist, SCMServerPlaylist>() {

            // mUserId is not read from JSON; it is copied from the request here, so playlists
            // fetched by token alone carry a null user id.
            @Override public SCMServerPlaylist apply(final JsonPlaylist from) {
                from.mUserId = userId;
                return new SCMServerPlaylist(from);
            }
        });

        // return result
        return new Result(
                101,
                response.getCacheEntry(),
                playlists,
                jsonResponse.mDetails.mTotalPlaylistCount);
    }

    @Nullable
    @Override public Object runJob(final Bundle bundle, final JSAStoppableProcess process) throws Exception {
        // Runs on the job's background thread; anything thrown here is turned into a failure
        // result by handleError.
        return loadPlaylistsFromBundle(bundle, process);
    }

    @Nullable
    @Override public Object handleError(@Nullable final Bundle bundle, @NonNull final Exception exception, @Nullable final JSAStoppableProcess process) {
        // The exception is not inspected: network, parse and validation failures all produce the
        // same 102 Result after a debug toast.
        return createFailureResult(bundle, exception, process);
    }

    /**
     * Create the result object that represents a failure.
     *
     * @param bundle    the bundle
     * @param exception the exception
     * @param process   the process
     * @return the failure result object
     */
    public SCMGetPlaylistsJob.Result createFailureResult(
            @Nullable final Bundle bundle,
            @NonNull final Exception exception,
            @Nullable final JSAStoppableProcess process) {
        JSAShowDebugToastRunnable.showToast(getContext(), "problem retrieving chart tracks", Toast.LENGTH_LONG);
        return new Result(102);
    }

    public SCMGetPlaylistsJob.Result loadPlaylistsFromBundle(@Nullable final Bundle bundle, @Nullable final JSAStoppableProcess process) throws Exception {

        if (bundle == null) {
            throw new NullPointerException("bundle cannot be null");
        }

        // getParcelable gives null when the key is absent, and the request then depends on the
        // user id alone.
        final ServerAccessToken token = bundle.getParcelable("extra_server_access_token");

        final Long userId;

        // containsKey separates an absent id from a stored 0, because getLong returns 0 for a
        // missing key.
        if (bundle.containsKey("extra_user_id")) {
            userId = bundle.getLong("extra_user_id");
        } else {
            userId = null;
        }

        // page defaults to 1. pageSize defaults to 0 when absent, which fetchPlaylists rejects, so
        // callers must always supply it.
        final int page = bundle.getInt("extra_page", 1);
        final int pageSize = bundle.getInt("extra_page_size");

        return fetchPlaylists(
                getContext(),
                mServerEndpoints,
                mRequestQueue,
                mObjectMapper,
                mOauthConsumer,
                token,
                userId,
                page,
                pageSize);
    }

    /**
     * 101 with one page of playlists and the total count, or 102.
     */
    public static final class Result {

        private final int mResultCode;
        private final Cache.Entry mCacheEntry;
        private final List<SCMServerPlaylist> mPlaylists;
        private final int mTotalPlaylistCount;

        /**
         * Failure form: no cache entry, a null playlist list and a count of 0, so check isError
         * before calling getPlaylists.
         */
        Result(final int resultCode) {
            this(resultCode, null, null, 0);
        }

        /**
         * Carries the Volley cache entry of the response along with the mapped playlists and the
         * server's totalItems value.
         */
        Result(final int resultCode, final Cache.Entry cacheEntry, final List<SCMServerPlaylist> playlists, final int totalPlaylistCount) {
            mResultCode = resultCode;
            mCacheEntry = cacheEntry;
            mPlaylists = playlists;
            mTotalPlaylistCount = totalPlaylistCount;
        }

        /**
         * Any code other than 101, including 102, counts as an error.
         */
        public boolean isError() {
            return mResultCode != 101;
        }

        public List<SCMServerPlaylist> getPlaylists() {
            return mPlaylists;
        }
    }

    /**
     * Jackson target for one playlist entry, and also the Composition from which SCMServerPlaylist
     * is built. Its annotations map supplies position and last-modified values.
     */
    @SuppressWarnings({"UnusedDeclaration", "NullableProblems"})
    @JSAKeepNames
    protected static class JsonPlaylist implements Composition {

        @JsonProperty("id") private String mId;
        @JsonProperty("name") private String mName;
        @JsonProperty("visibility") private String mVisibility;
        @JsonProperty("image") private String mImageUrl;
        @JsonProperty("trackCount") private int mTrackCount;
        @JsonProperty("annotations") private Map<String, String> mAnnotations;
        @JsonProperty("lastUpdated") private String mLastUpdated;
        // Not mapped from JSON; fetchPlaylists fills it in after parsing.
        private Long mUserId;

        @NonNull
        @Override public String getExternalId() {
            return mId;
        }

        public String getImageUrl() {
            return mImageUrl;
        }

        @NonNull
        @Override public Calendar getLastModifiedTimestamp() {
            // Prefers the annotation timestamp and falls back to parsing the lastUpdated field.
            return parseLastModifiedTimestamp(mAnnotations, SCMCalendarUtil.parse(mLastUpdated, null));
        }

        public Long getUserId() {
            return mUserId;
        }

        @Nullable
        @Override public Float getUserPosition() {
            return parseUserPosition(mAnnotations);
        }

        @NonNull
        @Override public String getName() {
            return mName;
        }

        @NonNull
        @Override public PlaylistVisibility getVisibility() {
            // The raw visibility string is converted by PlaylistVisibility.fromString on every
            // call.
            return PlaylistVisibility.fromString(mVisibility);
        }

        public List<SCMServerPlaylistTrack> getTracks() {
            return null;
        }

        @Override public int getTrackCount() {
            return mTrackCount;
        }
    }

    /**
     * Top-level reply shape: {"status": "ok", "playlists": {"totalItems": n, "playlist": [...]}}.
     * fetchPlaylists requires status "ok" and a non-null playlist array.
     */
    @SuppressWarnings("UnusedDeclaration")
    @JSAKeepNames
    private static final class JsonResponse {

        @JsonProperty("status") private String mStatus;
        @JsonProperty("playlists") private JsonPlaylistDetails mDetails;
    }

    @SuppressWarnings("UnusedDeclaration")
    @JSAKeepNames
    private static final class JsonPlaylistDetails {

        /**
         * Passed unchanged into the Result's total playlist count.
         */
        @JsonProperty("totalItems") private int mTotalPlaylistCount;
        @JsonProperty("playlist") private List<JsonPlaylist> mPlaylists;
    }
}
