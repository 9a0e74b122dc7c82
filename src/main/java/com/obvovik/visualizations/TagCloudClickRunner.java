package com.obvovik.visualizations;

/**
 * Repeats a click on the touched view after a delay.
 */
class TagCloudClickRunner implements Runnable {
    final TagCloudActivity activity;

    TagCloudClickRunner(TagCloudActivity activity) {
        this.activity = activity;
    }


    @Override
    public void run() {
        // Queues repeatRunnable before clicking, so clicks repeat every repeatDelay until its
        // callbacks are removed.
        activity.handler.postDelayed(activity.repeatRunnable, activity.repeatDelay);
        activity.onClick(activity.touchedView);
    }
}
