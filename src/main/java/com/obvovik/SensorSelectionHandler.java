/*
 * Created with the activity on its main thread, so it runs there. It turns message 2 into the
 * selection dialog and wires OK, Cancel and back to the activity.
 */
package com.obvovik;

import android.app.AlertDialog;
import android.os.Handler;
import android.os.Message;

/**
 * Handles the sensor selection's messages: 2 gathers the sensors and shows them.
 */
class SensorSelectionHandler extends Handler {
    final AIRS_sensorselection activity;

    SensorSelectionHandler(AIRS_sensorselection activity) {
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 2:
                // The sensors are gathered; the list replaces the progress dialog.
                activity.sensorList = activity.service.gatherSensors();
                activity.progressDialog.dismiss();
                // The activity's own context is used because a dialog needs the window token that
                // an application context lacks.
                AlertDialog.Builder builder = new AlertDialog.Builder(activity.context);
                builder.setTitle(R.string.Sensor_selection)
                        .setAdapter(activity.sensorList, null)
                        .setPositiveButton(R.string.OK, new SaveSensorsListener(activity))
                        .setNegativeButton(R.string.Cancel, new CancelClickListener(activity))
                        .setOnCancelListener(new SensorSelectionCancelListener(activity));
                builder.create().show();
                break;
            default:
                break;
        }
    }
}
