package com.obvovik;

import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;

/**
 * Watch side: sends the message on the path to each connected node (the phone).
 */
class WatchNodesCallback implements ResultCallback<NodeApi.GetConnectedNodesResult>
{
    WatchNodesCallback(WatchMessageSender sender_p, String path_p, String message_p)
    {
        super();
        sender = sender_p;
        path = path_p;
        message = message_p;
    }


    final WatchMessageSender sender;
    final String path;
    final String message;


    @Override
    public void onResult(NodeApi.GetConnectedNodesResult result)
    {
        // No node (no phone) sends nothing; the screens time out.
        for (Node node : result.getNodes())
            Wearable.MessageApi.sendMessage(sender.apiClient, node.getId(), path, message.getBytes());
    }
}
