/*
 * Sets the changed preference's summary to the text the wrapped EditTextPreferenceSummary returns,
 * and always accepts the change by returning true.
 */
package com.obvovik.helpers;

import android.preference.Preference;

class EditTextSummaryListener implements Preference.OnPreferenceChangeListener {
	final EditTextPreferenceSummary editTextPreference;

	EditTextSummaryListener(EditTextPreferenceSummary preference) {
		this.editTextPreference = preference;
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		preference.setSummary(editTextPreference.getText());
		return true;
	}
}
