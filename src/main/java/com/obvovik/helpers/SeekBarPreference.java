/*
 * Dialog preference that holds an integer chosen with a seek bar. The dialog shows a message, a
 * large value label with a unit suffix, and the bar. The message, unit, default and maximum come
 * from android-namespace attributes. The progress field carries the current value: it is set from
 * the persisted or default value, then applied to the bar when the dialog view is created and
 * bound. Every bar movement is persisted and passed to the change listener.
 */
package com.obvovik.helpers;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.obvovik.R;

public class SeekBarPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener {
  private SeekBar  seekBar;
  private TextView valueView;
  private TextView messageView;

  private Context context;
  private String  message;
  private String  unit;
  private int     defaultValue;
  private int     maxValue;
  private int     progress = 0;

  public SeekBarPreference(Context context, AttributeSet attrs) {
    super(context, attrs);

    this.context = context;
    // Load attributes
    message = context.getString(attrs.getAttributeResourceValue(
        "http://schemas.android.com/apk/res/android", "dialogMessage", R.string.General_Settings));
    unit = context.getString(attrs.getAttributeResourceValue(
        "http://schemas.android.com/apk/res/android", "text", R.string.Empty));
    // A missing defaultValue gives 0, and a missing max gives 100.
    defaultValue = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android",
        "defaultValue", 0);
    maxValue = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "max", 100);
  }

  @Override protected void onBindDialogView(View view) {
    super.onBindDialogView(view);

    // Runs after onCreateDialogView, so seekBar already exists here.
    seekBar.setMax(maxValue);
    seekBar.setProgress(progress);
  }

  @Override protected View onCreateDialogView() {
    LinearLayout.LayoutParams params;
    LinearLayout layout = new LinearLayout(context);

    layout.setOrientation(LinearLayout.VERTICAL);
    layout.setPadding(6, 6, 6, 6);

    messageView = new TextView(context);
    messageView.setGravity(Gravity.CENTER_HORIZONTAL);
    if (message != null) messageView.setText(message);
    layout.addView(messageView);

    valueView = new TextView(context);
    valueView.setGravity(Gravity.CENTER_HORIZONTAL);
    valueView.setTextSize(32);
    params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT);
    layout.addView(valueView, params);

    seekBar = new SeekBar(context);
    seekBar.setOnSeekBarChangeListener(this);
    layout.addView(seekBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT));

    // Reloads the persisted value each time the dialog view is built, so a reopened dialog starts
    // from the last saved position.
    if (shouldPersist()) progress = getPersistedInt(defaultValue);

    seekBar.setMax(maxValue);
    // If this changes the bar's progress, onProgressChanged fires and fills valueView.
    seekBar.setProgress(progress);

    return layout;
  }

  @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    String progressText = String.valueOf(progress);
    // With progress 40 and unit "%", the label reads "40%".
    valueView.setText((unit != null) ? progressText.concat(unit) : progressText);
    // The value is saved on every move, not only when the dialog is confirmed.
    if (shouldPersist()) persistInt(progress);
    callChangeListener(progress);
  }

  @Override public void onStartTrackingTouch(SeekBar seekBar) {
  }

  @Override public void onStopTrackingTouch(SeekBar seekBar) {
  }

  @Override protected void onSetInitialValue(boolean restore, Object defaultValue) {
    super.onSetInitialValue(restore, defaultValue);
    // On restore, the persisted value is used, falling back to the attribute default. Otherwise,
    // the default supplied by the framework is taken as an Integer.
    if (restore) progress = shouldPersist() ? getPersistedInt(this.defaultValue) : 0;
    else progress = (Integer) defaultValue;
  }
}
