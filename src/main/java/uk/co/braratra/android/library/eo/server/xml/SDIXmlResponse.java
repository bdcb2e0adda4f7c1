/*
 * Is the common base of the store's XML answers. It reads the status attribute and offers fetch,
 * which runs a signed GET, parses the text into the requested answer class and refuses anything
 * not "ok". The subclasses add their own mapped fields.
 */
package uk.co.braratra.android.library.eo.server.xml;

import android.content.Context;

import java.io.IOException;
import java.util.List;

import nz.co.meldavia.android.tuple.JSATuple;

import org.simpleframework.xml.Attribute;

import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.eo.server.util.SDIServerJobUtil;

/**
 * An answer of the store, {@code <response status="ok">...</response>}, as the server jobs read it;
 * each kind of answer adds what it holds.
 */
public abstract class SDIXmlResponse {

	@Attribute(name = "status", required = false)
	String status;

	/** The store answered "ok". */
	public boolean isOk() {
		// A missing status attribute leaves status null, which counts as not ok.
		return "ok".equals(status);
	}

	/**
	 * GETs the path signed (see {@link SDIServerJobUtil#getSignedXml}) and reads the answer as the
	 * given kind; an answer that isn't {@link #isOk() ok} throws "{what} refused: {the answer}".
	 */
	public static <T extends SDIXmlResponse> T fetch(Context context, String path, List<JSATuple<String, String>> query,
			Class<T> type, String what) throws Exception {
		final String xml = SDIServerJobUtil.getSignedXml(context, path, query);
		// The third argument turns strict parsing off, so elements and attributes the answer class
		// does not map are skipped.
		final T response = SDIApplication.getSerializer().read(type, xml, false);
		if (!response.isOk()) {
			// The whole raw XML goes into the message, so the store's error text is kept with the
			// failure.
			throw new IOException(what + " refused: " + xml);
		}
		return response;
	}
}
