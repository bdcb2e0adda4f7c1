/*
 * Fetches a release's genres with a single request for its store id. The response is read with the
 * artist genres job's tags response type, and each tag becomes an SDIGenre built from its id and
 * text, in the order the store gives them.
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

import uk.co.braratra.android.library.eo.SDIGenre;
import uk.co.braratra.android.library.eo.server.xml.SDIXmlResponse;

/**
 * Asks the store for a release's genres (the store's tags); the result is the genres in the
 * store's order, null when the store can't answer.
 */
public class SDIGetReleaseGenresJob extends JSABackgroundJob.SimpleBackgroundJob<List<SDIGenre>> {

	private static final String EXTRA_RELEASE_SDI_ID = "extra_release_sdi_id";

	/** The job's parameters: the release's store id. */
	public static Bundle createArgs(long releaseSdiId) {
		final Bundle bundle = new Bundle();
		bundle.putLong(EXTRA_RELEASE_SDI_ID, releaseSdiId);
		return bundle;
	}

	@Override
	public List<SDIGenre> executeStoppable(Context context, Bundle params, Handler handler, JSAStoppableProcess stoppable) throws Exception {
		final List<JSATuple<String, String>> query = new ArrayList<>();
		// A missing id reads as -1 and is still sent as the release id.
		query.add(new JSATuple<>("releaseid", Long.toString(params.getLong(EXTRA_RELEASE_SDI_ID, -1L))));
		final SDIGetArtistGenresJob.XmlTagsResponse response = SDIXmlResponse.fetch(context, "/1.2/release/tags", query,
				SDIGetArtistGenresJob.XmlTagsResponse.class, "release genres");

		final List<SDIGenre> genres = new ArrayList<>();
		// With no tags in the response the result is an empty list, not null.
		if (response.tags != null) {
			for (final SDIGetArtistGenresJob.XmlTag tag : response.tags) {
				genres.add(new SDIGenre(tag.id, tag.text));
			}
		}
		return genres;
	}
}
