/*
 * Keeps objects in an in-memory map keyed by random UUID strings and stores only that string in a
 * Bundle. getObject removes the entry, so each put pairs with at most one successful get.
 */
package nz.co.meldavia.android.os;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Carries objects that need not (or cannot) be parcelled through a {@link Bundle} within the
 * process: the object stays in memory and the bundle holds only the id it is kept under. One is
 * held by the application for the process.
 */
public class JSAMemoryBundleManager {

    private final Map<String, Object> objects = new HashMap<>();

    /** Keeps the object and puts its id into the bundle under the key. */
    public void putObject(Bundle bundle, String key, Object value) {
        // A fresh id per put means two puts under the same bundle key leave two map entries, while
        // the bundle keeps only the later id.
        String id = UUID.randomUUID().toString();
        synchronized (objects) {
            objects.put(id, value);
        }
        bundle.putString(key, id);
    }

    /**
     * Takes the object whose id the bundle holds under the key; it is handed out once. Null when
     * the bundle holds no id under the key, or the object was already taken.
     */
    public Object getObject(Bundle bundle, String key) {
        String id = bundle != null ? bundle.getString(key) : null;
        if (id == null) {
            return null;
        }
        synchronized (objects) {
            return objects.remove(id);
        }
    }
}
