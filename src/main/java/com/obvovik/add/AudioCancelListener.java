/*
 * Cancel button handler for an AddAudioActivity dialog; clicking it only cancels the dialog and
 * changes no activity state.
 */
package com.obvovik.add;

import android.content.DialogInterface;

class AudioCancelListener implements DialogInterface.OnClickListener {

	final AddAudioActivity activity;

	AudioCancelListener(AddAudioActivity aActivity) {
		activity = aActivity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.cancel();
	}

}
