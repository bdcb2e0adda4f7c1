/*
 * Moves this session's purchases into the download queue once each one appears in the locker. It
 * reads two id sets from the application model and skips ids already queued. Each remaining id
 * that is a locker release or track is enqueued through SDIAddToDownloadQueueJob, and the grown
 * queued set is written back. An id not yet in the locker stays out of the queued set, so a later
 * run tries it again.
 */
package uk.co.braratra.android.library.eo.database.job;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.service.JSAStoppableProcess;
import nz.co.meldavia.android.util.JSALogUtil;

import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.eo.SDIRelease;
import uk.co.braratra.android.library.eo.SDITrack;

/**
 * Runs after each locker update: what the user bought in this session (the model's
 * "session_purchased_sdi_ids": releases or tracks, by SDI id) is queued for download once the
 * locker holds it, and the ids queued so far go to "session_purchased_download_sdi_ids", whose
 * change the shop screens listen for.
 */
public class SDIUpdateSessionPurchasedDownloadQueueJob extends JSABackgroundJob.SimpleBackgroundJob<Void> {

    public static final String PROPERTY_SESSION_PURCHASED_SDI_IDS = "session_purchased_sdi_ids";
    public static final String PROPERTY_SESSION_PURCHASED_DOWNLOAD_SDI_IDS = "session_purchased_download_sdi_ids";

    @Override
    public Void executeStoppable(Context context, Bundle args, Handler handler, JSAStoppableProcess stoppableProcess) throws Exception {
        final SDIApplicationModel model = SDIApplication.getApplicationModel();
        // Both sets are copied into new HashSets so the model's own sets are never changed in
        // place. The queued set is grown and written back as a new object.
        final Set<Long> queued = new HashSet<>(model.getProperty(PROPERTY_SESSION_PURCHASED_DOWNLOAD_SDI_IDS, Collections.<Long>emptySet()));
        final Set<Long> pending = new HashSet<>(model.getProperty(PROPERTY_SESSION_PURCHASED_SDI_IDS, Collections.<Long>emptySet()));
        // Ids queued in an earlier run are dropped, so each purchase is enqueued at most once per
        // session.
        pending.removeAll(queued);
        // With nothing pending, the model is not written, so no property change is signalled.
        if (pending.isEmpty()) {
            return null;
        }

        final SQLiteDatabase db = SDIApplication.getDbHelper().getWritableDatabase();
        // A release match wins: an id found as a locker release is not also checked as a track.
        for (final Long sdiId : pending) {
            final long[] ids = new long[]{sdiId};
            // a purchased id is a release or a track (type 0: the locker's); it waits until the locker has it
            if (SDIRelease.findBySdiIdAndType(db, sdiId, 0) != null) {
                SDIAddToDownloadQueueJob.enqueueReleaseSdiIds(context, db, ids, false);
                queued.add(sdiId);
            } else if (SDITrack.hasTrack(db, sdiId, 0)) {
                SDIAddToDownloadQueueJob.enqueueTrackSdiIds(context, db, ids, false);
                queued.add(sdiId);
            }
        }
        model.setProperty(PROPERTY_SESSION_PURCHASED_DOWNLOAD_SDI_IDS, queued);
        return null;
    }

    @Override
    public Void handleError(Context context, Bundle args, Exception exception, Handler handler, JSAStoppableProcess stoppableProcess) {
        // Errors are logged and swallowed. Ids enqueued before the failure are not recorded in the
        // queued property, so the next run processes them again.
        JSALogUtil.logException("problem queueing this session's purchases", exception);
        return null;
    }
}
