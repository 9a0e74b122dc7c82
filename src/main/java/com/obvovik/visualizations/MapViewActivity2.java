/*
 * Shows a recorded track on a Google map. Rows from the airs_values table inside a time window
 * become sampled markers and a polyline, and nearby related rows are folded into those markers'
 * texts. Tapping a marker loads its media into a panel. onMapReady starts LoadMarkersTask, whose
 * onPostExecute puts the markers, path and seek bar range in place; until then path is null and
 * the marker lists are empty. Buttons, the seek bar, the menu and marker taps change playState,
 * and updateControls turns it into visible controls and queued uiHandler messages. The lists
 * markerOptions, markers and positions are shared by the tasks and listeners and stay
 * index-aligned, and the marker snippets built here begin with a timestamp and "::", which the
 * matching and tap code parse back.
 */
package com.obvovik.visualizations;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.ToggleButton;

import com.bradatia.database.AirsDatabaseHelper;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.obvovik.R;
import com.obvovik.helpers.AboutDialog;
import com.obvovik.helpers.LocationInfoDialog;
import com.obvovik.helpers.ScreenshotHelper;
import com.obvovik.helpers.ToastHelper;
import com.obvovik.helpers.UnitConverter;
import com.obvovik.helpers.VerticalSeekBar;
import com.obvovik.visualizations.story.MediaPanelFragment;
import com.obvovik.visualizations.story.StoryLabels;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements the map, button, seek bar, marker, toggle, snapshot, map-click and system UI
 * callbacks itself, so one instance receives them all and switches on view ids where several views
 * share a listener.
 */
