package com.samsung.android.sdk.accessoryfiletransfer;

import android.content.Context;

import com.samsung.android.sdk.SsdkUnsupportedException;

/**
 * Stand-in for the Samsung accessory SDK's file-transfer entry point SAft (not served here). The
 * SDK's runtime is not on this device, so initialising always reports it as unsupported.
 */
public class SAft {

    public void initialize(Context context) throws SsdkUnsupportedException {
        throw new SsdkUnsupportedException("accessory file transfer not supported", SsdkUnsupportedException.DEVICE_NOT_SUPPORTED);
    }
}
