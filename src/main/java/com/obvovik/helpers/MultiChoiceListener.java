/*
 * Records each tick or untick in a multi-choice dialog in the preference's checkedItems array, so
 * that array needs a slot for every dialog row.
 */
package com.obvovik.helpers;

import android.content.DialogInterface;

class MultiChoiceListener implements DialogInterface.OnMultiChoiceClickListener {

	final ListPreferenceMultiSelect preference;

	MultiChoiceListener(ListPreferenceMultiSelect preference) {
		this.preference = preference;
	}

	@Override
	public void onClick(DialogInterface dialog, int which, boolean isChecked) {
		preference.checkedItems[which] = isChecked;
	}
}
