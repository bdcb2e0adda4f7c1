/*
 * Stand-in for the store API's catalogue: the country lookup, releases and their tracks, artists
 * (details, genres, releases, top tracks, similar), release genres and reviews, genres, charts, search, recommendations, merchandising
 * and editorial lists, the app's current version, and cover and artist images (plain
 * placeholders). Built from the data file's catalogue; a known consumer key is enough to read it
 * (a signature, when sent, is checked). Lists answer in the XML the app's parsers read, or as JSON
 * when the request accepts application/json.
 */
package uk.co.braratra.stubserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Predicate;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import uk.co.braratra.stubserver.StubStoreServer.HttpError;
import uk.co.braratra.stubserver.StubStoreServer.Request;
import uk.co.braratra.stubserver.StubStoreServer.Response;

final class StubCatalogueHandlers implements StubStoreServer.HandlerGroup {

	private StubStoreData mData;

	@Override
	public void register(final StubStoreServer server) {
		mData = server.data();

		// the country of the address in ?ip (else the caller's, which here is always this machine)
		server.route("GET", "/1.2/country/resolve", request -> {
			caller(request);
			final String ip = request.param("ip") == null ? "127.0.0.1" : request.param("ip");
			String code = mData.array("countries").size() == 0 ? "" : null;
			for (final JsonNode country : mData.array("countries")) {
				if (code == null && ip.startsWith(country.path("ipPrefix").asText())) {
					code = country.path("countryCode").asText();
				}
			}
			return Response.xml("<response status=\"ok\"><countryCode>" + esc(code == null ? "" : code) + "</countryCode></response>");
		});

		server.route("GET", "/1.2/release/details", request -> {
			caller(request);
			final ObjectNode release = required("releases", request.param("releaseid"));
			return answer(request, "", List.of(release), "release");
		});
		server.route("GET", "/1.2/release/tracks", request -> {
			caller(request);
			final ObjectNode release = required("releases", request.param("releaseid"));
			return answer(request, "tracks", items("tracks", release.path("trackIds")), "track");
		});
		// the release's genres ("tags"), in the data file's genre order
		server.route("GET", "/1.2/release/tags", request -> {
			caller(request);
			final ObjectNode release = required("releases", request.param("releaseid"));
			final List<ObjectNode> tags = new ArrayList<>();
			mData.array("genres").forEach(g -> {
				if (contains(release.path("genreIds"), g.path("id").asText())) {
					tags.add((ObjectNode) g);
				}
			});
			return answer(request, "tags", tags, "tag");
		});
		// the release's reviews, as the data file's reviews give them
		server.route("GET", "/1.2/release/reviews", request -> {
			caller(request);
			final long releaseId = required("releases", request.param("releaseid")).path("id").asLong();
			return answer(request, "reviews", filter("reviews", r -> r.path("releaseId").asLong() == releaseId), "review");
		});
		server.route("GET", "/1.2/track/details", request -> {
			caller(request);
			return answer(request, "", List.of(required("tracks", request.param("trackid"))), "track");
		});
		server.route("GET", "/1.2/artist/details", request -> {
			caller(request);
			return answer(request, "", List.of(required("artists", request.param("artistid"))), "artist");
		});
		// ?artistid[&type=album|single]
		server.route("GET", "/1.2/artist/releases", request -> {
			caller(request);
			final long artistId = required("artists", request.param("artistid")).path("id").asLong();
			final String type = request.param("type");
			return answer(request, "releases", filter("releases", r -> r.path("artistId").asLong() == artistId
					&& (type == null || type.isEmpty() || type.equalsIgnoreCase(r.path("type").asText("album")))), "release");
		});
		// the artist's tracks, most charted first
		server.route("GET", "/1.2/artist/toptracks", request -> {
			caller(request);
			final long artistId = required("artists", request.param("artistid")).path("id").asLong();
			final List<ObjectNode> tracks = chartOrdered("tracks", filter("tracks", t -> t.path("artistId").asLong() == artistId));
			return answer(request, "tracks", tracks, "track");
		});
		// artists sharing a genre with the artist
		server.route("GET", "/1.2/artist/similar", request -> {
			caller(request);
			final ObjectNode artist = required("artists", request.param("artistid"));
			final Set<String> genres = genresOfArtist(artist.path("id").asLong());
			return answer(request, "artists", filter("artists", a -> a.path("id").asLong() != artist.path("id").asLong()
					&& genresOfArtist(a.path("id").asLong()).stream().anyMatch(genres::contains)), "artist");
		});
		// the artist's genres ("tags"): those of the artist's releases, in the data file's genre order
		server.route("GET", "/1.2/artist/tags", request -> {
			caller(request);
			final Set<String> genres = genresOfArtist(required("artists", request.param("artistid")).path("id").asLong());
			final List<ObjectNode> tags = new ArrayList<>();
			mData.array("genres").forEach(g -> {
				if (genres.contains(g.path("id").asText())) {
					tags.add((ObjectNode) g);
				}
			});
			return answer(request, "tags", tags, "tag");
		});

		// genres ("tags"), and the releases or artists of one genre (?tags=id)
		server.route("GET", "/1.2/tag", request -> {
			caller(request);
			final List<ObjectNode> genres = new ArrayList<>();
			mData.array("genres").forEach(g -> genres.add((ObjectNode) g));
			return answer(request, "tags", genres, "tag");
		});
		server.route("GET", "/1.2/tag/release", request -> {
			caller(request);
			final String tag = request.param("tags");
			return answer(request, "releases", filter("releases", r -> contains(r.path("genreIds"), tag)), "release");
		});
		server.route("GET", "/1.2/tag/artist", request -> {
			caller(request);
			final String tag = request.param("tags");
			return answer(request, "artists", filter("artists", a -> genresOfArtist(a.path("id").asLong()).contains(tag)), "artist");
		});

		// charts, in the order the data file ranks them
		for (final String kind : new String[]{"release", "track", "artist"}) {
			server.route("GET", "/1.2/" + kind + "/chart", request -> {
				caller(request);
				final List<ObjectNode> all = new ArrayList<>();
				for (final JsonNode id : mData.array(chart(kind + "s"))) {
					final ObjectNode item = mData.byId(kind + "s", id.asLong());
					if (item != null) {
						all.add(item);
					}
				}
				return chartAnswer(request, all, kind);
			});
			// ?q: title (and for releases and tracks the artist's name) containing q, any case
			server.route("GET", "/1.2/" + kind + "/search", request -> {
				caller(request);
				final String q = request.param("q") == null ? "" : request.param("q").toLowerCase(Locale.ROOT);
				return answer(request, kind + "s", filter(kind + "s", item -> {
					final String name = item.has("title") ? item.path("title").asText() : item.path("name").asText();
					final ObjectNode artist = mData.byId("artists", item.path("artistId").asLong());
					return name.toLowerCase(Locale.ROOT).contains(q)
							|| (artist != null && artist.path("name").asText().toLowerCase(Locale.ROOT).contains(q));
				}), kind);
			});
		}

		// ?releaseid: releases sharing a genre with it; without one, with what the user owns
		server.route("GET", "/1.2/release/recommend", request -> {
			final JsonNode user = caller(request);
			final Set<Long> owned = new LinkedHashSet<>();
			final Set<String> genres = new LinkedHashSet<>();
			if (request.param("releaseid") != null) {
				final ObjectNode release = required("releases", request.param("releaseid"));
				owned.add(release.path("id").asLong());
				release.path("genreIds").forEach(g -> genres.add(g.asText()));
			} else if (user != null) {
				for (final JsonNode purchase : mData.array("lockers")) {
					if (purchase.path("userId").asLong() == user.path("id").asLong()) {
						owned.add(purchase.path("releaseId").asLong());
						final ObjectNode release = mData.byId("releases", purchase.path("releaseId").asLong());
						if (release != null) {
							release.path("genreIds").forEach(g -> genres.add(g.asText()));
						}
					}
				}
			}
			return answer(request, "releases", filter("releases", r -> !owned.contains(r.path("id").asLong())
					&& (genres.isEmpty() || anyGenre(r, genres))), "release");
		});

		// merchandising lists by key: the list (with the url of its releases), and its releases
		server.route("GET", "/1.2/merchandising/list/{key}", request -> {
			caller(request);
			final ObjectNode list = merchandising(request.path("key"));
			final ObjectNode json = list.deepCopy();
			json.remove("releaseIds");
			json.put("releasesUrl", request.baseUrl() + "/1.2/merchandising/list/" + request.path("key") + "/releases");
			json.set("releases", releasesJson(request, items("releases", list.path("releaseIds"))));
			return Response.json(json);
		});
		server.route("GET", "/1.2/merchandising/list/{key}/releases", request -> {
			caller(request);
			return answer(request, "releases", items("releases", merchandising(request.path("key")).path("releaseIds")), "release");
		});
		// the editorial lists: every merchandising list of the shop, without releases
		server.route("GET", "/1.2/editorial/list", request -> {
			caller(request);
			final ArrayNode lists = StubStoreServer.JSON.createArrayNode();
			for (final JsonNode list : mData.array("merchandising")) {
				lists.addObject().put("key", list.path("key").asText()).put("title", list.path("title").asText())
						.put("url", request.baseUrl() + "/1.2/merchandising/list/" + list.path("key").asText());
			}
			return Response.json(lists);
		});

		// the current version of the app (?package), as the data file's appVersions give it (the last
		// entry for the package counts); the app's update check compares its own with it
		server.route("GET", "/1.2/app/version", request -> {
			caller(request);
			final String packageName = request.param("package");
			String versionName = null;
			for (final JsonNode app : mData.array("appVersions")) {
				if (packageName == null || packageName.equals(app.path("packageName").asText())) {
					versionName = app.path("versionName").asText();
				}
			}
			if (versionName == null) {
				throw new HttpError(Response.text(404, "no such app: " + packageName));
			}
			final ObjectNode json = StubStoreServer.JSON.createObjectNode();
			json.put("packageName", packageName).put("versionName", versionName);
			return Response.json(json);
		});

		// /images/{release|artist}/{id}.png: a plain placeholder, one colour per image
		server.route("GET", "/images/{kind}/{file}", request -> {
			final String id = request.path("file").replaceAll("\\..*$", "");
			final int colour = (id.hashCode() & 0x7f7f7f) | 0x404040;
			return new Response(200, "image/png", placeholderPng(64, colour));
		});
	}

