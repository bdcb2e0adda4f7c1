package com.google.android.libraries.cast.companionlibrary.cast;

import android.content.Context;

/**
 * Stand-in for the cast companion library's VideoCastManager (not served here). There is no cast
 * device on this machine: the manager is never connected, has no device name, and refuses to
 * load media.
 */
public class VideoCastManager {

    private static VideoCastManager sInstance;

    private VideoCastManager() {
    }

    public static synchronized VideoCastManager initialize(Context context, CastConfiguration configuration) {
        if (sInstance == null) {
            // The context and configuration are not kept.
            sInstance = new VideoCastManager();
        }
        return sInstance;
    }

    public static synchronized VideoCastManager getInstance() {
        if (sInstance == null) {
            throw new IllegalStateException("cast manager not initialized");
        }
        return sInstance;
    }

    public boolean isConnected() {
        return false;
    }

    public String getDeviceName() {
        return null;
    }

    /** Changes the cast device's volume by delta (0 to 1 scale). */
    public void adjustVolume(double delta) {
        if (!isConnected()) {
            throw new IllegalStateException("no cast device connected");
        }
    }
}
