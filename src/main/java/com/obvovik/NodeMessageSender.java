package com.obvovik;

import java.util.List;

/**
 * For each node in the result, sends an empty byte array on path to that node's id, with the
 * service's result callback attached.
 */
class NodeMessageSender implements
        com.google.android.gms.common.api.m<com.google.android.gms.wearable.l.a_2> {

    final AIRS_local service;
    final String path;

    NodeMessageSender(AIRS_local service, String path) {
        this.service = service;
        this.path = path;
    }

    @Override
    public void a(com.google.android.gms.wearable.l.a_2 getConnectedNodesResult) {
        List<com.google.android.gms.wearable.k> nodes = getConnectedNodesResult
                .b();
        // An empty node list sends nothing.
        for (com.google.android.gms.wearable.k node : nodes) {
            com.google.android.gms.wearable.m.c.a(service.apiClient,
                    node.getId(), path, new byte[0]).a(
                    service.resultCallback());
        }
    }
}
