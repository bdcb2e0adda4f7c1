/*
 * Looks up the server id of the user with a given email address on a background job, using a
 * request signed with both the OAuth consumer credentials and a user access token. runJob reads
 * the access token and email from the job bundle and passes them, with the injected serializer,
 * consumer and endpoints, to requestUserId. That method builds and signs the query, sends it,
 * unzips a gzip body, parses the XML into Response and wraps the first User id in a 101 Result. It
 * treats an empty user list as an error, and handleError turns any thrown exception into a
 * status-102 Result with no id.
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

public class SCMGetUserExistsJob extends JDHDaggerBackgroundJob
{
	/**
	 * Filled by injection, not by the constructor. runJob passes this field and the two below
	 * straight to the static requestUserExists, so all three must be set before the job runs.
	 */
	@Inject
	Serializer mSerializer;

	@Inject
	SCMServerUtil.OauthConsumer mOauthConsumer;

	@Inject
	SCMServerEndpoints mServerEndpoints;

	public SCMGetUserExistsJob(@NonNull final Context context)
	{
		super(context);
	}

	/**
	 * strict = false lets the XML reader skip elements and attributes this class does not map, so
	 * extra fields in the server reply do not fail the parse.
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
		 * Held as text and converted with Long.parseLong in requestUserExists, so an id that is
		 * not a number makes the request throw a NumberFormatException.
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

		/**
		 * True only for 101. A 102 from handleError reads as failure, while a 101 whose id is null
		 * still counts as success.
		 */
		public boolean isSuccess()
		{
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

	public static SCMGetUserExistsJob.Result requestUserExists(@NonNull final SCMServerEndpoints serverEndpoints,
	                                                           @NonNull final Serializer serializer,
	                                                           @NonNull final SCMServerUtil.OauthConsumer oauthConsumer,
	                                                           @NonNull final String email) throws Exception
	{
		// Each call creates its own HttpClient. The timestamp comes from the server through that
		// same client and the consumer's timestamp source, not from the device clock.
		final String baseUrl = serverEndpoints.getUserLookupUrl();

		final HttpClient client = SCMServerUtil.createHttpClient();
		final String currentTime = SCMOauthHelper.getServerTimestamp(serverEndpoints, client, oauthConsumer.getTimestampSource());
		final String nonce = SCMOauthHelper.createNonce();
		final String consumerKey = oauthConsumer.getKey();
		final String consumerSecret = oauthConsumer.getSecret();

		// Only the email and the consumer-level oauth_ fields are signed. oauth_signature stays
		// out of the list until the signature has been computed from it.
		final List<nz.co.meldavia.android.tuple.JSATuple<String, String>> queryParameters;

		queryParameters = new ArrayList<nz.co.meldavia.android.tuple.JSATuple<String, String>>();
		queryParameters.add(new nz.co.meldavia.android.tuple.JSATuple<String, String>("emailAddress", email));
		queryParameters.add(new nz.co.meldavia.android.tuple.JSATuple<String, String>("oauth_consumer_key", consumerKey));
		queryParameters.add(new nz.co.meldavia.android.tuple.JSATuple<String, String>("oauth_nonce", nonce));
		queryParameters.add(new nz.co.meldavia.android.tuple.JSATuple<String, String>("oauth_signature_method", "HMAC-SHA1"));
		queryParameters.add(new nz.co.meldavia.android.tuple.JSATuple<String, String>("oauth_timestamp", currentTime));

		// Sorted with PARAMETER_COMPARATOR before signing, then sorted again once oauth_signature
		// is added. The query string therefore uses the same comparator order as the signed list.
		Collections.sort(queryParameters, SCMServerUtil.PARAMETER_COMPARATOR);

		final String signature = SCMOauthHelper.createSignature(baseUrl, queryParameters, consumerSecret);
		queryParameters.add(new nz.co.meldavia.android.tuple.JSATuple<String, String>("oauth_signature", signature));

		Collections.sort(queryParameters, SCMServerUtil.PARAMETER_COMPARATOR);

		final String queryString = SCMServerUtil.createQueryString(queryParameters);
		final String requestUrl = baseUrl + "?" + queryString;

		final HttpUriRequest request = SCMServerUtil.createRequest(requestUrl, true, true);
		final HttpResponse httpResponse = client.execute(request);
		final HttpEntity entity = httpResponse.getEntity();

		InputStream inputStream = entity.getContent();

		final Header contentEncoding = httpResponse.getFirstHeader("Content-Encoding");
		// Only a Content-Encoding of gzip, in any letter case, wraps the stream in a
		// GZIPInputStream. Any other encoding, or none, is read as raw bytes.
		if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip"))
			inputStream = new GZIPInputStream(inputStream);

		final String responseString = nz.co.meldavia.android.util.JSAStringUtil.readString(inputStream);
		final Response response = SCMGetUserExistsJob.parseResponse(serializer, responseString);
		// A null parse result becomes an exception, so no 101 Result is ever built from it.
		if (response == null)
			throw new IllegalStateException("response invalid");

		// A null or empty users list is not an error here, unlike in SCMGetUserIdJob. When several
		// users come back, only the first one's id is used.
		final Long userId;

		// no matching user leaves the id null
		if (response.users != null && response.users.size() > 0)
			userId = Long.parseLong(response.users.get(0).id);
		else
			userId = null;

		return new Result(101, userId);
	}

	public static Response parseResponse(@NonNull final Serializer serializer,
	                                            @NonNull final String xml) throws Exception
	{
		// Reads the document with Response as its root type. Any exception from Serializer.read
		// propagates out of requestUserExists.
		return serializer.read(SCMGetUserExistsJob.Response.class, xml);
	}

	// ======================================================

	@Nullable
	@Override
	public SCMGetUserExistsJob.Result runJob(@Nullable final Bundle jobBundle,
	                                         @Nullable final JSAStoppableProcess stoppableProcess) throws Exception
	{
		// A missing bundle fails at once with a NullPointerException instead of reaching the
		// network code.
		if (jobBundle == null)
			throw new NullPointerException("bundle cannot be null");

		final String email = jobBundle.getString("extra_email");

		return SCMGetUserExistsJob.requestUserExists(mServerEndpoints, mSerializer, mOauthConsumer, email);
	}

	@Nullable
	@Override
	public SCMGetUserExistsJob.Result handleError(@Nullable final Bundle jobBundle,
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
