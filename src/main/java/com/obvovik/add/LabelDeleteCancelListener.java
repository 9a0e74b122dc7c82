package com.obvovik.add;

import android.content.DialogInterface;

/**
 * Cancel button of the delete label dialog; only cancels it.
 */
class LabelDeleteCancelListener implements DialogInterface.OnClickListener {

	final AddLocationLabelActivity activity;

	LabelDeleteCancelListener(AddLocationLabelActivity aActivity) {
		activity = aActivity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.cancel();
	}

}
