/*
 * Appends tracks to a playlist that already exists on the server, identified by its external id.
 * runJob pulls the token, playlist id and track list out of the job's bundle and calls addTracks.
 * addTracks checks its arguments, signs an OAuth 1.0 HMAC-SHA1 request against the playlist's
 * tracks URL, posts the tracks as a JSON array and treats only a 200 status as success. The nested
 * JsonPlaylistTrack classes turn cloud, device and unknown tracks into JSON objects that share one
 * set of keys, and SCMAddPlaylistJob builds its track list from the same classes.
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
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.security.SignatureException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.inject.Inject;

import nz.co.braranex.android.job.JDHDaggerBackgroundJob;
import nz.co.meldavia.android.proguard.JSAKeepNames;
import nz.co.meldavia.android.runnable.JSAShowDebugToastRunnable;
import nz.co.meldavia.android.service.JSAStoppableProcess;
import nz.co.meldavia.android.tuple.JSATuple;
import nz.co.meldavia.android.util.JSAArrayUtil;

import uk.co.braratra.commons.model.object.playlist.SCMPlaylistCloudTrack;
import uk.co.braratra.commons.model.object.playlist.SCMPlaylistDeviceTrack;
import uk.co.braratra.commons.model.object.playlist.SCMPlaylistTrack;
import uk.co.braratra.commons.model.object.playlist.SCMPlaylistUnknownTrack;
import uk.co.braratra.commons.module.core.SCMServerEndpoints;
import uk.co.braratra.commons.util.SCMOauthHelper;
import uk.co.braratra.commons.util.SCMServerUtil;

/**
 * Job for adding tracks to an existing playlist on the server.
 */
public final class SCMAddPlaylistTracksJob extends JDHDaggerBackgroundJob {

    // dependencies
    @Inject SCMServerEndpoints mServerEndpoints;
    @Inject RequestQueue mRequestQueue;
    @Inject ObjectMapper mObjectMapper;
    @Inject SCMServerUtil.OauthConsumer mOauthConsumer;

    public SCMAddPlaylistTracksJob(final Context context) {
        super(context);
    }

    @SuppressWarnings("unchecked")
    public Object doInBackground(Bundle bundle, JSAStoppableProcess stoppableProcess) throws Exception {
        // Forwards to runJob, so a null bundle or a failure in addTracks leaves this method as an
        // exception.
        return runJob(bundle, stoppableProcess);
    }

    @Override
    public Object handleError(Bundle bundle, Exception exception, JSAStoppableProcess stoppableProcess) {
        return handleFailure(bundle, exception, stoppableProcess);
    }

