/*
 * Declares what a remote control does for the app: it pushes player state to the remote, handles
 * incoming messages together with the service that delivered them, and reacts to connection events
 * and to playlist file transfers.
 */
package uk.co.braratra.android.library.service.remoteservice;

import uk.co.braratra.android.library.service.remoteservice.command.gear2.Gear2Message;

/**
 * Drives the player from a remote (a watch) and keeps the remote up to date, through the service
 * that holds the connection to it.
 */
public interface SDIRemoteControl {

    /** Sends the current track and play state to the remote. */
    void sendNowPlaying();

    /** Sends the play queue to the remote. */
    void sendPlayQueue();

    /** Handles a message from the remote. */
    void onMessageReceived(Gear2Message message, SDIRemoteControlService service);

    void onConnected();

    void onDisconnected();

    /** No remote was found to connect to. */
    void onPeerAgentNotFound();

    /**
     * transactionId matches the id that SDIRemoteControlService.sendPlaylistTrack returned for
     * that transfer.
     */
    void onPlaylistTrackTransferProgress(int transactionId, int progress);

    void onPlaylistTrackTransferSucceeded(int transactionId);

    void onPlaylistTrackTransferFailed(int transactionId);
}
