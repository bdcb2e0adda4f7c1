/*
 * Stand-in for the store's track downloads (part of its web API, which can't be had here): a bought
 * track's bytes in a format it is sold in, for the signed-in buyer only. The audio is a short tone
 * it generates (a WAV file, whatever the format).
 */
package uk.co.braratra.stubserver;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * GET /media/download?trackId=..&formatId=.. (signed with the user's token): 403 unless the user's
 * locker holds the track and the track is sold in that format.
 */
final class StubDownloadHandlers implements StubStoreServer.HandlerGroup {

	private static final int SAMPLE_RATE = 8000;

	@Override
	public void register(final StubStoreServer server) {
		server.route("GET", "/media/download", request -> {
			final JsonNode user = request.user();
			final long trackId = Long.parseLong(request.param("trackId"));
			final long formatId = Long.parseLong(request.param("formatId"));
			final JsonNode track = server.data().byId("tracks", trackId);
			if (track == null || !sold(track, formatId) || !bought(server.data(), user.path("id").asLong(), track)) {
				return StubStoreServer.Response.text(403, "track not bought in this format");
			}
			return new StubStoreServer.Response(200, "audio/wav", tone(440 + (int) (trackId % 200)));
		});
	}

	private static boolean sold(final JsonNode track, final long formatId) {
		for (final JsonNode id : track.path("formatIds")) {
			if (id.asLong() == formatId) {
				return true;
			}
		}
		return false;
	}

	/** A locker entry of the user holds the track: its whole release, or the track itself. */
	private static boolean bought(final StubStoreData data, final long userId, final JsonNode track) {
		for (final JsonNode entry : data.array("lockers")) {
			if (entry.path("userId").asLong() != userId || entry.path("releaseId").asLong() != track.path("releaseId").asLong()) {
				continue;
			}
			if (entry.path("trackIds").size() == 0) {
				return true;
			}
			for (final JsonNode id : entry.path("trackIds")) {
				if (id.asLong() == track.path("id").asLong()) {
					return true;
				}
			}
		}
		return false;
	}

	/** One second of a sine tone at the given frequency: 8 kHz, 16-bit mono PCM in a WAV file. */
	static byte[] tone(final int frequency) {
		final ByteBuffer pcm = ByteBuffer.allocate(SAMPLE_RATE * 2).order(ByteOrder.LITTLE_ENDIAN);
		for (int i = 0; i < SAMPLE_RATE; i++) {
			pcm.putShort((short) (Math.sin(2 * Math.PI * frequency * i / SAMPLE_RATE) * 8000));
		}
		final ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
		header.put("RIFF".getBytes()).putInt(36 + pcm.capacity()).put("WAVE".getBytes())
				.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
				.putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2).putShort((short) 2).putShort((short) 16)
				.put("data".getBytes()).putInt(pcm.capacity());
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(header.array(), 0, 44);
		out.write(pcm.array(), 0, pcm.capacity());
		return out.toByteArray();
	}
}