    /**
     * Ignores all three arguments, shows a debug toast and returns code 102, for which isSuccess
     * is false.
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
            // Without a bundle nothing can be read, so the job fails before its dependencies are
            // touched.
            throw new NullPointerException("bundle cannot be null");
        }

        // get args
        final SCMServerUtil.ServerAccessToken serverAccessToken = bundle.getParcelable("extra_server_access_token");
        // The playlist's external id is read as a plain string under extra_playlist. A missing
        // entry gives null, which addTracks rejects.
        final String playlistExternalId = bundle.getString("extra_playlist");
        // The tracks must have been stored as a parcelable array list. A missing list comes back
        // null and is rejected in addTracks.
        final ArrayList<SCMPlaylistTrack> tracks = bundle.getParcelableArrayList("extra_playlist_tracks");
        // Passing the injected fields as arguments lets addTracks run outside a job when the
        // caller provides them.
        return addTracks(getContext(), mServerEndpoints, mRequestQueue, mObjectMapper, mOauthConsumer, serverAccessToken, playlistExternalId, tracks);
    }


    // STATIC METHODS

    public static Result addTracks(
            final Context context,
            final SCMServerEndpoints serverEndpoints,
            final RequestQueue requestQueue,
            final ObjectMapper objectMapper,
            final SCMServerUtil.OauthConsumer oauthConsumer,
            final SCMServerUtil.ServerAccessToken serverAccessToken,
            final String playlistExternalId,
            final List<? extends SCMPlaylistTrack> tracks) throws SignatureException, UnsupportedEncodingException, InterruptedException, ExecutionException, JsonProcessingException {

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
        } else if(playlistExternalId == null) {
            throw new NullPointerException("playlist external id cannot be null");
        } else if(tracks == null) {
            // An empty list passes these checks and is sent as an empty JSON array.
            throw new NullPointerException("tracks cannot be null");
        }

        // sign the request
        final String oauthTimestamp = SCMOauthHelper.createTimestamp(
                serverEndpoints,
                SCMServerUtil.getCurrentTime(),
                oauthConsumer.getTimestampOffset());
        final String oauthNonce = SCMOauthHelper.createNonce();
        // The endpoint depends on the playlist id, and this URL without any query is what the
        // signer receives.
        final String endpoint = serverEndpoints.getPlaylistTracksUrl(playlistExternalId);
        final List<JSATuple<String, String>> params = new ArrayList<JSATuple<String, String>>();
        params.add(new JSATuple<String, String>("oauth_consumer_key", oauthConsumer.getKey()));
        params.add(new JSATuple<String, String>("oauth_nonce", oauthNonce));
        params.add(new JSATuple<String, String>("oauth_signature_method", "HMAC-SHA1"));
        params.add(new JSATuple<String, String>("oauth_timestamp", oauthTimestamp));
        params.add(new JSATuple<String, String>("oauth_token", serverAccessToken.getToken()));
        // Parameters are ordered by the comparator before signing, because the signature is
        // computed over the list in the order given.
        Collections.sort(params, SCMServerUtil.PARAMETER_COMPARATOR);
        final String oauthSignature = SCMOauthHelper.createPostSignature(
                endpoint,
                params,
                oauthConsumer.getSecret(),
                serverAccessToken.getSecret());
        // oauth_signature joins the list only after it is computed, since it cannot sign itself.
        params.add(new JSATuple<String, String>("oauth_signature", oauthSignature));

        // build to the url
        Collections.sort(params, SCMServerUtil.PARAMETER_COMPARATOR);
        // After the second sort, the query string holds all six OAuth parameters. The JSON body is
        // never part of the signed list.
        final String urlWithParams = endpoint + "?" + SCMServerUtil.buildQueryString(params);

        // build json request body
        final JsonRequest jsonRequest = new JsonRequest(tracks);
        // Because JsonRequest is an ArrayList, Jackson writes a JSON array with one object per
        // track.
        final byte[] jsonRequestBytes = objectMapper.writeValueAsBytes(jsonRequest);

        // send request to add the tracks
        final VolleyUtil.CacheEntryRequestParams requestParams = new VolleyUtil.CacheEntryRequestParams(
                requestQueue,
                Request.Method.POST,
                urlWithParams);
        requestParams.setContentType("application/json; charset=utf-8");
        requestParams.setBody(jsonRequestBytes);
        // The exceptions declared by this call propagate to the caller unchanged.
        final VolleyUtil.CacheEntryResponse<String> response = VolleyUtil.executeRequest(requestParams);

        // validate
        if(response == null || response.getNetworkResponse().statusCode != HttpURLConnection.HTTP_OK) {
            // Only status 200 counts. A missing response or any other status throws, and on
            // success the body is not inspected.
            throw new IllegalStateException("response invalid: " + response);
        }

        // finished
        return new Result(101, null);
    }


    // NESTED CLASSES

    /**
     * 101 when the tracks were added, or 102.
     */
    public static final class Result {

        /**
         * Either 101 from addTracks or 102 from handleFailure. The error argument to the
         * constructor is not stored, and isSuccess is true only for 101.
         */
        private final int mResultCode;

