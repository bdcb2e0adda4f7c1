/*
 * Stand-in for the store's back-end data (consumers, users, catalogue, lockers, playlists): the data
 * file stubs/store-data.json, read into memory and changed there by the stand-in server's handlers.
 */
package uk.co.braratra.stubserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The data as one JSON tree. Top-level arrays: consumers {key, secret}; users {id, email, password,
 * token, tokenSecret}; artists {id, name}; releases {id, title, version, artistId, image, trackIds};
 * tracks {id, title, version, artistId, releaseId, formatIds}; formats {id, fileFormat, bitRate,
 * drmFree}; lockers {userId, releaseId, trackIds, purchaseDate}; playlists (see
 * {@link StubPlaylistHandlers}). Other handler groups may add arrays of their own through
 * {@link #array(String)}.
 */
public final class StubStoreData {

	public static final String DEFAULT_FILE = "stubs/store-data.json";

	private final ObjectNode mRoot;
	private long mNextId = 1;

	private StubStoreData(final ObjectNode root) {
		mRoot = root;
	}

	public static StubStoreData load(final File file) throws IOException {
		return new StubStoreData((ObjectNode) StubStoreServer.JSON.readTree(file));
	}

	/** The data file shipped in stubs/, read afresh (each server gets its own copy to change). */
	public static StubStoreData load() throws IOException {
		return load(new File(DEFAULT_FILE));
	}

	public synchronized ArrayNode array(final String name) {
		return mRoot.withArray(name);
	}

	/** The element of array {@code name} whose "id" reads as {@code id}, or null. */
	public synchronized ObjectNode find(final String name, final String field, final String value) {
		for (final JsonNode node : array(name)) {
			if (node.path(field).asText().equals(value)) {
				return (ObjectNode) node;
			}
		}
		return null;
	}

	public ObjectNode byId(final String name, final Object id) {
		return id == null ? null : find(name, "id", String.valueOf(id));
	}

	public ObjectNode consumer(final String key) {
		return key == null ? null : find("consumers", "key", key);
	}

	public ObjectNode userByToken(final String token) {
		return find("users", "token", token);
	}

	public ObjectNode userByEmail(final String email) {
		return email == null ? null : find("users", "email", email);
	}

	/** The user whose email and password match, holding the access token and secret; or null. */
	public synchronized ObjectNode signIn(final String email, final String password) {
		final ObjectNode user = userByEmail(email);
		return user != null && user.path("password").asText().equals(password) ? user : null;
	}

	/** Puts a bought release (or some of its tracks) into the user's locker. */
	public synchronized void addToLocker(final long userId, final long releaseId, final long... trackIds) {
		final ObjectNode entry = array("lockers").addObject();
		entry.put("userId", userId).put("releaseId", releaseId).put("purchaseDate", now());
		final ArrayNode tracks = entry.putArray("trackIds");
		for (final long trackId : trackIds) {
			tracks.add(trackId);
		}
	}

	/** A new id, unique within this data, e.g. "pl-7". */
	public synchronized String nextId(final String prefix) {
		return prefix + "-" + mNextId++;
	}

	/** Now, in the timestamp form the API uses. */
	public static String now() {
		final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date());
	}
}
