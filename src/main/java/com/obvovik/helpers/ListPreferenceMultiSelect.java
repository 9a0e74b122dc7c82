/*
 * Multi-choice list preference that stores the selected entry values as one string joined by "::".
 * Before the dialog opens, the entries and values are checked for matching length and checkedItems
 * is rebuilt from the stored string. The array is then handed to the builder with a
 * MultiChoiceListener. When the dialog closes with a positive result, the checked values are
 * joined in entry order and saved if the change listener accepts them. checkedItems is the state
 * shared by these steps, and its indexes line up with the entries array.
 */
package com.obvovik.helpers;

import android.app.AlertDialog;
import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

import java.util.Arrays;

/**
 * Multi select preference
 */
public class ListPreferenceMultiSelect extends ListPreference {
  /**
   * The separator is also passed to String.split as a regex; "::" has no regex metacharacters, so
   * it splits literally.
   */
  private String  separator  = "::";
  boolean[]       checkedItems;

  public ListPreferenceMultiSelect(Context context) {
    this(context, null);
  }

  public ListPreferenceMultiSelect(Context context, AttributeSet attrs) {
    super(context, attrs);
    // Sized from the entries declared in the attributes; without them it stays empty until
    // setEntries sizes it.
    checkedItems = new boolean[getEntries() == null ? 0 : getEntries().length];
  }

  // Updates array of checked items from those saved in preferences, clearing unsaved checks first
  private void restoreCheckedItems() {
    // Clears checks left from a dialog that was dismissed without saving, so only the stored value
    // decides what starts checked.
    Arrays.fill(checkedItems, false);
    String value = getValue();
    if (value == null) return;

    CharSequence[] entryValues = getEntryValues();
    // For a stored value of "a::c" and entry values {a, b, c}, this gives ["a", "c"], and the loop
    // below checks items 0 and 2.
    String[] valueChecked = value.split(separator);

    if (valueChecked.length == 0) return;

    for (int i = 0; i < entryValues.length; i++) {
      String entry = entryValues[i].toString();
      for (int cI = 0; cI < valueChecked.length; cI++) {
        if (valueChecked[cI].compareTo(entry) == 0) {
          checkedItems[i] = true;
        }
      }
    }
  }

  // Creates new boolean array for checked items
  @Override public void setEntries(CharSequence[] entries) {
    super.setEntries(entries);
    if (entries == null || entries.length == 0) return;
    // A new, all-false array replaces the old checks; null or empty entries keep the previous
    // array.
    checkedItems = new boolean[entries.length];
  }

  @Override protected void onDialogClosed(boolean positiveResult) {
    StringBuffer selectedValues = new StringBuffer();
    CharSequence[] entryValues = getEntryValues();

    boolean valueWritten = false;
    // A negative result leaves the stored value as it was. With values {a, b, c} and checks {true,
    // false, true}, "a::c" is built; with nothing checked, "" is saved.
    if (positiveResult && entryValues != null) {
      for (int i = 0; i < entryValues.length; i++) {
        if (checkedItems[i]) {
          if (valueWritten) selectedValues.append(separator);
          selectedValues.append((String) entryValues[i]);
          valueWritten = true;
        }
      }

      // Save changed value
      String value = selectedValues.toString();
      if (callChangeListener(value)) setValue(value);
    }
  }

  @Override protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
    CharSequence[] entries = getEntries();
    CharSequence[] entryValues = getEntryValues();

    // The lengths must match because one index into checkedItems addresses both arrays.
    if (entries == null || entryValues == null ||
        entries.length != entryValues.length) {
      throw new IllegalStateException(
          "ListPreference requires an entries array " +
              "and an entryValues array of equal length");
    }
    
    restoreCheckedItems();
    // onDialogClosed later reads this same checkedItems array, so the choices made in the dialog
    // must land in it.
    builder.setMultiChoiceItems(entries, checkedItems,
          new MultiChoiceListener(this));
  }
}
