package com.obvovik.helpers;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

/**
 * ListPreference that shows current value in summary
 */
public class ListPreferenceSummary extends ListPreference {
  public ListPreferenceSummary(Context context) {
    super(context);
    bindChangeListener();
  }

  public ListPreferenceSummary(Context context, AttributeSet attrs) {
    super(context, attrs);
    bindChangeListener();
  }

  // Add change handler to update summary value
  private void bindChangeListener() {
    setOnPreferenceChangeListener(new ListPreferenceSummaryListener(this));
  }

  /**
   * Shows the display text of the selected entry, not the stored value. The result is null when
   * the value matches no entry.
   */
  @Override public CharSequence getSummary() {
    return super.getEntry();
  }
}
