/*
 * Removes any pending message 5 from uiHandler, then forwards the key event to the activity and
 * returns whether it handled the key.
 */
package com.obvovik.visualizations;

import android.content.DialogInterface;
import android.view.KeyEvent;

class MapKeyListener implements DialogInterface.OnKeyListener {

	private final MapViewActivity2 activity;

	MapKeyListener(MapViewActivity2 activity) {
		this.activity = activity;
	}

	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		activity.uiHandler.removeMessages(5);
		return activity.dispatchKeyEvent(event);
	}

}
