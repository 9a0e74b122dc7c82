package com.obvovik;

import android.view.View;

/**
 * Launcher's cancel button: closes the launcher without opening a screen.
 */
class LauncherCancelListener implements View.OnClickListener
{
    LauncherCancelListener(LauncherActivity host_p)
    {
        super();
        launcher = host_p;
    }


    final LauncherActivity launcher;


    @Override
    public void onClick(View view)
    {
        launcher.finish();
    }
}
