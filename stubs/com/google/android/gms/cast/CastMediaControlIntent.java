package com.google.android.gms.cast;

/**
 * Stand-in for Google Cast's CastMediaControlIntent (not served here): builds the media-route
 * control category for a cast receiver application id.
 */
public final class CastMediaControlIntent {

    private static final String CATEGORY_CAST = "com.google.android.gms.cast.CATEGORY_CAST";

    private CastMediaControlIntent() {
    }

    public static String a(String applicationId) {
        if (applicationId == null) {
            throw new IllegalArgumentException("application id cannot be null");
        }
        return CATEGORY_CAST + "/" + applicationId;
    }
}
