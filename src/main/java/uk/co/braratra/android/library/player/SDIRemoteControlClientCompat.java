/*
 * Owns one platform RemoteControlClient created from the media button PendingIntent and forwards
 * play state, transport flags and metadata to it. To change metadata, call editMetadata, chain put
 * calls on the returned editor, then call apply. getActualRemoteControlClient hands the same
 * client to SDIRemoteControlHelper for registering with the audio manager.
 */
package uk.co.braratra.android.library.player;

import android.app.PendingIntent;
import android.graphics.Bitmap;
import android.media.RemoteControlClient;

/**
 * The lock-screen remote control client: play state, the transport buttons offered, and the
 * track's metadata and artwork.
 */
@SuppressWarnings("deprecation")
public class SDIRemoteControlClientCompat {

    private final RemoteControlClient client;

    public SDIRemoteControlClientCompat(PendingIntent mediaButtonIntent) {
        // The PendingIntent is what the system fires when a lock-screen button is pressed.
        this.client = new RemoteControlClient(mediaButtonIntent);
    }

    /** @return the platform client */
    public RemoteControlClient getActualRemoteControlClient() {
        return client;
    }

    /** Sets the play state (a RemoteControlClient.PLAYSTATE_ value). */
    public void setPlaybackState(int playbackState) {
        client.setPlaybackState(playbackState);
    }

    /** Sets the transport buttons offered (RemoteControlClient.FLAG_KEY_MEDIA_ flags). */
    public void setTransportControlFlags(int transportControlFlags) {
        client.setTransportControlFlags(transportControlFlags);
    }

    /**
     * Starts editing the metadata.
     *
     * @param startEmpty true to clear what was there
     */
    public MetadataEditorCompat editMetadata(boolean startEmpty) {
        // Each call wraps a fresh platform editor; with startEmpty false the earlier fields stay
        // and only those put again change.
        return new MetadataEditorCompat(client.editMetadata(startEmpty));
    }

    /**
     * Edits the client's metadata; apply() applies the edits.
     */
    public static class MetadataEditorCompat {

        private final RemoteControlClient.MetadataEditor editor;

        MetadataEditorCompat(RemoteControlClient.MetadataEditor editor) {
            this.editor = editor;
        }

        /**
         * Each put returns this so that calls can be chained before apply.
         */
        public MetadataEditorCompat putString(int key, String value) {
            editor.putString(key, value);
            return this;
        }

        public MetadataEditorCompat putLong(int key, long value) {
            editor.putLong(key, value);
            return this;
        }

        public MetadataEditorCompat putBitmap(int key, Bitmap bitmap) {
            editor.putBitmap(key, bitmap);
            return this;
        }

        /** Applies the edits. */
        public void apply() {
            editor.apply();
        }
    }
}
