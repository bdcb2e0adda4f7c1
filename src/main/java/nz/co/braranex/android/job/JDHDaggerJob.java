/*
 * Gives a plain job with data of type P its context and its injected members at construction;
 * callers then call runJob directly, passing null when the job cannot be stopped.
 */
package nz.co.braranex.android.job;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import nz.co.braranex.android.util.JDHInjectUtil;
import nz.co.meldavia.android.service.JSAStoppableProcess;

/**
 * A job injected from the application's graph as it is constructed.
 *
 * @param <P> the type of the job's data
 * @param <R> the type of its result
 */
public abstract class JDHDaggerJob<P, R> {
    private final Context context;

    public JDHDaggerJob(@NonNull Context context) {
        this.context = context;
        // Because the base constructor injects, a subclass field initializer runs afterwards and
        // would replace an injected value.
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
     * @param data      the job's data
     * @param stoppable tells whether to stop, or null
     * @return the result
     */
    @Nullable
    public abstract R runJob(P data, @Nullable JSAStoppableProcess stoppable) throws Exception;
}
