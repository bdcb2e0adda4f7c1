/*
 * Builds the products to send from two kinds of args: parallel arrays of release and track store
 * ids, or database ids of stored tracks looked up in sditrack and sdirelease. execute posts each
 * product to the add or remove endpoint, then fetches the whole list with a GET. On an ok answer
 * it writes that list through SDIWishlistProduct.replaceProducts, the wish-list model and a
 * broadcast. request signs every call with OAuth 1.0 HMAC-SHA1, and parseProducts reads the XML
 * answer into products. An HTTP status other than 200 throws from request, so the job ends with an
 * exception rather than a false result.
 */
package uk.co.braratra.android.library.eo.database.job;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.broadcast.JSABroadcastSender;
import nz.co.meldavia.android.tuple.JSATuple;

import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.config.SDIRuntimeConfig;
import uk.co.braratra.android.library.eo.SDIWishlistProduct;
import uk.co.braratra.android.library.model.SDIWishlistModel;
import uk.co.braratra.android.library.ui.helper.SDIPlayableItem;
import uk.co.braratra.android.library.ui.helper.SDIPurchasableRelease;
import uk.co.braratra.commons.util.SCMOauthHelper;
import uk.co.braratra.commons.util.SCMServerUtil;

/**
 * Adds products to, or removes them from, the signed-in user's wish list on the store server
 * (signed with the user's OAuth token), then puts the server's wish list in place of the one kept
 * on the device (the SDIWISHLISTPRODUCT table and the wish-list model, whose "updating" is set while
 * the job runs) and tells of it with "wishlist_updated". Args with
 * no products only bring the device's list up to date. The result is false when nobody is signed
 * in or the server refused a change.
 */
public class SDIAddOrRemoveProductsWishlistJob extends JSABackgroundJob.SimpleBackgroundJob<Boolean> {

	/**
	 * Read with getBoolean, so args without this key add rather than remove.
	 */
	static final String ARG_REMOVE = "wishlist_remove";
	/**
	 * Parallel arrays: index i of both describes one product, with -1 in the track array for a
	 * whole release.
	 */
	static final String ARG_RELEASE_SDI_IDS = "wishlist_release_sdi_ids";
	static final String ARG_TRACK_SDI_IDS = "wishlist_track_sdi_ids";
	/** Database ids of stored tracks (playable items), whose store ids the job looks up. */
	static final String ARG_TRACK_IDS = "wishlist_track_ids";

	/** Args that add the products. */
	@NonNull
	public static Bundle createArgs(@NonNull final List<SDIWishlistProduct> products) {
		return createArgs(products, false);
	}

	/** Args that add (or, with remove, take off) the products. */
	@NonNull
	public static Bundle createArgs(@NonNull final List<SDIWishlistProduct> products, final boolean remove) {
		// For a whole release 12 and track 34 of release 56, this gives release ids {12, 56} and
		// track ids {-1, 34}.
		final long[] releaseSdiIds = new long[products.size()];
		final long[] trackSdiIds = new long[products.size()];
		for (int i = 0; i < releaseSdiIds.length; i++) {
			releaseSdiIds[i] = products.get(i).getReleaseSdiId();
			trackSdiIds[i] = products.get(i).getTrackSdiId();
		}
		final Bundle args = new Bundle();
		args.putBoolean(ARG_REMOVE, remove);
		args.putLongArray(ARG_RELEASE_SDI_IDS, releaseSdiIds);
		args.putLongArray(ARG_TRACK_SDI_IDS, trackSdiIds);
		return args;
	}

	/** Args that add the whole release. */
	@NonNull
	public static Bundle createAddJob(@NonNull final SDIPurchasableRelease release) {
		final List<SDIWishlistProduct> products = new ArrayList<>();
		products.add(new SDIWishlistProduct(release.getSdiId(), -1L));
		return createArgs(products);
	}

	/** Args that add the track the playable item is (a stored track, by database id). */
	@NonNull
	public static Bundle createAddJob(@NonNull final SDIPlayableItem playableItem) {
		final Bundle args = new Bundle();
		args.putBoolean(ARG_REMOVE, false);
		// Only the value of P() is passed here; the store ids are looked up later by
		// findStoredTrack, on the job's thread.
		args.putLongArray(ARG_TRACK_IDS, new long[]{playableItem.P()});
		return args;
	}

