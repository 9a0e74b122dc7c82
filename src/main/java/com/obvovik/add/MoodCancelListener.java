/*
 * Cancel button handler for an AddMoodBackgroundActivity dialog; clicking it only cancels the
 * dialog and changes nothing else.
 */
package com.obvovik.add;

import android.content.DialogInterface;

class MoodCancelListener implements DialogInterface.OnClickListener {

	final AddMoodBackgroundActivity activity;

	MoodCancelListener(AddMoodBackgroundActivity aActivity) {
		activity = aActivity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.cancel();
	}

}
