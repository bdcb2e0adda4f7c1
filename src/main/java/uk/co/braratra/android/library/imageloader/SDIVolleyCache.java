/*
 * Wraps Volley's disk cache so that device-local image urls are served from the ContentResolver.
 * Keys with content, file or android.resource schemes are read into a new entry on every get and
 * are never stored. Every other key, and all the housekeeping calls, go straight to the wrapped
 * cache.
 */
package uk.co.braratra.android.library.imageloader;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import com.android.volley.Cache;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;

/**
 * The app's Volley cache: the disk cache, plus images on the device. Volley fetches only over HTTP,
 * but it asks the cache first; a request for a content:, file: or android.resource: url (the cover
 * of music on the device) is answered here from the local data as a fresh cache entry, so it never
 * reaches the network.
 */
public class SDIVolleyCache implements Cache {
    private final Context mContext;
    private final Cache mCache;

    public SDIVolleyCache(Context context, Cache cache) {
        // Holds the application context when there is one, so the long-lived cache keeps no
        // reference to an activity.
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mCache = cache;
    }

    /** Volley keys its entries "method:url" (for example "0:content://..."); this is the url. */
    static String urlOf(String key) {
        return key == null ? null : key.replaceFirst("^-?\\d+:", "");
    }

    static boolean isLocal(String key) {
        // A null key has no scheme and so is not local.
        final String scheme = key == null ? null : Uri.parse(urlOf(key)).getScheme();
        return ContentResolver.SCHEME_CONTENT.equals(scheme)
                || ContentResolver.SCHEME_FILE.equals(scheme)
                || ContentResolver.SCHEME_ANDROID_RESOURCE.equals(scheme);
    }

    @Override
    public Entry get(String key) {
        if (!isLocal(key)) {
            return mCache.get(key);
        }
        // The ContentResolver opens all three local schemes, so one path serves them all.
        try (InputStream in = mContext.getContentResolver().openInputStream(Uri.parse(urlOf(key)))) {
            if (in == null) {
                return null;
            }
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            final Entry entry = new Entry();
            entry.data = out.toByteArray();
            // Both lifetimes set to the maximum mark the entry as never expired and never needing
            // a refresh, so Volley uses it as is.
            entry.ttl = Long.MAX_VALUE;
            entry.softTtl = Long.MAX_VALUE;
            entry.responseHeaders = Collections.emptyMap();
            return entry;
        } catch (IOException | SecurityException e) {
            // A missing file or denied access counts as a cache miss.
            return null;
        }
    }

    @Override
    public void put(String key, Entry entry) {
        // Local images are never written to disk; each get reads them again from the source.
        if (!isLocal(key)) {
            mCache.put(key, entry);
        }
    }

    @Override
    public void initialize() {
        mCache.initialize();
    }

    @Override
    public void invalidate(String key, boolean fullExpire) {
        // invalidate, remove and clear go only to the wrapped cache, which holds no local entries
        // anyway.
        mCache.invalidate(key, fullExpire);
    }

    @Override
    public void remove(String key) {
        mCache.remove(key);
    }

    @Override
    public void clear() {
        mCache.clear();
    }
}
