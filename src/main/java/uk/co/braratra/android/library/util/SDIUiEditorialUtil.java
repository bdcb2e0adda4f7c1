/*
 * Turns editorial list keys into headings. Known keys map to string resources, and any other key
 * becomes its own words with a capital first letter. A heading can be wrapped in the "see all"
 * format string.
 */
package uk.co.braratra.android.library.util;

import android.content.Context;
import android.support.annotation.NonNull;

import java.util.Locale;

import uk.co.braratra.android.library.R;

/**
 * Titles of the shop's editorial lists, by the lists' keys.
 */
public final class SDIUiEditorialUtil {

	private SDIUiEditorialUtil() {
	}

	/**
	 * The heading of the editorial list with this key: the app's own title for the lists it knows,
	 * else the key in words ("staff-picks" is "Staff picks"). As a link to the full list it reads
	 * "See all ...".
	 */
	@NonNull
	public static String getSectionTitle(String editorialKey, boolean isFullSectionLink, @NonNull Context context) {
		final String title = getTitle(editorialKey, context);
		// The see-all string takes the heading as its format argument, so a null key gives a
		// see-all link around "".
		return isFullSectionLink ? context.getString(R.string.sdi_editorial_see_all_format, title) : title;
	}

	private static String getTitle(String editorialKey, Context context) {
		if (editorialKey == null) {
			return "";
		}
		switch (editorialKey) {
			case "new-albums":
				return context.getString(R.string.sdi_editorial_new_albums);
			case "new-tracks":
				return context.getString(R.string.sdi_editorial_new_tracks);
			case "featured-products-last-week":
				return context.getString(R.string.sdi_editorial_featured);
			case "new-preorders":
				return context.getString(R.string.sdi_editorial_preorders);
			case "new-hd":
				return context.getString(R.string.sdi_editorial_hd);
			default:
				// Hyphens and underscores become spaces, then the ends are trimmed, so
				// "top_picks-" becomes "top picks" and then "Top picks". A key made only of
				// separators gives "". The capital letter follows the device locale's case rules.
				final String words = editorialKey.replace('-', ' ').replace('_', ' ').trim();
				return words.isEmpty() ? "" : words.substring(0, 1).toUpperCase(Locale.getDefault()) + words.substring(1);
		}
	}
}
