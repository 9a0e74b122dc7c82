/*
 * Handles two message codes for the tag cloud screen: 4 lays the tags out again for the current
 * action bar height and zoom and requests a redraw that may come from any thread, and 9999 shows
 * the help toast just below the action bar; other codes are ignored.
 */
package com.obvovik.visualizations;

import android.os.Handler;
import android.os.Message;
import android.view.Gravity;

import com.obvovik.R;
import com.obvovik.helpers.ToastHelper;

/**
 * Handles delayed messages for the TagCloud activity.
 */
class TagCloudHandler extends Handler {
    final TagCloudActivity activity;

    TagCloudHandler(TagCloudActivity activity) {
        super();
        this.activity = activity;
    }


    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 4:
                activity.cloudView.layoutTags(activity.actionBarHeight, activity.zoomLevel);
                activity.cloudView.postInvalidate();
                break;

            case 9999:
                ToastHelper.showToastAt(activity.getApplicationContext(),
                        R.string.help_tagcloud, Gravity.TOP, 0, activity.getActionBar().getHeight());
                break;
        }
    }
}
