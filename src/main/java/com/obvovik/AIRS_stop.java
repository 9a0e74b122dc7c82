/*
 * Clears the shared "AIRS_local::running" flag, stops the AIRS_local service and then closes
 * without showing any content.
 */
package com.obvovik;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

public class AIRS_stop extends Activity {

    private SharedPreferences preferences;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        preferences = getSharedPreferences("com.obvovik_preferences", MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
        // Set state to not running so any scheduled restarts will not fire.
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("AIRS_local::running", false);
        // commit writes the change at once, before stopService runs, so a restart broadcast that
        // arrives afterward reads false.
        editor.commit();

        // Stop the service.
        stopService(new Intent(AIRS_stop.this, AIRS_local.class));

        finish();
    }

}
