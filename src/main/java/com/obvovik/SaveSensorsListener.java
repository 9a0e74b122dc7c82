package com.obvovik;

import android.content.DialogInterface;

class SaveSensorsListener implements DialogInterface.OnClickListener {

    final AIRS_sensorselection activity;

    SaveSensorsListener(AIRS_sensorselection activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Keeps the switches for the next recording and closes the selection.
        activity.saveSelection();
        dialog.dismiss();
        activity.finish();
    }
}
