/*
 * Stand-in for the store API's account and shop: account creation and details, the wish list, the
 * basket with vouchers, saved payment cards, and the purchase of a basket. The payment service
 * behind the purchase can't be had: every payment is declined unless a test's own call to
 * setPaymentsAccepted lets them through; an accepted purchase puts its items in the buyer's locker.
 * The app sends the basket, card selection and purchase calls as GETs; they are taken as POSTs too.
 * PayPal's checkout is a page served here; its completion is declined the same way. Answers in
 * the XML the app's shop code reads (status="ok", or status="error" with an error code
 * and message); account details also as JSON when the request accepts it.
 */
package uk.co.braratra.stubserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Iterator;
import java.util.UUID;
import java.util.regex.Pattern;

import uk.co.braratra.stubserver.StubStoreServer.HttpError;
import uk.co.braratra.stubserver.StubStoreServer.Request;
import uk.co.braratra.stubserver.StubStoreServer.Response;

public final class StubShopHandlers implements StubStoreServer.HandlerGroup {

	private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");

	private StubStoreData mData;

	/** A test's own switch: while false (the default), every payment is declined. */
	public static void setPaymentsAccepted(final StubStoreData data, final boolean accepted) {
		final ArrayNode payment = data.array("payment");
		payment.removeAll();
		payment.addObject().put("accepted", accepted);
	}

