/*
 * Runs as an accessory-SDK agent service that links the phone's player model to a paired wearable
 * peer. Binding registers it as a player-model listener and starts the player service.
 * Player-state changes can trigger peer discovery, and discovery leads to a socket connection.
 * Once a socket is connected, property changes are forwarded through the injected remote control.
 * Incoming bytes are parsed from JSON into a Gear2Message on a new thread; outgoing messages are
 * written as JSON on channel 104. The shared field mConnection is set on a successful connection,
 * cleared on loss, and checked before message and file sends.
 */
package uk.co.braratra.android.library.service.remoteservice.gear2;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.samsung.android.sdk.SsdkUnsupportedException;
import com.samsung.android.sdk.accessory.SAAgent;
import com.samsung.android.sdk.accessory.SAPeerAgent;
import com.samsung.android.sdk.accessory.SASocket;
import com.samsung.android.sdk.accessoryfiletransfer.SAFileTransfer;
import com.samsung.android.sdk.accessoryfiletransfer.SAft;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;

import nz.co.braranex.android.util.JDHInjectUtil;
import nz.co.meldavia.android.event.JSAOnEventListener;
import nz.co.meldavia.android.event.events.JSAPropertyChangeEvent;
import nz.co.meldavia.android.proguard.JSAKeep;
import nz.co.meldavia.android.proguard.JSAKeepNames;
import nz.co.meldavia.android.util.JSALogUtil;

import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.service.SDIPlayerServiceLauncher;
import uk.co.braratra.android.library.service.playerservice.SDIPlayerServiceUtil;
import uk.co.braratra.android.library.service.remoteservice.SDIRemoteControl;
import uk.co.braratra.android.library.service.remoteservice.SDIRemoteControlService;
import uk.co.braratra.android.library.service.remoteservice.command.gear2.Gear2AlbumImageSentSend;
import uk.co.braratra.android.library.service.remoteservice.command.gear2.Gear2Message;
import uk.co.braratra.android.library.util.SDIAnalyticsUtil;

/**
 * Acts in three roles: agent callbacks for peer discovery and connection, file-transfer event
 * listener, and listener for player-model property changes.
 */
@JSAKeepNames
public class SDIGear2RemoteControlService extends SAAgent implements SAFileTransfer.EventListener, JSAOnEventListener<JSAPropertyChangeEvent>, SDIRemoteControlService {

    // Gear2 State

    private SDIProviderConnection mConnection;
    /**
     * Returned from every onBind; in-process clients use LocalBinder.getService to reach this
     * instance directly.
     */
    private final IBinder mBinder = new LocalBinder();
    /**
     * Stays null until the first sendFile call manages to register. It stays null for good if SDK
     * initialisation fails, and sendFile then returns null.
     */
    private SAFileTransfer mSAFileTransfer;
    private ObjectMapper sObjectMapper;
    /**
     * Last player state seen, used to detect a move from a stopped or absent state into playing.
     */
    private SDIPlayerServiceUtil.PlayerState mCurrentPlayerState;
    /**
     * Maps each SDK transaction id to the kind of transfer. Entries are added in sendFile and
     * removed in onTransferCompleted, so callbacks can dispatch by type.
     */
    private Map<Integer, FileTransferType> mCurrentTransactions = new HashMap<>();

    // Album Image State

    private HashMap<Integer, Gear2Message> mAlbumFileTransferResponseMap = new HashMap<>();

    // Remote Control

    @Inject @Named("gear2")
    SDIRemoteControl sRemoteControl;

    @Inject
    SDIApplicationModel sModel;

    /**
     * Checked for null in onBind before use.
     */
    @Inject
    SDIPlayerServiceLauncher mPlayerServiceLauncher;

