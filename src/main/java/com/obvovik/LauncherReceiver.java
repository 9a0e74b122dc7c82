package com.obvovik;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;

/**
 * Launcher: once connected, pings the phone and starts the 3 s wait for its answer; the answer
 * shows the mood, event, stop and (with a heart-rate sensor) heart buttons.
 */
class LauncherReceiver extends BroadcastReceiver
{
    LauncherReceiver(LauncherActivity host_p)
    {
        super();
        launcher = host_p;
    }


    final LauncherActivity launcher;


    @Override
    public void onReceive(Context context, Intent intent)
    {
        if ("com.obvovik.APIconnected".equals(intent.getAction()))
        {
            launcher.recorder.send(MessagePaths.PING, "");
            launcher.connectTask = launcher.new LauncherTask();
            launcher.connectTask.execute();
        }
        else
        {
            launcher.connected = true;
            launcher.startProgress.setVisibility(View.INVISIBLE);
            launcher.startText.setVisibility(View.INVISIBLE);
            launcher.moodButton.setEnabled(true);
            launcher.moodButton.setVisibility(View.VISIBLE);
            launcher.eventButton.setEnabled(true);
            launcher.eventButton.setVisibility(View.VISIBLE);
            launcher.stopButton.setEnabled(true);
            launcher.stopButton.setVisibility(View.VISIBLE);
            // Without a heart-rate sensor the heart button is GONE and stays so.
            if (launcher.heartButton.getVisibility() != View.GONE)
            {
                launcher.heartButton.setEnabled(true);
                launcher.heartButton.setVisibility(View.VISIBLE);
            }
        }
    }
}
