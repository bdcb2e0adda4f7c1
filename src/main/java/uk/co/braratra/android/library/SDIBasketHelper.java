/*
 * Builds the store's basket calls as signed GET URLs, sends them, and reads the XML answer into
 * the Shop classes below. Each URL method gathers its own query parameters in order. It then hands
 * them to createSignedUrl, which adds the OAuth parameters to a copy of that list, signs it and
 * joins everything into one URL. That URL goes to get or request, and the text they return goes to
 * readResponse, which maps it onto ShopBasketResponse through the app's serializer. The helper
 * holds no state, and the store base URL is read from the runtime config on every call.
 */
package uk.co.braratra.android.library;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SignatureException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import nz.co.meldavia.android.tuple.JSATuple;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import uk.co.braratra.android.library.config.SDIRuntimeConfig;
import uk.co.braratra.android.library.eo.SDIBasket;
import uk.co.braratra.android.library.eo.SDICreditCard;
import uk.co.braratra.commons.util.SCMOauthHelper;
import uk.co.braratra.commons.util.SCMServerUtil;

/**
 * The store's basket calls as signed URLs (OAuth 1.0 GETs: by the app's consumer, and by the
 * user's token where the call is the user's), and the store's basket answer as the XML reader
 * takes it.
 */
public final class SDIBasketHelper {

	/**
	 * Static helpers only; never instantiated.
	 */
	private SDIBasketHelper() {
	}

	// == URLs =========================================================================================================

	/** Makes a new basket in the basket's country and currency; signed by the consumer. */
	public static String createBasketUrl(JSATuple<String, String> oAuthKeys, SDIBasket basket) throws SignatureException {
		final List<JSATuple<String, String>> params = new ArrayList<JSATuple<String, String>>();
		// A null country is left out rather than sent. A set one is lower-cased with the default
		// locale, so "GB" goes as "gb".
		addIfSet(params, "country", basket.getCountry() != null ? basket.getCountry().toLowerCase() : null);
		addIfSet(params, "currency", basket.getCurrency());
		// No user keys are passed, so no oauth_token is added and only the consumer secret takes
		// part in the signature.
		return createSignedUrl(SDIApplication.getInstance(), "/1.2/basket/create", params, oAuthKeys, null);
	}

	/** Puts the item in the basket at its package's price; signed by the consumer. */
	public static String createAddRegularPriceItemUrl(Context context, JSATuple<String, String> oAuthKeys, SDIBasket basket,
	                                                  SDIBasket.SDIRegularPriceBasketItem item) throws SignatureException {
		// Uses the same endpoint as the retail-price call. That call differs only by its extra
		// retailPrice parameter and by also signing with the user's token.
		return createSignedUrl(context, "/1.2/basket/additem", itemParams(basket, item), oAuthKeys, null);
	}

	/** Puts the item in the basket at the retail price the user was shown; signed by the user. */
	public static String createAddRetailPriceItemUrl(Context context, JSATuple<String, String> oAuthKeys, JSATuple<String, String> userOauthKeys,
	                                                 SDIBasket basket, SDIBasket.SDIRetailPriceBasketItem item) throws SignatureException {
		final List<JSATuple<String, String>> params = itemParams(basket, item);
		// Float.toString writes the price as Java prints a float, so 9.99f goes as "9.99" and 10f
		// as "10.0".
		params.add(new JSATuple<String, String>("retailPrice", Float.toString(item.getRetailPrice())));
		return createSignedUrl(context, "/1.2/basket/additem", params, oAuthKeys, userOauthKeys);
	}

	/** Buys the basket for the user whose token is given, with the basket's card when it has one. */
	public static String createPurchaseUrl(SDIBasket basket, String requestToken, String requestTokenSecret) throws SignatureException {
		final List<JSATuple<String, String>> params = new ArrayList<JSATuple<String, String>>();
		params.add(new JSATuple<String, String>("basketid", basket.getId()));
		final SDICreditCard card = basket.getCreditCard();
		// With no card, or for a stateless basket, no cardid parameter is sent at all.
		if (card != null && !basket.isStateless()) {
			params.add(new JSATuple<String, String>("cardid", Long.toString(card.getId())));
		}
		// A null or empty request token means the purchase is signed by the consumer alone. The
		// secret is only paired with the token when the token is set.
		final JSATuple<String, String> userKeys = TextUtils.isEmpty(requestToken) ? null : new JSATuple<String, String>(requestToken, requestTokenSecret);
		// Unlike the other URL methods, the consumer keys here come from the application model
		// rather than from the caller.
		return createSignedUrl(SDIApplication.getInstance(), "/1.2/user/purchase/basket", params,
				SDIApplication.getApplicationModel().getOauthKeys(), userKeys);
	}