	/**
	 * Catalogue requests need a known consumer key; a signed one (with a user token or not) has its
	 * signature checked too. Returns the signing user, or null.
	 */
	private JsonNode caller(final Request request) {
		if (request.param("oauth_signature") != null) {
			return request.signedBy();
		}
		if (mData.consumer(request.param("oauth_consumer_key")) == null) {
			throw new HttpError(Response.text(401, "consumer unknown"));
		}
		return null;
	}

	// ---------------------------------------------------------------- data

	private ObjectNode required(final String array, final String id) {
		final ObjectNode item = mData.byId(array, id);
		if (item == null) {
			throw new HttpError(new Response(404, "application/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
					+ "<response status=\"error\"><error code=\"2001\"><errorMessage>" + esc(array.substring(0, array.length() - 1))
					+ " not found</errorMessage></error></response>"));
		}
		return item;
	}

	private List<ObjectNode> items(final String array, final JsonNode ids) {
		final List<ObjectNode> items = new ArrayList<>();
		for (final JsonNode id : ids) {
			final ObjectNode item = mData.byId(array, id.asLong());
			if (item != null) {
				items.add(item);
			}
		}
		return items;
	}

	private List<ObjectNode> filter(final String array, final Predicate<ObjectNode> predicate) {
		final List<ObjectNode> items = new ArrayList<>();
		for (final JsonNode item : mData.array(array)) {
			if (predicate.test((ObjectNode) item)) {
				items.add((ObjectNode) item);
			}
		}
		return items;
	}

