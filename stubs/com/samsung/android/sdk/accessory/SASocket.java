package com.samsung.android.sdk.accessory;

import java.io.IOException;

/**
 * Stand-in for the Samsung accessory SDK's SASocket (not served here): the connection to a peer
 * agent. On this machine no connection is ever made, so a socket has no peer and cannot send.
 */
public abstract class SASocket {

    private final String name;
    private SAPeerAgent connectedPeerAgent;

    protected SASocket(String name) {
        this.name = name;
    }

    public SAPeerAgent getConnectedPeerAgent() {
        return connectedPeerAgent;
    }

    public void send(int channelId, byte[] data) throws IOException {
        // Nothing sets the peer agent, so send always throws here; the SDK's socket writes to its
        // peer.
        if (connectedPeerAgent == null) {
            throw new IOException("socket not connected: " + name);
        }
    }

    public abstract void onError(int channelId, String errorString, int error);

    public abstract void onReceive(int channelId, byte[] data);

    protected abstract void onServiceConnectionLost(int errorCode);
}
