/*
 * Normalises titles into lower-case sort keys, optionally dropping one leading English article.
 */
package uk.co.braratra.android.library.util;

import java.text.Normalizer;
import java.util.Locale;

/**
 * Builds the forms of titles that lists sort by.
 */
public final class SDICharacterUtil {

	/**
	 * The trailing space makes only a whole word match, so "another" keeps its "an".
	 */
	private static final String[] ARTICLES = {"the ", "a ", "an "};

	private SDICharacterUtil() {
	}

	/**
	 * The title without accents and without anything but letters, digits and spaces, in lower
	 * case, so "Été!" sorts as "ete".
	 */
	public static String stripSpecialCharacters(String title) {
		if (title == null) {
			return null;
		}
		// NFD splits é into e plus a combining accent, and the mark pattern then drops the accent.
		final String decomposed = Normalizer.normalize(title, Normalizer.Form.NFD).replaceAll("\\p{M}+", "");
		// The English locale keeps lower-casing the same on every device; for "Été!" the steps
		// give "Ete!", then "Ete", then "ete".
		return decomposed.replaceAll("[^\\p{L}\\p{N} ]+", "").replaceAll(" +", " ").trim().toLowerCase(Locale.ENGLISH);
	}

	/** Like {@link #stripSpecialCharacters}, and without a leading article: "The Wall" sorts as "wall". */
	public static String stripTitle(String title) {
		final String stripped = stripSpecialCharacters(title);
		if (stripped == null) {
			return null;
		}
		for (String article : ARTICLES) {
			if (stripped.startsWith(article) && stripped.length() > article.length()) {
				return stripped.substring(article.length());
			}
		}
		return stripped;
	}
}
