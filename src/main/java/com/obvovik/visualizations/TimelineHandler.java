/*
 * Handles the timeline screen's message codes. Code 4 shows one of two help toasts, picked with
 * equal odds by nextInt(2). Code 3 redraws the chart from the activity's arrays: it sets both
 * ranges, adds main points for the visible window, optionally adds the selected option's points,
 * grid and trend line, then requests a redraw; it does nothing until the activity reports data.
 */
package com.obvovik.visualizations;

import android.os.Handler;
import android.os.Message;
import android.view.Gravity;

import com.obvovik.R;
import com.obvovik.helpers.ToastHelper;

/**
 * Handles delayed messages for the Timeline activity.
 */
class TimelineHandler extends Handler {
    final TimelineActivity activity;

    TimelineHandler(TimelineActivity activity) {
        super();
        this.activity = activity;
    }


    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 4:
                // Display hint
                int textId;
                if (activity.random.nextInt(2) == 0)
                    textId = R.string.help_timeline;
                else
                    textId = R.string.help_timeline2;
                ToastHelper.showToastAt(activity.getApplicationContext(), textId, Gravity.CENTER_VERTICAL, 0, 0);
                break;

            case 3:
                if (!activity.hasData())
                    break;

                activity.timelineView.setMainRange(activity.minValue, activity.maxValue,
                        activity.startTime, activity.endTime);
                activity.timelineView.setSecondaryRange(activity.selectedMin, activity.selectedMax,
                        activity.rangeStart, activity.rangeEnd);

                // Main points run from firstIndex up to but not including lastIndex; the first one
                // past the window end is drawn at the end edge with its own value and stops the
                // loop. Example: start 1000, windowSize 500, a point at 1600 is plotted at 1500.
                for (int i = activity.firstIndex; i < activity.lastIndex; i++) {
                    if (activity.timestamps[i] > activity.timestamps[activity.firstIndex] + activity.windowSize) {
                        activity.timelineView.addMainPoint(activity.timestamps[activity.firstIndex] + activity.windowSize,
                                activity.values[i]);
                        break;
                    }
                    activity.timelineView.addMainPoint(activity.timestamps[i], activity.values[i]);
                }
                if (null != activity.selectedOption && activity.showSelected) {
                    for (int i = 0; i < activity.selectedCount; i++) {
                        // Selected points before the window start are skipped; the first one after
                        // the end is clamped to the end edge the same way.
                        if (activity.selectedTimestamps[i] < activity.timestamps[activity.firstIndex])
                            continue;
                        if (activity.selectedTimestamps[i] > activity.timestamps[activity.firstIndex] + activity.windowSize) {
                            activity.timelineView.addSecondaryPoint(
                                    activity.timestamps[activity.firstIndex] + activity.windowSize,
                                    activity.selectedValues[i]);
                            break;
                        }
                        activity.timelineView.addSecondaryPoint(
                                activity.selectedTimestamps[i],
                                activity.selectedValues[i]);
                    }
                }
                if (activity.showGrid)
                    activity.timelineView.buildGrid();
                if (activity.showTrend)
                    activity.timelineView.addThresholdLine(activity.trendValue);
                activity.timelineView.setProgressBar(activity.progressBar);
                // postInvalidate lets the redraw be requested from any thread.
                activity.timelineView.postInvalidate();
                break;
        }
    }
}
