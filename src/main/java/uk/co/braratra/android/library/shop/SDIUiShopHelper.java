/*
 * Runs the shop's network steps for stored payment cards and server baskets, and turns purchase
 * screen results into a filled basket model. Card fetching signs an OAuth query, downloads the
 * card list XML and replaces the cards stored in the local database with the parsed ones. A
 * purchase goes through prepareBasket first: it fills in missing basket fields, creates the server
 * basket and adds each item. checkAndPurchase then checks the basket and calls purchase, which
 * selects a card, sends the purchase request, and then either saves the bought items or records a
 * BasketError. Basket steps report failure by setting an error on the shared SDIBasket; card
 * fetching instead returns a string resource id, or 0 on success.
 */
package uk.co.braratra.android.library.shop;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.List;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.tuple.JSATuple;
import nz.co.meldavia.android.util.JSALogUtil;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Path;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Serializer;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import uk.co.braratra.android.library.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.SDIBasketHelper;
import uk.co.braratra.android.library.SDIConstants;
import uk.co.braratra.android.library.SDIHelper;
import uk.co.braratra.android.library.SDIUiApplication;
import uk.co.braratra.android.library.SDIUiApplicationModel;
import uk.co.braratra.android.library.eo.SDIBasket;
import uk.co.braratra.android.library.eo.SDIBasket.BasketError;
import uk.co.braratra.android.library.eo.SDIChartTrack;
import uk.co.braratra.android.library.eo.SDICreditCard;
import uk.co.braratra.android.library.eo.SDIShopRelease;
import uk.co.braratra.android.library.eo.SDIWishlistProduct;
import uk.co.braratra.android.library.eo.model.SDIPackage;
import uk.co.braratra.android.library.eo.model.SDIPackaged;
import uk.co.braratra.android.library.eo.model.SDIPrice;
import uk.co.braratra.android.library.eo.server.job.SDISelectCreditcardJob;
import uk.co.braratra.android.library.oauth.SDIMD1HashCalculator;
import uk.co.braratra.android.library.oauth.SDIOauthHelper;
import uk.co.braratra.android.library.ui.SDIBaseLoginActivity;
import uk.co.braratra.android.library.ui.SDILoginActivity;
import uk.co.braratra.android.library.ui.SDIShopPurchaseConfirmationActivity;
import uk.co.braratra.android.library.ui.helper.SDIPurchasableItem;
import uk.co.braratra.android.library.ui.helper.SDIPurchasableRelease;
import uk.co.braratra.android.library.ui.helper.SDIPurchasableTrack;
import uk.co.braratra.android.library.util.SDIAnalyticsUtil;
import uk.co.braratra.android.library.util.SDIServerUtil;
import uk.co.braratra.android.library.util.SDIShopUtil;
import uk.co.braratra.android.library.util.SDIUiShopUtil;

/**
 * All members are static and the class has no fields; state is shared through the app's database,
 * preferences, serializer and UI models.
 */
public class SDIUiShopHelper {

	// This class is also responsible for parsing XML.

