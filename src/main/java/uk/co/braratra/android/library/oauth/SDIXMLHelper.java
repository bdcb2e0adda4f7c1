/*
 * Static DOM readers that keep no state. getTagValue picks the element and getText gathers only
 * its direct text children, while getAttribute falls back to a default. Null input yields null or
 * the default rather than an exception, and getElementText is an alias of getTagValue.
 */
package uk.co.braratra.android.library.oauth;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads the store's XML answers: the text of an element (the element itself when it has the tag
 * name asked for, else its first descendant of that name) and attributes with a default.
 */
public final class SDIXMLHelper {

	private SDIXMLHelper() {
	}

	/** The text of the element named {@code tagName}: the element itself or its first such descendant; null if none. */
	public static String getTagValue(final Element element, final String tagName) {
		if (element == null) {
			return null;
		}
		// A null tagName means the element's own text is returned.
		if (tagName == null || tagName.equals(element.getNodeName())) {
			return getText(element);
		}
		// getElementsByTagName searches all descendants in document order, so item(0) is the first
		// match in a depth-first walk.
		final NodeList nodes = element.getElementsByTagName(tagName);
		return nodes.getLength() == 0 ? null : getText(nodes.item(0));
	}

	public static String getElementText(final Element element, final String tagName) {
		return getTagValue(element, tagName);
	}

	/** The value of the node's attribute, or {@code defaultValue} when it has none. */
	public static String getAttribute(final Node node, final String attributeName, final String defaultValue) {
		// getAttributes is null for nodes other than elements, such as text nodes.
		if (node == null || node.getAttributes() == null) {
			return defaultValue;
		}
		final Node attribute = node.getAttributes().getNamedItem(attributeName);
		return attribute != null ? attribute.getNodeValue() : defaultValue;
	}

	/** The node's own text (its text and CDATA children joined). */
	private static String getText(final Node node) {
		final StringBuilder text = new StringBuilder();
		final NodeList children = node.getChildNodes();
		// Only direct children count, so text inside nested elements is left out: for
		// <a>x<b>y</b>z</a> the text is "xz", and an empty element gives "".
		for (int i = 0; i < children.getLength(); i++) {
			final Node child = children.item(i);
			if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE) {
				text.append(child.getNodeValue());
			}
		}
		return text.toString();
	}
}
