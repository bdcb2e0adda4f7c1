package nz.co.meldavia.android.util;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import nz.co.meldavia.android.tuple.JSATuple;

/**
 * Screen, list and image sizes in pixels, and dp to pixel conversion.
 */
public final class JSADimensionUtil {

	private JSADimensionUtil() {}

	public static int dpToPx(float dp, Context context) {
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
	}

	public static int dipToPixels(float dip, Context context) {
		return dpToPx(dip, context);
	}

	/**
	 * dp to pixels, as {@link #dpToPx(float, Context)}.
	 */
	public static int a(float dp, Context context) {
		return dpToPx(dp, context);
	}

	/**
	 * @return the size of a notification's large icon
	 */
	public static int a(Context context) {
		return context.getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_width);
	}

	/**
	 * @return (width, height) of the screen
	 */
	public static JSATuple<Integer, Integer> getScreenSize(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return new JSATuple<Integer, Integer>(metrics.widthPixels, metrics.heightPixels);
	}

	/**
	 * @return (width, height) of the screen, as {@link #getScreenSize(Context)}
	 */
	public static JSATuple<Integer, Integer> e(Context context) {
		return getScreenSize(context);
	}

	public static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	/**
	 * @return the screen width, as {@link #getScreenWidth(Context)}
	 */
	public static int c(Context context) {
		return getScreenWidth(context);
	}

	/**
	 * @return the longer side of the screen in dp
	 */
	public static float getMaxSpaceDimensionDp(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return Math.max(metrics.widthPixels, metrics.heightPixels) / metrics.density;
	}

	/**
	 * @return the theme's preferred list item height (listPreferredItemHeight), 64 dp if the
	 *         theme has none
	 */
	public static int getListItemHeight(Context context) {
		TypedValue value = new TypedValue();

		if (!context.getTheme().resolveAttribute(android.R.attr.listPreferredItemHeight, value, true)) {
			return dpToPx(64, context);
		}

		return (int) value.getDimension(context.getResources().getDisplayMetrics());
	}

	/**
	 * @return the size of a thumbnail that fills a list row's height
	 */
	public static int getThumbnailSize(Context context) {
		return getListItemHeight(context);
	}

	/**
	 * @return the size of an image shown within a list or grid, 128 dp
	 */
	public static int getImageSize(Context context) {
		return dpToPx(128, context);
	}

	/**
	 * @return the size of a main image that fills the shorter side of the screen
	 */
	public static int getDefaultImageSize(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return Math.min(metrics.widthPixels, metrics.heightPixels);
	}

}
