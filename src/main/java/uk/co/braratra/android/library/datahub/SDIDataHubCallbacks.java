/*
 * Turns data hub events into broadcast intents. Each on... method builds one Intent with one of
 * the three actions, puts its arguments under the EXTRA_ keys and hands it to JSABroadcastSender
 * with the context kept at construction. The object holds no other state, so the methods can be
 * called in any order, and each call sends one broadcast.
 */
package uk.co.braratra.android.library.datahub;

import android.content.Context;
import android.content.Intent;

import nz.co.meldavia.android.broadcast.JSABroadcastSender;

/**
 * Announces the data hub's changes to the rest of the app as broadcasts, so screens that show the
 * basket, the library or the user's content can refresh.
 */
public class SDIDataHubCallbacks {

    /**
     * Receivers filter on these action strings and read the extras below by key, so changing a
     * value here breaks any receiver that matches the old one.
     */
    public static final String ACTION_BASKET_CHANGED = "uk.co.braratra.android.library.datahub.BASKET_CHANGED";
    public static final String ACTION_LIBRARY_CHANGED = "uk.co.braratra.android.library.datahub.LIBRARY_CHANGED";
    public static final String ACTION_CONTENT_REFRESHED = "uk.co.braratra.android.library.datahub.CONTENT_REFRESHED";
    public static final String EXTRA_TRACK_ID = "extra_track_id";
    public static final String EXTRA_RELEASE_ID = "extra_release_id";
    public static final String EXTRA_REMOVED = "extra_removed";
    public static final String EXTRA_IN_LIBRARY = "extra_in_library";
    public static final String EXTRA_CONTENT = "extra_content";

    /** What the callbacks take from the object graph: only the application context. */
    public static class ObjectGraphDependencies {
        final Context mContext;

        public ObjectGraphDependencies(Context context) {
            // Keeps the application context when there is one, so a long-lived callbacks object
            // does not hold an Activity. A context whose getApplicationContext() returns null is
            // kept as it is.
            mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }
    }

    private final Context mContext;

    public SDIDataHubCallbacks(ObjectGraphDependencies dependencies) {
        mContext = dependencies.mContext;
    }

    /**
     * All three values go in one intent, so a receiver can tell which track of which release
     * changed. putExtra keeps the primitive types, so receivers must read the ids as long and the
     * flag as boolean.
     */
    public void onBasketChanged(long trackId, long releaseId, boolean removed) {
        final Intent intent = new Intent(ACTION_BASKET_CHANGED);
        intent.putExtra(EXTRA_TRACK_ID, trackId);
        intent.putExtra(EXTRA_RELEASE_ID, releaseId);
        intent.putExtra(EXTRA_REMOVED, removed);
        JSABroadcastSender.send(mContext, intent);
    }

    /**
     * The flag is sent exactly as passed, under EXTRA_IN_LIBRARY, next to the release id.
     */
    public void onReleaseInLibraryChanged(long releaseId, boolean inLibrary) {
        final Intent intent = new Intent(ACTION_LIBRARY_CHANGED);
        intent.putExtra(EXTRA_RELEASE_ID, releaseId);
        intent.putExtra(EXTRA_IN_LIBRARY, inLibrary);
        JSABroadcastSender.send(mContext, intent);
    }

    /** {@code content} names what was refreshed: "user", "local" or "country". */
    public void onContentRefreshed(String content) {
        // The string is sent as given, null included, so receivers must cope with a missing value.
        final Intent intent = new Intent(ACTION_CONTENT_REFRESHED);
        intent.putExtra(EXTRA_CONTENT, content);
        JSABroadcastSender.send(mContext, intent);
    }
}
