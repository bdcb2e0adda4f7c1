package com.samsung.android.sdk;

/**
 * Stand-in for the Samsung accessory SDK's SsdkUnsupportedException (not served here): says why
 * the SDK cannot run on this device.
 */
public class SsdkUnsupportedException extends Exception {

    public static final int DEVICE_NOT_SUPPORTED = 1;
    public static final int LIBRARY_NOT_INSTALLED = 2;

    private final int type;

    public SsdkUnsupportedException(String message, int type) {
        super(message);
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
