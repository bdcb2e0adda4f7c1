/*
 * Creates a new playlist on the server and returns the server's id for it. runJob reads the access
 * token and playlist from the job's bundle and calls addPlaylist. addPlaylist checks its
 * arguments, signs an OAuth 1.0 HMAC-SHA1 request whose parameters travel in the URL query, posts
 * the playlist as JSON, and takes the new id from the Location header of a 200 response.
 * handleFailure turns a failure into a Result with code 102. The JSON track entries reuse the
 * nested track classes of SCMAddPlaylistTracksJob, so a change to those classes changes this
 * request too.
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
import uk.co.braratra.commons.model.object.playlist.SCMPlaylistCloudTrack;
import uk.co.braratra.commons.model.object.playlist.SCMPlaylistDeviceTrack;
import uk.co.braratra.commons.model.object.playlist.SCMPlaylistTrack;
import uk.co.braratra.commons.model.object.playlist.SCMPlaylistUnknownTrack;
import uk.co.braratra.commons.module.core.SCMServerEndpoints;
import uk.co.braratra.commons.util.SCMOauthHelper;
import uk.co.braratra.commons.util.SCMServerUtil;

/**
 * Job for adding a new playlist on the server.
 */
public final class SCMAddPlaylistJob extends JDHDaggerBackgroundJob {

    // dependencies
    @Inject SCMServerEndpoints mServerEndpoints;
    @Inject RequestQueue mRequestQueue;
    @Inject ObjectMapper mObjectMapper;
    @Inject SCMServerUtil.OauthConsumer mOauthConsumer;

    public SCMAddPlaylistJob(final Context context) {
        super(context);
    }

    /**
     * Forwards to runJob, so a null bundle or any failure in addPlaylist is thrown from here
     * rather than caught.
     */
    @SuppressWarnings("unchecked")
    public Object doInBackground(Bundle bundle, JSAStoppableProcess stoppableProcess) throws Exception {
        return runJob(bundle, stoppableProcess);
    }

    @Override
    public Object handleError(Bundle bundle, Exception exception, JSAStoppableProcess stoppableProcess) {
        return handleFailure(bundle, exception, stoppableProcess);
    }

    /**
     * Ignores the bundle, exception and process, shows a debug toast and always returns code 102
     * with no playlist id, for which isError is true.
     */
    public Result handleFailure(@Nullable final Bundle bundle, @NonNull final Exception exception, @Nullable final JSAStoppableProcess stoppableProcess) {
        JSAShowDebugToastRunnable.showToast(getContext(), "problem retrieving chart tracks", Toast.LENGTH_LONG);
        return new Result(102, null);
    }

    public Result runJob(
            @Nullable final Bundle bundle,
            @Nullable final JSAStoppableProcess stoppableProcess) throws Exception {

        // validate
        if(bundle == null) {
            // Without a bundle there is no token or playlist to read, so the job fails before any
            // dependency is used.
            throw new NullPointerException("bundle cannot be null");
        }

        // get args
        final SCMServerUtil.ServerAccessToken serverAccessToken = bundle.getParcelable("extra_server_access_token");
        // A missing extra makes getParcelable return null, and addPlaylist then rejects it with a
        // NullPointerException.
        final SCMPlaylist playlist = bundle.getParcelable("extra_playlist");
        // The injected fields are passed as arguments, so addPlaylist can also run outside a job
        // when the caller supplies the same dependencies.
        return addPlaylist(getContext(), mServerEndpoints, mRequestQueue, mObjectMapper, mOauthConsumer, serverAccessToken, playlist);
    }


    // STATIC METHODS

