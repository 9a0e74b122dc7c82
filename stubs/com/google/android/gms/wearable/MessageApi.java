// Stand-in for the Wearable API's MessageApi (Play services), which cannot be had on these
// machines (see Wearable).
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

/** Sends messages to nodes and hands received ones to the listeners. */
public interface MessageApi {

    PendingResult<SendMessageResult> sendMessage(GoogleApiClient client, String nodeId, String path, byte[] data);

    PendingResult<Status> addListener(GoogleApiClient client, MessageListener listener);

    PendingResult<Status> removeListener(GoogleApiClient client, MessageListener listener);

    /** Receives the messages sent to its client's node, on the main thread. */
    interface MessageListener {
        void onMessageReceived(MessageEvent messageEvent);
    }

    /** The outcome of sendMessage. */
    interface SendMessageResult extends Result {
    }
}
