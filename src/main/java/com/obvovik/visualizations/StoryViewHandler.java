/*
 * Dispatches the story screen's messages by code, reading and writing the activity's fields
 * directly. PLAY_STEP drives playback: each step advances eventIndex, shows that event and
 * re-posts itself after playInterval, ending with a pause at the last event. Other codes show an
 * event image from a "hint" string, hide the speed dialog, reveal the map fragment after a delay,
 * or toast a help text chosen from the screen's state.
 */
package com.obvovik.visualizations;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;

import com.obvovik.R;
import com.obvovik.helpers.ToastHelper;

/**
 * Handles delayed messages for the StoryView activity.
 */
class StoryViewHandler extends Handler {
    final StoryViewActivity activity;

    StoryViewHandler(StoryViewActivity activity) {
        // The no-argument Handler constructor binds to the Looper of the creating thread, and
        // handleMessage then runs there.
        super();
        this.activity = activity;
    }


    @Override
    public void handleMessage(Message msg) {
        Bundle b = msg.getData();
        switch (msg.what) {
            case StoryViewActivity.GLOBE_TIME:
                String message = b.getString("hint");
                Log.e("OBVOVIK", "hint: " + message);
                activity.showEventImage(message);
                break;

            case StoryViewActivity.SPEED_CHANGE:
                activity.speedDialog.hide();
                break;

            // Delayed show of map fragment
            case StoryViewActivity.MAP_DISPLAY:
                if (activity.mapFragment != null) {
                    activity.mapFragment.getView().setVisibility(View.VISIBLE);
                }
                break;

            // Used for playing through story
            case StoryViewActivity.PLAY_STEP:
                // A step that arrives after playback was paused does nothing and posts no
                // follow-up, which ends the chain.
                if (activity.playState == StoryViewActivity.PLAY) {
                    activity.eventIndex++;
                    // Stops on overrun: with eventCount 5, stepping from index 4 gives 5, which is
                    // clamped back to 4 before pausing.
                    if (activity.eventIndex > activity.eventCount - 1) {
                        activity.eventIndex = activity.eventCount - 1;
                        activity.playState = StoryViewActivity.PAUSE;
                        activity.updatePlaybackUi();
                    } else {
                        activity.showCurrentEvent();
                        Message startTimer = activity.handler.obtainMessage(StoryViewActivity.PLAY_STEP);
                        activity.handler.sendMessageDelayed(startTimer, activity.playInterval);
                    }
                }
                break;

            case StoryViewActivity.LOOKHERE:
                // Display hint
                int helpTextId;
                if (!activity.hasImage)
                    helpTextId = R.string.help_storylabel;
                else
                    helpTextId = R.string.help_storymain;

                // Checked last, so a visible add button overrides the image-based choice.
                if (activity.locationAddButton.getVisibility() == View.VISIBLE)
                    helpTextId = R.string.help_storyaddlabel;
                ToastHelper.showToastAt(activity.getApplicationContext(), helpTextId,
                        Gravity.TOP, 0, activity.getActionBar().getHeight());
                break;
        }
    }
}
