/*
 * Models one message, in either direction, between the app and the watch. The TYPE constants pick
 * the action: requests from the watch share their type with the app's answers, and the rest are
 * commands. Details is one open set of optional fields, and each message fills only the ones it
 * needs. The wrapper types leave unset fields as null rather than zero or false.
 */
package uk.co.braratra.android.library.service.remoteservice.command.gear2;

import java.util.List;

import nz.co.meldavia.android.proguard.JSAKeepNames;

/**
 * A message between the app and the watch, sent as JSON made from its fields: its type, a status
 * (0 for success), its details and an error text.
 */
@JSAKeepNames
public class Gear2Message {

    /** The watch asks for the current track; the app answers with it. */
    public static final String TYPE_NOW_PLAYING = "now_playing";
    /** The watch asks for the play queue; the app answers with it. */
    public static final String TYPE_PLAY_QUEUE = "play_queue";
    /** The watch asks for the current track's album image; the app sends it as a file. */
    public static final String TYPE_ALBUM_IMAGE = "album_image";
    /**
     * Commands from the watch that carry no details; the app acts on the player and sends nothing
     * back.
     */
    public static final String TYPE_TOGGLE_PLAY_PAUSE = "toggle_play_pause";
    public static final String TYPE_NEXT = "next";
    public static final String TYPE_PREVIOUS = "previous";
    /** The watch picks a queue position to play. */
    public static final String TYPE_PLAY_QUEUE_POSITION = "play_queue_position";

    private String type;
    /**
     * A primitive, so a message that never sets it has status 0, the success value.
     */
    private int status;
    private Details details;
    private String error;

    /**
     * Leaves every field unset: type and details are null, and status is 0.
     */
    public Gear2Message() {
    }

    public Gear2Message(String type, Details details) {
        this.type = type;
        this.details = details;
    }

    public String getType() {
        return type;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public Details getDetails() {
        return details;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    @Override
    public String toString() {
        return "Gear2Message{" + type + ", " + status + ", " + details + ", " + error + "}";
    }

    /**
     * What a message carries: a track (title, artist, album), a play state, a queue, a queue
     * position or a file.
     */
    @JSAKeepNames
    public static class Details {
        private String title;
        private String artist;
        private String album;
        private Boolean playing;
        /**
         * Queue entries are themselves Details built by track, so a queue is a list of track
         * details.
         */
        private List<Details> items;
        /**
         * Integer rather than int, so a message without a position can be told apart from position
         * 0; getPosition then returns null.
         */
        private Integer position;
        private String filePath;

        public Details() {
        }

        public static Details track(CharSequence title, CharSequence artist, CharSequence album) {
            final Details details = new Details();
            // Each text becomes a String and a null input stays null, so missing track fields are
            // simply absent.
            details.title = title != null ? title.toString() : null;
            details.artist = artist != null ? artist.toString() : null;
            details.album = album != null ? album.toString() : null;
            return details;
        }

        public void setPlaying(boolean playing) {
            this.playing = playing;
        }

        public void setItems(List<Details> items) {
            this.items = items;
        }

        public Integer getPosition() {
            return position;
        }

        public void setPosition(int position) {
            this.position = position;
        }

        public String getFilePath() {
            return filePath;
        }

        protected void setFilePath(String filePath) {
            this.filePath = filePath;
        }

        @Override
        public String toString() {
            return "Details{" + title + ", " + artist + ", " + album + ", " + playing + ", " + position + ", " + filePath + "}";
        }
    }
}
