/*
 * Runs one Job on the AsyncTask background thread and reports the outcome on the main thread
 * through two abstract callbacks. An exception thrown by the job is kept as a JAError, which turns
 * the outcome into onFailure.
 */
package uk.co.braratra.android.library.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import nz.co.meldavia.android.service.JSAStoppableProcess;
import nz.co.meldavia.android.util.JSALogUtil;

/**
 * Runs a {@link Job} that asks the store in the user's name (the store's requests are signed
 * with the signed-in user's token), and reports on the main thread: its result, or the error it
 * failed with. Cancelling the task asks the job to stop.
 */
public abstract class JAAuthenticatedBackgroundJobAsyncTask extends AsyncTask<Bundle, Void, Bundle> implements JSAStoppableProcess {

	private final Context appContext;
	private final Job job;
	private JAError error;

	public JAAuthenticatedBackgroundJobAsyncTask(Activity activity, Job job) {
		// Only the application context is kept, so the running task holds no reference to the
		// activity.
		this.appContext = activity.getApplicationContext();
		this.job = job;
	}

	/** The job failed. */
	protected abstract void onFailure(JAError error);

	/** The job ran: its result. */
	protected abstract void onSuccess(Bundle result);

	@Override
	protected Bundle doInBackground(Bundle... params) {
		try {
			// The task passes itself as the stoppable, so the job's isStopped checks follow
			// cancel(). The execute params are ignored.
			return job.run(appContext, this);
		} catch (Exception e) {
			JSALogUtil.logError("error running job [" + job.getClass().getName() + "]", e, JAAuthenticatedBackgroundJobAsyncTask.class);
			error = new JAError(e);
			return null;
		}
	}

	@Override
	protected void onPostExecute(Bundle result) {
		// A job that returns null without throwing still reaches onSuccess, with a null bundle.
		// After cancel, AsyncTask calls neither callback.
		if (error != null) {
			onFailure(error);
		} else {
			onSuccess(result);
		}
	}

	@Override
	public boolean isStopped() {
		return isCancelled();
	}
}
