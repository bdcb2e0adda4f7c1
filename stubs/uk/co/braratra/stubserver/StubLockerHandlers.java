/*
 * Stand-in for the store API's locker (what a user has bought): pages of the user's releases with
 * their tracks and download formats, built from the data file's lockers and catalogue, in the JSON
 * the locker page job reads.
 */
package uk.co.braratra.stubserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class StubLockerHandlers implements StubStoreServer.HandlerGroup {

	@Override
	public void register(final StubStoreServer server) {
		// GET ?page=1&pageSize=n[&releaseId][&trackId]&sort=purchaseDate desc&shopid[&country]
		server.route("GET", "/user/locker", request -> {
			final long userId = request.user().path("id").asLong();
			final StubStoreData data = server.data();
			final String releaseFilter = request.param("releaseId");
			final String trackFilter = request.param("trackId");

			// one entry per release, newest purchase first, tracks of every purchase merged
			final List<JsonNode> purchases = new ArrayList<>();
			data.array("lockers").forEach(purchases::add);
			purchases.sort((a, b) -> b.path("purchaseDate").asText().compareTo(a.path("purchaseDate").asText()));
			final Map<Long, ObjectNode> releases = new LinkedHashMap<>();
			for (final JsonNode purchase : purchases) {
				final long releaseId = purchase.path("releaseId").asLong();
				final ObjectNode release = data.byId("releases", releaseId);
				if (purchase.path("userId").asLong() != userId || release == null
						|| (releaseFilter != null && !releaseFilter.equals(Long.toString(releaseId)))) {
					continue;
				}
				ObjectNode lockerRelease = releases.get(releaseId);
				if (lockerRelease == null) {
					lockerRelease = StubStoreServer.JSON.createObjectNode();
					lockerRelease.set("release", summary(data, release));
					lockerRelease.put("purchaseDate", purchase.path("purchaseDate").asText());
					lockerRelease.putObject("lockerTracks").putArray("lockerTrack");
					releases.put(releaseId, lockerRelease);
				}
				final ArrayNode lockerTracks = (ArrayNode) lockerRelease.path("lockerTracks").path("lockerTrack");
				final JsonNode trackIds = purchase.path("trackIds").size() > 0 ? purchase.path("trackIds") : release.path("trackIds");
				for (final JsonNode trackId : trackIds) {
					final ObjectNode track = data.byId("tracks", trackId.asLong());
					if (track != null && (trackFilter == null || trackFilter.equals(trackId.asText()))) {
						lockerTracks.add(lockerTrack(request.baseUrl(), data, track, purchase));
					}
				}
			}
			if (trackFilter != null) {
				releases.values().removeIf(r -> r.path("lockerTracks").path("lockerTrack").size() == 0);
			}

			final int page = request.intParam("page", 1);
			final int pageSize = request.intParam("pageSize", 10);
			final List<ObjectNode> all = new ArrayList<>(releases.values());
			final ObjectNode answer = StubStoreServer.JSON.createObjectNode().put("status", "ok");
			final ObjectNode wrapper = answer.putObject("locker").putObject("lockerReleases");
			wrapper.put("page", page).put("pageSize", pageSize).put("totalItems", all.size());
			final ArrayNode list = wrapper.putArray("lockerRelease");
			for (int i = (page - 1) * pageSize; i < Math.min(all.size(), page * pageSize); i++) {
				list.add(all.get(i));
			}
			// the app's own locker update asks for the API's XML form of the same answer
			final String accept = request.header("Accept");
			if (accept != null && accept.contains("xml")) {
				return StubStoreServer.Response.xml(xml(data, answer));
			}
			return StubStoreServer.Response.json(answer);
		});
	}

	/**
	 * The XML form of a locker answer, as the API gives it: the JSON's objects as elements, an
	 * "id" as the element's attribute, arrays as repeated elements; releases also carry their
	 * label, release date and availability, tracks their number and duration.
	 */
	static String xml(final StubStoreData data, final ObjectNode answer) {
		final ObjectNode copy = answer.deepCopy();
		for (final JsonNode lockerRelease : copy.path("locker").path("lockerReleases").path("lockerRelease")) {
			final ObjectNode release = (ObjectNode) lockerRelease.path("release");
			final ObjectNode stored = data.byId("releases", release.path("id").asLong());
			if (stored != null) {
				final ObjectNode label = data.byId("labels", stored.path("labelId").asLong());
				if (label != null) {
					release.putObject("label").put("label", label.path("name").asText());
				}
				release.putObject("download").put("releaseDate", stored.path("releaseDate").asText(""));
			}
			((ObjectNode) lockerRelease).put("available", true);
			for (final JsonNode lockerTrack : lockerRelease.path("lockerTracks").path("lockerTrack")) {
				final ObjectNode track = (ObjectNode) lockerTrack.path("track");
				final ObjectNode storedTrack = data.byId("tracks", track.path("id").asLong());
				if (storedTrack != null) {
					track.put("trackNumber", storedTrack.path("trackNumber").asInt()).put("duration", storedTrack.path("duration").asInt());
				}
			}
		}
		final StringBuilder xml = new StringBuilder("<response status=\"").append(esc(copy.path("status").asText())).append("\">");
		copy.remove("status");
		appendFields(xml, copy);
		return xml.append("</response>").toString();
	}

	private static void appendFields(final StringBuilder xml, final JsonNode object) {
		object.fields().forEachRemaining(field -> {
			if (field.getValue().isArray()) {
				field.getValue().forEach(item -> appendElement(xml, field.getKey(), item));
			} else {
				appendElement(xml, field.getKey(), field.getValue());
			}
		});
	}

	private static void appendElement(final StringBuilder xml, final String name, final JsonNode value) {
		xml.append('<').append(name);
		if (value.isObject()) {
			final ObjectNode fields = ((ObjectNode) value).deepCopy();
			if (fields.has("id") && fields.path("id").isValueNode()) {
				xml.append(" id=\"").append(esc(fields.path("id").asText())).append('"');
				fields.remove("id");
			}
			xml.append('>');
			appendFields(xml, fields);
		} else {
			xml.append('>').append(esc(value.asText()));
		}
		xml.append("</").append(name).append('>');
	}

	private static String esc(final String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** A release or track as the API shows it inside other answers: id, title, version, artist, image. */
	static ObjectNode summary(final StubStoreData data, final JsonNode item) {
		final ObjectNode node = StubStoreServer.JSON.createObjectNode();
		node.put("id", item.path("id").asLong()).put("title", item.path("title").asText()).put("version", item.path("version").asText(""));
		final ObjectNode artist = data.byId("artists", item.path("artistId").asLong());
		node.putObject("artist").put("id", item.path("artistId").asLong()).put("name", artist == null ? "" : artist.path("name").asText())
				.put("appearsAs", artist == null ? "" : artist.path("name").asText());
		if (item.has("image")) {
			node.put("image", item.path("image").asText());
		}
		return node;
	}

	private static ObjectNode lockerTrack(final String baseUrl, final StubStoreData data, final JsonNode track, final JsonNode purchase) {
		final ObjectNode node = StubStoreServer.JSON.createObjectNode();
		node.set("track", summary(data, track));
		node.put("purchaseDate", purchase.path("purchaseDate").asText());
		final ArrayNode urls = node.putObject("downloadUrls").putArray("downloadUrl");
		for (final JsonNode formatId : track.path("formatIds")) {
			final ObjectNode format = data.byId("formats", formatId.asLong());
			if (format != null) {
				urls.addObject().put("url", baseUrl + "/media/download?trackId=" + track.path("id").asLong() + "&formatId=" + formatId.asLong())
						.set("format", format.deepCopy());
			}
		}
		return node;
	}
}
