/*
 * Callback for a connected-nodes query. It sends a message with the stored path and an empty
 * payload to each node returned, through the service's API client, and the callback supplied by
 * the service handles each send result.
 */
package com.obvovik;

import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;

import java.util.List;

class NodeMessageSender implements
        ResultCallback<NodeApi.GetConnectedNodesResult> {

    final AIRS_local service;
    final String path;

    NodeMessageSender(AIRS_local service, String path) {
        this.service = service;
        this.path = path;
    }

    @Override
    public void onResult(NodeApi.GetConnectedNodesResult getConnectedNodesResult) {
        List<Node> nodes = getConnectedNodesResult
                .getNodes();
        // An empty node list means no message is sent.
        for (Node node : nodes) {
            Wearable.MessageApi.sendMessage(service.apiClient,
                    node.getId(), path, new byte[0]).setResultCallback(
                    service.resultCallback());
        }
    }
}
