/*
 * Fetches an artist's tags from the store and writes them into the local database as that artist's
 * genres. The tags in the parsed answer become (id, text) pairs for SDIArtistGenre.replaceGenres,
 * plus a parallel list of names that is returned to the caller, both in the answer's order. The
 * database write comes last and is skipped when the process has been stopped.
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

import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.eo.SDIArtistGenre;
import uk.co.braratra.android.library.eo.server.xml.SDIXmlResponse;

/**
 * Asks the store for an artist's genres (the store's tags) and stores them as the artist's genres
 * (sdiartistgenre), in place of those stored before; the result is the genres' names, null when
 * the store can't answer.
 */
public class SDIGetArtistGenresJob extends JSABackgroundJob.SimpleBackgroundJob<List<String>> {

	private static final String EXTRA_ARTIST_SDI_ID = "extra_artist_sdi_id";

	/** The job's parameters: the artist's store id. */
	public static Bundle createBundle(long artistSdiId) {
		final Bundle bundle = new Bundle();
		bundle.putLong(EXTRA_ARTIST_SDI_ID, artistSdiId);
		return bundle;
	}

	@Override
	public List<String> executeStoppable(Context context, Bundle params, Handler handler, JSAStoppableProcess stoppable) throws Exception {
		final long artistSdiId = params.getLong(EXTRA_ARTIST_SDI_ID, -1L);
		final List<JSATuple<String, String>> query = new ArrayList<>();
		query.add(new JSATuple<>("artistid", Long.toString(artistSdiId)));
		final XmlTagsResponse response = SDIXmlResponse.fetch(context, "/1.2/artist/tags", query, XmlTagsResponse.class, "artist genres");

		final List<JSATuple<String, String>> genres = new ArrayList<>();
		final List<String> names = new ArrayList<>();
		// A missing tags element leaves both lists empty, and replaceGenres is then still called
		// with the empty list.
		if (response.tags != null) {
			for (final XmlTag tag : response.tags) {
				// Each pair is the tag's id attribute and its text, and either may be null when
				// the element lacks it.
				genres.add(new JSATuple<>(tag.id, tag.text));
				names.add(tag.text);
			}
		}
		// Checked after the network call and before the write, so a stopped job returns the names
		// it already has but leaves the stored genres untouched. A null stoppable never stops the
		// job.
		if (stoppable != null && stoppable.isStopped()) {
			return names;
		}
		SDIArtistGenre.replaceGenres(SDIApplication.getDbHelper().getWritableDatabase(), artistSdiId, genres);
		return names;
	}

	/** {@code <response status="ok"><tags><tag id="folk"><text>Folk</text></tag>...</tags></response>} */
	@Root(name = "response", strict = false)
	public static class XmlTagsResponse extends SDIXmlResponse {
		@ElementList(name = "tags", entry = "tag", inline = true, required = false)
		@Path("tags")
		List<XmlTag> tags;
	}

	@Root(name = "tag", strict = false)
	public static class XmlTag {
		@Attribute(name = "id", required = false)
		String id;

		@Element(name = "text", required = false)
		String text;
	}
}
