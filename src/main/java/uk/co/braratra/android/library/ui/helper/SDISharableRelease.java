/*
 * Declares what a shareable release supplies: a message and a URL to share.
 */
package uk.co.braratra.android.library.ui.helper;

/**
 * A release that can be shared: it has a message to share it with.
 */
public interface SDISharableRelease {

	String getShareMessage();

	String getShareUrl();
}
