/*
 * Fetches store data as typed results. Each public method names a path or url and its parameters,
 * then calls get. On subscription, get runs ensureInjected once. Next, requestSigned builds an
 * OAuth 1.0 HMAC-SHA1 signed GET with the shop id, runs it through the Volley queue via VolleyUtil
 * and returns the body. Finally, the shared ObjectMapper reads that body into the requested
 * TypeReference. Failures from the request or from Jackson reach the subscriber as onError.
 */
package uk.co.braratra.android.library.datahub;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyUtil;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

import nz.co.braranex.android.util.JDHInjectUtil;
import nz.co.meldavia.android.tuple.JSATuple;

import rx.Observable;

import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.eo.SDIGenre;
import uk.co.braratra.android.library.eo.SDIShopRelease;
import uk.co.braratra.android.library.eo.model.SDIJsonMerchandisingList;
import uk.co.braratra.android.library.eo.server.util.SDIServerJobUtil;
import uk.co.braratra.commons.module.core.SCMServerEndpoints;
import uk.co.braratra.commons.util.SCMOauthHelper;
import uk.co.braratra.commons.util.SCMServerUtil;

/**
 * The data hub's way to the store server: signed GETs through the app's Volley queue whose JSON
 * answers are read into the app's shop types. Each call is a cold Observable that does its work on
 * the thread it is subscribed on.
 */
public class SDINetworkHub {

    private final Context mContext;
    /**
     * These four fields stay null until ensureInjected runs. requestSigned reads them, so it must
     * run after ensureInjected, as get arranges.
     */
    @Inject RequestQueue mRequestQueue;
    @Inject SCMServerUtil.OauthConsumer mOauthConsumer;
    @Inject SCMServerEndpoints mServerEndpoints;
    @Inject SDIApplicationModel mApplicationModel;
    /**
     * Not injected. A non-null value marks that injection has already run.
     */
    private ObjectMapper mObjectMapper;

    public SDINetworkHub(Context context) {
        mContext = context;
    }

    /** Injected on first use: the hub is built while the graph that holds it is still forming. */
    private synchronized void ensureInjected() {
        // The lock plus the null check make concurrent first subscriptions inject only once. The
        // mapper is assigned last, and every caller reads it inside the lock, so a caller that
        // sees it set also sees the injected fields.
        if (mObjectMapper == null) {
            JDHInjectUtil.inject(mContext, this);
            // Unknown JSON fields are ignored, so extra fields in an answer do not fail parsing
            // into the shop types.
            mObjectMapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        }
    }

    /** The shop's genres for the user's shop. */
    public Observable<List<SDIGenre>> getShopGenres() {
        return get("/1.2/tag", null, new TypeReference<List<SDIGenre>>() {});
    }

    /** One merchandising (editorial) list of the user's shop, by the key the runtime config names. */
    public Observable<SDIJsonMerchandisingList> getMerchandisingList(String key) {
        return get("/1.2/merchandising/list/" + key, null, new TypeReference<SDIJsonMerchandisingList>() {});
    }

    /** The releases behind a merchandising list's releases url (a full url on the store server). */
    public Observable<List<SDIShopRelease>> getMerchandisingReleases(String url) {
        return get(url, null, new TypeReference<List<SDIShopRelease>>() {});
    }

    /** The store's current version name of the app with this package name. */
    public Observable<String> getAppVersionName(String packageName) {
        final List<JSATuple<String, String>> params = new ArrayList<>();
        params.add(new JSATuple<>("package", packageName));
        // Reads the answer as a string map and emits its versionName entry. That entry is null
        // when the answer has no such key.
        return get("/1.2/app/version", params, new TypeReference<java.util.Map<String, String>>() {}).map(json -> json.get("versionName"));
    }

    /** The signed-in user's account. */
    public Observable<Object> getAccount(long accountId) {
        final List<JSATuple<String, String>> params = new ArrayList<>();
        params.add(new JSATuple<>("accountid", Long.toString(accountId)));
        // TypeReference<Object> leaves Jackson to build plain maps, lists and scalars, not a typed
        // account.
        return get("/1.2/user/details", params, new TypeReference<Object>() {});
    }

