/*
 * Shows one preference page that the caller chooses with the int extra "Resource". The action bar
 * title and the about dialog come from the extras "AboutTitle" and "About". The theme follows the
 * shared "Obvovik:Theme" flag; the options menu opens the about dialog, and the home item closes
 * the page.
 */
package com.obvovik;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.Menu;
import android.view.MenuItem;

/**
 * Shows one settings page for AIRS_settings: the XML page given as the int extra "Resource",
 * and, from its menu, the page's about text ("About", titled "AboutTitle") in a dialog.
 */
public class Prefs extends PreferenceActivity {

    private SharedPreferences preferences;

    /*
     * (non-Javadoc)
     *
     * @see android.preference.PreferenceActivity#onCreate(android.os.Bundle)
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        preferences = getSharedPreferences("com.obvovik_preferences", MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
        // The theme is set before super.onCreate so the window is built with it.
        setTheme(preferences.getBoolean("Obvovik:Theme", false) ? R.style.DarkTheme : R.style.LightTheme);

        super.onCreate(savedInstanceState);

        OBVOVIK.styleActionBar(this, preferences.getBoolean("Obvovik:Theme", false), getIntent().getStringExtra("AboutTitle"), null);

        // The page's XML id comes only from the caller's intent; without the extra, the default 0
        // is passed.
        addPreferencesFromResource(getIntent().getIntExtra("Resource", 0));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // This menu supplies the item that onOptionsItemSelected matches as R.id.main_about.
        getMenuInflater().inflate(R.menu.options_about, menu);
        return true;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            finish();
        } else if (itemId == R.id.main_about) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setIcon(R.drawable.about)
                    .setTitle(getIntent().getStringExtra("AboutTitle"))
                    .setMessage(getIntent().getStringExtra("About"))
                    .setNegativeButton(getString(R.string.OK), new PrefsCancelListener(this));
            builder.create().show();
        }
        // Returns true for every item, including ones it does not handle.
        return true;
    }
}
