package com.obvovik.helpers;

import android.preference.Preference;

/**
 * Returning true lets the preference store the new value.
 */
class EditTextSummaryListener implements Preference.OnPreferenceChangeListener {
	final EditTextPreferenceSummary summary;

	EditTextSummaryListener(EditTextPreferenceSummary preference) {
		this.summary = preference;
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		preference.setSummary(summary.getText());
		return true;
	}
}
