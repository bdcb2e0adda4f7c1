/*
 * Picks the better of two location fixes, judging by age first and accuracy second.
 */
package nz.co.meldavia.android.util;

import android.location.Location;

/**
 * Location helpers.
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public abstract class JSALocationUtil {

    /** A fix older than this counts as stale next to a newer one. */
    private static final long STALE_MILLIS = 2 * 60 * 1000;

    /**
     * The better of two fixes: a missing one loses; a fix much newer (over two minutes) wins;
     * else the more accurate one, the newer one when they are equally accurate.
     */
    public static Location getBestLocation(Location a, Location b) {
        if (a == null) {
            return b;
        }
        if (b == null) {
            return a;
        }
        // A positive value means a is newer: a at 150000 ms and b at 0 gives 150000, past the
        // 120000 limit, so a wins outright.
        long timeDelta = a.getTime() - b.getTime();
        if (timeDelta > STALE_MILLIS) {
            return a;
        }
        if (timeDelta < -STALE_MILLIS) {
            return b;
        }
        // getAccuracy is a radius in metres, so the smaller value is the more precise fix.
        float accuracyDelta = a.getAccuracy() - b.getAccuracy();
        if (accuracyDelta < 0) {
            return a;
        }
        if (accuracyDelta > 0) {
            return b;
        }
        // With equal accuracy the newer fix wins, and a also wins an exact tie in time.
        return timeDelta >= 0 ? a : b;
    }
}