        private Result(final int resultCode, final Throwable error) {
            mResultCode = resultCode;
        }

        public boolean isSuccess() {
            return mResultCode == 101;
        }
    }

    /**
     * The request body: an ArrayList of converted tracks, filled once in the constructor.
     */
    @JSAKeepNames
    private final static class JsonRequest extends ArrayList<SCMAddPlaylistTracksJob.JsonPlaylistTrack> {

        private JsonRequest(final List<? extends SCMPlaylistTrack> playlistTracks) {
            super();
            // Each track is converted according to its runtime class. An unsupported class, or a
            // track that already has an external id, throws before the request is sent.
            addAll(JSAArrayUtil.mapCollectionToList(playlistTracks, new JSAArrayUtil.MapFunction<SCMPlaylistTrack, SCMAddPlaylistTracksJob.JsonPlaylistTrack>() {
                @NonNull
                @Override
                public SCMAddPlaylistTracksJob.JsonPlaylistTrack apply(@NonNull final SCMPlaylistTrack original) {
                    if(original instanceof SCMPlaylistCloudTrack) {
                        return new JsonPlaylistCloudTrack((SCMPlaylistCloudTrack) original);
                    } else if(original instanceof SCMPlaylistDeviceTrack) {
                        return new JsonPlaylistDeviceTrack((SCMPlaylistDeviceTrack) original);
                    } else if(original instanceof SCMPlaylistUnknownTrack) {
                        return new JsonPlaylistUnknownTrack((SCMPlaylistUnknownTrack) original);
                    } else {
                        // A track of any other class stops the whole request.
                        throw new IllegalArgumentException("track not supported: " + original);
                    }
                }
            }));
        }

    }

    /**
     * Holds the fields shared by every JSON track: the source, and a track external id that is
     * written only when it is non-null.
     */
    @JSAKeepNames
    protected static class JsonPlaylistTrack {

        /**
         * Left null by the external-id constructor.
         */
        @JsonProperty("source") private final String mSource;
        /**
         * Not final, so the source constructor can leave it unset. With NON_NULL it is then left
         * out of the JSON entirely.
         */
        @JsonProperty("trackExternalId") @JsonInclude(JsonInclude.Include.NON_NULL) private String mTrackExternalId;

        /**
         * A track named by its track external id alone, as a playlist's whole track list is sent.
         */
        protected JsonPlaylistTrack(final String trackExternalId) {
            mSource = null;
            mTrackExternalId = trackExternalId;
        }

        /**
         * Used by all three subclasses. The track external id is never set here, so these tracks
         * are sent by their details rather than by an id.
         */
        protected JsonPlaylistTrack(
                final String source,
                final SCMPlaylistTrack playlistTrack) {
            super();

            // validate
            if(playlistTrack.getExternalId() != null) {
                // A track that already has an external id is taken to be on the server, so sending
                // its details again is refused. This check runs before any subclass field is
                // assigned.
                throw new IllegalArgumentException("track already contains external id: " + playlistTrack);
            }

            // assign
            mSource = source;
        }

    }

    /**
     * A cloud track, sent with a fixed source string and its numeric ids converted to text.
     */
    @JSAKeepNames
    protected final static class JsonPlaylistCloudTrack extends JsonPlaylistTrack {
        /**
         * All three subclasses write the same eight keys, so the server sees one shape whatever
         * the source.
         */
        @JsonProperty("trackId") private final String mSdiId;
        @JsonProperty("trackTitle") private final String mTitle;
        @JsonProperty("trackVersion") private final String mVersion;
        @JsonProperty("artistAppearsAs") private final String mArtist;
        @JsonProperty("releaseId") private final String mReleaseSdiId;
        @JsonProperty("releaseTitle") private final String mReleaseTitle;
        @JsonProperty("releaseVersion") private final String mReleaseVersion;
        @JsonProperty("releaseArtistAppearsAs") private final String mReleaseArtist;

