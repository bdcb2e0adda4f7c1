/*
 * Maps pixel needs onto the cover sizes the store serves. Callers pass a needed size, a screen
 * width or a density and get back one of COVER_SIZES. They can also pass dp to get a pixel limit
 * capped at the largest cover.
 */
package uk.co.braratra.android.library.download;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;

/**
 * Chooses the size of the cover art to ask the store for: the store serves square covers in a
 * fixed set of sizes.
 */
public final class SDICoverHelper {

	/** The cover sizes the store serves, in pixels, smallest first. */
	public static final int[] COVER_SIZES = {50, 100, 180, 240, 350, 500, 800};

	private SDICoverHelper() {
	}

	/** The smallest served size that covers the given pixels, or the largest one. */
	public static int getServedCoverSize(int sizePx) {
		// A first-match scan works because COVER_SIZES is ascending. For example, 200 px passes
		// 50, 100 and 180 and returns 240; exactly 350 returns 350; 1000 falls through to 800.
		for (int size : COVER_SIZES) {
			if (size >= sizePx) {
				return size;
			}
		}
		return COVER_SIZES[COVER_SIZES.length - 1];
	}

	/** The cover size for a view as wide as the screen. */
	public static int getCoverSize(int screenWidthPx) {
		return getServedCoverSize(screenWidthPx);
	}

	/** The cover size for list images at the screen density (dpi). */
	public static int getCoverSizeForDensity(int densityDpi) {
		// The DisplayMetrics constants are LOW 120, MEDIUM 160, HIGH 240 and XHIGH 320 dpi. So 213
		// dpi gets 240, and 480 dpi falls through to 500.
		if (densityDpi <= DisplayMetrics.DENSITY_LOW) {
			return 100;
		}
		if (densityDpi <= DisplayMetrics.DENSITY_MEDIUM) {
			return 180;
		}
		if (densityDpi <= DisplayMetrics.DENSITY_HIGH) {
			return 240;
		}
		if (densityDpi <= DisplayMetrics.DENSITY_XHIGH) {
			return 350;
		}
		return 500;
	}

	/** The pixels of the given dp, but no more than the largest cover size. */
	public static int getLimitDimensionPx(Context context, float dimensionDp) {
		// For example, 100 dp at density 2.0 gives 200 px, while 500 dp at 2.0 gives 1000 px,
		// capped to 800. The result is not snapped to a served size.
		final float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dimensionDp, context.getResources().getDisplayMetrics());
		return Math.min(Math.round(px), COVER_SIZES[COVER_SIZES.length - 1]);
	}
}
