/*
 * Shared helpers for store API requests. PARAMETER_COMPARATOR and buildQueryString both go through
 * encode, so sorting and the query text agree on the percent-encoded form that SCMOauthHelper
 * signs. The clock helpers all read System.currentTimeMillis. The credential holders carry the
 * consumer and user secrets that make up the signing key. Several methods and getters are aliases
 * that return exactly what another member returns.
 */
package uk.co.braratra.commons.util;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import nz.co.meldavia.android.tuple.JSATuple;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Helpers for requests to the store API: parameter order and query strings (OAuth 1.0 encoding),
 * the clock, plain HTTP requests, and the consumer and user credentials requests are signed with.
 */
public final class SCMServerUtil {

	/** OAuth 1.0 parameter order: by encoded name, then by encoded value. */
	public static final Comparator<JSATuple<String, String>> PARAMETER_COMPARATOR = new Comparator<JSATuple<String, String>>() {
		@Override
		public int compare(final JSATuple<String, String> lhs, final JSATuple<String, String> rhs) {
			// Encoded forms are compared as text, not as numbers: values "10" and "2" under the
			// same name sort as "10" first, since the character 1 comes before 2.
			final int byName = encode(lhs.getFirst()).compareTo(encode(rhs.getFirst()));
			return byName != 0 ? byName : encode(lhs.getSecond()).compareTo(encode(rhs.getSecond()));
		}
	};
	/**
	 * The same comparator instance under a second name.
	 */
	public static final Comparator<JSATuple<String, String>> PARAM_COMPARATOR = PARAMETER_COMPARATOR;

	private SCMServerUtil() {
	}

	/** RFC 3986 percent-encoding, as OAuth 1.0 requires ("~" kept, space as %20). */
	public static String encode(final String value) {
		try {
			// URLEncoder does HTML form encoding: a space becomes +, * is left as is and ~ becomes
			// %7E. A literal + in the input has already become %2B, so the first replace touches
			// only spaces. For example, "a b*~" becomes "a+b*%7E" and then "a%20b%2A~".
			return URLEncoder.encode(value, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is a charset every Java platform must support, so this branch is not expected
			// to run.
			throw new IllegalStateException(e);
		}
	}

	/** "name=value&..." in list order, names and values encoded. */
	public static String buildQueryString(final List<JSATuple<String, String>> parameters) {
		final List<String> pairs = new ArrayList<>(parameters.size());
		for (final JSATuple<String, String> parameter : parameters) {
			// Names and values are encoded here, so callers pass them raw.
			pairs.add(encode(parameter.getFirst()) + "=" + encode(parameter.getSecond()));
		}
		// An empty list gives an empty string.
		return TextUtils.join("&", pairs);
	}

	public static String createQueryString(final List<JSATuple<String, String>> parameters) {
		return buildQueryString(parameters);
	}

	public static String toQueryString(final List<JSATuple<String, String>> parameters) {
		return buildQueryString(parameters);
	}

	public static String encodeParameters(final List<JSATuple<String, String>> parameters) {
		return buildQueryString(parameters);
	}

	/** The device clock, in milliseconds. */
	public static long getCurrentTime() {
		// Device clock only; adding a consumer's timestamp offset turns it into server time.
		return System.currentTimeMillis();
	}

	public static long getCurrentTimeMillis() {
		return getCurrentTime();
	}

	public static long getTimeSource() {
		return getCurrentTime();
	}

	public static HttpClient createHttpClient() {
		// A new client is made on every call.
		return new DefaultHttpClient();
	}

	/** A GET of the url, asking for a gzipped and for an XML answer as told. */
	public static HttpUriRequest createRequest(final String url, final boolean acceptGzip, final boolean acceptXml) {
		// Each header is added only when its flag asks for it; with both flags false, the GET
		// carries no extra headers.
		final HttpGet request = new HttpGet(url);
		if (acceptGzip) {
			request.addHeader("Accept-Encoding", "gzip");
		}
		if (acceptXml) {
			request.addHeader("Accept", "application/xml");
		}
		return request;
	}

	/**
	 * The app's OAuth consumer: key and secret, and the offset in milliseconds that turns the
	 * device clock into the server's (timestamps are signed in server time).
	 */
	public static class OauthConsumer {

		private final String mKey;
		private final String mSecret;
		/**
		 * The only constructor sets this to zero and the field is final, so every offset getter
		 * returns 0.
		 */
		private final long mTimestampOffset;

		public OauthConsumer(final String key, final String secret) {
			mKey = key;
			mSecret = secret;
			mTimestampOffset = 0L;
		}

		public String getKey() {
			return mKey;
		}

		public String getConsumerKey() {
			return mKey;
		}

		public String getSecret() {
			return mSecret;
		}

		public String getConsumerSecret() {
			return mSecret;
		}

		/** Key and secret. */
		public JSATuple<String, String> getCredentials() {
			// A new tuple on every call, with the key first and the secret second.
			return new JSATuple<>(mKey, mSecret);
		}

		public long getTimestampOffset() {
			return mTimestampOffset;
		}

		public long getTimeOffset() {
			return mTimestampOffset;
		}

		public long getTimestampKey() {
			return mTimestampOffset;
		}

		public long getTimeSourceKey() {
			return mTimestampOffset;
		}

		public long getTimestampSource() {
			return mTimestampOffset;
		}
	}

	/** A signed-in user's OAuth access token and its secret. */
	public static class ServerAccessToken implements Parcelable {

		public static final Creator<ServerAccessToken> CREATOR = new Creator<ServerAccessToken>() {
			@Override
			public ServerAccessToken createFromParcel(final Parcel in) {
				// Java evaluates arguments left to right, so the first readString is the token and
				// the second the secret, matching writeToParcel.
				return new ServerAccessToken(in.readString(), in.readString());
			}

			@Override
			public ServerAccessToken[] newArray(final int size) {
				return new ServerAccessToken[size];
			}
		};

		private final String mToken;
		private final String mTokenSecret;

		public ServerAccessToken(final String token, final String tokenSecret) {
			mToken = token;
			mTokenSecret = tokenSecret;
		}

		/** From a (token, token secret) pair. */
		public ServerAccessToken(final JSATuple<String, String> tokenAndSecret) {
			// The first element of the pair is the token and the second the secret.
			this(tokenAndSecret.getFirst(), tokenAndSecret.getSecond());
		}

		public String getToken() {
			return mToken;
		}

		public String getTokenSecret() {
			return mTokenSecret;
		}

		public String getSecret() {
			return mTokenSecret;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(final Parcel dest, final int flags) {
			// Token first, then the secret; CREATOR reads them back in this order.
			dest.writeString(mToken);
			dest.writeString(mTokenSecret);
		}
	}
}
