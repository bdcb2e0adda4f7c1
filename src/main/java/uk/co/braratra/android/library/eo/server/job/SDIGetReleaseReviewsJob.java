/*
 * Fetches a release's reviews with one request and keeps only the first, read straight into the
 * public Review class. An empty or missing reviews element gives null.
 */
package uk.co.braratra.android.library.eo.server.job;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.service.JSAStoppableProcess;
import nz.co.meldavia.android.tuple.JSATuple;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Path;
import org.simpleframework.xml.Root;

import uk.co.braratra.android.library.eo.server.xml.SDIXmlResponse;

/**
 * Asks the store for a release's reviews; the result is the first review, null when the release
 * has none or the store can't answer.
 */
public class SDIGetReleaseReviewsJob extends JSABackgroundJob.SimpleBackgroundJob<SDIGetReleaseReviewsJob.Review> {

	/**
	 * Bundle key for the release's store id, shared by createArgs and executeStoppable.
	 */
	private static final String EXTRA_RELEASE_SDI_ID = "extra_release_sdi_id";

	/** A review of a release: its text and who wrote it. */
	@Root(name = "review", strict = false)
	public static class Review {
		/**
		 * Stays -1 when the review has no id attribute.
		 */
		@Attribute(name = "id", required = false)
		public long id = -1L;

		@Element(name = "text", required = false)
		public String text;

		@Element(name = "author", required = false)
		public String author;
	}

	/** The job's parameters: the release's store id. */
	public static Bundle createArgs(long releaseSdiId) {
		final Bundle bundle = new Bundle();
		bundle.putLong(EXTRA_RELEASE_SDI_ID, releaseSdiId);
		return bundle;
	}

	@Override
	public Review executeStoppable(Context context, Bundle params, Handler handler, JSAStoppableProcess stoppable) throws Exception {
		final List<JSATuple<String, String>> query = new ArrayList<>();
		// A missing id reads as -1 and is still sent as the release id.
		query.add(new JSATuple<>("releaseid", Long.toString(params.getLong(EXTRA_RELEASE_SDI_ID, -1L))));
		final XmlReviewsResponse response = SDIXmlResponse.fetch(context, "/1.2/release/reviews", query, XmlReviewsResponse.class, "release reviews");
		// Any review after the first is dropped, and both a missing list and an empty one end as
		// null.
		return response.reviews != null && !response.reviews.isEmpty() ? response.reviews.get(0) : null;
	}

	/** {@code <response status="ok"><reviews><review id=".."><text>..</text></review></reviews></response>} */
	@Root(name = "response", strict = false)
	public static class XmlReviewsResponse extends SDIXmlResponse {
		/**
		 * Reads the review children of the reviews element as a flat list; the field stays null
		 * when the element is missing.
		 */
		@ElementList(name = "reviews", entry = "review", inline = true, required = false)
		@Path("reviews")
		List<Review> reviews;
	}
}
