package nz.co.meldavia.android.background;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import nz.co.meldavia.android.log.JSAAndroidLogger;
import nz.co.meldavia.android.service.JSAAwakeIntentService;
import nz.co.meldavia.android.service.JSAMultiThreadedService;
import nz.co.meldavia.android.util.JSAThreadUtil;

/**
 * <p>
 * Service that runs a {@link JSABackgroundJob} for each incoming {@link Intent}.
 * </p>
 * <p/>
 * <pre>
 * <p/>
 * public class MyRandomComponentService extends JSABackgroundJobIntentService {
 * <p/>
 *     public MyRandomComponentService() {
 *         super(MyRandomComponentServiceJob.class);
 *     }
 * }
 * </pre>
 *
 * @param <J> the job type
 * @see JSAMultiThreadedService
 */
@Deprecated
public abstract class JSABackgroundJobIntentService<J extends JSABackgroundJob<?>> extends JSAAwakeIntentService {
	
	/* members */
	
	private final boolean asynchronous;
	
	/**
	 * Jobs get a main-looper handler whatever thread runs them, so they can post UI work.
	 */
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	
	/**
	 * <p>
	 * the job instance handed in to constructor
	 * </p>
	 * <p>
	 * this is null when the service was created with a job class, in which case
	 * a new job instance is created for each intent.
	 * </p>
	 */
	private final J job;
	
	private final Class<J> jobClass;
	
	/** How many times a failed job is run again before its error is handled; none by default. */
	private int retryLimit;
	
	/* constructors */
	
	/**
	 * <p>
	 * Provide a {@link Class} reference that this Service will use to create new
	 * {@link JSABackgroundJob} instances when work is to be initiated.
	 * </p>
	 * <p>
	 * Uses default {@link JSAMultiThreadedService} super constructor args.
	 * </p>
	 *
	 * @param jobClass must not be null
	 */
	public JSABackgroundJobIntentService(Class<J> jobClass) {
		super(jobClass.getSimpleName(), jobClass.getSimpleName());
		
		this.job = null;
		this.jobClass = jobClass;
		// Asynchrony is decided once, from the type, and controls whether onIntentDone ends the
		// intent.
		this.asynchronous = JSABackgroundJob.AsynchronousBackgroundJob.class.isAssignableFrom(jobClass);
	}
	
	public JSABackgroundJobIntentService(Class<J> jobClass, int maxConcurrentJobs, long jobExpiryMillis) {
		super(jobClass.getSimpleName(), jobClass.getSimpleName(), maxConcurrentJobs, jobExpiryMillis);
		
		this.job = null;
		this.jobClass = jobClass;
		this.asynchronous = JSABackgroundJob.AsynchronousBackgroundJob.class.isAssignableFrom(jobClass);
	}
	
	public JSABackgroundJobIntentService(Class<J> jobClass, int maxConcurrentJobs, long jobExpiryMillis,
										 long jobCheckPeriodMillis) {
		super(jobClass.getSimpleName(), jobClass.getSimpleName(), maxConcurrentJobs, jobExpiryMillis, jobCheckPeriodMillis);
		
		this.job = null;
		this.jobClass = jobClass;
		this.asynchronous = JSABackgroundJob.AsynchronousBackgroundJob.class.isAssignableFrom(jobClass);
	}
	
	public JSABackgroundJobIntentService(Class<J> jobClass, int maxThreads, long threadCheckPeriodMillis,
										 JSAMultiThreadedService.ThreadType threadType) {
		super(jobClass.getSimpleName(), jobClass.getSimpleName(), maxThreads, threadCheckPeriodMillis, threadType);
		
		this.job = null;
		this.jobClass = jobClass;
		this.asynchronous = JSABackgroundJob.AsynchronousBackgroundJob.class.isAssignableFrom(jobClass);
	}
	
	/**
	 * <p>
	 * Easy constructor that just takes the required {@link JSABackgroundJob} object instance.
	 * </p>
	 *
	 * @param job
	 */
	@Deprecated
	public JSABackgroundJobIntentService(J job) {
		super(job.getClass().getSimpleName(), job.getClass().getSimpleName());
		this.job = job;
		// The cast is unchecked but holds, since the object is an instance of J.
		this.jobClass = (Class<J>) job.getClass();
		this.asynchronous = job instanceof JSABackgroundJob.AsynchronousBackgroundJob;
	}
	
	@Deprecated
	public JSABackgroundJobIntentService(J job, int maxConcurrentJobs, long jobExpiryMillis) {
		super(job.getClass().getSimpleName(), job.getClass().getSimpleName(), maxConcurrentJobs, jobExpiryMillis);
		this.job = job;
		this.jobClass = (Class<J>) job.getClass();
		this.asynchronous = job instanceof JSABackgroundJob.AsynchronousBackgroundJob;
	}
	
