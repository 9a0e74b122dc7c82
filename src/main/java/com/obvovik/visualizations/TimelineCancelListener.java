/*
 * Cancel handler for a dialog: clears the timeline activity's selected option, so no secondary
 * series is drawn, then cancels the dialog.
 */
package com.obvovik.visualizations;

import android.content.DialogInterface;

/**
 * Clears the selected option and cancels the dialog.
 */
class TimelineCancelListener implements DialogInterface.OnClickListener {
    final TimelineActivity activity;

    TimelineCancelListener(TimelineActivity activity) {
        this.activity = activity;
    }


    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.selectedOption = null;
        dialog.cancel();
    }
}
