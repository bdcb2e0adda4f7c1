/*
 * A background job that reads track ids from the database through SDIDownloadTrack.queryTrackIds
 * and passes the list to the model's notifyPropertyChanged. It writes nothing.
 */
package uk.co.braratra.android.library.eo.model.job;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import java.util.List;

import nz.co.meldavia.android.background.JSABackgroundJob;

import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.eo.SDIDownloadTrack;

/**
 * Tells the application model's listeners that the download queue changed, with the ids of the
 * tracks the user has queued, so screens showing download state refresh.
 */
public class SDIUpdateModelDownloadReleaseJob extends JSABackgroundJob.SimpleBackgroundJob<Void> {

    @Override
    public Void execute(final Context context, final Bundle params, final Handler handler) throws Exception {
        // Returns only tracks whose state is one of the four codes given and whose source is
        // USER_DOWNLOAD. The readable database is enough because the job only reads.
        final List<Long> queuedTrackIds = SDIDownloadTrack.queryTrackIds(SDIApplication.getDbHelper().getReadableDatabase(),
                new int[]{0, 2, -1, -2}, new SDIDownloadTrack.DownloadSource[]{SDIDownloadTrack.DownloadSource.USER_DOWNLOAD});
        SDIApplication.getApplicationModel().notifyPropertyChanged("download_queue_tracks", queuedTrackIds);
        return null;
    }

}
