/*
 * Stand-in for the store API's playlists: list (the user's own, or another user's public ones),
 * get, create, replace, update details, add, move and delete tracks, and delete, stored in the
 * data's "playlists" array and changed for real. JSON in and out; changes that fail on a missing
 * playlist or track answer with the XML error the jobs read (code 2002), a playlist of another user
 * with code 1002.
 */
package uk.co.braratra.stubserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.List;

import uk.co.braratra.stubserver.StubStoreServer.Response;

final class StubPlaylistHandlers implements StubStoreServer.HandlerGroup {

	private StubStoreData mData;

	@Override
	public void register(final StubStoreServer server) {
		mData = server.data();

		server.route("GET", "/user/playlists", request -> list(request, request.user().path("id").asLong(), true));
		// GET ?user=id:N: that user's public playlists (all of them for the user himself)
		server.route("GET", "/playlists", request -> {
			final JsonNode caller = request.signedBy();
			final String user = request.param("user");
			if (user == null || !user.startsWith("id:")) {
				return Response.text(400, "user=id:N required");
			}
			final long userId = Long.parseLong(user.substring(3));
			return list(request, userId, caller != null && caller.path("id").asLong() == userId);
		});
		server.route("GET", "/playlists/{id}", request -> {
			final JsonNode caller = request.signedBy();
			final ObjectNode playlist = mData.byId("playlists", request.path("id"));
			if (playlist == null || !(playlist.path("visibility").asText().equals("Public") || owns(caller, playlist))) {
				final ObjectNode error = StubStoreServer.JSON.createObjectNode().put("status", "error");
				error.putObject("error").put("code", 2001).put("description", "playlist not found");
				return Response.json(error);
			}
			final ObjectNode answer = StubStoreServer.JSON.createObjectNode().put("status", "ok");
			answer.set("playlist", playlist.deepCopy().without("userId"));
			return Response.json(answer);
		});
		server.route("POST", "/playlists", request -> {
			final JsonNode user = request.user();
			final JsonNode body = request.json();
			final String id = mData.nextId("pl");
			final ObjectNode playlist = mData.array("playlists").addObject();
			playlist.put("id", id).put("userId", user.path("id").asLong());
			details(playlist, body);
			playlist.putArray("tracks");
			addTracks(playlist, body.path("tracks"));
			return Response.json(StubStoreServer.JSON.createObjectNode().put("status", "ok").put("id", id))
					.header("Location", request.baseUrl() + "/playlists/" + id);
		});
		// replace name, visibility, annotations and the whole track list; tracks come as
		// {"trackExternalId"}: an entry of this playlist (or else of any of the user's playlists)
		// with that track id is kept, otherwise the catalogue's track of that id is put in
		server.route("POST", "/playlists/{id}", request -> change(request, (user, playlist, body) -> {
			details(playlist, body);
			final List<JsonNode> old = new ArrayList<>();
			playlist.withArray("tracks").forEach(old::add);
			final ArrayNode tracks = playlist.putArray("tracks");
			for (final JsonNode wanted : body.path("tracks")) {
				final String trackId = wanted.path("trackExternalId").asText();
				JsonNode entry = take(old, trackId);
				if (entry == null) {
					final List<JsonNode> others = new ArrayList<>();
					for (final JsonNode other : mData.array("playlists")) {
						if (other.path("userId").asLong() == user.path("id").asLong()) {
							other.path("tracks").forEach(others::add);
						}
					}
					entry = take(others, trackId);
					entry = entry != null ? ((ObjectNode) entry.deepCopy()).put("id", mData.nextId("pt")).put("addedAt", StubStoreData.now())
							: catalogueTrack(trackId);
				}
				tracks.add(entry);
			}
			return null;
		}));
		server.route("POST", "/playlists/{id}/details", request -> change(request, (user, playlist, body) -> {
			details(playlist, body);
			return null;
		}));
		server.route("DELETE", "/playlists/{id}", request -> change(request, (user, playlist, body) -> {
			mData.array("playlists").remove(indexOf(mData.array("playlists"), playlist.path("id").asText()));
			return null;
		}));
		server.route("POST", "/playlists/{id}/tracks", request -> {
			final JsonNode user = request.user();
			final ObjectNode playlist = mData.byId("playlists", request.path("id"));
			if (playlist == null || !owns(user, playlist)) {
				return Response.text(404, "no such playlist of this user");
			}
			addTracks(playlist, request.json());
			playlist.put("lastUpdated", StubStoreData.now());
			return Response.json(StubStoreServer.JSON.createObjectNode().put("status", "ok"));
		});
		server.route("DELETE", "/playlists/{id}/tracks/{track}", request -> change(request, (user, playlist, body) -> {
			final int index = indexOf(playlist.withArray("tracks"), request.path("track"));
			if (index < 0) {
				return error(2002, "playlist track not found");
			}
			playlist.withArray("tracks").remove(index);
			return null;
		}));
		// body {"pos": id of the track to follow, or "0" for the start}
		server.route("POST", "/playlists/{id}/tracks/{track}/move", request -> change(request, (user, playlist, body) -> {
			final ArrayNode tracks = playlist.withArray("tracks");
			final int from = indexOf(tracks, request.path("track"));
			final String after = body.path("pos").asText("0");
			if (from < 0 || (!after.equals("0") && indexOf(tracks, after) < 0)) {
				return error(2002, "playlist track not found");
			}
			final JsonNode moved = tracks.remove(from);
			tracks.insert(after.equals("0") ? 0 : indexOf(tracks, after) + 1, moved);
			return null;
		}));
	}

