package com.obvovik;

import android.content.Context;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.Wearable;

/**
 * The watch screens' link to the phone: bind connects to it, send hands a message to every
 * connected node, and the phone's answers come back as broadcasts through PhoneMessageListener.
 */
class WatchMessageSender
{
    /** Path for a mood. */
    final String moodPath = MessagePaths.MOOD;

    /** Path for an event label. */
    final String eventPath = MessagePaths.EVENT;

    /** Path for a heart-rate count. */
    final String heartPath = MessagePaths.HEART;


    GoogleApiClient apiClient;

    private PhoneMessageListener listener;


    /** Connects to the phone; once connected, com.obvovik.APIconnected is broadcast. */
    void bind(Context context)
    {
        listener = new PhoneMessageListener(context, this);
        apiClient = new GoogleApiClient.Builder(context)
                .addApi(Wearable.API)
                .addConnectionCallbacks(listener)
                .build();
        apiClient.connect();
    }


    void unbind()
    {
        if (apiClient.isConnected())
            Wearable.MessageApi.removeListener(apiClient, listener);
        apiClient.disconnect();
    }


    /** Sends the message on the path to every connected node. */
    void send(String path, String message)
    {
        Wearable.NodeApi.getConnectedNodes(apiClient).setResultCallback(new WatchNodesCallback(this, path, message));
    }
}
