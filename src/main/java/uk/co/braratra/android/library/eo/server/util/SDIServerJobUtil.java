/*
 * Builds signed GET requests to the store server and sends them through Volley, blocking until the
 * XML answer arrives. getSignedResponse collects the caller's parameters, the shop id and the
 * OAuth 1.0 fields, sorts them, signs them with the consumer secret and the user's token secret,
 * and sends them as one query string. The base url and the tokens are read fresh on every call
 * from the application model, so no state is kept here. It also holds an IntentService that queues
 * the player's scrobbles in a static list shared between the caller's thread and the service's
 * worker thread.
 */
package uk.co.braratra.android.library.eo.server.util;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.android.volley.Request;
import com.android.volley.VolleyUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import nz.co.meldavia.android.tuple.JSATuple;
import nz.co.meldavia.android.util.JSALogUtil;

import uk.co.braratra.android.library.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.eo.SDIScrobble;
import uk.co.braratra.commons.module.core.SCMServerEndpoints;
import uk.co.braratra.commons.module.core.SCMServerEndpointsImpl;
import uk.co.braratra.commons.util.SCMOauthHelper;
import uk.co.braratra.commons.util.SCMServerUtil;

/**
 * What the server jobs share: the server's base url, the signed-in user's access token and the
 * app's OAuth consumer.
 */
public class SDIServerJobUtil {

    /** The store server's base url, from the same setting as the SCM endpoints. */
    public static String getServerBaseUrl(Context context) {
        // A JVM system property under BASE_URL_PROPERTY takes precedence; the resource string is
        // used only when that property is unset.
        return System.getProperty(SCMServerEndpointsImpl.BASE_URL_PROPERTY, context.getString(R.string.scm_server_base_url));
    }

    /** The signed-in user's access token (token and secret), null when nobody is signed in. */
    public static JSATuple<String, String> getAccessToken() {
        return SDIApplication.getApplicationModel().getAccessToken();
    }

    /** The stored access token tuple the server jobs sign with. */
    public static JSATuple<String, String> getServerAccessTokenTuple() {
        return SDIApplication.getApplicationModel().getPublicPreferences();
    }

    /**
     * GETs a path below the server's base url with the parameters and the user's shop id, signed
     * with the app's consumer and, when a user is signed in, the user's token; blocks until the
     * server answers and returns the answer's XML.
     */
    public static String getSignedXml(Context context, String path, List<JSATuple<String, String>> params) throws Exception {
        return getSignedResponse(context, path, params).getResult();
    }

