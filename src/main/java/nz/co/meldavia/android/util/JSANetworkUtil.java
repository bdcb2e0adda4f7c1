/*
 * Reads proxy settings from JVM system properties, falling back to defaults the caller supplies,
 * and builds form-encoded query strings from name and value pairs.
 */
package nz.co.meldavia.android.util;

import org.apache.http.NameValuePair;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

/**
 * Network helpers: the HTTP proxy that the JVM properties set, and query strings.
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public abstract class JSANetworkUtil {

    /** True when a proxy is set ("proxySet" is "true"). */
    public static boolean isProxySet() {
        return "true".equals(System.getProperty("proxySet"));
    }

    /** The proxy host that is set, or the given host when none is. */
    public static String getProxyHost(String defaultHost) {
        return System.getProperty("proxyHost", defaultHost);
    }

    /** The proxy port that is set, or the given port when none (or no number) is. */
    public static int getProxyPort(int defaultPort) {
        // A missing or non-numeric property reaches parseInt as null or as bad text, and both give
        // the default.
        return JSAIntegerUtil.parseInt(System.getProperty("proxyPort"), defaultPort);
    }

    /** "name=value&amp;..." with names and values URL encoded in UTF-8; a null value becomes empty. */
    public static String encodeQueryString(List<? extends NameValuePair> params) throws UnsupportedEncodingException {
        StringBuilder builder = new StringBuilder();
        for (NameValuePair param : params) {
            // Every pair writes at least "=", so the builder is non-empty after the first pair and
            // the ampersand goes only between pairs, even when names are empty.
            if (builder.length() > 0) {
                builder.append('&');
            }
            builder.append(URLEncoder.encode(param.getName(), "UTF-8")).append('=');
            if (param.getValue() != null) {
                // URLEncoder uses form encoding, so [(q, "a b"), (x, null)] gives "q=a+b&x=".
                builder.append(URLEncoder.encode(param.getValue(), "UTF-8"));
            }
        }
        return builder.toString();
    }
}
