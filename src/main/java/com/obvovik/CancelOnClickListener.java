/*
 * Dialog button handler that cancels its dialog, so any cancel listener fires, unlike a plain
 * dismiss.
 */
package com.obvovik;

import android.content.DialogInterface;

class CancelOnClickListener implements DialogInterface.OnClickListener {				
	final OBVOVIK activity;
	
	// Constructor
	CancelOnClickListener(OBVOVIK obvovik) {
		super();
		activity = obvovik;
	}
	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.cancel();
	}
}
