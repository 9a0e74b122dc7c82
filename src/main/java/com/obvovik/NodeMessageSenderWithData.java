package com.obvovik;

import java.util.List;

/**
 * Like NodeMessageSender, but every node receives the same payload bytes.
 */
class NodeMessageSenderWithData implements
        com.google.android.gms.common.api.m<com.google.android.gms.wearable.l.a_2> {

    final AIRS_local service;
    final String path;
    final String payload;

    NodeMessageSenderWithData(AIRS_local service, String path, String payload) {
        this.service = service;
        this.path = path;
        this.payload = payload;
    }

    @Override
    public void a(com.google.android.gms.wearable.l.a_2 getConnectedNodesResult) {
        List<com.google.android.gms.wearable.k> nodes = getConnectedNodesResult
                .b();
        for (com.google.android.gms.wearable.k node : nodes) {
            com.google.android.gms.wearable.m.c.a(service.apiClient,
                    node.getId(), path, payload.getBytes()).a(
                    service.resultCallback());
        }
    }
}