    /** As getSignedXml, with the answer's cache entry (its server date) beside its XML. */
    public static VolleyUtil.CacheEntryResponse<String> getSignedResponse(Context context, String path, List<JSATuple<String, String>> params) throws Exception {
        final SCMServerUtil.OauthConsumer consumer = SDIApplication.getOauthConsumer();
        final SCMServerEndpoints endpoints = new SCMServerEndpointsImpl(context);
        final String url = getServerBaseUrl(context) + path;
        final JSATuple<String, String> accessToken = getAccessToken();

        // The caller's list is copied, so the signing fields added below never change it.
        final List<JSATuple<String, String>> queryParams = new ArrayList<>(params);
        // The shop id is sent only when the settings hold one; with none, the request goes without
        // it.
        final String shopId = SDIApplication.getApplicationModel().getSettings().getShopId();
        if (shopId != null) {
            queryParams.add(new JSATuple<>("shopid", shopId));
        }
        queryParams.add(new JSATuple<>("oauth_consumer_key", consumer.getKey()));
        queryParams.add(new JSATuple<>("oauth_nonce", SCMOauthHelper.createNonce()));
        queryParams.add(new JSATuple<>("oauth_signature_method", "HMAC-SHA1"));
        queryParams.add(new JSATuple<>("oauth_timestamp", SCMOauthHelper.createTimestamp(endpoints, SCMServerUtil.getCurrentTime(), consumer.getTimestampOffset())));
        // The oauth_token is added only when a token with a non-null first half exists; an
        // anonymous request is signed with the consumer alone.
        if (accessToken != null && accessToken.getFirst() != null) {
            queryParams.add(new JSATuple<>("oauth_token", accessToken.getFirst()));
        }
        // The fields are put in PARAMETER_COMPARATOR order before the signature is computed over
        // them. After oauth_signature is added they are sorted again, so the signature also sits
        // in that order in the query string.
        Collections.sort(queryParams, SCMServerUtil.PARAMETER_COMPARATOR);
        queryParams.add(new JSATuple<>("oauth_signature", SCMOauthHelper.createSignature(url, queryParams, consumer.getSecret(),
                accessToken == null ? null : accessToken.getSecond())));
        Collections.sort(queryParams, SCMServerUtil.PARAMETER_COMPARATOR);

        final VolleyUtil.CacheEntryRequestParams requestParams = new VolleyUtil.CacheEntryRequestParams(
                SDIApplication.getRequestQueue(), Request.Method.GET, url + "?" + SCMServerUtil.buildQueryString(queryParams));
        requestParams.addHeader("Accept", "application/xml");
        // Blocks the calling thread until Volley answers, so this must not run on the main thread.
        final VolleyUtil.CacheEntryResponse<String> response = VolleyUtil.executeRequest(requestParams);
        // No response, or one with no body, becomes an IOException naming the url, so callers
        // never see a null result.
        if (response == null || response.getResult() == null) {
            throw new IOException("no answer from " + url);
        }
        return response;
    }

    /** The app's OAuth consumer key and secret. */
    public static ConsumerConfig getConsumerConfig() {
        // The consumer credentials tuple holds the key first and the secret second.
        final JSATuple<String, String> credentials = SDIApplication.getOauthConsumer().getCredentials();
        return new ConsumerConfig(credentials.getFirst(), credentials.getSecond());
    }

    public static class ConsumerConfig {
        private final String mKey;
        private final String mSecret;

        ConsumerConfig(String key, String secret) {
            mKey = key;
            mSecret = secret;
        }

        public String getKey() {
            return mKey;
        }

        public String getSecret() {
            return mSecret;
        }
    }

    /**
     * Takes the player's scrobbles while the user has a Last.fm session and hands them on in the
     * background. Last.fm is an outside service with no stand-in here, so the hand-on is a log
     * line; without a session nothing is kept.
     */
    public static class SendLastFmScrobblesIntentService extends IntentService {
        /**
         * Scrobbles wait here between startSendScrobble on the caller's thread and onHandleIntent
         * on the service's worker thread. Every access locks on the list itself.
         */
        private static final List<SDIScrobble> sPending = new ArrayList<>();

        public SendLastFmScrobblesIntentService() {
            super("SendLastFmScrobblesIntentService");
        }

        public static void startSendScrobble(Context context, SDIScrobble scrobble) {
            // With no stored Last.fm token (missing or empty), the scrobble is dropped and the
            // service is not started.
            if (SDIApplication.getPrivatePreferences().getString("LASTFM_TOKEN", "").length() == 0) {
                return;
            }
            synchronized (sPending) {
                sPending.add(scrobble);
            }
            // The scrobble is queued before the service starts, so the intent this call sends
            // always finds it.
            context.startService(new Intent(context, SendLastFmScrobblesIntentService.class));
        }

        @Override
        protected void onHandleIntent(Intent intent) {
            final List<SDIScrobble> scrobbles;
            synchronized (sPending) {
                // Takes a copy and clears the list under the lock, then logs outside it, so
                // scrobbles added meanwhile wait for the next intent. One intent can drain several
                // scrobbles, and later intents may find the list empty.
                scrobbles = new ArrayList<>(sPending);
                sPending.clear();
            }
            for (final SDIScrobble scrobble : scrobbles) {
                JSALogUtil.logDebugValue("scrobble not sent (no Last.fm client): ", String.valueOf(scrobble));
            }
        }
    }
}
