package com.obvovik;

import android.view.View;

/**
 * Launcher's event button: closes the launcher, which opens EventActivity once destroyed.
 */
class LauncherEventListener implements View.OnClickListener
{
    LauncherEventListener(LauncherActivity host_p)
    {
        super();
        launcher = host_p;
    }


    final LauncherActivity launcher;


    @Override
    public void onClick(View view)
    {
        launcher.openEvent = true;
        launcher.finish();
    }
}
