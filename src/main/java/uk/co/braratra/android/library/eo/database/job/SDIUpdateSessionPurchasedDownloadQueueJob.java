package uk.co.braratra.android.library.eo.database.job;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;

import java.util.HashSet;
import java.util.Set;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.service.JSAStoppableProcess;
import nz.co.meldavia.android.util.JSALogUtil;

import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIApplicationModel;

/**
 * Runs after each locker update: what the user bought in this session (releases or tracks, by SDI
 * id) is queued for download once the locker holds it, and the ids queued so far are recorded in
 * the model's session purchased downloads.
 */
public class SDIUpdateSessionPurchasedDownloadQueueJob extends JSABackgroundJob.SimpleBackgroundJob<Void> {

    @Override
    public Void executeStoppable(Context context, Bundle args, Handler handler, JSAStoppableProcess stoppableProcess) throws Exception {
        final SDIApplicationModel model = SDIApplication.getApplicationModel();
        final Set<Long> queued = new HashSet<>(model.getSessionPurchasedDownloadSdiIds());
        final Set<Long> pending = new HashSet<>(model.getSessionPurchasedSdiIds());
        pending.removeAll(queued);
        if (pending.isEmpty()) {
            return null;
        }

        final SQLiteDatabase db = SDIApplication.getDbHelper().getWritableDatabase();
        for (final Long sdiId : pending) {
            final long[] ids = new long[]{sdiId};
            // a purchased id is a release or a track; it is queued once the locker has it
            if (SDIAddToDownloadQueueJob.enqueueReleaseSdiIds(context, db, ids, false)
                    || SDIAddToDownloadQueueJob.enqueueTrackSdiIds(context, db, ids, false)) {
                queued.add(sdiId);
            }
        }
        model.setSessionPurchasedDownloadSdiIds(queued);
        return null;
    }

    @Override
    public Void handleError(Context context, Bundle args, Exception exception, Handler handler, JSAStoppableProcess stoppableProcess) {
        JSALogUtil.logException("problem queueing this session's purchases", exception);
        return null;
    }
}
