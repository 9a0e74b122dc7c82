/*
 * Shows a dialog-themed list of values held by the AIRS_local service. onCreate binds to the
 * service through MeasurementsServiceConnection, which receives this activity. The service field
 * is null until it is set from outside this class, so every callback checks it first. The
 * service's valuesShown flag follows this screen: it is cleared on stop and destroy, and set again
 * with a refresh on restart. Tapping a row hands its id to the service's selectValue.
 */
package com.obvovik;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.obvovik.helpers.ToastHelper;

public class AIRS_measurements extends Activity implements AdapterView.OnItemClickListener {
    /**
     * Created with the activity, so the same object given to bindService in onCreate is the one
     * passed to unbindService in onDestroy.
     */
    private final ServiceConnection serviceConnection = new MeasurementsServiceConnection(this);

    private Activity activity;
    AIRS_local service;
    ListView valueList;

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        // Back is acted on only when the key is released, and it simply finishes, so the base
        // class never sees that event.
        if (event.getAction() == KeyEvent.ACTION_UP) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                finish();
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /*
     * Android framework calls this after Activity exits
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // ignore orientation change
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;

        // MODE_MULTI_PROCESS asks for the file to be reread, so a theme choice written by another
        // process is picked up.
        SharedPreferences preferences = getSharedPreferences("com.obvovik_preferences", MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
        setTheme(preferences.getBoolean("Obvovik:Theme", false) ? R.style.DarkDialogTheme : R.style.LightDialogTheme);

        setContentView(R.layout.values);
        valueList = (ListView) findViewById(R.id.valueList);
        valueList.setOnItemClickListener(this);

        // Flags 0 leave out BIND_AUTO_CREATE, so the binding connects only if AIRS_local is
        // already running; this screen never starts the service itself.
        if (!bindService(new Intent(this, AIRS_local.class), serviceConnection, 0)) {
            ToastHelper.showToast(getApplicationContext(), getString(R.string.binding_failed));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (service != null) {
            service.valuesShown = false;
        }
        // The binding is kept from onCreate whether or not the service ever connected.
        unbindService(serviceConnection);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (service != null) {
            service.selectValue((int) id);
        }
    }

    @Override
    public synchronized void onRestart() {
        super.onRestart();
        if (service != null) {
            service.valuesShown = true;
            service.refreshValues();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (service != null) {
            service.valuesShown = false;
        }
    }
}
