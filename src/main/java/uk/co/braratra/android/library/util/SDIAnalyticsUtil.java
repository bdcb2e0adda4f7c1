/*
 * Turns user actions, settings changes and load times into analytics calls. Each static method
 * picks a category, an action code and usually a label from the constants at the bottom of the
 * class, then hands them to the AnalyticsTracker that tracker() gets from SDIApplication. Richer
 * labels are built in one of two ways: by joining strings with " - ", or by serialising one of the
 * small label classes to JSON with the ObjectMapper that mapper() returns. If that step throws,
 * the error is logged and the event still goes out with a null label. LoggedGoogleAnalyticsTracker
 * fills in a missing label and value, writes a log line while someone is signed in, and sends a
 * built map through the Google Analytics wrapper. ProxyAnalyticsTracker forwards each call to
 * several trackers, and PurchaseTransaction with PurchaseItem carry a purchase to trackPurchase.
 */
package uk.co.braratra.android.library.util;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSAFilterUtil;
import nz.co.meldavia.android.util.JSALogUtil;
import nz.co.meldavia.android.util.JSATimeUtil;

import org.apache.http.client.HttpResponseException;

import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.eo.SDIArtist;
import uk.co.braratra.android.library.eo.model.SDIPackage;
import uk.co.braratra.android.library.service.SDIPlayerService;
import uk.co.braratra.android.library.ui.helper.SDIPlayableItem;
import uk.co.braratra.android.library.ui.helper.SDIPurchasableRelease;

/**
 * The event methods keep no state of their own; the only state they reach is what SDIApplication
 * returns through tracker() and mapper().
 */
public class SDIAnalyticsUtil {

	// region Events - Sign in

	// EVENT_CATEGORY_SIGN_IN

	public static void signInSuccessful() {
		// Uses the two-argument form, so with LoggedGoogleAnalyticsTracker the event arrives with
		// a null label and a value of 0.
		tracker().trackEvent(
				EVENT_CATEGORY_SIGN_IN,
				EVENT_CODE_SIGN_IN_SUCCESS
		);
	}

	public static void signInFailed(boolean isIncorrectPassword) {
		// Both outcomes share the one "Sign in failed" action and are split by label: true gives
		// "Incorrect password", false gives "Other".
		String reason = isIncorrectPassword ? EVENT_CODE_SIGN_IN_FAILED_INCORRECT_PASSWORD : EVENT_CODE_SIGN_IN_FAILED_OTHER;
		tracker().trackEvent(
				EVENT_CATEGORY_SIGN_IN,
				EVENT_CODE_SIGN_IN_FAILED,
				reason
		);
	}

	public static void signInForgotPassword() {
		tracker().trackEvent(
				EVENT_CATEGORY_SIGN_IN,
				EVENT_CODE_SIGN_IN_FORGOT_PASSWORD
		);
	}

	public static void signInError(String errorDetail) {
		// The detail is passed through unchanged as the label, so a null detail simply becomes a
		// null label.
		tracker().trackEvent(
				EVENT_CATEGORY_SIGN_IN,
				EVENT_CODE_SIGN_IN_ERROR,
				errorDetail
		);
	}

	// endregion

	// region Events - Sign out

	// EVENT_CATEGORY_SIGN_OUT

	public static void signOut(boolean success) {
		// The flag picks between the shared public labels "Successful" and "Failed", which
		// addCreditCard also uses.
		tracker().trackEvent(
				EVENT_CATEGORY_SIGN_OUT,
				EVENT_CODE_SIGN_OUT,
				success ? EVENT_LABEL_SUCCESSFUL : EVENT_LABEL_FAILED
		);
	}

	// endregion

	// region Events - Sign up

	// EVENT_CATEGORY_SIGN_UP

	public static void signUpSuccessful() {
		tracker().trackEvent(
				EVENT_CATEGORY_SIGN_UP,
				EVENT_CODE_SIGN_UP_SUCCESS
		);
	}

	public static void signUpFailed(boolean USE_EXISTING_SIGNIN) {
		// USE_EXISTING_SIGNIN only selects the label under the single "Sign up failed" action:
		// true gives "Account already exists", false gives "Other"; trackCreateAccountFailed
		// passes its accountExists flag straight in.
		String reason = USE_EXISTING_SIGNIN ? EVENT_CODE_SIGN_UP_FAILED_ACCOUNT_EXISTS : EVENT_CODE_SIGN_UP_FAILED_OTHER;

		tracker().trackEvent(
				EVENT_CATEGORY_SIGN_UP,
				EVENT_CODE_SIGN_UP_FAILED,
				reason
		);
	}

	public static void signUpError(Exception e) {
		// A null exception gives a null label instead of a NullPointerException; otherwise the
		// label is getMessage(), which can itself be null.
		String label = e != null ? e.getMessage() : null;

		tracker().trackEvent(
				EVENT_CATEGORY_SIGN_UP,
				EVENT_CODE_SIGN_UP_ERROR,
				label
		);
	}

	// endregion

	// region Events - account and settings, under the names the account screens call

	public static void trackLogin() {
		// Each method in this group calls the matching event method elsewhere in the class, so
		// both names record exactly the same category, action and label.
		signInSuccessful();
	}

	public static void trackForgotPasswordClick() {
		signInForgotPassword();
	}

	public static void trackCreateAccountSucceeded() {
		signUpSuccessful();
	}

	public static void trackCreateAccountFailed(boolean accountExists) {
		signUpFailed(accountExists);
	}

	public static void trackException(Exception e) {
		// Any exception given here is recorded under the sign-up category with the "Sign up error"
		// action through signUpError, which also accepts null.
		signUpError(e);
	}

	public static void trackAutoUpgrade(boolean isEnabled) {
		// Delegates to autoUpgradeWifi, so the event lands in the Settings category with an On or
		// Off label.
		autoUpgradeWifi(isEnabled);
	}

	public static void logDownloadDirectoryChanged(boolean isCustom, boolean isInternal) {
		// storageLocation tests isCustom first, so a custom location is labelled "Custom" whatever
		// isInternal says.
		storageLocation(isCustom, isInternal);
	}

	public static void logLastfmLogin(String username, String countryCode) {
		// Only the username reaches the event, as the label of the scrobbling setting action sent
		// by lastFmScrobbling.
		lastFmScrobbling(username);
	}

	// endregion

	// region Events - Purchase

	// EVENT_CATEGORY_PURCHASE

	public static void purchaseSuccess() {
		// The bare success event carries no label; the methods that follow send the same "Purchase
		// success" action labelled with how the purchase was paid.
		tracker().trackEvent(
				EVENT_CATEGORY_PURCHASE,
				EVENT_CODE_PURCHASE_SUCCESS
		);
	}

	public static void purchaseSuccessCreditCard() {
		// Saved and new cards share the "Credit card" label, so this value of 0, against 1 in
		// purchaseSuccessNewCreditCard, is the only thing that tells them apart.
		tracker().trackEvent(
				EVENT_CATEGORY_PURCHASE,
				EVENT_CODE_PURCHASE_SUCCESS,
				EVENT_LABEL_CREDIT_CARD,
				0
		);
	}

	public static void purchaseSuccessNewCreditCard() {
		// Value 1 marks a newly entered card; see purchaseSuccessCreditCard for the 0 case.
		tracker().trackEvent(
				EVENT_CATEGORY_PURCHASE,
				EVENT_CODE_PURCHASE_SUCCESS,
				EVENT_LABEL_CREDIT_CARD,
				1
		);
	}

	public static void purchaseSuccessVoucher() {
		// The three-argument form reaches LoggedGoogleAnalyticsTracker as value 0, the same value
		// as a saved card, but the "Voucher" label keeps the two apart.
		tracker().trackEvent(
				EVENT_CATEGORY_PURCHASE,
				EVENT_CODE_PURCHASE_SUCCESS,
				EVENT_LABEL_VOUCHER
		);
	}

	public static void purchaseSuccessPayPal() {
		tracker().trackEvent(
				EVENT_CATEGORY_PURCHASE,
				EVENT_CODE_PURCHASE_SUCCESS,
				EVENT_LABEL_PAYPAL
		);
	}

	public static void purchaseSuccessNoPayment() {
		tracker().trackEvent(
				EVENT_CATEGORY_PURCHASE,
				EVENT_CODE_PURCHASE_SUCCESS,
				EVENT_LABEL_PAYMENT_NOT_REQUIRED
		);
	}

	public static void purchaseAvenue(SDIShopUtil.PaymentAvenue paymentAvenue) {
		// Maps each of the five listed avenues to one labelled success event. A null avenue throws
		// NullPointerException from the switch, and any constant not among these cases records
		// nothing.
		switch (paymentAvenue) {
			case PAYPAL:
				SDIAnalyticsUtil.purchaseSuccessPayPal();
				break;
			case SAVED_CARD:
				SDIAnalyticsUtil.purchaseSuccessCreditCard();
				break;
			case VOUCHER:
				SDIAnalyticsUtil.purchaseSuccessVoucher();
				break;
			case NEW_CARD:
				SDIAnalyticsUtil.purchaseSuccessNewCreditCard();
				break;
			case FREE:
				SDIAnalyticsUtil.purchaseSuccessNoPayment();
		}
	}

	/** How long a purchase that went through took, labelled with the connection it went over. */
	public static void trackPurchaseDuration(long durationMillis, String connectionType) {
		// Sent as a timing rather than an event: category "Buy", the duration as the timed value,
		// the success code as its code and the connection type as its label. With
		// LoggedGoogleAnalyticsTracker a negative duration throws IllegalArgumentException.
		tracker().trackTiming(
				EVENT_CATEGORY_PURCHASE,
				durationMillis,
				EVENT_CODE_PURCHASE_SUCCESS,
				connectionType
		);
	}

	public static void purchaseFailed(String errorDetail) {
		// The detail, null included, becomes the label of the "Purchase failed" action.
		tracker().trackEvent(
				EVENT_CATEGORY_PURCHASE,
				EVENT_CODE_PURCHASE_ERROR,
				errorDetail
		);
	}

	public static void purchaseFormatType(boolean containsHD) {
		// true gives the label "Contains HD", false gives "Standard only", both under the
		// format-type action.
		String label = containsHD ? EVENT_LABEL_CONTAINS_HD : EVENT_LABEL_STANDARD_ONLY;
		tracker().trackEvent(
				EVENT_CATEGORY_PURCHASE,
				EVENT_CODE_PURCHASE_FORMAT_TYPE,
				label);
	}

	// endregion

	// region Events - Wish list

	// EVENT_CATEGORY_WISH_LIST

	public static void wishListAdded(String releaseTitle, String artistName, String trackTitle) {
		// The filter and the three parts go to filterArray, and the result is joined with
		// EVENT_LABEL_SEPARATOR (" - "). The array order, track then artist then release, sets the
		// order of the parts in the label.
		JSAFilterUtil.NonNullFilterFunction<String> filter = new JSAFilterUtil.NonNullFilterFunction<>();
		String label = JSAArrayUtil.joinCollection(
				JSAArrayUtil.filterArray(new String[]{
						trackTitle,
						artistName,
						releaseTitle
				}, filter),
				EVENT_LABEL_SEPARATOR
		);
		tracker().trackEvent(
				EVENT_CATEGORY_WISH_LIST,
				EVENT_CODE_WISH_LIST_ADDED,
				label
		);
	}

	public static void wishListFailed(Exception e) {
		// As in signUpError, a null exception leaves the label null rather than throwing.
		String label = null;
		if (e != null) {
			label = e.getMessage();
		}
		tracker().trackEvent(
				EVENT_CATEGORY_WISH_LIST,
				EVENT_CODE_WISH_LIST_FAILED,
				label
		);
	}

	// endregion

	// region Events - Preview

	// EVENT_CATEGORY_PREVIEW

	public static void previewAll(String releaseTitle, String artistName) {
		// Only two parts here, artist then release; previewNext and previewOne instead put the
		// track first and the release before the artist.
		JSAFilterUtil.NonNullFilterFunction<String> filter = new JSAFilterUtil.NonNullFilterFunction<>();
		String label = JSAArrayUtil.joinCollection(
				JSAArrayUtil.filterArray(new String[]{
						artistName,
						releaseTitle
				}, filter),
				EVENT_LABEL_SEPARATOR
		);

		tracker().trackEvent(
				EVENT_CATEGORY_PREVIEW,
				EVENT_CODE_PREVIEW_ALL,
				label
		);
	}

	public static void previewNext(String releaseTitle, String artistName, String trackTitle) {
		JSAFilterUtil.NonNullFilterFunction<String> filter = new JSAFilterUtil.NonNullFilterFunction<>();
		// Track, release, artist order, the same as previewOne, so labels of the two preview
		// actions line up.
		String label = JSAArrayUtil.joinCollection(
				JSAArrayUtil.filterArray(new String[]{
						trackTitle,
						releaseTitle,
						artistName
				}, filter),
				EVENT_LABEL_SEPARATOR
		);

		tracker().trackEvent(
				EVENT_CATEGORY_PREVIEW,
				EVENT_CODE_PREVIEW_NEXT,
				label
		);
	}

	// The release screen's actions.

	public static void trackBuyReleaseClicked() {
		// The release-screen events pass literal action strings and a null label, all under the
		// "Shop release" category shared with albumReviewExpand and shopReleaseLoadTime.
		tracker().trackEvent(EVENT_CATEGORY_SHOP_RELEASE, "Buy release", null);
	}

	public static void trackBuyTrackClicked() {
		tracker().trackEvent(EVENT_CATEGORY_SHOP_RELEASE, "Buy track", null);
	}

	/** A buy button of a shop list was tapped; the label names the list. */
	public static void trackBuyClick(String source) {
		// Category and action are literals, so "Shop" is a separate category from "Shop release"
		// and from the "Buy" category; the source names the list.
		tracker().trackEvent("Shop", "Buy", source);
	}

	public static void trackDownloadButtonClicked() {
		tracker().trackEvent(EVENT_CATEGORY_SHOP_RELEASE, "Download track", null);
	}

	public static void trackDownloadRelease() {
		tracker().trackEvent(EVENT_CATEGORY_SHOP_RELEASE, "Download release", null);
	}

