/*
 * Builds the OAuth 1.0 values that a store API request carries. A caller gets a nonce and a
 * timestamp, adds them to the other oauth_ parameters, and passes the full list to one of the
 * signing methods. Each signing method calls sign with a fixed HTTP method. The caller supplies
 * the clock offset that turns device time into server time.
 */
package uk.co.braratra.commons.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import nz.co.meldavia.android.tuple.JSATuple;

import org.apache.http.client.HttpClient;

import uk.co.braratra.commons.module.core.SCMServerEndpoints;

/**
 * OAuth 1.0 for the store API: timestamps, nonces and HMAC-SHA1 signatures. A signature covers the
 * HTTP method, the URL without query and the parameters (sorted, without oauth_signature), keyed
 * with the consumer secret and the token secret (empty without a user token).
 */
public final class SCMOauthHelper {

	/**
	 * One SecureRandom is shared by all nonces.
	 */
	private static final SecureRandom RANDOM = new SecureRandom();

	private SCMOauthHelper() {
	}

	/** A fresh random nonce. */
	public static String createNonce() {
		// Two random longs are printed as 16 hex digits each; %x prints a negative long in two's
		// complement, so the nonce is always 32 lowercase hex characters.
		return String.format(Locale.US, "%016x%016x", RANDOM.nextLong(), RANDOM.nextLong());
	}

	/** The oauth_timestamp (seconds) for the given device time in milliseconds and clock offset. */
	public static String createTimestamp(final SCMServerEndpoints endpoints, final long currentTimeMillis, final long offsetMillis) {
		// Integer division truncates: 10999 ms with an offset of 2000 gives 12999 / 1000 = 12, so
		// the result is "12".
		return Long.toString((currentTimeMillis + offsetMillis) / 1000L);
	}

	/** The oauth_timestamp for now, in server time. */
	public static String getServerTimestamp(final SCMServerEndpoints endpoints, final HttpClient client, final long offsetMillis) {
		// The device time comes from SCMServerUtil.getCurrentTime.
		return createTimestamp(endpoints, SCMServerUtil.getCurrentTime(), offsetMillis);
	}

	/** The signature of a request of {@code method} to {@code url} with {@code parameters}. */
	public static String sign(final String method, final String url, final List<JSATuple<String, String>> parameters,
	                          final String consumerSecret, final String tokenSecret) throws SignatureException {
		// Copies before sorting so the caller's list keeps its order. Any oauth_signature already
		// present is dropped, because a signature cannot cover itself.
		final List<JSATuple<String, String>> sorted = new ArrayList<>();
		for (final JSATuple<String, String> parameter : parameters) {
			if (!parameter.getFirst().equals("oauth_signature")) {
				sorted.add(parameter);
			}
		}
		// Sorting by encoded name and then value gives the same base string whatever order the
		// parameters arrive in.
		Collections.sort(sorted, SCMServerUtil.PARAMETER_COMPARATOR);
		// The parameter string is encoded a second time as a whole, so its & and = become %26 and
		// %3D. The method is used as given, for example GET.
		final String base = method + "&" + SCMServerUtil.encode(url) + "&" + SCMServerUtil.encode(SCMServerUtil.buildQueryString(sorted));
		// The & is always there: with no token secret the key simply ends with it.
		final String key = SCMServerUtil.encode(consumerSecret) + "&" + (tokenSecret == null ? "" : SCMServerUtil.encode(tokenSecret));
		try {
			final Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
			// NO_WRAP keeps the Base64 on one line with no line breaks.
			return Base64.encodeToString(mac.doFinal(base.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
		} catch (GeneralSecurityException e) {
			// A missing HmacSHA1 or a rejected key surfaces as a SignatureException.
			throw new SignatureException(e);
		}
	}

	/** A GET signed by the consumer alone. */
	public static String createSignature(final String url, final List<JSATuple<String, String>> parameters, final String consumerSecret) throws SignatureException {
		// No token secret is passed, so the key is the encoded consumer secret followed by &.
		return sign("GET", url, parameters, consumerSecret, null);
	}

	/** A GET signed by the consumer and the user's token. */
	public static String createSignature(final String url, final List<JSATuple<String, String>> parameters, final String consumerSecret, final String tokenSecret) throws SignatureException {
		return sign("GET", url, parameters, consumerSecret, tokenSecret);
	}

	public static String createGetSignature(final String url, final List<JSATuple<String, String>> parameters, final String consumerSecret) throws SignatureException {
		return createSignature(url, parameters, consumerSecret);
	}

	public static String createGetSignature(final String url, final List<JSATuple<String, String>> parameters, final String consumerSecret, final String tokenSecret) throws SignatureException {
		return createSignature(url, parameters, consumerSecret, tokenSecret);
	}

	public static String createTokenSignature(final String url, final List<JSATuple<String, String>> parameters, final String consumerSecret, final String tokenSecret) throws SignatureException {
		return createSignature(url, parameters, consumerSecret, tokenSecret);
	}

	public static String createPostSignature(final String url, final List<JSATuple<String, String>> parameters, final String consumerSecret, final String tokenSecret) throws SignatureException {
		// Signs exactly as the GET variants do, with POST in the base string.
		return sign("POST", url, parameters, consumerSecret, tokenSecret);
	}

	public static String createDeleteSignature(final String url, final List<JSATuple<String, String>> parameters, final String consumerSecret, final String tokenSecret) throws SignatureException {
		return sign("DELETE", url, parameters, consumerSecret, tokenSecret);
	}
}
