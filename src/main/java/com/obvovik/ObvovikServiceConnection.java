package com.obvovik;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.obvovik.helpers.ToastHelper;

class ObvovikServiceConnection implements ServiceConnection {
    final OBVOVIK obvovik;

    ObvovikServiceConnection(OBVOVIK obvovik) {
        this.obvovik = obvovik;
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        // Bound to AIRS_local: keep the service object and start recording.
        obvovik.boundService = ((AIRS_local.LocalBinder) service).getService();
        android.util.Log.e("OBVOVIK", "bound to service");
        // Recording is requested on every bind, including a rebind after a lost connection.
        obvovik.boundService.startRecording(false);
        // Hand the main screen to the service (ObvovikHandler message 5).
        obvovik.handler.sendMessage(obvovik.handler.obtainMessage(5));

        // The flag is read after startRecording, so the toast reflects the state once recording
        // was asked to start.
        if (obvovik.preferences.getBoolean("AIRS_local::running", false)) {
            ToastHelper.showToastRes(obvovik.getApplicationContext(), R.string.AIRS_started_local);
        }
        android.util.Log.e("OBVOVIK", "Started recording");
    }

    /**
     * Android calls this only when the service is lost unexpectedly, not after unbindService.
     */
    @Override
    public void onServiceDisconnected(ComponentName className) {
        // The connection to the service was lost.
        obvovik.boundService = null;
    }

}
