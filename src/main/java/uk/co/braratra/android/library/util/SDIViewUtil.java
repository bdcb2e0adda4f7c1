/*
 * Swaps a view's background for a drawable resource while leaving its padding as it was, using the
 * compatibility helpers so the same call works on every supported platform version.
 */
package uk.co.braratra.android.library.util;

import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.view.View;

/**
 * View helpers that work the same on every platform version.
 */
public final class SDIViewUtil {

	private SDIViewUtil() {
	}

	/**
	 * Sets the drawable as the view's background, keeping the view's padding.
	 */
	public static void setBackground(@NonNull View view, @DrawableRes int drawableResId) {
		final int left = view.getPaddingLeft();
		final int top = view.getPaddingTop();
		final int right = view.getPaddingRight();
		final int bottom = view.getPaddingBottom();
		ViewCompat.setBackground(view, ContextCompat.getDrawable(view.getContext(), drawableResId));
		// Setting a background can replace the padding with the drawable's own, so the values read
		// beforehand are put back.
		view.setPadding(left, top, right, bottom);
	}
}
