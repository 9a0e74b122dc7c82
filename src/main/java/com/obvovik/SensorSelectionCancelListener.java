package com.obvovik;

import android.content.DialogInterface;

class SensorSelectionCancelListener implements DialogInterface.OnCancelListener {

    final AIRS_sensorselection activity;

    SensorSelectionCancelListener(AIRS_sensorselection activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Cancel or back: the switches stay as they were in the settings.
        activity.finish();
    }
}
