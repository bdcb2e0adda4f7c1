/*
 * Finds, on a background job, the server account id for an email address, using the user's own
 * access token. runJob reads the access token and email from the job bundle and passes them, with
 * the injected serializer, consumer and endpoints, to requestUserId. That method signs the query
 * with both the consumer secret and the token secret, sends it, unzips a gzip body, parses the XML
 * into Response and wraps the first User id in a 101 Result. An empty user list counts as an
 * error, and handleError turns any thrown exception into a status-102 Result with no id.
 */
package uk.co.braratra.commons.eo.server.login;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.GZIPInputStream;

import javax.inject.Inject;

import nz.co.braranex.android.job.JDHDaggerBackgroundJob;
import nz.co.meldavia.android.service.JSAStoppableProcess;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.simpleframework.xml.Serializer;

import uk.co.braratra.commons.module.core.SCMServerEndpoints;
import uk.co.braratra.commons.util.SCMOauthHelper;
import uk.co.braratra.commons.util.SCMServerUtil;

public class SCMGetUserIdJob extends JDHDaggerBackgroundJob
{
	/**
	 * Filled by injection, not by the constructor. runJob passes this field and the two below to
	 * the static requestUserId, so all three must be set before the job runs.
	 */
	@Inject
	Serializer mSerializer;

	@Inject
	SCMServerUtil.OauthConsumer mOauthConsumer;

	@Inject
	SCMServerEndpoints mServerEndpoints;

	public SCMGetUserIdJob(@NonNull final Context context)
	{
		super(context);
	}

	/**
	 * strict = false lets the XML reader skip elements and attributes this class does not map.
	 */
	@org.simpleframework.xml.Root(strict = false)
	public static class Response
	{
		@org.simpleframework.xml.ElementList
		public List<User> users;
	}

	@org.simpleframework.xml.Root(strict = false)
	public static class User
	{
		/**
		 * Held as text and parsed with Long.parseLong, so an id that is not a number makes the
		 * request throw.
		 */
		@org.simpleframework.xml.Attribute
		public String id;
	}


	/**
	 * 101 with the user's id (null when no user has the email), or 102 on failure.
	 */
	public static class Result
	{
		private final int mStatus;
		private final Long mUserId;

		Result(final int status)
		{
			this(status, null);
		}

		Result(final int status, final Long userId)
		{
			mStatus = status;
			mUserId = userId;
		}

		public boolean isSuccess()
		{
			// True only for 101. Here a 101 always carries an id, because a missing user throws
			// instead.
			return mStatus == 101;
		}

		public int getStatus()
		{
			return mStatus;
		}

		public Long getUserId()
		{
			return mUserId;
		}
	}

	// ======================================================

