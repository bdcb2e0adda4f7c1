/*
 * Each check builds on the one before it: availability and sign-in both need the runtime config's
 * shop flag, and hasAccount also needs an email on the model. The Context overloads ignore their
 * argument and call the no-argument forms.
 */
package uk.co.braratra.android.library.shop;

import android.content.Context;
import android.text.TextUtils;

import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.eo.database.model.SDIDbeCacheTrack;

/**
 * Answers the shop questions the app asks before it offers store features: is the shop switched
 * on for this build, is it open for the user's country, is a user signed in.
 */
public class SDIShopHelper {

    /** The build offers the shop. */
    public static boolean isShopEnabled() {
        return SDIApplication.getRuntimeConfig().isShopEnabled();
    }

    public static boolean isShopEnabled(Context context) {
        return isShopEnabled();
    }

    /** The shop is enabled and a shop serves the country the app determined. */
    public static boolean isShopAvailable() {
        final SDIApplicationModel model = SDIApplication.getApplicationModel();
        // Needs all three: the shop enabled, a country code in settings, and a non-empty shop id;
        // TextUtils.isEmpty treats null as empty.
        return isShopEnabled()
                && model.getSettings().hasCountryCode()
                && !TextUtils.isEmpty(model.getSettings().getShopId());
    }

    public static boolean isShopAvailable(Context context) {
        return isShopAvailable();
    }

    /** A user is signed in to the store: the model holds the signed-in user's access token. */
    public static boolean isLoggedIn() {
        // A token alone is not enough when the config switches the shop off.
        return isShopEnabled() && !TextUtils.isEmpty(SDIApplication.getApplicationModel().getLoggedInAccessToken());
    }

    public static boolean isLoggedIn(Context context) {
        return isLoggedIn();
    }

    /** Account features (wish list, basket) need a signed-in store account. */
    public static boolean hasAccount(Context context) {
        // A user who is signed in but has a null email still counts as having no account.
        return isLoggedIn() && SDIApplication.getApplicationModel().getLoggedInUserEmail() != null;
    }

    /** The table that caches what was fetched from the shop's streams. */
    public static Class<SDIDbeCacheTrack> getShopCacheClass() {
        return SDIDbeCacheTrack.class;
    }
}
