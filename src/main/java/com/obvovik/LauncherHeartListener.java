package com.obvovik;

import android.view.View;

/**
 * Launcher's heart button: closes the launcher, which opens HeartActivity once destroyed.
 */
class LauncherHeartListener implements View.OnClickListener
{
    LauncherHeartListener(LauncherActivity host_p)
    {
        super();
        launcher = host_p;
    }


    final LauncherActivity launcher;


    @Override
    public void onClick(View view)
    {
        launcher.openHeart = true;
        launcher.finish();
    }
}
