package com.obvovik.add;

import android.content.DialogInterface;

/**
 * Cancel button of the add note dialog; only cancels it.
 */
class NoteCancelListener implements DialogInterface.OnClickListener {

	final AddNoteActivity activity;

	NoteCancelListener(AddNoteActivity aActivity) {
		activity = aActivity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.cancel();
	}

}
