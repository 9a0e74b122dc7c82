package com.obvovik.helpers;

import android.content.Context;
import android.preference.EditTextPreference;
import android.util.AttributeSet;

/**
 * EditTextPreference that shows current value in summary
 */
public class EditTextPreferenceSummary extends EditTextPreference {
  public EditTextPreferenceSummary(Context context) {
    super(context);
    updateSummary();
  }

  public EditTextPreferenceSummary(Context context, AttributeSet attrs) {
    super(context, attrs);
    updateSummary();
  }

  // Update summary and add change handler
  private void updateSummary() {
    setSummary(getText());
    // The listener keeps the summary current after edits.
    setOnPreferenceChangeListener(new EditTextSummaryListener(this));
  }

  /**
   * The summary always mirrors the stored text, so any summary set elsewhere is replaced by this
   * value when shown.
   */
  @Override public CharSequence getSummary() {
    // Return secondary text that will be visible
    // in preference title as summary
    return super.getText();
  }
}