    @JSAKeep
    public SDIGear2RemoteControlService() {
        // Passing the socket class lets the SDK create SDIProviderConnection instances, which
        // onServiceConnectionResponse relies on when it casts the socket.
        super("SDIRemoteControlService", SDIProviderConnection.class);
        // Injection runs in the constructor so the injected fields are set before onCreate and
        // onBind use them.
        JDHInjectUtil.inject(SDIApplication.getInstance(), this);
        sObjectMapper = new ObjectMapper();
        // Disables auto-detection of every accessor kind; the next line then admits fields of any
        // visibility, so JSON mirrors the objects' fields, private ones included.
        sObjectMapper.setVisibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.NONE);
        sObjectMapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
    }

    private void initialiseAccessory() {
        // Requests a stop right after creation; under Android rules a service with bound clients
        // keeps running until they unbind.
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The listener added here is removed again in both onUnbind and onDestroy.
        sModel.getPlayerModel().addListener(this);
        if (mPlayerServiceLauncher != null) {
            mPlayerServiceLauncher.startPlayerService();
        } else {
            JSALogUtil.logError("playerservicelauncher null");
        }
        // Snapshot taken at bind time so the first player_state event is compared against it.
        mCurrentPlayerState = sModel.getPlayerModel().getPlayerState();
        return mBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        initialiseAccessory();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        sModel.getPlayerModel().removeListener(this);
        sModel.setGear2FileTransferEnabled(false);
    }

    @Override
    public void onEvent(JSAPropertyChangeEvent propertyChangeEvent) {

        // Switches on the property name string; any name not listed falls to default and is
        // ignored.
        switch (propertyChangeEvent.getPropertyName()) {

            case "player_state":
                if (hasConnectedPeerAgent()) {
                    sRemoteControl.sendNowPlaying();
                }

                SDIPlayerServiceUtil.PlayerState panelState = sModel.getPlayerModel().getPlayerState();

                // Discovery starts only when the previous state was null, stopped or
                // PlayerNullState and the new state is playing.
                if (mCurrentPlayerState == null || mCurrentPlayerState.isStopped() || mCurrentPlayerState == SDIPlayerServiceUtil.PlayerState.PlayerNullState) {
                    if (panelState.isPlaying()) {
                        connectToDevice();
                    }
                }

                // Updated after the comparison so the next event is judged against this state.
                mCurrentPlayerState = panelState;
                break;

            case "current_play_queue":
                if (hasConnectedPeerAgent()) {
                    sRemoteControl.sendPlayQueue();
                } break;

            case "current_track_item":
                if (hasConnectedPeerAgent()) {
                    sRemoteControl.sendNowPlaying();
                } break;

            default:
                break;
        }
    }

    @Override
    protected void onFindPeerAgentResponse(SAPeerAgent peerAgent, int result) {
        // A found peer gets a connection request, and the outcome arrives in
        // onServiceConnectionResponse.
        if (result == SAAgent.PEER_AGENT_FOUND) {
            requestServiceConnection(peerAgent);
        } else {
            // Every other result notifies the remote control; only two result codes get their own
            // log line.
            sRemoteControl.onPeerAgentNotFound();
            if (result == SAAgent.FINDPEER_DEVICE_NOT_CONNECTED) {
                Log.i("SDIRemoteControlService", "Peer Agents are not found, no accessory device connected.");
            } else if (result == SAAgent.FINDPEER_SERVICE_NOT_FOUND) {
                Log.i("SDIRemoteControlService", "No matching service on connected accessory.");
            }
        }
        Log.d("SDIRemoteControlService", "onFindPeerAgentResponse");
    }

    @Override
    protected void onServiceConnectionRequested(SAPeerAgent peerAgent) {
        // Every incoming connection request is accepted without checking the peer.
        acceptServiceConnectionRequest(peerAgent);
    }

    /*
     * (non-Javadoc)
     * @see com.samsung.android.sdk.accessory.SAAgent#onPeerAgentUpdated(com.samsung.android.sdk.accessory.SAPeerAgent, int)
     */
    @Override
    protected void onPeerAgentUpdated(SAPeerAgent peerAgent, int result) {
        // A peer that becomes available is asked to connect straight away.
        if (result == SAAgent.PEER_AGENT_AVAILABLE) {
            requestServiceConnection(peerAgent);
        } else if (result == SAAgent.PEER_AGENT_UNAVAILABLE) {
            Log.i("SDIRemoteControlService", "Peer Agent no longer available:" + peerAgent.getAppName());
        }
    }

    @Override
    protected void onServiceConnectionResponse(SASocket socket, int result) {

        if (result == SAAgent.CONNECTION_SUCCESS) {

            if (socket == null) {
                Log.e("SDIRemoteControlService", "SASocket object is null");
                return;
            }

            // This cast holds because the constructor registered SDIProviderConnection as the
            // socket class.
            SDIProviderConnection connection = (SDIProviderConnection) socket;
            // Keeps only the low 8 bits of the clock, so the id is 0 to 255. For example, 4660 ms
            // (0x1234) gives 0x34, which is 52. The id is only used in log lines.
            int connectionId = (int) (System.currentTimeMillis() & 0xFFL);

            connection.mConnectionId = connectionId;
            Log.d("SDIRemoteControlService", "onServiceConnection connectionID = " + connection.mConnectionId);
            // Publishing the socket makes hasConnectedPeerAgent true and lets sends go through.
            mConnection = connection;

            // This size is read only for the log line below.
            int maxAllowedDataSize = socket.getConnectedPeerAgent().getMaxAllowedDataSize();
            Log.d("SDIRemoteControlService", "maxAllowedDataSize: " + humanReadableByteCount(maxAllowedDataSize, false));

            sRemoteControl.onConnected();

        } else {
            // The remote control is told of the disconnect for every failure result, before the
            // code is classified.
            sRemoteControl.onDisconnected();
            if (result == SAAgent.CONNECTION_ALREADY_EXIST) {
                Log.e("SDIRemoteControlService", "onServiceConnectionResponse, CONNECTION_ALREADY_EXIST");
            } else if (result == SAAgent.CONNECTION_FAILURE_NETWORK) {
                // On a network failure this makes five attempts, each after a one-second sleep, so
                // it blocks the callback thread for about five seconds. Attempts are made only
                // when a socket was supplied.
                for (int i = 1; i <= 5; i++) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    Log.i("SDIRemoteControlService", "Failed, Network Error.Try to re-request service Connection for " + i + "th time.");
                    if (socket != null) {
                        requestServiceConnection(socket.getConnectedPeerAgent());
                    }
                    Log.e("SDIRemoteControlService", "onServiceConnectionResponse, CONNECTION_ALREADY_EXIST");
                }
            } else {
                // Codes not listed below leave this empty, and that value is what goes to
                // analytics and the log.
                String errorStr = "";
                switch (result) {
                    case SAAgent.CONNECTION_FAILURE_DEVICE_UNREACHABLE:
                        errorStr = "CONNECTION_FAILURE_DEVICE_UNREACHABLE";
                        break;
                    case SAAgent.CONNECTION_FAILURE_PEERAGENT_NO_RESPONSE:
                        errorStr = "CONNECTION_FAILURE_PEERAGENT_NO_RESPONSE";
                        break;
                    case SAAgent.CONNECTION_FAILURE_PEERAGENT_REJECTED:
                        errorStr = "CONNECTION_FAILURE_PEERAGENT_REJECTED";
                        break;
                    case SAAgent.CONNECTION_FAILURE_INVALID_PEERAGENT:
                        errorStr = "CONNECTION_FAILURE_INVALID_PEERAGENT";
                        break;
                    case SAAgent.CONNECTION_FAILURE_SERVICE_LIMIT_REACHED:
                        errorStr = "CONNECTION_FAILURE_SERVICE_LIMIT_REACHED";
                        break;
                    default:
                        break;
                }
                SDIAnalyticsUtil.gear2Connect(errorStr);
                Log.e("SDIRemoteControlService", "onServiceConnectionResponse result error =" + errorStr);
            }
        }
    }

    @Override
    public void onTransferRequested(int transactionId, String filepath) {}

    @Override
    public void onProgressChanged(int transactionId, int progress) {
        if (SDIApplication.isAppReady()) { JSALogUtil.logDebug(transactionId + " progress changed: " + progress); }
        // Progress is forwarded only for playlist-track transfers; album-image progress is only
        // logged.
        if (mCurrentTransactions.get(transactionId) == FileTransferType.PlaylistTrack) {
            sRemoteControl.onPlaylistTrackTransferProgress(transactionId, progress);
        }
    }

    @Override
    public void onTransferCompleted(int transactionId, String s, int result) {
        // The id must have been recorded by sendFile for the lookup to give a type.
        FileTransferType transferType = mCurrentTransactions.get(transactionId);
        switch (transferType) {
            case AlbumImage:
                onAlbumImageTransferComplete(transactionId, result); break;
            case PlaylistTrack:
                onPlaylistTrackTransferComplete(transactionId, result); break;
            default: break;
        }
        // The entry is dropped whatever the type, so each transaction id is dispatched once.
        mCurrentTransactions.remove(transactionId);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        sModel.getPlayerModel().removeListener(this);
        return super.onUnbind(intent);
    }

    @Override
    public void onCancelAllCompleted(int transactionId) {}

    public void connectToDevice() {
        // Discovery runs only while no socket is held; results come back through
        // onFindPeerAgentResponse.
        if (mConnection == null) {
            findPeerAgents();
        }
    }

    public static String humanReadableByteCount(long bytes, boolean si) {
        // Worked example: 1536 bytes with si false gives unit 1024, exp = (int)(log 1536 / log
        // 1024) = 1, prefix "Ki", and 1536/1024 = 1.5, so the result is "1.5 KiB". With si true it
        // gives "1.5 kB". Values below unit print as plain bytes.
        int unit = si ? 1000 : 1024;
        if (bytes < unit) return bytes + " B";
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
        // String.format uses the default locale, so the decimal separator can differ between
        // devices.
        return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }

    public boolean hasConnectedPeerAgent() {
        // Both the socket and its connected peer must be present.
        return ((mConnection != null) && (mConnection.getConnectedPeerAgent() != null));
    }

