/*
 * Dialog button handler that dismisses its dialog, then calls cancel(true) on the inner task of
 * the given update task.
 */
package com.obvovik;

import android.content.DialogInterface;

class CancelTaskListener implements DialogInterface.OnClickListener {
	final OBVOVIK.UpdateTask task;
	
	// Constructor
	CancelTaskListener(OBVOVIK.UpdateTask task) {
		super();
		this.task = task;
	}
	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		task.task.cancel(true);
	}	
}
