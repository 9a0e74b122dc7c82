package com.obvovik;

/**
 * Event: run on the UI thread once the recording task has shown its confirmation; ends the task
 * as the screen closes.
 */
class EventTaskDoneRunnable implements Runnable
{
    EventTaskDoneRunnable(EventActivity.EventRecordingTask host_p)
    {
        super();
        task = host_p;
    }


    final EventActivity.EventRecordingTask task;


    @Override
    public void run()
    {
        task.cancel(false);
    }
}
