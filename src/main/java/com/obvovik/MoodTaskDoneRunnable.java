package com.obvovik;

/**
 * Mood: run on the UI thread once the recording task has shown its confirmation; ends the task
 * as the screen closes.
 */
class MoodTaskDoneRunnable implements Runnable
{
    MoodTaskDoneRunnable(MoodActivity.MoodRecordingTask host_p)
    {
        super();
        task = host_p;
    }


    final MoodActivity.MoodRecordingTask task;


    @Override
    public void run()
    {
        task.cancel(false);
    }
}