	/** The review was opened in full (opened) or closed to its first lines. */
	public static void trackReviewToggled(boolean opened) {
		// opened picks "Review opened", otherwise "Review closed"; unlike albumReviewExpand, both
		// directions are sent.
		tracker().trackEvent(EVENT_CATEGORY_SHOP_RELEASE, opened ? "Review opened" : "Review closed", null);
	}

	public static void trackPlayRelease(String releaseTitle, String artistName) {
		// Plain concatenation without the null filter, so a null part appears as the text "null":
		// title "Blue" with a null artist gives "Blue - null".
		tracker().trackEvent(EVENT_CATEGORY_SHOP_RELEASE, "Play release", releaseTitle + EVENT_LABEL_SEPARATOR + artistName);
	}

	public static void previewOne(String releaseTitle, String artistName, String trackTitle) {
		JSAFilterUtil.NonNullFilterFunction<String> filter = new JSAFilterUtil.NonNullFilterFunction<>();
		String label = JSAArrayUtil.joinCollection(
				JSAArrayUtil.filterArray(new String[]{
						trackTitle,
						releaseTitle,
						artistName
				}, filter),
				EVENT_LABEL_SEPARATOR
		);

		tracker().trackEvent(
				EVENT_CATEGORY_PREVIEW,
				EVENT_CODE_PREVIEW_ONE,
				label
		);
	}

	public static void previewError(Exception e) {
		// A null exception leaves the label null; otherwise the label is its message.
		String label = null;
		if (e != null) {
			label = e.getMessage();
		}

		tracker().trackEvent(
				EVENT_CATEGORY_PREVIEW,
				EVENT_CODE_PREVIEW_ERROR,
				label
		);
	}

	// endregion

	// region Events - Package

	// EVENT_CATEGORY_PACKAGE

	public static void packageSelected(SDIPackage pkg) {
		// Any package type other than MP3 is labelled "HD". pkg must not be null, since getType()
		// is called on it.
		String label = pkg.getType() == SDIPackage.Type.MP3 ? EVENT_LABEL_STANDARD : EVENT_LABEL_HD;
		tracker().trackEvent(
				EVENT_CATEGORY_PACKAGE,
				EVENT_CODE_PACKAGE_SELECTED,
				label
		);
	}

	// endregion

	// region Events - Download

	// EVENT_CATEGORY_DOWNLOAD

	public static void longPressDownloadTrack(int numberOfDownloads) {
		// The value only flags a multi-item action: more than one download sends 1, while 0 or 1
		// sends 0. So 3 gives 1, 1 gives 0, and the count itself is not recorded.
		tracker().trackEvent(
				EVENT_CATEGORY_DOWNLOAD,
				EVENT_CODE_LONG_PRESS_DOWNLOAD,
				EVENT_LABEL_TRACK,
				numberOfDownloads > 1 ? 1L : 0L
		);
	}

	public static void longPressDownloadAlbum(int numberOfDownloads) {
		// Same 0/1 rule as longPressDownloadTrack, told apart by the "Album" label.
		tracker().trackEvent(
				EVENT_CATEGORY_DOWNLOAD,
				EVENT_CODE_LONG_PRESS_DOWNLOAD,
				EVENT_LABEL_ALBUM,
				numberOfDownloads > 1 ? 1L : 0L
		);
	}

	public static void longPressDownloadArtist(int numberOfDownloads) {
		tracker().trackEvent(
				EVENT_CATEGORY_DOWNLOAD,
				EVENT_CODE_LONG_PRESS_DOWNLOAD,
				EVENT_LABEL_ARTIST,
				numberOfDownloads > 1 ? 1L : 0L
		);
	}

	public static void longPressDownloadPlaylist() {
		// Playlists send no value, so LoggedGoogleAnalyticsTracker fills in 0.
		tracker().trackEvent(
				EVENT_CATEGORY_DOWNLOAD,
				EVENT_CODE_LONG_PRESS_DOWNLOAD,
				EVENT_LABEL_PLAYLIST
		);
	}

	public static void downloadTrackSuccessful(boolean isWifiConnected, long formatId) {
		String label = null;
		// The label is the JSON that mapper() makes from DownloadTrackLabel, with
		// is_wifi_connected and format_id keys. If serialising throws, the error is logged and the
		// event is still sent with a null label.
		try {
			label = mapper().writeValueAsString(new DownloadTrackLabel(isWifiConnected, formatId));
		} catch (Exception e) {
			JSALogUtil.logException("error formatting push notification label", e);
		}
		tracker().trackEvent(
				EVENT_CATEGORY_DOWNLOAD,
				EVENT_CODE_DOWNLOAD_TRACK_SUCCESSFUL,
				label
		);
	}

	public static void downloadTrackFailed403(String label) {
		// The int 403 is joined to the text, so a label "forbidden" gives "403 - forbidden" and a
		// null label gives "403 - null".
		tracker().trackEvent(
				EVENT_CATEGORY_DOWNLOAD,
				EVENT_CODE_DOWNLOAD_TRACK_FAILED,
				403 + " - " + label
		);
	}

	public static void downloadFailed(Exception e) {
		// e must not be null, because its message is read before any check.
		String label = e.getMessage();
		if (e instanceof HttpResponseException) {
			// For an HTTP error the status code goes in front: status 404 with message "Not Found"
			// gives "404 - Not Found". Other exceptions send the bare message.
			label = ((HttpResponseException) e).getStatusCode() + " - " + e.getMessage();
		}
		tracker().trackEvent(
				EVENT_CATEGORY_DOWNLOAD,
				EVENT_CODE_DOWNLOAD_FAILED,
				label
		);
	}

	public static void downloadTrackPressed() {
		tracker().trackEvent(
				EVENT_CATEGORY_DOWNLOAD,
				EVENT_CODE_DOWNLOAD_TRACK_PRESSED
		);
	}

	public static void downloadAllPressed() {
		tracker().trackEvent(
				EVENT_CATEGORY_DOWNLOAD,
				EVENT_CODE_DOWNLOAD_ALL_PRESSED
		);
	}

	public static void downloadAllMainMenu() {
		tracker().trackEvent(
				EVENT_CATEGORY_DOWNLOAD,
				EVENT_CODE_DOWNLOAD_ALL_MAIN_MENU
		);
	}

	public static void pauseDownload() {
		tracker().trackEvent(
				EVENT_CATEGORY_DOWNLOAD,
				EVENT_CODE_PAUSE_DOWNLOAD
		);
	}

	public static void resumeDownload() {
		tracker().trackEvent(
				EVENT_CATEGORY_DOWNLOAD,
				EVENT_CODE_RESUME_DOWNLOAD
		);
	}

	public static void retryDownload() {
		tracker().trackEvent(
				EVENT_CATEGORY_DOWNLOAD,
				EVENT_CODE_RETRY_DOWNLOAD
		);
	}

	public static void cancelDownload() {
		tracker().trackEvent(
				EVENT_CATEGORY_DOWNLOAD,
				EVENT_CODE_CANCEL_DOWNLOAD
		);
	}

	// endregion

	// region Events - Play

	// EVENT_CATEGORY_PLAY

	public static void longPressPlayTrack(int numberOfPlays) {
		// The int from the ternary is widened to long by the four-argument trackEvent; same 0/1
		// multi-item rule as the long-press downloads.
		tracker().trackEvent(
				EVENT_CATEGORY_PLAY,
				EVENT_CODE_LONG_PRESS_PLAY,
				EVENT_LABEL_TRACK,
				numberOfPlays > 1 ? 1 : 0
		);
	}

	public static void longPressPlayAlbum(int numberOfPlays) {
		tracker().trackEvent(
				EVENT_CATEGORY_PLAY,
				EVENT_CODE_LONG_PRESS_PLAY,
				EVENT_LABEL_ALBUM,
				numberOfPlays > 1 ? 1 : 0
		);
	}

	public static void longPressPlayArtist(int numberOfPlays) {
		tracker().trackEvent(
				EVENT_CATEGORY_PLAY,
				EVENT_CODE_LONG_PRESS_PLAY,
				EVENT_LABEL_ARTIST,
				numberOfPlays > 1 ? 1 : 0
		);
	}

	public static void longPressPlayPlaylist() {
		tracker().trackEvent(
				EVENT_CATEGORY_PLAY,
				EVENT_CODE_LONG_PRESS_PLAY,
				EVENT_LABEL_PLAYLIST
		);
	}

	public static void shuffleAllTracks() {
		tracker().trackEvent(
				EVENT_CATEGORY_PLAY,
				EVENT_CODE_PLAY_SHUFFLE_ALL_FAB_TRACKS
		);
	}

	public static void shuffleAllPlaylists() {
		tracker().trackEvent(
				EVENT_CATEGORY_PLAY,
				EVENT_CODE_PLAY_SHUFFLE_ALL_FAB_PLAYLISTS
		);
	}

	public static void shuffleAllArtist() {
		tracker().trackEvent(
				EVENT_CATEGORY_PLAY,
				EVENT_CODE_PLAY_SHUFFLE_ALL_FAB_ARTIST
		);
	}

	public static void menuPlay() {
		tracker().trackEvent(
				EVENT_CATEGORY_PLAY,
				EVENT_CODE_MENU_PLAY
		);
	}

	public static void menuShuffle() {
		tracker().trackEvent(
				EVENT_CATEGORY_PLAY,
				EVENT_CODE_MENU_SHUFFLE
		);
	}

	public static void playDownloadedTrack(
			@NonNull SDIPlayerService.RemoteMediaPlayerType remoteMediaPlayerType,
			long formatId) {

		String label;
		// The switch uses the id cast to int, while the range checks in default compare the full
		// long. Each listed id maps to one format name, for example 17 gives "MP3" and 33 gives
		// "AAC".
		switch ((int) formatId) {
			case 9:
				label = "VID";
				break;
			case 45:
			// These four ids fall through to a single "FLAC" assignment.
			case 60:
			case 61:
			case 62:
				label = "FLAC";
				break;
			case 17:
				label = "MP3";
				break;
			case 21:
				label = "MP4";
				break;
			case 33:
				label = "AAC";
				break;
			case 48:
				label = "MP3";
				break;
			case 58:
				label = "FLAC";
				break;
			case 57:
				label = "FLAC";
				break;
			case 52:
				label = "FLAC";
				break;
			default:
				// Ids 72 to 79 inclusive are "MQA" and 80 to 87 are "MQA Studio", so 75 gives
				// "MQA" and 87 gives "MQA Studio".
				if (formatId >= 72 && formatId <= 79) {
					label = "MQA";
				} else if (formatId >= 80 && formatId <= 87) {
					label = "MQA Studio";
				} else {
					// Any other id, such as 100, sends an empty label rather than null.
					label = "";
				}
				break;
		}
		// A CAST player swaps in the cast action, so cast and local playback count as different
		// actions in one category. The type must not be null, since equals is called on it.
		boolean isCastPlayer = remoteMediaPlayerType.equals(SDIPlayerService.RemoteMediaPlayerType.CAST);
		tracker().trackEvent(
				EVENT_CATEGORY_PLAY,
				isCastPlayer ? EVENT_CODE_PLAY_PLAY_DOWNLOADED_TRACK_CAST : EVENT_CODE_PLAY_PLAY_DOWNLOADED_TRACK,
				label);
	}

	public static void playNonBraraTraLocalTrack(
			@NonNull SDIPlayerService.RemoteMediaPlayerType remoteMediaPlayerType,
			String extension) {

		boolean isCastPlayer = remoteMediaPlayerType.equals(SDIPlayerService.RemoteMediaPlayerType.CAST);
		// The file extension, as given, is the label; the same cast check picks the action.
		tracker().trackEvent(
				EVENT_CATEGORY_PLAY,
				isCastPlayer ? EVENT_CODE_PLAY_PLAY_NON_BRARATRA_LOCAL_TRACK_CAST : EVENT_CODE_PLAY_PLAY_NON_BRARATRA_LOCAL_TRACK,
				extension);
	}

	public static void playPreviewTrack(
			@NonNull SDIPlayerService.RemoteMediaPlayerType remoteMediaPlayerType, String previewTrackUrl) {

		boolean isCastPlayer = remoteMediaPlayerType.equals(SDIPlayerService.RemoteMediaPlayerType.CAST);
		// The whole preview URL is sent as the label.
		tracker().trackEvent(
				EVENT_CATEGORY_PLAY,
				isCastPlayer ? EVENT_CODE_PLAY_PLAY_PREVIEW_TRACK_CAST : EVENT_CODE_PLAY_PLAY_PREVIEW_TRACK,
				previewTrackUrl);
	}

	public static void playStreamTrack(
			@NonNull SDIPlayerService.RemoteMediaPlayerType remoteMediaPlayerType,
			boolean isWifiConnected,
			long formatId,
			boolean isInCache) {

		String label = null;
		try {
			// JSON label with is_wifi_connected, format_id and cached keys. A serialisation
			// failure is logged and leaves a null label, and the event is still sent.
			label = mapper().writeValueAsString(new PlayStreamTrackLabel(isWifiConnected, formatId, isInCache));
		} catch (Exception e) {
			JSALogUtil.logException("error formatting push notification label", e);
		}
		boolean isCastPlayer = remoteMediaPlayerType.equals(SDIPlayerService.RemoteMediaPlayerType.CAST);
		tracker().trackEvent(
				EVENT_CATEGORY_PLAY,
				isCastPlayer ? EVENT_CODE_PLAY_PLAY_STREAM_TRACK_CAST : EVENT_CODE_PLAY_PLAY_STREAM_TRACK,
				label);
	}

	// endregion

	// region Events - Player full screen

	// EVENT_CATEGORY_PLAYER_FULL_SCREEN

	public static void repeatOneSelected() {
		tracker().trackEvent(
				EVENT_CATEGORY_PLAYER_FULL_SCREEN,
				EVENT_CODE_PLAYER_FULL_SCREEN_REPEAT_ONE_SELECTED
		);
	}

	public static void repeatAllSelected() {
		tracker().trackEvent(
				EVENT_CATEGORY_PLAYER_FULL_SCREEN,
				EVENT_CODE_PLAYER_FULL_SCREEN_REPEAT_ALL_SELECTED
		);
	}

	public static void shuffleSelected() {
		tracker().trackEvent(
				EVENT_CATEGORY_PLAYER_FULL_SCREEN,
				EVENT_CODE_PLAYER_FULL_SCREEN_SHUFFLE_SELECTED
		);
	}

