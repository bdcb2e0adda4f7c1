/*
 * Removes one track from a server playlist with an OAuth 1.0 signed HTTP DELETE and turns the
 * reply into a Result code. runJob reads the access token and the two external ids from the job
 * bundle. It passes them, with the injected endpoints, queue, consumer and serializer, to the
 * static deletePlaylistTrack, which can also be called directly. That method builds and signs the
 * query, runs the request through VolleyUtil.executeRequest, then reads any XML error body.
 * handleError maps an error to a failure Result with a debug toast.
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

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.security.SignatureException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.inject.Inject;

import nz.co.braranex.android.job.JDHDaggerBackgroundJob;
import nz.co.meldavia.android.runnable.JSAShowDebugToastRunnable;
import nz.co.meldavia.android.service.JSAStoppableProcess;
import nz.co.meldavia.android.tuple.JSATuple;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Path;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Serializer;

import uk.co.braratra.commons.module.core.SCMServerEndpoints;
import uk.co.braratra.commons.util.SCMOauthHelper;
import uk.co.braratra.commons.util.SCMServerUtil;

/**
 * Delete playlist track (DELETE request).
 */
public final class SCMDeletePlaylistTrackJob extends JDHDaggerBackgroundJob<SCMDeletePlaylistTrackJob.Result> {

    // extras
    public static final String EXTRA_SERVER_ACCESS_TOKEN = "extra_server_access_token"; // parcelable
    /**
     * Bundle keys read by runJob; a missing id or token reaches deletePlaylistTrack as null and
     * makes it throw NullPointerException.
     */
    public static final String EXTRA_PLAYLIST_EXTERNAL_ID = "extra_playlist_external_id"; // String
    public static final String EXTRA_PLAYLIST_TRACK_EXTERNAL_ID = "extra_playlist_track_external_id"; // String

    // dependencies
    @Inject SCMServerUtil.OauthConsumer mOauthConsumer;
    @Inject SCMServerEndpoints mServerEndpoints;
    @Inject RequestQueue mRequestQueue;
    @Inject Serializer mSerializer;

    public SCMDeletePlaylistTrackJob(Context context) {
        super(context);
    }

    /**
     * Delete a playlist track (DELETE request).
     *
     * @param context
     *         the context from which the request originates.
     * @param serverEndpoints
     *         the server endpoints.
     * @param requestQueue
     *         the request queue.
     * @param oauthConsumer
     *         the oauth consumer.
     * @param serializer
     *         the serializer.
     * @param serverAccessToken
     *         the server access token.
     * @param playlistExternalId
     *         the playlist external id
     * @param trackExternalId
     *         the playlist track external id
     * @return {@link Result} indicating the result.
     * @throws InterruptedException
     *         on interruption.
     * @throws ExecutionException
     *         on execution problem.
     * @throws SignatureException
     *         on oauth signature problem
     * @throws UnsupportedEncodingException
     *         on oauth encoding problem
     */
    public static Result deletePlaylistTrack(final Context context, final SCMServerEndpoints serverEndpoints, final RequestQueue requestQueue, final SCMServerUtil.OauthConsumer oauthConsumer, final Serializer serializer, final SCMServerUtil.ServerAccessToken serverAccessToken, final String playlistExternalId, final String trackExternalId) throws InterruptedException, ExecutionException, SignatureException, UnsupportedEncodingException {
        // All six checks run before any network work, so a null argument fails fast with a message
        // naming it.
        if (context == null) {
            throw new NullPointerException("context cannot be null");
        } else if (requestQueue == null) {
            throw new NullPointerException("request queue cannot be null");
        } else if (oauthConsumer == null) {
            throw new NullPointerException("consumer cannot be null");
        } else if (serverAccessToken == null) {
            throw new NullPointerException("token cannot be null");
        } else if (playlistExternalId == null) {
            throw new NullPointerException("playlist external id cannot be null");
        } else if (trackExternalId == null) {
            throw new NullPointerException("playlist track external id cannot be null");
        }

        // generate params for delete request
        final String timestamp = SCMOauthHelper.createTimestamp(serverEndpoints, SCMServerUtil.getCurrentTime(), oauthConsumer.getTimestampKey());
        // SCMOauthHelper derives the timestamp from the endpoints, the current time and the
        // consumer's timestamp key, and a new nonce is made on each call.
        final String nonce = SCMOauthHelper.createNonce();
        // The base URL identifies both the playlist and the track; it is signed without a query
        // string, and the OAuth parameters are then appended as the query.
        final String baseUrl = serverEndpoints.getPlaylistTrackUrl(playlistExternalId, trackExternalId);

        // calculate signature
        final List<JSATuple<String, String>> params = new ArrayList<JSATuple<String, String>>();
        params.add(new JSATuple<String, String>("oauth_consumer_key", oauthConsumer.getKey()));
        params.add(new JSATuple<String, String>("oauth_nonce", nonce));
        params.add(new JSATuple<String, String>("oauth_signature_method", "HMAC-SHA1"));
        params.add(new JSATuple<String, String>("oauth_timestamp", timestamp));
        params.add(new JSATuple<String, String>("oauth_token", serverAccessToken.getToken()));
        Collections.sort(params, SCMServerUtil.PARAM_COMPARATOR);
        // The signature uses both the consumer secret and the token secret; it joins as a sixth
        // parameter and the list is sorted again, so the query lists all six in comparator order.
        params.add(new JSATuple<String, String>("oauth_signature", SCMOauthHelper.createDeleteSignature(baseUrl, params, oauthConsumer.getSecret(), serverAccessToken.getTokenSecret())));
        Collections.sort(params, SCMServerUtil.PARAM_COMPARATOR);

        // do the request
        final String url = baseUrl + '?' + SCMServerUtil.toQueryString(params);
        final VolleyUtil.CacheEntryResponse<String> response = VolleyUtil.executeRequest(new VolleyUtil.CacheEntryRequestParams(requestQueue, Request.Method.DELETE, url));

        // validate response
        if (response == null || response.getNetworkResponse().statusCode != HttpURLConnection.HTTP_OK) {
            // No response, or any status other than 200, throws instead of returning a code; only
            // a 200 reply goes on to body parsing.
            throw new IllegalStateException("response invalid: " + response);
        } else {
            // successful delete should result in empty result, otherwise parse error
            try {
                // The 200 body is read as an XML error document. A null read, or any exception
                // while reading such as from an empty body, gives 101, the code isSuccess accepts.
                // Error code 2002 gives 202, and any other error code gives 102.
                final XmlErrorResponse xmlError = serializer.read(XmlErrorResponse.class, response.getResult());
                if (xmlError == null) {
                    return new Result(101);
                } else if (xmlError.mErrorCode == 2002) {
                    return new Result(202);
                } else {
                    return new Result(102);
                }
            } catch (final Exception e) {
                return new Result(101);
            }
        }
    }

