/*
 * Copies the entry returned by the wrapped ListPreferenceSummary into the changed preference's
 * summary, then returns true so the change is always kept.
 */
package com.obvovik.helpers;

import android.preference.Preference;

class ListPreferenceSummaryListener implements Preference.OnPreferenceChangeListener {

	final ListPreferenceSummary preference;

	ListPreferenceSummaryListener(ListPreferenceSummary preference) {
		this.preference = preference;
	}

	@Override
	public boolean onPreferenceChange(Preference changedPreference, Object newValue) {
		changedPreference.setSummary(preference.getEntry());
		return true;
	}
}
