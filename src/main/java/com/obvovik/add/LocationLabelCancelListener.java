package com.obvovik.add;

import android.content.DialogInterface;

/**
 * Cancel button of LocationLabelDialog; only cancels it.
 */
class LocationLabelCancelListener implements DialogInterface.OnClickListener {

	LocationLabelCancelListener() {
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.cancel();
	}

}
