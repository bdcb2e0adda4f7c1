/*
 * Declares the outgoing side of a remote connection: checking for a peer and looking for one,
 * sending messages, and sending files whose transfers are identified by the ids returned.
 */
package uk.co.braratra.android.library.service.remoteservice;

import uk.co.braratra.android.library.service.remoteservice.command.gear2.Gear2AlbumImageSentSend;

/**
 * The service that holds the connection to a remote and carries a remote control's messages and
 * files to it.
 */
public interface SDIRemoteControlService {

    /**
     * Whether a remote is connected now; connectToDevice is the way to get one when this is false.
     */
    boolean hasConnectedPeerAgent();

    /** Looks for the remote when there is no connection. */
    void connectToDevice();

    /** Sends a message, as JSON. */
    void sendData(Object message);

    /**
     * Sends an album image file, or the response alone when it holds an error.
     *
     * @return the file transfer's id, null when no file is sent
     */
    Integer sendAlbumImage(Gear2AlbumImageSentSend response);

    /**
     * Sends a track file for a playlist on the remote.
     *
     * @return the file transfer's id, null when it cannot be sent
     */
    Integer sendPlaylistTrack(String localMediaPath);

    /**
     * Takes an id returned by sendAlbumImage or sendPlaylistTrack.
     */
    void cancelFileTransfer(Integer transactionId);
}
