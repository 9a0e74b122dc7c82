/*
 * Dialog button handler that only cancels the dialog it is attached to, leaving map state
 * untouched.
 */
package com.obvovik.visualizations;

import android.content.DialogInterface;

class MapCancelListener implements DialogInterface.OnClickListener {

	private final MapViewActivity2 activity;

	MapCancelListener(MapViewActivity2 activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.cancel();
	}

}