	public static void playQueueIconPressed() {
		tracker().trackEvent(
				EVENT_CATEGORY_PLAYER_FULL_SCREEN,
				EVENT_CODE_PLAYER_FULL_SCREEN_PLAY_QUEUE_ICON_PRESSED
		);
	}

	public static void playerActionIconPressed(String actionTitle) {
		// The action's title, as given, is the label.
		tracker().trackEvent(
				EVENT_CATEGORY_PLAYER_FULL_SCREEN,
				EVENT_CODE_PLAYER_FULL_SCREEN_ACTION_ICON_PRESSED,
				actionTitle
		);
	}

	// endregion

	// region Events - Charts

	// EVENT_CATEGORY_CHARTS

	public static void chartsTopTracks(int pageCount) {
		// The count is appended to "Scroll page count: ", so a count of 3 gives "Scroll page
		// count: 3".
		tracker().trackEvent(
				EVENT_CATEGORY_CHARTS,
				EVENT_CODE_CHARTS_TOP_TRACKS,
				EVENT_LABEL_SCROLL_PAGE_COUNT + pageCount
		);
	}

	public static void chartsTopAlbums(int pageCount) {
		tracker().trackEvent(
				EVENT_CATEGORY_CHARTS,
				EVENT_CODE_CHARTS_TOP_ALBUMS,
				EVENT_LABEL_SCROLL_PAGE_COUNT + pageCount
		);
	}

	public static void chartsTopArtists(int pageCount) {
		tracker().trackEvent(
				EVENT_CATEGORY_CHARTS,
				EVENT_CODE_CHARTS_TOP_ARTISTS,
				EVENT_LABEL_SCROLL_PAGE_COUNT + pageCount
		);
	}

	// endregion

	// region Events - Search

	// EVENT_CATEGORY_SEARCH

	public static void search(String query) {
		// The raw query text is the label, with no trimming or filtering.
		tracker().trackEvent(
				EVENT_CATEGORY_SEARCH,
				EVENT_CODE_SEARCH,
				query
		);
	}

	public static void searchNoResults(String query) {
		tracker().trackEvent(
				EVENT_CATEGORY_SEARCH,
				EVENT_CODE_SEARCH_NO_RESULTS,
				query
		);
	}

	// endregion

	// region Events - Launcher icons

	// EVENT_CATEGORY_LAUNCHER_ICONS

	public static void launcherMusic() {
		tracker().trackEvent(
				EVENT_CATEGORY_LAUNCHER_ICONS,
				EVENT_CODE_LAUNCHER_MUSIC
		);
	}

	public static void launcherStore() {
		tracker().trackEvent(
				EVENT_CATEGORY_LAUNCHER_ICONS,
				EVENT_CODE_LAUNCHER_STORE
		);
	}

	// endregion

	// region Events - Home screen widget

	// EVENT_CATEGORY_HOME_SCREEN_WIDGET

	public static void widgetPlayPause() {
		tracker().trackEvent(
				EVENT_CATEGORY_HOME_SCREEN_WIDGET,
				EVENT_CODE_WIDGET_PLAY_PAUSE
		);
	}

	public static void widgetNextTrack() {
		tracker().trackEvent(
				EVENT_CATEGORY_HOME_SCREEN_WIDGET,
				EVENT_CODE_WIDGET_NEXT_TRACK
		);
	}

	// endregion

	// region Events - Push Notifications

	// EVENT_CATEGORY_PUSH_NOTIFICATIONS

	public static void pushNotificationDisplayed(
			String type,
			String countryCode,
			String target,
			String messageTitle,
			String messageText,
			Calendar date) {

		String label = null;
		try {
			// The label is built and formatted inside the try, so an exception from either step is
			// logged and the event goes out with a null label.
			label = new PushNotificationLabel(
					type,
					countryCode,
					target,
					messageTitle,
					messageText,
					date).format();
		} catch (Exception e) {
			JSALogUtil.logException("error formatting push notification label", e);
		}
		tracker().trackEvent(
				EVENT_CATEGORY_PUSH_NOTIFICATIONS,
				EVENT_CODE_PUSH_NOTIFICATIONS_DISPLAYED,
				label
		);
	}

	public static void pushNotificationOpened(
			String type,
			String countryCode,
			String target,
			String messageTitle,
			String messageText,
			Calendar date) {

		String label = null;
		try {
			// Same label as pushNotificationDisplayed; only the action differs.
			label = new PushNotificationLabel(
					type,
					countryCode,
					target,
					messageTitle,
					messageText,
					date).format();
		} catch (Exception e) {
			JSALogUtil.logException("error formatting push notification label", e);
		}
		tracker().trackEvent(
				EVENT_CATEGORY_PUSH_NOTIFICATIONS,
				EVENT_CODE_PUSH_NOTIFICATIONS_OPENED,
				label
		);
	}

	public static void pushNotificationDismissed(
			String type,
			String countryCode,
			String target,
			String messageTitle,
			String messageText,
			Calendar date) {

		String label = null;
		try {
			// Same label as pushNotificationDisplayed, under the dismissed action.
			label = new PushNotificationLabel(
					type,
					countryCode,
					target,
					messageTitle,
					messageText,
					date).format();
		} catch (Exception e) {
			JSALogUtil.logException("error formatting push notification label", e);
		}
		tracker().trackEvent(
				EVENT_CATEGORY_PUSH_NOTIFICATIONS,
				EVENT_CODE_PUSH_NOTIFICATIONS_DISMISSED,
				label
		);
	}

	// endregion

	// region Events - Featured

	// EVENT_CATEGORY_FEATURED

	public static void newReleasesSelected(String releaseTitle, String artistName) {
		// All five featured methods build "title - artist" by direct concatenation, so a null part
		// shows as "null" in the label.
		tracker().trackEvent(
				EVENT_CATEGORY_FEATURED,
				EVENT_CODE_FEATURED_NEW_RELEASES_SELECTED,
				releaseTitle + EVENT_LABEL_SEPARATOR + artistName
		);
	}

	public static void hdFeaturedSelected(String releaseTitle, String artistName) {
		tracker().trackEvent(
				EVENT_CATEGORY_FEATURED,
				EVENT_CODE_FEATURED_HD_SELECTED,
				releaseTitle + EVENT_LABEL_SEPARATOR + artistName
		);
	}

	public static void futureReleasesSelected(String releaseTitle, String releaseArtist) {
		tracker().trackEvent(
				EVENT_CATEGORY_FEATURED,
				EVENT_CODE_FEATURED_FUTURE_RELEASES_SELECTED,
				releaseTitle + EVENT_LABEL_SEPARATOR + releaseArtist
		);
	}

	public static void featuredSinglesSelected(String releaseTitle, String releaseArtist) {
		tracker().trackEvent(
				EVENT_CATEGORY_FEATURED,
				EVENT_CODE_FEATURED_SINGLES_SELECTED,
				releaseTitle + EVENT_LABEL_SEPARATOR + releaseArtist
		);
	}

	public static void featuredSelected(String releaseTitle, String releaseArtist) {
		tracker().trackEvent(
				EVENT_CATEGORY_FEATURED,
				EVENT_CODE_FEATURED_SELECTED,
				releaseTitle + EVENT_LABEL_SEPARATOR + releaseArtist
		);
	}

	// endregion

	// region Events - Add to

	// EVENT_CATEGORY_ADD_TO

	public static void menuAddTo() {
		tracker().trackEvent(
				EVENT_CATEGORY_ADD_TO,
				EVENT_CODE_MENU_ADD_TO
		);
	}

	public static void addTrackToPlayQueue(int numberOfTracks) {
		// The three track methods differ only in the label they pass to addToTrack.
		addToTrack(numberOfTracks, EVENT_LABEL_PLAY_QUEUE);
	}

	public static void addTrackToNewPlaylist(int numberOfTracks) {
		addToTrack(numberOfTracks, EVENT_LABEL_NEW_PLAYLIST);
	}

	public static void addTrackToExistingPlaylist(int numberOfTracks) {
		addToTrack(numberOfTracks, EVENT_LABEL_EXISTING_PLAYLIST);
	}

	private static void addToTrack(int numberOfAdds, String label) {
		// Same 0/1 multi-item value as the long-press events, so 2 tracks gives 1.
		tracker().trackEvent(
				EVENT_CATEGORY_ADD_TO,
				EVENT_CODE_ADD_TO_TRACK,
				label,
				numberOfAdds > 1 ? 1L : 0L
		);
	}

	// The add-to dialog's actions, by what is added (the config's analytics name is the label's
	// detail): queue next, the playlist menu, or an existing playlist.

	public static void trackTrackQueueNext(String analyticsName) {
		// Uses the same "Track" action as addToTrack but puts the detail in the label, so the name
		// "tracks" gives "Play Queue: tracks". No value is sent, so the tracker's default of 0
		// applies.
		tracker().trackEvent(EVENT_CATEGORY_ADD_TO, EVENT_CODE_ADD_TO_TRACK, EVENT_LABEL_PLAY_QUEUE + ": " + analyticsName);
	}

	public static void trackTrackPlaylistMenu(String analyticsName) {
		tracker().trackEvent(EVENT_CATEGORY_ADD_TO, EVENT_CODE_ADD_TO_TRACK, EVENT_LABEL_NEW_PLAYLIST + ": " + analyticsName);
	}

	public static void trackTrackAddToPlaylist(String analyticsName) {
		tracker().trackEvent(EVENT_CATEGORY_ADD_TO, EVENT_CODE_ADD_TO_TRACK, EVENT_LABEL_EXISTING_PLAYLIST + ": " + analyticsName);
	}

	public static void trackReleaseQueueNext(String analyticsName) {
		// The release variants use the "Album" action and the artist variants use "Artist", with
		// the same label scheme as the track variants.
		tracker().trackEvent(EVENT_CATEGORY_ADD_TO, EVENT_CODE_ADD_TO_ALBUM, EVENT_LABEL_PLAY_QUEUE + ": " + analyticsName);
	}

	public static void trackReleasePlaylistMenu(String analyticsName) {
		tracker().trackEvent(EVENT_CATEGORY_ADD_TO, EVENT_CODE_ADD_TO_ALBUM, EVENT_LABEL_NEW_PLAYLIST + ": " + analyticsName);
	}

	public static void trackReleaseAddToPlaylist(String analyticsName) {
		tracker().trackEvent(EVENT_CATEGORY_ADD_TO, EVENT_CODE_ADD_TO_ALBUM, EVENT_LABEL_EXISTING_PLAYLIST + ": " + analyticsName);
	}

	public static void trackArtistQueueNext(String analyticsName) {
		tracker().trackEvent(EVENT_CATEGORY_ADD_TO, EVENT_CODE_ADD_TO_ARTIST, EVENT_LABEL_PLAY_QUEUE + ": " + analyticsName);
	}

	public static void trackArtistPlaylistMenu(String analyticsName) {
		tracker().trackEvent(EVENT_CATEGORY_ADD_TO, EVENT_CODE_ADD_TO_ARTIST, EVENT_LABEL_NEW_PLAYLIST + ": " + analyticsName);
	}

	public static void trackArtistAddToPlaylist(String analyticsName) {
		tracker().trackEvent(EVENT_CATEGORY_ADD_TO, EVENT_CODE_ADD_TO_ARTIST, EVENT_LABEL_EXISTING_PLAYLIST + ": " + analyticsName);
	}

	public static void addAlbumToPlayQueue(int numberOfAlbums) {
		addToAlbum(numberOfAlbums, EVENT_LABEL_PLAY_QUEUE);
	}

	public static void addAlbumToNewPlaylist(int numberOfAlbums) {
		addToAlbum(numberOfAlbums, EVENT_LABEL_NEW_PLAYLIST);
	}

	public static void addAlbumToExistingPlaylist(int numberOfAlbums) {
		addToAlbum(numberOfAlbums, EVENT_LABEL_EXISTING_PLAYLIST);
	}

	private static void addToAlbum(int numberOfAdds, String label) {
		// Same 0/1 rule, under the "Album" action.
		tracker().trackEvent(
				EVENT_CATEGORY_ADD_TO,
				EVENT_CODE_ADD_TO_ALBUM,
				label,
				numberOfAdds > 1 ? 1L : 0L
		);
	}

	public static void addArtistToPlayQueue(int numberOfArtists) {
		addToArtist(numberOfArtists, EVENT_LABEL_PLAY_QUEUE);
	}

	public static void addArtistToNewPlaylist(int numberOfArtists) {
		addToArtist(numberOfArtists, EVENT_LABEL_NEW_PLAYLIST);
	}

	public static void addArtistToExistingPlaylist(int numberOfArtists) {
		addToArtist(numberOfArtists, EVENT_LABEL_EXISTING_PLAYLIST);
	}

	private static void addToArtist(int numberOfArtists, String label) {
		// Same rule under the "Artist" action; 1l and 0l are the same long literals as 1L and 0L.
		tracker().trackEvent(
				EVENT_CATEGORY_ADD_TO,
				EVENT_CODE_ADD_TO_ARTIST,
				label,
				numberOfArtists > 1 ? 1l : 0l);
	}

	public static void longPressAddTo(int numberOfAdds) {
		tracker().trackEvent(
				EVENT_CATEGORY_ADD_TO,
				EVENT_CODE_LONG_PRESS_ADD_TO
		);
	}

	// endregion

	// region Events - Settings

	// EVENT_CATEGORY_SETTINGS

	public static void countrySelected(String countryCode, String fromCountryCode) {
		// The label reads old then new, so moving from "GB" to "FR" gives "GB > FR"; a null code
		// appears as "null".
		tracker().trackEvent(
				EVENT_CATEGORY_SETTINGS,
				EVENT_CODE_COUNTRY_SELECTED,
				fromCountryCode + " > " + countryCode
		);
	}

	public static void streamViaWifiOnly(boolean isStreamViaWifiOnly) {
		// Each boolean setting in this group maps to the public labels "On" and "Off".
		tracker().trackEvent(
				EVENT_CATEGORY_SETTINGS,
				EVENT_CODE_STREAM_VIA_WIFI_ONLY,
				isStreamViaWifiOnly ? EVENT_LABEL_ON : EVENT_LABEL_OFF
		);
	}

