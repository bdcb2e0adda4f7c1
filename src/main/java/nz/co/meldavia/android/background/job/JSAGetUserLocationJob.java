/*
 * Obtains a device location, first from the providers' last known fixes and then from live
 * updates, and stops as soon as a fix is accurate enough or a timeout passes. fetchLocation picks
 * providers from the granted permissions and an optional LocationConfig arg, and may finish at
 * once on a fresh, accurate cached fix. Otherwise it registers the inner listener and starts a
 * ticker, and both share lastLocation as the best fix so far. The listener, the ticker or
 * onFailure then reports that fix to onLocationResult and terminates the job, while subclasses see
 * each acceptable intermediate fix through onLocationUpdate. A private subclass and SynchronousJob
 * turn this into a blocking call with a five second timeout.
 */
package nz.co.meldavia.android.background.job;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.runnable.JSATickerRunnable;
import nz.co.meldavia.android.service.JSAStoppableProcess;
import nz.co.meldavia.android.util.JSALocationUtil;
import nz.co.meldavia.android.util.JSALogUtil;

/**
 * Base job for getting the user's location.  This job makes every effort to get the device's actual location and has
 * several accuracy levels and timeout levels.  The accuracies defined below in the protected members are honestly very
 * generous.  They can be reduced but the job will be done sooner if they are not.
 */
public abstract class JSAGetUserLocationJob extends JSABackgroundJob.SimpleAsynchronousBackgroundJob {

	/**
	 * Registered by fetchLocation and removed from the LocationManager on success, timeout or
	 * failure.
	 */
	protected LocationListener locationListener;
	/**
	 * Best fix found so far; it stays null when no cached or live fix passed the accuracy limits,
	 * and that null is then what onLocationResult receives.
	 */
	protected Location lastLocation;
	/**
	 * Milliseconds before the ticker gives up (two minutes).
	 */
	protected long timeoutMillis = 120000;
	/**
	 * A cached fix younger than this (five minutes) and within goodAccuracyLimit ends the job
	 * without live updates.
	 */
	protected long freshAgeLimit = 300000;
	/**
	 * A cached fix younger than a day and within cachedAccuracyLimit is kept as a fallback while
	 * live updates run.
	 */
	protected long cachedAgeLimit = 86400000;
	/**
	 * Compared with Location.getAccuracy, a radius in metres; live fixes worse than this are
	 * ignored entirely.
	 */
	protected long cachedAccuracyLimit = 1024;
	/**
	 * Fixes at or below this radius are good enough to finish the job.
	 */
	protected long goodAccuracyLimit = 256;
	protected JSATickerRunnable ticker;

	/**
	 * The new Handler is bound to the calling thread's Looper, which then delivers location
	 * callbacks, and the Handler constructor throws on a thread without one; the argument is
	 * ignored here but returned as-is by the synchronous subclass.
	 */
	protected Handler createHandler(Handler handler) {
		return new Handler();
	}

	@Override
	public Object execute(Context context, Bundle args, Handler handler) throws Exception {
		return fetchLocation(context, args, handler);
	}

	@Override
	public Object handleErrorBasic(Context context, Bundle args, Exception e, Handler handler) {
		return onFailure(context, args, e, handler);
	}

	protected abstract void onLocationUpdate(Location location);

	protected abstract void onLocationResult(Location location);

	public Location getLocation() {
		return lastLocation;
	}

	/**
	 * Returns null on every path; the outcome is delivered through onLocationResult and
	 * getLocation instead.
	 */
	public Void fetchLocation(final Context context, Bundle args, Handler handler) throws Exception {
		LocationManager lm = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
		long now = System.currentTimeMillis();
		boolean fine = context.getPackageManager().checkPermission(android.Manifest.permission.ACCESS_FINE_LOCATION, context.getPackageName()) == PackageManager.PERMISSION_GRANTED;
		boolean coarse = context.getPackageManager().checkPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION, context.getPackageName()) == PackageManager.PERMISSION_GRANTED;

