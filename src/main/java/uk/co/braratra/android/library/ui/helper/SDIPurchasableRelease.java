package uk.co.braratra.android.library.ui.helper;

/**
 * A release the shop sells.
 */
public interface SDIPurchasableRelease {

	long getReleaseId();

	String getReleaseTitle();
}