	@Override
	public void register(final StubStoreServer server) {
		mData = server.data();

		// form emailAddress, password[, shopid]; signed by the consumer
		server.route("POST", "/1.2/user/signup", request -> {
			request.signedBy();
			final String email = request.param("emailAddress");
			final String password = request.param("password");
			if (email == null || !EMAIL.matcher(email).matches()) {
				return error(2101, "Email is not valid");
			}
			if (password == null || password.length() < 6) {
				return error(2102, "Password is not valid");
			}
			if (mData.userByEmail(email) != null) {
				return error(2103, "User already exists");
			}
			long id = 1000;
			for (final JsonNode user : mData.array("users")) {
				id = Math.max(id, user.path("id").asLong());
			}
			final ObjectNode user = mData.array("users").addObject();
			user.put("id", id + 1).put("email", email).put("password", password)
					.put("token", UUID.randomUUID().toString()).put("tokenSecret", UUID.randomUUID().toString());
			return ok("<user id=\"" + (id + 1) + "\"><email>" + esc(email) + "</email></user>");
		});

		// The mailing list's subscribe call (an outside service the newsletter sign-up posts to):
		// JSON {"a": api key, "b": list id, "email": {"a": address}}; the subscription is recorded
		// in the array "newsletterSubscriptions" {listId, email}
		server.route("POST", "/2.0/lists/subscribe.php", request -> {
			final JsonNode body = request.json();
			final String listId = body.path("b").asText("");
			final String email = body.path("email").path("a").asText("");
			if (listId.isEmpty() || !EMAIL.matcher(email).matches()) {
				return new Response(500, "application/json", StubStoreServer.JSON.createObjectNode().put("status", "error")
						.put("code", -100).put("name", "ValidationError").put("error", "An email address and a list are required").toString());
			}
			ObjectNode subscription = null;
			for (final JsonNode node : mData.array("newsletterSubscriptions")) {
				if (node.path("listId").asText().equals(listId) && node.path("email").asText().equals(email)) {
					subscription = (ObjectNode) node;
				}
			}
			if (subscription == null) {
				subscription = mData.array("newsletterSubscriptions").addObject();
				subscription.put("listId", listId).put("email", email).put("euid", mData.nextId("euid")).put("leid", mData.nextId("leid"));
			}
			return Response.json(StubStoreServer.JSON.createObjectNode().put("email", email)
					.put("euid", subscription.path("euid").asText()).put("leid", subscription.path("leid").asText()));
		});

		// ?accountid: the signed-in user's own account
		server.route("GET", "/1.2/user/details", request -> {
			final JsonNode user = request.user();
			if (request.param("accountid") != null && !request.param("accountid").equals(user.path("id").asText())) {
				return error(1002, "Not your account");
			}
			final String country = mData.array("countries").size() == 0 ? "" : mData.array("countries").get(0).path("countryCode").asText();
			final String accept = request.header("Accept");
			if (accept != null && accept.contains("application/json")) {
				return Response.json(StubStoreServer.JSON.createObjectNode().put("id", user.path("id").asLong())
						.put("email", user.path("email").asText()).put("countryCode", country));
			}
			return ok("<user id=\"" + user.path("id").asLong() + "\"><email>" + esc(user.path("email").asText())
					+ "</email><countryCode>" + esc(country) + "</countryCode></user>");
		});

		// the wish list: list; add and remove ?releaseId[&trackId]
		server.route("GET", "/1.2/user/wishlist", request -> {
			final long userId = request.user().path("id").asLong();
			final StringBuilder xml = new StringBuilder("<wishlist>");
			for (final JsonNode item : mData.array("wishlists")) {
				if (item.path("userId").asLong() == userId) {
					xml.append("<wishlistItem id=\"").append(item.path("id").asText()).append("\"><release id=\"")
							.append(item.path("releaseId").asLong()).append("\"/>")
							.append(item.hasNonNull("trackId") ? "<track id=\"" + item.path("trackId").asLong() + "\"/>" : "")
							.append("</wishlistItem>");
				}
			}
			return ok(xml.append("</wishlist>").toString());
		});
		server.route("POST", "/1.2/user/wishlist/add", request -> {
			final long userId = request.user().path("id").asLong();
			final ObjectNode release = catalogue("releases", request.param("releaseId"));
			final String trackId = request.param("trackId");
			if (trackId != null) {
				catalogue("tracks", trackId);
			}
			if (findWish(userId, release.path("id").asText(), trackId) == null) {
				final ObjectNode item = mData.array("wishlists").addObject();
				item.put("id", mData.nextId("wl")).put("userId", userId).put("releaseId", release.path("id").asLong());
				if (trackId != null) {
					item.put("trackId", Long.parseLong(trackId));
				}
			}
			return ok("");
		});
		server.route("POST", "/1.2/user/wishlist/remove", request -> {
			final long userId = request.user().path("id").asLong();
			final JsonNode item = findWish(userId, request.param("releaseId"), request.param("trackId"));
			if (item == null) {
				return error(2002, "Item not in wish list");
			}
			remove(mData.array("wishlists"), item);
			return ok("");
		});

		// the basket: create, show ?basketid, add ?releaseid[&trackid], remove ?itemid, apply ?voucherCode
		getOrPost(server, "/1.2/basket/create", request -> {
			request.signedBy();
			final ObjectNode basket = mData.array("baskets").addObject();
			basket.put("id", mData.nextId("basket")).putArray("items");
			return basketXml(basket);
		});
		server.route("GET", "/1.2/basket", request -> {
			request.signedBy();
			return basketXml(basket(request));
		});
		getOrPost(server, "/1.2/basket/additem", request -> {
			request.signedBy();
			final ObjectNode basket = basket(request);
			final ObjectNode release = catalogue("releases", request.param("releaseid"));
			final String trackId = request.param("trackid");
			if (trackId != null && !contains(release.path("trackIds"), catalogue("tracks", trackId).path("id").asLong())) {
				return error(2001, "Track not on this release");
			}
			final ObjectNode item = ((ArrayNode) basket.path("items")).addObject();
			item.put("id", mData.nextId("item")).put("releaseId", release.path("id").asLong());
			if (trackId != null) {
				item.put("trackId", Long.parseLong(trackId));
			}
			if (request.param("packageid") != null) {
				item.put("packageId", Long.parseLong(request.param("packageid")));
			}
			return basketXml(basket);
		});
		server.route("POST", "/1.2/basket/removeitem", request -> {
			request.signedBy();
			final ObjectNode basket = basket(request);
			final ArrayNode items = (ArrayNode) basket.path("items");
			for (int i = 0; i < items.size(); i++) {
				if (items.get(i).path("id").asText().equals(request.param("itemid"))) {
					items.remove(i);
					return basketXml(basket);
				}
			}
			return error(2002, "Item not in basket");
		});
		getOrPost(server, "/1.2/basket/applyvoucher", request -> {
			request.signedBy();
			final ObjectNode basket = basket(request);
			final ObjectNode voucher = mData.find("vouchers", "code", String.valueOf(request.param("voucherCode")));
			if (voucher == null) {
				return error(2201, "Voucher is not valid");
			}
			basket.put("voucher", voucher.path("code").asText());
			return basketXml(basket);
		});

		// saved cards: list (?country), add (form type, cardNumber, cardHolderName, expiryDate), select ?cardid as default
		server.route("GET", "/1.2/user/payment/card", request -> {
			final long userId = request.user().path("id").asLong();
			final StringBuilder xml = new StringBuilder("<cards>");
			for (final JsonNode card : mData.array("cards")) {
				if (card.path("userId").asLong() == userId) {
					xml.append("<card id=\"").append(card.path("id").asText()).append("\"><type>").append(esc(card.path("type").asText()))
							.append("</type><last4digits>").append(esc(card.path("last4digits").asText())).append("</last4digits><cardHolderName>")
							.append(esc(card.path("cardHolderName").asText())).append("</cardHolderName><expiryDate>")
							.append(esc(card.path("expiryDate").asText())).append("</expiryDate><default>")
							.append(card.path("default").asBoolean()).append("</default></card>");
				}
			}
			return ok(xml.append("</cards>").toString());
		});
		server.route("POST", "/1.2/user/payment/card/add", request -> {
			final long userId = request.user().path("id").asLong();
			final String number = request.param("cardNumber") == null ? "" : request.param("cardNumber").replaceAll("\\D", "");
			if (number.length() < 12 || request.param("expiryDate") == null) {
				return error(2301, "Card details are not valid");
			}
			long cardId = 7000;
			for (final JsonNode saved : mData.array("cards")) {
				cardId = Math.max(cardId, saved.path("id").asLong());
			}
			final ObjectNode card = mData.array("cards").addObject();
			card.put("id", cardId + 1).put("userId", userId).put("type", String.valueOf(request.param("type")))
					.put("last4digits", number.substring(number.length() - 4)).put("cardHolderName", String.valueOf(request.param("cardHolderName")))
					.put("expiryDate", request.param("expiryDate")).put("default", false);
			return ok("<card id=\"" + card.path("id").asText() + "\"/>");
		});
		getOrPost(server, "/1.2/user/payment/card/select", request -> {
			final long userId = request.user().path("id").asLong();
			final JsonNode selected = mData.byId("cards", request.param("cardid"));
			if (selected == null || selected.path("userId").asLong() != userId) {
				return error(2002, "Card not found");
			}
			for (final JsonNode card : mData.array("cards")) {
				if (card.path("userId").asLong() == userId) {
					((ObjectNode) card).put("default", card == selected);
				}
			}
			return ok("");
		});

		// buys the basket ?basketid[&cardid] for the signed-in user
		getOrPost(server, "/1.2/user/purchase/basket", request -> {
			return buy(request.user().path("id").asLong(), basket(request));
		});

		// PayPal, which can't be had: its checkout is a page served here, whose completion pays as
		// the purchase above does (declined unless a test accepts payments)
		server.route("GET", "/1.2/user/purchase/paypal/checkout", request -> {
			request.user();
			final ObjectNode basket = basket(request);
			if (basket.path("items").size() == 0) {
				return error(2401, "Basket is empty");
			}
			final String token = mData.nextId("paypal");
			return ok("<checkout><url>" + esc(request.baseUrl() + "/paypal/checkout?token=" + token) + "</url></checkout>");
		});
		server.route("GET", "/paypal/checkout", request -> {
			final String token = String.valueOf(request.param("token"));
			// The Pay link always carries the fixed PayerID payer-1 and asks for no sign-in,
			// whereas PayPal's own checkout has the buyer log in and approve before it sends them
			// back to the return address with the token and that buyer's own PayerID.
			return new Response(200, "text/html; charset=utf-8", "<html><body><h1>PayPal (stand-in)</h1>"
					+ "<p><a id=\"pay\" href=\"" + request.baseUrl() + "/paypal/return?token=" + token + "&amp;PayerID=payer-1\">Pay</a></p>"
					+ "<p><a id=\"cancel\" href=\"" + request.baseUrl() + "/paypal/cancel?token=" + token + "\">Cancel</a></p></body></html>");
		});
		server.route("GET", "/paypal/return", request -> new Response(200, "text/html; charset=utf-8", "<html><body>Returning to the app</body></html>"));
		server.route("GET", "/paypal/cancel", request -> new Response(200, "text/html; charset=utf-8", "<html><body>Cancelled</body></html>"));
		// ?basketid&token&payerid, after the checkout page
		server.route("GET", "/1.2/user/purchase/paypal/complete", request -> {
			final long userId = request.user().path("id").asLong();
			if (request.param("token") == null || request.param("payerid") == null) {
				return error(2402, "Payment not authorised");
			}
			return buy(userId, basket(request));
		});
	}

