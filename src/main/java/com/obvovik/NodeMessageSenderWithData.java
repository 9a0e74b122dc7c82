/*
 * Callback for a connected-nodes query. For each node returned, it sends the stored path with the
 * payload string's bytes through the service's API client, and attaches the service's result
 * callback to each send.
 */
package com.obvovik;

import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;

import java.util.List;

class NodeMessageSenderWithData implements
        ResultCallback<NodeApi.GetConnectedNodesResult> {

    final AIRS_local service;
    final String path;
    final String payload;

    NodeMessageSenderWithData(AIRS_local service, String path, String payload) {
        this.service = service;
        this.path = path;
        this.payload = payload;
    }

    @Override
    public void onResult(NodeApi.GetConnectedNodesResult getConnectedNodesResult) {
        List<Node> nodes = getConnectedNodesResult
                .getNodes();
        for (Node node : nodes) {
            Wearable.MessageApi.sendMessage(service.apiClient,
                    node.getId(), path, payload.getBytes()).setResultCallback(
                    service.resultCallback());
        }
    }
}
