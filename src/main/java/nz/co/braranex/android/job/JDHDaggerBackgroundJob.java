/*
 * Adapts the runner's three calls onto two simpler hooks. Both execute and executeStoppable
 * forward to runJob and differ only in whether a stop signal is passed. The runner's error call
 * forwards to the shorter handleError. The context and handler arguments of these calls are
 * dropped, so a subclass reaches its context through getContext, and JDHInjectUtil fills its
 * injected members before its own constructor runs.
 */
package nz.co.braranex.android.job;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import nz.co.braranex.android.util.JDHInjectUtil;
import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.service.JSAStoppableProcess;

/**
 * A {@link JSABackgroundJob} injected from the application's graph as it is constructed. It runs
 * with the context it was made with, whatever context the runner passes.
 *
 * @param <T> the type of its result
 */
public abstract class JDHDaggerBackgroundJob<T> implements JSABackgroundJob<T> {
    private final Context context;

    public JDHDaggerBackgroundJob(@NonNull Context context) {
        this.context = context;
        // Injection runs inside this constructor, before a subclass's field initializers, so a
        // subclass field that has an initializer would overwrite its injected value.
        JDHInjectUtil.inject(context, this);
    }

    /**
     * @return the context the job was made with
     */
    @NonNull
    public Context getContext() {
        return context;
    }

    /**
     * Runs the job.
     *
     * @param params    the job's parameters
     * @param stoppable tells whether to stop
     * @return the result
     */
    @Nullable
    public abstract T runJob(@Nullable Bundle params, @Nullable JSAStoppableProcess stoppable) throws Exception;

    /**
     * Handles an exception thrown by {@link #runJob(Bundle, JSAStoppableProcess)}; by default the
     * result is null.
     *
     * @return the result in its place
     */
    @Nullable
    public T handleError(@Nullable Bundle params, @NonNull Exception e, @Nullable JSAStoppableProcess stoppable) {
        return null;
    }

    @Override
    public T execute(Context context, Bundle params, Handler handler) throws Exception {
        // No stop signal is given here, so runJob sees a null stoppable and must allow for it.
        return runJob(params, null);
    }

    @Override
    public T executeStoppable(Context context, Bundle params, Handler handler, JSAStoppableProcess stoppable) throws Exception {
        return runJob(params, stoppable);
    }

    @Override
    public T handleError(Context context, Bundle params, Exception e, Handler handler, JSAStoppableProcess stoppable) {
        return handleError(params, e, stoppable);
    }
}
