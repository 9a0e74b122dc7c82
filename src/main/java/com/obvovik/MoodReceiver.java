package com.obvovik;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Mood: the phone's com.obvovik.recorded ends the wait of the recording task.
 */
class MoodReceiver extends BroadcastReceiver
{
    MoodReceiver(MoodActivity host_p)
    {
        super();
        mood = host_p;
    }


    final MoodActivity mood;


    @Override
    public void onReceive(Context context, Intent intent)
    {
        mood.saved = true;
    }
}
