/*
 * Lets the user choose which sensors the next recording uses. onCreate applies the theme and binds
 * AIRS_local. Handler message 2 then shows the bound service's sensor list in place of
 * progressDialog, and OK writes each switch to the shared settings through saveSelection.
 * onDestroy drops a pending message 2, closes progressDialog and unbinds.
 */
package com.obvovik;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;

import com.obvovik.helpers.ToastHelper;

/**
 * The sensor selection: binds AIRS_local, gathers the device's sensors it records and lists them
 * with a switch each; OK keeps the switches in the settings for the next recording.
 */
public class AIRS_sensorselection extends Activity {

    /**
     * One instance is kept because unbindService must receive the same connection object that
     * bindService got.
     */
    private final ServiceConnection serviceConnection = new SensorSelectionServiceConnection(this);

    final Handler handler = new SensorSelectionHandler(this);
    AIRS_local service;
    ProgressDialog progressDialog;
    Context context;
    /**
     * Filled by the handler's message 2 and read by saveSelection, so OK can only work after that
     * message ran.
     */
    AIRS_local.SensorListAdapter sensorList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;

        SharedPreferences preferences = getSharedPreferences("com.obvovik_preferences", MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
        setTheme(preferences.getBoolean("Obvovik:Theme", false) ? R.style.DarkDialogTheme : R.style.LightDialogTheme);

        // When binding fails, service stays null, so onDestroy skips the unbind.
        if (!bindService(new Intent(this, AIRS_local.class), serviceConnection, Context.BIND_AUTO_CREATE)) {
            ToastHelper.showToast(getApplicationContext(), getString(R.string.binding_failed));
            finish();
        }
    }

    /** Writes each listed sensor's switch under AIRS_local's key for it. */
    void saveSelection() {
        SharedPreferences.Editor editor = getSharedPreferences("com.obvovik_preferences", MODE_PRIVATE | Context.MODE_MULTI_PROCESS).edit();
        for (int position = 0; position < sensorList.getCount(); position++) {
            AIRS_local.SensorEntry entry = sensorList.getItem(position);
            // Keys are SENSOR_SWITCH followed by the entry's symbol; if two entries share a
            // symbol, the later position's switch is the one kept.
            editor.putBoolean(AIRS_local.SENSOR_SWITCH + entry.symbol, entry.isActive);
        }
        editor.commit();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A message 2 still queued would use the service and show a dialog for an activity already
        // gone.
        handler.removeMessages(2);
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        if (service != null) {
            unbindService(serviceConnection);
        }
    }
}
