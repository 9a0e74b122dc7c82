/*
 * Dialog button handler that writes true under the first-start key in the activity's preferences,
 * then dismisses the dialog.
 */
package com.obvovik;

import android.content.DialogInterface;
import android.content.SharedPreferences;

class MarkFirstStartListener implements DialogInterface.OnClickListener {
	final OBVOVIK activity;
	
	// Constructor
	MarkFirstStartListener(OBVOVIK obvovik) {
		super();
		activity = obvovik;
	}
	@Override
	public void onClick(DialogInterface dialog, int which) {
		SharedPreferences.Editor editor = activity.preferences.edit();
		editor.putBoolean("OBVOVIK::first_start", true);
		// commit writes synchronously, so the flag is stored before the dialog closes.
		editor.commit();
		dialog.dismiss();
	}		
}
