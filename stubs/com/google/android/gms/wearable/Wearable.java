// Stand-in for the Wearable API of Google Play services, which cannot be had on these machines (no
// Play services, no paired watch). The GoogleApiClients of one application connected in this
// process are each other's nodes: getConnectedNodes gives the other connected clients, and
// sendMessage hands the message to the listeners of the client whose node id it names, on the main
// thread. Written from the app's
// callers; only the members they use.
package com.google.android.gms.wearable;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.List;

public final class Wearable {

    public static final Api API = new Api();

    public static final NodeApi NodeApi = new Nodes();

    public static final MessageApi MessageApi = new Messages();

    /** TARGET_NODE_NOT_CONNECTED of the wearable status codes. */
    private static final int TARGET_NODE_NOT_CONNECTED = 4000;

    private Wearable() {
    }

    private static final class Nodes implements NodeApi {
        @Override
        public PendingResult<GetConnectedNodesResult> getConnectedNodes(GoogleApiClient client) {
            final List<Node> nodes = new ArrayList<Node>();
            for (final GoogleApiClient other : client.connectedPeers()) {
                nodes.add(new Node() {
                    @Override
                    public String getId() {
                        return other.getNodeId();
                    }
                });
            }
            return new PendingResult<GetConnectedNodesResult>(new GetConnectedNodesResult() {
                @Override
                public List<Node> getNodes() {
                    return nodes;
                }

                @Override
                public Status getStatus() {
                    return Status.SUCCESS;
                }
            });
        }
    }

    private static final class Messages implements MessageApi {
        @Override
        public PendingResult<SendMessageResult> sendMessage(GoogleApiClient client, String nodeId,
                final String path, final byte[] data) {
            GoogleApiClient target = null;
            for (GoogleApiClient other : client.connectedPeers())
                if (other.getNodeId().equals(nodeId))
                    target = other;
            final Status status;
            if (target == null || !client.isConnected()) {
                status = new Status(TARGET_NODE_NOT_CONNECTED);
            } else {
                status = Status.SUCCESS;
                final GoogleApiClient receiver = target;
                final MessageEvent event = new MessageEvent() {
                    @Override
                    public String getPath() {
                        return path;
                    }

                    @Override
                    public byte[] getData() {
                        return data;
                    }
                };
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        for (Object listener : receiver.listeners)
                            ((MessageListener) listener).onMessageReceived(event);
                    }
                });
            }
            return new PendingResult<SendMessageResult>(new SendMessageResult() {
                @Override
                public Status getStatus() {
                    return status;
                }
            });
        }

        @Override
        public PendingResult<Status> addListener(GoogleApiClient client, MessageListener listener) {
            client.listeners.add(listener);
            return new PendingResult<Status>(Status.SUCCESS);
        }

        @Override
        public PendingResult<Status> removeListener(GoogleApiClient client, MessageListener listener) {
            client.listeners.remove(listener);
            return new PendingResult<Status>(Status.SUCCESS);
        }
    }
}
