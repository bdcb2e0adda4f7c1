/*
 * Builds the pieces of a signed request: nonces from SCMOauthHelper, timestamps corrected by a
 * server time delta, and the signature base string. For the base string, parseQuery splits and
 * decodes the query and PARAMETER_COMPARATOR orders it. buildQueryString then rejoins the
 * parameters, and SCMServerUtil.encode encodes both the URL and the rejoined string. createUrl and
 * getMethodParameters assemble the query that is actually sent.
 */
package uk.co.braratra.android.library.oauth;

import android.net.Uri;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import nz.co.meldavia.android.tuple.JSATuple;

import org.apache.http.client.HttpClient;

import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.util.SDIServerUtil;
import uk.co.braratra.commons.module.core.SCMServerEndpointsImpl;
import uk.co.braratra.commons.util.SCMOauthHelper;
import uk.co.braratra.commons.util.SCMServerUtil;

/**
 * OAuth 1.0 for the app's own signed store requests (query strings built by hand), on top of the
 * SCM helpers: nonces, timestamps in server time, and the signature base string of a GET. The
 * query is taken apart and its parameters put in OAuth order and encoding, so the base string is
 * the one the store computes whatever encoding the caller used.
 */
public final class SDIOauthHelper {

	private SDIOauthHelper() {
	}

	public static String createNonce() {
		return SCMOauthHelper.createNonce();
	}

	public static String generateNonce() {
		return SCMOauthHelper.createNonce();
	}

	/** The oauth_timestamp for now, with the device clock moved by {@code serverTimeDelta} milliseconds. */
	public static String getTimestamp(final long serverTimeDelta, final JSATuple<String, String> consumerCredentials) {
		// The time delta is passed in here, unlike the HttpClient overload, which takes it from
		// SDIServerUtil.
		return SCMOauthHelper.createTimestamp(new SCMServerEndpointsImpl(SDIApplication.getInstance()), SCMServerUtil.getCurrentTime(), serverTimeDelta);
	}

	/** The oauth_timestamp for now, in server time. */
	public static String getTimestamp(final HttpClient client, final JSATuple<String, String> consumerCredentials) {
		// Both the client and the stored delta go to SCMOauthHelper, which works out the timestamp
		// in server time.
		return SCMOauthHelper.getServerTimestamp(new SCMServerEndpointsImpl(SDIApplication.getInstance()), client, SDIServerUtil.getServerTimeDelta());
	}

	public static String getServerTimestamp(final HttpClient client, final JSATuple<String, String> consumerCredentials) {
		return getTimestamp(client, consumerCredentials);
	}

	/** The signature base string of a GET of {@code url} (no query) with the parameters of {@code query}. */
	public static String createSignatureBaseString(final String url, final String query) {
		return createSignatureBaseString("GET", url, query);
	}

	public static String getSignatureBaseString(final String url, final String query) {
		return createSignatureBaseString("GET", url, query);
	}

	/** The signature base string of a request of {@code method}: method, URL and the sorted, encoded parameters. */
	public static String createSignatureBaseString(final String method, final String url, final String query) {
		final List<JSATuple<String, String>> parameters = parseQuery(query);
		// Sorting after decoding means the result does not depend on how the caller encoded or
		// ordered the query.
		Collections.sort(parameters, SCMServerUtil.PARAMETER_COMPARATOR);
		// The method goes in as given, without encoding; only the URL and the rejoined parameter
		// string are encoded before the three parts are joined with '&'.
		return method + "&" + SCMServerUtil.encode(url) + "&" + SCMServerUtil.encode(SCMServerUtil.buildQueryString(parameters));
	}

	/** The url with the query appended. */
	public static String createUrl(final String url, final String query) {
		if (query == null || query.length() == 0) {
			return url;
		}
		return url + (url.indexOf('?') < 0 ? "?" : "&") + query;
	}

	/**
	 * The parameters a store method's request URL carries in its own query, as "&name=value..."
	 * to append to a query; "" when it has none.
	 */
	public static String getMethodParameters(final String requestUrl) {
		if (requestUrl == null) {
			return "";
		}
		// getEncodedQuery keeps the percent-encoding, so the returned text can be appended to
		// another query as it is.
		final String query = Uri.parse(requestUrl).getEncodedQuery();
		return query == null || query.length() == 0 ? "" : "&" + query;
	}

	/** The decoded (name, value) pairs of a query string; oauth_signature is left out. */
	static List<JSATuple<String, String>> parseQuery(final String query) {
		final List<JSATuple<String, String>> parameters = new ArrayList<>();
		if (query == null || query.length() == 0) {
			return parameters;
		}
		// Empty pairs from "&&" or a trailing '&' are skipped, and a pair with no '=' gets the
		// value "". For example, "a=1&&b" gives (a,"1") and (b,"").
		for (final String pair : query.split("&")) {
			if (pair.length() == 0) {
				continue;
			}
			final int equals = pair.indexOf('=');
			final String name = decode(equals < 0 ? pair : pair.substring(0, equals));
			final String value = equals < 0 ? "" : decode(pair.substring(equals + 1));
			// The signature is left out because it is computed over the other parameters and
			// cannot be part of its own input.
			if (!name.equals("oauth_signature")) {
				parameters.add(new JSATuple<>(name, value));
			}
		}
		return parameters;
	}

	private static String decode(final String value) {
		try {
			// URLDecoder also turns '+' into a space; UTF-8 is always supported, so the exception
			// is not expected.
			return URLDecoder.decode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
