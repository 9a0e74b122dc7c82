package com.obvovik;

/**
 * Launcher, no answer from the phone: run on the UI thread as the launcher closes; ends the connect
 * task, so that onDestroy has nothing left to cancel.
 */
class ConnectTaskCancel implements Runnable
{
    ConnectTaskCancel(LauncherActivity.LauncherTask host_p)
    {
        super();
        task = host_p;
    }


    final LauncherActivity.LauncherTask task;


    @Override
    public void run()
    {
        task.cancel(false);
    }
}
