/*
 * Cancel handler for an AddMoodBackgroundActivity dialog; it only cancels the dialog, so no row is
 * removed.
 */
package com.obvovik.add;

import android.content.DialogInterface;

class MoodDeleteCancelListener implements DialogInterface.OnClickListener {

	final AddMoodBackgroundActivity activity;

	MoodDeleteCancelListener(AddMoodBackgroundActivity aActivity) {
		activity = aActivity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.cancel();
	}

}
