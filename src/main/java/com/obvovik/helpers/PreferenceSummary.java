/*
 * Preference whose summary is the string stored under its own key in "com.obvovik_preferences".
 * Both constructors open that file before init(), because init() sets the summary by reading it.
 * After a change callback for the same key, the summary is read again.
 */
package com.obvovik.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;

/**
 * Generic preference that shows current value in summary
 */
public class PreferenceSummary extends Preference implements SharedPreferences.OnSharedPreferenceChangeListener {

  private SharedPreferences preferences;

  public PreferenceSummary(Context context) {
    super(context);
    preferences = context.getSharedPreferences("com.obvovik_preferences",
        Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
    init();
  }

  public PreferenceSummary(Context context, AttributeSet attrs) {
    super(context, attrs);
    preferences = context.getSharedPreferences("com.obvovik_preferences",
        Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
    init();
  }

  private void init() {
    // Change callbacks come from the context's default shared preferences.
    PreferenceManager.getDefaultSharedPreferences(getContext()).registerOnSharedPreferenceChangeListener(this);

    setSummary(getSummary());
    setOnPreferenceChangeListener(new PreferenceSummaryListener(this));
  }

  @Override public CharSequence getSummary() {
    // A missing key shows as an empty summary.
    return preferences.getString(getKey(), "");
  }

  @Override public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    // Callbacks for any other key are ignored.
    if (getKey().compareTo(key) == 0) setSummary(preferences.getString(getKey(), ""));
  }
}