	/** The data array that ranks a chart: chartReleases, chartTracks or chartArtists (ids, top first). */
	private static String chart(final String array) {
		return "chart" + Character.toUpperCase(array.charAt(0)) + array.substring(1);
	}

	private List<ObjectNode> chartOrdered(final String array, final List<ObjectNode> items) {
		final JsonNode chart = mData.array(chart(array));
		items.sort((a, b) -> Integer.compare(rank(chart, a), rank(chart, b)));
		return items;
	}

	private static int rank(final JsonNode chart, final JsonNode item) {
		int i = 0;
		for (final JsonNode id : chart) {
			if (id.asLong() == item.path("id").asLong()) {
				return i;
			}
			i++;
		}
		return Integer.MAX_VALUE;
	}

	private Set<String> genresOfArtist(final long artistId) {
		final Set<String> genres = new LinkedHashSet<>();
		for (final JsonNode release : mData.array("releases")) {
			if (release.path("artistId").asLong() == artistId) {
				release.path("genreIds").forEach(g -> genres.add(g.asText()));
			}
		}
		return genres;
	}

	private static boolean anyGenre(final JsonNode release, final Set<String> genres) {
		for (final JsonNode g : release.path("genreIds")) {
			if (genres.contains(g.asText())) {
				return true;
			}
		}
		return false;
	}

