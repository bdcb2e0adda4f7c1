/*
 * Stand-in for the store's track previews (part of its web API, which can't be had here): a short
 * clip of any track in a format it is sold in, for anyone. The audio is a tone it generates.
 */
package uk.co.braratra.stubserver;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * GET /media/preview?trackId=..&formatId=..: a preview clip, 404 for a track not in the catalogue
 * or a format it is not sold in (the preview clip format excepted).
 */
final class StubPreviewHandlers implements StubStoreServer.HandlerGroup {

	/** The store's preview clip format, which every track has a preview in. */
	private static final long PREVIEW_FORMAT_ID = 1;

	@Override
	public void register(final StubStoreServer server) {
		server.route("GET", "/media/preview", request -> {
			final long trackId = Long.parseLong(request.param("trackId"));
			final long formatId = Long.parseLong(request.param("formatId"));
			final JsonNode track = server.data().byId("tracks", trackId);
			if (track == null || (formatId != PREVIEW_FORMAT_ID && !soldIn(track, formatId))) {
				return StubStoreServer.Response.text(404, "no preview of this track in this format");
			}
			return new StubStoreServer.Response(200, "audio/wav", StubDownloadHandlers.tone(660 + (int) (trackId % 200)));
		});
	}

	private static boolean soldIn(final JsonNode track, final long formatId) {
		for (final JsonNode id : track.path("formatIds")) {
			if (id.asLong() == formatId) {
				return true;
			}
		}
		return false;
	}
}
