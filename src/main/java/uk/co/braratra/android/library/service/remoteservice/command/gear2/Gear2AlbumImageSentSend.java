/*
 * Builds the album image reply in one of two forms: around the sent file's path, or, through
 * failed, as a message with no details that carries a nonzero status and an error text.
 */
package uk.co.braratra.android.library.service.remoteservice.command.gear2;

import nz.co.meldavia.android.proguard.JSAKeepNames;

/**
 * The answer to the watch's album image request: the image goes as a file, and this message
 * follows it with the transfer's id; or, when there is no image, the message goes alone with an
 * error.
 */
@JSAKeepNames
public class Gear2AlbumImageSentSend extends Gear2Message {

    public Gear2AlbumImageSentSend() {
    }

    public Gear2AlbumImageSentSend(Details details) {
        super(TYPE_ALBUM_IMAGE, details);
    }

    /** An answer with no image. */
    public static Gear2AlbumImageSentSend failed(String error) {
        // Null details mean the reply names no file, so the service sends the message alone.
        final Gear2AlbumImageSentSend response = new Gear2AlbumImageSentSend(null);
        response.setStatus(100);
        response.setError(error);
        return response;
    }

    /**
     * The image file sent, and the transfer it goes in.
     */
    @JSAKeepNames
    public static class Details extends Gear2Message.Details {
        /**
         * Stays null until setTransactionId is called, so a reply without a transfer carries no
         * id.
         */
        private Integer transactionId;

        public Details() {
        }

        public Details(String filePath) {
            setFilePath(filePath);
        }

        public void setTransactionId(int transactionId) {
            this.transactionId = transactionId;
        }
    }
}