	private static boolean contains(final JsonNode array, final String value) {
		for (final JsonNode v : array) {
			if (v.asText().equals(value)) {
				return true;
			}
		}
		return false;
	}

	private ObjectNode merchandising(final String key) {
		final ObjectNode list = mData.find("merchandising", "key", key);
		if (list == null) {
			throw new HttpError(Response.text(404, "no merchandising list " + key));
		}
		return list;
	}

	// ---------------------------------------------------------------- answers

	/** The items as XML ({@code <response status="ok"><wrapper>...}) or, when JSON is accepted, as a JSON array. */
	private Response answer(final Request request, final String wrapper, final List<ObjectNode> items, final String kind) {
		final String accept = request.header("Accept");
		if (accept != null && accept.contains("application/json")) {
			final ArrayNode json = StubStoreServer.JSON.createArrayNode();
			for (final ObjectNode item : items) {
				json.add(json(request, item, kind));
			}
			return Response.json(wrapper.isEmpty() && items.size() == 1 ? json.get(0) : json);
		}
		final int page = request.intParam("page", 1);
		final int pageSize = request.intParam("pageSize", Math.max(1, items.size()));
		final StringBuilder xml = new StringBuilder("<response status=\"ok\" version=\"1.2\">");
		if (!wrapper.isEmpty()) {
			xml.append('<').append(wrapper).append(" page=\"").append(page).append("\" pageSize=\"").append(pageSize)
					.append("\" totalItems=\"").append(items.size()).append("\">");
		}
		for (int i = (page - 1) * pageSize; i < Math.min(items.size(), page * pageSize); i++) {
			xml.append(xml(request, items.get(i), kind));
		}
		if (!wrapper.isEmpty()) {
			xml.append("</").append(wrapper).append('>');
		}
		return Response.xml(xml.append("</response>").toString());
	}

	/**
	 * A chart's page (?page, ?pageSize) as the app's chart parsers read it: {@code <response><chart>
	 * <totalItems/><chartItem><position/><release|track|artist>...</chartItem>...</chart></response>};
	 * as a JSON array of the items when JSON is accepted.
	 */
	private Response chartAnswer(final Request request, final List<ObjectNode> items, final String kind) {
		final String accept = request.header("Accept");
		if (accept != null && accept.contains("application/json")) {
			return answer(request, kind + "s", items, kind);
		}
		final int page = request.intParam("page", 1);
		final int pageSize = request.intParam("pageSize", Math.max(1, items.size()));
		final StringBuilder xml = new StringBuilder("<response status=\"ok\" version=\"1.2\"><chart><type>").append(kind)
				.append("</type><page>").append(page).append("</page><pageSize>").append(pageSize).append("</pageSize><totalItems>")
				.append(items.size()).append("</totalItems>");
		for (int i = (page - 1) * pageSize; i < Math.min(items.size(), page * pageSize); i++) {
			xml.append("<chartItem><position>").append(i + 1).append("</position>").append(xml(request, items.get(i), kind)).append("</chartItem>");
		}
		return Response.xml(xml.append("</chart></response>").toString());
	}

