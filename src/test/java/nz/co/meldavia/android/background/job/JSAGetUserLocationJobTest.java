/*
 * Tests a race in JSAGetUserLocationJob's synchronous fetch: a result delivered while the caller
 * is about to wait must still wake it. The test grants coarse location in the package info and
 * gives the job a handler on its own looper thread. The handler's sendMessageAtTime reaches the
 * job through the posted callback. It starts a thread that holds the job's lock until the caller
 * blocks on it, then delivers a null result. The test passes when the caller thread ends within 5
 * seconds.
 */
package nz.co.meldavia.android.background.job;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class JSAGetUserLocationJobTest {

    @Test
    public void aResultArrivingJustBeforeTheCallerWaitsStillWakesIt() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        // Marks coarse location as both requested and granted, so the job sees the permission.
        info.requestedPermissions = new String[] {Manifest.permission.ACCESS_COARSE_LOCATION};
        info.requestedPermissionsFlags = new int[] {PackageInfo.REQUESTED_PERMISSION_GRANTED};
        HandlerThread looperThread = new HandlerThread("location");
        looperThread.start();
        // A one-element array lets the anonymous classes read the caller thread assigned after
        // them; sendMessageAtTime runs on that caller, so caller[0] is set by then.
        final Thread[] caller = new Thread[1];
        // The timeout ticker (an inner class of the job) is posted last before the caller checks
        // whether to wait: from there another thread takes the job's lock and delivers the result
        // once the caller is blocked on that lock.
        final Handler handler = new Handler(looperThread.getLooper()) {
            @Override
            public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
                final CountDownLatch locked = new CountDownLatch(1);
                try {
                    // Reads the outer-instance field of the callback's class by reflection to get
                    // the job that posted it.
                    Field outer = msg.getCallback().getClass().getDeclaredField("this$0");
                    outer.setAccessible(true);
                    final JSAGetUserLocationJob job = (JSAGetUserLocationJob) outer.get(msg.getCallback());
                    new Thread() {
                        @Override
                        public void run() {
                            synchronized (job) {
                                locked.countDown();
                                // Spins until the caller is BLOCKED entering a synchronized block
                                // on the job, so the result lands just before it can wait.
                                while (caller[0].getState() != Thread.State.BLOCKED) {
                                    Thread.yield();
                                }
                                job.onLocationResult(null);
                            }
                        }
                    }.start();
                    // Holds the post until the helper owns the lock, so the caller cannot take it
                    // first.
                    locked.await();
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
                // Posts the ticker normally afterwards.
                return super.sendMessageAtTime(msg, uptimeMillis);
            }
        };
        caller[0] = new Thread() {
            @Override
            public void run() {
                try {
                    new JSAGetUserLocationJob.SynchronousJob().fetchLocationSync(app, null, handler, null);
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
        };
        // A daemon thread, so a caller that never wakes does not keep the test JVM alive.
        caller[0].setDaemon(true);
        caller[0].start();
        caller[0].join(5000);
        // A caller still alive after the 5000 ms join missed the result.
        assertFalse(caller[0].isAlive());
        looperThread.quit();
    }
}
