package com.obvovik;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.bradatia.database.AIRS_upload;
import com.obvovik.helpers.PreferencesRestorer;

import java.io.File;

/**
 * Started by a template shortcut (action MAIN, extra "preferences" holding the template's path).
 * While recording runs it asks whether to stop it; otherwise it restores the template, starts
 * recording with it through LocalServiceConnection and closes.
 */
public class AIRS_shortcut extends Activity {

    /**
     * Set by LocalServiceConnection once bound.
     */
    AIRS_local airsService;
    /**
     * Path of the template file the shortcut was made for.
     */
    String template;
    SharedPreferences preferences;
    Context context;

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = getApplicationContext();
        preferences = getSharedPreferences("com.obvovik_preferences", MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
        template = getIntent().getStringExtra("preferences");

        if (preferences.getBoolean("AIRS_local::running", false)) {
            // Recording runs already: ask whether to stop it.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setIcon(R.drawable.record)
                    .setTitle(getString(R.string.AIRS_Local_Sensing))
                    .setMessage(getString(R.string.Shortcut_stop_recording))
                    .setPositiveButton(getString(R.string.Yes), new StopServiceListener(this))
                    .setNegativeButton(getString(R.string.No), new ShortcutCancelListener(this));
            builder.create().show();
            return;
        }

        // Load the template's settings, then start recording with them.
        PreferencesRestorer.restore(this, new File(template));
        AIRS_upload.refresh(this);

        context.bindService(new Intent(context, AIRS_local.class), new LocalServiceConnection(this), Context.BIND_AUTO_CREATE);
        context.startService(new Intent(context, AIRS_local.class));
    }
}
