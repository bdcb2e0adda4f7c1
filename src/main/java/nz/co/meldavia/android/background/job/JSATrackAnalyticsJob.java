package nz.co.meldavia.android.background.job;

import nz.co.meldavia.android.background.JSABackgroundJob;

/**
 * Base job for tracking analytics.
 */
public abstract class JSATrackAnalyticsJob extends JSABackgroundJob.SimpleBackgroundJob<Boolean> {
}