	public static int fetchCards(Context c, SDIApplicationModel model) {
		// Returns 0 when the cards were fetched and stored, otherwise sdi_api_error; the result
		// starts as the error so any exception caught below returns it.
		int error = R.string.sdi_api_error;

		JSATuple<String, String> mOauthKeys = model.getOauthKeys();
		JSATuple<String, String> mUserOauthKeys = model.getUserOauthKeys();

		// A missing user key pair, or a null token or secret, falls back to an empty string, so
		// the request is still signed and sent.
		String userRequestToken = "";
		if (mUserOauthKeys != null) {
			userRequestToken = mUserOauthKeys.getFirst() != null ? mUserOauthKeys.getFirst() : "";
		}

		String userRequestTokenSecret = "";
		if (mUserOauthKeys != null) {
			userRequestTokenSecret = mUserOauthKeys.getSecond() != null ? mUserOauthKeys.getSecond() : "";
		}

		String mCountry = model.getCountry().getCode();

		try {
			HttpGet httpReq;

			String query = "";
			StringBuffer sb = new StringBuffer();
			// Parameters are added in name order, as OAuth 1.0 signing needs them in the base
			// string; the country code is lowercased before encoding.
			sb.append("country=" + URLEncoder.encode(mCountry.toLowerCase(), "UTF-8"));
			String credConsumerKey = "";
			// If the key pair exists but its first value is null, URLEncoder.encode throws, which
			// ends in the catch below and returns sdi_api_error.
			if (mOauthKeys != null) {
				credConsumerKey = mOauthKeys.getFirst();
			}
			sb.append("&oauth_consumer_key=" + URLEncoder.encode(credConsumerKey, "UTF-8"));
			sb.append("&oauth_nonce=" + SDIOauthHelper.createNonce());
			sb.append("&oauth_signature_method=HMAC-SHA1&oauth_timestamp=" + SDIOauthHelper.getTimestamp(SDIServerUtil.getHttpClient(), mOauthKeys));
			sb.append("&oauth_token=" + URLEncoder.encode(userRequestToken, "UTF-8"));
			query = sb.toString();

			String baseString = SDIOauthHelper.createSignatureBaseString(SDIConstants.CARDS_URL, query);
			// The signing key is the Uri-encoded consumer secret and user token secret joined by
			// '&', with an empty part where either is missing.
			String signature = SDIMD1HashCalculator.calculate(baseString, Uri.encode((mOauthKeys != null ? mOauthKeys.getSecond() : "")) + "&" + Uri.encode(userRequestTokenSecret));
			// The signature is appended after the signed query is built, so it is not part of its
			// own base string.
			httpReq = SDIServerUtil.createGetRequest(SDIOauthHelper.createUrl(SDIConstants.CARDS_URL, query) + "&oauth_signature=" + Uri.encode(signature),true, true);
			HttpResponse httpRespose = SDIServerUtil.getHttpClient().execute(httpReq);
			InputStream in = httpRespose.getEntity().getContent();

			// check if response is zipped
			Header contentEncoding = httpRespose.getFirstHeader("Content-Encoding");
			// Content-Encoding is compared without case; only gzip is unwrapped, and any other
			// encoding is read as is.
			if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip"))
				in = new GZIPInputStream(in);

			String responseText = SDIHelper.readStream(in);

			//checking http response
			if (!responseText.contains("status=\"ok\"")) {
				// A plain text check on the body: without status="ok" the XML is not parsed and
				// the stored cards are left untouched.
				return R.string.sdi_api_error;
			}

			// parseCards checks the root status attribute again and rewrites the stored cards.
			error = parseCards(responseText,c);

		} catch (Exception e) {
			e.printStackTrace();
		}

		return error;
	}


