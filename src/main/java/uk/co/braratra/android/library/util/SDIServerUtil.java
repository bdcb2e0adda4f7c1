/*
 * Gives the app one shared Apache HTTP client and helpers that build GET and POST requests toward
 * the store server, plus the server's host name, the clock offset and the app's version name.
 * getHttpClient builds the client lazily under the class lock, and every later call returns the
 * same instance. The request builders do not use that client; the caller executes the request on
 * it.
 */
package uk.co.braratra.android.library.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.config.SDIRuntimeConfig;
import uk.co.braratra.commons.util.SCMServerUtil;

/**
 * Plain HTTP to the store server (whose address is the store setting, see {@link SDIRuntimeConfig}):
 * the shared client, GET and POST requests asking for gzipped and XML answers, the server's name
 * and clock offset, and the app's version. Requests are built by {@link SCMServerUtil}.
 */
public final class SDIServerUtil {

	/**
	 * Used both for connecting and as the socket read timeout, so a request can wait up to 30 s to
	 * connect and then up to 30 s between bytes read.
	 */
	private static final int TIMEOUT_MILLIS = 30000;

	/**
	 * Created by the first getHttpClient call; it is read and written only there, under the class
	 * lock.
	 */
	private static HttpClient sHttpClient;

	private SDIServerUtil() {
	}

	/** The one client the app's plain requests share (thread-safe connections, 30 s timeouts). */
	public static synchronized HttpClient getHttpClient() {
		if (sHttpClient == null) {
			// Built only so its scheme registry can be reused; the client itself is then dropped.
			final HttpClient plain = SCMServerUtil.createHttpClient();
			final HttpParams params = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(params, TIMEOUT_MILLIS);
			HttpConnectionParams.setSoTimeout(params, TIMEOUT_MILLIS);
			// the plain client's schemes (http, https), over connections several threads may share
			sHttpClient = new DefaultHttpClient(new ThreadSafeClientConnManager(params, plain.getConnectionManager().getSchemeRegistry()), params);
		}
		return sHttpClient;
	}

	/** A GET of the url, asking for a gzipped and for an XML answer as told. */
	public static HttpUriRequest createRequest(final String url, final boolean acceptGzip, final boolean acceptXml) {
		return SCMServerUtil.createRequest(url, acceptGzip, acceptXml);
	}

	/** As {@link #createRequest}, typed as a GET. */
	public static HttpGet createGetRequest(final String url, final boolean acceptGzip, final boolean acceptXml) {
		// The cast holds only while SCMServerUtil.createRequest returns an HttpGet; any other
		// request type would throw ClassCastException here.
		return (HttpGet) SCMServerUtil.createRequest(url, acceptGzip, acceptXml);
	}

	/** A POST to the url, asking for a gzipped and for an XML answer as told. */
	public static HttpPost createHttpPost(final String url, final boolean acceptGzip, final boolean acceptXml) {
		final HttpPost request = new HttpPost(url);
		// Each flag adds one header independently; with both false the POST carries no Accept
		// headers from here.
		if (acceptGzip) {
			request.addHeader("Accept-Encoding", "gzip");
		}
		if (acceptXml) {
			request.addHeader("Accept", "application/xml");
		}
		return request;
	}

	public static HttpPost createPost(final String url, final boolean acceptGzip, final boolean acceptXml) {
		return createHttpPost(url, acceptGzip, acceptXml);
	}

	/** The offset in milliseconds from the device clock to the server's (signed timestamps are in server time). */
	public static long getServerTimeDelta() {
		final SCMServerUtil.OauthConsumer consumer = SDIApplication.getOauthConsumer();
		// Until an OAuth consumer exists the offset is 0, so device time is taken as server time.
		return consumer != null ? consumer.getTimeOffset() : 0L;
	}

	/** The store server's name: the host of its base URL. */
	public static String getServerName(final Context context) {
		final String baseUrl = SDIRuntimeConfig.getStoreBaseUrl(context);
		final String host = Uri.parse(baseUrl).getHost();
		// A base URL with no parsable host, such as a bare "store" with no scheme, makes getHost
		// return null, so the whole string is returned instead.
		return host != null ? host : baseUrl;
	}

	/** The app's version name, "" when it can't be read. */
	public static String getVersionName(final Context context) {
		try {
			final String versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			// A null versionName and a NameNotFoundException both give "", so callers never
			// receive null.
			return versionName != null ? versionName : "";
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}
}
