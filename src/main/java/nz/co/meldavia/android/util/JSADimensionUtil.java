/*
 * Turns density-independent sizes into pixels for the current display, and reports the screen
 * size, the theme's list item height and a set of fixed image sides. Every method reads the
 * display metrics from the context's resources afresh, so results follow the current density. The
 * image sizes are fixed dp values run through dpToPx; the default large one is then capped by the
 * screen's shorter side.
 */
package nz.co.meldavia.android.util;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import nz.co.meldavia.android.tuple.JSATuple;

/**
 * Dimension helpers: density-independent pixels, the screen size and standard image sizes.
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public abstract class JSADimensionUtil {

    /** Thumbnail side in dp. */
    private static final float THUMBNAIL_SIZE_DP = 48f;
    /** Image (e.g. a cover in a list or grid) side in dp. */
    private static final float IMAGE_SIZE_DP = 96f;
    /** Default large image (e.g. a release cover) side in dp. */
    private static final float DEFAULT_IMAGE_SIZE_DP = 300f;
    /** Used when the theme has no list item height. */
    private static final int DEFAULT_LIST_ITEM_HEIGHT_DP = 64;

    private static DisplayMetrics metrics(Context context) {
        return context.getResources().getDisplayMetrics();
    }

    /** Density-independent pixels to pixels, rounded. */
    public static int dpToPx(float dp, Context context) {
        // applyDimension multiplies dp by the display density, and rounding then gives whole
        // pixels: at density 2.0, 48 dp becomes 96 px and 0.3 dp becomes 1 px.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics(context)));
    }

    /** Same as {@link #dpToPx(float, Context)}. */
    public static int dipToPixels(float dp, Context context) {
        return dpToPx(dp, context);
    }

    /** The side of a notification's large icon in pixels. */
    public static int getNotificationLargeIconWidth(Context context) {
        return context.getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_width);
    }

    /** The screen (width, height) in pixels. */
    public static JSATuple<Integer, Integer> getScreenSize(Context context) {
        DisplayMetrics metrics = metrics(context);
        return new JSATuple<>(metrics.widthPixels, metrics.heightPixels);
    }

    public static int getScreenWidth(Context context) {
        return metrics(context).widthPixels;
    }

    /** The longer side of the screen in dp. */
    public static float getMaxSpaceDimensionDp(Context context) {
        DisplayMetrics metrics = metrics(context);
        // Dividing pixels by the density gives dp: a 1080 by 1920 screen at density 3 gives 640
        // dp.
        return Math.max(metrics.widthPixels, metrics.heightPixels) / metrics.density;
    }

    /** The theme's preferred list item height in dp. */
    public static int getListItemHeight(Context context) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(android.R.attr.listPreferredItemHeight, value, true)
                || value.type != TypedValue.TYPE_DIMENSION) {
            // The default is in dp, matching the dp value returned below, not pixels.
            return DEFAULT_LIST_ITEM_HEIGHT_DP;
        }
        // getDimension yields pixels for the current density; dividing by the density turns the
        // value back into dp before rounding.
        return Math.round(value.getDimension(metrics(context)) / metrics(context).density);
    }

    public static int getThumbnailSize(Context context) {
        return dpToPx(THUMBNAIL_SIZE_DP, context);
    }

    public static int getImageSize(Context context) {
        return dpToPx(IMAGE_SIZE_DP, context);
    }

    /** The default size of a large image in pixels, at most the screen's shorter side. */
    public static int getDefaultImageSize(Context context) {
        DisplayMetrics metrics = metrics(context);
        // At density 3 the 300 dp default is 900 px; on a 720 by 1280 screen the shorter side,
        // 720, is smaller and is returned.
        return Math.min(dpToPx(DEFAULT_IMAGE_SIZE_DP, context), Math.min(metrics.widthPixels, metrics.heightPixels));
    }
}
