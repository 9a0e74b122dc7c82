/*
 * On binding, stores the local sensing service on the selection activity, shows an indeterminate
 * progress dialog and sends message 2 to the activity's handler. On disconnection it clears the
 * service reference.
 */
package com.obvovik;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

class SensorSelectionServiceConnection implements ServiceConnection {

    final AIRS_sensorselection activity;

    SensorSelectionServiceConnection(AIRS_sensorselection activity) {
        this.activity = activity;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        activity.service = ((AIRS_local.LocalBinder) binder).getService();
        // The dialog and the message follow only when getService returned a service.
        if (activity.service != null) {
            activity.progressDialog = ProgressDialog
                    .show(activity.context,
                            activity.getString(R.string.Gathering_sensors),
                            activity.getString(R.string.Please_wait), true);
            activity.handler.sendMessage(activity.handler.obtainMessage(2));
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        activity.service = null;
    }
}
