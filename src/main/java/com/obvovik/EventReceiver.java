package com.obvovik;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;

/**
 * Event: once connected asks the phone for the event labels, lists the labels it sends, and ends
 * the recording task's wait on com.obvovik.recorded.
 */
class EventReceiver extends BroadcastReceiver
{
    EventReceiver(EventActivity host_p)
    {
        super();
        event = host_p;
    }


    final EventActivity event;


    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();

        if ("com.obvovik.APIconnected".equals(action))
            event.recorder.send(MessagePaths.EVENTS, "");
        else if ("com.obvovik.events_received".equals(action))
        {
            for (String label : intent.getStringArrayExtra("com.obvovik.events"))
                event.addEvent(label, R.drawable.pin_event);

            event.eventAdapter.notifyDataSetChanged();
            event.loadingBar.setVisibility(View.GONE);
        }
        else
            event.recordingDone = true;
    }
}