	/**
	 * Returns 0 when the root's status attribute is exactly "ok", else sdi_api_error. A missing
	 * status attribute, malformed XML or a non-numeric card id throws and is caught, also giving
	 * sdi_api_error; cards inserted before the throw stay in the database.
	 */
	public static int parseCards(String xml,Context c) {
		int error = R.string.sdi_api_error;

		try {
			DocumentBuilder docBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();

			Document doc = docBuilder.parse(new ByteArrayInputStream(xml.getBytes()));
			if (!doc.getDocumentElement().getAttributes().getNamedItem("status").getNodeValue().equals("ok")) {
				error = R.string.sdi_api_error;
			} else {
				error = 0;
			}
			if (error == 0) {
				// getElementsByTagName searches all descendants, and each list parse first deletes
				// the stored cards, so with two cards elements only the second one's cards remain
				// stored.
				NodeList cards = doc.getDocumentElement().getElementsByTagName("cards");
				if (cards != null && cards.getLength() > 0) {
					for (int i = 0; i < cards.getLength(); i++) {
						Node CardList = cards.item(i);
						if (CardList.getNodeType() == Node.ELEMENT_NODE && CardList.getNodeName().equals("cards")) {
							parseCardList(CardList,c);
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			error = R.string.sdi_api_error;
		}

		return error;
	}

	/**
	 * Joins only the node's direct text children, so <type>ab<b/>cd</type> gives "abcd"; text
	 * inside nested elements and CDATA sections is left out.
	 */
	private static String getNodeText(Node node) {
		StringBuffer NodeText = new StringBuffer();
		NodeList nodeList = node.getChildNodes();
		for (int i = 0; i < nodeList.getLength(); i++) {
			Node child = nodeList.item(i);
			if (child.getNodeType() == Node.TEXT_NODE) {
				NodeText.append(child.getNodeValue());
			}
		}
		return NodeText.toString();
	}

	/**
	 * Returns the attribute's value, or defaultValue when the node has no attribute of that name.
	 */
	private static String getAttribute(Node node, String attrName, String defaultValue) {
		Node n = null;
		NamedNodeMap nnm = node.getAttributes();
		n = nnm.getNamedItem(attrName);
		if (n != null) {
			defaultValue = (String) n.getNodeValue();
		}
		return defaultValue;
	}

	/**
	 * Purchases a prepared basket and returns whatever BasketError the purchase left on it, or
	 * null if none was set. Throws IllegalStateException when the basket is null, has no server id
	 * (as when prepareBasket could not create it), has no items, or already carries an error.
	 */
	@Nullable
	public static BasketError checkAndPurchase(SDIBasket basket, SDIShopUtil.PaymentAvenue paymentAvenue) {
		if (basket != null && basket.getId() != null) {
			if (basket.getItems().isEmpty()) {
				throw new IllegalStateException("basket empty");
			}

			if (basket.hasError()) {
				throw new IllegalStateException("basket contains error");
			}

			purchase(basket,paymentAvenue);
			return basket.getError();
		}

		throw new IllegalStateException("basket invalid");
	}

	/**
	 * Sends one item to the server basket, choosing the request by item subtype; only retail-price
	 * items send the user's OAuth keys. A null basket or item, or another subtype, throws
	 * IllegalArgumentException, which prepareBasket does not catch.
	 */
	private static SDIBasket addBasketItem(Context context,
			JSATuple<String, String> oAuthKeys,
			JSATuple<String, String> userOauthKeys,
			SDIBasket basket,
			SDIBasket.SDIBasketItem basketItem) {
		if (basket != null && basketItem != null) {
			if (basketItem instanceof SDIBasket.SDIRegularPriceBasketItem) {
				SDIBasket.SDIRegularPriceBasketItem regularPriceBasketItem = (SDIBasket.SDIRegularPriceBasketItem)basketItem;
				return addRegularPriceItem(context,oAuthKeys,basket,regularPriceBasketItem);
			} else if (basketItem instanceof SDIBasket.SDIRetailPriceBasketItem) {
				SDIBasket.SDIRetailPriceBasketItem retailPriceBasketItem = (SDIBasket.SDIRetailPriceBasketItem)basketItem;
				return addRetailPriceItem(context,oAuthKeys,userOauthKeys,basket,retailPriceBasketItem);
			} else {
				throw new IllegalArgumentException("unknown basket item: " + basketItem);
			}
		} else {
			throw new IllegalArgumentException("basket: " + basket + " or item: " + basketItem + " invalid");
		}
	}

	/**
	 * Adds a retail-price item and merges the server's answer into the basket: each returned item
	 * goes through applyItem and the amount due is replaced by the server's figure. An
	 * unsuccessful or unreadable answer sets ADD_ITEM_FAILED and an IOException sets
	 * NETWORK_ERROR; the same basket object is returned either way.
	 */
	private static SDIBasket addRetailPriceItem(Context context,
			JSATuple<String, String> oAuthKeys,
			JSATuple<String, String> userOauthKeys,
			SDIBasket basket,
			SDIBasket.SDIRetailPriceBasketItem retailPriceBasketItem) {
		String responseText;
		try {
			String query = SDIBasketHelper.createAddRetailPriceItemUrl(context, oAuthKeys, userOauthKeys, basket, retailPriceBasketItem);
			HttpGet httpReq = SDIServerUtil.createGetRequest(query, true, true);
			HttpResponse httpRespose = SDIServerUtil.getHttpClient().execute(httpReq);

			InputStream in = httpRespose.getEntity().getContent();

			// check if response is zipped
			Header contentEncoding = httpRespose.getFirstHeader("Content-Encoding");
			if (contentEncoding !=  null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
				in = new GZIPInputStream(in);
			}

			responseText = SDIHelper.readStream(in);
			Serializer serializer = SDIApplication.getSerializer();
			// A null parse result and an unsuccessful one both count as a failed add.
			SDIBasketHelper.ShopBasketResponse response = serializer.read(SDIBasketHelper.ShopBasketResponse.class,responseText);
			if (response != null && response.isSuccessfull()) {
				// we need to get the new basket item back and apply to the current basket.
				for (SDIBasketHelper.ShopBasketItem rawBasketItem : response.basket.basketItems) {
					basket.applyItem(rawBasketItem);
				}
				// The due amount comes from the server's answer rather than being summed on the
				// device.
				basket.setAmountDue(response.basket.amountDue.amount);
				basket.setFormattedAmountDue(response.basket.amountDue.formattedAmount);
			} else {
				basket.setError(BasketError.ADD_ITEM_FAILED);

			}
		} catch (Exception e) {
			e.printStackTrace();

			// IOException covers network and gzip read failures, since ZipException is an
			// IOException; serializer and other errors count as ADD_ITEM_FAILED.
			basket.setError(e instanceof IOException ? BasketError.NETWORK_ERROR : BasketError.ADD_ITEM_FAILED);
		}

		return basket;
	}

	/**
	 * Same request, merge and error handling as addRetailPriceItem, but the URL is built without
	 * the user's OAuth keys.
	 */
	private static SDIBasket addRegularPriceItem(Context context,
			JSATuple<String, String> oAuthKeys,
			SDIBasket basket,
			SDIBasket.SDIRegularPriceBasketItem regularBasketItem) {

		String responseText;
		try {
			String query = SDIBasketHelper.createAddRegularPriceItemUrl(context,oAuthKeys,basket,regularBasketItem);
			HttpGet httpReq = SDIServerUtil.createGetRequest(query, true, true);
			HttpResponse httpResponse = SDIServerUtil.getHttpClient().execute(httpReq);

			InputStream in = httpResponse.getEntity().getContent();

			// check if response is zipped
			Header contentEncoding = httpResponse.getFirstHeader("Content-Encoding");
			if (contentEncoding !=  null && contentEncoding.getValue().equalsIgnoreCase("gzip"))
				in = new GZIPInputStream(in);

			responseText = SDIHelper.readStream(in);
			Serializer serializer = SDIApplication.getSerializer();
			SDIBasketHelper.ShopBasketResponse response = serializer.read(SDIBasketHelper.ShopBasketResponse.class, responseText);
			if (response != null && response.isSuccessfull()) {
				// we need to get the new basket item back and apply to the current basket.
				for (SDIBasketHelper.ShopBasketItem rawBasketItem : response.basket.basketItems) {
					basket.applyItem(rawBasketItem);
				}
				basket.setAmountDue(response.basket.amountDue.amount);
				basket.setFormattedAmountDue(response.basket.amountDue.formattedAmount);
			} else {
				basket.setError(BasketError.ADD_ITEM_FAILED);

			}
		} catch (Exception e) {
			e.printStackTrace();

			basket.setError(e instanceof IOException ? BasketError.NETWORK_ERROR : BasketError.ADD_ITEM_FAILED);
		}
		return basket;
	}

	/**
	 * Asks the server for a new basket and stores its id; on failure the id stays null and the
	 * basket gets GENERAL_ERROR, or NETWORK_ERROR for an IOException.
	 */
	private static SDIBasket createBasket(SDIBasket basket,
			JSATuple<String, String> oAuthKeys) {

		// Any error left from an earlier attempt is cleared first, so a success here lets
		// prepareBasket go on to add items.
		basket.setError((BasketError)null);
		
		String responseText;
		try {
			String query = SDIBasketHelper.createBasketUrl(oAuthKeys,basket);
			HttpGet httpReq = SDIServerUtil.createGetRequest(query, true, true);
			HttpResponse httpResponse = SDIServerUtil.getHttpClient().execute(httpReq);

			InputStream in = httpResponse.getEntity().getContent();

			// check if response is zipped
			Header contentEncoding = httpResponse.getFirstHeader("Content-Encoding");
			if (contentEncoding !=  null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
				in = new GZIPInputStream(in);
			}

			responseText = SDIHelper.readStream(in);
			Serializer serializer = SDIApplication.getSerializer();
			SDIBasketHelper.ShopBasketResponse response = serializer.read(SDIBasketHelper.ShopBasketResponse.class, responseText);
			if (response != null && response.isSuccessfull()) {
				basket.setId(response.basket.id);
			} else {
				basket.setError(BasketError.GENERAL_ERROR);
			}
		} catch (Exception e) {
			e.printStackTrace();
			basket.setError(e instanceof IOException ? BasketError.NETWORK_ERROR : BasketError.GENERAL_ERROR);
		}

		return basket;
	}

	/**
	 * Fills in only the fields the basket lacks, so a card or currency set earlier is kept. It
	 * then creates the server basket when there is no id, and sends every item. A failed item sets
	 * an error on the basket, but the loop does not check it, so the remaining items are still
	 * sent.
	 */
	public static void prepareBasket(Context context,
			SDIApplicationModel model,
			JSATuple<String, String> oAuthKeys,
			JSATuple<String, String> userOauthKeys,
			SDIBasket basket) {
		if (basket.getCurrency() == null) {
			// always take country currency
			basket.setCurrency(model.getCountry().getCurrency());
		}
		if (basket.getCreditCard() == null) { // no card has been selected for this basket yet

			SQLiteDatabase db = SDIApplication.getDbHelper().getReadableDatabase();
			// When no default card is stored the basket card stays unset, and the next call looks
			// again.
			SDICreditCard mSelectedCard = SDICreditCard.getDefaultCard(db);
			basket.setCreditCard(mSelectedCard);
		}

		if (basket.getCountry() == null) {
			// always take country code
			basket.setCountry(model.getCountry().getCode());
		}

		if (basket.getId() == null) {
			// let's create the basket first
			createBasket(basket,oAuthKeys);
		}

		// Items are sent only to a basket that has a server id and no error, so a failed
		// createBasket skips them all.
		if (basket.getId() != null && !basket.hasError()) {

			for (SDIBasket.SDIBasketItem basketItem : basket.getItems()) {
				addBasketItem(context,oAuthKeys,userOauthKeys,basket,basketItem);
			}
		}
	}

	/**
	 * Reads the error code from the raw answer and stores the matching BasketError on the basket;
	 * unreadable XML or an unreadable code gives GENERAL_ERROR. A CARD_ERROR also deletes every
	 * stored card so none is reused, and each failure is reported to analytics with its message.
	 */
	private static void handleErrorResponse(Context context, SDIBasket basket, PurchaseBasketXmlResponse response) {
		BasketError error;
		try {
			String xml = PurchaseBasketXmlResponse.getXml(response);
			XmlErrorResponse ser = SDIApplication.getSerializer().read(XmlErrorResponse.class, xml);
			error = BasketError.fromCode(ser.mErrorCode);
		} catch (Exception e) {
			error = BasketError.GENERAL_ERROR;
		}
		basket.setError(error);

		if (error.equals(BasketError.CARD_ERROR)) {
			SDICreditCard.deleteAll(SDIApplication.getDbHelper().getWritableDatabase());
		}

		SDIAnalyticsUtil.purchaseFailed(error.getMessage(context, basket));
	}

	/**
	 * Called by purchase only when the answer's status reads ok; items are saved before the event
	 * is posted.
	 */
	private static void completePurchase(Context context, SDIBasket basket, SDIShopUtil.PaymentAvenue paymentAvenue) {
		// Saves items into database
		SDIUiShopUtil.savePurchasedItems(context,basket,paymentAvenue);

		// Fire event bus event
		SDIApplication.getEventBus().post(new SDIConstants.ItemsPurchasedBusEvent());
	}


	/**
	 * Opens the purchase confirmation screen with request code 103 when logged in, otherwise the
	 * login screen with 102; handlePurchaseResult receives both results.
	 */
	@Deprecated
	public static void startPurchaseActivity(Fragment fragment){
		if (SDIShopHelper.isLoggedIn(fragment.getActivity())) {
			SDIShopPurchaseConfirmationActivity.startForResult(fragment,103);
		} else {
			// Not logged in: send the user to login first
			SDIBaseLoginActivity.startFromFragment(fragment, 102, SDILoginActivity.class);
		}
	}


	/** The sign-in a purchase waited for was cancelled: no purchase waits on a sign-in any more. */
	public static void handleLoginCancelled(Fragment fragment) {
		SDIUiApplication.getUiModel().getLoginModel().setPurchaseLoginPending(false);
	}

	/** Keeps the partner reference code a screen was opened with (none given keeps the one kept). */
	public static void initPartnerCode(SharedPreferences preferences, String partnerCode) {
		// apply updates the in-memory preferences at once and writes to disk later.
		if (partnerCode != null && partnerCode.length() > 0) {
			preferences.edit().putString("partner_code", partnerCode).apply();
		}
	}

	/**
	 * Saves the album id on a new thread with commit, which writes synchronously, so the caller
	 * does not wait for the disk; a null id writes nothing.
	 */
	public static void runInBackground(SharedPreferences recommSp, String albumId) {
		if (albumId == null) return;

		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				// the album the recommendations are for, kept for the next start
				recommSp.edit().putString("album_id", albumId).commit();
			}
		});
		thread.start();
	}
	
	/**
	 * Deletes all stored cards, then inserts each direct card child, so the database holds only
	 * the cards in this list; other child nodes, such as whitespace text, are skipped.
	 */
	public static void parseCardList(Node node, Context c) {
		// delete from DB reset whole list.
		SQLiteDatabase db = SDIApplication.getDbHelper().getWritableDatabase();
		SDICreditCard.deleteAll(db);

		NodeList cards = node.getChildNodes();

			/*
			 * Now that we have the parent Node,lets traverse through all the
			 * children and find the required parameters
			 */
		for (int l = 0; l < cards.getLength(); l++) {
			Node nl = cards.item(l);
			if (nl.getNodeType() == Node.ELEMENT_NODE
					&& nl.getNodeName().equals("card")) {
				parseCard(nl,c);
			}
		}
	}

	/**
	 * Builds one card from a card element and inserts it. The id attribute defaults to -1 when
	 * absent, and a non-numeric id makes Long.valueOf throw before anything is inserted. Unknown
	 * child elements are ignored, and fields with no matching element stay unset.
	 */
	public static void parseCardNode(Node node, Context c, boolean assignDefaultValue) {

		SDICreditCard card = new SDICreditCard();

		// A node with no attributes at all leaves the card id unset.
		if (node.hasAttributes()) {

			String id = getAttribute(node,"id", "-1");
			card.setId(Long.valueOf(id));
		}

		NodeList cnl = node.getChildNodes();
		for (int i = 0; i < cnl.getLength(); i++) {
			Node ccnl = cnl.item(i);
			if (ccnl.getNodeType() == Node.ELEMENT_NODE) {
				if (ccnl.getNodeName().equals("type")) {
					card.setType(getNodeText(ccnl));
				} else if (ccnl.getNodeName().equals("last4digits")) {
					card.setLastFourDigits(getNodeText(ccnl));
				} else if (ccnl.getNodeName().equals("cardHolderName")) {
					card.setCardHolderName(getNodeText(ccnl));
				} else if (ccnl.getNodeName().equals("expiryDate")) {
					card.setExpiryDate(getNodeText(ccnl));
				} else if (ccnl.getNodeName().equals("default")) {
					// Boolean.parseBoolean accepts only "true", in any case, so "1" or "yes" store
					// 0.
					card.setIsDefault(Boolean.parseBoolean(getNodeText(ccnl)) ?1:0);
				}
			}
		}
		SQLiteDatabase db = SDIApplication.getDbHelper().getWritableDatabase();

		// With assignDefaultValue the stored default loses its flag and this card becomes the
		// default, whatever its default element said; parseCard passes false, so imported cards
		// keep the server's flag.
		if (assignDefaultValue) {
			// there should only be one default card,
			// so if someone has set default we need to update the old default
			SDICreditCard defaultCard = SDICreditCard.getDefaultCard(db);
			if (defaultCard != null) {
				defaultCard.setIsDefault(0);
			}
			if (defaultCard != null) {
				defaultCard.update(db);
			}
			card.setIsDefault(1);
		}

		card.insert(db);
	}
	
	/**
	 * Copies the price of the first package whose id matches packageId onto the item, storing a
	 * missing regular or retail price as 0; if no package matches, the item keeps its prices. The
	 * item must also be SDIPackaged, which handlePurchaseResult checks before calling.
	 */
	private static void applyPackagePrice(SDIPurchasableItem.Setter requestedItem, Long packageId) {
		
		List<? extends SDIPackage> packages = ((SDIPackaged)requestedItem).getPackages();
		
		for (SDIPackage sdiPackage : packages) {
			if (sdiPackage.getId() == packageId) {
				SDIPrice price = sdiPackage.getPrice();
				Float regularPrice = price.getRawPrice();
				Float retailPrice = price.getRawRetailPrice();
				String currency = price.getCurrencyCode();
				requestedItem.setPrice(regularPrice!=null?regularPrice:0);
				requestedItem.setRetailPrice(retailPrice!=null?retailPrice:0);
				requestedItem.setCurrencyCode(currency);
				break;
			}
		}
	}
		
	/**
	 * Returns true only for results this method does not act on, so the caller may send its
	 * purchase event. These are request code 103 with any result, 107 with a result other than -10
	 * or -15, and 102 with a result other than -11. Every acted-on case reopens the purchase
	 * screen and returns false, and so does any other request code.
	 */
	public static boolean handlePurchaseResult(int requestCode, int resultCode, Intent data, Fragment fragment) {
		
		boolean sendPurchaseEvent = true;
		
		SDIUiApplicationModel model = SDIUiApplication.getUiModel();

		if (requestCode == 107) {
			// Result codes -10 and -15 both reopen the purchase screen.
			if (resultCode == -10) {
				startPurchaseActivity(fragment);
				return false;
			} else if (resultCode == -15) {
				startPurchaseActivity(fragment);
				return false;
			}
		} else if (requestCode == 102) {
			// On -11 a sign-in is marked as pending for the purchase before the purchase screen is
			// reopened.
			if (resultCode == -11) {
				// Purchase activity was accessed while no user was logged in
				model.getLoginModel().setPurchaseLoginPending(true);
				startPurchaseActivity(fragment);
				return false;
			}
		} else if (requestCode != 103) {
			// only the confirmation result (103) falls through to the final return
			if (requestCode == 301) {
				if (resultCode == -1) {
					// getLongExtra returns -1 when no package id was sent; unlike the 304 and 305
					// branches, this one passes -1 to addItem rather than null.
					Long packageId = data.getLongExtra("package_id", -1);
					SDIShopRelease shopAlbum = (SDIShopRelease)data.getSerializableExtra("downloadable");

					// Apply the package price to this item.
					if (shopAlbum instanceof SDIPurchasableItem && shopAlbum instanceof SDIPackaged) {
						applyPackagePrice((SDIPurchasableItem.Setter)shopAlbum, packageId);
					}

					// The basket model is cleared first, so the purchase covers only this one
					// item.
					model.getBasketModel().clear();
					model.getBasketModel().addItem(shopAlbum,packageId);

					// Send user to PURCHASE activity
					startPurchaseActivity(fragment);

					return false;
				}
			} else if (requestCode == 304) {
				if (resultCode == -1) {
					Long packageId = data.getLongExtra("package_id", -1);
					SDIChartTrack shopAlbum = (SDIChartTrack)data.getSerializableExtra("downloadable");

					// Apply the package price to this item.
					if (shopAlbum instanceof SDIPurchasableItem && shopAlbum instanceof SDIPackaged) {
						applyPackagePrice((SDIPurchasableItem.Setter)shopAlbum, packageId);
					}

					model.getBasketModel().clear();
					// A package id of -1, meaning none was sent, becomes null.
					model.getBasketModel().addItem(shopAlbum,packageId == -1 ? null : packageId);

					startPurchaseActivity(fragment);
					return false;
				}
			} else if (requestCode == 305) {
				if (resultCode == -1) {
					Long packageId = data.getLongExtra("package_id", -1);
					SDIWishlistProduct shopAlbum = (SDIWishlistProduct)data.getSerializableExtra("downloadable");

					// Apply the package price to this item.
					if (shopAlbum instanceof SDIPurchasableItem && shopAlbum instanceof SDIPackaged) {
						applyPackagePrice((SDIPurchasableItem.Setter)shopAlbum, packageId);
					}

					model.getBasketModel().clear();
					model.getBasketModel().addItem(shopAlbum,packageId == -1 ? null : packageId);

					startPurchaseActivity(fragment);
					return false;
				}
			} else if (requestCode == 302) {
				if (resultCode == -1) {
					Long packageId = data.getLongExtra("package_id", -1);
					SDIPurchasableTrack purchasableTrack = (SDIPurchasableTrack)data.getSerializableExtra("downloadable");
					// A track purchase also needs its release, read from the release extra; no
					// package price is applied in this branch.
					SDIPurchasableRelease purchasableRelease = (SDIPurchasableRelease)data.getSerializableExtra("release");

					model.getBasketModel().clear();
					model.getBasketModel().addTrack(purchasableRelease,purchasableTrack,packageId == -1 ? null : packageId);

					// This branch does not return here, but the shared return below also gives
					// false.
					startPurchaseActivity(fragment);
				}
			}
			return false;
		}

		return sendPurchaseEvent;
	}

	/**
	 * Runs SDISelectCreditcardJob with the basket's card and returns its Boolean result. On false,
	 * the basket gets CARD_SELECTION_FAILED and all stored cards are deleted.
	 */
	private static boolean selectCard(Context context, SDIBasket basket) {

		boolean haveCard = false;
		SDICreditCard cardToUse = basket.getCreditCard();

		Bundle bundle = SDISelectCreditcardJob.createArguments(cardToUse);

		Boolean result = (Boolean)JSABackgroundJob.Helper.runJob(new SDISelectCreditcardJob(),context,bundle,null,null);

		if (result) {
			haveCard = true;
		} else {

			basket.setError(BasketError.CARD_SELECTION_FAILED);

			// if we failed to select card, remaining card data is invalid
			SQLiteDatabase db = SDIApplication.getDbHelper().getWritableDatabase();
			SDICreditCard.deleteAll(db);
			haveCard = false;
		}

		return haveCard;
	}

	/**
	 * Selects a card unless the basket is stateless, sends the purchase, then saves the items or
	 * records the error, and returns the same basket. The error flag starts true, so a missing
	 * parsed response or a null status is handled as a failure. Purchase duration is reported to
	 * analytics only on success.
	 */
	public static SDIBasket purchase(SDIBasket basket, SDIShopUtil.PaymentAvenue paymentAvenue) {

		Context context = SDIApplication.getInstance().getApplicationContext();

		long startTime = System.currentTimeMillis();

		boolean error = true;

		if (!basket.isStateless()) {
			// Select card if not stateless request
			if (!selectCard(context, basket))
				return basket;
		}
		// The card attached for the request is the stored default, read after any card selection.
		basket.setCreditCard(SDICreditCard.getDefaultCard(SDIApplication.getDbHelper().getReadableDatabase()));

		try {

			PurchaseBasketXmlResponse httpRespose = requestPurchase(context,basket);
			PurchaseBasketResponse response = PurchaseBasketXmlResponse.getPurchaseBasketResponse(httpRespose);
			if (response != null && response.status != null) {
				String resultStatus = response.status;
				// Locale.US keeps lowercasing independent of the device language, so OK and Ok
				// also count as success.
				resultStatus = resultStatus.toLowerCase(Locale.US);
				if (!resultStatus.equals("ok")) {
					error = true;
				} else {
					error = false;
				}
			}
			if (error) {
				handleErrorResponse(context,basket,httpRespose);
			} else {
				completePurchase(context,basket,paymentAvenue);
			}
		} catch (Exception e) {
			// Exceptions from the request, or from saving or error handling, become NETWORK_ERROR
			// for an IOException and GENERAL_ERROR otherwise, and are then passed to
			// handlePurchaseException.
			JSALogUtil.logDebug(e);

			BasketError error2 = e instanceof IOException ? BasketError.NETWORK_ERROR : BasketError.GENERAL_ERROR;
			basket.setError(error2);

			SDIUiShopUtil.handlePurchaseException(context,basket,e);

			error = true;
		}


		long completedTime = System.currentTimeMillis();
		if (!error)
			SDIAnalyticsUtil.trackPurchaseDuration((completedTime - startTime),SDIApplication.getDeviceState().getConnectionType());

		return basket;
	}

	/**
	 * Sends the purchase with the access token and secret from private preferences, each empty
	 * when absent, and wraps the answer. The raw XML is kept next to the parsed status so
	 * handleErrorResponse can read it again as an error document. Network, gzip and parse errors
	 * propagate to purchase.
	 */
	private static PurchaseBasketXmlResponse requestPurchase(Context context, SDIBasket basket) throws Exception {
		SharedPreferences prefs = SDIApplication.getApplicationModel().getPrivatePreferences();

		String requestToken = prefs.getString("access_token", "");
		String requestTokenSecret = prefs.getString("access_token_secret", "");

		String query = SDIBasketHelper.createPurchaseUrl(basket,requestToken,requestTokenSecret);
		HttpGet httpReq = SDIServerUtil.createGetRequest(query, true, true);
		HttpResponse httpResponse = SDIServerUtil.getHttpClient().execute(httpReq);

		InputStream in = httpResponse.getEntity().getContent();

		// check if response is zipped
		Header contentEncoding = httpResponse.getFirstHeader("Content-Encoding");
		if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
			in = new GZIPInputStream(in);
		}

		String responseText = SDIHelper.readStream(in);
		Serializer serializer = SDIApplication.getSerializer();
		PurchaseBasketXmlResponse httpRespose = new PurchaseBasketXmlResponse();
		PurchaseBasketXmlResponse.setRawXml(httpRespose, responseText);
		// Simple XML treats status as a required attribute by default, so an answer without it
		// throws here.
		PurchaseBasketXmlResponse.setResponse(httpRespose, serializer.read(PurchaseBasketResponse.class, responseText));
		return httpRespose;
	}
	
