package com.samsung.android.sdk.accessoryfiletransfer;

import com.samsung.android.sdk.accessory.SAAgent;
import com.samsung.android.sdk.accessory.SAPeerAgent;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the Samsung accessory SDK's SAFileTransfer (not served here): sends files to a
 * peer agent. No accessory is attached to this machine, so a send only hands out a transaction
 * id and no transfer callback ever comes.
 */
public class SAFileTransfer {

    private final AtomicInteger nextTransactionId = new AtomicInteger(1);

    public SAFileTransfer(SAAgent agent, EventListener listener) {
    }

    public int send(SAPeerAgent peerAgent, String filePath) {
        // Ids count up from 1 per instance, and cancel has no effect.
        return nextTransactionId.getAndIncrement();
    }

    public void cancel(int transactionId) {
    }

    /** Hears the progress and end of transfers. */
    public interface EventListener {
        void onTransferRequested(int transactionId, String filePath);

        void onProgressChanged(int transactionId, int progress);

        void onTransferCompleted(int transactionId, String filePath, int result);

        void onCancelAllCompleted(int transactionId);
    }
}
