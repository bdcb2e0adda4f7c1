/*
 * Wraps a background job in an RxJava Observable. Subscribing calls OnExecute, which decides how
 * the job is run, and the subscriber's own unsubscribed state serves as the job's stop signal. A
 * finished run emits exactly one value and completes; a thrown exception becomes onError instead.
 */
package nz.co.jsarx.android.observable;

import android.content.Context;
import android.os.Bundle;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.service.JSAStoppableProcess;

import rx.Observable;
import rx.Subscriber;

/**
 * An {@link Observable} that runs a {@link JSABackgroundJob} on subscription and emits its result.
 * The job is told to stop once the subscriber unsubscribes.
 *
 * @param <J> the type of the job
 * @param <R> the type of its result
 */
public class JRXBackgroundJobObservable<J extends JSABackgroundJob<R>, R> extends Observable<R> {

    protected JRXBackgroundJobObservable(OnSubscribe<R> onSubscribe) {
        super(onSubscribe);
    }

    /**
     * Creates an observable that runs the job as the given {@link OnExecute} runs it.
     *
     * @param context   the context the job runs with
     * @param job       the job
     * @param onExecute how the job is run
     * @return the observable
     */
    public static <J extends JSABackgroundJob<R>, R> JRXBackgroundJobObservable<J, R> create(final Context context,
                                                                                             final J job,
                                                                                             final OnExecute onExecute) {
        // Each subscription runs the job again, on the thread that subscribes unless the caller
        // moves it with an operator such as subscribeOn.
        return new JRXBackgroundJobObservable<>(new OnSubscribe<R>() {
            @Override
            public void call(final Subscriber<? super R> subscriber) {
                final R result;
                try {
                    result = onExecute.execute(context, job, new JSAStoppableProcess() {
                        @Override
                        public boolean isStopped() {
                            // The signal is polled by the job, not pushed: the job only stops if
                            // it checks isStopped after the subscriber unsubscribes.
                            return subscriber.isUnsubscribed();
                        }
                    });
                } catch (Exception e) {
                    subscriber.onError(e);
                    // Returning here keeps onNext and onCompleted from following onError, which
                    // the Observable contract forbids.
                    return;
                }
                // A null result is emitted as a null item.
                subscriber.onNext(result);
                subscriber.onCompleted();
            }
        });
    }

    /**
     * Runs a job.
     */
    public interface OnExecute {
        <R> R execute(Context context, JSABackgroundJob<R> job, JSAStoppableProcess stoppable) throws Exception;
    }

    /**
     * Runs a job with the bundle as its parameters: an exception the job throws goes to the job's
     * own error handling, whose result is emitted.
     */
    public static class BundleOnExecute implements OnExecute {
        private final Bundle bundle;

        public BundleOnExecute(Bundle bundle) {
            this.bundle = bundle;
        }

        @Override
        public <R> R execute(Context context, JSABackgroundJob<R> job, JSAStoppableProcess stoppable) {
            // No handler is given here, so a job run this way receives a null handler.
            return JSABackgroundJob.Helper.runJob(job, context, bundle, null, stoppable);
        }
    }
}