	@Deprecated
	public JSABackgroundJobIntentService(J job, int maxConcurrentJobs, long jobExpiryMillis, long jobCheckPeriodMillis) {
		super(job.getClass().getSimpleName(), job.getClass().getSimpleName(), maxConcurrentJobs, jobExpiryMillis, jobCheckPeriodMillis);
		this.job = job;
		this.jobClass = (Class<J>) job.getClass();
		this.asynchronous = job instanceof JSABackgroundJob.AsynchronousBackgroundJob;
	}
	
	@Deprecated
	public JSABackgroundJobIntentService(J job, int maxThreads, long threadCheckPeriodMillis, JSAMultiThreadedService.ThreadType threadType) {
		super(job.getClass().getSimpleName(), job.getClass().getSimpleName(), maxThreads, threadCheckPeriodMillis, threadType);
		this.job = job;
		this.jobClass = (Class<J>) job.getClass();
		this.asynchronous = job instanceof JSABackgroundJob.AsynchronousBackgroundJob;
	}
	
	/* access */
	
	/**
	 * <p>
	 * Starts the service, same as
	 * <i>{@link #start(Context, Class, Bundle)} (context, serviceClass, null);</i>
	 * </p> 
	 * @param context
	 * @param serviceClass
	 */
	public static void start(Context context, Class<? extends JSABackgroundJobIntentService> serviceClass) {
		start(context, serviceClass, (Bundle) null);
	}
	
	/**
	 * <p>
	 * Starts the service, using the provided {@link Context} and {@link Bundle} to push
	 * work into the service.
	 * </p>
	 * @param context
	 * @param serviceClass
	 * @param bundle
	 */
	public static void start(final Context context, final Class<? extends JSABackgroundJobIntentService> serviceClass, final Bundle bundle) {
		// The work runs off the caller's thread, so reflection and startService do not block it.
		JSAThreadUtil.execute(new Runnable() {
			
			@Override
			public void run() {
				Intent intent = new Intent(context, serviceClass);
				
				/* try to instantiate as unsure of implementation */
				instantiateService(serviceClass); 
				
				// add args
				if (bundle != null) {
					// This key must match the getBundleExtra read in onHandleIntent.
					intent.putExtra("bundle", bundle);
				}
				
				context.startService(intent);
			}
		});
	}
	
	/**
	 * <p>
	 * Checks that the service implementation can be instantiated via its no-args
	 * constructor.
	 * </p>
	 * @param serviceClass
	 * @return JSABackgroundJobIntentService
	 */
	private static JSABackgroundJobIntentService instantiateService(Class<? extends JSABackgroundJobIntentService> serviceClass) {
		try {
			// Fails fast with IllegalStateException when the service has no accessible no-args
			// constructor, before startService is called.
			return serviceClass.newInstance();
		} catch (IllegalAccessException e) {
			throw new IllegalStateException("service cannot be instantiated");
		} catch (InstantiationException e) {
			throw new IllegalStateException("service cannot be instantiated");
		}
	}
	
	/**
	 * <p>
	 * Stops the service passed in (as in {@link Context#stopService(Intent)}).
	 * </p>
	 * @param context
	 * @param serviceClass
	 * @return boolean
	 */
	public static boolean stop(Context context, Class<? extends JSABackgroundJobIntentService> serviceClass) {
		return context.stopService(new Intent(context, serviceClass));
	}
	
	/**
	 * <p>
	 * Creates a {@link JSABackgroundJob} instance, preferring a constructor with the
	 * following signature:
	 * </p>
	 * <p><i>MyBJob(Context)</i></p>
	 * <p>
	 * If there is none, {@link Class#newInstance()} is used, which calls the no-args constructor.
	 * </p>
	 */
	private J createJob(Context context, Class<J> jobClass) {
		try {
			// The Context constructor is tried first, and setAccessible also lets it be
			// non-public.
			Constructor<J> constructor = jobClass.getDeclaredConstructor(Context.class);
			constructor.setAccessible(true);

			// call constructor
			return constructor.newInstance(context);
		} catch (NoSuchMethodException e) {
			// ignore, try call default constructor
		} catch (InstantiationException e) {
			JSAAndroidLogger.getInstance().error("JSABackgroundJobIntentService", "error creating new background job: " + jobClass);
			// Only a missing constructor falls through; failures inside the constructor are
			// rethrown, not retried with the default one.
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			JSAAndroidLogger.getInstance().error("JSABackgroundJobIntentService", "error creating new background job: " + jobClass);
			throw new RuntimeException(e);
		} catch (InvocationTargetException e) {
			JSAAndroidLogger.getInstance().error("JSABackgroundJobIntentService", "error creating new background job: " + jobClass);
			throw new RuntimeException(e);
		}

		// try call default constructor
		try {
			return jobClass.newInstance();
		} catch (InstantiationException e) {
			JSAAndroidLogger.getInstance().error("JSABackgroundJobIntentService", "error creating new background job: " + jobClass);
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			JSAAndroidLogger.getInstance().error("JSABackgroundJobIntentService", "error creating new background job: " + jobClass);
			throw new RuntimeException(e);
		}
	}

