/*
 * Sends a playlist's whole state (name, visibility, annotations and track list) to the server in
 * one OAuth-signed JSON POST. updatePlaylist first builds the signed URL, then serialises a
 * JsonRequest as the body, runs the request through the injected queue and turns HTTP 200 into a
 * success Result. Any other response throws instead. runJob reads the token and playlist from a
 * Bundle and calls updatePlaylist, while handleError turns any exception into a failure Result
 * after a debug toast.
 */
package uk.co.braratra.commons.eo.server.playlist;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyUtil;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.security.SignatureException;
import java.util.ArrayList;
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

import uk.co.braratra.commons.model.object.playlist.SCMPlaylist;
import uk.co.braratra.commons.model.object.playlist.SCMPlaylistTrack;
import uk.co.braratra.commons.module.core.SCMServerEndpoints;
import uk.co.braratra.commons.util.SCMOauthHelper;
import uk.co.braratra.commons.util.SCMServerUtil;

/**
 * Background task to update a playlist's name, visibility, annotations and tracks.
 */
public final class SCMUpdatePlaylistJob extends JDHDaggerBackgroundJob<SCMUpdatePlaylistJob.Result> {


    /**
     * Set by dependency injection; updatePlaylist needs all four to build, sign, serialise and
     * send the request.
     */
    @Inject ObjectMapper mObjectMapper;
    @Inject RequestQueue mRequestQueue;
    @Inject SCMServerEndpoints mServerEndpoints;
    @Inject SCMServerUtil.OauthConsumer mOauthConsumer;

    public SCMUpdatePlaylistJob(Context context) {
        super(context);
    }

    /**
     * Updates the playlist's name, visibility, annotations and tracks on the server.
     *
     * @param token represents the user who owns the playlist
     * @param playlist playlist to update; must have external id
     * @return result
     * @throws InterruptedException
     * @throws ExecutionException
     * @throws JsonProcessingException
     * @throws SignatureException
     * @throws UnsupportedEncodingException
     */
    public Result updatePlaylist(SCMServerUtil.ServerAccessToken token, SCMPlaylist<?> playlist) throws SignatureException, UnsupportedEncodingException, InterruptedException, ExecutionException, JsonProcessingException {
        if (token == null) { throw new NullPointerException("token cannot be null"); }
        if (playlist == null) { throw new NullPointerException("playlist cannot be null"); }

        // build oauth url
        final String timestamp = SCMOauthHelper.createTimestamp(mServerEndpoints, SCMServerUtil.getCurrentTimeMillis(), mOauthConsumer.getTimeOffset());
        final String nonce = SCMOauthHelper.createNonce();
        // The external id chooses the URL that gets signed, so a playlist without one is rejected
        // before any signing or network work.
        if (playlist.getExternalId() == null) { throw new IllegalStateException("playlist does not contain external id"); }
        final String unsignedUrl = mServerEndpoints.getPlaylistUrl(playlist.getExternalId());;
        // OAuth 1.0 request parameters; the signature is computed over these together with the
        // URL.
        final List<JSATuple<String, String>> parameters = new ArrayList<JSATuple<String, String>>();
        parameters.add(new JSATuple<String, String>("oauth_consumer_key", mOauthConsumer.getConsumerKey()));
        parameters.add(new JSATuple<String, String>("oauth_nonce", nonce));
        parameters.add(new JSATuple<String, String>("oauth_signature_method", "HMAC-SHA1"));
        parameters.add(new JSATuple<String, String>("oauth_timestamp", timestamp));
        parameters.add(new JSATuple<String, String>("oauth_token", token.getToken()));
        Collections.sort(parameters, SCMServerUtil.PARAMETER_COMPARATOR); // oauth_signature depends on the parameters being in lexicographical order
        // Signs the URL and sorted parameters with both the consumer secret and the token secret.
        // The JSON body is not passed in, so it is not covered by the signature.
        final String signature = SCMOauthHelper.createPostSignature(unsignedUrl, parameters, mOauthConsumer.getConsumerSecret(), token.getTokenSecret());
        // Added only after signing, because the signature cannot cover itself; it then travels in
        // the query string with the other five parameters.
        parameters.add(new JSATuple<String, String>("oauth_signature", signature));
        Collections.sort(parameters, SCMServerUtil.PARAMETER_COMPARATOR); // keep parameters in lexicographical order
        // All six OAuth parameters go in the query string rather than in a header, sorted as
        // required above.
        final String urlString = unsignedUrl + "?" + SCMServerUtil.buildQueryString(parameters);

        // build request object to be send as body
        final JsonRequest data = new JsonRequest(playlist);

        // convert request data to bytes
        final byte[] requestBytes = mObjectMapper.writeValueAsBytes(data);

        // perform request
        final VolleyUtil.CacheEntryRequestParams createPlaylistParams = new VolleyUtil.CacheEntryRequestParams(mRequestQueue, Request.Method.POST, urlString);
        // Matches the body bytes, which Jackson writes as UTF-8 by default.
        createPlaylistParams.setContentType("application/json; charset=utf-8");
        createPlaylistParams.setBody(requestBytes);
        final VolleyUtil.CacheEntryResponse<String> response = VolleyUtil.executeRequest(createPlaylistParams);

        // evaluate response
        if (response == null || response.getNetworkResponse().statusCode != HttpURLConnection.HTTP_OK) {
            throw new IllegalStateException("response invalid: " + response);

        } else {
            // The playlist list is always null, because this job returns no playlist data.
            return new Result(STATUS_SUCCESS, null);
        }
    }

