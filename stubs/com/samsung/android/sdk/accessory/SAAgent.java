package com.samsung.android.sdk.accessory;

import android.app.Service;

/**
 * Stand-in for the Samsung accessory SDK's SAAgent (not served here): the service that finds and
 * connects to peer agents on an accessory. No accessory is attached to this machine, so a search
 * answers "device not connected" and a connection request fails as unreachable.
 */
public abstract class SAAgent extends Service {

    public static final int PEER_AGENT_FOUND = 0;
    public static final int FINDPEER_DEVICE_NOT_CONNECTED = 1;
    public static final int FINDPEER_SERVICE_NOT_FOUND = 2;

    public static final int PEER_AGENT_AVAILABLE = 10;
    public static final int PEER_AGENT_UNAVAILABLE = 11;

    public static final int CONNECTION_SUCCESS = 20;
    public static final int CONNECTION_ALREADY_EXIST = 21;
    public static final int CONNECTION_FAILURE_NETWORK = 22;
    public static final int CONNECTION_FAILURE_DEVICE_UNREACHABLE = 23;
    public static final int CONNECTION_FAILURE_PEERAGENT_NO_RESPONSE = 24;
    public static final int CONNECTION_FAILURE_PEERAGENT_REJECTED = 25;
    public static final int CONNECTION_FAILURE_INVALID_PEERAGENT = 26;
    public static final int CONNECTION_FAILURE_SERVICE_LIMIT_REACHED = 27;

    /**
     * The name and socket class are not kept.
     */
    protected SAAgent(String name, Class<? extends SASocket> socketClass) {
    }

    protected void findPeerAgents() {
        // Called back at once, on the caller's thread, before findPeerAgents returns, while the
        // SDK answers later and asynchronously.
        onFindPeerAgentResponse(null, FINDPEER_DEVICE_NOT_CONNECTED);
    }

    protected void requestServiceConnection(SAPeerAgent peerAgent) {
        onServiceConnectionResponse(null, CONNECTION_FAILURE_DEVICE_UNREACHABLE);
    }

    protected void acceptServiceConnectionRequest(SAPeerAgent peerAgent) {
        onServiceConnectionResponse(null, CONNECTION_FAILURE_DEVICE_UNREACHABLE);
    }

    protected abstract void onFindPeerAgentResponse(SAPeerAgent peerAgent, int result);

    protected abstract void onServiceConnectionResponse(SASocket socket, int result);

    protected void onServiceConnectionRequested(SAPeerAgent peerAgent) {
    }

    protected void onPeerAgentUpdated(SAPeerAgent peerAgent, int result) {
    }
}
