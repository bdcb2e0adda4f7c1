package uk.co.braratra.android.library.eo;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * A release as the store's merchandising lists give it. Serializable, as it travels in a
 * merchandising list's saved state and in intents.
 */
public class SDIShopRelease implements Serializable {

	private static final long serialVersionUID = 1L;

	@JsonProperty("id")
	private long id;

	@JsonProperty("title")
	private String title;

	/** The store's id of the release (the list item is the release itself). */
	public long getId() {
		return id;
	}

	public long getReleaseId() {
		return id;
	}

	public String getTitle() {
		return title;
	}
}
