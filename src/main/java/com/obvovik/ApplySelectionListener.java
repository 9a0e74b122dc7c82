/*
 * Dialog button handler that applies the month and year pickers to the activity, clears search
 * results, redraws that month and dismisses the dialog.
 */
package com.obvovik;

import android.content.DialogInterface;

class ApplySelectionListener implements DialogInterface.OnClickListener {				
	final OBVOVIK activity;
	
	// Constructor
	ApplySelectionListener(OBVOVIK obvovik) {
		super();
		activity = obvovik;
	}
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The stored month is the picker value plus one, so a picker value of 0 becomes month 1.
		activity.month = activity.monthPicker.getValue() + 1;
		activity.year = activity.yearPicker.getValue();
		
		activity.clearSearchResults();
		activity.showMonth(activity.month,activity.year);
		dialog.dismiss();
	}
}
