/*
 * A genre as read from JSON, where Jackson maps the "id" field to the tag code and "name" to the
 * display name.
 */
package uk.co.braratra.android.library.eo;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A genre of the shop, as the store's tag list gives it: the tag's code (its id, which the genre's
 * release and artist lists ask by) and the name shown.
 */
public class SDIGenre {

	@JsonProperty("id")
	private String tagCode;

	@JsonProperty("name")
	private String name;

	/**
	 * Jackson uses this no-argument constructor to build the object before it fills the annotated
	 * fields.
	 */
	public SDIGenre() {
	}

	public SDIGenre(String tagCode, String name) {
		this.tagCode = tagCode;
		this.name = name;
	}

	public String getTagCode() {
		return tagCode;
	}

	public String getName() {
		return name;
	}
}