	/** Registers the handler for both GET (as the app sends it) and POST. */
	private static void getOrPost(final StubStoreServer server, final String path, final StubStoreServer.Handler handler) {
		server.route("GET", path, handler);
		server.route("POST", path, handler);
	}

	/** Buys the basket for the user: declined unless payments are accepted; the locker then holds its items. */
	private Response buy(final long userId, final ObjectNode basket) {
		if (basket.path("items").size() == 0) {
			return error(2401, "Basket is empty");
		}
		final JsonNode payment = mData.array("payment").path(0);
		if (!payment.path("accepted").asBoolean(false)) {
			return error(2402, "Payment declined");
		}
		for (final JsonNode item : basket.path("items")) {
			if (item.hasNonNull("trackId")) {
				mData.addToLocker(userId, item.path("releaseId").asLong(), item.path("trackId").asLong());
			} else {
				mData.addToLocker(userId, item.path("releaseId").asLong());
			}
		}
		final String total = total(basket).toPlainString();
		((ArrayNode) basket.path("items")).removeAll();
		basket.remove("voucher");
		return ok("<purchase id=\"" + mData.nextId("purchase") + "\"><amountPaid>" + total + "</amountPaid></purchase>");
	}

	// ---------------------------------------------------------------- helpers

	private ObjectNode catalogue(final String array, final String id) {
		final ObjectNode item = mData.byId(array, id);
		if (item == null) {
			throw new HttpError(error(2001, array.substring(0, array.length() - 1) + " not found"));
		}
		return item;
	}

