/*
 * Assembles Measurement Protocol hits as maps keyed by "&"-prefixed parameter names. hit sets the
 * type, and each build method adds its fields, leaving out null strings. A tracker from newTracker
 * keeps persistent fields such as the tracking id and the screen name, and merges them into every
 * hit it is sent.
 */
package uk.co.braratra.android.library.util;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds Google Analytics hits (Measurement Protocol parameters) and hands them to a tracker. The
 * Google Analytics SDK is not served here, so {@link #newTracker} gives a tracker that keeps the
 * tracker's fields and writes every hit to the Android log instead of sending it.
 */
public class SDIGoogleAnalyticsUtil {

    /** What the app needs from a Google Analytics tracker. */
    public interface ITracker {
        void send(Map<String, String> params);

        void setScreenName(String screenName);

        void set(String key, String value);
    }

    /**
     * The context is not used. Every call makes a new LogTracker with its own fields, so fields
     * set on one tracker don't reach another.
     */
    public static ITracker newTracker(Context context, String trackingId) {
        return new LogTracker(trackingId);
    }

    public static Map<String, String> buildScreenView() {
        return hit("screenview");
    }

    public static Map<String, String> buildEvent(String category, String action, String label, long value) {
        final Map<String, String> hit = hit("event");
        put(hit, "&ec", category);
        put(hit, "&ea", action);
        put(hit, "&el", label);
        // Numbers are always written, even zero, while null strings are left out by put.
        hit.put("&ev", Long.toString(value));
        return hit;
    }

    public static Map<String, String> buildTiming(String category, long timeMillis, String variable, String label) {
        final Map<String, String> hit = hit("timing");
        put(hit, "&utc", category);
        hit.put("&utt", Long.toString(timeMillis));
        put(hit, "&utv", variable);
        put(hit, "&utl", label);
        return hit;
    }

    public static Map<String, String> buildTransaction(String transactionId, String affiliation, double revenue, double tax, double shipping, String currencyCode) {
        final Map<String, String> hit = hit("transaction");
        put(hit, "&ti", transactionId);
        put(hit, "&ta", affiliation);
        // Double.toString gives text such as "9.99", or "1.0E7" for values of ten million and
        // above.
        hit.put("&tr", Double.toString(revenue));
        hit.put("&tt", Double.toString(tax));
        hit.put("&ts", Double.toString(shipping));
        put(hit, "&cu", currencyCode);
        return hit;
    }

    public static Map<String, String> buildItem(String transactionId, String name, String sku, String category, double price, long quantity, String currencyCode) {
        final Map<String, String> hit = hit("item");
        put(hit, "&ti", transactionId);
        put(hit, "&in", name);
        put(hit, "&ic", sku);
        put(hit, "&iv", category);
        hit.put("&ip", Double.toString(price));
        hit.put("&iq", Long.toString(quantity));
        put(hit, "&cu", currencyCode);
        return hit;
    }

    private static Map<String, String> hit(String type) {
        final Map<String, String> hit = new HashMap<>();
        hit.put("&t", type);
        return hit;
    }

    /**
     * Leaves the parameter out instead of storing a null, so an optional label or name simply does
     * not appear in the hit.
     */
    private static void put(Map<String, String> hit, String key, String value) {
        if (value != null) {
            hit.put(key, value);
        }
    }

    private static final class LogTracker implements ITracker {
        /**
         * Persistent fields added to every hit; the map starts with "&tid", the tracking id.
         */
        private final Map<String, String> mFields = new HashMap<>();

        LogTracker(String trackingId) {
            mFields.put("&tid", trackingId);
        }

        /**
         * Synchronized with set, so a hit is never built from a field map that another thread is
         * changing.
         */
        @Override
        public synchronized void send(Map<String, String> params) {
            // The persistent fields are copied first and params are applied on top, so params win
            // on a clash. For example, a hit's own "&cd" replaces the stored screen name for that
            // hit only.
            final Map<String, String> hit = new HashMap<>(mFields);
            hit.putAll(params);
            Log.d("SDIGoogleAnalytics", hit.toString());
        }

        @Override
        public synchronized void setScreenName(String screenName) {
            set("&cd", screenName);
        }

        @Override
        public synchronized void set(String key, String value) {
            // A null value removes the field, so later hits no longer carry it.
            if (value == null) {
                mFields.remove(key);
            } else {
                mFields.put(key, value);
            }
        }
    }
}
