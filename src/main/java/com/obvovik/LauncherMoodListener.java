package com.obvovik;

import android.view.View;

/**
 * Launcher's mood button: closes the launcher, which opens MoodActivity once destroyed.
 */
class LauncherMoodListener implements View.OnClickListener
{
    LauncherMoodListener(LauncherActivity host_p)
    {
        super();
        launcher = host_p;
    }


    final LauncherActivity launcher;


    @Override
    public void onClick(View view)
    {
        launcher.openMood = true;
        launcher.finish();
    }
}
