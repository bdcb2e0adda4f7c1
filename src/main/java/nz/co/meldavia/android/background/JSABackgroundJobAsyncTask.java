package nz.co.meldavia.android.background;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import nz.co.meldavia.android.service.JSANamedAsyncTask;
import nz.co.meldavia.android.service.JSAStoppableProcess;
import nz.co.meldavia.android.util.JSALogUtil;

/**
 * <p/>
 * Runs a {@link JSABackgroundJob} as an async task.
 *
 * @param <T> the job result type
 */
@Deprecated
public class JSABackgroundJobAsyncTask<T> extends JSANamedAsyncTask<Bundle, Void, T> implements JSAStoppableProcess {

    /* members */

    /**
     * the job to run
     */
    private final JSABackgroundJob<T> job;

    /**
     * A handler from which to publish progress
     */
    private final Handler handler;

    private final Context appContext;

    private final Bundle defaultBundle;

    /* constructor / factory */

    /**
     * @param job     must not be null
     * @param context
     * @param bundle  used when no bundle is passed to execute
     */
    public JSABackgroundJobAsyncTask(JSABackgroundJob<T> job, Context context, Bundle bundle) {
        super();

        if (job == null) {
            throw new IllegalArgumentException(this.getClass().toString() + ": job cannot be null");
        }

        this.handler = new Handler();
        // Only the application context is kept, so an Activity passed in is not held for the
        // task's lifetime.
        this.appContext = context.getApplicationContext();
        this.defaultBundle = bundle;
        this.job = job;
    }

    /* abstract methods */

    protected T runInBackground(Bundle... params) {
        // The first argument given to execute wins; a missing or null one falls back to the
        // constructor bundle, which may itself be null.
        Bundle bundle = params.length != 0 ? params[0] : null;
        if (bundle == null) {
            bundle = defaultBundle;
        }

        // Called for any side effects in the superclass; its return value is ignored.
        super.doInBackground(params);

        try {
            return job.executeStoppable(appContext, bundle, handler, this);
        } catch (Exception e) {
            logError(e);

            return job.handleError(appContext, bundle, e, handler, this);
        }
    }

    protected void logError(Exception e) {
        String jobName = job.getClass().getSimpleName();
        String message = "error handling background job [" + jobName + "]";

        JSALogUtil.logError(message, e, JSABackgroundJob.class, job.getClass());
    }

    /**
     * {@inheritDoc}
     *
     * @see android.os.AsyncTask#doInBackground(Params[])
     */
    @Override
    @SuppressWarnings("unchecked")
    protected T doInBackground(Bundle... params) {
        return runInBackground(params);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isStopped() {
        // Cancelling the task is how the job learns it should stop.
        return isCancelled();
    }

}
