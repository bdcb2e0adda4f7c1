/*
 * Tells apart the two kinds of file the app sends to the watch.
 */
package uk.co.braratra.android.library.service.remoteservice.gear2;

/**
 * What a file transfer to the watch carries.
 */
enum FileTransferType {
    AlbumImage,
    PlaylistTrack
}