@SuppressLint("NewApi")
public class MapViewActivity2 extends Activity implements OnMapReadyCallback, View.OnClickListener, SeekBar.OnSeekBarChangeListener,
        GoogleMap.OnMarkerClickListener, CompoundButton.OnCheckedChangeListener, GoogleMap.SnapshotReadyCallback, GoogleMap.OnMapClickListener, View.OnSystemUiVisibilityChangeListener {

    // static flags
    private static int SHOW_PATH = 1;
    /**
     * The three flags are distinct powers of two (1, 2, 4), so each show mode is their sum and
     * each flag can be tested with a bitwise AND.
     */
    private static int SHOW_MARKERS = SHOW_PATH * 2;
    private static int SHOW_PLAYED_MARKERS = SHOW_MARKERS * 2;

    // map view variables
    public static String symbol;

    /**
     * Track line width passed to the polyline; onCreate overwrites it from the MapStroke
     * preference before LoadMarkersTask draws with it.
     */
    public static int mapStrokeWidth = 6;
    LocationInfoDialog unitsFormatter;

    /**
     * Filled with every marker position in LoadMarkersTask.onPostExecute before message 8 is sent.
     */
    LatLngBounds.Builder boundsBuilder;

    /**
     * Null until LoadMarkersTask.onPostExecute draws it; applyShowMode dereferences it.
     */
    private Polyline path;
    GoogleMap map;
    /**
     * Position of the last marker whose tap started a media load; the street view button needs it
     * non-null.
     */
    private LatLng selectedPosition;
    /**
     * Initial bearing in whole degrees from the selected marker to the next one, or 0 for the last
     * marker.
     */
    private int bearingToNext;
    LocationManager locationManager;
    LocationListener locationListener;

    /**
     * Both ends are included by the SQL BETWEEN in every query in this class.
     */
    long startTime, endTime;
    /**
     * Length in milliseconds; it sets the matching window for related rows and the span passed to
     * the media panel.
     */
    private long markerInterval;
    /**
     * Used by the zoom buttons and by the camera move when follow is turned off; restored in
     * onCreate and saved in onDestroy.
     */
    float zoomLevel;

    // UI elements
    private ProgressBar progressBar;
    VerticalSeekBar seekBar;
    private ImageButton playButton, pauseButton, tiltButton, togglePathButton, streetViewButton;
    private ImageButton myLocationButton;
    private ToggleButton flightToggle;
    private Button zoomInButton, zoomOutButton;
    MediaPanelFragment mediaPanel;
    ActionBar actionBar;
    private Bundle extras;
    AlertDialog speedDialog;
    private SeekBar speedSeekBar;

    // pins for markers
    private BitmapDescriptor pinIcon, currentPinIcon, weatherPinIcon;
    BitmapDescriptor playPinIcon, ownLocationIcon;

    // Shared preferences for configuration
    private SharedPreferences preferences;
    private SharedPreferences.Editor preferencesEditor;

    // SQLite
    SQLiteDatabase database = null;
    private AirsDatabaseHelper databaseHelper = null;
    /**
     * Row count and column indexes are shared by LoadMarkersTask and DistanceTask, and each task
     * sets them from its own cursor before reading rows.
     */
    private int rowCount, timestampColumn, valueColumn, symbolColumn, maxMarkers;
    /**
     * Kept so onDestroy can cancel the load and leave the closing of the cursor and database to
     * it.
     */
    AsyncTask<String, Long, Long> loadTask;

    // List of markers
    List<MarkerOptions> markerOptions;
    Context appContext;
    /**
     * Built in markerOptions order, so index i names the same point in markers, markerOptions and
     * the seek bar; applyShowMode and onMarkerClick rely on that.
     */
    List<Marker> markers;
    /**
     * Polyline points in sampled order, added together with each marker option.
     */
    List<LatLng> positions;
    Marker locationMarker = null;
    com.google.android.gms.maps.model.Circle accuracyCircle = null;
    /**
     * Snippet of the last tapped marker, compared with the next tap to tell whether the marker
     * changed.
     */
    private String selectedTitle = null;
    /**
     * Last sampled point of the load, used by the last-position menu item.
     */
    private LatLng lastPosition = null;

    // status flags
    private int showFlags = SHOW_PLAYED_MARKERS + SHOW_MARKERS;
    /**
     * Index into showModes, kept in 0..4 by the toggle button and saved as ShowTrack; the default
     * 3 gives markers plus played markers, 2 + 4 = 6.
     */
    private int showModeIndex = 3;
    private int[] showModes = {
            SHOW_PATH, // show path
            SHOW_PATH + SHOW_MARKERS + SHOW_PLAYED_MARKERS, // show path, all markers
            SHOW_PATH + SHOW_PLAYED_MARKERS, // show path, played markers
            SHOW_MARKERS + SHOW_PLAYED_MARKERS, // show markers, played markers
            SHOW_PLAYED_MARKERS // show only played markers
    };
    boolean tracking = false;
    /**
     * True until the first successful load has scheduled message 9999.
     */
    private boolean firstLoad = true;
    private double distanceTravelled = 0;
    // playState: 1 = idle, 2 = playing, 3 = paused
    int playState = 1, currentIndex = 0, markerIndex = 0, playInterval = 1000;
    boolean autoScroll = false, followEnabled = false;
    /**
     * Passed to the media panel load and cleared after the first media task finishes.
     */
    private boolean firstRun = true;
    /**
     * Location.distanceBetween puts the distance in meters at index 0 and the initial bearing at
     * index 1; the size of 2 is what makes the bearing available.
     */
    float[] distanceResults = new float[2];
    /**
     * markerOpacity is a percentage turned into marker alpha, e.g. 80 gives 0.8.
     */
    private int sampleStep = 1, markerOpacity = 80;
    private boolean fullScreen = true;
    /**
     * -1 means no marker has been selected; confirmDeleteLocation and the panel menu item check
     * it.
     */
    long selectedTimestamp = -1;
    private String selectedType;
    /**
     * Query cursor shared by LoadMarkersTask and onDestroy; null means the next load runs a new
     * query.
     */
    Cursor cursor = null;
    /**
     * Row index into StoryLabels.relatedCodes, choosing which symbols are matched to markers.
     */
    private int diaryMode = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();

        appContext = getApplicationContext();
        super.onCreate(savedInstanceState);

        // get preferences
        databaseHelper = AirsDatabaseHelper.getInstance(getApplicationContext());
        database = databaseHelper.getWritableDatabase();
        preferences = getSharedPreferences("com.obvovik_preferences", android.content.Context.MODE_MULTI_PROCESS);
        preferencesEditor = preferences.edit();
        // The MarkerInterval preference is in minutes: the default "5" gives 5 * 60 * 1000 =
        // 300000 ms.
        markerInterval = (long) (Integer.parseInt(preferences.getString("Obvovik::MarkerInterval", "5")) * 60 * 1000);
        diaryMode = preferences.getInt("OBVOVIK:diaryMode", 0);
        // setTheme is called before setContentView so the chosen theme applies to the inflated
        // layout.
        setTheme(preferences.getBoolean("Obvovik:Theme", false) ? R.style.DarkTheme : R.style.LightTheme);
        mapStrokeWidth = Integer.parseInt(preferences.getString("Obvovik::MapStroke", "6"));
        markerOpacity = preferences.getInt("Obvovik::mapViewer_markerOpacity", 80);
        // maxMarkers must be positive, since LoadMarkersTask divides the row count by it and 0
        // would throw.
        maxMarkers = Integer.parseInt(preferences.getString("Obvovik::MarkerMax", "500"));
        playInterval = preferences.getInt("Obvovik::MapPlayInterval", 1000);
        zoomLevel = preferences.getFloat("Obvovik::MapCurrentZoomLevel", 15);
        fullScreen = preferences.getBoolean("Obvovik::Map_FullScreen", true);
        showModeIndex = preferences.getInt("Obvovik::ShowTrack", 3);
        // The stored index must lie in 0..4 to index showModes; it is only written from
        // showModeIndex, which onClick wraps to that range.
        showFlags = showModes[showModeIndex];
        autoScroll = false;

        // get intent info
        extras = intent.getExtras();
        // The intent must carry extras; an absent Timewindow reads as 0, which makes the window a
        // single instant.
        startTime = extras.getLong("com.obvovik.Timestamp");
        endTime = startTime + extras.getLong("com.obvovik.Timewindow");
        symbol = extras.getString("com.obvovik.Symbol");

        // apply unit conversion for location values
        UnitConverter.applyUnitConversion(this, "GI");

        // color status bar (Lollipop)
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = this.getWindow();
            // Drawing the system bar background and clearing translucency are needed for
            // setStatusBarColor to take effect; the color follows the same Theme preference as
            // setTheme.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(preferences.getBoolean("Obvovik:Theme", false) ? getResources().getColor(R.color.status_bar_color_dark) : getResources().getColor(R.color.status_bar_color));
        }

        setContentView(R.layout.mapview2);
        MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.mapview2);
        // The map arrives asynchronously in onMapReady; map stays null until then, and all loading
        // starts from there.
        mapFragment.getMapAsync(this);

        // pointer to dialog to show tracking info
        unitsFormatter = new LocationInfoDialog(this, true);
        locationListener = new GpsLocationListener();
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        progressBar = (ProgressBar) findViewById(R.id.map_progress2);
        // buttons
        togglePathButton = (ImageButton) findViewById(R.id.map_togglepath);
        togglePathButton.setOnClickListener(this);
        streetViewButton = (ImageButton) findViewById(R.id.map_streetview);
        streetViewButton.setOnClickListener(this);
        playButton = (ImageButton) findViewById(R.id.map_play2);
        playButton.setOnClickListener(this);
        tiltButton = (ImageButton) findViewById(R.id.map_tilt);
        tiltButton.setOnClickListener(this);
        myLocationButton = (ImageButton) findViewById(R.id.map_mylocation);
        myLocationButton.setOnClickListener(this);
        pauseButton = (ImageButton) findViewById(R.id.map_pause2);
        pauseButton.setOnClickListener(this);
        zoomInButton = (Button) findViewById(R.id.map_zoomin);
        zoomInButton.setOnClickListener(this);
        zoomOutButton = (Button) findViewById(R.id.map_zoomout);
        zoomOutButton.setOnClickListener(this);
        flightToggle = (ToggleButton) findViewById(R.id.map_flighttoggle);
        flightToggle.setOnCheckedChangeListener(this);
        // trackbar
        seekBar = (VerticalSeekBar) findViewById(R.id.map_seek2);
        // Temporary maximum; LoadMarkersTask.onPostExecute resets it to the marker count minus one
        // so that progress equals a marker index.
        seekBar.setMax(10000);
        seekBar.setOnSeekBarChangeListener(this);

        mediaPanel = ((MediaPanelFragment) getFragmentManager().findFragmentById(R.id.map_mediapanel));
        mediaPanel.PlayBar = streetViewButton;
        mediaPanel.hide();
        mediaPanel.setGridVisible(preferences.getBoolean("Obvovik::MapPanelIcon", true));
        mediaPanel.setTextVisible(preferences.getBoolean("Obvovik::MapPanelText", true));

        // Every control starts hidden; which ones appear depends on the branch below and later on
        // updateControls.
        streetViewButton.setVisibility(View.INVISIBLE);
        playButton.setVisibility(View.INVISIBLE);
        tiltButton.setVisibility(View.INVISIBLE);
        myLocationButton.setVisibility(View.INVISIBLE);
        pauseButton.setVisibility(View.INVISIBLE);
        zoomInButton.setVisibility(View.INVISIBLE);
        zoomOutButton.setVisibility(View.INVISIBLE);
        flightToggle.setVisibility(View.INVISIBLE);
        seekBar.setVisibility(View.INVISIBLE);
        togglePathButton.setVisibility(View.INVISIBLE);

        // markers
        markerOptions = new ArrayList<>();
        markers = new ArrayList<>();
        positions = new ArrayList<>();
        // Each icon is created once and reused, because applyShowMode compares a marker's icon to
        // pinIcon by reference.
        currentPinIcon = BitmapDescriptorFactory.fromResource(R.drawable.current_pin);
        weatherPinIcon = BitmapDescriptorFactory.fromResource(R.drawable.pin_weather);
        pinIcon = BitmapDescriptorFactory.fromResource(R.drawable.pin);
        playPinIcon = BitmapDescriptorFactory.fromResource(R.drawable.pin_play);
        ownLocationIcon = BitmapDescriptorFactory.fromResource(R.drawable.own_location);

        // actionbar styling
        actionBar = getActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
        GradientDrawable grad = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{getResources().getInteger(R.integer.gradient_start), getResources().getInteger(R.integer.gradient_end)});
        actionBar.setBackgroundDrawable(grad);
        actionBar.setTitle(" ");
        actionBar.hide();

        // The immersive flags need API 16 or later; below it, or with the FullScreen preference
        // off, the idle controls and the action bar are shown at once.
        if ((android.os.Build.VERSION.SDK_INT >= 16) && (fullScreen == true)) {
            // fullscreen
            View view = findViewById(R.id.total_mapview);
            // hide navigation and status bar
            view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN);
            // set listener
            getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(this);
        } else {
            playButton.setVisibility(View.VISIBLE);
            tiltButton.setVisibility(View.VISIBLE);
            myLocationButton.setVisibility(View.VISIBLE);
            togglePathButton.setVisibility(View.VISIBLE);
            actionBar.show();
        }
        selectedTimestamp = -1;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pending 9999 and 9998 messages are removed before the activity goes away.
        uiHandler.removeMessages(9999);
        if (tracking == true)
            locationManager.removeUpdates(locationListener);
        uiHandler.removeMessages(9998);

        // save preferences
        preferencesEditor.putInt("Obvovik::MapPlayInterval", playInterval);
        preferencesEditor.putFloat("Obvovik::MapCurrentZoomLevel", zoomLevel);
        preferencesEditor.putBoolean("Obvovik::MapPanelText", mediaPanel.textVisible);
        preferencesEditor.putBoolean("Obvovik::MapPanelIcon", mediaPanel.gridVisible);
        preferencesEditor.putInt("Obvovik::ShowTrack", showModeIndex);
        preferencesEditor.commit();

        // The load task is cancelled. A task still running shares the cursor and database, so it
        // closes them itself in onCancelled, once its loops have stopped.
        if (loadTask != null && loadTask.cancel(true))
            return;
        // Reached when there is no load task or cancel returned false because the task had already
        // finished; then nothing else closes the cursor and database.
        if (cursor != null)
            cursor.close();

        // close database
        database.close();
        databaseHelper.close();
    }

    // asks for confirmation before deleting the selected location
    public void confirmDeleteLocation() {
        // Does nothing until a marker tap has set selectedTimestamp.
        if (selectedTimestamp != -1) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.DeleteLocation).setMessage(R.string.DeleteLocation2)
                    .setNegativeButton(R.string.Cancel, new MapCancelListener(this))
                    .setPositiveButton("OK", new MapDeleteListener(this));
            builder.create().show();
        }
    }

    private void showSpeedDialog() {
        // The dialog and its seek bar are built on the first call and reused afterwards.
        if (speedDialog == null) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.rocker_speed, null);
            speedSeekBar = (SeekBar) layout.findViewById(R.id.rocker_progress);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(layout);
            speedDialog = builder.create();
            speedDialog.setOnKeyListener(new MapKeyListener(this));

        }
        speedSeekBar.setMax(1600);
        // The bar shows speed, not delay: playInterval 400..2000 maps to progress 1600..0, e.g.
        // 1000 ms gives 1000 and 600 ms gives 1400.
        speedSeekBar.setProgress(2000 - playInterval);
        speedDialog.show();

        // Removing before sending keeps a single message 5 queued, so each key press restarts the
        // one-second delay.
        uiHandler.removeMessages(5);
        uiHandler.sendMessageDelayed(uiHandler.obtainMessage(5), 1000L);
    }

    /**
     * Turns playState into control visibility: 3 and 2 show the playback controls and hide the
     * idle ones, 1 does the reverse, and any other value changes nothing.
     */
    final void updateControls() {

        switch (playState) {
            case 3:
                // Paused lets the screen sleep again and removes any queued 9998 message; while
                // tracking, message 7 is sent.
                getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                tiltButton.setVisibility(View.INVISIBLE);
                myLocationButton.setVisibility(View.INVISIBLE);
                togglePathButton.setVisibility(View.INVISIBLE);
                seekBar.setVisibility(View.VISIBLE);
                pauseButton.setVisibility(View.VISIBLE);
                flightToggle.setVisibility(View.VISIBLE);
                zoomInButton.setVisibility(View.VISIBLE);
                zoomOutButton.setVisibility(View.VISIBLE);
                uiHandler.removeMessages(9998);
                if (tracking == true)
                    uiHandler.sendMessage(uiHandler.obtainMessage(7));

                break;
            case 2:
                // The screen is kept on for as long as playState stays 2.
                getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                tiltButton.setVisibility(View.INVISIBLE);
                myLocationButton.setVisibility(View.INVISIBLE);
                togglePathButton.setVisibility(View.INVISIBLE);
                seekBar.setVisibility(View.VISIBLE);
                pauseButton.setVisibility(View.VISIBLE);
                flightToggle.setVisibility(View.VISIBLE);
                zoomInButton.setVisibility(View.VISIBLE);
                zoomOutButton.setVisibility(View.VISIBLE);
                // updateControls also runs after zoom clicks, so without this check each zoom
                // press during playback would queue another 9998 message.
                if (!uiHandler.hasMessages(9998)) {
                    Message message = uiHandler.obtainMessage(9998);
                    uiHandler.sendMessage(message);
                }
                if (tracking == true)
                    uiHandler.sendMessage(uiHandler.obtainMessage(7));

                break;
            case 1:
                getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                tiltButton.setVisibility(View.VISIBLE);
                myLocationButton.setVisibility(View.VISIBLE);
                togglePathButton.setVisibility(View.VISIBLE);
                seekBar.setVisibility(View.INVISIBLE);
                pauseButton.setVisibility(View.INVISIBLE);
                flightToggle.setVisibility(View.INVISIBLE);
                zoomInButton.setVisibility(View.INVISIBLE);
                zoomOutButton.setVisibility(View.INVISIBLE);
                // Idle also blanks the title, removes the 9998 message and resets autoScroll.
                actionBar.setTitle("");
                uiHandler.removeMessages(9998);
                autoScroll = false;
                break;
        }
    }

    /**
     * Relies on path and on markers and markerOptions being index-aligned, which
     * LoadMarkersTask.onPostExecute sets up; the visibility goes to both so the options keep it
     * too.
     */
    private void applyShowMode() {
        // update path
        if ((showFlags & SHOW_PATH) == SHOW_PATH)
            path.setVisible(true);
        else
            path.setVisible(false);
        // update markers
        for (int i = 0; i < markers.size(); i++) {
            Marker m = markers.get(i);
            MarkerOptions o = markerOptions.get(i);
            // show markers or show played markers
            if (((showFlags & SHOW_MARKERS) != SHOW_MARKERS) && (((showFlags & SHOW_PLAYED_MARKERS) != SHOW_PLAYED_MARKERS) || (o.getIcon() == pinIcon))) {
                m.setVisible(false);
                o.visible(false);
            } else {
                m.setVisible(true);
                o.visible(true);
            }
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        int action = event.getAction();
        // Volume keys are consumed on both down and up while playState is not 1, so the system
        // volume doesn't change, but the interval moves only on ACTION_UP, giving one step per
        // press.
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (playState != 1) {
                    if (action == KeyEvent.ACTION_UP) {
                        // E.g. 1900 becomes 2100 and is clamped back to 2000.
                        playInterval += 200; // slower
                        if (playInterval > 2000) // max 2000ms
                            playInterval = 2000;
                        showSpeedDialog();
                    }
                    return true;
                } else {
                    return false;
                }
            case KeyEvent.KEYCODE_VOLUME_UP:
                if (playState != 1) {
                    if (action == KeyEvent.ACTION_UP) {
                        // E.g. 500 becomes 300 and is raised back to 400.
                        playInterval -= 200; // faster
                        if (playInterval < 400) // min 400ms
                            playInterval = 400;
                        showSpeedDialog();
                    }
                    return true;
                } else {
                    return false;
                }
            // Back is consumed for both actions and finishes on ACTION_UP, so the default back
            // handling never runs.
            case KeyEvent.KEYCODE_BACK:
                if (action == KeyEvent.ACTION_UP)
                    finish();
                return true;
            default:
                return super.dispatchKeyEvent(event);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mediaPanel.hideDelayed(true);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags count. Progress is taken as the marker index, and playState is set to 2
        // without updateControls, with a single 9998 message replacing any pending one.
        if (fromUser == true) {
            playState = 2;
            uiHandler.removeMessages(9998);
            uiHandler.sendMessage(uiHandler.obtainMessage(9998));

            currentIndex = progress;
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onSystemUiVisibilityChange(int visibility) {
        // status bar shown again: leave fullscreen and show controls
        if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
            View view = findViewById(R.id.total_mapview);
            // Clearing every flag ends immersive mode; only onCreate sets these flags, so the
            // controls stay visible from here on.
            view.setSystemUiVisibility(0);
            view.requestFitSystemWindows();
            view.forceLayout();
            playButton.setVisibility(View.VISIBLE);
            tiltButton.setVisibility(View.VISIBLE);
            myLocationButton.setVisibility(View.VISIBLE);
            togglePathButton.setVisibility(View.VISIBLE);
            actionBar.show();
        }
    }

    @Override
    public void onSnapshotReady(Bitmap snap) {

        // A null bitmap means no snapshot was taken, and only a toast is shown.
        if (snap != null) {
            // With the panel visible, its view is drawn over the map image at its top offset, so
            // the shared image includes the panel.
            if (mediaPanel.isVisible() == false) {
                ScreenshotHelper.shareBitmap(MapViewActivity2.this, snap);
            } else {
                Log.e("Obvovik", "share view with map");
                ScreenshotHelper.shareViewWithOverlay(MapViewActivity2.this, mediaPanel.getView(), snap, mediaPanel.getView().getTop(), true);
            }
        } else {
            ToastHelper.showToast(getApplicationContext(), getString(R.string.Share_toast));
        }
    }

    ///////START OF LISTENERS//////////

    // Map listener
    @Override
    public void onMapReady(GoogleMap thisMap) {
        map = thisMap;
        map.setOnMarkerClickListener(this);
        map.setOnMapClickListener(this);

        // configure map UI settings
        map.getUiSettings().setCompassEnabled(true);
        map.getUiSettings().setAllGesturesEnabled(true);
        map.getUiSettings().setMyLocationButtonEnabled(true);
        map.getUiSettings().setMapToolbarEnabled(false);
        // setMyLocationEnabled needs location permission and throws SecurityException without it.
        map.setMyLocationEnabled(true);
        // start task that loads GPS markers and positions
        loadTask = new LoadMarkersTask();
        loadTask.execute(MapViewActivity2.symbol); // start load task
    }

    // map listener
    @Override
    public void onMapClick(LatLng position) {
        // Cancels a pending 9999 message, then detaches this listener, so only the first map tap
        // reaches it.
        uiHandler.removeMessages(9999);
        map.setOnMapClickListener((GoogleMap.OnMapClickListener) null);
    }

    /**
     * The value of marker.getSnippet() is expected as "<timestamp>::<text>". Only that shape with a
     * numeric timestamp selects a marker and loads its media.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {

        uiHandler.removeMessages(9999);

        // showing marker info panel
        boolean show = true;

        // already showing and another marker is selected
        if (mediaPanel.isVisible()) {
            // Trace: tapping marker A with the panel hidden loads its media. Tapping A again while
            // the panel shows turns show off and falls to the else branch, which hides the panel
            // and opens the location info. Tapping B instead turns show back on below, because the
            // snippets differ.
            show = false;
        }

        if ((selectedTitle != null) && (selectedTitle.compareTo(marker.getSnippet()) != 0)) {
            show = true;
        }
        // if we change marker
        selectedTitle = marker.getSnippet();

        // Markers whose marker.getTitle() is "OL" never load media and only get the location info
        // dialog.
        if ((show == true) && (marker.getTitle().compareTo("OL") != 0)) {
            // check is a place marker
            String[] parts = marker.getSnippet().split("::");
            // A snippet whose text also contains "::" splits into more than two parts and selects
            // nothing.
            if (parts.length == 2) {
                selectedTimestamp = Long.parseLong(parts[0]);
                selectedType = marker.getTitle();
                selectedPosition = marker.getPosition();

                // The marker's place in markers becomes currentIndex, the same value the seek bar
                // uses.
                currentIndex = markers.indexOf(marker);
                // The bearing goes to street view; it is truncated to whole degrees, and the last
                // marker gets 0.
                if (currentIndex < markers.size() - 1) {
                    LatLng next = markers.get(currentIndex + 1).getPosition();
                    Location.distanceBetween(selectedPosition.latitude,
                            selectedPosition.longitude, next.latitude, next.longitude, distanceResults);
                    bearingToNext = (int) distanceResults[1];
                } else
                    bearingToNext = 0;

                // A tap pauses playback without calling updateControls, and a single 9998 message
                // replaces any pending one.
                if (playState == 2)
                    playState = 3;
                uiHandler.removeMessages(9998);
                uiHandler.sendMessage(uiHandler.obtainMessage(9998));

                // load media
                new MediaLoadTask().execute(selectedTimestamp);
            }
        } else {
            // clear media view
            mediaPanel.hide();
            // OL markers get showLocationInfo with false, every other marker with true.
            if (marker.getTitle().compareTo("OL") == 0) {
                unitsFormatter.showLocationInfo(marker, false);
            } else
                unitsFormatter.showLocationInfo(marker, true);
        }
        // return true to suppress further event handling
        return true;
    }


    // activity menu listener
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        uiHandler.removeMessages(9999);

        switch (item.getItemId()) {

            case R.id.satellite_view_choice:
                map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                return true;
            case R.id.map_view_choice:
                map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                return true;
            case R.id.terrain_view_choice:
                map.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                return true;
            case R.id.map_share:
                // snapshot is asynchronous and the image arrives in onSnapshotReady; an exception
                // while requesting it only shows the share toast.
                try {
                    map.snapshot(MapViewActivity2.this);
                } catch (Exception e) {
                    ToastHelper.showToast(getApplicationContext(), getString(R.string.Share_toast));
                }

                return true;

            case R.id.map_distance:
                new DistanceTask().execute("");
                return true;
            case R.id.map_panel_choice_text:
                // The check state of checkable menu items is not toggled by the system, so it is
                // flipped here before it is read.
                if (item.isChecked() == true)
                    item.setChecked(false);
                else
                    item.setChecked(true);
                mediaPanel.setTextVisible(item.isChecked());

                return true;

            case R.id.map_panel_choice_icon:
                if (item.isChecked() == true)
                    item.setChecked(false);
                else
                    item.setChecked(true);
                mediaPanel.setGridVisible(item.isChecked());
                // With a marker selected, the panel is shown again for its timestamp after the
                // change.
                if (selectedTimestamp != -1)
                    mediaPanel.show(selectedTimestamp, true);
                return true;
            case R.id.map_lastposition:
                // lastPosition is null until a load has produced a marker, and the item does
                // nothing until then.
                if (lastPosition != null)
                    map.animateCamera(CameraUpdateFactory.newLatLng(lastPosition));
                return true;

            case R.id.main_about:
                AboutDialog.show(MapViewActivity2.this,
                        R.string.OBVOVIK_Map_View, R.string.MapAbout);
                return true;
            case android.R.id.home:
                // Up navigation closes the map; the false return lets the event pass on.
                finish();
                return false;
            default:
                return false;

        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // The menu is cleared and inflated again each time it is prepared, so the check marks and
        // the theme-dependent icon follow the current state.
        menu.clear();
        getMenuInflater().inflate(R.menu.options_map, menu);

        // use proper color for icon, based on theme
        MenuItem item = menu.findItem(R.id.map_distance);
        item.setIcon(preferences.getBoolean("Obvovik:Theme", false) ? R.drawable.ic_action_walking_new : R.drawable.ic_action_walking_new_light);

        menu.findItem(R.id.map_panel_choice_icon).setChecked(mediaPanel.gridVisible);
        menu.findItem(R.id.map_panel_choice_text).setChecked(mediaPanel.textVisible);

        // The normal type is also checked while the map is not ready yet.
        if (map == null || map.getMapType() == GoogleMap.MAP_TYPE_NORMAL)
            menu.findItem(R.id.map_view_choice).setChecked(true);
        else {
            switch (map.getMapType()) {
                case GoogleMap.MAP_TYPE_SATELLITE:
                    menu.findItem(R.id.satellite_view_choice).setChecked(true);
                    break;
                case GoogleMap.MAP_TYPE_TERRAIN:
                    menu.findItem(R.id.terrain_view_choice).setChecked(true);
                    break;
            }

        }

        // Opening the menu turns playing (2) into paused (3) and removes the 9998 message, without
        // calling updateControls.
        uiHandler.removeMessages(9998);
        if (playState == 2) {
            playState = 3;
        }
        return true;
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean isChecked) {

        uiHandler.removeMessages(9999);

        followEnabled = isChecked;

        // Turning follow off animates to the current marker, flat and facing north, at the saved
        // zoomLevel; currentIndex must be a valid marker index, as it is once markers are loaded.
        if (followEnabled == false) {// maintain current zoom/tilt/bearing
            CameraPosition.Builder builder = new CameraPosition.Builder();
            builder.target(markers.get(currentIndex).getPosition());
            builder.bearing(0);
            builder.zoom(zoomLevel);
            builder.tilt(0);
            map.animateCamera(CameraUpdateFactory.newCameraPosition(builder.build()));
        }
    }

    // button listeners
    @Override
    public void onClick(View view) {
        uiHandler.removeMessages(9999);

        float tilt;
        switch (view.getId()) {
            case R.id.map_tilt:
                mediaPanel.hide();
                // create camera position builder
                CameraPosition position = map.getCameraPosition();
                // The tilt toggles between 45 and 0, depending on whether the current tilt is 0.
                tilt = map.getCameraPosition().tilt == 0 ? 45 : 0;
                CameraPosition.Builder builder = new CameraPosition.Builder();
                // copy camera position
                builder.target(position.target);
                builder.bearing(position.bearing);
                builder.zoom(position.zoom);
                builder.tilt(tilt);
                // update
                map.animateCamera(CameraUpdateFactory.newCameraPosition(builder.build()));
                break;
            case R.id.map_togglepath:
                // The index wraps from 4 back to 0, so five presses return to the starting mode.
                showModeIndex++;
                if (showModeIndex >= showModes.length)
                    showModeIndex = 0;
                showFlags = showModes[showModeIndex];
                applyShowMode();

                break;
            case R.id.map_mylocation:
                // After this message, updateControls runs and sends one more 7 while tracking.
                uiHandler.removeMessages(9998);
                if (playState == 2)
                    playState = 3;
                mediaPanel.hide();
                uiHandler.sendMessage(uiHandler.obtainMessage(tracking == false ? 6 : 7));
                break;
            case R.id.map_zoomin:
                mediaPanel.hide();
                // The level steps up by 1 while below the maximum; otherwise it is set to the
                // maximum. The value is kept for the next session.
                zoomLevel = (zoomLevel < map.getMaxZoomLevel() ? zoomLevel + 1 : map.getMaxZoomLevel());
                // E.g. zoomLevel 15 with a maximum of 21 becomes 16.
                map.animateCamera(CameraUpdateFactory.zoomTo(zoomLevel));
                break;
            case R.id.map_zoomout:
                mediaPanel.hide();
                // The level steps down by 1 while above the minimum; otherwise it is set to it.
                zoomLevel = (zoomLevel > map.getMinZoomLevel() ? zoomLevel - 1 : map.getMinZoomLevel());
                map.animateCamera(CameraUpdateFactory.zoomTo(zoomLevel));
                break;
            case R.id.map_play2:
                mediaPanel.hide();
                // Play resumes from idle or paused; pressing it while playing changes nothing.
                if ((playState == 1) || (playState == 3)) {
                    playState = 2;
                }
                break;
            case R.id.map_pause2:
                mediaPanel.hide();
                // Pause works in two steps: playing becomes paused, and a second press from paused
                // returns to idle, which hides the seek bar.
                if (playState == 3)
                    playState = 1;
                else if (playState == 2)
                    playState = 3;
                break;
            case R.id.map_streetview:
                uiHandler.removeMessages(9998);
                // Street view always sets playState to 3 and returns before updateControls, so the
                // visible controls stay as they are.
                playState = 3;
                if (selectedPosition != null) {
                    // launch street view
                    Intent intent = new Intent(getApplicationContext(), StreetViewActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    Bundle b = new Bundle();
                    b.putDouble("com.obvovik.Latitude", selectedPosition.latitude);
                    b.putDouble("com.obvovik.Longitude", selectedPosition.longitude);
                    // bearingToNext comes from onMarkerClick, so street view gets the direction
                    // toward the next marker of the track.
                    b.putDouble("com.obvovik.bearing", bearingToNext);
                    intent.putExtras(b);
                    startActivity(intent);
                } else {
                    ToastHelper.showToast(getApplicationContext(), getString(R.string.no_streetview));
                }
                return;
        }
        // Every other case ends here, so the controls follow the new playState.
        updateControls();
    }


    //////END OF LISTENERS//////

    public final Handler uiHandler = new MapHandler(this);

    /**
     * Read by LoadMarkersTask.onPostExecute; while false, the loaded markers and path are added to
     * the map.
     */
    private boolean overlaysReady = false;

    // load markers
    class LoadMarkersTask extends AsyncTask<String, Long, Long> {

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before loading; map.clear removes every marker and shape, so a
            // reload starts from an empty map.
            progressBar.setVisibility(View.VISIBLE);
            map.clear();
        }

        @Override
        protected Long doInBackground(String... symbol) {

            // clear current list of markers
            markerOptions.clear();
            // The shared lists are emptied together so that markerOptions, markers and positions
            // start aligned.
            markers.clear();
            positions.clear();
            markerIndex = 0;
            currentIndex = 0;
            autoScroll = false;

            // A cursor left in the field is reused; onPostExecute nulls it, so each completed run
            // queries again.
            if (cursor == null) {
                // construct query
                String query = new String(
                        "SELECT Symbol, Timestamp, Value from 'airs_values' WHERE Timestamp BETWEEN "
                                + String.valueOf(startTime)
                                + " AND "
                                + String.valueOf(endTime)
                                + " AND "
                                + "(Symbol='GI' OR Symbol='VI')");

                // execute query
                cursor = database.rawQuery(query, null);
            }

            // verify that cursor is valid
            if (cursor == null)
                return (long) -1;

            // check for required columns
            timestampColumn = cursor.getColumnIndex("Timestamp");
            valueColumn = cursor.getColumnIndex("Value");
            symbolColumn = cursor.getColumnIndex("Symbol");
            // A missing column returns -1, which makes onPostExecute finish the activity.
            if ((timestampColumn == -1) || (valueColumn == -1)
                    || (symbolColumn == -1))
                return (long) -1;

            rowCount = cursor.getCount();
            // E.g. 1200 rows with maxMarkers 500 give 1200 / 500 + 1 = 3, so rows 0, 3, 6, ...
            // become 400 markers; 499 rows give step 1 and use every row, while 500 rows give step
            // 2.
            sampleStep = (rowCount / maxMarkers) + 1;

            // No rows returns -1 below, so an empty time window closes the map.
            if (rowCount != 0) {
                cursor.moveToFirst();
                MarkerOptions lastOptions = null;
                LatLng last = null;
                // sample every sampleStep-th row
                int row = 0;
                // cursor.move stops after the last row, and row ends the loop at the same point.
                while (row < rowCount && !isCancelled()) {
                    String thisSymbol = cursor.getString(symbolColumn);
                    String value = cursor.getString(valueColumn);
                    long timestamp = cursor.getLong(timestampColumn);

                    String parts[] = value.split(":");
                    // Each GI row adds one marker with the plain pinIcon; its snippet starts with
                    // the row timestamp and "::" so the matching below and onMarkerClick can read
                    // it back.
                    if (thisSymbol.compareTo("GI") == 0) {
                        // GI values are read as longitude:latitude:altitude, while VI rows below
                        // put latitude first.
                        float lon = (float) Double.parseDouble(parts[0].trim());
                        float lat = (float) Double.parseDouble(parts[1].trim());

                        // create track segment
                        last = new LatLng(lat, lon);

                        // add marker
                        lastOptions = new MarkerOptions().position(last)
                                .title("GI").icon(pinIcon)
                                .alpha(markerOpacity / 100f)
                                .snippet(String.valueOf(timestamp) + "::" +
                                        getString(R.string.Altitude) + " = " +
                                        unitsFormatter.formatCoordinate(
                                                Double.valueOf(parts[2]), 1) + " m");

                        // store marker
                        MapViewActivity2.this.markerOptions.add(lastOptions);
                        // markerOptions and positions grow together, keeping the polyline points
                        // aligned with the markers.
                        positions.add(last);
                    }
                    if (thisSymbol.compareTo("VI") == 0) {
                        //If we have a weather update, set the temperature as the description, with temperature scale as units.
                        float lat = (float) Double.parseDouble(parts[0].trim());
                        float lon = (float) Double.parseDouble(parts[1].trim());
                        // VI values need at least seven colon-separated fields; index 3 is not
                        // read.
                        double temperature = Double.parseDouble(parts[2].trim());
                        // VT is applied just before convert and unitLabel are read for the
                        // temperature; DistanceTask applies GI again before its own conversion.
                        UnitConverter.applyUnitConversion(appContext, "VT");
                        double humidity = Double.parseDouble(parts[4].trim());
                        String condition = parts[5];
                        String wind = parts[6];

                        // create track segment
                        last = new LatLng(lat, lon);

                        // add marker
                        lastOptions = new MarkerOptions().position(last)
                                .title("VI")
                                .alpha(markerOpacity / 100f)
                                .icon(weatherPinIcon)
                                .snippet(String.valueOf(timestamp) + "::Weather info:\nTemperature = "
                                        + UnitConverter.convert((float) temperature)
                                        + " " + UnitConverter.unitLabel +
                                        "\nHumidity = " + String.valueOf(humidity)
                                        + "%\nConditions = " + condition
                                        + "\nWind = " + wind);
                        // store marker
                        MapViewActivity2.this.markerOptions.add(lastOptions);
                        positions.add(last);
                    }
                    cursor.move(sampleStep);
                    row += sampleStep;
                }

                // remember last marker
                if (lastOptions != null) {
                    // Only the last sampled point is remembered; a final GI marker gets
                    // currentPinIcon and a VI one keeps the weather icon.
                    MapViewActivity2.this.lastPosition = last;
                    lastOptions.icon(lastOptions.getTitle().compareTo("GI") == 0 ? currentPinIcon : weatherPinIcon);
                }

                // The first cursor is closed before the field takes the second query's cursor.
                cursor.close();

                // read other data
                String[] relatedSymbols = StoryLabels.relatedCodes[diaryMode];
                StringBuffer symbolQuery = new StringBuffer("(");
                boolean printOr = false;
                for (int i = 0; i < relatedSymbols.length; i++) {
                    if (printOr == true)
                        symbolQuery.append(" OR ");
                    symbolQuery.append("Symbol = '" + relatedSymbols[i] + "'");
                    printOr = true;
                }
                symbolQuery.append(")");

                // construct query
                String query = new String(
                        "SELECT Symbol, Timestamp, Value from 'airs_values' WHERE Timestamp BETWEEN "
                                + String.valueOf(startTime) + " AND " + String.valueOf(endTime)
                                + " AND "
                                + symbolQuery.toString());

                // execute query
                cursor = database.rawQuery(query, null);

                // verify that cursor is valid
                if (cursor == null)
                    return (long) -1;

                // check for required columns
                timestampColumn = cursor.getColumnIndex("Timestamp");
                valueColumn = cursor.getColumnIndex("Value");
                symbolColumn = cursor.getColumnIndex("Symbol");
                if ((timestampColumn == -1) || (valueColumn == -1)
                        || (symbolColumn == -1))
                    return (long) -1;

                rowCount = cursor.getCount();

                // Rows of these symbols don't become markers; each is folded into the nearest
                // existing marker instead.
                if (cursor.getCount() != 0) {
                    cursor.moveToFirst();
                    // bestMatch lives outside the loop but is only read when bestIndex was set in
                    // the same pass.
                    String bestMatch = "";
                    // load markers
                    for (int i = 0; i < cursor.getCount() && !isCancelled(); i++) {
                        String thisSymbol = cursor.getString(symbolColumn);
                        String value = cursor.getString(valueColumn);
                        long timestamp = cursor.getLong(timestampColumn);

                        // find closest marker within half the marker interval
                        int bestIndex = -1;
                        long leastDifference = Long.MAX_VALUE;
                        // Each related row scans all markers. A marker qualifies when its
                        // timestamp is less than markerInterval / 2 away, under 150000 ms with the
                        // default. For a row at 1000000 and markers at 900000 (100000 away) and
                        // 1080000 (80000 away), the second wins; on equal differences the earlier
                        // marker stays, because the test is strict.
                        for (int j = 0; j < MapViewActivity2.this.markerOptions.size(); j++) {
                            String[] parts = MapViewActivity2.this.markerOptions.get(j).getSnippet().split("::");
                            long diff = Math.abs(Long.valueOf(parts[0]) - timestamp);
                            if ((diff < leastDifference) && (diff < markerInterval / 2)) {
                                leastDifference = diff;
                                bestIndex = j;
                                bestMatch = parts[0];

                            }
                        }

                        // The matched marker keeps its own timestamp before "::", so later rows
                        // can match it again and replace its text. currentIndex is read after
                        // buildDescription has run for this row; the new icon is no longer
                        // pinIcon, so applyShowMode keeps the marker visible when only
                        // SHOW_PLAYED_MARKERS is set.
                        if (bestIndex != -1) {
                            MarkerOptions options = MapViewActivity2.this.markerOptions.get(bestIndex);
                            options.snippet(bestMatch + "::" + StoryLabels.buildDescription(MapViewActivity2.this.appContext, thisSymbol, value, true));
                            options.icon(StoryLabels.currentIcon);
                            markerOptions.set(bestIndex, options);
                        }
                        cursor.moveToNext();
                    }
                }
            } else
                return (long) -1;

            return (long) 0;
        }

        @Override
        protected void onPostExecute(Long result) {

            // The cursor the run ended with is closed and cleared, including one left open by an
            // early -1 return.
            if (cursor != null)
                cursor.close();
            cursor = null;

            // A -1 from any check finishes the activity in the else branch.
            if (result == 0) {
                if (overlaysReady == false) {
                    // With n markers the bar runs 0..n-1, e.g. 400 markers give 0..399, matching
                    // the index onProgressChanged stores.
                    if (markerOptions.size() > 0)
                        seekBar.setMax(markerOptions.size() - 1);
                    else
                        seekBar.setMax(0);
                    progressBar.setVisibility(View.INVISIBLE);
                    boundsBuilder = new LatLngBounds.Builder();
                    for (int i = 0; i < markerOptions.size(); i++) {
                        MarkerOptions options = markerOptions.get(i);

                        // Markers are added in markerOptions order, so markers keeps the same
                        // indexes.
                        markers.add(map.addMarker(options));
                        boundsBuilder.include(options.getPosition());
                    }
                    // draw path
                    path = map.addPolyline(new PolylineOptions().addAll(positions).width((float) MapViewActivity2.mapStrokeWidth)
                            .geodesic(false).color(Color.BLUE));

                    // Message 8 is sent after every position has gone into boundsBuilder and the
                    // path exists.
                    uiHandler.sendMessage(uiHandler.obtainMessage(8));
                }

                // apply track display
                applyShowMode();

                // Only the first load schedules message 9999, delayed by the toast display time; a
                // tap on a marker, the map, a button, the toggle or a menu item cancels it first.
                if (firstLoad == true)
                    uiHandler.sendMessageDelayed(uiHandler
                            .obtainMessage(9999),
                            ToastHelper.displayDuration);

                firstLoad = false;
            } else
                finish();

        }

        /**
         * After a cancel, AsyncTask calls onCancelled instead of onPostExecute, so the closing
         * below is the only one for that run.
         */
        @Override
        protected void onCancelled() {
            // The map was left while the task ran: close what onDestroy left to it.
            if (cursor != null)
                cursor.close();
            database.close();
            databaseHelper.close();
        }

    }

    /**
     * Sums the straight-line distance between consecutive GI rows of the window on a background
     * thread and shows the total as a toast, with an indeterminate dialog in the meantime.
     */
    private class DistanceTask extends AsyncTask<String, Long, Long> {

        // data
        private ProgressDialog progressBar;

        public DistanceTask() {
            progressBar = new ProgressDialog(MapViewActivity2.this);
        }

        @Override
        protected void onPreExecute() {
            progressBar
                    .setTitle(MapViewActivity2.this.appContext
                            .getString(R.string.Distance));
            progressBar
                    .setMessage(MapViewActivity2.this.appContext
                            .getString(R.string.Computing));
            progressBar.setIndeterminate(true);
            progressBar.show();
        }

        @Override
        protected Long doInBackground(String... params) {

            float[] results = new float[1];
            double lat1 = 0, lon1 = 0, lat2 = 0, lon2 = 0;
            boolean first = true;

            // construct query
            String query = new String(
                    "SELECT Symbol, Timestamp, Value from 'airs_values' WHERE Timestamp BETWEEN "
                            + String.valueOf(startTime) + " AND " + String.valueOf(endTime)
                            + " AND "
                            + "Symbol='GI'");

            // execute query
            Cursor cursor = database.rawQuery(query, null);

            if (cursor == null)
                return (long) -1;

            // check for required column
            valueColumn = cursor.getColumnIndex("Value");
            // valueColumn and rowCount are the same fields LoadMarkersTask sets, so both tasks set
            // them before use.
            if (valueColumn == -1) {
                cursor.close();
                return (long) -1;
            }

            rowCount = cursor.getCount();
            // No rows returns -1, and onPostExecute then only dismisses the dialog.
            if (rowCount == 0) {
                cursor.close();
                return (long) -1;
            }

            // Every GI row is used, not the sampled markers, so the total does not depend on
            // maxMarkers.
            distanceTravelled = 0;
            cursor.moveToFirst();
            for (int i = 0; i < rowCount; i++) {
                String value = cursor.getString(valueColumn);

                // parse
                String parts[] = value.split(":");
                // The previous point moves into lat1/lon1 before the new one is parsed, and the
                // first row only seeds lat2/lon2; points A, B, C give d(A,B) + d(B,C) in meters.
                lon1 = lon2;
                lat1 = lat2;
                lon2 = Double.parseDouble(parts[0].trim());
                lat2 = Double.parseDouble(parts[1].trim());

                // compute distance, accumulate
                if (first == false) {
                    Location.distanceBetween(lat1, lon1, lat2, lon2, results);
                    distanceTravelled += results[0];
                }
                first = false;

                cursor.moveToNext();
            }

            cursor.close();

            return (long) 0;
        }

        @Override
        protected void onPostExecute(Long result) {
            progressBar.dismiss();

            if (result == 0) {
                // apply unit conversion for location values
                UnitConverter.applyUnitConversion(appContext, "GI");

                // The total in meters is converted with the GI units and printed with two
                // decimals.
                ToastHelper.showToast(appContext, String.format("%.2f",
                        UnitConverter.convert((float) distanceTravelled)) + " " + UnitConverter.unitLabel
                        + " " + getString(R.string.travelled));
            }

        }

    }

    /**
     * Moves the own-location marker and accuracy circle to each new location and recenters the
     * camera; locationMarker and accuracyCircle must already be on the map when updates arrive.
     */
    private class GpsLocationListener implements LocationListener {

        @Override
        public void onLocationChanged(Location location) {
            if (location != null) {
                LatLng coords = new LatLng(location.getLatitude(),
                        location.getLongitude());
                // The snippet gets the same "<timestamp>::" form as track markers, using the
                // current time as the timestamp.
                locationMarker.setSnippet(String.valueOf(System.currentTimeMillis())
                        + "::"
                        + getString(R.string.Altitude)
                        + " = "
                        + unitsFormatter.formatCoordinate(
                        location.getAltitude(), 1) + " m");
                locationMarker.setPosition(coords);
                accuracyCircle.setCenter(coords);
                // The radius is the reported accuracy in meters.
                accuracyCircle.setRadius(location.getAccuracy());
                CameraPosition currentPosition = map.getCameraPosition();
                CameraPosition.Builder position = new CameraPosition.Builder();
                position.target(coords);
                // Only target and zoom are set, and the zoom is kept from the current camera.
                position.zoom(currentPosition.zoom);
                // The animation takes half of playInterval, e.g. 1000 ms gives 500 ms.
                map.animateCamera(CameraUpdateFactory.newCameraPosition(position.build()), playInterval / 2,
                        null);
            }
        }

        /**
         * Provider changes are ignored.
         */
        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    }

    /**
     * Shows a progress indicator, asks the panel to select the tapped timestamp and, only when
     * that returns false, loads media for it from the database, then shows the panel on success.
     */
    private class MediaLoadTask extends AsyncTask<Long, Void, Long> {
        @Override
        protected void onPreExecute() {
            mediaPanel.setProgressVisible(true);
        }

        @Override
        protected Long doInBackground(Long... timestamps) {
            // Runs off the UI thread and reads selectedType, which onMarkerClick sets before
            // starting the task.
            if (mediaPanel.selectTimestamp(
                    timestamps[0]) == false) {
                // load from database
                if (mediaPanel.load(appContext,
                        timestamps[0], timestamps[0],
                        markerInterval,
                        new String[]{selectedType},
                        firstRun,
                        false,
                        uiHandler) == false) {
                    // A failed load returns -1, so the panel is not shown.
                    return (long) -1;
                }
            }
            return timestamps[0];
        }

        @Override
        protected void onPostExecute(Long thisTimestamp) {
            // firstRun is cleared when the first task finishes, whether or not it succeeded, so
            // only that load passes true.
            firstRun = false;
            if (thisTimestamp != -1)
                mediaPanel.show(thisTimestamp, true);
            // The progress indicator is hidden after both success and failure.
            mediaPanel.setProgressVisible(false);

        }
    }
}
