package com.obvovik.add;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

/**
 * Handles only what 1, running an ImageLoadTask with "position" passed as a string.
 */
class MoodMessageHandler extends Handler {

	final AddMoodBackgroundActivity activity;

	MoodMessageHandler(AddMoodBackgroundActivity aActivity) {
		super();
		activity = aActivity;
	}

	@Override
	public void handleMessage(Message message) {
		if (message.what == 1) {
			Bundle bundle = message.getData();
			int position = bundle.getInt("position");
			activity.new ImageLoadTask()
					.execute(new String[] { String.valueOf(position) });
		}
	}

}