	public static void downloadFlacIfAvailable(boolean isDownloadFlacIfAvailable) {
		tracker().trackEvent(
				EVENT_CATEGORY_SETTINGS,
				EVENT_CODE_DOWNLOAD_FLAC_IF_AVAILABLE,
				isDownloadFlacIfAvailable ? EVENT_LABEL_ON : EVENT_LABEL_OFF
		);
	}

	public static void preferredDownloadFormat(String preferredDownloadFormat) {
		tracker().trackEvent(
				EVENT_CATEGORY_SETTINGS,
				EVENT_CODE_PREFERRED_DOWNLOAD_FORMAT,
				preferredDownloadFormat
		);
	}

	public static void downloadQualityMobile(boolean isHighQuality) {
		// true gives "High", false gives "Low".
		tracker().trackEvent(
				EVENT_CATEGORY_SETTINGS,
				EVENT_CODE_DOWNLOAD_QUALITY_MOBILE,
				isHighQuality ? LABEL_HIGH : LABEL_LOW
		);
	}

	public static void autoUpgradeWifi(boolean isEnabled) {
		tracker().trackEvent(
				EVENT_CATEGORY_SETTINGS,
				EVENT_CODE_AUTO_UPGRADE_WIFI,
				isEnabled ? EVENT_LABEL_ON : EVENT_LABEL_OFF
		);
	}

	public static void downloadOverWifiOnly(boolean isDownloadWifiOnly) {
		tracker().trackEvent(
				EVENT_CATEGORY_SETTINGS,
				EVENT_CODE_DOWNLOAD_OVER_WIFI,
				isDownloadWifiOnly ? EVENT_LABEL_ON : EVENT_LABEL_OFF
		);
	}

	public static void musicSortOrder(String order) {
		tracker().trackEvent(
				EVENT_CATEGORY_SETTINGS,
				EVENT_CODE_MUSIC_SORT_ORDER,
				order
		);
	}

	public static void gaplessPlayback(boolean isEnabled) {
		tracker().trackEvent(
				EVENT_CATEGORY_SETTINGS,
				EVENT_CODE_GAPLESS_PLAYBACK,
				isEnabled ? EVENT_LABEL_ON : EVENT_LABEL_OFF
		);
	}

	public static void cacheStreamedMusic(boolean isEnabled) {
		tracker().trackEvent(
				EVENT_CATEGORY_SETTINGS,
				EVENT_CODE_CACHE_STREAMED_MUSIC,
				isEnabled ? EVENT_LABEL_ON : EVENT_LABEL_OFF
		);
	}

	public static void storageLocation(boolean isCustom, boolean isInternal) {
		// Custom wins first, then internal against external: (true, anything) gives "Custom",
		// (false, true) gives "Internal", (false, false) gives "External".
		String label = isCustom ? EVENT_LABEL_CUSTOM : isInternal ? EVENT_LABEL_INTERNAL : EVENT_LABEL_EXTERNAL;
		tracker().trackEvent(
				EVENT_CATEGORY_SETTINGS,
				EVENT_CODE_STORAGE_LOCATION,
				label
		);
	}

	public static void viewStorageLocations() {
		tracker().trackEvent(
				EVENT_CATEGORY_SETTINGS,
				EVENT_CODE_VIEW_STORAGE_LOCATIONS
		);
	}

	public static void autoUpgradeDialog(boolean isIncludeNotNow) {
		// This dialog and showLocalMusicDialog are filed under "Your Music other", not Settings;
		// the flag gives "Yes" or "No".
		tracker().trackEvent(
				EVENT_CATEGORY_YOUR_MUSIC_OTHER,
				EVENT_CODE_AUTO_UPGRADE_DIALOG,
				isIncludeNotNow ? EVENT_LABEL_YES : EVENT_LABEL_NO);
	}

	public static void showLocalMusicDialog(boolean isIncludeNotNow) {
		tracker().trackEvent(
				EVENT_CATEGORY_YOUR_MUSIC_OTHER,
				EVENT_CODE_SHOW_LOCAL_MUSIC_DIALOG,
				isIncludeNotNow ? EVENT_LABEL_YES : EVENT_LABEL_NO
		);
	}

	public static void lastFmScrobbling(String username) {
		// The username is sent as the label of the scrobbling action.
		tracker().trackEvent(
				EVENT_CATEGORY_SETTINGS,
				EVENT_CODE_LAST_FM_SCROBBLING,
				username
		);
	}

	public static void clearStreamCache() {
		tracker().trackEvent(
				EVENT_CATEGORY_SETTINGS,
				EVENT_CODE_CLEAR_STREAM_CACHE
		);
	}

	public static void syncAllMusic() {
		tracker().trackEvent(
				EVENT_CATEGORY_SETTINGS,
				EVENT_CODE_SYNC_ALL_MUSIC
		);
	}

	public static void scanLocalMusic() {
		tracker().trackEvent(
				EVENT_CATEGORY_SETTINGS,
				EVENT_CODE_SCAN_LOCAL_MUSIC
		);
	}

	public static void lockScreenWidget(boolean isLockScreenWidget) {
		tracker().trackEvent(
				EVENT_CATEGORY_SETTINGS,
				EVENT_CODE_LOCK_SCREEN_WIDGET,
				isLockScreenWidget ? EVENT_LABEL_ON : EVENT_LABEL_OFF
		);
	}

	public static void settingsHelp() {
		tracker().trackEvent(
				EVENT_CATEGORY_SETTINGS,
				EVENT_CODE_HELP
		);
	}

	public static void clearShopCache() {
		tracker().trackEvent(
				EVENT_CATEGORY_SETTINGS,
				EVENT_CODE_CLEAR_SHOP_CACHE
		);
	}

	public static void promoNotifications(boolean receivePromoNotifications) {
		tracker().trackEvent(
				EVENT_CATEGORY_SETTINGS,
				EVENT_CODE_PROMO_NOTIFICATIONS,
				receivePromoNotifications ? EVENT_LABEL_ON : EVENT_LABEL_OFF
		);
	}

	public static void settingsAbout() {
		tracker().trackEvent(
				EVENT_CATEGORY_SETTINGS,
				EVENT_CODE_ABOUT
		);
	}

	public static void settingsDeleteAllDownloads() {
		// Filed under the "Delete" category with the long-press deletes, not under Settings.
		tracker().trackEvent(
				EVENT_CATEGORY_DELETE,
				EVENT_CODE_DELETE_ALL_DOWNLOADS
		);
	}

	// endregion

	// region Events - Your Music

	// EVENT_CATEGORY_YOUR_MUSIC

	public static void longPressDeleteArtist(int numberOfFiles) {
		// Same 0/1 multi-item rule as the other long-press events.
		tracker().trackEvent(
				EVENT_CATEGORY_DELETE,
				EVENT_CODE_LONG_PRESS_DELETE,
				EVENT_LABEL_ARTIST,
				numberOfFiles > 1 ? 1l : 0l
		);

	}

	public static void longPressDeleteAlbum(int numberOfFiles) {
		tracker().trackEvent(
				EVENT_CATEGORY_DELETE,
				EVENT_CODE_LONG_PRESS_DELETE,
				EVENT_LABEL_ALBUM,
				numberOfFiles > 1 ? 1l : 0l
		);
	}

	public static void longPressDeleteTrack(int numberOfFiles) {
		tracker().trackEvent(
				EVENT_CATEGORY_DELETE,
				EVENT_CODE_LONG_PRESS_DELETE,
				EVENT_LABEL_TRACK,
				numberOfFiles > 1 ? 1l : 0l
		);
	}

	public static void longPressDeletePlaylist() {
		tracker().trackEvent(
				EVENT_CATEGORY_DELETE,
				EVENT_CODE_LONG_PRESS_DELETE,
				EVENT_LABEL_PLAYLIST
		);
	}

	public static void longPressRow(String type, String action, int count) {
		String label = null;
		try {
			// JSON label with type, action and count keys, so the actual count is kept here,
			// unlike the 0/1 long-press values. A failure is logged and leaves the label null.
			label = mapper().writeValueAsString(new LongPressRowLabel(type, action, count));
		} catch (Exception e) {
			JSALogUtil.logException("error formatting push notification label", e);
		}
		tracker().trackEvent(
				EVENT_CATEGORY_YOUR_MUSIC_OTHER,
				EVENT_CODE_LONG_PRESS_ROW,
				label
		);
	}

	public static void newPlaylist() {
		// Uses the singular "Playlist" category; the rename, reorder, remove and view events below
		// use the separate "Playlists" category.
		tracker().trackEvent(
				EVENT_CATEGORY_PLAYLIST,
				EVENT_CODE_NEW_PLAYLIST
		);
	}

	public static void removeTrackFromPlaylist(int numberOfTracks) {
		// The empty label is passed only so the four-argument form can carry the value, which
		// follows the 0/1 rule.
		tracker().trackEvent(
				EVENT_CATEGORY_PLAYLISTS,
				EVENT_CODE_REMOVE_TRACK_FROM_PLAYLIST,
				"",
				numberOfTracks > 1 ? 1l : 0l);
	}

	public static void reorderPlaylistTracks() {
		tracker().trackEvent(
				EVENT_CATEGORY_PLAYLISTS,
				EVENT_CODE_REORDER_PLAYLIST_TRACKS
		);
	}

	/** A playlist opened from its long-press menu. */
	public static void trackPlaylistView() {
		// Literal action string, with no label.
		tracker().trackEvent(
				EVENT_CATEGORY_PLAYLISTS,
				"View playlist long press menu"
		);
	}

	public static void renamePlaylistLongPressMenu() {
		// Both rename methods share the "Rename" action; the label says where the rename started.
		tracker().trackEvent(
				EVENT_CATEGORY_PLAYLISTS,
				EVENT_CODE_RENAME_PLAYLIST,
				EVENT_LABEL_LONG_PRESS_MENU
		);
	}

	public static void renamePlaylistTracksScreen() {
		tracker().trackEvent(
				EVENT_CATEGORY_PLAYLISTS,
				EVENT_CODE_RENAME_PLAYLIST,
				EVENT_LABEL_PLAYLIST_TRACKS_SCREEN
		);
	}

	public static void sortByAZ() {
		// Both sort events share the "Sort by" action in the "Your Music menu" category and differ
		// by label.
		tracker().trackEvent(
				EVENT_CATEGORY_YOUR_MUSIC_MENU,
				EVENT_CODE_SORT_BY,
				EVENT_LABEL_A_Z
		);
	}

	public static void sortByRecentlyPurchased() {
		tracker().trackEvent(
				EVENT_CATEGORY_YOUR_MUSIC_MENU,
				EVENT_CODE_SORT_BY,
				EVENT_LABEL_RECENTLY_PURCHASED
		);
	}

	public static void yourMusicPullToRefresh() {
		// "Pull to refresh" is also the action of pullToRefreshPlaylist; only the category tells
		// the two apart.
		tracker().trackEvent(
				EVENT_CATEGORY_YOUR_MUSIC_REFRESH,
				EVENT_CODE_PULL_TO_REFRESH
		);
	}

	public static void yourMusicMenuRefresh() {
		tracker().trackEvent(
				EVENT_CATEGORY_YOUR_MUSIC_REFRESH,
				EVENT_CODE_MENU_REFRESH
		);
	}

	public static void offlineMusicOnly(boolean offlineMusicOnly) {
		tracker().trackEvent(
				EVENT_CATEGORY_YOUR_MUSIC_MENU,
				EVENT_CODE_OFFLINE_MUSIC_ONLY,
				offlineMusicOnly ? EVENT_LABEL_ON : EVENT_LABEL_OFF
		);
	}

	public static void nonBraraTraMusic(boolean nonBraraTraMusic) {
		tracker().trackEvent(
				EVENT_CATEGORY_YOUR_MUSIC_MENU,
				EVENT_CODE_NON_BRARATRA_MUSIC,
				nonBraraTraMusic ? EVENT_LABEL_ON : EVENT_LABEL_OFF
		);
	}

	public static void playThroughGear2() {
		// Filed under EVENT_CATEGORY_GEAR_2 together with the connect and send-playlist events.
		tracker().trackEvent(
				EVENT_CATEGORY_GEAR_2,
				EVENT_CODE_PLAY_THROUGH_GEAR_2
		);
	}

	// endregion

	// region Events - Drawer items

	// EVENT_CATEGORY_NAVIGATION_DRAWER_STORE

	public static void drawerCharts() {
		// Store drawer events. EVENT_CODE_DRAWER_SETTINGS is also used by drawerSettingsYourMusic
		// under the other drawer category.
		tracker().trackEvent(
				EVENT_CATEGORY_NAVIGATION_DRAWER_STORE,
				EVENT_CODE_DRAWER_CHARTS
		);
	}

	public static void drawerGenres() {
		tracker().trackEvent(
				EVENT_CATEGORY_NAVIGATION_DRAWER_STORE,
				EVENT_CODE_DRAWER_GENRES
		);
	}

	public static void drawerWishlist() {
		tracker().trackEvent(
				EVENT_CATEGORY_NAVIGATION_DRAWER_STORE,
				EVENT_CODE_DRAWER_YOUR_WISHLIST
		);
	}

	public static void drawerYourMusic() {
		tracker().trackEvent(
				EVENT_CATEGORY_NAVIGATION_DRAWER_STORE,
				EVENT_CODE_DRAWER_YOUR_MUSIC
		);
	}

	public static void drawerSettings() {
		tracker().trackEvent(
				EVENT_CATEGORY_NAVIGATION_DRAWER_STORE,
				EVENT_CODE_DRAWER_SETTINGS
		);
	}

	// EVENT_CATEGORY_NAVIGATION_DRAWER_YOUR_MUSIC

	public static void drawerStore() {
		// Your-music drawer events, told apart from the store drawer by category.
		tracker().trackEvent(
				EVENT_CATEGORY_NAVIGATION_DRAWER_YOUR_MUSIC,
				EVENT_CODE_DRAWER_STORE
		);
	}

	public static void drawerDownloads() {
		tracker().trackEvent(
				EVENT_CATEGORY_NAVIGATION_DRAWER_YOUR_MUSIC,
				EVENT_CODE_DRAWER_DOWNLOADS
		);
	}

	public static void drawerWishlistYourMusic() {
		tracker().trackEvent(
				EVENT_CATEGORY_NAVIGATION_DRAWER_YOUR_MUSIC,
				EVENT_CODE_DRAWER_YOUR_WISHLIST_YOUR_MUSIC
		);
	}