    @Override
    public Result handleError(@Nullable final Bundle params, @NonNull final Exception error, @Nullable final JSAStoppableProcess process) {
        // Returns 102 instead of rethrowing, so callers get a Result whose isSuccess is false.
        JSAShowDebugToastRunnable.showToast(getContext(), "problem deleting playlist track", Toast.LENGTH_LONG);
        return new Result(102);
    }

    @Override
    public Result runJob(@Nullable final Bundle params, @Nullable final JSAStoppableProcess process) throws Exception {
        // A null bundle throws at once; a bundle lacking an extra passes null on, and
        // deletePlaylistTrack rejects it.
        if (params == null) {
            throw new NullPointerException("bundle cannot be null");
        }

        // read params
        final SCMServerUtil.ServerAccessToken serverAccessToken = params.getParcelable(EXTRA_SERVER_ACCESS_TOKEN);
        final String playlistExternalId = params.getString(EXTRA_PLAYLIST_EXTERNAL_ID);
        final String playlistTrackExternalId = params.getString(EXTRA_PLAYLIST_TRACK_EXTERNAL_ID);

        // do operation
        return deletePlaylistTrack(getContext(), mServerEndpoints, mRequestQueue, mOauthConsumer, mSerializer, serverAccessToken, playlistExternalId, playlistTrackExternalId);
    }

    /**
     * Result for delete playlist track.
     */
    public static final class Result {

        /**
         * Codes 101, 102 and 202 come from deletePlaylistTrack and handleError; the constructor is
         * private, so only the enclosing class creates results.
         */
        private final int mCode;

        private Result(final int code) {
            mCode = code;
        }

        /**
         * @return the result code.
         */
        public int getCode() {
            return mCode;
        }

        /**
         * True only for 101; both 102 and 202 count as not successful.
         */
        public boolean isSuccess() {
            return mCode == 101;
        }

    }

    /**
     * strict = false lets Simple XML skip elements and attributes it does not map; the one field
     * comes from the code attribute of an error element under the root.
     */
    @Root(strict = false)
    @SuppressWarnings("UnusedDeclaration")
    private static final class XmlErrorResponse {

        @Path("error") @Attribute(name = "code") public int mErrorCode;

    }
}
