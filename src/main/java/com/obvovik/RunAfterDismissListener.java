/*
 * Dialog button handler that dismisses its dialog first, then has the activity run its permission
 * check.
 */
package com.obvovik;

import android.content.DialogInterface;

class RunAfterDismissListener implements DialogInterface.OnClickListener {
	final OBVOVIK activity;
	
	// Constructor
	RunAfterDismissListener(OBVOVIK obvovik) {
		super();
		activity = obvovik;
	}
	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		
		activity.checkPermissions();
	}
}
