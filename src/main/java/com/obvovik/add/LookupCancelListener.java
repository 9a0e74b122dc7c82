package com.obvovik.add;

import android.content.DialogInterface;

/**
 * Cancel button of the lookup dialog; only cancels it.
 */
class LookupCancelListener implements DialogInterface.OnClickListener {

	final AddLocationLabelActivity activity;

	LookupCancelListener(AddLocationLabelActivity aActivity) {
		activity = aActivity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.cancel();
	}

}
