/*
 * A static-only helper with a private constructor, so it is never instantiated. Screens that
 * implement SDIPioneerActivity pass themselves to refreshActivity, which returns without touching
 * the activity.
 */
package uk.co.braratra.android.library.pioneer;

import android.support.annotation.NonNull;

/**
 * The Pioneer head unit (AppRadio) link as the screens see it. In advanced mode the app runs on
 * the car's screen and the screens follow it; this build's link binds no head unit (no unit's
 * service is ever found), so advanced mode stays off and every screen keeps its normal mode.
 */
public final class SDIPioneerUtil {

	private SDIPioneerUtil() {
	}

	/**
	 * Brings the activity in line with the head unit's mode. Without a connected unit there is
	 * no advanced mode to apply, so the activity is left as it is.
	 */
	public static void refreshActivity(@NonNull SDIPioneerActivity pioneerActivity) {
		// no head unit is connected: nothing to apply
	}
}