    private <T> Observable<T> get(final String pathOrUrl, final List<JSATuple<String, String>> params, final TypeReference<T> type) {
        // fromCallable defers all the work to subscription. An exception thrown inside becomes
        // onError, and every subscription makes a fresh request with a new nonce.
        return Observable.fromCallable(() -> {
            ensureInjected();
            final String body = requestSigned(pathOrUrl, params);
            // Built from the TypeReference, so generic targets such as List<SDIGenre> keep their
            // element type, which a raw Class could not carry.
            final JavaType javaType = mObjectMapper.getTypeFactory().constructType(type);
            return mObjectMapper.readValue(body, javaType);
        });
    }

    /**
     * GETs the url (or a path below the server's base url) with the shop's parameters, signed with
     * the consumer and, when a user is signed in, the user's token.
     */
    String requestSigned(String pathOrUrl, List<JSATuple<String, String>> extraParams) throws Exception {
        // Any string starting with http counts as a full url and is used as it is, as
        // getMerchandisingReleases passes. A path such as /1.2/tag is appended to the server base
        // url.
        final String url = pathOrUrl.startsWith("http") ? pathOrUrl : SDIServerJobUtil.getServerBaseUrl(mContext) + pathOrUrl;
        // Read once, so the token added below and the secret used in the signature come from the
        // same pair.
        final JSATuple<String, String> accessToken = SDIServerJobUtil.getAccessToken();

        final List<JSATuple<String, String>> queryParams = new ArrayList<>();
        if (extraParams != null) {
            queryParams.addAll(extraParams);
        }
        // With no shop id set, the shopid parameter is left out, not sent empty.
        final String shopId = mApplicationModel.getSettings().getShopId();
        if (shopId != null) {
            queryParams.add(new JSATuple<>("shopid", shopId));
        }
        queryParams.add(new JSATuple<>("oauth_consumer_key", mOauthConsumer.getKey()));
        queryParams.add(new JSATuple<>("oauth_nonce", SCMOauthHelper.createNonce()));
        queryParams.add(new JSATuple<>("oauth_signature_method", "HMAC-SHA1"));
        queryParams.add(new JSATuple<>("oauth_timestamp", SCMOauthHelper.createTimestamp(mServerEndpoints, SCMServerUtil.getCurrentTime(), mOauthConsumer.getTimestampOffset())));
        // Without a token the request is signed with the consumer alone. The signature step then
        // gets null as the token secret when there is no tuple at all.
        if (accessToken != null && accessToken.getFirst() != null) {
            queryParams.add(new JSATuple<>("oauth_token", accessToken.getFirst()));
        }
        // Sorted with PARAMETER_COMPARATOR before signing, so createSignature receives the
        // parameters in comparator order. oauth_signature is not in the list yet.
        Collections.sort(queryParams, SCMServerUtil.PARAMETER_COMPARATOR);
        queryParams.add(new JSATuple<>("oauth_signature", SCMOauthHelper.createSignature(url, queryParams, mOauthConsumer.getSecret(),
                accessToken == null ? null : accessToken.getSecond())));
        // Sorted again, so the newly added signature also takes its ordered place in the query
        // string.
        Collections.sort(queryParams, SCMServerUtil.PARAMETER_COMPARATOR);

        final VolleyUtil.CacheEntryRequestParams requestParams = new VolleyUtil.CacheEntryRequestParams(
                mRequestQueue, Request.Method.GET, url + "?" + SCMServerUtil.buildQueryString(queryParams));
        requestParams.addHeader("Accept", "application/json");
        final VolleyUtil.CacheEntryResponse<String> response = VolleyUtil.executeRequest(requestParams);
        // A missing response or a missing body becomes an IOException naming the url, which get
        // passes on as the Observable's error.
        if (response == null || response.getResult() == null) {
            throw new IOException("no answer from " + url);
        }
        return response.getResult();
    }
}
