/*
 * Stand-in for the store's track previews (part of its web API, which can't be had here): a short
 * clip of any track in a format it is sold in, for anyone. The audio is a tone it generates.
 */
package uk.co.braratra.stubserver;

import com.fasterxml.jackson.databind.JsonNode;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * GET /media/preview?trackId=..&formatId=..: a preview clip, 404 for a track not in the catalogue
 * or a format it is not sold in.
 */
final class StubPreviewHandlers implements StubStoreServer.HandlerGroup {

	private static final int SAMPLE_RATE = 8000;

	@Override
	public void register(final StubStoreServer server) {
		server.route("GET", "/media/preview", request -> {
			final long trackId = Long.parseLong(request.param("trackId"));
			final long formatId = Long.parseLong(request.param("formatId"));
			final JsonNode track = server.data().byId("tracks", trackId);
			if (track == null || !soldIn(track, formatId)) {
				return StubStoreServer.Response.text(404, "no preview of this track in this format");
			}
			return new StubStoreServer.Response(200, "audio/wav", tone(660 + (int) (trackId % 200)));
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

	/** Half a second of a sine tone: 8 kHz, 16-bit mono PCM in a WAV file. */
	static byte[] tone(final int frequency) {
		final int samples = SAMPLE_RATE / 2;
		final ByteBuffer wav = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
		wav.put("RIFF".getBytes()).putInt(36 + samples * 2).put("WAVE".getBytes())
				.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
				.putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2).putShort((short) 2).putShort((short) 16)
				.put("data".getBytes()).putInt(samples * 2);
		for (int i = 0; i < samples; i++) {
			wav.putShort((short) (Math.sin(2 * Math.PI * frequency * i / SAMPLE_RATE) * 8000));
		}
		return wav.array();
	}
}
