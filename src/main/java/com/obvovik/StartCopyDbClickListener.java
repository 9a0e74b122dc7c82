/*
 * Dialog button handler that starts the database copy service, then finishes the activity. A
 * started service runs on after the activity finishes.
 */
package com.obvovik;

import android.content.DialogInterface;
import android.content.Intent;

import com.bradatia.database.AIRS_CopyDB;

class StartCopyDbClickListener implements DialogInterface.OnClickListener {
	final OBVOVIK activity;
	
	// Constructor
	StartCopyDbClickListener(OBVOVIK obvovik) {
		super();
		activity = obvovik;
	}
	@Override
	public void onClick(DialogInterface dialog, int which) {
		Intent serviceIntent = new Intent(activity.context,AIRS_CopyDB.class);
		activity.startService(serviceIntent);
		activity.finish();
	}
}
