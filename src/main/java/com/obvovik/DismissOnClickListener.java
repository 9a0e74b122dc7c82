/*
 * Dialog button handler that only dismisses its dialog, which does not fire a cancel listener the
 * way cancel would.
 */
package com.obvovik;

import android.content.DialogInterface;

class DismissOnClickListener implements DialogInterface.OnClickListener {
	final OBVOVIK activity;
	
	// Constructor
	DismissOnClickListener(OBVOVIK obvovik) {
		super();
		activity = obvovik;
	}
	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