        protected JsonPlaylistCloudTrack(final SCMPlaylistCloudTrack playlistTrack) {
            super("7digital", playlistTrack);
            // Long.toString turns an id such as 123 into "123", and the result is never null.
            mSdiId = Long.toString(playlistTrack.getSdiId());
            mTitle = playlistTrack.getTitle();
            mVersion = playlistTrack.getVersion();
            mArtist = playlistTrack.getArtist();
            // The release id is converted the same way as the track id.
            mReleaseSdiId = Long.toString(playlistTrack.getReleaseSdiId());
            mReleaseTitle = playlistTrack.getReleaseTitle();
            mReleaseVersion = playlistTrack.getReleaseVersion();
            mReleaseArtist = playlistTrack.getReleaseArtist();
        }
    }

    @JSAKeepNames
    protected final static class JsonPlaylistDeviceTrack extends JsonPlaylistTrack {
        /**
         * Here trackId carries the MediaStore id rather than a cloud id.
         */
        @JsonProperty("trackId") private final String mMediaStoreId;
        @JsonProperty("trackTitle") private final String mTitle;
        @JsonProperty("trackVersion") private final String mVersion;
        @JsonProperty("artistAppearsAs") private final String mArtist;
        @JsonProperty("releaseId") private final String mMediaStoreReleaseId;
        @JsonProperty("releaseTitle") private final String mReleaseTitle;
        @JsonProperty("releaseVersion") private final String mReleaseVersion;
        @JsonProperty("releaseArtistAppearsAs") private final String mReleaseArtist;

        protected JsonPlaylistDeviceTrack(final SCMPlaylistDeviceTrack playlistTrack) {
            // The source is the track's source passed through SourceEncoder.encode.
            super(SCMPlaylistDeviceTrack.SourceEncoder.encode(playlistTrack.getSource()), playlistTrack);
            // MediaStore ids are converted to text, the same way as the cloud ids.
            mMediaStoreId = Long.toString(playlistTrack.getMediaStoreId());
            mTitle = playlistTrack.getTitle();
            mVersion = playlistTrack.getVersion();
            mArtist = playlistTrack.getArtist();
            mMediaStoreReleaseId = Long.toString(playlistTrack.getMediaStoreReleaseId());
            mReleaseTitle = playlistTrack.getReleaseTitle();
            mReleaseVersion = playlistTrack.getReleaseVersion();
            mReleaseArtist = playlistTrack.getReleaseArtist();
        }
    }

    /**
     * Passes the track's own ids through unchanged, since they are already strings.
     */
    @JSAKeepNames
    protected final static class JsonPlaylistUnknownTrack extends JsonPlaylistTrack {
        @JsonProperty("trackId") private final String mId;
        @JsonProperty("trackTitle") private final String mTitle;
        @JsonProperty("trackVersion") private final String mVersion;
        @JsonProperty("artistAppearsAs") private final String mArtist;
        @JsonProperty("releaseId") private final String mReleaseId;
        @JsonProperty("releaseTitle") private final String mReleaseTitle;
        @JsonProperty("releaseVersion") private final String mReleaseVersion;
        @JsonProperty("releaseArtistAppearsAs") private final String mReleaseArtist;

        protected JsonPlaylistUnknownTrack(final SCMPlaylistUnknownTrack playlistTrack) {
            // The source is taken from the track as it is, unlike the fixed or encoded sources of
            // the other two classes.
            super(playlistTrack.getSource(), playlistTrack);
            mId = playlistTrack.getId();
            mTitle = playlistTrack.getTitle();
            mVersion = playlistTrack.getVersion();
            mArtist = playlistTrack.getArtist();
            mReleaseId = playlistTrack.getReleaseId();
            mReleaseTitle = playlistTrack.getReleaseTitle();
            mReleaseVersion = playlistTrack.getReleaseVersion();
            mReleaseArtist = playlistTrack.getReleaseArtist();
        }
    }

}
