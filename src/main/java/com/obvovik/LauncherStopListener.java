package com.obvovik;

import android.view.View;

/**
 * Launcher's stop button: asks the phone to stop recording. The launcher stays open, as its client
 * must stay connected until the message is sent.
 */
class LauncherStopListener implements View.OnClickListener
{
    LauncherStopListener(LauncherActivity host_p)
    {
        super();
        launcher = host_p;
    }


    final LauncherActivity launcher;


    @Override
    public void onClick(View view)
    {
        launcher.recorder.send(MessagePaths.STOP, "");
    }
}
