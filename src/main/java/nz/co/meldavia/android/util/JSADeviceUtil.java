/*
 * Answers questions about the running device from fixed platform values: the build's SDK level,
 * the screen layout from the resources' current configuration, and the secure settings store. The
 * feature checks only forward to the version checks, so changing a version threshold moves every
 * check built on it. Nothing is cached, so each call reflects the configuration at that moment.
 */
package nz.co.meldavia.android.util;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.provider.Settings;

/**
 * Device and platform helpers.
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public abstract class JSADeviceUtil {

    public static boolean isHoneycombOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    public static boolean isIceCreamSandwichOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    public static boolean isKitKatOrAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    public static boolean isLollipopOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /** Translucent status bars came with KitKat. */
    public static boolean supportsTranslucentStatusBar() {
        return isKitKatOrAbove();
    }

    /** Translucent status and navigation bars came with KitKat. */
    public static boolean supportsTranslucentBars() {
        return isKitKatOrAbove();
    }

    /** Activity and shared element transitions came with Lollipop. */
    public static boolean supportsTransitions() {
        return isLollipopOrLater();
    }

    private static int getScreenSize(Context context) {
        // The mask keeps only the size bits of screenLayout, which hold one of the
        // SCREENLAYOUT_SIZE_ constants; the other bits carry separate flags.
        return context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
    }

    /** A large or extra large screen. */
    public static boolean isLargeScreen(Context context) {
        // The size constants rise from small to extra large, so this comparison also accepts extra
        // large screens; an undefined size is 0 and fails.
        return getScreenSize(context) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /** A tablet: the smallest screen width is 600dp or more. */
    public static boolean isTablet(Context context) {
        // smallestScreenWidthDp does not change with orientation, so a phone held in landscape
        // still fails this check.
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /** The date picker's calendar view is shown only on large screens, where it fits. */
    public static boolean shouldShowCalendarView(Context context) {
        return isLargeScreen(context);
    }

    /** The id of the device for this application (Settings.Secure.ANDROID_ID). */
    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
