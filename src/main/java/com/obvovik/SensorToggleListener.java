/*
 * Copies a checkbox's checked state onto the SensorEntry held in its tag.
 */
package com.obvovik;

import android.widget.CompoundButton;

class SensorToggleListener implements CompoundButton.OnCheckedChangeListener {
    final AIRS_local.SensorListAdapter adapter;
    SensorToggleListener(AIRS_local.SensorListAdapter adapter) {
        this.adapter = adapter;
    }
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The button's tag must hold a SensorEntry; a null tag throws on the next line.
        AIRS_local.SensorEntry sensor = (AIRS_local.SensorEntry) buttonView.getTag();
        sensor.isActive = isChecked;
    }
}
