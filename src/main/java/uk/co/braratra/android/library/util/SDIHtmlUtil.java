/*
 * Decodes store text with Android's Html parser. fromHtml keeps the markup as spans, and
 * unescapeHtml flattens the result to a String, skipping the parse for text with nothing to
 * decode.
 */
package uk.co.braratra.android.library.util;

import android.text.Html;
import android.text.Spanned;
import android.text.SpannedString;

/**
 * Text from the store comes HTML-escaped ("Rock &amp; Roll"): these turn it into what a view shows.
 */
public class SDIHtmlUtil {

	private SDIHtmlUtil() {
	}

	/**
	 * The text as HTML, with its markup (bold, italics...) as spans and its entities decoded; null
	 * gives empty text.
	 */
	@SuppressWarnings("deprecation")
	public static Spanned fromHtml(String html) {
		if (html == null) {
			return new SpannedString("");
		}
		// The one-argument Html.fromHtml is deprecated from API 24, hence the suppression above.
		return Html.fromHtml(html);
	}

	/**
	 * The plain text of an escaped string: entities decoded, markup dropped; null stays null.
	 */
	public static String unescapeHtml(String html) {
		if (html == null) {
			return null;
		}
		// Without '&' or '<' the text holds no entity or tag, so it is returned unchanged. This
		// also spares it the HTML whitespace rules, under which its line breaks would be
		// collapsed.
		if (html.indexOf('&') < 0 && html.indexOf('<') < 0) {
			return html;
		}
		return fromHtml(html).toString();
	}

	/**
	 * The same as unescapeHtml.
	 */
	public static String decodeHtml(String html) {
		return unescapeHtml(html);
	}
}