	private interface Change {
		Response apply(JsonNode user, ObjectNode playlist, JsonNode body) throws Exception;
	}

	/** A change to one of the user's playlists: empty answer when done, the XML error otherwise. */
	private Response change(final StubStoreServer.Request request, final Change change) throws Exception {
		final JsonNode user = request.user();
		final ObjectNode playlist = mData.byId("playlists", request.path("id"));
		if (playlist == null) {
			return error(2002, "playlist not found");
		} else if (!owns(user, playlist)) {
			return error(1002, "playlist of another user");
		}
		final JsonNode body = request.body().isEmpty() ? StubStoreServer.JSON.createObjectNode() : request.json();
		final Response failed = change.apply(user, playlist, body);
		if (failed != null) {
			return failed;
		}
		playlist.put("lastUpdated", StubStoreData.now());
		return Response.empty();
	}

	private Response list(final StubStoreServer.Request request, final long userId, final boolean withPrivate) {
		final List<ObjectNode> found = new ArrayList<>();
		for (final JsonNode playlist : mData.array("playlists")) {
			if (playlist.path("userId").asLong() == userId && (withPrivate || playlist.path("visibility").asText().equals("Public"))) {
				final ObjectNode summary = ((ObjectNode) playlist.deepCopy()).without(List.of("tracks", "userId"));
				found.add(summary.put("trackCount", playlist.path("tracks").size()));
			}
		}
		final int page = request.intParam("page", 1);
		final int pageSize = request.intParam("pageSize", 10);
		final ObjectNode answer = StubStoreServer.JSON.createObjectNode().put("status", "ok");
		final ObjectNode playlists = answer.putObject("playlists").put("page", page).put("pageSize", pageSize).put("totalItems", found.size());
		final ArrayNode list = playlists.putArray("playlist");
		found.stream().skip((long) (page - 1) * pageSize).limit(pageSize).forEach(list::add);
		return Response.json(answer);
	}

	private static boolean owns(final JsonNode user, final JsonNode playlist) {
		return user != null && user.path("id").asLong() == playlist.path("userId").asLong();
	}

	private static Response error(final int code, final String text) {
		return Response.xml("<response status=\"error\"><error code=\"" + code + "\"><errorMessage>" + text + "</errorMessage></error></response>");
	}

	private void details(final ObjectNode playlist, final JsonNode body) {
		for (final String field : new String[]{"name", "visibility", "annotations"}) {
			if (body.has(field)) {
				playlist.set(field, body.get(field));
			}
		}
		if (!playlist.has("annotations")) {
			playlist.putObject("annotations");
		}
		playlist.put("lastUpdated", StubStoreData.now());
	}

	/** Appends tracks sent as {source, trackId, trackTitle, ...}, each getting a new playlist track id. */
	private void addTracks(final ObjectNode playlist, final JsonNode tracks) {
		for (final JsonNode track : tracks) {
			final ObjectNode entry = ((ObjectNode) track.deepCopy()).put("id", mData.nextId("pt")).put("addedAt", StubStoreData.now());
			final JsonNode known = mData.byId("tracks", track.path("trackId").asText());
			if (known != null && known.has("image")) {
				entry.put("image", known.path("image").asText());
			}
			playlist.withArray("tracks").add(entry);
		}
	}

	private ObjectNode catalogueTrack(final String trackId) {
		final ObjectNode entry = StubStoreServer.JSON.createObjectNode().put("id", mData.nextId("pt")).put("trackId", trackId).put("source", "");
		final JsonNode track = mData.byId("tracks", trackId);
		if (track != null) {
			final JsonNode release = mData.byId("releases", track.path("releaseId").asText());
			final JsonNode artist = mData.byId("artists", track.path("artistId").asText());
			entry.put("trackTitle", track.path("title").asText()).put("trackVersion", track.path("version").asText(""))
					.put("artistAppearsAs", artist == null ? "" : artist.path("name").asText())
					.put("releaseId", track.path("releaseId").asText());
			if (release != null) {
				entry.put("releaseTitle", release.path("title").asText()).put("releaseVersion", release.path("version").asText(""))
						.put("releaseArtistAppearsAs", artist == null ? "" : artist.path("name").asText());
			}
		}
		return entry.put("addedAt", StubStoreData.now());
	}

	/** Removes and returns the first entry with this track id, or null. */
	private static JsonNode take(final List<JsonNode> entries, final String trackId) {
		for (int i = 0; i < entries.size(); i++) {
			if (entries.get(i).path("trackId").asText().equals(trackId)) {
				return entries.remove(i);
			}
		}
		return null;
	}

	private static int indexOf(final ArrayNode array, final String id) {
		for (int i = 0; i < array.size(); i++) {
			if (array.get(i).path("id").asText().equals(id)) {
				return i;
			}
		}
		return -1;
	}
}
