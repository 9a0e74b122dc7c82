/*
 * Restarts the AIRS_local service after any broadcast whose action is non-null, but only while the
 * shared "AIRS_local::running" flag is still true.
 */
package com.obvovik;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

public class AIRS_restart extends BroadcastReceiver {

    private SharedPreferences preferences;

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();
        android.util.Log.e("OBVOVIK", "AIRS_restart: received = " + action);

        if (action != null) {
            // MODE_MULTI_PROCESS makes the file be reread, so a flag that AIRS_stop cleared in
            // another process is seen here.
            preferences = context.getSharedPreferences("com.obvovik_preferences", Context.MODE_MULTI_PROCESS
                    | Context.MODE_PRIVATE);
            if (preferences.getBoolean("AIRS_local::running", false)) {
                // Start the service again if it was running.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // From API 26 a start from the background must go through
                    // startForegroundService, and the service must then call startForeground soon
                    // or the system stops it.
                    context.getApplicationContext().startForegroundService(new Intent(context, AIRS_local.class));
                } else {
                    context.getApplicationContext().startService(new Intent(context, AIRS_local.class));
                }
            }
        }

    }
}
