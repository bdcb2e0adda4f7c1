/*
 * Hands the path of a one-shot item's file to the platform's media scanner so the file reaches the
 * media store, with no state kept between calls.
 */
package uk.co.braratra.android.library.media;

import android.media.MediaScannerConnection;

import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.ui.helper.SDIOneShotPlayableItem;

/**
 * Adds the file a one-shot item plays (a file opened from outside the app) to the device's media
 * store.
 */
public final class SDIOneShotMediaScanner {

    private SDIOneShotMediaScanner() {
    }

    public static void scan(SDIOneShotPlayableItem item) {
        if (item == null || item.getPath() == null) {
            return;
        }
        // The scan runs in the background and is not awaited: no MIME type and no completion
        // callback are given.
        MediaScannerConnection.scanFile(SDIApplication.getInstance(), new String[]{item.getPath()}, null, null);
    }
}