    public static Result addPlaylist(
            final Context context,
            final SCMServerEndpoints serverEndpoints,
            final RequestQueue requestQueue,
            final ObjectMapper objectMapper,
            final SCMServerUtil.OauthConsumer oauthConsumer,
            final SCMServerUtil.ServerAccessToken serverAccessToken,
            final SCMPlaylist playlist) throws SignatureException, UnsupportedEncodingException, InterruptedException, ExecutionException, JsonProcessingException {

        // validate
        if(context == null) {
            throw new NullPointerException("context cannot be null");
        } else if(requestQueue == null) {
            throw new NullPointerException("request queue cannot be null");
        } else if(objectMapper == null) {
            throw new NullPointerException("object mapper queue cannot be null");
        } else if(oauthConsumer == null) {
            throw new NullPointerException("consumer cannot be null");
        } else if(serverAccessToken == null) {
            throw new NullPointerException("token cannot be null");
        } else if(playlist == null) {
            throw new NullPointerException("playlist cannot be null");
        } else if(playlist.getExternalId() != null) {
            // A playlist that already has an external id is taken to exist on the server, so
            // posting it again is refused.
            throw new IllegalArgumentException("playlist already contains external id: " + playlist);
        }

        // sign the request
        final String oauthTimestamp = SCMOauthHelper.createTimestamp(
                serverEndpoints,
                SCMServerUtil.getCurrentTime(),
                oauthConsumer.getTimestampOffset());
        // A fresh nonce, and a timestamp shifted by the consumer's offset, make each signed
        // request distinct.
        final String oauthNonce = SCMOauthHelper.createNonce();
        final String endpoint = serverEndpoints.getPlaylistsUrl();
        final List<JSATuple<String, String>> params = new ArrayList<JSATuple<String, String>>();
        params.add(new JSATuple<String, String>("oauth_consumer_key", oauthConsumer.getKey()));
        params.add(new JSATuple<String, String>("oauth_nonce", oauthNonce));
        params.add(new JSATuple<String, String>("oauth_signature_method", "HMAC-SHA1"));
        params.add(new JSATuple<String, String>("oauth_timestamp", oauthTimestamp));
        params.add(new JSATuple<String, String>("oauth_token", serverAccessToken.getToken()));
        // The five OAuth parameters are put in the comparator's order before signing, because the
        // signature is computed over the list as given.
        Collections.sort(params, SCMServerUtil.PARAMETER_COMPARATOR);
        final String oauthSignature = SCMOauthHelper.createPostSignature(
                endpoint,
                params,
                oauthConsumer.getSecret(),
                serverAccessToken.getSecret());
        // The signature joins the list only after it is computed, since it cannot be part of its
        // own input.
        params.add(new JSATuple<String, String>("oauth_signature", oauthSignature));

        // build to the url
        Collections.sort(params, SCMServerUtil.PARAMETER_COMPARATOR);
        // Sorting again places oauth_signature among the others, so the query string carries all
        // six OAuth parameters. The JSON body below never enters the signed list.
        final String urlWithParams = endpoint + "?" + SCMServerUtil.buildQueryString(params);

        // build json request body
        final JsonRequest jsonRequest = new JsonRequest(playlist);
        // Jackson writes the private fields under their JsonProperty names, giving an object with
        // name, annotations, visibility and tracks.
        final byte[] jsonRequestBytes = objectMapper.writeValueAsBytes(jsonRequest);

        // send request to add the playlist
        final VolleyUtil.CacheEntryRequestParams requestParams = new VolleyUtil.CacheEntryRequestParams(
                requestQueue,
                Request.Method.POST,
                urlWithParams);
        requestParams.setContentType("application/json; charset=utf-8");
        requestParams.setBody(jsonRequestBytes);
        // The exceptions this call declares, such as an interrupted or failed execution, propagate
        // out of addPlaylist.
        final VolleyUtil.CacheEntryResponse<String> response = VolleyUtil.executeRequest(requestParams);

        // validate
        if(response == null || response.getNetworkResponse().statusCode != HttpURLConnection.HTTP_OK) {
            // Any status other than 200, including other 2xx codes, counts as failure and reaches
            // handleError.
            throw new IllegalStateException("response invalid: " + response);
        }

        // get new playlist location
        final String location = response.getNetworkResponse().headers.get("Location");
        // The new playlist's URL must begin with the playlists URL. The same check also rejects a
        // response that has no Location header.
        if(location == null || !location.startsWith(serverEndpoints.getPlaylistsUrl())) {
            throw new IllegalStateException("location invalid: " + location);
        }
        // One extra character after the playlists URL is skipped as the separator. With a
        // playlists URL P and a Location of P/42, the id is 42. A Location exactly equal to P
        // makes substring throw StringIndexOutOfBoundsException.
        final String externalId = location.substring(serverEndpoints.getPlaylistsUrl().length() + 1);

        // finished
        return new Result(101, externalId, null);
    }