//region File Transfer

    private void registerForFileTransfer() {

        Log.d("SDIRemoteControlService", "registerForFileTransfer");

        SAft accessoryFileTransfer = new SAft();
        try {
            accessoryFileTransfer.initialize(this);
            // The model flag is set only after initialize returns without throwing.
            sModel.setGear2FileTransferEnabled(true);
        } catch (SsdkUnsupportedException e) {
            // try to handle SsdkUnsupportedException
            if (e.getType() == SsdkUnsupportedException.DEVICE_NOT_SUPPORTED) {
                JSALogUtil.logDebug("Cannot initialize, DEVICE_NOT_SUPPORTED");
            } else if (e.getType() == SsdkUnsupportedException.LIBRARY_NOT_INSTALLED) {
                JSALogUtil.logDebug("Cannot initialize, LIBRARY_NOT_INSTALLED.");
            } else {
                JSALogUtil.logDebug("Cannot initialize, unknown.");
            }
            Log.e("SDIRemoteControlService", "", e);
            return;
        } catch (Exception e) {
            JSALogUtil.logDebug("Cannot initialize, SAFileTransfer.");
            Log.e("SDIRemoteControlService", "", e);
            return;
        }

        // Created only after SDK initialisation succeeds. This object is both context and event
        // listener, so progress and completion come back here.
        mSAFileTransfer = new SAFileTransfer(this, this);

    }

    private Integer sendFile(String filePath, FileTransferType transferType) {
        if (filePath == null) {
            // A null path fails fast instead of reaching the SDK.
            throw new NullPointerException("Filepath was null");
        }
        if (mSAFileTransfer == null) {
            // Registration is lazy and is tried again on each call while it keeps failing.
            registerForFileTransfer();
        }

        // Null means no transaction was created, either because there is no socket or because
        // registration failed.
        if (mConnection == null || mSAFileTransfer == null) return null;

        SAPeerAgent savedAgent = mConnection.getConnectedPeerAgent();

        int transactionId = mSAFileTransfer.send(savedAgent, filePath);
        if (SDIApplication.isAppReady()) { JSALogUtil.logDebug("SAFileTransfer transactionId: " + transactionId); }
        // Recording the type lets onProgressChanged and onTransferCompleted route the later
        // callbacks.
        mCurrentTransactions.put(transactionId, transferType);
        return transactionId;
    }

