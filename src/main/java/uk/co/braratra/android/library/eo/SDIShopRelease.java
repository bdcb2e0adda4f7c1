/*
 * Holds one release of a merchandising list as Jackson reads it from the store's JSON, with the
 * keys mapped by the annotations.
 */
package uk.co.braratra.android.library.eo;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * A release as the store's merchandising lists give it. Serializable, as it travels in a
 * merchandising list's saved state and in intents.
 */
public class SDIShopRelease implements Serializable {

	/**
	 * A fixed serialVersionUID lets saved state be read back while the fields are unchanged.
	 */
	private static final long serialVersionUID = 1L;

	@JsonProperty("id")
	private long id;

	@JsonProperty("title")
	private String title;

	@JsonProperty("artistName")
	private String artistName;

	/**
	 * The JSON key is "image", and its value is read into imageUrl.
	 */
	@JsonProperty("image")
	private String imageUrl;

	/** The store's id of the release (the list item is the release itself). */
	public long getId() {
		return id;
	}

	/**
	 * Returns the same value as getId, so code that asks for a release id can take this item
	 * directly.
	 */
	public long getReleaseId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getArtistName() {
		return artistName;
	}

	/** The url of the release's cover. */
	public String getImageUrl() {
		return imageUrl;
	}

	public void setId(long id) {
		this.id = id;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setArtistName(String artistName) {
		this.artistName = artistName;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}
}
