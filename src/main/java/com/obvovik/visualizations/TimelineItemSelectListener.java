/*
 * Handles a pick in the options dialog: stores options[which] as the selected option, closes and
 * drops any open cursor, starts a fresh LoadTask for the activity's symbol, then dismisses the
 * dialog.
 */
package com.obvovik.visualizations;

import android.content.DialogInterface;

/**
 * Selects an option and reloads the timeline data.
 */
class TimelineItemSelectListener implements DialogInterface.OnClickListener {
    final TimelineActivity activity;

    TimelineItemSelectListener(TimelineActivity activity) {
        this.activity = activity;
    }


    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.selectedOption = activity.options[which];
        if (null != activity.cursor) {
            activity.cursor.close();
            activity.cursor = null;
        }
        activity.loadTask = activity.new LoadTask();
        activity.loadTask.execute(activity.symbol);
        dialog.dismiss();
    }
}
