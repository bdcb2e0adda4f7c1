package nz.co.meldavia.android.background;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import nz.co.meldavia.android.service.JSAStoppableProcess;
import nz.co.meldavia.android.util.JSALogUtil;

@Deprecated
public interface JSABackgroundJob<T> {
	
	/**
	 * <p>
	 * Executes the given job instance and returns a result.
	 * </p>
	 * <p>
	 * When you extend {@link JSABackgroundJob.SimpleBackgroundJob} it allows you
	 * to implement this method instead of the
	 * {@link JSABackgroundJob#executeStoppable(Context, Bundle, Handler, JSAStoppableProcess)}
	 * method.
	 * </p>
	 * 
	 * @param context
	 * @param params
	 * @param handler
	 * @return T
	 * @throws Exception
	 */
	public T execute(Context context, Bundle params, Handler handler) throws Exception;
	
	/**
	 * <p>
	 * Executes the given job instance and returns a result.
	 * </p>
	 * <p>
	 * If an {@link Exception} is thrown we log the error and call
	 * {@link JSABackgroundJob#handleError(Context, Bundle, Exception, Handler, JSAStoppableProcess)},
	 * passing the exception to be handled.
	 * </p>
	 * <p>
	 * When you extend {@link JSABackgroundJob.SimpleBackgroundJob} it allows you
	 * to implement the older method {@link JSABackgroundJob#execute(Context, Bundle, Handler)}
	 * instead of implementing this one.
	 * </p>
	 * 
	 * @param context
	 * @param params
	 * @param handler
	 * @param stoppable (to determine whether execution should continue or not)
	 * @return T
	 * @throws Exception
	 */
	public T executeStoppable(Context context, Bundle params, Handler handler, JSAStoppableProcess stoppable) throws Exception;
	
	/**
	 * <p>
	 * Handles an error when or if {@link JSABackgroundJob#executeStoppable(Context, Bundle, Handler, JSAStoppableProcess)}
	 * throws an exception.If not desired, simply return null within implementation,
	 * and the exception will be automatically swallowed.
	 * </p>
	 * 
	 * @param context
	 * @param params
	 * @param e
	 * @param handler
	 * @param stoppable
	 * @return T
	 */
	public T handleError(Context context, Bundle params, Exception e, Handler handler, JSAStoppableProcess stoppable);
        
        /**
         * By default executeStoppable forwards to execute, which returns null, so a subclass must
         * override one of the two to do any work.
         */
        public abstract class SimpleBackgroundJob<T> implements JSABackgroundJob<T> {

                /**
                 * {@inheritDoc}
                 */
		@Deprecated
                @Override
                public T execute(Context context, Bundle params, Handler handler) throws Exception {
                        return null; // override this
                }

                /**
                 * {@inheritDoc}
                 */
                @Override
                public T executeStoppable(Context context, Bundle params, Handler handler, JSAStoppableProcess stoppable) throws Exception {
                        // The stoppable is dropped here; a job that needs it must override this
                        // method.
                        return execute(context, params, handler);
                }

		@Deprecated
                public T handleErrorBasic(Context context, Bundle params, Exception e, Handler handler) {
                        return null; // ignore the error by default
                }

                /**
                 * {@inheritDoc}
                 */
                @Override
                public T handleError(Context context, Bundle params, Exception e, Handler handler, JSAStoppableProcess stoppable) {
                        // The stoppable is dropped here as well, and by default errors turn into a
                        // null result.
                        return handleErrorBasic(context, params, e, handler);
                }
                
        }
	 
	public interface AsynchronousBackgroundJob<T> {
		
		/**
		 * <p>
		 * Terminates the job.
		 * </p>
		 */
		public static interface JobTerminator {
			public void terminate();
		}
		
		/**
		 * <p>
		 * Returns the job terminator for this asynchronous job.
		 * </p>
		 * @return JobTerminator
		 */
		public JobTerminator getTerminator();
		
		/**
		 * <p>
		 * Sets a job terminator, which takes care of stopping this.
		 * </p>
		 * @param terminator
		 */
		public void setTerminator(JobTerminator terminator);
		
	}
	
	/**
	 * <p>
	 * Simple abstract class allowing us to just set a terminator via a method
	 * and don't have to bother with implementing anything ourselves. Excepting
	 * maybe {@link JSABackgroundJob#handleError(Context, Bundle, Exception, android.os.Handler, JSAStoppableProcess)}
	 * of course.
	 * </p>
	 */
	public abstract class SimpleAsynchronousBackgroundJob<T> extends SimpleBackgroundJob<T> implements AsynchronousBackgroundJob<T> {
		
		private AsynchronousBackgroundJob.JobTerminator terminator;
		
		/**
		 * {@inheritDoc}
		 */
		@Override
		public AsynchronousBackgroundJob.JobTerminator getTerminator() {
			return terminator;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void setTerminator(AsynchronousBackgroundJob.JobTerminator terminator) {
			this.terminator = terminator;
		}
		
	}
	
	/**
	 * <p>
	 * Allows us to run {@link JSABackgroundJob} objects in stand alone fashion. Refer to doc
	 * for {@link #runJob(JSABackgroundJob, Context, Bundle, Handler, JSAStoppableProcess, boolean)}.
	 * </p>
	 */
	public static class Helper {
		
		/**
		 * <p>
		 * Runs the job, returning a result of type T.
		 * </p>
		 * <p>
		 * See {@link #runJob(JSABackgroundJob, Context, Bundle, Handler, JSAStoppableProcess, boolean)} for details; behaves
		 * as if you had passed in true to the <i>logErrors</i> parameter.
		 * </p>
		 *  
		 * @param job must not be null
		 * @param context
		 * @param params
		 * @param handler
		 * @param stoppable
		 * @return T or null
		 */
		public static <T> T runJob(JSABackgroundJob<T> job, Context context, Bundle params, Handler handler, JSAStoppableProcess stoppable) {
			return JSABackgroundJob.Helper.runJob(job, context, params, handler, stoppable, true);
		}
		
		/**
		 * <p>
		 * Runs the job, returning a result of type T.
		 * </p>
		 * <p>
		 * If an {@link Exception} is thrown we call
		 * {@link JSABackgroundJob#handleError(Context, Bundle, Exception, Handler, JSAStoppableProcess)},
		 * passing the exception to be handled. We additionally log the error if logErrors is true.
		 * </p>
		 *  
		 * @param job must not be null
		 * @param context
		 * @param params
		 * @param handler
		 * @param stoppable
		 * @return T or null
		 */
		public static <T> T runJob(JSABackgroundJob<T> job, Context context, Bundle params, Handler handler, JSAStoppableProcess stoppable, boolean logErrors) {
			// Fails at once on a null job rather than with a null dereference inside the try
			// block.
			if (job == null) {
				throw new IllegalArgumentException("job cannot be null");
			}
			
			try {
				// Any Exception from the job is passed to the job's own handleError, and its
				// return value becomes the result. Errors thrown from handleError itself propagate
				// to the caller.
				return job.executeStoppable(context, params, handler, stoppable);
			} catch (Exception e) {
				// log the error
				String jobName = job.getClass().getSimpleName();
				String message = "error handling background job [" + jobName + "]";
				if (logErrors) {
					// The job's class is passed along with the interface, as a second tag for the
					// log entry.
					JSALogUtil.logError(message, e, JSABackgroundJob.class, job.getClass());
				}
				
				// pass onto the job to handle
				return job.handleError(context, params, e, handler, stoppable);
			}
		}
		
	}
}
