package com.samsung.android.sdk.accessory;

/**
 * Stand-in for the Samsung accessory SDK's SAPeerAgent (not served here): an application on a
 * connected accessory (a watch). None exists on this machine.
 */
public class SAPeerAgent {

    private final String appName;
    private final int maxAllowedDataSize;

    public SAPeerAgent(String appName, int maxAllowedDataSize) {
        this.appName = appName;
        this.maxAllowedDataSize = maxAllowedDataSize;
    }

    public String getAppName() {
        return appName;
    }

    public int getMaxAllowedDataSize() {
        return maxAllowedDataSize;
    }
}
