/*
 * Shows the new value as the changed preference's summary and accepts the change; the value must
 * be a String or the cast throws.
 */
package com.obvovik.helpers;

import android.preference.Preference;

class PreferenceSummaryListener implements Preference.OnPreferenceChangeListener {

	final PreferenceSummary preference;

	PreferenceSummaryListener(PreferenceSummary preference) {
		this.preference = preference;
	}

	@Override
	public boolean onPreferenceChange(Preference changedPreference, Object newValue) {
		changedPreference.setSummary((String)newValue);
		return true;
	}
}
