/*
 * Fetches one artist from the store's artist details endpoint and turns the parsed answer into an
 * SDIArtist. executeStoppable reads the store id from the bundle built by createBundle and sends
 * it as the "artistid" query value through SDIXmlResponse.fetch. It then converts the XmlArtist it
 * gets back with toArtist. XmlArtist is also the artist shape inside the release and track answers
 * of the sibling jobs, which read only its id and name.
 */
package uk.co.braratra.android.library.eo.server.job;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import java.io.Serializable;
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

import uk.co.braratra.android.library.eo.SDIArtist;
import uk.co.braratra.android.library.eo.server.xml.SDIXmlResponse;

/**
 * Asks the store for one artist's details (name, the name the artist appears as, image) by the
 * artist's store id; the result is the store artist, null when the store can't answer.
 */
public class SDIGetArtistDetailsJob extends JSABackgroundJob.SimpleBackgroundJob<SDIArtist> {

	private static final String EXTRA_ARTIST_SDI_ID = "extra_artist_sdi_id";

	/** The job's parameters: the artist's store id. */
	public static Bundle createBundle(long artistSdiId) {
		final Bundle bundle = new Bundle();
		bundle.putLong(EXTRA_ARTIST_SDI_ID, artistSdiId);
		return bundle;
	}

	@Override
	public SDIArtist executeStoppable(Context context, Bundle params, Handler handler, JSAStoppableProcess stoppable) throws Exception {
		// Without the key the id falls back to -1, so a bundle not made by createBundle still
		// sends a request, with "artistid" set to "-1".
		final long artistSdiId = params.getLong(EXTRA_ARTIST_SDI_ID, -1L);
		final List<JSATuple<String, String>> query = new ArrayList<>();
		query.add(new JSATuple<>("artistid", Long.toString(artistSdiId)));
		final XmlArtistResponse response = SDIXmlResponse.fetch(context, "/1.2/artist/details", query, XmlArtistResponse.class, "artist details");
		return response.artist.toArtist();
	}

	/** {@code <response status="ok"><artist id=".."><name/><appearsAs/><image/></artist></response>} */
	@Root(name = "response", strict = false)
	public static class XmlArtistResponse extends SDIXmlResponse {
		/**
		 * Optional, so an answer without the element still parses and leaves the field null; isOk
		 * below is what tells that case apart.
		 */
		@Element(name = "artist", required = false)
		XmlArtist artist;

		/** Ok, and with the artist. */
		@Override
		public boolean isOk() {
			// An answer whose status is ok but which carries no artist element still counts as not
			// ok here.
			return super.isOk() && artist != null;
		}
	}

	/** {@code <response status="ok"><artists page=".."><artist id="..">...</artist></artists></response>} */
	@Root(name = "response", strict = false)
	public static class XmlArtistsResponse extends SDIXmlResponse {
		@ElementList(name = "artists", entry = "artist", inline = true, required = false)
		@Path("artists")
		List<XmlArtist> artists;

		/** The artists, empty when there are none. */
		public List<XmlArtist> getArtists() {
			// Returns a new empty list each call when the element was missing, so callers can
			// iterate without a null check.
			return artists != null ? artists : new ArrayList<XmlArtist>();
		}
	}

	/** An artist as the store's answers give it. */
	@Root(name = "artist", strict = false)
	public static class XmlArtist implements Serializable {
		private static final long serialVersionUID = 1L;

		@Attribute(name = "id", required = false)
		long id = -1L;

		@Element(name = "name", required = false)
		String name;

		@Element(name = "appearsAs", required = false)
		String appearsAs;

		@Element(name = "image", required = false)
		String image;

		@Element(name = "url", required = false)
		String url;

		public long getId() {
			return id;
		}

		public String getName() {
			return name;
		}

		public String getImageUrl() {
			return image;
		}

		/** The store artist (type 0) under its store id. */
		SDIArtist toArtist() {
			final SDIArtist artist = new SDIArtist();
			artist.setType(0);
			artist.setId(id);
			artist.setName(name);
			// Falls back to the plain name, so an artist with no appearsAs element appears under
			// its name.
			artist.setAppearsAs(appearsAs != null ? appearsAs : name);
			artist.setImageUrl(image);
			// A url is set only when the answer gives one; otherwise the SDIArtist keeps whatever
			// url it starts with.
			if (url != null) {
				artist.setUrl(url);
			}
			return artist;
		}
	}
}
