/*
 * Removes pending SPEED_CHANGE messages from the story view's handler, then forwards the key event
 * to the activity and returns whether it handled the key.
 */
package com.obvovik.visualizations;

import android.content.DialogInterface;
import android.view.KeyEvent;

class StoryViewKeyListener implements DialogInterface.OnKeyListener {
	private final StoryViewActivity activity;

	StoryViewKeyListener(StoryViewActivity activity) {
		this.activity = activity;
	}

	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		activity.handler.removeMessages(StoryViewActivity.SPEED_CHANGE);
		return activity.dispatchKeyEvent(event);
	}
}
