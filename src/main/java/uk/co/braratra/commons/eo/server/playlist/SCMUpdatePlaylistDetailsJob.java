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
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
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

import org.simpleframework.xml.Root;
import org.simpleframework.xml.Serializer;

import uk.co.braratra.commons.model.object.playlist.SCMPlaylist;
import uk.co.braratra.commons.module.core.SCMServerEndpoints;
import uk.co.braratra.commons.util.SCMOauthHelper;
import uk.co.braratra.commons.util.SCMServerUtil;

/**
 * Job to be used update server details for a playlist.
 * The following playlist fields are updated:
 *	+ Name
 *	+ Visibility
 *	+ Annotations
 */
public final class SCMUpdatePlaylistDetailsJob extends JDHDaggerBackgroundJob {

	/**
	 * Object mapper for marshalling requests to JSON.
	 */
	@Inject ObjectMapper mObjectMapper;

	/**
	 * Simple framework XML Serializer, used to parse returned XML error messages from the server.
	 */
	@Inject Serializer mSerializer;

	/**
	 * Used to issue server requests through Volley.
	 */
	@Inject RequestQueue mRequestQueue;

	/**
	 * Consumer to authenticate server requests.
	 */
	@Inject SCMServerUtil.OauthConsumer mOauthConsumer;

	/**
	 * Server endpoint urls.
	 */
	@Inject SCMServerEndpoints mServerEndpoints;

	/**
	 * Job result.
	 */
	public static class Result {

		/**
		 * Code denoting successful result.
		 */
		public static final int RESULT_CODE_OK = 101;

		/**
		 * Code denoting an error occurred.
		 */
		public static final int RESULT_CODE_ERROR = 102;

		private final int mResultCode;

		private Result(final int resultCode) {
			mResultCode = resultCode;
		}

		/**
		 * @return result code of job
		 */
		public int getResultCode() {
			return mResultCode;
		}

		/**
		 * @return <tt>true</tt> if the job did not succeed, or <tt>false</tt> otherwise
		 */
		public boolean isError() {
			// Every code other than OK counts as an error, including any code added later.
			return mResultCode != RESULT_CODE_OK;
		}

	}

	public SCMUpdatePlaylistDetailsJob(final Context context) {
		super(context);
	}