	private String xml(final Request request, final ObjectNode item, final String kind) {
		final long id = item.path("id").asLong();
		switch (kind) {
			case "tag":
				return "<tag id=\"" + esc(item.path("id").asText()) + "\"><text>" + esc(item.path("name").asText()) + "</text></tag>";
			case "review":
				return "<review id=\"" + id + "\"><text>" + esc(item.path("text").asText()) + "</text><author>"
						+ esc(item.path("author").asText()) + "</author></review>";
			case "artist":
				return "<artist id=\"" + id + "\"><name>" + esc(item.path("name").asText()) + "</name><appearsAs>"
						+ esc(item.path("name").asText()) + "</appearsAs><image>" + image(request, "artist", id) + "</image></artist>";
			case "track": {
				final ObjectNode release = mData.byId("releases", item.path("releaseId").asLong());
				return "<track id=\"" + id + "\"><title>" + esc(item.path("title").asText()) + "</title><version>"
						+ esc(item.path("version").asText("")) + "</version>" + artistXml(item)
						+ "<trackNumber>" + item.path("trackNumber").asInt() + "</trackNumber><duration>" + item.path("duration").asInt()
						+ "</duration><explicitContent>" + item.path("explicit").asBoolean() + "</explicitContent>"
						+ (release == null ? "" : "<release id=\"" + release.path("id").asLong() + "\"><title>" + esc(release.path("title").asText())
						+ "</title><version>" + esc(release.path("version").asText("")) + "</version>" + artistXml(release)
						+ "<image>" + image(request, "release", release.path("id").asLong()) + "</image></release>")
						+ "<url>" + request.baseUrl() + "/1.2/release/details?releaseid=" + item.path("releaseId").asLong() + "</url>"
						+ downloadXml(item, release) + "</track>";
			}
			default: {
				final ObjectNode label = mData.byId("labels", item.path("labelId").asLong());
				return "<release id=\"" + id + "\"><title>" + esc(item.path("title").asText()) + "</title><version>"
						+ esc(item.path("version").asText("")) + "</version><type>" + esc(item.path("type").asText("album")) + "</type>"
						+ artistXml(item) + "<url>" + request.baseUrl() + "/1.2/release/details?releaseid=" + id + "</url><image>"
						+ image(request, "release", id) + "</image>"
						+ (label == null ? "" : "<label id=\"" + label.path("id").asLong() + "\"><name>" + esc(label.path("name").asText()) + "</name></label>")
						+ "<explicitContent>" + item.path("explicit").asBoolean() + "</explicitContent>" + downloadXml(item, item) + "</release>";
			}
		}
	}

	private String artistXml(final JsonNode item) {
		final ObjectNode artist = mData.byId("artists", item.path("artistId").asLong());
		final String name = artist == null ? "" : esc(artist.path("name").asText());
		return "<artist id=\"" + item.path("artistId").asLong() + "\"><name>" + name + "</name><appearsAs>" + name + "</appearsAs></artist>";
	}

	/**
	 * The packages the stand-in sells an item in: the standard one at its price with its track's (or
	 * release's first track's) formats, or the item's own "packages" where the data file gives them.
	 */
	private String downloadXml(final JsonNode item, final JsonNode release) {
		final JsonNode price = item.path("price");
		final StringBuilder xml = new StringBuilder("<download>");
		if (release != null && release.has("releaseDate")) {
			xml.append("<releaseDate>").append(esc(release.path("releaseDate").asText())).append("</releaseDate>");
		}
		xml.append("<packages>");
		final JsonNode track = item.has("formatIds") ? item : mData.byId("tracks", item.path("trackIds").path(0).asLong());
		if (!item.has("packages")) {
			packageXml(xml, 2, "standard", price, track == null ? StubStoreServer.JSON.createArrayNode() : track.path("formatIds"));
		}
		// an item the data file offers in several packages: {id, description, price, formatIds} each
		for (final JsonNode aPackage : item.path("packages")) {
			packageXml(xml, aPackage.path("id").asLong(), aPackage.path("description").asText(), aPackage.path("price"), aPackage.path("formatIds"));
		}
		return xml.append("</packages></download>").toString();
	}