	private ObjectNode basket(final Request request) {
		final ObjectNode basket = mData.byId("baskets", request.param("basketid"));
		if (basket == null) {
			throw new HttpError(error(2001, "Basket not found"));
		}
		return basket;
	}

	private JsonNode findWish(final long userId, final String releaseId, final String trackId) {
		for (final JsonNode item : mData.array("wishlists")) {
			if (item.path("userId").asLong() == userId && item.path("releaseId").asText().equals(releaseId)
					&& (trackId == null ? !item.hasNonNull("trackId") : item.path("trackId").asText().equals(trackId))) {
				return item;
			}
		}
		return null;
	}

	private BigDecimal price(final JsonNode item) {
		final ObjectNode priced = item.hasNonNull("trackId") ? mData.byId("tracks", item.path("trackId").asLong()) : mData.byId("releases", item.path("releaseId").asLong());
		// an item bought in one of its own packages costs that package's price
		for (final JsonNode aPackage : priced == null ? StubStoreServer.JSON.createArrayNode() : priced.path("packages")) {
			if (item.hasNonNull("packageId") && aPackage.path("id").asLong() == item.path("packageId").asLong()) {
				return new BigDecimal(aPackage.path("price").path("value").asText("0.99"));
			}
		}
		return new BigDecimal(priced == null ? "0" : priced.path("price").path("value").asText("0.99"));
	}