	@Override
	public Boolean execute(final Context context, final Bundle params, final Handler handler) throws Exception {
		final JSATuple<String, String> token = SDIApplication.getApplicationModel().getAccessToken();
		// Without an access token nothing is sent, and neither the database nor the model changes.
		if (token == null) {
			return Boolean.FALSE;
		}
		final SQLiteDatabase db = SDIApplication.getDbHelper().getWritableDatabase();
		final String baseUrl = SDIRuntimeConfig.getStoreBaseUrl(context) + "/1.2/user/wishlist";
		final SCMServerUtil.OauthConsumer consumer = SDIApplication.getOauthConsumer();
		// Null params are treated as empty args, which only refreshes the device's list.
		final Bundle args = params != null ? params : new Bundle();

		final List<SDIWishlistProduct> products = new ArrayList<>();
		final long[] releaseSdiIds = args.getLongArray(ARG_RELEASE_SDI_IDS);
		final long[] trackSdiIds = args.getLongArray(ARG_TRACK_SDI_IDS);
		// The track array is read at the same index, so it must be at least as long as the release
		// array, as createArgs makes it.
		for (int i = 0; releaseSdiIds != null && i < releaseSdiIds.length; i++) {
			products.add(new SDIWishlistProduct(releaseSdiIds[i], trackSdiIds[i]));
		}
		// Database ids that match no stored track are skipped without failing the job.
		for (final long trackId : args.getLongArray(ARG_TRACK_IDS) != null ? args.getLongArray(ARG_TRACK_IDS) : new long[0]) {
			final SDIWishlistProduct product = findStoredTrack(db, trackId);
			if (product != null) {
				products.add(product);
			}
		}

		final SDIWishlistModel wishlistModel = SDIApplication.getApplicationModel().getWishlistModel();
		// The flag is set before any request and cleared in the finally block, so every exit
		// resets it, exceptions included.
		wishlistModel.setUpdating(true);
		try {
			boolean accepted = true;
			// One direction applies to every product in the args.
			final String action = args.getBoolean(ARG_REMOVE) ? "/remove" : "/add";
			for (final SDIWishlistProduct product : products) {
				final List<JSATuple<String, String>> query = new ArrayList<>();
				query.add(new JSATuple<>("releaseId", Long.toString(product.getReleaseSdiId())));
				// A whole release sends only releaseId; a track also sends trackId.
				if (product.getTrackSdiId() != -1L) {
					query.add(new JSATuple<>("trackId", Long.toString(product.getTrackSdiId())));
				}
				// &= keeps going after a refusal, so every product is still sent and the result is
				// false if any one was refused.
				accepted &= isOk(request("POST", baseUrl + action, query, consumer, token));
			}

			// The list is fetched even when nothing was sent or a change was refused. A fresh
			// empty parameter list is passed because request appends to it.
			final String wishlist = request("GET", baseUrl, new ArrayList<JSATuple<String, String>>(), consumer, token);
			// When the GET body is not ok, the table, the model and the broadcast are left alone,
			// and only the POST results decide the answer.
			if (isOk(wishlist)) {
				final List<SDIWishlistProduct> wishlistProducts = parseProducts(wishlist);
				// Every product of the fetched list gets the same added date, the current time
				// from SCMServerUtil.
				SDIWishlistProduct.replaceProducts(db, wishlistProducts, SCMServerUtil.getCurrentTime());
				wishlistModel.setProducts(wishlistProducts);
				JSABroadcastSender.sendAction(context, "wishlist_updated");
			}
			// The return value reflects the POSTs only; a GET whose body is not ok does not make
			// it false.
			return accepted;
		} finally {
			wishlistModel.setUpdating(false);
		}
	}

	/** The store ids of a stored track and its release, or null when it is not stored. */
	private static SDIWishlistProduct findStoredTrack(final SQLiteDatabase db, final long trackId) {
		// Joins the track to its release through releaseid, so one query gives both store ids,
		// release first and track second.
		final Cursor cursor = db.rawQuery("SELECT sdirelease.sdiid, sditrack.sdiid FROM sditrack JOIN sdirelease ON sdirelease._id = sditrack.releaseid WHERE sditrack._id = ?",
				new String[]{Long.toString(trackId)});
		try {
			// No matching row gives null.
			return cursor.moveToFirst() ? new SDIWishlistProduct(cursor.getLong(0), cursor.getLong(1)) : null;
		} finally {
			cursor.close();
		}
	}