//endregion

//region Message Send

    public Integer sendAlbumImage(Gear2AlbumImageSentSend response) {

        // Details, when present, must be the Details subtype because they are cast to it below.
        if (response.getDetails() != null && !(response.getDetails() instanceof Gear2AlbumImageSentSend.Details)) {
            throw new IllegalArgumentException("Expected Gear2AlbumImageSentResponse");
        }

        // FILE UPLOAD FAILED, SEND FAILURE RESPONSE
        if (response.getError() != null || response.getDetails() == null) {
            // With an error or no details there is no file to send, so the response goes out at
            // once as a plain message.
            sendData(response);
            // In this case we do it manually, there is no need to set up a way of dealing with
            // concurrent transactions, as a transaction could not be created
            return null;
        } else {
            // FILE UPLOAD OK, CONTINUE
            Integer transactionId = sendFile(response.getDetails().getFilePath(), FileTransferType.AlbumImage);
            // Nothing is stored when no transaction was created.
            if (transactionId == null) return null;
            ((Gear2AlbumImageSentSend.Details) response.getDetails()).setTransactionId(transactionId);
            // The response is held until the transfer ends; onAlbumImageTransferComplete then
            // sends it to the peer.
            mAlbumFileTransferResponseMap.put(transactionId, response);
            return transactionId;
        }
    }

    public Integer sendPlaylistTrack(String localMediaPath) {
        return sendFile(localMediaPath, FileTransferType.PlaylistTrack);
    }