	public static void drawerSettingsYourMusic() {
		tracker().trackEvent(
				EVENT_CATEGORY_NAVIGATION_DRAWER_YOUR_MUSIC,
				EVENT_CODE_DRAWER_SETTINGS
		);
	}

	// endregion

	// region Events - Other menu actions

	// EVENT_CATEGORY_OTHER_MENU_ACTIONS

	public static void shopForArtist() {
		tracker().trackEvent(
				EVENT_CATEGORY_OTHER_MENU_ACTIONS,
				EVENT_CODE_SHOP_FOR_ARTIST
		);
	}

	public static void share() {
		tracker().trackEvent(
				EVENT_CATEGORY_OTHER_MENU_ACTIONS,
				EVENT_CODE_SHARE
		);
	}

	// endregion

	// region Events - Buy

	// EVENT_CATEGORY_BUY

	public static void buyTrackPressedWithDetail(String label) {
		// The WithDetail variants add a caller-chosen label to the same action as their plain
		// forms.
		tracker().trackEvent(
				EVENT_CATEGORY_BUY,
				EVENT_CODE_BUY_TRACK_PRESSED,
				label
		);
	}

	public static void buyTrackPressed() {
		tracker().trackEvent(
				EVENT_CATEGORY_BUY,
				EVENT_CODE_BUY_TRACK_PRESSED
		);
	}

	public static void buyAlbumPressedWithDetail(String label) {
		tracker().trackEvent(
				EVENT_CATEGORY_BUY,
				EVENT_CODE_BUY_ALBUM_PRESSED,
				label
		);
	}

	public static void buyAlbumPressed() {
		tracker().trackEvent(
				EVENT_CATEGORY_BUY,
				EVENT_CODE_BUY_ALBUM_PRESSED
		);
	}

	public static void addCreditCard(boolean isSuccessful) {
		// "Successful" or "Failed", the same public labels as signOut.
		tracker().trackEvent(
				EVENT_CATEGORY_BUY,
				EVENT_CODE_ADD_CREDIT_CARD,
				isSuccessful ? EVENT_LABEL_SUCCESSFUL : EVENT_LABEL_FAILED
		);
	}

	public static void buyPackageTypeSelected(Long id, String name) {
		// String.valueOf on a Long gives "null" for a null id instead of throwing; id 5 with name
		// "HD" gives "5: HD".
		tracker().trackEvent(
				EVENT_CATEGORY_BUY,
				EVENT_CODE_BUY_PACKAGE_TYPE_SELECTED,
				String.valueOf(id) + ": " + name
		);
	}

	public static void purchaseServerResponseTime(long timeTaken, boolean isWifiConnected) {
		String label = null;
		try {
			// Only the connection flag goes into the JSON label; timeTaken is the timed value.
			label = mapper().writeValueAsString(new PurchaseServerResponseTimeLabel(isWifiConnected));
		} catch (Exception e) {
			JSALogUtil.logException("error formatting push notification label", e);
		}
		// The timing goes out even if the label is null. LoggedGoogleAnalyticsTracker rejects a
		// negative timeTaken with IllegalArgumentException.
		tracker().trackTiming(
				EVENT_CATEGORY_BUY,
				timeTaken,
				EVENT_CODE_PURCHASE_SERVER_RESPONSE_TIME,
				label
		);
	}

	// endregion

	// region Events - Playback

	public static void downloadedTrackLoadTime(long loadTimeTaken, SDIPlayableItem playableItem, long formatId) {
		String label = null;
		try {
			// The label is JSON of track id, title and format id. The item's getters run inside
			// the try, so a null item only leaves the label null, and the timing is still sent.
			label = mapper().writeValueAsString(new PlaybackDownloadTrackLoadTimeLabel(playableItem.getTrackId(), playableItem.getTrackTitle(), formatId));
		} catch (Exception e) {
			JSALogUtil.logException("error formatting push notification label", e);
		}
		tracker().trackTiming(
				EVENT_CATEGORY_PLAYBACK,
				loadTimeTaken,
				EVENT_CODE_DOWNLOADED_TRACK_LOAD_TIME,
				label
		);
	}

	public static void streamTrackLoadTime(long loadTimeTaken, SDIPlayableItem playableItem, boolean isWifiConnected, long formatId) {
		String label = null;
		try {
			// Same as downloadedTrackLoadTime, with an added is_wifi_connected key and a different
			// code.
			label = mapper().writeValueAsString(new PlaybackStreamTrackLoadTimeLabel(playableItem.getTrackId(), playableItem.getTrackTitle(), isWifiConnected, formatId));
		} catch (Exception e) {
			JSALogUtil.logException("error formatting push notification label", e);
		}
		tracker().trackTiming(
				EVENT_CATEGORY_PLAYBACK,
				loadTimeTaken,
				EVENT_CODE_STREAM_TRACK_LOAD_TIME,
				label
		);
	}

	// endregion

	// region Events - Shop release

	// EVENT_CATEGORY_SHOP_RELEASE

	public static void albumReviewExpand(boolean didExpand) {
		// Only an expand is sent; a collapse records nothing.
		if (didExpand) {
			tracker().trackEvent(
					EVENT_CATEGORY_SHOP_RELEASE,
					EVENT_CODE_ALBUM_REVIEW_EXPAND
			);
		}
	}

	public static void youMightAlsoLike(boolean isError, boolean isSuccess) {
		// isError is checked first, so (true, true) reports "Error", (false, true) reports
		// "Content returned" and (false, false) reports "No content returned".
		if (isError) {
			tracker().trackEvent(
					EVENT_CATEGORY_SHOP_RELEASE,
					EVENT_CODE_YOU_MIGHT_ALSO_LIKE,
					EVENT_LABEL_ERROR);
		} else if (isSuccess) {
			tracker().trackEvent(
					EVENT_CATEGORY_SHOP_RELEASE,
					EVENT_CODE_YOU_MIGHT_ALSO_LIKE,
					EVENT_LABEL_CONTENT_RETURNED);
		} else {
			tracker().trackEvent(
					EVENT_CATEGORY_SHOP_RELEASE,
					EVENT_CODE_YOU_MIGHT_ALSO_LIKE,
					EVENT_LABEL_NO_CONTENT_RETURNED);
		}
	}

	public static void shopReleaseLoadTime(long loadTime, SDIPurchasableRelease release, boolean isWifiConnected) {
		String label = null;
		try {
			// The release id and title are read inside the try, so a null release gives a null
			// label rather than an exception.
			label = mapper().writeValueAsString(new ShopReleaseLoadTimeLabel(
					release.getReleaseId(),
					release.getReleaseTitle(),
					isWifiConnected));
		} catch (Exception e) {
			JSALogUtil.logException("error formatting push notification label", e);
		}
		tracker().trackTiming(
				EVENT_CATEGORY_SHOP_RELEASE,
				loadTime,
				EVENT_CODE_SHOP_RELEASE_LOAD_TIME,
				label);
	}

	// endregion

	// region Events - Shop Artist

	// EVENT_CATEGORY_SHOP_ARTIST

	public static void shopArtistLoadTime(long loadTime, SDIArtist artist, boolean isWifiConnected) {
		String label = null;
		try {
			// As in shopReleaseLoadTime, a null artist is caught and leaves the label null.
			label = mapper().writeValueAsString(new ShopArtistLoadTimeLabel(
					artist.getId(),
					artist.getName(),
					isWifiConnected));
		} catch (Exception e) {
			JSALogUtil.logException("error formatting push notification label", e);
		}
		tracker().trackTiming(
				EVENT_CATEGORY_SHOP_ARTIST,
				loadTime,
				EVENT_CODE_SHOP_ARTIST_LOAD_TIME,
				label);
	}

	public static void similarArtistSelected(String from, String to) {
		String label = null;
		try {
			// JSON with from and to keys; null names pass through as JSON nulls.
			label = mapper().writeValueAsString(new SimilarArtistLabel(
					from,
					to
			));
		} catch (Exception e) {
			JSALogUtil.logException("error formatting push notification label", e);
		}
		tracker().trackEvent(
				EVENT_CATEGORY_SHOP_ARTIST,
				EVENT_CODE_SHOP_ARTIST_SIMILAR_ARTIST_SELECTED,
				label
		);
	}

	// endregion

	// region Events - Shop Search by text

	// EVENT_CATEGORY_SHOP_SEARCH_BY_TEXT

	public static void shopSearchTextLoadTime(long loadTime, String query, boolean isWifiConnected) {
		String label = null;
		try {
			// JSON of the query and the Wi-Fi flag, sent with the load time under the text-search
			// category.
			label = mapper().writeValueAsString(new ShopSearchTextLoadTimeLabel(
					query,
					isWifiConnected));
		} catch (Exception e) {
			JSALogUtil.logException("error formatting push notification label", e);
		}
		tracker().trackTiming(
				EVENT_CATEGORY_SHOP_SEARCH_BY_TEXT,
				loadTime,
				EVENT_CODE_SHOP_SEARCH_BY_TEXT_LOAD_TIME,
				label);
	}

	// endregion

	// region Events - Play queue

	// EVENT_CATEGORY_PLAY_QUEUE

	public static void playQueueAdd(long loadTime, int numberOfItems) {
		// The item count travels as the timing's label text, so 12 items give "12"; loadTime is
		// the timed value.
		tracker().trackTiming(
				EVENT_CATEGORY_PLAY_QUEUE,
				loadTime,
				EVENT_CODE_PLAY_QUEUE_ADDED,
				Integer.toString(numberOfItems)
		);
	}

	// endregion

	// region Events - AppRadio

	// EVENT_CATEGORY_APP_RADIO

	/**
	 * Tracks when the app is connected or disconnected from AppRadio.
	 *
	 * @param isConnected true if the app has connected to AppRadio, otherwise false
	 */
	public static void appRadioConnected(boolean isConnected) {
		// Connect and disconnect are separate actions, not labels; these action strings are the
		// same as the constants' own names.
		String eventCode = isConnected ? EVENT_CODE_APPRADIO_CONNECTED : EVENT_CODE_APPRADIO_DISCONNECTED;
		tracker().trackEvent(
				EVENT_CATEGORY_APP_RADIO,
				eventCode
		);
	}

	public static void appRadioAdvancedMode(boolean isAdvancedMode) {
		String eventCode = isAdvancedMode ? EVENT_CODE_APPRADIO_ADVANCED_MODE_ENABLED : EVENT_CODE_APPRADIO_ADVANCED_MODE_DISABLED;
		tracker().trackEvent(
				EVENT_CATEGORY_APP_RADIO,
				eventCode
		);
	}

	// endregion

	// region events - Gear2

	// EVENT_CATEGORY_GEAR2

	public static void gear2Connect(String label) {
		tracker().trackEvent(
				EVENT_CATEGORY_GEAR_2,
				EVENT_CODE_GEAR2_CONNECT,
				label
		);
	}

	public static void gear2SendPlaylistFailed(String label) {
		tracker().trackEvent(
				EVENT_CATEGORY_GEAR_2,
				EVENT_CODE_GEAR2_SEND_PLAYLIST_FAILED,
				label);
	}

	public static void sendPlaylistSuccessful() {
		tracker().trackEvent(EVENT_CATEGORY_GEAR_2,
				EVENT_CODE_GEAR2_SEND_PLAYLIST_SUCCESSFUL);
	}

	public static void sendPlaylistFailedUnknown() {
		// A failure with no known cause is the same action with a null label.
		gear2SendPlaylistFailed(null);
	}

	// endregion

	// region events - Android auto

	// EVENT_CATEGORY_EXTERNAL_DEVICES

	public static void androidAutoConnect() {
		tracker().trackEvent(
				EVENT_CATEGORY_EXTERNAL_DEVICES,
				EVENT_CODE_ANDROID_AUTO_CONNECT
		);
	}

	public static void androidAutoPlayTrack() {
		tracker().trackEvent(
				EVENT_CATEGORY_EXTERNAL_DEVICES,
				EVENT_CODE_ANDROID_AUTO_PLAY_TRACK
		);
	}

	// endregion

	// region events - Playlists

	// EVENT_CATEGORY_PLAYLIST

	public static void addArtistToPlaylistItem(int numberOfPlays) {
		tracker().trackEvent(
				EVENT_CATEGORY_PLAYLIST,
				EVENT_CODE_ADD_ITEM_TO_PLAYLIST,
				EVENT_LABEL_ARTIST
		);
	}

	public static void pullToRefreshPlaylist() {
		// Same "Pull to refresh" action as yourMusicPullToRefresh, under the "Playlist" category.
		tracker().trackEvent(
				EVENT_CATEGORY_PLAYLIST,
				EVENT_CODE_PULL_TO_REFRESH
		);
	}

	// endregion

	// region events - Feedback

	// EVENT_CATEGORY_FEEDBACK

	public static void feedbackBannerPressed() {
		tracker().trackEvent(
				EVENT_CATEGORY_FEEDBACK,
				EVENT_CODE_FEEDBACK_BANNER_PRESSED
		);
	}

	// endregion

	// region label classes

	private static class DownloadTrackLabel {
		@JsonProperty("is_wifi_connected")
		public final boolean isWifiConnected;
		@JsonProperty("format_id")
		public final long formatId;

		private DownloadTrackLabel(boolean isWifiConnected, long formatId) {
			this.isWifiConnected = isWifiConnected;
			this.formatId = formatId;
		}
	}

	private static class LongPressRowLabel {
		/**
		 * count holds the real number of rows, not the 0/1 flag the long-press events send.
		 */
		@JsonProperty("type")
		public final String type;
		@JsonProperty("action")
		public final String action;
		@JsonProperty("count")
		public final int count;

		private LongPressRowLabel(String type, String action, int count) {
			this.type = type;
			this.action = action;
			this.count = count;
		}
	}

	private static class ShopArtistLoadTimeLabel {
		/**
		 * These fields feed shopArtistLoadTime; the id is a long, written as a JSON number.
		 */
		@JsonProperty("artist_id")
		public final long artistId;
		@JsonProperty("artist_name")
		public final String artistName;
		@JsonProperty("is_wifi_connected")
		public final boolean isWifiConnected;