	/**
	 * The store URL of the path with the parameters and the OAuth ones, signed for a GET by the
	 * consumer and, when given, the user's token.
	 */
	public static String createSignedUrl(Context context, String path, List<JSATuple<String, String>> params,
	                                     JSATuple<String, String> oAuthKeys, @Nullable JSATuple<String, String> userOauthKeys) throws SignatureException {
		// Only fixes the HTTP method as GET; everything else is done by the overload below.
		return createSignedUrl(context, "GET", path, params, oAuthKeys, userOauthKeys);
	}

	/** As {@link #createSignedUrl(Context, String, List, JSATuple, JSATuple)}, signed for the method. */
	public static String createSignedUrl(Context context, String method, String path, List<JSATuple<String, String>> params,
	                                     JSATuple<String, String> oAuthKeys, @Nullable JSATuple<String, String> userOauthKeys) throws SignatureException {
		// Read on every call, so a changed base URL setting applies to the next URL built.
		final String url = SDIRuntimeConfig.getStoreBaseUrl(context) + path;
		// Works on a copy, so the caller's list never receives the OAuth parameters and can be
		// reused.
		final List<JSATuple<String, String>> signed = new ArrayList<JSATuple<String, String>>(params);
		// A missing key pair or key is replaced by an empty value, so neither signing nor query
		// building is given a null.
		signed.add(new JSATuple<String, String>("oauth_consumer_key", oAuthKeys != null && oAuthKeys.getFirst() != null ? oAuthKeys.getFirst() : ""));
		signed.add(new JSATuple<String, String>("oauth_nonce", SCMOauthHelper.createNonce()));
		signed.add(new JSATuple<String, String>("oauth_signature_method", "HMAC-SHA1"));
		// OAuth 1.0 timestamps are whole seconds, hence the division by 1000; for example, 123456
		// becomes 123.
		signed.add(new JSATuple<String, String>("oauth_timestamp", Long.toString(SCMServerUtil.getCurrentTime() / 1000L)));
		String tokenSecret = null;
		// tokenSecret stays null when no usable token is given, and sign is then called without a
		// token secret.
		if (userOauthKeys != null && !TextUtils.isEmpty(userOauthKeys.getFirst())) {
			signed.add(new JSATuple<String, String>("oauth_token", userOauthKeys.getFirst()));
			tokenSecret = userOauthKeys.getSecond() != null ? userOauthKeys.getSecond() : "";
		}
		final String consumerSecret = oAuthKeys != null && oAuthKeys.getSecond() != null ? oAuthKeys.getSecond() : "";
		// The signature covers every parameter added so far. It must therefore be added last, and
		// no parameter may be added after it, or the store's check of the signature will not
		// match.
		signed.add(new JSATuple<String, String>("oauth_signature", SCMOauthHelper.sign(method, url, signed, consumerSecret, tokenSecret)));
		return url + "?" + SCMServerUtil.buildQueryString(signed);
	}

	/**
	 * Builds the parameters shared by both add-item calls. basketid and releaseid are always
	 * present, trackid only for a track item, and packageid only when a package is set. Returns a
	 * new mutable list, which the retail-price call appends to.
	 */
	private static List<JSATuple<String, String>> itemParams(SDIBasket basket, SDIBasket.SDIBasketItem item) {
		final List<JSATuple<String, String>> params = new ArrayList<JSATuple<String, String>>();
		params.add(new JSATuple<String, String>("basketid", basket.getId()));
		params.add(new JSATuple<String, String>("releaseid", Long.toString(item.getReleaseId())));
		if (item.isTrack()) {
			params.add(new JSATuple<String, String>("trackid", Long.toString(item.getTrackId())));
		}
		if (item.getPackageId() != null) {
			params.add(new JSATuple<String, String>("packageid", Long.toString(item.getPackageId())));
		}
		return params;
	}

	/**
	 * Only null is skipped; any other value is added as it is.
	 */
	private static void addIfSet(List<JSATuple<String, String>> params, String name, @Nullable String value) {
		if (value != null) {
			params.add(new JSATuple<String, String>(name, value));
		}
	}

	// == The store's answer ===========================================================================================

	/** The answer to a basket call: its status, and the basket or the error. */
	@Root(name = "response", strict = false)
	public static class ShopBasketResponse {

		/**
		 * Every part of the answer is optional, so a refused call, which carries an error instead
		 * of a basket, can still be read.
		 */
		@Attribute(name = "status", required = false)
		public String status;

		@Element(name = "basket", required = false)
		public ShopBasket basket;

