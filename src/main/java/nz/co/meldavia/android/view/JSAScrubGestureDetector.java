/*
 * Declares an empty scrub listener interface and a do-nothing class that implements it.
 */
package nz.co.meldavia.android.view;

public class JSAScrubGestureDetector {

	public static interface OnScrubGestureListener {
	}

	public static class SimpleOnTranslateGestureListener implements OnScrubGestureListener {}

}