		private ShopArtistLoadTimeLabel(long artistId, String artistName, boolean isWifiConnected) {
			this.artistId = artistId;
			this.artistName = artistName;
			this.isWifiConnected = isWifiConnected;
		}
	}

	private static class SimilarArtistLabel {
		@JsonProperty("from")
		public final String from;
		@JsonProperty("to")
		public final String to;

		private SimilarArtistLabel(String from, String to) {
			this.from = from;
			this.to = to;
		}
	}

	private static class PurchaseServerResponseTimeLabel {
		@JsonProperty("is_wifi_connected")
		public final boolean isWifiConnected;

		private PurchaseServerResponseTimeLabel(boolean isWifiConnected) {
			this.isWifiConnected = isWifiConnected;
		}
	}

	private static class PlaybackDownloadTrackLoadTimeLabel {
		@JsonProperty("track_id")
		public final long trackId;
		@JsonProperty("track_title")
		public final String trackTitle;
		@JsonProperty("format_id")
		public final long formatId;

		private PlaybackDownloadTrackLoadTimeLabel(long trackId, String trackTitle, long formatId) {
			this.trackId = trackId;
			this.trackTitle = trackTitle;
			this.formatId = formatId;
		}
	}

	private static class PlaybackStreamTrackLoadTimeLabel {
		@JsonProperty("track_id")
		public final long trackId;
		@JsonProperty("track_title")
		public final String trackTitle;
		@JsonProperty("is_wifi_connected")
		public final boolean isWifiConnected;
		@JsonProperty("format_id")
		public final long formatId;

		private PlaybackStreamTrackLoadTimeLabel(long trackId, String trackTitle, boolean isWifiConnected, long formatId) {
			this.trackId = trackId;
			this.trackTitle = trackTitle;
			this.isWifiConnected = isWifiConnected;
			this.formatId = formatId;
		}
	}

	private static class ShopReleaseLoadTimeLabel {
		@JsonProperty("release_id")
		public final long releaseId;
		@JsonProperty("release_title")
		public final String releaseTitle;
		@JsonProperty("is_wifi_connected")
		public final boolean isWifiConnected;

		private ShopReleaseLoadTimeLabel(long releaseId, String releaseTitle, boolean isWifiConnected) {
			this.releaseId = releaseId;
			this.releaseTitle = releaseTitle;
			this.isWifiConnected = isWifiConnected;
		}
	}

	public static class PushNotificationLabel {
		@JsonProperty("type")
		public final String type;
		@JsonProperty("country_code")
		public final String countryCode;
		@JsonProperty("target")
		public final String target;
		@JsonProperty("message_title")
		public final String messageTitle;
		@JsonProperty("message_text")
		public final String messageText;
		@JsonProperty("date")
		public final String date;

		public PushNotificationLabel(String type, String countryCode, String target, String messageTitle, String messageText, Calendar date) {
			this.type = type;
			this.countryCode = countryCode;
			this.target = target;
			this.messageTitle = messageTitle;
			this.messageText = messageText;
			// The day is formatted as year.month.day in GMT, so the same instant gives the same
			// day text whatever the device's time zone.
			this.date = JSATimeUtil.formatCalendar(date, "yyyy.MM.dd", TimeZone.getTimeZone("GMT"));
		}

		private String format() {
			// The parts go to joinArray in the order date, type, "title:text", country code,
			// target, with " - " as separator. A null title or text shows as "null" inside the
			// middle part.
			return JSAArrayUtil.joinArray(
					new String[]{
							date,
							type,
							messageTitle + ":" + messageText,
							countryCode,
							target
					},
					" - "
			);
		}
 	}

	private static class ShopSearchTextLoadTimeLabel {
		@JsonProperty("query")
		public final String query;
		@JsonProperty("is_wifi_connected")
		public final boolean isWifiConnected;

		private ShopSearchTextLoadTimeLabel(String query, boolean isWifiConnected) {
			this.query = query;
			this.isWifiConnected = isWifiConnected;
		}
	}

	private static class PlayStreamTrackLabel {
		@JsonProperty("is_wifi_connected")
		public final boolean isWifiConnected;
		@JsonProperty("format_id")
		public final long formatId;
		/**
		 * The key is "cached" although the caller's argument is isInCache.
		 */
		@JsonProperty("cached")
		public final boolean cached;

		private PlayStreamTrackLabel(boolean isWifiConnected, long formatId, boolean cached) {
			this.isWifiConnected = isWifiConnected;
			this.formatId = formatId;
			this.cached = cached;
		}
	}

	// endregion

	// region timing labels

	// EVENT_CATEGORY_PURCHASE

	private static final String EVENT_CODE_PURCHASE_SERVER_RESPONSE_TIME = "Purchase server response time";

	// EVENT_CATEGORY_PLAYBACK

	private static final String EVENT_CODE_DOWNLOADED_TRACK_LOAD_TIME = "Downloaded track load time";

	/**
	 * Track load timings in the Playback category differ only by this code. The three shop codes
	 * below all read "Load time" and are told apart only by category.
	 */
	private static final String EVENT_CODE_STREAM_TRACK_LOAD_TIME = "Stream track load time";

	// EVENT_CATEGORY_SHOP_RELEASE

	private static final String EVENT_CODE_SHOP_RELEASE_LOAD_TIME = "Load time";

	// EVENT_CATEGORY_SHOP_ARTIST

	private static final String EVENT_CODE_SHOP_ARTIST_LOAD_TIME = "Load time";

	// EVENT_CATEGORY_PLAY_QUEUE

	/**
	 * The length of time it took to add one or more tracks to the play queue.
	 */
	private static final String EVENT_CODE_PLAY_QUEUE_ADDED = "Add tracks";

	// EVENT_CATEGORY_SHOP_SEARCH_BY_TEXT

	private static final String EVENT_CODE_SHOP_SEARCH_BY_TEXT_LOAD_TIME = "Load time";

	// endregion

	// region event categories

	public static final String EVENT_CATEGORY_APP_RADIO = "AppRadio";

	/**
	 * PURCHASE and BUY hold the same string "Buy", so events from both sections land in one
	 * category and differ only by action.
	 */
	private static final String EVENT_CATEGORY_PURCHASE = "Buy";

	private static final String EVENT_CATEGORY_BUY = "Buy";

	private static final String EVENT_CATEGORY_PLAYBACK = "Playback";

	private static final String EVENT_CATEGORY_SHOP_RELEASE = "Shop release";

	private static final String EVENT_CATEGORY_SHOP_ARTIST = "Shop Artist";

	private static final String EVENT_CATEGORY_SHOP_SEARCH_BY_TEXT = "Shop search by text";

	private static final String EVENT_CATEGORY_ADD_TO = "Add to";

	private static final String EVENT_CATEGORY_LAUNCHER_ICONS = "Launcher icons";

	private static final String EVENT_CATEGORY_SEARCH = "Search";

	private static final String EVENT_CATEGORY_PLAY = "Play";

	private static final String EVENT_CATEGORY_PLAY_QUEUE = "Play queue";

	private static final String EVENT_CATEGORY_OTHER_MENU_ACTIONS = "Other menu actions";

	private static final String EVENT_CATEGORY_PREVIEW = "Preview";

	private static final String EVENT_CATEGORY_YOUR_MUSIC_OTHER = "Your Music other";

	private static final String EVENT_CATEGORY_DELETE = "Delete";

	/**
	 * "Playlist" and "Playlists" are two distinct categories; see newPlaylist for which events use
	 * which.
	 */
	private static final String EVENT_CATEGORY_PLAYLIST = "Playlist";

	private static final String EVENT_CATEGORY_PLAYLISTS = "Playlists";

	private static final String EVENT_CATEGORY_DOWNLOAD = "Download";

	private static final String EVENT_CATEGORY_YOUR_MUSIC_REFRESH = "Your Music refresh";

	private static final String EVENT_CATEGORY_YOUR_MUSIC_MENU = "Your Music menu";

	private static final String EVENT_CATEGORY_GEAR_2 = "Gear2";

	private static final String EVENT_CATEGORY_SETTINGS = "Settings";

	private static final String EVENT_CATEGORY_NAVIGATION_DRAWER_STORE = "Navigation Drawer - Store";

	private static final String EVENT_CATEGORY_NAVIGATION_DRAWER_YOUR_MUSIC = "Navigation Drawer - Your Music";

	private static final String EVENT_CATEGORY_WISH_LIST = "Wish list";

	private static final String EVENT_CATEGORY_SIGN_OUT = "Sign out";

	private static final String EVENT_CATEGORY_SIGN_IN = "Sign in";

	private static final String EVENT_CATEGORY_FEATURED = "Featured";

	private static final String EVENT_CATEGORY_HOME_SCREEN_WIDGET = "Home screen widget";

	private static final String EVENT_CATEGORY_SIGN_UP = "Sign up";

	private static final String EVENT_CATEGORY_PLAYER_FULL_SCREEN = "Player full screen";

	private static final String EVENT_CATEGORY_PACKAGE = "Package";

	private static final String EVENT_CATEGORY_CHARTS = "Charts";

	private static final String EVENT_CATEGORY_PUSH_NOTIFICATIONS = "Push Notifications";

	private static final String EVENT_CATEGORY_EXTERNAL_DEVICES = "External devices";

	private static final String EVENT_CATEGORY_FEEDBACK = "Feedback";

	// endregion

	// region event labels

	// EVENT_CATEGORY_APP_RADIO

	public static final String EVENT_CODE_APPRADIO_CONNECTED = "EVENT_CODE_APPRADIO_CONNECTED";

	/**
	 * These public action codes have values equal to their own names.
	 */
	public static final String EVENT_CODE_APPRADIO_DISCONNECTED = "EVENT_CODE_APPRADIO_DISCONNECTED";

	public static final String EVENT_CODE_APPRADIO_ADVANCED_MODE_ENABLED = "EVENT_CODE_APPRADIO_ADVANCED_MODE_ENABLED";

	public static final String EVENT_CODE_APPRADIO_ADVANCED_MODE_DISABLED = "EVENT_CODE_APPRADIO_ADVANCED_MODE_DISABLED";

	// EVENT_CATEGORY_PURCHASE

	private static final String EVENT_CODE_PURCHASE_SUCCESS = "Purchase success";

	private static final String EVENT_CODE_PURCHASE_ERROR = "Purchase failed";

	private static final String EVENT_CODE_PURCHASE_FORMAT_TYPE = "Purchase success: Format type";

	private static final String EVENT_LABEL_PAYPAL = "PayPal";

	private static final String EVENT_LABEL_CREDIT_CARD = "Credit card";

	private static final String EVENT_LABEL_VOUCHER = "Voucher";

	private static final String EVENT_LABEL_PAYMENT_NOT_REQUIRED = "Payment method not required";

	private static final String EVENT_LABEL_CONTAINS_HD = "Contains HD";

	private static final String EVENT_LABEL_STANDARD_ONLY = "Standard only";

	// EVENT_CATEGORY_WISH_LIST

	private static final String EVENT_CODE_WISH_LIST_ADDED = "Added to wish list";

	private static final String EVENT_CODE_WISH_LIST_FAILED = "Failed to add to wish list";

	// EVENT_CATEGORY_PREVIEW

	private static final String EVENT_CODE_PREVIEW_ALL = "Preview all";

	private static final String EVENT_CODE_PREVIEW_NEXT = "Preview next";

	private static final String EVENT_CODE_PREVIEW_ONE = "Preview one";

	private static final String EVENT_CODE_PREVIEW_ERROR = "Error";

	// EVENT_CATEGORY_PACKAGE

	private static final String EVENT_CODE_PACKAGE_SELECTED = "Package selected";

	private static final String EVENT_LABEL_HD = "HD";

	private static final String EVENT_LABEL_STANDARD = "Standard";

	// EVENT_CATEGORY_ADD_TO

	private static final String EVENT_CODE_MENU_ADD_TO = "Menu Add to";

	/**
	 * "Track", "Album" and "Artist" serve as actions in the add-to category; EVENT_LABEL_TRACK,
	 * EVENT_LABEL_ALBUM and EVENT_LABEL_ARTIST hold the same text as labels elsewhere.
	 */
	private static final String EVENT_CODE_ADD_TO_TRACK = "Track";

	private static final String EVENT_CODE_LONG_PRESS_ADD_TO = "Long press Add to";

	private static final String EVENT_CODE_ADD_TO_ALBUM = "Album";

	private static final String EVENT_CODE_ADD_TO_ARTIST = "Artist";

	private static final String EVENT_LABEL_PLAY_QUEUE = "Play Queue";

	private static final String EVENT_LABEL_NEW_PLAYLIST = "New Playlist";

	private static final String EVENT_LABEL_EXISTING_PLAYLIST = "Existing Playlist";

	// EVENT_CATEGORY_PLAYLIST

	private static final String EVENT_CODE_NEW_PLAYLIST = "New playlist";

	private static final String EVENT_CODE_ADD_ITEM_TO_PLAYLIST = "Add item to playlist";

	/**
	 * This action is shared by the Your Music refresh and playlist refresh events.
	 */
	private static final String EVENT_CODE_PULL_TO_REFRESH = "Pull to refresh";

	private static final String EVENT_LABEL_ARTIST = "Artist";

	// EVENT_CATEGORY_DOWNLOAD

	private static final String EVENT_CODE_LONG_PRESS_DOWNLOAD = "Long press download";

	private static final String EVENT_CODE_DOWNLOAD_TRACK_SUCCESSFUL = "Download track successful";

	private static final String EVENT_CODE_DOWNLOAD_TRACK_FAILED = "Download track failed";

	private static final String EVENT_CODE_DOWNLOAD_FAILED = "Failed";

	private static final String EVENT_CODE_DOWNLOAD_ALL_PRESSED = "Download all button pressed";

	private static final String EVENT_CODE_DOWNLOAD_TRACK_PRESSED = "Download track button pressed";

	private static final String EVENT_CODE_DOWNLOAD_ALL_MAIN_MENU = "Your Music main menu - Download all";

	private static final String EVENT_CODE_PAUSE_DOWNLOAD = "Pause";

	private static final String EVENT_CODE_RESUME_DOWNLOAD = "Resume";

	private static final String EVENT_CODE_RETRY_DOWNLOAD = "Retry";

	private static final String EVENT_CODE_CANCEL_DOWNLOAD = "Cancel";

