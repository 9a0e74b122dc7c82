/*
 * Shows a dialog for labelling a location from the story view. showLocationLabelDialog stores the
 * activity, a writable database, the location name and coordinates, and the dialog's type spinner
 * and label field in static fields, then builds the dialog with OK and Cancel listeners. All this
 * state is static, so each call overwrites the previous one. Both listeners are created without
 * arguments.
 */
package com.obvovik.add;

import android.app.AlertDialog;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.bradatia.database.AirsDatabaseHelper;
import com.obvovik.R;
import com.obvovik.visualizations.StoryViewActivity;

public class LocationLabelDialog
{
    static StoryViewActivity activity;
    static AirsDatabaseHelper dbHelper;
    static SQLiteDatabase database;
    
    static String locationName;
    static double latitude;
    static double longitude;
    
    static EditText labelText;
    static Spinner typeSpinner;

    public static void showLocationLabelDialog(StoryViewActivity activityVal, String locationNameVal, double latitudeVal, double longitudeVal)
    {
        activity = activityVal;
        // The helper is obtained through the given activity, and a writable database is opened
        // each time the dialog is shown.
        dbHelper = AirsDatabaseHelper.getInstance (activity);
        database = dbHelper.getWritableDatabase();
        
        locationName = locationNameVal;
        latitude = latitudeVal;
        longitude = longitudeVal;
        
        LayoutInflater inflater_o = (LayoutInflater)activity.getSystemService (Context.LAYOUT_INFLATER_SERVICE);
        View currentView_o = inflater_o.inflate (R.layout.set_locationlabel_dialog, null);
        
        // Looked up in the inflated dialog layout rather than in the activity, because these views
        // belong to the dialog.
        typeSpinner = (Spinner)currentView_o.findViewById (R.id.set_locationlabel_spinnerType);
        labelText = (EditText)currentView_o.findViewById (R.id.set_locationlabel_text);

        AlertDialog.Builder container_o;

        container_o = new AlertDialog.Builder (activity);
        container_o.setTitle (activity.getString (R.string.LocationLabelSelectLabel))
                   .setView (currentView_o)
                   .setIcon (R.drawable.about)
                   .setPositiveButton (activity.getString (R.string.OK), new LocationLabelSaveListener())
                   .setNegativeButton (activity.getString (R.string.Cancel), new LocationLabelCancelListener());
        
        AlertDialog alert_o = container_o.create();

        alert_o.show();
    }
}
