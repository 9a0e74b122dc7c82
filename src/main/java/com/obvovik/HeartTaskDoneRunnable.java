package com.obvovik;

/**
 * Heart: run on the UI thread once the heart task has shown its confirmation; ends the task as
 * the screen closes.
 */
class HeartTaskDoneRunnable implements Runnable
{
    HeartTaskDoneRunnable(HeartActivity.HeartTask host_p)
    {
        super();
        task = host_p;
    }


    final HeartActivity.HeartTask task;


    @Override
    public void run()
    {
        task.cancel(false);
    }
}
