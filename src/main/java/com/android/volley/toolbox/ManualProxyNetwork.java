/*
 * Chooses a network for each request. When the system properties name a manual proxy, a
 * BasicNetwork over an HurlStack that opens its connections through that proxy performs the
 * request; otherwise the wrapped network does. The properties are read again on every request and
 * every connection, so setting or clearing them takes effect from the next request without
 * rebuilding the queue.
 */
package com.android.volley.toolbox;

import com.android.volley.Network;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.VolleyError;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;

/**
 * Network that honours the manual proxy the app's debug settings put in the system properties
 * ("proxySet", "proxyHost", "proxyPort"): while it is set, requests go through that proxy;
 * otherwise the wrapped network performs them.
 */
public class ManualProxyNetwork implements Network {
    private final Network mNetwork;
    private final Network mProxyNetwork = new BasicNetwork(new HurlStack() {
        @Override
        protected HttpURLConnection createConnection(URL url) throws IOException {
            final Proxy proxy = getManualProxy();
            // Checked again here, so a proxy cleared after performRequest chose this network
            // yields a direct connection.
            return (HttpURLConnection) (proxy == null ? url.openConnection() : url.openConnection(proxy));
        }
    });

    public ManualProxyNetwork(Network network) {
        mNetwork = network;
    }

    @Override
    public NetworkResponse performRequest(Request<?> request) throws VolleyError {
        return (getManualProxy() == null ? mNetwork : mProxyNetwork).performRequest(request);
    }

    static Proxy getManualProxy() {
        final String host = System.getProperty("proxyHost");
        if (!"true".equals(System.getProperty("proxySet")) || host == null || host.isEmpty()) {
            return null;
        }
        int port;
        try {
            // A missing port reads as "" and, like any non-number, fails the parse, so no proxy is
            // used.
            port = Integer.parseInt(System.getProperty("proxyPort", ""));
        } catch (NumberFormatException e) {
            return null;
        }
        return new Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved(host, port));
    }
}
