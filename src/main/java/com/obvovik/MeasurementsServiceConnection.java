/*
 * Binds the measurements activity to the local sensing service: on connection it stores the
 * service on the activity, warns by toast if sensing is not running, shows the service's log
 * adapter in the activity's list, marks the service connected and has it refresh its display. On
 * disconnection it drops the reference.
 */
package com.obvovik;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.obvovik.helpers.ToastHelper;

class MeasurementsServiceConnection implements ServiceConnection {

    final AIRS_measurements activity;

    MeasurementsServiceConnection(AIRS_measurements activity) {
        this.activity = activity;
    }

    // Connect to service and set its adapter on the list
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        // The binder must be the service's LocalBinder; any other binder type makes this cast
        // throw.
        activity.service = ((AIRS_local.LocalBinder) binder).getService();
        if (!activity.service.running) {
            ToastHelper.showToast(activity.getApplicationContext(),
                    "AIRS local::Sensing not running!\nThe service might have crashed!");
        }
        activity.valueList.setAdapter(activity.service.logAdapter);
        activity.service.connected = true;
        activity.service.updateDisplay();

    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        activity.service = null;
    }
}