	/** Sends the request signed for the consumer and the user's token; returns the response body. */
	private static String request(final String method, final String url, final List<JSATuple<String, String>> params,
	                              final SCMServerUtil.OauthConsumer consumer, final JSATuple<String, String> token) throws Exception {
		// The OAuth parameters are appended to the caller's list, which is why each call needs a
		// list of its own.
		params.add(new JSATuple<>("oauth_consumer_key", consumer.getKey()));
		params.add(new JSATuple<>("oauth_nonce", SCMOauthHelper.createNonce()));
		params.add(new JSATuple<>("oauth_signature_method", "HMAC-SHA1"));
		// OAuth 1.0 takes the timestamp in seconds, hence the division by 1000.
		params.add(new JSATuple<>("oauth_timestamp", Long.toString(SCMServerUtil.getCurrentTime() / 1000L)));
		params.add(new JSATuple<>("oauth_token", token.getFirst()));
		// The signature covers every parameter added before it, so it has to be added last.
		params.add(new JSATuple<>("oauth_signature", SCMOauthHelper.sign(method, url, params, consumer.getSecret(), token.getSecond())));
		// For GET and POST alike, all parameters, the signature included, go in the query string;
		// nothing is written to the body.
		final HttpURLConnection connection = (HttpURLConnection) new URL(url + "?" + SCMServerUtil.buildQueryString(params)).openConnection();
		try {
			connection.setRequestMethod(method);
			// Any status but 200 throws an IOException, which propagates out of execute after the
			// updating flag is cleared.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("wish list request failed: " + connection.getResponseCode());
			}
			final InputStream in = connection.getInputStream();
			try {
				final ByteArrayOutputStream out = new ByteArrayOutputStream();
				final byte[] buffer = new byte[4096];
				// Reads 4096-byte chunks until read returns -1 at the end of the stream, then
				// decodes the whole body as UTF-8.
				for (int n; (n = in.read(buffer)) != -1; ) {
					out.write(buffer, 0, n);
				}
				return out.toString("UTF-8");
			} finally {
				in.close();
			}
		} finally {
			// disconnect runs after the stream is closed, on success and on failure alike.
			connection.disconnect();
		}
	}

	private static boolean isOk(final String response) {
		// The body counts as ok only when it contains this exact text: the response element with
		// status written first, in double quotes.
		return response.contains("<response status=\"ok\"");
	}

	/** The products of a wish list response: wishlistItem elements with a release and maybe a track. */
	static List<SDIWishlistProduct> parseProducts(final String response) throws Exception {
		final List<SDIWishlistProduct> products = new ArrayList<>();
		final XmlPullParser parser = Xml.newPullParser();
		parser.setInput(new StringReader(response));
		long releaseSdiId = -1L;
		long trackSdiId = -1L;
		// Walks the pull-parser events once: ids are held between tags, and a product is added at
		// each closing wishlistItem.
		for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			if (event == XmlPullParser.START_TAG && "wishlistItem".equals(parser.getName())) {
				// Both ids are reset at each item, so an item without a track element yields a
				// whole release. For example, <wishlistItem><release id="12"/><track
				// id="34"/></wishlistItem> gives (12, 34), while an item with only release 12
				// gives (12, -1).
				releaseSdiId = -1L;
				trackSdiId = -1L;
			} else if (event == XmlPullParser.START_TAG && "release".equals(parser.getName())) {
				// A missing or non-numeric id attribute makes parseLong throw, which ends the
				// parse and the job with an exception.
				releaseSdiId = Long.parseLong(parser.getAttributeValue(null, "id"));
			} else if (event == XmlPullParser.START_TAG && "track".equals(parser.getName())) {
				trackSdiId = Long.parseLong(parser.getAttributeValue(null, "id"));
			} else if (event == XmlPullParser.END_TAG && "wishlistItem".equals(parser.getName())) {
				products.add(new SDIWishlistProduct(releaseSdiId, trackSdiId));
			}
		}
		return products;
	}
}
