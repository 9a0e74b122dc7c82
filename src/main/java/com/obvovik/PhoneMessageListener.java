/*
 * Relays a watch screen's Wearable messages as local broadcasts. When the sender's client
 * connects, it registers itself for incoming messages on that client and announces
 * com.obvovik.APIconnected, which tells the screens they may send. Each reply path from the phone
 * is then turned into the matching broadcast that the screen receivers act on.
 */
package com.obvovik;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Wearable;

/**
 * Watch side: once the sender's client is connected, broadcasts com.obvovik.APIconnected and
 * listens for the phone's answers, which it broadcasts as com.obvovik.ping_received,
 * com.obvovik.events_received (with the labels under com.obvovik.events) and com.obvovik.recorded.
 */
class PhoneMessageListener implements GoogleApiClient.ConnectionCallbacks, MessageApi.MessageListener
{
    PhoneMessageListener(Context context_p, WatchMessageSender sender_p)
    {
        super();
        context = context_p;
        sender = sender_p;
    }


    final Context context;
    final WatchMessageSender sender;


    @Override
    public void onConnected(Bundle connectionHint)
    {
        // The listener is registered before the broadcast, so replies to messages sent in answer
        // to APIconnected already reach onMessageReceived.
        Wearable.MessageApi.addListener(sender.apiClient, this);
        context.sendBroadcast(new Intent("com.obvovik.APIconnected"));
    }


    @Override
    public void onConnectionSuspended(int cause)
    {
    }


    @Override
    public void onMessageReceived(MessageEvent messageEvent)
    {
        String path = messageEvent.getPath();

        // Paths other than the three replies broadcast nothing.
        if (path.equals(MessagePaths.PING_RECEIVED))
            context.sendBroadcast(new Intent("com.obvovik.ping_received"));
        else if (path.equals(MessagePaths.RECORDED))
            context.sendBroadcast(new Intent("com.obvovik.recorded"));
        else if (path.equals(MessagePaths.EVENTS_RECEIVED))
        {
            Intent events = new Intent("com.obvovik.events_received");
            String labels = new String(messageEvent.getData());
            // Labels arrive as one newline-separated string: "a\nb" gives two labels, while empty
            // data gives an empty array instead of the single empty label that split would return.
            events.putExtra("com.obvovik.events", labels.length() == 0 ? new String[0] : labels.split("\n"));
            context.sendBroadcast(events);
        }
    }
}