	/** The sum of the items' prices, less the voucher's percentage. */
	private BigDecimal total(final JsonNode basket) {
		BigDecimal total = BigDecimal.ZERO;
		for (final JsonNode item : basket.path("items")) {
			total = total.add(price(item));
		}
		final ObjectNode voucher = basket.hasNonNull("voucher") ? mData.find("vouchers", "code", basket.path("voucher").asText()) : null;
		if (voucher != null) {
			final BigDecimal off = total.multiply(BigDecimal.valueOf(voucher.path("percentOff").asInt())).divide(BigDecimal.valueOf(100), 2, RoundingMode.HALF_UP);
			total = total.subtract(off);
		}
		return total.setScale(2, RoundingMode.HALF_UP);
	}

	private Response basketXml(final ObjectNode basket) {
		final StringBuilder xml = new StringBuilder("<basket id=\"").append(basket.path("id").asText()).append("\"><basketItems>");
		for (final JsonNode item : basket.path("items")) {
			final ObjectNode release = mData.byId("releases", item.path("releaseId").asLong());
			final ObjectNode track = item.hasNonNull("trackId") ? mData.byId("tracks", item.path("trackId").asLong()) : null;
			final ObjectNode artist = mData.byId("artists", (track != null ? track : release).path("artistId").asLong());
			xml.append("<basketItem id=\"").append(item.path("id").asText()).append("\"><itemName>")
					.append(esc((track != null ? track : release).path("title").asText())).append("</itemName><artistName>")
					.append(esc(artist == null ? "" : artist.path("name").asText())).append("</artistName><releaseId>")
					.append(item.path("releaseId").asLong()).append("</releaseId>")
					.append(track != null ? "<trackId>" + track.path("id").asLong() + "</trackId>" : "")
					.append(item.hasNonNull("packageId") ? "<packageId>" + item.path("packageId").asLong() + "</packageId>" : "")
					.append("<price><currencyCode>GBP</currencyCode><value>").append(price(item).toPlainString()).append("</value></price>")
					.append(amountDue(price(item))).append("</basketItem>");
		}
		xml.append("</basketItems>");
		if (basket.hasNonNull("voucher")) {
			xml.append("<voucher>").append(esc(basket.path("voucher").asText())).append("</voucher>");
		}
		xml.append("<price><currencyCode>GBP</currencyCode><value>").append(total(basket).toPlainString()).append("</value></price>")
				.append(amountDue(total(basket))).append("</basket>");
		return ok(xml.toString());
	}

	/** The amount as the app reads it: the value and the value formatted in the basket's currency (GBP). */
	private static String amountDue(final BigDecimal amount) {
		final String value = amount.setScale(2, RoundingMode.HALF_UP).toPlainString();
		return "<amountDue><amount>" + value + "</amount><formattedAmount>\u00a3" + value + "</formattedAmount></amountDue>";
	}

	private static boolean contains(final JsonNode array, final long value) {
		for (final JsonNode v : array) {
			if (v.asLong() == value) {
				return true;
			}
		}
		return false;
	}

	private static void remove(final ArrayNode array, final JsonNode element) {
		for (final Iterator<JsonNode> it = array.iterator(); it.hasNext(); ) {
			if (it.next() == element) {
				it.remove();
				return;
			}
		}
	}

	private static Response ok(final String body) {
		return Response.xml("<response status=\"ok\" version=\"1.2\">" + body + "</response>");
	}

	private static Response error(final int code, final String message) {
		return Response.xml("<response status=\"error\" version=\"1.2\"><error code=\"" + code + "\"><errorMessage>"
				+ esc(message) + "</errorMessage></error></response>");
	}

	private static String esc(final String s) {
		return StubCatalogueHandlers.esc(s);
	}
}
