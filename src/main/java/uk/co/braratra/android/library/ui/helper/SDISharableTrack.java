/*
 * Declares what a shareable track supplies: a share message, a share URL and an item id.
 */
package uk.co.braratra.android.library.ui.helper;

/**
 * A track that can be shared: it has a message to share it with.
 */
public interface SDISharableTrack {

	String getShareMessage();

	String getShareUrl();

	long getItemId();
}