	private static final String EVENT_LABEL_PLAYLIST = "Playlist";

	// EVENT_CATEGORY_PLAY

	private static final String EVENT_CODE_LONG_PRESS_PLAY = "Long press Play";

	private static final String EVENT_CODE_MENU_PLAY = "Menu play";

	private static final String EVENT_CODE_MENU_SHUFFLE = "Menu shuffle";

	private static final String EVENT_CODE_PLAY_PLAY_PREVIEW_TRACK = "Play preview track";

	private static final String EVENT_CODE_PLAY_PLAY_STREAM_TRACK = "Play stream track";

	private static final String EVENT_CODE_PLAY_PLAY_DOWNLOADED_TRACK = "Play downloaded track";

	private static final String EVENT_CODE_PLAY_PLAY_NON_BRARATRA_LOCAL_TRACK = "Play non-7digital local track";

	private static final String EVENT_CODE_PLAY_PLAY_PREVIEW_TRACK_CAST = "Cast preview track";

	private static final String EVENT_CODE_PLAY_PLAY_STREAM_TRACK_CAST = "Cast stream track";

	private static final String EVENT_CODE_PLAY_PLAY_DOWNLOADED_TRACK_CAST = "Cast downloaded track";

	private static final String EVENT_CODE_PLAY_PLAY_NON_BRARATRA_LOCAL_TRACK_CAST = "Cast non-7digital local track";

	private static final String EVENT_CODE_PLAY_SHUFFLE_ALL_FAB_TRACKS = "Shuffle All FAB: Your Music Tracks";

	private static final String EVENT_CODE_PLAY_SHUFFLE_ALL_FAB_ARTIST = "Shuffle All FAB: Your Music Artist";

	private static final String EVENT_CODE_PLAY_SHUFFLE_ALL_FAB_PLAYLISTS = "Shuffle All FAB: Playlists";

	private static final String EVENT_LABEL_TRACK = "Track";

	private static final String EVENT_LABEL_ALBUM = "Album";

	// EVENT_CATEGORY_PLAYER_FULL_SCREEN

	private static final String EVENT_CODE_PLAYER_FULL_SCREEN_REPEAT_ONE_SELECTED = "Repeat one selected";

	private static final String EVENT_CODE_PLAYER_FULL_SCREEN_SHUFFLE_SELECTED = "Shuffle selected";

	private static final String EVENT_CODE_PLAYER_FULL_SCREEN_REPEAT_ALL_SELECTED = "Repeat all selected";

	private static final String EVENT_CODE_PLAYER_FULL_SCREEN_ACTION_ICON_PRESSED = "Action icon pressed";

	private static final String EVENT_CODE_PLAYER_FULL_SCREEN_PLAY_QUEUE_ICON_PRESSED = "Play queue icon pressed";

	// EVENT_CATEGORY_CHARTS

	private static final String EVENT_CODE_CHARTS_TOP_TRACKS = "Top tracks";

	private static final String EVENT_CODE_CHARTS_TOP_ALBUMS = "Top albums";

	private static final String EVENT_CODE_CHARTS_TOP_ARTISTS = "Top artists";

	/**
	 * Ends with a colon and space because the page count is appended directly.
	 */
	private static final String EVENT_LABEL_SCROLL_PAGE_COUNT = "Scroll page count: ";

	// EVENT_CATEGORY_SEARCH

	private static final String EVENT_CODE_SEARCH = "Search";

	private static final String EVENT_CODE_SEARCH_NO_RESULTS = "Search no results";

	// EVENT_CATEGORY_HOME_SCREEN_WIDGET

	private static final String EVENT_CODE_WIDGET_PLAY_PAUSE = "Play/Pause track";

	private static final String EVENT_CODE_WIDGET_NEXT_TRACK = "Next track";

	// EVENT_CATEGORY_LAUNCHER_ICONS

	private static final String EVENT_CODE_LAUNCHER_MUSIC = "7digital Music";

	private static final String EVENT_CODE_LAUNCHER_STORE = "7digital Store";

	// EVENT_CATEGORY_PUSH_NOTIFICATIONS

	private static final String EVENT_CODE_PUSH_NOTIFICATIONS_DISPLAYED = "Message displayed";

	private static final String EVENT_CODE_PUSH_NOTIFICATIONS_OPENED = "Message opened";

	private static final String EVENT_CODE_PUSH_NOTIFICATIONS_DISMISSED = "Message dismissed";

	// EVENT_CATEGORY_SHOP_RELEASE

	private static final String EVENT_CODE_YOU_MIGHT_ALSO_LIKE = "You might also like pressed";

	private static final String EVENT_CODE_ALBUM_REVIEW_EXPAND = "Album review expand";

	private static final String EVENT_LABEL_NO_CONTENT_RETURNED = "No content returned";

	private static final String EVENT_LABEL_CONTENT_RETURNED = "Content returned";

	/**
	 * "Error" is also the text of EVENT_CODE_PREVIEW_ERROR, which is used as an action rather than
	 * a label.
	 */
	private static final String EVENT_LABEL_ERROR = "Error";

	// EVENT_CATEGORY_SHOP_ARTIST

	private static final String EVENT_CODE_SHOP_ARTIST_SIMILAR_ARTIST_SELECTED = "Similar artist selected";

	// EVENT_CATEGORY_BUY

	private static final String EVENT_CODE_BUY_ALBUM_PRESSED = "Buy album button pressed";

	private static final String EVENT_CODE_BUY_TRACK_PRESSED = "Buy track button pressed";

	private static final String EVENT_CODE_BUY_PACKAGE_TYPE_SELECTED = "Buy: Package type selected";

	private static final String EVENT_CODE_ADD_CREDIT_CARD = "Add credit card";

	// EVENT_CATEGORY_OTHER_MENU_ACTIONS

	private static final String EVENT_CODE_SHOP_FOR_ARTIST = "Shop for artist";

	private static final String EVENT_CODE_SHARE = "Share";

	// EVENT_CATEGORY_NAVIGATION_DRAWER_YOUR_MUSIC

	private static final String EVENT_CODE_DRAWER_SETTINGS = "Settings";

	/**
	 * "Your Wishlist" appears in two constants, one for each drawer category.
	 */
	private static final String EVENT_CODE_DRAWER_YOUR_WISHLIST_YOUR_MUSIC = "Your Wishlist";

	private static final String EVENT_CODE_DRAWER_DOWNLOADS = "Downloads";

	private static final String EVENT_CODE_DRAWER_STORE = "Store";

	// EVENT_CATEGORY_NAVIGATION_DRAWER_STORE

	private static final String EVENT_CODE_DRAWER_YOUR_MUSIC = "Your Music";

	private static final String EVENT_CODE_DRAWER_YOUR_WISHLIST = "Your Wishlist";

	private static final String EVENT_CODE_DRAWER_GENRES = "Genres";

	private static final String EVENT_CODE_DRAWER_CHARTS = "Charts";

	// EVENT_CATEGORY_SETTINGS

	private static final String EVENT_CODE_COUNTRY_SELECTED = "Country selected";

	private static final String EVENT_CODE_STREAM_VIA_WIFI_ONLY = "Stream via Wi-Fi only";

	private static final String EVENT_CODE_DOWNLOAD_FLAC_IF_AVAILABLE = "Download FLAC if available";

	private static final String EVENT_CODE_PREFERRED_DOWNLOAD_FORMAT = "Preferred download format";

	private static final String EVENT_CODE_DOWNLOAD_QUALITY_MOBILE = "Download quality over mobile internet";

	private static final String EVENT_CODE_AUTO_UPGRADE_WIFI = "Auto upgrade to high quality over Wi-Fi";

	private static final String EVENT_CODE_DOWNLOAD_OVER_WIFI = "Download over Wi-Fi only";

	private static final String EVENT_CODE_MUSIC_SORT_ORDER = "Music sort order";

	private static final String EVENT_CODE_GAPLESS_PLAYBACK = "Gapless playback";

	private static final String EVENT_CODE_CACHE_STREAMED_MUSIC = "Cache streamed music";

	private static final String EVENT_CODE_STORAGE_LOCATION = "Storage location";

	private static final String EVENT_CODE_VIEW_STORAGE_LOCATIONS = "View storage locations";

	private static final String EVENT_CODE_SCAN_LOCAL_MUSIC = "Scan local music";

	private static final String EVENT_CODE_SYNC_ALL_MUSIC = "Sync all 7digital music";

	private static final String EVENT_CODE_CLEAR_STREAM_CACHE = "Clear stream cache";

	private static final String EVENT_CODE_LOCK_SCREEN_WIDGET = "Use lock screen widget";

	private static final String EVENT_CODE_HELP = "Help";

	private static final String EVENT_CODE_CLEAR_SHOP_CACHE = "Clear shop cache";

	private static final String EVENT_CODE_PROMO_NOTIFICATIONS = "Notifications - receive promo notifications";

	private static final String EVENT_CODE_ABOUT = "About";

	private static final String EVENT_CODE_LAST_FM_SCROBBLING = "Last.fm scrobbling";

	private static final String EVENT_LABEL_CUSTOM = "Custom";

	private static final String EVENT_LABEL_INTERNAL = "Internal";

	private static final String EVENT_LABEL_EXTERNAL = "External";

	/**
	 * Public so callers outside the class can build matching On/Off labels.
	 */
	public static final String EVENT_LABEL_ON = "On";

	public static final String EVENT_LABEL_OFF = "Off";

	/**
	 * Low and High are the labels of downloadQualityMobile.
	 */
	public static final String LABEL_LOW = "Low";

	public static final String LABEL_HIGH = "High";

	// EVENT_CATEGORY_DELETE

	private static final String EVENT_CODE_LONG_PRESS_DELETE = "Long press delete";

	private static final String EVENT_CODE_DELETE_ALL_DOWNLOADS = "Settings delete all downloads";

	// EVENT_CATEGORY_PLAYLISTS

	private static final String EVENT_CODE_RENAME_PLAYLIST = "Rename";

	private static final String EVENT_CODE_REORDER_PLAYLIST_TRACKS = "Reorder tracks";

	private static final String EVENT_CODE_REMOVE_TRACK_FROM_PLAYLIST = "Remove track from playlist";

	private static final String EVENT_LABEL_LONG_PRESS_MENU = "Long-press menu";

	private static final String EVENT_LABEL_PLAYLIST_TRACKS_SCREEN = "Playlist tracks screen";

	// EVENT_CATEGORY_YOUR_MUSIC_OTHER

	public static final String EVENT_CODE_SORT_BY = "Sort by";

	private static final String EVENT_CODE_AUTO_UPGRADE_DIALOG = "Auto upgrade to high quality dialog";

	private static final String EVENT_CODE_SHOW_LOCAL_MUSIC_DIALOG = "Show local music dialog";

	private static final String EVENT_CODE_LONG_PRESS_ROW = "Long-press row";

	private static final String EVENT_LABEL_A_Z = "A - Z";

	private static final String EVENT_LABEL_RECENTLY_PURCHASED = "Recently purchased";

	private static final String EVENT_LABEL_YES = "Yes";

	private static final String EVENT_LABEL_NO = "No";

	// EVENT_CATEGORY_YOUR_MUSIC_REFRESH

	private static final String EVENT_CODE_MENU_REFRESH = "Menu refresh";

	// EVENT_CATEGORY_YOUR_MUSIC_MENU

	private static final String EVENT_CODE_OFFLINE_MUSIC_ONLY = "Offline music only";

	private static final String EVENT_CODE_NON_BRARATRA_MUSIC = "Non-7digital music";

	// EVENT_CATEGORY_GEAR_2

	private static final String EVENT_CODE_GEAR2_CONNECT = "Connect to Gear 2";

	private static final String EVENT_CODE_GEAR2_SEND_PLAYLIST_FAILED = "Send playlist failed";

	private static final String EVENT_CODE_GEAR2_SEND_PLAYLIST_SUCCESSFUL = "Send playlist successful";

	private static final String EVENT_CODE_PLAY_THROUGH_GEAR_2 = "Play through Gear 2";

	// EVENT_CATEGORY_SIGN_UP

	private static final String EVENT_CODE_SIGN_UP_SUCCESS = "Sign up successful";

	private static final String EVENT_CODE_SIGN_UP_FAILED = "Sign up failed";

	private static final String EVENT_CODE_SIGN_UP_ERROR = "Sign up error";

	private static final String EVENT_CODE_SIGN_UP_FAILED_ACCOUNT_EXISTS = "Account already exists";

	/**
	 * Sign-up and sign-in both use "Other" as their fallback failure label, told apart by
	 * category.
	 */
	private static final String EVENT_CODE_SIGN_UP_FAILED_OTHER = "Other";

	// EVENT_CATEGORY_SIGN_OUT

	private static final String EVENT_CODE_SIGN_OUT = "Sign out";

	// EVENT_CATEGORY_SIGN_IN

	private static final String EVENT_CODE_SIGN_IN_SUCCESS = "Sign in successful";

	private static final String EVENT_CODE_SIGN_IN_FAILED = "Sign in failed";

	private static final String EVENT_CODE_SIGN_IN_FORGOT_PASSWORD = "Forgot password";

	private static final String EVENT_CODE_SIGN_IN_ERROR = "Sign in error";

	private static final String EVENT_CODE_SIGN_IN_FAILED_INCORRECT_PASSWORD = "Incorrect password";

	private static final String EVENT_CODE_SIGN_IN_FAILED_OTHER = "Other";

	// EVENT_CATEGORY_FEATURED

	private static final String EVENT_CODE_FEATURED_NEW_RELEASES_SELECTED = "New Releases - Select item on home screen";

	private static final String EVENT_CODE_FEATURED_FUTURE_RELEASES_SELECTED = "Future Releases - Select item on home screen";

	private static final String EVENT_CODE_FEATURED_HD_SELECTED = "HD - Select item on home screen";

	private static final String EVENT_CODE_FEATURED_SINGLES_SELECTED = "Singles / EPs - Select item on home screen";

	private static final String EVENT_CODE_FEATURED_SELECTED = "Featured - Select item on home screen";

	// EVENT_CATEGORY_EXTERNAL_DEVICES

	public static final String EVENT_CODE_ANDROID_AUTO_CONNECT = "Android Auto - Connect";

	private static final String EVENT_CODE_ANDROID_AUTO_PLAY_TRACK = "Android Auto - Play track";