	/**
	 * Sets how many times a job that fails (throws) is run again for the same intent before
	 * {@link JSABackgroundJob#handleError} is called.
	 */
	protected void setRetryLimit(int retryLimit) {
		this.retryLimit = retryLimit;
	}

	/* functionality */

	/**
	 * {@inheritDoc}
	 *
	 * @param intent
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// A shared job instance is reused for every intent; otherwise a new one is created each
		// time.
		JSABackgroundJob job = this.job != null ? this.job : createJob(this, jobClass);
		
		// get intent args
		Bundle bundle = intent.getBundleExtra("bundle");
		Context context = getApplicationContext();

		JSABackgroundJob.AsynchronousBackgroundJob asyncJob = asynchronous ? ((JSABackgroundJob.AsynchronousBackgroundJob) job) : null;
		
		Exception e = null;
		JobTerminator terminator = null;
		// A failed job is run again, up to the retry limit, before its error is handled.
		for (int attempt = 0; attempt <= retryLimit; attempt++) {
			try {
				synchronized (asyncJob != null ? job : intent) {
					if (asyncJob != null) {
						/*
						 * allows the asynchronous job to control
						 * the termination of the Service process itself
						 */
						terminator = new JobTerminator(intent);
						asyncJob.setTerminator(terminator);
					}
					
					/*
					 * we do the job now
					 */
					job.executeStoppable(context, bundle, mainHandler, this);
				}
				
				// we're done, break early
				return;
			} catch (Exception error) {
				// capture error
				e = error;
			}
			
			// log the error
			logError(e);
		}
		
		/*
		 * job handle error
		 * within context of performing job
		 */
		try {
			// A failing handleError is logged and swallowed so that termination below still runs.
			job.handleError(context, bundle, e, mainHandler, this);
		} catch (Exception handleError) {
			JSAAndroidLogger.getInstance().error("JSABackgroundJobIntentService", "error handling background job exception", handleError);
		}
		
		// After a failure the asynchronous intent is closed here, since the job may never call
		// terminate.
		if (terminator != null) {
			// terminate the asynchronous job
			terminator.terminate();
		}
	}

	/* access */
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onIntentDone(Looper looper, Intent intent) {
		// Asynchronous jobs finish through JobTerminator, so the automatic completion is
		// suppressed.
		if (asynchronous) {
			return; // do nothing if asynchronous
		}
		
		super.onIntentDone(looper, intent);
	}
	
	/* business */
	
	protected void logError(Exception e) {
		String jobName = jobClass.getSimpleName();
		String message = "error handling background job [" + jobName + "]";

		JSAAndroidLogger.getInstance().error("JSABackgroundJobIntentService", message, e);
	}
	
	/**
	 * <p>
	 * Implementation of the JobTerminators we use for asynchronous jobs within this service.
	 * 
	 * This is only handed to job implementations that implement
	 * {@link JSABackgroundJob.AsynchronousBackgroundJob}.
	 * </p>
	 */
	protected class JobTerminator implements JSABackgroundJob.AsynchronousBackgroundJob.JobTerminator {
		
		protected final Intent intent;
		protected final int threadId;
		protected final Handler handler;
		protected boolean terminated;
		
		protected JobTerminator(Intent intent) {
			this.intent = intent;
			// The creating thread is recorded, because onIntentDone must run on that thread's
			// looper.
			this.threadId = android.os.Process.myTid();
			// The handler binds to the current thread's looper, so posts return to the intent's
			// thread.
			this.handler = new Handler();
		}
		
		@Override
		public void terminate() {
			synchronized (this) {
				// Repeated calls after completion do nothing, so the intent is finished at most
				// once.
				if (!terminated) { // only needs to run once
					if (android.os.Process.myTid() != threadId) { // handoff to correct thread
						// A call from another thread is re-posted; the flag stays false until the
						// posted call runs.
						handler.post(new Runnable() {

							@Override
							public void run() {
								JobTerminator.this.terminate();
							}
							
						});
					} else { // is in correct thread
						// The cast assumes the intent thread is a HandlerThread and fails
						// otherwise.
						HandlerThread currentThread = (HandlerThread) Thread.currentThread();
						// Calls the superclass directly, because this class's override ignores
						// asynchronous jobs.
						JSABackgroundJobIntentService.super.onIntentDone(currentThread.getLooper(), intent);
						terminated = true;
					}
				}
			}
		}
		
	}
}
