package com.obvovik.add;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

/**
 * Dispatches by message code. What 1 runs an ImageLoadTask for "position"; what 2 runs a
 * GeocodeTask with "position" and "input". Other codes are ignored, and positions travel as
 * strings because the tasks take String parameters.
 */
class LabelMessageHandler extends Handler {

	final AddLocationLabelActivity activity;

	LabelMessageHandler(AddLocationLabelActivity aActivity) {
		super();
		activity = aActivity;
	}

	@Override
	public void handleMessage(Message message) {
		switch (message.what) {
		case 1:

			Bundle bundle = message.getData();
			int position = bundle.getInt("position");
			activity.new ImageLoadTask().execute(new String[] { String
					.valueOf(position) });

			break;
		case 2:

			Bundle messageData = message.getData();
			int pos = messageData.getInt("position");
			activity.new GeocodeTask().execute(new String[] { String.valueOf(pos),
					messageData.getString("input") });

			break;
		}
	}

}
