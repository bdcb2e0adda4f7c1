package uk.co.braratra.android.library.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;

import nz.co.meldavia.android.service.JSAStoppableProcess;

/**
 * A piece of work for a {@link JAAuthenticatedBackgroundJobAsyncTask}, with its parameters: it runs
 * in the background and gives its result in a bundle.
 */
public abstract class Job {

	/**
	 * Runs the job.
	 *
	 * @param stoppable tells whether to stop, or null
	 * @return the result
	 * @throws Exception when the job fails
	 */
	@Nullable
	public abstract Bundle run(Context context, @Nullable JSAStoppableProcess stoppable) throws Exception;
}