//endregion

//region Send

    public void sendData(Object message) {
        // With no socket the message is logged and dropped.
        if (mConnection == null) {
            Log.e("SDIRemoteControlService", "Error, can not get socket connection");
            return;
        } else {
            mConnection.sendData(message);
        }
    }

    public void cancelFileTransfer(Integer transactionId) {
        // Relies on mSAFileTransfer having been created by an earlier sendFile.
        mSAFileTransfer.cancel(transactionId);
    }

//endregion

//region Json

    public String writeJson(Object message) {

        try {
            // Serialises fields only, per the constructor's settings; returns null if
            // serialisation fails.
            return sObjectMapper.writeValueAsString(message);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }

        return null;
    }

    private Object readJson(String jsonString, Class gear2MessageClass) {

        try {
            // Returns null on a parse error, which onReceive checks for before dispatching.
            return sObjectMapper.readValue(jsonString, gear2MessageClass);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

//endregion

//region File Handling

    private void onAlbumImageTransferComplete(int transactionId, int result) {
        // Every album transaction must have a stored response from sendAlbumImage.
        if (!mAlbumFileTransferResponseMap.containsKey(transactionId)) {
            throw new IllegalArgumentException("Could not find response matching the transaction id " + Integer.toString(transactionId));
        }
        Gear2Message response = mAlbumFileTransferResponseMap.get(transactionId);

        switch (result) {
            // A result of 0 counts as success and the response is sent unchanged. Any other result
            // sets status 100 before sending.
            case 0:
                if (SDIApplication.isAppReady()) { JSALogUtil.logDebug("Album Image Transfer complete"); }
                sendData(response);
                break;
            default:
                response.setStatus(100);
                sendData(response);
                break;
        }
    }

    private void onPlaylistTrackTransferComplete(int transactionId, int result) {
        switch (result) {
            // The same convention applies here: 0 means success and anything else means failure.
            case 0:
                sRemoteControl.onPlaylistTrackTransferSucceeded(transactionId);
                break;
            default:
                sRemoteControl.onPlaylistTrackTransferFailed(transactionId);
                break;
        }
    }

//endregion

//region Proguard

    @JSAKeepNames
    public class SDIProviderConnection extends SASocket {
        /**
         * Set in onServiceConnectionResponse and used only in log lines.
         */
        private int mConnectionId;

        @JSAKeep
        public SDIProviderConnection() {
            super(SDIProviderConnection.class.getName());
        }
        @Override
        public void onError(int channelId, String errorString, int error) {
            Log.e("SDIRemoteControlService", "Connection is not alive ERROR: " + errorString + "  " + error);
        }

        /**
         * listener for receiving Gear2 Messages from WatchFace
         *
         * @param channelId: not used
         * @param data
         */
        @SuppressWarnings("null")
        @Override
        public void onReceive(int channelId, final byte[] data) {

            // Debug logging is gated on app readiness; the bytes are decoded with the platform
            // default charset.
            if (SDIApplication.isAppReady()) {
                Log.d("SDIRemoteControlService", "onReceiveData");

                Log.d("SDIRemoteControlService", new String(data));
            }

            // Each message is parsed and dispatched on its own new thread, so handlers run off the
            // receive callback, and the order between messages is not guaranteed.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Gear2Message message = (Gear2Message) readJson(new String(data), Gear2Message.class);
                    if (message != null && sRemoteControl != null) {
                        sRemoteControl.onMessageReceived(message, SDIGear2RemoteControlService.this);
                    }
                }

            }).start();
        }

        /**
         * called when the connection to the peer is lost
         *
         * @param errorCode error code if error occurs
         */
        @Override
        protected void onServiceConnectionLost(int errorCode) {
            // Cleared first so hasConnectedPeerAgent turns false, sends are dropped, and
            // connectToDevice can start discovery again.
            mConnection = null;

            sRemoteControl.onDisconnected();

            String errorStr = Integer.toString(errorCode);

            // Codes not listed keep their numeric text in the log.
            switch (errorCode) {
                case 512:
                    errorStr = "CONNECTION_LOST_UNKNOWN_REASON";
                    break;
                case 513:
                    errorStr = "CONNECTION_LOST_PEER_DISCONNECTED";
                    break;
                case 521:
                    errorStr = "CONNECTION_LOST_DEVICE_DETACHED";
                    break;
                case 522:
                    errorStr = "CONNECTION_LOST_RETRANSMISSION_FAILED";
                    break;
                case 2048:
                    errorStr = "ERROR_FATAL";
                    break;
                default:
                    break;
            }
            Log.e("SDIRemoteControlService", "onServiceConectionLost  for peer = " + mConnectionId + ", error code =" + errorStr);

        }

        /**
         * send info to watchface
         *
         * @param data
         *            information to be sent
         */
        private void sendData(final Object data) {

            if (SDIApplication.isAppReady()) {
                Log.d("SDIRemoteControlService", "onSendData");

                Log.d("SDIRemoteControlService", data.toString());
            }

            // Each send runs on a new thread; JSON writing and the socket write stay off the
            // caller's thread.
            new Thread(new Runnable() {
                @Override
                public void run() {

                    String jsonString = writeJson(data);
                    // mConnection is read once into a local, so a loss that clears the field after
                    // the check cannot null the socket used below.
                    SDIProviderConnection connection = mConnection;
                    if (jsonString == null || connection == null) {
                        return;
                    }

                    // Every message goes out on the fixed channel 104.
                    int serviceChannelId = 104;
                    try {
                        // Encoded with the platform default charset, matching the decoding in
                        // onReceive.
                        connection.send(serviceChannelId, jsonString.getBytes());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }

//endregion

//region Binder

    public class LocalBinder extends Binder {
        /**
         * Hands the outer service instance to in-process clients that bind to it.
         */
        public SDIGear2RemoteControlService getService() {
            return SDIGear2RemoteControlService.this;
        }
    }

//endregion
}
