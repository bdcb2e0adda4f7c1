package nz.co.meldavia.android.background.job;

import nz.co.meldavia.android.background.JSABackgroundJob;

/**
 * Type parameter T is passed on to SimpleBackgroundJob unchanged.
 */
public abstract class JSASimpleNetworkJob<T> extends JSABackgroundJob.SimpleBackgroundJob<T> {
	//place holder for network job types.
}
