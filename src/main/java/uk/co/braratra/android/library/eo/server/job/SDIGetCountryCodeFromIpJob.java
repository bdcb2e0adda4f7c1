/*
 * Resolves the device's country by sending an OAuth 1.0-signed GET to the store's country lookup
 * and reading the code from the XML answer. The query holds the consumer's key, a fresh nonce,
 * HMAC-SHA1 as the method and a timestamp that uses the consumer's offset, and it is signed with
 * the consumer secret. The request goes out through the app's Volley queue with
 * VolleyUtil.executeRequest. A missing answer or a status other than "ok" throws an IOException.
 */
package uk.co.braratra.android.library.eo.server.job;

import com.android.volley.Request;
import com.android.volley.VolleyUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import nz.co.meldavia.android.tuple.JSATuple;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Serializer;

import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.eo.server.util.SDIServerJobUtil;
import uk.co.braratra.commons.module.core.SCMServerEndpoints;
import uk.co.braratra.commons.module.core.SCMServerEndpointsImpl;
import uk.co.braratra.commons.util.SCMOauthHelper;
import uk.co.braratra.commons.util.SCMServerUtil;

/**
 * Asks the store server which country the device's IP address belongs to.
 */
public class SDIGetCountryCodeFromIpJob {

    /** The path of the country lookup below the server's base url. */
    public static final String COUNTRY_LOOKUP_PATH = "/1.2/country/resolve";

    /**
     * Blocks until the server answers; returns the two-letter country code, or "" when the server
     * knows no country for the address.
     */
    public static String getCountryCodeFromIp(SCMServerUtil.OauthConsumer oauthConsumer, Serializer serializer) throws Exception {
        final SCMServerEndpoints endpoints = new SCMServerEndpointsImpl(SDIApplication.getInstance());
        // This url, without its query, is both the request target and the url signed below, so the
        // two must stay the same.
        final String url = SDIServerJobUtil.getServerBaseUrl(SDIApplication.getInstance()) + COUNTRY_LOOKUP_PATH;

        final List<JSATuple<String, String>> queryParams = new ArrayList<>();
        queryParams.add(new JSATuple<>("oauth_consumer_key", oauthConsumer.getKey()));
        queryParams.add(new JSATuple<>("oauth_nonce", SCMOauthHelper.createNonce()));
        queryParams.add(new JSATuple<>("oauth_signature_method", "HMAC-SHA1"));
        // The consumer's timestamp offset is applied to the current time when the timestamp is
        // built.
        queryParams.add(new JSATuple<>("oauth_timestamp", SCMOauthHelper.createTimestamp(endpoints, SCMServerUtil.getCurrentTime(), oauthConsumer.getTimestampOffset())));
        // OAuth 1.0 signs the parameters in sorted order, so they are sorted before the signature
        // is computed over them.
        Collections.sort(queryParams, SCMServerUtil.PARAMETER_COMPARATOR);
        queryParams.add(new JSATuple<>("oauth_signature", SCMOauthHelper.createSignature(url, queryParams, oauthConsumer.getSecret(), null)));
        // Sorted again so that the added signature takes its place in the sorted query string sent
        // to the server.
        Collections.sort(queryParams, SCMServerUtil.PARAMETER_COMPARATOR);

        final VolleyUtil.CacheEntryRequestParams requestParams = new VolleyUtil.CacheEntryRequestParams(
                SDIApplication.getRequestQueue(), Request.Method.GET, url + "?" + SCMServerUtil.buildQueryString(queryParams));
        // Asks for XML, which the serializer below parses.
        requestParams.addHeader("Accept", "application/xml");
        final VolleyUtil.CacheEntryResponse<String> response = VolleyUtil.executeRequest(requestParams);
        if (response == null || response.getResult() == null) {
            throw new IOException("no answer to the country lookup");
        }

        final XmlCountryResponse country = serializer.read(XmlCountryResponse.class, response.getResult());
        // A status attribute that is absent or anything other than "ok" is treated as a refusal.
        if (country == null || !"ok".equals(country.status)) {
            throw new IOException("country lookup refused: " + response.getResult());
        }
        // An ok answer without a countryCode element gives "" rather than null.
        return country.countryCode == null ? "" : country.countryCode;
    }

    /** {@code <response status="ok"><countryCode>GB</countryCode></response>} */
    @Root(name = "response", strict = false)
    public static class XmlCountryResponse {
        @Attribute(name = "status", required = false)
        String status;

        @Element(name = "countryCode", required = false)
        String countryCode;
    }
}
