package com.obvovik;

import android.os.Bundle;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Wearable;

/**
 * Phone side: once the recording service's client is connected, listens for the watch's messages
 * and hands them to the service, which records and answers them.
 */
class WatchMessageListener implements GoogleApiClient.ConnectionCallbacks, MessageApi.MessageListener
{
    WatchMessageListener(AIRS_local service_p)
    {
        super();
        service = service_p;
    }


    final AIRS_local service;


    @Override
    public void onConnected(Bundle connectionHint)
    {
        Wearable.MessageApi.addListener(service.apiClient, this);
    }


    @Override
    public void onConnectionSuspended(int cause)
    {
    }


    @Override
    public void onMessageReceived(MessageEvent messageEvent)
    {
        service.watchMessage(messageEvent.getPath(), new String(messageEvent.getData()));
    }
}
