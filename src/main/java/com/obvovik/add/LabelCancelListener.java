/*
 * Cancel button handler for an AddLocationLabelActivity dialog; clicking it only cancels the
 * dialog and changes nothing else.
 */
package com.obvovik.add;

import android.content.DialogInterface;

class LabelCancelListener implements DialogInterface.OnClickListener {

	final AddLocationLabelActivity activity;

	LabelCancelListener(AddLocationLabelActivity aActivity) {
		activity = aActivity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.cancel();
	}

}