	/**
	 * Update playlist details
	 *
	 * @param context         android Context
	 * @param endpoints       endpoints domain library
	 * @param requestQueue    Volley request queue
	 * @param objectMapper    JSON object mapper
	 * @param serializer      simple framework serializer
	 * @param consumer        consumer for authentication
	 * @param serverAccessToken user/access token information used to make the request
	 * @param playlist        playlist to update
	 * @return job result
	 */
	public static SCMUpdatePlaylistDetailsJob.Result updateDetails(
			@NonNull final Context context,
			@NonNull final SCMServerEndpoints endpoints,
			@NonNull final RequestQueue requestQueue,
			@NonNull final ObjectMapper objectMapper,
			@NonNull final Serializer serializer,
			@NonNull final SCMServerUtil.OauthConsumer consumer,
			@NonNull final SCMServerUtil.ServerAccessToken serverAccessToken,
			@NonNull final SCMPlaylist playlist
	) throws InterruptedException, ExecutionException, IOException, SignatureException {

		if (context == null) {
			throw new NullPointerException("context cannot be null");
		}
		if (requestQueue == null) {
			throw new NullPointerException("request queue cannot be null");
		}
		if (objectMapper == null) {
			throw new NullPointerException("object mapper queue cannot be null");
		}
		if (consumer == null) {
			throw new NullPointerException("consumer cannot be null");
		}
		if (serverAccessToken == null) {
			throw new NullPointerException("token cannot be null");
		}
		if (playlist == null) {
			throw new NullPointerException("playlist cannot be null");
		}
		// The details URL is built from the external id, so a playlist not yet on the server
		// cannot be updated.
		if (playlist.getExternalId() == null) {
			throw new IllegalArgumentException("playlist must have external id");
		}

		// generate authentication headers
		final String timestamp = SCMOauthHelper.createTimestamp(endpoints, SCMServerUtil.getCurrentTime(), consumer.getTimeOffset());
		final String nonce = SCMOauthHelper.createNonce();
		final String url = endpoints.getPlaylistDetailsUrl(playlist.getExternalId());

		// sign request following authentication guidelines
		final List<JSATuple<String, String>> parameters = new ArrayList<>();
		parameters.add(new JSATuple<>("oauth_consumer_key", consumer.getConsumerKey()));
		parameters.add(new JSATuple<>("oauth_nonce", nonce));
		parameters.add(new JSATuple<>("oauth_signature_method", "HMAC-SHA1"));
		parameters.add(new JSATuple<>("oauth_timestamp", timestamp));
		parameters.add(new JSATuple<>("oauth_token", serverAccessToken.getToken()));
		// OAuth 1.0 signs the parameters in sorted order, so they must be sorted before the
		// signature is computed.
		Collections.sort(parameters, SCMServerUtil.PARAMETER_COMPARATOR);
		final String signature = SCMOauthHelper.createPostSignature(url, parameters, consumer.getConsumerSecret(), serverAccessToken.getTokenSecret());

		// set signature and re-order the parameters
		parameters.add(new JSATuple<>("oauth_signature", signature));
		// Sorted again so that oauth_signature takes its place among the other query parameters.
		Collections.sort(parameters, SCMServerUtil.PARAMETER_COMPARATOR);

		// generate url with encodings
		final String urlWithEncodedParameters = url + '?' + SCMServerUtil.encodeParameters(parameters);

		// create request
		final byte[] requestBody = objectMapper.writeValueAsBytes(new JsonRequest(playlist));

		// perform request
		VolleyUtil.CacheEntryRequestParams getParams = new VolleyUtil.CacheEntryRequestParams(requestQueue, Request.Method.POST, urlWithEncodedParameters);
		getParams.setContentType("application/json; charset=utf-8");
		getParams.setBody(requestBody);
		final VolleyUtil.CacheEntryResponse<String> response = VolleyUtil.executeRequest(getParams);
		if (response == null || response.getNetworkResponse().statusCode != HttpURLConnection.HTTP_OK) {
			throw new IllegalStateException("response invalid: " + response);
		}

		// verify update was successful by checking that no error response is returned
		try {
			// The body is read as an XML error element. A null result means the response is not an
			// error.
			if (serializer.read(XmlErrorResponse.class, response.getResult()) == null) {
				return new SCMUpdatePlaylistDetailsJob.Result(Result.RESULT_CODE_OK);
			}
		} catch (Exception e) {
			// A body that does not parse as the error element is also treated as success.
			return new SCMUpdatePlaylistDetailsJob.Result(Result.RESULT_CODE_OK);
		}

		// Reached only when the body parsed as an error element.
		return new Result(Result.RESULT_CODE_ERROR);

	}

	@Override @NonNull public Result handleError(final Bundle bundle, @NonNull final Exception exception, @Nullable final JSAStoppableProcess stoppableProcess) {
		JSAShowDebugToastRunnable.showToast(getContext(), "problem updating playlist details", Toast.LENGTH_LONG);
		return new Result(Result.RESULT_CODE_ERROR);
	}

	@Override @NonNull public Result runJob(final Bundle bundle, @Nullable final JSAStoppableProcess stoppableProcess) throws Exception {
		if (bundle == null) {
			throw new NullPointerException("bundle cannot be null");
		}
		SCMServerUtil.ServerAccessToken token = bundle.getParcelable("extra_server_access_token");
		SCMPlaylist playlistWrapper = bundle.getParcelable("extra_playlist");
		// The token and playlist come from these bundle keys. A null token or playlist fails the
		// checks in updateDetails.
		return updateDetails(getContext(), mServerEndpoints, mRequestQueue, mObjectMapper, mSerializer, mOauthConsumer, token, playlistWrapper);
	}

	/**
	 * JSON request wrapper
	 */
	@JSAKeepNames
	private static final class JsonRequest {

		@JsonProperty("name") private final String mName;
		@JsonProperty("visibility") private final String mVisibility;
		@JsonProperty("annotations") private final Map<String, String> mAnnotations;

		private JsonRequest(final SCMPlaylist playlist) {
			super();
			mName = playlist.getName();
			// Any visibility other than PRIVATE is sent as "Public".
			final String visibility = playlist.getVisibility().equals(SCMPlaylist.PlaylistVisibility.PRIVATE) ? "Private" : "Public";
			mVisibility = visibility;
			// Uses the same helper as the get-playlists job, so annotations are written in one
			// shared format.
			mAnnotations = SCMGetPlaylistsJob.buildAnnotations(playlist);
		}

	}

	/**
	 * XML error response
	 */
	@Root(strict = false) private static final class XmlErrorResponse {}

}
