/*
 * Wraps an XmlArtist from the artist details job and passes its id, name and image URL straight
 * through from it.
 */
package uk.co.braratra.android.library.eo.search;

import java.io.Serializable;

import uk.co.braratra.android.library.eo.server.job.SDIGetArtistDetailsJob;

/**
 * An artist the store's search found: opens the artist's screen.
 */
public class SDIArtistSearchResult implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Kept as a field, so serializing this result also serializes the artist; the getters throw
	 * NullPointerException if it was built with null.
	 */
	private final SDIGetArtistDetailsJob.XmlArtist mItem;

	public SDIArtistSearchResult(SDIGetArtistDetailsJob.XmlArtist item) {
		mItem = item;
	}

	public SDIGetArtistDetailsJob.XmlArtist getItem() {
		return mItem;
	}

	public long getId() {
		return mItem.getId();
	}

	public String getName() {
		return mItem.getName();
	}

	public String getImageUrl() {
		return mItem.getImageUrl();
	}
}