	private void packageXml(final StringBuilder xml, final long id, final String description, final JsonNode price, final JsonNode formatIds) {
		xml.append("<package id=\"").append(id).append("\"><description>").append(esc(description)).append("</description><price><currencyCode>")
				.append(esc(price.path("currency").asText("GBP"))).append("</currencyCode><braratraPrice>")
				.append(price.path("value").asText("0.99")).append("</braratraPrice><recommendedRetailPrice>")
				.append(price.path("rrp").asText(price.path("value").asText("0.99"))).append("</recommendedRetailPrice></price><formats>");
		for (final JsonNode formatId : formatIds) {
			final ObjectNode format = mData.byId("formats", formatId.asLong());
			if (format != null) {
				xml.append("<format id=\"").append(formatId.asLong()).append("\"><fileFormat>").append(esc(format.path("fileFormat").asText()))
						.append("</fileFormat><bitRate>").append(esc(format.path("bitRate").asText())).append("</bitRate><drmFree>")
						.append(format.path("drmFree").asBoolean()).append("</drmFree></format>");
			}
		}
		xml.append("</formats></package>");
	}

	private ObjectNode json(final Request request, final ObjectNode item, final String kind) {
		final ObjectNode json = item.deepCopy();
		if (kind.equals("release") || kind.equals("artist")) {
			json.put("image", image(request, kind, item.path("id").asLong()));
		}
		if (item.has("artistId")) {
			final ObjectNode artist = mData.byId("artists", item.path("artistId").asLong());
			json.put("artistName", artist == null ? "" : artist.path("name").asText());
		}
		return json;
	}

	private ArrayNode releasesJson(final Request request, final List<ObjectNode> releases) {
		final ArrayNode json = StubStoreServer.JSON.createArrayNode();
		releases.forEach(r -> json.add(json(request, r, "release")));
		return json;
	}

	private static String image(final Request request, final String kind, final long id) {
		return request.baseUrl() + "/images/" + kind + "/" + id + ".png";
	}

	static String esc(final String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** A size x size PNG of one colour (0xRRGGBB). */
	static byte[] placeholderPng(final int size, final int rgb) throws IOException {
		final byte[] row = new byte[1 + size * 3];
		for (int x = 0; x < size; x++) {
			row[1 + x * 3] = (byte) (rgb >> 16);
			row[2 + x * 3] = (byte) (rgb >> 8);
			row[3 + x * 3] = (byte) rgb;
		}
		final ByteArrayOutputStream raw = new ByteArrayOutputStream();
		for (int y = 0; y < size; y++) {
			raw.write(row);
		}
		final Deflater deflater = new Deflater();
		deflater.setInput(raw.toByteArray());
		deflater.finish();
		final ByteArrayOutputStream compressed = new ByteArrayOutputStream();
		final byte[] buffer = new byte[4096];
		while (!deflater.finished()) {
			compressed.write(buffer, 0, deflater.deflate(buffer));
		}
		final ByteArrayOutputStream png = new ByteArrayOutputStream();
		final DataOutputStream out = new DataOutputStream(png);
		out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
		final ByteArrayOutputStream header = new ByteArrayOutputStream();
		final DataOutputStream h = new DataOutputStream(header);
		h.writeInt(size);
		h.writeInt(size);
		h.write(new byte[]{8, 2, 0, 0, 0});
		chunk(out, "IHDR", header.toByteArray());
		chunk(out, "IDAT", compressed.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return png.toByteArray();
	}

	private static void chunk(final DataOutputStream out, final String type, final byte[] data) throws IOException {
		final byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
		out.writeInt(data.length);
		out.write(typeBytes);
		out.write(data);
		final CRC32 crc = new CRC32();
		crc.update(typeBytes);
		crc.update(data);
		out.writeInt((int) crc.getValue());
	}
}