		@Element(name = "error", required = false)
		public ShopError error;

		/** The store took the call and answered with the basket. */
		public boolean isSuccessfull() {
			// Needs both a status of "ok" in any letter case and a basket. A null status, or "ok"
			// without a basket, counts as failure.
			return "ok".equalsIgnoreCase(status) && basket != null;
		}

		/** The store's message for a refused call, or null. */
		@Nullable
		public String getErrorMessage() {
			// Only the message is exposed here; the numeric code stays in error.code.
			return error != null ? error.message : null;
		}
	}

	/** A basket as the store has it. */
	@Root(name = "basket", strict = false)
	public static class ShopBasket {

		/**
		 * Required, so a basket element without an id makes the read fail.
		 */
		@Attribute(name = "id")
		public String id;

		/**
		 * Starts as an empty list rather than null.
		 */
		@ElementList(name = "basketItems", entry = "basketItem", required = false)
		public List<ShopBasketItem> basketItems = new ArrayList<ShopBasketItem>();

		@Element(name = "voucher", required = false)
		public String voucher;

		/**
		 * Starts as an amount whose two fields are null.
		 */
		@Element(name = "amountDue", required = false)
		public ShopAmount amountDue = new ShopAmount();
	}

	/** An item of the store's basket. */
	@Root(name = "basketItem", strict = false)
	public static class ShopBasketItem {

		@Attribute(name = "id")
		public String id;

		@Element(name = "itemName", required = false)
		public String itemName;

		@Element(name = "artistName", required = false)
		public String artistName;

		/**
		 * Required and primitive; trackId and packageId are boxed, so their absence reads as null.
		 */
		@Element(name = "releaseId")
		public long releaseId;

		@Element(name = "trackId", required = false)
		public Long trackId;

		@Element(name = "packageId", required = false)
		public Long packageId;

		/**
		 * Read from the item's amountDue element, although the field is named price.
		 */
		@Element(name = "amountDue", required = false)
		public ShopAmount price;
	}

	/** An amount of money: its value and the value as the store formats it. */
	@Root(strict = false)
	public static class ShopAmount {

		/**
		 * Boxed, so an answer without an amount leaves it null rather than 0.
		 */
		@Element(name = "amount", required = false)
		public Float amount;

		@Element(name = "formattedAmount", required = false)
		public String formattedAmount;
	}

	/** The store's error: its code and message. */
	@Root(name = "error", strict = false)
	public static class ShopError {

		/**
		 * Primitive, so it stays 0 when the answer has no code.
		 */
		@Attribute(name = "code", required = false)
		public int code;

		@Element(name = "errorMessage", required = false)
		public String message;
	}

	/** GETs the signed URL and returns the store's answer (a refused call answers with its error too). */
	@NonNull
	public static String get(String signedUrl) throws IOException {
		// The same as request with "GET", the only method createSignedUrl signs for by default.
		return request("GET", signedUrl);
	}

	/** Sends the signed URL with the method it was signed for and returns the store's answer. */
	@NonNull
	public static String request(String method, String signedUrl) throws IOException {
		final HttpURLConnection connection = (HttpURLConnection) new URL(signedUrl).openConnection();
		try {
			connection.setRequestMethod(method);
			connection.setRequestProperty("Accept", "application/xml");
			connection.setRequestProperty("Accept-Encoding", "gzip");
			// getResponseCode sends the request. Any status other than 200 is read from the error
			// stream, so a refused call's body comes back as text instead of an exception.
			final int code = connection.getResponseCode();
			InputStream in = code == HttpURLConnection.HTTP_OK ? connection.getInputStream() : connection.getErrorStream();
			// HttpURLConnection gives no stream when there is no body to read, so the status code
			// is the only detail left to report.
			if (in == null) {
				throw new IOException("store call failed: " + code);
			}
			// Accept-Encoding was set by hand, so the body is unwrapped here whenever the server
			// says it is gzip.
			if ("gzip".equalsIgnoreCase(connection.getContentEncoding())) {
				in = new GZIPInputStream(in);
			}
			try {
				return SDIHelper.readStream(in);
			} finally {
				in.close();
			}
		} finally {
			// In the outer finally, so the connection is released even when reading or unzipping
			// throws.
			connection.disconnect();
		}
	}

	/** Reads a basket answer; never null. */
	@NonNull
	public static ShopBasketResponse readResponse(String xml) throws Exception {
		// Whatever the serializer throws on malformed XML is passed on. The status is not checked
		// here, so callers use isSuccessfull.
		return SDIApplication.getSerializer().read(ShopBasketResponse.class, xml);
	}
}
