package com.obvovik.add;

import android.content.DialogInterface;

/**
 * Cancel button of the edit note dialog; only cancels it.
 */
class NoteEditCancelListener implements DialogInterface.OnClickListener {

	final AddNoteActivity activity;

	NoteEditCancelListener(AddNoteActivity aActivity) {
		activity = aActivity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.cancel();
	}

}
