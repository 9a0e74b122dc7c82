/*
 * Shows the list of sensor-handler settings pages, loaded as headers, and opens settings only
 * while recording is stopped. Picking a header runs PrefsFragment, which reads a "handler" index
 * into four parallel static arrays (handler object, preference XML, about text, title) and starts
 * Prefs with the matching entries, or opens AIRS_sensorselection when the index is -1. In both
 * cases this activity then finishes, and the chosen handler stays in the static currentHandler.
 * The options menu lets the user save the current settings as a named template through a dialog.
 */
package com.obvovik;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.bradatia.handlerUIs.AudioHandlerUI;
import com.bradatia.handlerUIs.BeaconHandlerUI;
import com.bradatia.handlerUIs.CalendarHandlerUI;
import com.bradatia.handlerUIs.DeviceInfoHandlerUI;
import com.bradatia.handlerUIs.EnvironmentalSensorsHandlerUI;
import com.bradatia.handlerUIs.EventButtonHandlerUI;
import com.bradatia.handlerUIs.GeneralSettingsHandlerUI;
import com.bradatia.handlerUIs.HandlerUI;
import com.bradatia.handlerUIs.HeartMonitorHandlerUI;
import com.bradatia.handlerUIs.LocationHandlerUI;
import com.bradatia.handlerUIs.MediaWatcherHandlerUI;
import com.bradatia.handlerUIs.NotificationHandlerUI;
import com.obvovik.helpers.ToastHelper;

import java.util.List;

public class AIRS_settings extends PreferenceActivity {

    // Load list of available sensor handlers. There must be the same
    // number of entries in each of the arrays.
    private static HandlerUI[] handlers = new HandlerUI[]{
            new GeneralSettingsHandlerUI(), new DeviceInfoHandlerUI(), new EnvironmentalSensorsHandlerUI(),
            new AudioHandlerUI(), new LocationHandlerUI(), new HeartMonitorHandlerUI(), new BeaconHandlerUI(),
            new CalendarHandlerUI(), new NotificationHandlerUI(), new EventButtonHandlerUI(), new MediaWatcherHandlerUI()
    };

    // XML definition files to display for each handler.
    private static int[] xmlResources = new int[]{
            R.xml.airs_generalsettings, R.xml.prefsdeviceinfo, R.xml.prefsenvironmental, R.xml.prefsaudio,
            R.xml.prefslocation, R.xml.prefsheartmonitor, R.xml.prefsbtbeacon, R.xml.prefscalendar, R.xml.prefsnotifications,
            R.xml.prefseventbutton, R.xml.prefsmedia
    };

    // 'About' strings to display for each handler.
    private static int[] aboutStrings = new int[]{
            R.string.GeneralSettings, R.string.DeviceInfoHandlerUI_about, R.string.EnvironmentalSensorsHandlerUI_about,
            R.string.AudioHandlerUI_about, R.string.LocationHandlerUI_about, R.string.HeartMonitorHandlerUI_about,
            R.string.BeaconHandlerUI_about, R.string.CalendarHandlerUI_about, R.string.NotificationHandlerUI_about,
            R.string.EventButtonHandlerUI_about, R.string.MediaWatcherHandlerUI_about
    };

    // Titles for each handler.
    private static int[] titleStrings = new int[]{
            R.string.AIRS_General_Settings, R.string.DeviceInfoHandlerUI_name,
            R.string.EnvironmentalSensorsHandlerUI_name, R.string.AudioHandlerUI_name, R.string.LocationHandlerUI_name,
            R.string.HeartMonitorHandlerUI_name, R.string.BeaconHandlerUI_name, R.string.CalendarHandlerUI_name,
            R.string.NotificationHandlerUI_name, R.string.EventButtonHandlerUI_name, R.string.MediaWatcherHandlerUI_name
    };

    /**
     * Static and assigned in onCreate, so it stays null until an instance of this activity has
     * been created.
     */
    public static SharedPreferences preferences;
    /**
     * Name field of the save-template dialog; replaced each time that dialog is built in
     * onOptionsItemSelected.
     */
    EditText templateEdit;
    /**
     * Static, so the last picked handler outlives this activity, which finishes right after the
     * pick.
     */
    public static HandlerUI currentHandler;

