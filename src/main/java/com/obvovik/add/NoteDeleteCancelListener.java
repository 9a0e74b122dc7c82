package com.obvovik.add;

import android.content.DialogInterface;

/**
 * Cancel button of the delete note dialog; only cancels it.
 */
class NoteDeleteCancelListener implements DialogInterface.OnClickListener {

	final AddNoteActivity activity;

	NoteDeleteCancelListener(AddNoteActivity aActivity) {
		activity = aActivity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.cancel();
	}

}
