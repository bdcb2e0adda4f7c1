/*
 * Deletes a playlist from the server by its external id. runJob reads the token and id from the
 * job's bundle and calls deletePlaylist. deletePlaylist checks its arguments, signs an OAuth 1.0
 * HMAC-SHA1 request for the DELETE method and sends it. It then reads the body of a 200 response
 * as XML to look for an error code. The Result code separates success from the two error codes the
 * server can report, and handleFailure maps a thrown failure to code 102.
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
 * Job for deleting a playlist from the server.
 */
public final class SCMDeletePlaylistJob extends JDHDaggerBackgroundJob {

    // dependencies
    @Inject SCMServerEndpoints mServerEndpoints;
    @Inject RequestQueue mRequestQueue;
    @Inject SCMServerUtil.OauthConsumer mOauthConsumer;
    @Inject Serializer mSerializer;

    public SCMDeletePlaylistJob(final Context context) {
        super(context);
    }

    @SuppressWarnings("unchecked")
    public Object doInBackground(Bundle bundle, JSAStoppableProcess stoppableProcess) throws Exception {
        // Forwards to runJob, so exceptions are not caught here.
        return runJob(bundle, stoppableProcess);
    }

    @Override
    public Object handleError(Bundle bundle, Exception exception, JSAStoppableProcess stoppableProcess) {
        return handleFailure(bundle, exception, stoppableProcess);
    }

    /**
     * Ignores its arguments, shows a debug toast and returns code 102.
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
            throw new NullPointerException("bundle cannot be null");
        }

        // get args
        final SCMServerUtil.ServerAccessToken serverAccessToken = bundle.getParcelable("extra_server_access_token");
        // A missing id gives null, which deletePlaylist rejects with a NullPointerException.
        final String playlistExternalId = bundle.getString("extra_playlist_external_id");
        return deletePlaylist(getContext(), mServerEndpoints, mRequestQueue, mOauthConsumer, mSerializer, serverAccessToken, playlistExternalId);
    }

    public static Result deletePlaylist(
            final Context context,
            final SCMServerEndpoints serverEndpoints,
            final RequestQueue requestQueue,
            final SCMServerUtil.OauthConsumer oauthConsumer,
            final Serializer serializer,
            final SCMServerUtil.ServerAccessToken serverAccessToken,
            final String playlistExternalId) throws InterruptedException, ExecutionException, SignatureException, UnsupportedEncodingException {

        // validate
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
        }

        // sign the request
        final String oauthTimestamp = SCMOauthHelper.createTimestamp(
                serverEndpoints,
                SCMServerUtil.getCurrentTime(),
                oauthConsumer.getTimestampOffset());
        final String oauthNonce = SCMOauthHelper.createNonce();
        // The URL names the playlist itself, so the request carries no body.
        final String endpoint = serverEndpoints.getPlaylistUrl(playlistExternalId);
        final List<JSATuple<String, String>> params = new ArrayList<JSATuple<String, String>>();
        params.add(new JSATuple<String, String>("oauth_consumer_key", oauthConsumer.getKey()));
        params.add(new JSATuple<String, String>("oauth_nonce", oauthNonce));
        params.add(new JSATuple<String, String>("oauth_signature_method", "HMAC-SHA1"));
        params.add(new JSATuple<String, String>("oauth_timestamp", oauthTimestamp));
        params.add(new JSATuple<String, String>("oauth_token", serverAccessToken.getToken()));
        Collections.sort(params, SCMServerUtil.PARAMETER_COMPARATOR);
        // The DELETE variant of the signer matches the request method used below. The parameters
        // were sorted first because the signature is computed over them in order.
        final String oauthSignature = SCMOauthHelper.createDeleteSignature(
                endpoint,
                params,
                oauthConsumer.getSecret(),
                serverAccessToken.getSecret());
        params.add(new JSATuple<String, String>("oauth_signature", oauthSignature));

        // build to the url
        Collections.sort(params, SCMServerUtil.PARAMETER_COMPARATOR);
        // After the signature joins the list and it is sorted again, all six OAuth parameters
        // travel in the query string.
        final String urlWithParams = endpoint + "?" + SCMServerUtil.buildQueryString(params);

        // send request to delete playlist
        final VolleyUtil.CacheEntryResponse<String> response = VolleyUtil.executeRequest(new VolleyUtil.CacheEntryRequestParams(
                requestQueue,
                Request.Method.DELETE,
                urlWithParams));

        // validate request was successful
        if(response == null || response.getNetworkResponse().statusCode != HttpURLConnection.HTTP_OK) {
            // A 200 status alone does not prove success, because the server can still report an
            // error in the body, which is checked next.
            throw new IllegalStateException("response invalid: " + response);
        }

        // check xml result to make sure it is not an error code
        try {
            // With strict set to false, other content in the body is ignored and only the code
            // attribute of the error element is read.
            final XmlErrorResponse xmlErrorResponse = serializer.read(XmlErrorResponse.class, response.getResult());
            if(xmlErrorResponse == null) {
                return new Result(101, null);
            } else if(xmlErrorResponse.mErrorCode == 1002) {
                return new Result(203, null);
            } else if(xmlErrorResponse.mErrorCode == 2002) {
                return new Result(202, null);
            } else {
                return new Result(102, null);
            }
        } catch(final Exception exception) {
            // Any exception while reading the body, such as a body that is not XML, is treated as
            // a successful delete.
            return new Result(101, null);
        }
    }


    // NESTED CLASSES

    /**
     * 101 when deleted; 202 when the server has no such playlist, 203 when it is not the user's,
     * 102 otherwise.
     */
    public static final class Result {

        /**
         * One of 101, 102, 202 or 203.
         */
        private final int mResultCode;

        private Result(final int resultCode, final Throwable error) {
            mResultCode = resultCode;
        }

        public int getResultCode() {
            return mResultCode;
        }

        /**
         * 202 and 203 count as errors here, as does 102.
         */
        public boolean isError() {
            return mResultCode != 101;
        }
    }

    /**
     * Maps an XML body whose error element carries a numeric code attribute; other content is
     * allowed through.
     */
    @Root(strict = false)
    private static final class XmlErrorResponse {
        /**
         * Read from the code attribute of the error element that the path selects.
         */
        @Path("error") @Attribute(name = "code") public int mErrorCode;
    }

}