	public static Result requestUserId(@NonNull final SCMServerEndpoints serverEndpoints,
	                                   @NonNull final Serializer serializer,
	                                   @NonNull final SCMServerUtil.OauthConsumer oauthConsumer,
	                                   @NonNull final SCMServerUtil.ServerAccessToken serverAccessToken,
	                                   @NonNull final String emailAddress) throws Exception
	{
		// Each call creates its own HttpClient and takes the timestamp from the server through
		// that client.
		final String baseUrl = serverEndpoints.getUserLookupUrl();

		final HttpClient client = SCMServerUtil.createHttpClient();
		final String currentTime = SCMOauthHelper.getServerTimestamp(serverEndpoints, client, oauthConsumer.getTimestampSource());
		final String nonce = SCMOauthHelper.createNonce();
		final String consumerKey = oauthConsumer.getKey();
		final String consumerSecret = oauthConsumer.getSecret();
		final String userToken = serverAccessToken.getToken();
		final String userTokenSecret = serverAccessToken.getTokenSecret();

		final List<nz.co.meldavia.android.tuple.JSATuple<String, String>> queryParameters;

		queryParameters = new ArrayList<nz.co.meldavia.android.tuple.JSATuple<String, String>>();
		queryParameters.add(new nz.co.meldavia.android.tuple.JSATuple<String, String>("emailAddress", emailAddress));
		queryParameters.add(new nz.co.meldavia.android.tuple.JSATuple<String, String>("oauth_consumer_key", consumerKey));
		queryParameters.add(new nz.co.meldavia.android.tuple.JSATuple<String, String>("oauth_nonce", nonce));
		queryParameters.add(new nz.co.meldavia.android.tuple.JSATuple<String, String>("oauth_signature_method", "HMAC-SHA1"));
		queryParameters.add(new nz.co.meldavia.android.tuple.JSATuple<String, String>("oauth_timestamp", currentTime));
		// oauth_token joins the signed parameters, which ties the request to the user holding
		// serverAccessToken. The sign is then computed with both the consumer secret and that
		// token's secret.
		queryParameters.add(new nz.co.meldavia.android.tuple.JSATuple<String, String>("oauth_token", userToken));

		// Sorted before signing and again after oauth_signature is added. The query string
		// therefore follows the same comparator order as the list the signature was computed from.
		Collections.sort(queryParameters, SCMServerUtil.PARAMETER_COMPARATOR);

		final String signature = SCMOauthHelper.createTokenSignature(baseUrl, queryParameters, consumerSecret, userTokenSecret);
		queryParameters.add(new nz.co.meldavia.android.tuple.JSATuple<String, String>("oauth_signature", signature));

		Collections.sort(queryParameters, SCMServerUtil.PARAMETER_COMPARATOR);

		final String queryString = SCMServerUtil.createQueryString(queryParameters);
		final String requestUrl = baseUrl + "?" + queryString;

		final HttpUriRequest request = SCMServerUtil.createRequest(requestUrl, true, true);
		final HttpResponse httpResponse = client.execute(request);
		final HttpEntity entity = httpResponse.getEntity();

		InputStream inputStream = entity.getContent();

		final Header contentEncoding = httpResponse.getFirstHeader("Content-Encoding");
		// Only a Content-Encoding of gzip, in any letter case, wraps the stream. Otherwise the
		// body is read unchanged.
		if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip"))
			inputStream = new GZIPInputStream(inputStream);

		final String responseString = nz.co.meldavia.android.util.JSAStringUtil.readString(inputStream);
		final Response response = parseResponse(serializer, responseString);
		// A null parse, a missing list and an empty list all throw. A lookup that finds nobody
		// therefore ends in handleError's 102, never in a 101 without an id.
		if (response == null || response.users == null || response.users.size() == 0)
			throw new IllegalStateException("response invalid");

		// Only the first user is read. The primitive long is boxed into the Long field of Result.
		final long userId = Long.parseLong(response.users.get(0).id);

		return new Result(101, userId);
	}

	public static Response parseResponse(@NonNull final Serializer serializer,
	                                     @NonNull final String xml) throws Exception
	{
		// Reads the document with Response as its root type. Exceptions from Serializer.read
		// propagate out of requestUserId.
		return serializer.read(Response.class, xml);
	}

	// ======================================================

	@Nullable
	@Override
	public Result runJob(@Nullable final Bundle jobBundle,
	                     @Nullable final JSAStoppableProcess stoppableProcess) throws Exception
	{
		// A missing bundle fails at once. Otherwise the token is read as a Parcelable and the
		// email as a string from their extra_ keys.
		if (jobBundle == null)
			throw new NullPointerException("bundle cannot be null");

		final SCMServerUtil.ServerAccessToken serverAccessToken = jobBundle.getParcelable("extra_server_access_token");
		final String email = jobBundle.getString("extra_email");

		return requestUserId(mServerEndpoints, mSerializer, mOauthConsumer, serverAccessToken, email);
	}

	@Nullable
	@Override
	public Result handleError(@Nullable final Bundle jobBundle,
	                          @NonNull final Exception e,
	                          @Nullable final JSAStoppableProcess stoppableProcess)
	{
		// Logs the exception and shows a debug toast. It then returns a 102 Result with a null id,
		// so the caller gets isSuccess false instead of the exception.
		nz.co.meldavia.android.util.JSALogUtil.logError("error retrieving user id", e);
		nz.co.meldavia.android.runnable.JSAShowDebugToastRunnable.showToast(getContext(), "error retrieving user id");

		return new Result(102);
	}

}