		//manage args that change location updating behaviour
		if (args != null && args.containsKey("location_config") && args.get("location_config") instanceof LocationConfig) {
			LocationConfig config = (LocationConfig)args.getSerializable("location_config");
			// COARSE_ONLY and FINE_ONLY drop one granted permission, while FINE_AND_COARSE leaves
			// both as granted, so a config can narrow the providers but never enable one whose
			// permission is missing.
			switch (config) {
				case COARSE_ONLY:
					fine = false;
					break;
				case FINE_ONLY:
					coarse = false;
					break;
			}
		}

		// Also reached when the config removes the only granted permission, e.g. FINE_ONLY with
		// only coarse granted.
		if (!fine && !coarse) {
			throw new Exception("No location permissions");
		}

		//examine good but out of date results
		List<Location> lastKnownLocations = new ArrayList<Location>();
		if (fine) {
			lastKnownLocations.add(lm.getLastKnownLocation(LocationManager.GPS_PROVIDER));
		}
		if (coarse) {
			lastKnownLocations.add(lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER));
		}

		Location lastKnownLocation = null;
		// The list holds one entry per allowed provider, and an entry can be null when that
		// provider has no last known fix; size 0 cannot occur after the permission check.
		switch (lastKnownLocations.size()) {
			case 1:
				lastKnownLocation = lastKnownLocations.get(0);
				break;
			case 2:
				lastKnownLocation = JSALocationUtil.getBestLocation(lastKnownLocations.get(0), lastKnownLocations.get(1));
				break;
		}

		// Example with the defaults: a 50 m fix taken two minutes ago finishes the job here with
		// no live updates, while a 600 m fix from an hour ago falls to the next branch.
		if (lastKnownLocation != null && lastKnownLocation.getAccuracy() <= goodAccuracyLimit && (now - lastKnownLocation.getTime()) < freshAgeLimit) {
			onLocationUpdate(lastKnownLocation);
			lastLocation = lastKnownLocation;
			onLocationResult(lastKnownLocation);
			if (getTerminator() != null) getTerminator().terminate();
			return null;
		}
		else if (lastKnownLocation != null && lastKnownLocation.getAccuracy() <= cachedAccuracyLimit && (now - lastKnownLocation.getTime()) < cachedAgeLimit) {
			onLocationUpdate(lastKnownLocation);
			// Kept only as a fallback; live updates still run and can replace it.
			lastLocation = lastKnownLocation;
		}

		handler = createHandler(handler);
		final Context tickerContext = context;
		//gives up after the timeout and reports the best location found so far
		ticker = new JSATickerRunnable(handler, timeoutMillis) {
			@Override
			public void onTick() {
				// Stopped first so the timeout fires only once.
				ticker.stop();
				LocationManager lm = (LocationManager)tickerContext.getSystemService(Context.LOCATION_SERVICE);
				lm.removeUpdates(locationListener);
				// lastLocation may still be null here when no acceptable fix arrived.
				onLocationResult(lastLocation);
				if (getTerminator() != null) getTerminator().terminate();

			}
		};
		locationListener = new LocationListener(context);
		// Zero minimum time and distance request every update, and callbacks arrive on the
		// handler's Looper.
		if (coarse) lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener, handler.getLooper());
		if (fine) lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener, handler.getLooper());
		// Started after the registrations, so the timeout counts from when updates were requested.
		ticker.start();
		return null;
	}

	/**
	 * Cleans up like the timeout path: stops updates if the listener was registered and reports
	 * whatever lastLocation holds.
	 */
	public Void onFailure(Context context, Bundle args, Exception e, Handler handler) {
		LocationManager lm = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
		if (locationListener != null) lm.removeUpdates(locationListener);
		onLocationResult(lastLocation);
		if (getTerminator() != null) getTerminator().terminate();
		return null;
	}

	protected class LocationListener implements android.location.LocationListener {

		private Context context;

		private LocationListener(Context context) {
			this.context = context;
		}

		@Override
		public void onLocationChanged(Location location) {
			// With the defaults, a 2000 m fix is dropped, a 500 m fix updates lastLocation and
			// keeps listening, and a 100 m fix finishes the job.
			if (location.getAccuracy() > cachedAccuracyLimit) return;
			onLocationUpdate(location);
			// getBestLocation chooses between the previous best and this fix instead of simply
			// taking the newest.
			lastLocation = JSALocationUtil.getBestLocation(lastLocation, location);
			if (location.getAccuracy() > goodAccuracyLimit) return;
			LocationManager lm = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
			lm.removeUpdates(JSAGetUserLocationJob.this.locationListener);
			onLocationResult(lastLocation);
			if (getTerminator() != null) getTerminator().terminate();
			// Stopping the ticker keeps the timeout from reporting a second result.
			ticker.stop();
		}

		@Override
		public void onProviderDisabled(String provider) {}

		@Override
		public void onProviderEnabled(String provider) {}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {}
	}

	/**
	 * Passed under the "location_config" Bundle key to narrow which providers are used.
	 */
	public enum LocationConfig {
		FINE_ONLY,
		COARSE_ONLY,
		FINE_AND_COARSE
	}

	private static class SynchronousGetUserLocationJob extends JSAGetUserLocationJob {

		/**
		 * True from the start of fetchLocation until onLocationResult runs; SynchronousJob waits
		 * on this job's monitor while it is set.
		 */
		private boolean waiting;

		@Override
		public Object execute(Context context, Bundle args, Handler handler) throws Exception {
			return fetchLocation(context, args, handler);
		}

		@Override
		public Object handleErrorBasic(Context context, Bundle args, Exception e, Handler handler) {
			return super.onFailure(context, args, e, handler);
		}

		@Override
		protected void onLocationUpdate(Location location) {}

		@Override
		public Void fetchLocation(Context context, Bundle args, Handler handler) throws Exception {
			// Set before the super call so the ticker it builds uses five seconds.
			timeoutMillis = 5000;
			// Set before the super call so that a result reported inside it, such as a fresh
			// cached fix, clears the flag afterwards instead of being overwritten.
			waiting = true;
			return super.fetchLocation(context, args, handler);
		}

		@Override
		protected android.os.Handler createHandler(android.os.Handler handler) {
			// Uses the caller's handler, so updates go to that handler's Looper instead of a new
			// Handler on the current thread.
			return handler;
		}

		@Override
		protected void onLocationResult(Location location) {
			// The flag is cleared and the waiter notified under the same monitor that
			// fetchLocationSync waits on, so the change cannot be missed; onFailure also ends
			// here, which releases the waiter on errors that reach it.
			synchronized (this) {
				waiting = false;
				this.notify();
			}
		}
	}

	public static class SynchronousJob extends JSABackgroundJob.SimpleAsynchronousBackgroundJob {

		@Override
		public Object executeStoppable(Context context, Bundle args, Handler handler, JSAStoppableProcess terminator) throws Exception {
			return fetchLocationSync(context, args, handler, terminator);
		}

		/**
		 * Blocks the calling thread until the inner job reports, then returns its best fix, which
		 * may be null.
		 */
		public Location fetchLocationSync(Context context, Bundle args, Handler handler, JSAStoppableProcess terminator) throws Exception {
			SynchronousGetUserLocationJob job = new SynchronousGetUserLocationJob();
			job.setTerminator(getTerminator());
			JSABackgroundJob.Helper.runJob(job, context, args, handler, terminator, true);
			//block until the location job has reported a result
			synchronized (job) {
				// The loop rechecks the flag, covering spurious wakeups and a result reported
				// before waiting began.
				while (job.waiting) {
					try {
						job.wait();
					}
					catch (InterruptedException e) {
						// An interrupt is only logged and the wait continues.
						JSALogUtil.logError("error waiting on get user location job", e);
					}
				}
			}
			if (job.getTerminator() != null) {
				job.getTerminator().terminate();
			}
			return job.getLocation();
		}
	}
}
