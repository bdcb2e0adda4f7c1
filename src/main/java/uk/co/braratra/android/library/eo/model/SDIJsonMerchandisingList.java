/*
 * Holds one merchandising list that Jackson reads from the store's JSON. The @JsonProperty names
 * map the JSON fields onto the private fields, so the class needs no setters.
 */
package uk.co.braratra.android.library.eo.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import uk.co.braratra.android.library.eo.SDIShopRelease;

/**
 * One merchandising list of the shop, as the store gives it in JSON: its key (by which it is asked
 * for again), its title (may hold HTML) and its releases. Serializable, as fragments save it.
 */
public class SDIJsonMerchandisingList implements Serializable {

	/**
	 * Kept fixed, so saved instances read back as long as the fields stay the same.
	 */
	private static final long serialVersionUID = 1L;

	@JsonProperty("key")
	private String id;

	@JsonProperty("title")
	private String title;

	@JsonProperty("releases")
	private ArrayList<SDIShopRelease> releases = new ArrayList<>();

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public List<SDIShopRelease> getReleases() {
		// Returns the backing list itself, so changes made by a caller show in this object.
		return releases;
	}
}