    // NESTED CLASSES

    /**
     * 101 with the new playlist's external id, or 102.
     */
    public static final class Result {

        /**
         * 101 from addPlaylist or 102 from handleFailure; no other code is produced in this class.
         */
        private final int mResultCode;
        private final String mPlaylistId;

        /**
         * The error argument is accepted but not stored, so a Result carries only its code and id.
         */
        private Result(final int resultCode, final Throwable error) {
            this(resultCode, null, error);
        }

        private Result(final int resultCode, final String playlistId, final Throwable error) {
            mResultCode = resultCode;
            mPlaylistId = playlistId;
        }

        public int getResultCode() {
            return mResultCode;
        }

        public boolean isError() {
            // Any code other than 101 counts as an error.
            return mResultCode != 101;
        }

        public String getPlaylistId() {
            return mPlaylistId;
        }
    }

    /**
     * The JSON body for a new playlist, with every field computed once from the playlist in the
     * constructor.
     */
    @JSAKeepNames
    private final static class JsonRequest {

        @JsonProperty("name") private final String mName;
        @JsonProperty("annotations") private final Map<String, String> mAnnotations;
        @JsonProperty("visibility") private final String mVisibility;
        /**
         * Declared with the base track class, so each element is written with the fields of its
         * actual subclass.
         */
        @JsonProperty("tracks") private final List<SCMAddPlaylistTracksJob.JsonPlaylistTrack> mTracks;

        private JsonRequest(final SCMPlaylist playlist) {
            mName = playlist.getName();
            // The annotation map is built by SCMGetPlaylistsJob, so this request uses the same
            // format as that job.
            mAnnotations = SCMGetPlaylistsJob.buildAnnotations(playlist);
            // Only PRIVATE maps to "Private"; every other visibility is sent as "Public". A null
            // visibility throws a NullPointerException here.
            mVisibility = playlist.getVisibility().equals(SCMPlaylist.PlaylistVisibility.PRIVATE) ? "Private" : "Public";
            // Each track is converted to the JSON class that matches its runtime type.
            mTracks = JSAArrayUtil.mapCollectionToList(playlist.getTracks(), new JSAArrayUtil.MapFunction<SCMPlaylistTrack, SCMAddPlaylistTracksJob.JsonPlaylistTrack>() {
                @NonNull
                @Override
                public SCMAddPlaylistTracksJob.JsonPlaylistTrack apply(@NonNull final SCMPlaylistTrack original) {
                    if(original instanceof SCMPlaylistCloudTrack) {
                        return new SCMAddPlaylistTracksJob.JsonPlaylistCloudTrack((SCMPlaylistCloudTrack) original);
                    } else if(original instanceof SCMPlaylistDeviceTrack) {
                        return new SCMAddPlaylistTracksJob.JsonPlaylistDeviceTrack((SCMPlaylistDeviceTrack) original);
                    } else if(original instanceof SCMPlaylistUnknownTrack) {
                        return new SCMAddPlaylistTracksJob.JsonPlaylistUnknownTrack((SCMPlaylistUnknownTrack) original);
                    } else {
                        // Any other track type aborts the whole request before anything is sent.
                        throw new IllegalArgumentException("track not supported: " + original);
                    }
                }
            });
        }

    }

}