	/**
	 * Stores one card as the server sent it, without forcing it to be the default.
	 */
	public static void parseCard(Node nl,Context c) {
		parseCardNode(nl,c,false);
	}

	/**
	 * strict = false lets the answer carry other elements and attributes; only the root's status
	 * is read.
	 */
	@Root(strict = false)
	private static class PurchaseBasketResponse {

		@Attribute
		private String status;
	}

	/** A purchase answer: the XML as the store sent it and its status, as read. */
	private static final class PurchaseBasketXmlResponse {

		/**
		 * Both fields are set by requestPurchase before the holder is returned; the static
		 * accessors take the holder as an argument.
		 */
		private String mRawXml;
		private PurchaseBasketResponse mResponse;

		static String getXml(PurchaseBasketXmlResponse response) {
			return response.mRawXml;
		}

		static void setRawXml(PurchaseBasketXmlResponse response, String rawXml) {
			response.mRawXml = rawXml;
		}

		static PurchaseBasketResponse getPurchaseBasketResponse(PurchaseBasketXmlResponse response) {
			return response.mResponse;
		}

		static void setResponse(PurchaseBasketXmlResponse response, PurchaseBasketResponse purchaseBasketResponse) {
			response.mResponse = purchaseBasketResponse;
		}
	}

	/**
	 * Reads the code attribute of the error child element as an int; strict = false ignores
	 * everything else. A missing or non-numeric code throws, which handleErrorResponse maps to
	 * GENERAL_ERROR.
	 */
	@Root(strict = false)
	private static final class XmlErrorResponse {

		@Path("error")
		@Attribute(name = "code")
		public int mErrorCode;
	}
}
