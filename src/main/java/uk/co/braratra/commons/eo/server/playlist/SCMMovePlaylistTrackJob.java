/*
 * Moves one track within a server playlist as a background job. resolveAfterTrackExternalId turns
 * a list move into the id of the track to place after. The bundle carries that id along with the
 * playlist and track ids, and moveTrack sends an OAuth-signed POST with the id in a JSON body. A
 * 200 reply is read for an XML error element to choose the Result code, while any other status,
 * and every other failure, goes through handleError to a 102 Result.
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
import java.util.concurrent.ExecutionException;

import javax.inject.Inject;

import nz.co.braranex.android.job.JDHDaggerBackgroundJob;
import nz.co.meldavia.android.proguard.JSAKeepNames;
import nz.co.meldavia.android.runnable.JSAShowDebugToastRunnable;
import nz.co.meldavia.android.service.JSAStoppableProcess;
import nz.co.meldavia.android.tuple.JSATuple;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Path;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Serializer;

import uk.co.braratra.commons.model.object.playlist.SCMPlaylistTrack;
import uk.co.braratra.commons.module.core.SCMServerEndpoints;
import uk.co.braratra.commons.util.SCMOauthHelper;
import uk.co.braratra.commons.util.SCMServerUtil;
import uk.co.braratra.commons.util.SCMServerUtil.ServerAccessToken;

public final class SCMMovePlaylistTrackJob extends JDHDaggerBackgroundJob {

    /**
     * Injected. mSerializer reads the XML error body and mObjectMapper writes the JSON request
     * body.
     */
    @Inject RequestQueue mRequestQueue;
    @Inject SCMServerUtil.OauthConsumer mOauthConsumer;
    @Inject ObjectMapper mObjectMapper;
    @Inject SCMServerEndpoints mServerEndpoints;
    @Inject Serializer mSerializer;

    public SCMMovePlaylistTrackJob(final Context context) {
        super(context);
    }

    /**
     * Resolve the after track external id param given the from position, to position and the tracks in the playlist.
     *
     * @param tracks the tracks in the playlist
     * @param from   the position the item is being moved from
     * @param to     the position in the list
     * @return the after external id, null to signify start of playlist
     */
    public static String resolveAfterTrackExternalId(final List<? extends SCMPlaylistTrack> tracks, final int from, final int to) {
        // Both positions must be valid indices of the current list, so an empty list rejects every
        // call.
        if (from < 0 || from >= tracks.size()) {
            throw new IllegalArgumentException("invalid from position: " + from + " for tracks length: " + tracks.size());
        }
        if (to < 0 || to >= tracks.size()) {
            throw new IllegalArgumentException("invalid to position: " + to + " for tracks length: " + tracks.size());
        }

        // Moving to the top has no track to follow; the null later becomes "0" in JsonRequest.
        if (to == 0) {
            return null;
        }

        // moving down the list the target track itself is the one to follow,
        // moving up it is the track before the target position
        if (from < to) {
            // For tracks A,B,C,D, moving index 1 to 3 returns D, giving A,C,D,B. Moving 3 to 1
            // takes the else branch and returns A, giving A,D,B,C. When from equals to, the else
            // branch returns the track just before, which leaves the order unchanged.
            return tracks.get(to).getExternalId();
        } else {
            return tracks.get(to - 1).getExternalId();
        }
    }

    /**
     * Only afterTrackExternalId may be null, meaning the start of the playlist. The target
     * position travels in the JSON body, which is not among the parameters given to
     * createPostSignature.
     */
    public static SCMMovePlaylistTrackJob.Result moveTrack(
            final Context context,
            final SCMServerEndpoints serverEndpoints,
            final RequestQueue requestQueue,
            final ObjectMapper objectMapper,
            final Serializer serializer,
            final SCMServerUtil.OauthConsumer oauthConsumer,
            final ServerAccessToken token,
            final String externalId,
            final String playlistTrackExternalId,
            final String afterTrackExternalId)
            throws SignatureException, UnsupportedEncodingException, InterruptedException, ExecutionException, JsonProcessingException {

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
        if (token == null) {
            throw new NullPointerException("token cannot be null");
        }
        if (externalId == null) {
            throw new NullPointerException("playlist external id cannot be null");
        }
        if (playlistTrackExternalId == null) {
            throw new NullPointerException("track external id cannot be null");
        }

        // Timestamp and nonce are fixed before signing so that the signed values and the sent
        // values match.
        final String timestamp = SCMOauthHelper.createTimestamp(serverEndpoints, SCMServerUtil.getTimeSource(), oauthConsumer.getTimeSourceKey());
        final String nonce = SCMOauthHelper.createNonce();

        // assemble the different oauth parameters and base uri
        final String baseUri = serverEndpoints.getMovePlaylistTrackUrl(externalId, playlistTrackExternalId);
        final List<JSATuple<String, String>> params = new ArrayList<JSATuple<String, String>>();

        // consumer key
        params.add(new JSATuple<String, String>("oauth_consumer_key", oauthConsumer.getKey()));
        // nonce
        params.add(new JSATuple<String, String>("oauth_nonce", nonce));
        // signature method
        params.add(new JSATuple<String, String>("oauth_signature_method", "HMAC-SHA1"));
        // timestamp
        params.add(new JSATuple<String, String>("oauth_timestamp", timestamp));
        // oauth token
        params.add(new JSATuple<String, String>("oauth_token", token.getToken()));

        // generate signature
        Collections.sort(params, SCMServerUtil.PARAMETER_COMPARATOR);
        // The signature is computed over the sorted parameters without itself and then appended.
        // The second sort puts it in comparator order for the query string.
        params.add(new JSATuple<String, String>("oauth_signature", SCMOauthHelper.createPostSignature(baseUri, params, oauthConsumer.getSecret(), token.getSecret() // oauth token secret
        )));

        // parameters for request method
        Collections.sort(params, SCMServerUtil.PARAMETER_COMPARATOR);

        final String requestUri = baseUri + "?" + SCMServerUtil.buildQueryString(params);
        // The body is {"pos": id}, or {"pos": "0"} when moving to the top.
        final byte[] content = objectMapper.writeValueAsBytes(new JsonRequest(afterTrackExternalId));

        final VolleyUtil.CacheEntryRequestParams addTrackRequestParams = new VolleyUtil.CacheEntryRequestParams(requestQueue, Request.Method.POST, requestUri);
        addTrackRequestParams.setContentType("application/json; charset=utf-8");
        addTrackRequestParams.setBody(content);

        // a 200 response may still carry an xml error payload
        final VolleyUtil.CacheEntryResponse<String> response = VolleyUtil.executeRequest(addTrackRequestParams);
        // Any status other than 200 is thrown and handled by handleError rather than returned.
        if (response == null || response.getNetworkResponse().statusCode != HttpURLConnection.HTTP_OK) {
            throw new IllegalStateException("response invalid: " + response);
        }

        try {
            // An error element with code 2002 maps to 202 and any other code maps to 102. A null
            // read also counts as a completed move.
            final XmlErrorResponse xmlResponse = serializer.read(XmlErrorResponse.class, response.getResult());

            if (xmlResponse == null) {
                return new Result(101, null);
            } else if (xmlResponse.mErrorCode == 2002) {
                return new Result(202, null);
            } else {
                return new Result(102, null);
            }
        } catch (final Exception ex) {
            // a body that does not parse as an error counts as success
            return new Result(101, null);
        }
    }

    @Nullable
    @Override public Object runJob(@Nullable final Bundle bundle, final JSAStoppableProcess process) throws Exception {
        return loadMoveRequestFromBundle(bundle, process);
    }

    @Nullable
    @Override public Object handleError(@Nullable final Bundle bundle, @NonNull final Exception exception, @Nullable final JSAStoppableProcess process) {
        return createMoveFailureResult(bundle, exception, process);
    }

    /**
     * Create the result object that represents a failure.
     *
     * @param bundle    the bundle
     * @param exception the exception
     * @param process   the process
     * @return the failure result object
     */
    public SCMMovePlaylistTrackJob.Result createMoveFailureResult(
            @Nullable final Bundle bundle,
            @NonNull final Exception exception,
            @Nullable final JSAStoppableProcess process) {
        JSAShowDebugToastRunnable.showToast(getContext(), "problem retrieving chart tracks", Toast.LENGTH_LONG);
        return new Result(102, null);
    }

    public SCMMovePlaylistTrackJob.Result loadMoveRequestFromBundle(@Nullable final Bundle bundle, @Nullable final JSAStoppableProcess process) throws Exception {

        if (bundle == null) {
            throw new NullPointerException("bundle cannot be null");
        }

        final ServerAccessToken token = bundle.getParcelable("extra_server_access_token");
        // Missing string keys read as null. A null playlist or track id makes moveTrack throw
        // NullPointerException, which ends as a 102 Result, while a null after id means move to
        // the top.
        final String externalId = bundle.getString("extra_playlist_external_id");
        final String playlistTrackExternalId = bundle.getString("extra_playlist_track_external_id");
        final String afterTrackExternalId = bundle.getString("extra_after_playlist_track_external_id");

        return moveTrack(
                getContext(),
                mServerEndpoints,
                mRequestQueue,
                mObjectMapper,
                mSerializer,
                mOauthConsumer,
                token,
                externalId,
                playlistTrackExternalId,
                afterTrackExternalId);
    }

    /**
     * 101 when moved; 202 when the server has no such track, 102 otherwise.
     */
    public static final class Result {

        private final int mResultCode;

        private Result(final int resultCode, final Throwable error) {
            mResultCode = resultCode;
        }

        /**
         * Only 101 counts as success; both 202 and 102 report false.
         */
        public boolean isSuccess() {
            return mResultCode == 101;
        }
    }

    /**
     * Xml error response.
     */
    @Root(strict = false)
    private static final class XmlErrorResponse {

        /**
         * strict = false lets Simple skip other elements. The value comes from the code attribute
         * of the error element, so an error element carrying code="2002" yields 2002.
         */
        @SuppressWarnings("UnusedDeclaration") @Path("error")
        @Attribute(name = "code")
        public int mErrorCode;
    }

    @SuppressWarnings("UnusedDeclaration")
    @JSAKeepNames
    private static final class JsonRequest {

        @JsonProperty("pos")
        private String mAfterTrackExternalId;

        private JsonRequest(final String afterTrackExternalId) {
            // The fallback "0" is what is sent when resolveAfterTrackExternalId returns null for
            // position 0.
            if (afterTrackExternalId == null) {
                mAfterTrackExternalId = "0";
            } else {
                mAfterTrackExternalId = afterTrackExternalId;
            }
        }
    }
}
