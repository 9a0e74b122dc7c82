package com.obvovik;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Heart: the phone's com.obvovik.recorded ends the wait of the heart task.
 */
class HeartReceiver extends BroadcastReceiver
{
    HeartReceiver(HeartActivity host_p)
    {
        super();
        heart = host_p;
    }


    final HeartActivity heart;


    @Override
    public void onReceive(Context context, Intent intent)
    {
        heart.recordingDone = true;
    }
}