	// EVENT_CATEGORY_FEEDBACK

	private static final String EVENT_CODE_FEEDBACK_BANNER_PRESSED = "Feedback banner pressed";

	// Labels

	public static final String EVENT_LABEL_SUCCESSFUL = "Successful";

	/**
	 * Shared by signOut and addCreditCard.
	 */
	public static final String EVENT_LABEL_FAILED = "Failed";

	// endregion

	// region helper fields & helper methods

	private static final String EVENT_LABEL_SEPARATOR = " - ";

	/**
	 * Returns whatever ObjectMapper SDIApplication holds; every JSON label goes through it, so its
	 * configuration shapes the label text.
	 */
	private static ObjectMapper mapper() {
		return SDIApplication.getObjectMapper();
	}

	/**
	 * Looked up on every call rather than cached, so the tracker set in the application takes
	 * effect for the next event.
	 */
	// region your music's screens

	/** An event of a category and action with a count as its value. */
	public static void trackEvent(String category, String action, int count) {
		// The count widens to long and goes out as the value with a null label, so a count of 4
		// sends 4, unlike the 0/1 long-press values.
		tracker().trackEvent(category, action, null, count);
	}

	public static void trackAddReleases(int numberOfReleases) {
		// These methods send the actual count as the value, not the 0/1 multi-item flag.
		tracker().trackEvent(EVENT_CATEGORY_ADD_TO, "Add releases", null, numberOfReleases);
	}

	public static void trackAddToPlaylist(int numberOfItems) {
		tracker().trackEvent(EVENT_CATEGORY_PLAYLIST, "Add to playlist", null, numberOfItems);
	}

	public static void trackPlayAll() {
		tracker().trackEvent(EVENT_CATEGORY_PLAY, "Play all");
	}

	public static void trackQueueAll(int numberOfItems) {
		tracker().trackEvent(EVENT_CATEGORY_PLAY_QUEUE, "Queue all", null, numberOfItems);
	}

	public static void trackDownload(int numberOfItems) {
		tracker().trackEvent(EVENT_CATEGORY_DOWNLOAD, "Download", null, numberOfItems);
	}

	public static void trackDownloadRequest(int numberOfItems) {
		tracker().trackEvent(EVENT_CATEGORY_DOWNLOAD, "Download request", null, numberOfItems);
	}

	public static void trackTrackDownload() {
		// Same "Download" action as trackDownload, but labelled "Track"; trackReleaseDownload uses
		// the "Album" label.
		tracker().trackEvent(EVENT_CATEGORY_DOWNLOAD, "Download", EVENT_LABEL_TRACK);
	}

	/** A search of the user's music. */
	public static void logSearch(String query) {
		// Same "Search" category as the shop search events, kept apart by the "Your music search"
		// action.
		tracker().trackEvent(EVENT_CATEGORY_SEARCH, "Your music search", query);
	}

	public static void logDownloadClick() {
		tracker().trackEvent(EVENT_CATEGORY_DOWNLOAD, "Download button");
	}

	public static void trackReleaseDownload() {
		tracker().trackEvent(EVENT_CATEGORY_DOWNLOAD, "Download", EVENT_LABEL_ALBUM);
	}

	// endregion

	private static AnalyticsTracker tracker() {
		// Every event method reaches the tracker through here; if SDIApplication returns null,
		// each call throws NullPointerException.
		return SDIApplication.getAnalyticsTracker();
	}

	// endregion

	// region purchases

	/** A purchase as analytics records it. */
	public static class PurchaseTransaction {

		/**
		 * The money fields are doubles passed unchanged to buildTransaction; the currency code
		 * applies to all three.
		 */
		public final String transactionId;
		public final String affiliation;
		public final double revenue;
		public final double tax;
		public final double shipping;
		public final String currencyCode;

		public PurchaseTransaction(String transactionId, String affiliation, double revenue, double tax, double shipping, String currencyCode) {
			this.transactionId = transactionId;
			this.affiliation = affiliation;
			this.revenue = revenue;
			this.tax = tax;
			this.shipping = shipping;
			this.currencyCode = currencyCode;
		}

		@Override
		public String toString() {
			// The text leaves out tax and shipping: id "T1", affiliation "app", revenue 9.99 and
			// currency "GBP" give "T1 app 9.99 GBP". It is only used for the signed-in log line.
			return transactionId + " " + affiliation + " " + revenue + " " + currencyCode;
		}
	}

	/** An item of a purchase as analytics records it. */
	public static class PurchaseItem {

		/** What kind of item was bought, with the label analytics files it under. */
		public enum Category {
			/**
			 * The lowercase label, not the constant name, is what logPurchase sends as the item
			 * category.
			 */
			RELEASE("release"),
			TRACK("track");

			public final String label;

			Category(String label) {
				this.label = label;
			}
		}

		public final String name;
		public final String sku;
		public final Category category;
		public final double price;
		public final long quantity;
		public final String currencyCode;

		public PurchaseItem(String name, String sku, Category category, double price, long quantity, String currencyCode) {
			this.name = name;
			this.sku = sku;
			this.category = category;
			this.price = price;
			this.quantity = quantity;
			this.currencyCode = currencyCode;
		}

		@Override
		public String toString() {
			// The category prints through the enum's default toString, so it shows "TRACK" rather
			// than the label "track": sku "S1", name "Song", price 0.99 and quantity 2 give "S1
			// Song TRACK 0.99 x2".
			return sku + " " + name + " " + category + " " + price + " x" + quantity;
		}
	}

	// endregion

	// region interfaces

	public interface AnalyticsTracker {

		void trackScreen(@NonNull String screenTitle);

		/**
		 * loadTimeTaken is the timed value; code and label describe it.
		 */
		void trackTiming(String category, long loadTimeTaken, String code, String label);

		void trackEvent(String category, String action);

		void trackEvent(String category, String action, String label);

		/**
		 * The shorter overloads leave the missing label and value to each implementation;
		 * LoggedGoogleAnalyticsTracker uses null and 0.
		 */
		void trackEvent(String category, String action, String label, long value);

		/**
		 * The items belong to the given transaction and are reported after it.
		 */
		void trackPurchase(SDIAnalyticsUtil.PurchaseTransaction transaction, List<SDIAnalyticsUtil.PurchaseItem> items);

		/**
		 * A null id is allowed by the annotation.
		 */
		void setUserId(@Nullable String id);

	}

	// endregion

	// region inner class

	public static class LoggedGoogleAnalyticsTracker implements AnalyticsTracker {

		/**
		 * Created once in the constructor from the tracker id; every hit this class sends goes
		 * through it.
		 */
		private final SDIGoogleAnalyticsUtil.ITracker analyticsTracker;
		private final Context context;

		/**
		 * The last title accepted by trackScreen; it starts null, so the first screen always
		 * passes the duplicate check.
		 */
		private String currentScreen;

		public LoggedGoogleAnalyticsTracker(Context context, String googleAnalyticsTrackerId) {
			super();
			// The wrapper is built once here and kept for the life of this instance.
			this.analyticsTracker = SDIGoogleAnalyticsUtil.newTracker(context, googleAnalyticsTrackerId);
			this.context = context;
		}

		// region overriden and implemented methods

		@Override
		public void trackTiming(String category, long loadTimeTaken, String code, String label) {
			// Goes straight to logTiming, so its argument checks apply to every timing.
			logTiming(category, loadTimeTaken, code, label);
		}

		@Override
		public void trackScreen(@NonNull String screenTitle) {
			// The interface's one-argument form always blocks repeated screen views.
			trackScreen(screenTitle, true);
		}

		@Override
		public void trackEvent(String category, String action) {
			// The overloads chain from two arguments to a null label, then to value 0L, then to
			// logEvent, so every event is sent with a value, 0 when none was given.
			trackEvent(category, action, null);
		}

		@Override
		public void trackEvent(String category, String action, String label) {
			trackEvent(category, action, label, 0L);
		}

		@Override
		public void trackEvent(String category, String action, String label, long value) {
			logEvent(category, action, label, value);
		}

		// endregion

		// region public methods

		public void trackScreen(@NonNull String screenTitle, boolean blockDuplicateScreenViews) {
			// Only back-to-back repeats are dropped: titles "Home", "Home", "Charts", "Home" send
			// three views. With the flag false, a repeat is sent and still becomes the current
			// screen.
			if (blockDuplicateScreenViews && screenTitle.equals(this.currentScreen)) {
				return;
			}
			// Set before logging, so the next call compares against this title.
			this.currentScreen = screenTitle;
			logScreen(screenTitle);
		}

		@Override
		public void trackPurchase(SDIAnalyticsUtil.PurchaseTransaction transaction, List<SDIAnalyticsUtil.PurchaseItem> items) {
			logPurchase(transaction, items);
		}

		@Override
		public void setUserId(@Nullable String id) {
			logUserId(id);
		}

		// endregion

		// region logging methods

		public void logTiming(String category, long loadTimeTaken, String code, String label) {
			// A null category or a negative time is rejected before anything is logged or sent; a
			// time of zero passes.
			if (category == null || loadTimeTaken < 0) {
				throw new IllegalArgumentException();
			}

			// The local log line is written only while someone is signed in; the hit is sent
			// either way.
			if (SDIApplication.isSignedIn()) {
				JSALogUtil.logMessage(
						"timing: " +
								category + " " +
								loadTimeTaken + " " +
								code + " " +
								label,
						"logged analytics");
			}
			Map timing = SDIGoogleAnalyticsUtil.buildTiming(
					category,
					loadTimeTaken,
					code,
					label
			);

			analyticsTracker.send(timing);
		}

		private void logPurchase(SDIAnalyticsUtil.PurchaseTransaction transaction, List<SDIAnalyticsUtil.PurchaseItem> items) {
			// A null transaction is rejected. A null items list throws NullPointerException in the
			// loop, but only after the transaction hit has been sent.
			if (transaction == null) {
				throw new IllegalArgumentException();
			}

			// Read once, so the transaction and all of its items are either all logged or none
			// are.
			boolean signedIn = SDIApplication.isSignedIn();

			if (signedIn) {
				JSALogUtil.logMessage(
						"transaction: " +
								transaction.toString(),
						"logged analytics");
			}
			// The transaction hit goes out before any item, and each item hit repeats the
			// transaction id so the two can be matched.
			analyticsTracker.send(SDIGoogleAnalyticsUtil.buildTransaction(
					transaction.transactionId,
					transaction.affiliation,
					transaction.revenue,
					transaction.tax,
					transaction.shipping,
					transaction.currencyCode));

			for (SDIAnalyticsUtil.PurchaseItem item : items) {
				if (signedIn) {
					JSALogUtil.logMessage(
							"transaction item: " +
									item.toString(),
							"logged analytics");
				}
				// Sends the category's lowercase label; a null category throws
				// NullPointerException after earlier items were already sent.
				analyticsTracker.send(SDIGoogleAnalyticsUtil.buildItem(
						transaction.transactionId,
						item.name,
						item.sku,
						item.category.label,
						item.price,
						item.quantity,
						item.currencyCode));
			}
		}

		private void logScreen(String name) {
			if (SDIApplication.isSignedIn()) {
				JSALogUtil.logMessage("screen: " + name, "logged analytics");
			}
			// The name is set on the wrapper before the screen-view map is built and sent.
			analyticsTracker.setScreenName(name);
			Map params = SDIGoogleAnalyticsUtil.buildScreenView();
			analyticsTracker.send(params);
		}

		private void logEvent(String category, String action, String label, long value) {
			if (SDIApplication.isSignedIn()) {
				JSALogUtil.logMessage(
						"category: " + category +
								", action: " + action +
								", label: " + label +
								", value: " + value,
						"logged analytics");
			}
			// The label can be null, for example after a failed JSON step in the calling method.
			Map params = SDIGoogleAnalyticsUtil.buildEvent(category, action, label, value);
			analyticsTracker.send(params);
		}

		private void logUserId(@Nullable String userId) {
			if (SDIApplication.isSignedIn()) {
				JSALogUtil.logMessage("userId: " + userId, "logged analytics");
			}
			// Sets the "&uid" field rather than sending a hit, so no hit is sent here; null is
			// passed through as given.
			analyticsTracker.set("&uid", userId);
		}

		// endregion

	}

	public static class ProxyAnalyticsTracker implements AnalyticsTracker {

		/**
		 * Trackers are called in the order they were given; an exception from one stops the call
		 * from reaching the ones after it.
		 */
		private final List<AnalyticsTracker> trackers;

		public ProxyAnalyticsTracker(AnalyticsTracker... trackers) {
			// The list is fixed at construction; there is no way to add or remove trackers later.
			this.trackers = JSAArrayUtil.toList(trackers);
		}

		@Override
		public void trackScreen(@NonNull String screenTitle) {
			for (AnalyticsTracker tracker : trackers) {
				// Calls each child's one-argument trackScreen, so each child applies its own
				// duplicate rule.
				tracker.trackScreen(screenTitle);
			}
		}

		@Override
		public void trackTiming(String category, long loadTimeTaken, String code, String label) {
			for (AnalyticsTracker tracker : trackers) {
				tracker.trackTiming(category, loadTimeTaken, code, label);
			}
		}

		@Override
		public void trackEvent(String category, String action) {
			for (AnalyticsTracker tracker : trackers) {
				// Each overload is forwarded as the same overload, so each child fills in its own
				// defaults for a missing label and value.
				tracker.trackEvent(category, action);
			}
		}

		@Override
		public void trackEvent(String category, String action, String label) {
			for (AnalyticsTracker tracker : trackers) {
				tracker.trackEvent(category, action, label);
			}
		}

		@Override
		public void trackEvent(String category, String action, String label, long value) {
			for (AnalyticsTracker tracker : trackers) {
				tracker.trackEvent(category, action, label, value);
			}
		}

		@Override
		public void trackPurchase(SDIAnalyticsUtil.PurchaseTransaction transaction, List<SDIAnalyticsUtil.PurchaseItem> items) {
			for (AnalyticsTracker tracker : trackers) {
				// Every child gets the same transaction and the same items list.
				tracker.trackPurchase(transaction, items);
			}
		}

		@Override
		public void setUserId(@Nullable String id) {
			for (AnalyticsTracker tracker : trackers) {
				tracker.setUserId(id);
			}
		}

	}

	// endregion

}