    /**
     * Fragment holding the preferences for each sensor handler.
     */
    public static class PrefsFragment extends PreferenceFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            Bundle args = getArguments();
            // If the arguments have no "handler" key, getInt returns 0, which is the
            // general-settings entry.
            int index = args.getInt("handler");
            if (index == -1) {
                // No single handler given: open the sensor selection.
                startActivity(new Intent(getActivity().getApplicationContext(), AIRS_sensorselection.class));

            } else {
                // Launch Prefs for the relevant handler.
                Intent resourceIntent = new Intent(getActivity().getApplicationContext(), Prefs.class);
                // Prefs starts in a new task; the sensor-selection branch above sets no such flag.
                resourceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The index must be 0 to 10: each of the four arrays holds 11 entries in the same
                // order, so index 4, for example, pairs LocationHandlerUI with prefslocation,
                // LocationHandlerUI_about and LocationHandlerUI_name. Any larger index throws
                // ArrayIndexOutOfBoundsException.
                resourceIntent.putExtra("Resource", xmlResources[index]);
                // The strings are resolved here, so Prefs receives text rather than resource ids.
                resourceIntent.putExtra("About", getString(aboutStrings[index]));
                resourceIntent.putExtra("AboutTitle", getString(titleStrings[index]));
                // The static is set before startActivity, so it already holds the matching handler
                // when Prefs is launched.
                currentHandler = handlers[index];
                startActivity(resourceIntent);
            }
            // Both branches end by finishing the host activity, so the header list does not stay
            // behind the screen that was opened.
            getActivity().finish();
        }
    }

    /**
     * Android framework method
     */
    @Override
    public boolean isValidFragment(String fragmentName) {
        // From API 19 PreferenceActivity loads a fragment only if this returns true; here every
        // fragment name is accepted.
        return true;
    }

    /**
     * Android framework method, loads list of handlers.
     */
    @Override
    public void onBuildHeaders(List<Header> target) {
        super.onBuildHeaders(target);
        // PrefsFragment expects each header it is opened from to pass an int "handler" in its
        // fragment arguments.
        loadHeadersFromResource(R.xml.airs_preferences, target);
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onConfigurationChanged(android.content.res.Configuration)
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // ignore orientation change
        super.onConfigurationChanged(newConfig);
    }

    /*
     * (non-Javadoc)
     *
     * @see android.preference.PreferenceActivity#onCreate(android.os.Bundle)
     *
     * Settings cannot be changed while recording is running.
     */
    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The preferences are loaded and the theme is set before super.onCreate, because a theme
        // must be applied before the window is created.
        preferences = getSharedPreferences("com.obvovik_preferences", MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
        setTheme(preferences.getBoolean("Obvovik:Theme", false) ? R.style.DarkTheme : R.style.LightTheme);

        super.onCreate(savedInstanceState);

        // When recording is on, the activity shows a notice, finishes, and returns before the
        // action bar is styled.
        if (preferences.getBoolean("AIRS_local::running", false)) {
            ToastHelper.showToast(getApplicationContext(), getString(R.string.AIRS_running_exit5));
            finish();
            return;
        }

        OBVOVIK.styleActionBar(this, preferences.getBoolean("Obvovik:Theme", false), null, null);
    }

    @Override
    public boolean onIsMultiPane() {
        // Forces the single-pane layout, so headers and a settings page never share the screen,
        // even on large displays.
        return false;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int itemId = item.getItemId();
        // The action bar's home button closes this screen.
        if (itemId == android.R.id.home) {
            finish();
        } else if (itemId == R.id.templates_save) {
            // The menu item "Save template" is clicked. Display a dialog to enter the
            // template's name.

            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with no parent because the view is handed to the AlertDialog through
            // setView.
            View view = inflater.inflate(R.layout.add_template_dialog, null);
            templateEdit = (EditText) view.findViewById(R.id.add_template_dialogbox);
            templateEdit.setMovementMethod(new ScrollingMovementMethod());
            // Prefills the name with AIRS_templates.defaultTemplate, a non-final static that
            // starts as "Default".
            templateEdit.setText(AIRS_templates.defaultTemplate);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setIcon(android.R.drawable.ic_menu_save)
                    .setTitle(getString(R.string.Save_template)).setView(view)
                    .setNegativeButton(getString(R.string.Cancel), new SettingsCancelListener(this))
                    .setPositiveButton(getString(R.string.OK), new ExportSettingsListener(this));
            builder.create().show();
        }
        // Returning false lets normal menu processing go on after this method, even for the two
        // items handled above.
        return false;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onPause()
     */
    @Override
    protected void onPause() {
        super.onPause();
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onPrepareOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is cleared and refilled from options_config each time it is about to show, so
        // its items are never added twice.
        menu.clear();
        getMenuInflater().inflate(R.menu.options_config, menu);
        return true;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {
        super.onResume();
    }

}