    @Override
    public Result runJob(@Nullable Bundle bundle, @Nullable JSAStoppableProcess stoppableProcess) throws Exception {
        // Bundle.getParcelable returns null for a missing key, so a missing token or playlist
        // extra fails in updatePlaylist's null checks.
        if (bundle == null) { throw new NullPointerException("bundle cannot be null"); }
        final SCMServerUtil.ServerAccessToken token = bundle.getParcelable(EXTRA_SERVER_ACCESS_TOKEN);
        final SCMPlaylist playlist = bundle.getParcelable(EXTRA_PLAYLIST);
        return updatePlaylist(token, playlist);
    }

    @Override
    public Result handleError(@Nullable Bundle bundle, @NonNull Exception e, @Nullable JSAStoppableProcess jsaStoppableProcess) {
        // The exception is not inspected; every error maps to STATUS_FAILURE, so isSuccess returns
        // false.
        JSAShowDebugToastRunnable.showToast(getContext(), "problem updating playlist tracks", Toast.LENGTH_LONG);
        return new Result(STATUS_FAILURE, null);
    }

    /**
     * Body of request to API.
     */
    @JSAKeepNames
    private static final class JsonRequest {

        /**
         * Jackson writes these private fields under the annotated keys; the annotation on the
         * class keeps the names intact.
         */
        @JsonProperty("name") private final String mName;
        @JsonProperty("visibility") private final String mVisibility;
        @JsonProperty("annotations") private final Map<String, String> mAnnotations;
        @JsonProperty("tracks") private final List<SCMAddPlaylistTracksJob.JsonPlaylistTrack> mTracks;

        private JsonRequest(final SCMPlaylist playlist) {
            mName = playlist.getName();
            // Every visibility other than PRIVATE is sent as "Public"; for example, any
            // non-private value becomes "Public".
            mVisibility = (playlist.getVisibility().equals(SCMPlaylist.PlaylistVisibility.PRIVATE)) ? "Private" : "Public";
            // Reuses the annotation-building logic from the get-playlists job, so both jobs share
            // the same annotation map format.
            mAnnotations = SCMGetPlaylistsJob.buildAnnotations(playlist);
            // One JSON entry per playlist track. Each entry carries only the track's external id,
            // not its playlist-track id.
            mTracks = JSAArrayUtil.mapCollectionToList(playlist.getTracks(), new JSAArrayUtil.MapFunction<SCMPlaylistTrack, SCMAddPlaylistTracksJob.JsonPlaylistTrack>() {
                @Override
                public SCMAddPlaylistTracksJob.JsonPlaylistTrack apply(SCMPlaylistTrack element) {
                    return new SCMAddPlaylistTracksJob.JsonPlaylistTrack(element.getTrackExternalId());
                }
            });
        }

    }

    /**
     * Bundle keys read by runJob; whoever schedules the job must store the token and playlist
     * under these exact strings.
     */
    private static final String EXTRA_SERVER_ACCESS_TOKEN = "extra_server_access_token";
    private static final String EXTRA_PLAYLIST = "extra_playlist";

    /**
     * Only these two codes are produced; isSuccess tests for 101.
     */
    private static final int STATUS_SUCCESS = 101;
    private static final int STATUS_FAILURE = 102;

    /**
     * Status of one update run; in this class mPlaylists is always null.
     */
    public static final class Result {
        public final int mStatus;
        public final List<SCMPlaylist> mPlaylists;
        private Result(int status, @Nullable List<SCMPlaylist> playlists) {
            this.mStatus = status;
            this.mPlaylists = playlists;
        }

        public boolean isSuccess() {
            return mStatus == STATUS_SUCCESS;
        }
    }

}
