/*
 * Shows on a map where a recorded value met a condition within a time window, and opens related
 * media for a chosen place. onCreate reads preferences and intent extras and requests the map;
 * onMapReady then starts MarkerLoadTask, which scans the rows for the symbol and tests each
 * against the condition. For each match, addMarkerAt looks up the nearest GI row to get a position
 * and queues MarkerOptions; onPostExecute puts them on the map and fits the camera to them.
 * Tapping a marker starts MediaLoadTask and sends message 4 to the handler, and the options menu
 * steps through the markers by index. The cursor and database are shared between the task,
 * onDestroy and onCancelled, which agree on who closes them.
 */
package com.obvovik.visualizations;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;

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
import com.obvovik.R;
import com.obvovik.OBVOVIK;
import com.obvovik.helpers.AboutDialog;
import com.obvovik.helpers.LocationInfoDialog;
import com.obvovik.helpers.ScreenshotHelper;
import com.obvovik.helpers.ToastHelper;
import com.obvovik.helpers.UnitConverter;
import com.obvovik.visualizations.story.MediaPanelFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@SuppressLint({ "NewApi", "NewApi", "NewApi", "NewApi", "NewApi" })
public class WhereViewActivity extends Activity implements OnMapReadyCallback, View.OnClickListener, GoogleMap.OnMarkerClickListener, GoogleMap.SnapshotReadyCallback {
	
	// Message 4 is posted here on marker selection and by the previous/next menu items.
	public final Handler					handler			= new WhereViewHandler(this);
		
	// Holds one symbol, or two joined by ':'; only the part before the first ':' drives unit
	// conversion.
	public static String symbol;
	// The comparison operand: parsed as a float for conditions below 10, otherwise matched as text
	// against lowercased row values.
	private String value;

	
	// DB
	private Context							appContext;
	private SQLiteDatabase					database;
	// Created once by MarkerLoadTask and shared with onDestroy, which closes it if still open, or
	// leaves it to the task's onCancelled while the task runs.
	private Cursor cursor = null;
	private AirsDatabaseHelper				databaseHelper;
	
	// preferences
	private SharedPreferences				prefs;
	private SharedPreferences.Editor		prefsEditor;
	
	ActionBar actionBar;
	long						startTime;
	long						endTime;
	// Codes 0 to 5 compare numbers (0 equal, 1 not equal, 2 less, 3 greater, 4 at most, 5 at
	// least); 10 to 13 compare text (equal, not equal, contains, not contains); any other code
	// makes no markers.
	private int					condition;
	private Locale				locale;
	
	// UI
	private LocationInfoDialog	markerHelper;
	private ProgressBar			progressBar;
	private ImageButton			streetViewButton;
	private ImageButton			tiltButton;
	
	// markers
	List<MarkerOptions> markerOptions;
	// Indexed by selectedIndex, so its order must match markerOptions.
	List<Marker> markers;
	private BitmapDescriptor	pinIcon;
	BitmapDescriptor	playIcon;
	private String markerTitle;
	private int rowCount;
	// Used twice: as the minimum spacing between markers and, halved, as the search window on each
	// side of a match in addMarkerAt.
	private long markerInterval;
	// Set together with hasMarker, and only when addMarkerAt actually finds a position.
	private long lastMarkerTime;
	private boolean hasMarker;

	
	private MediaPanelFragment	mediaPanel;		// panel with photos/videos/places, document info,...
	private AsyncTask<String, Long, Long>	markerTask;
	

	// Google map
	GoogleMap map;
	float zoomLevel;
	

	// StreetViewActivity
	private int bearing;

	// selected marker
	private String				selectedId		= null;
	private LatLng				selectedPosition	= null;

	
	public void onCreate(Bundle savedInstanceState) {
		Intent intent = getIntent();
		super.onCreate(savedInstanceState);
		
		
		// context
		appContext = getApplicationContext();// get hold of application context
		databaseHelper = AirsDatabaseHelper.getInstance(getApplicationContext());
		database = databaseHelper.getWritableDatabase();
		
		// preferences
		prefs = getSharedPreferences("com.obvovik_preferences",Context.MODE_PRIVATE + Context.MODE_MULTI_PROCESS);
		prefsEditor = prefs.edit();

		// set marker interval (minutes -> millis)
		markerInterval = Integer.parseInt(prefs.getString("Obvovik::MarkerInterval","5")) * 60 * 1000;

		// dark or light theme for this activity (preference)
		setTheme(prefs.getBoolean("Obvovik:Theme", false) ? R.style.DarkTheme : R.style.LightTheme);

		// get zoom level
		zoomLevel = prefs.getFloat("Obvovik::MapCurrentZoomLevel", 15);

		// get intent data
		extras = intent.getExtras();
		startTime = extras.getLong("com.obvovik.Timestamp");				// start timestamp
		// The query uses strict > and <, so rows stamped exactly at startTime or endTime are left
		// out.
		endTime = startTime + extras.getLong("com.obvovik.Timewindow");		// end timestamp
		symbol = extras.getString("com.obvovik.Symbol");					// symbol

		value = extras.getString("com.obvovik.Value");						// value
		condition = extras.getInt("com.obvovik.Condition");					// condition

		UnitConverter.applyUnitConversion(this, symbol.split(":")[0]);
		locale = Locale.getDefault();

		// set content view
		setContentView(R.layout.whereview);
		
		// the map
		MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.where_mapview);
				
		// map stays null until onMapReady. The tilt button does nothing until then; the options
		// menu uses it and assumes it has been set.
		mapFragment.getMapAsync(this);
	
		// location info for focused marker
		markerHelper = new LocationInfoDialog(this, false);

		// set up instance variables (UI elements mostly)
		progressBar = (ProgressBar) findViewById(R.id.where_progress);
		streetViewButton = (ImageButton) findViewById(R.id.where_streetview);
		streetViewButton.setOnClickListener(this);
		streetViewButton.setVisibility(ImageButton.INVISIBLE);
		tiltButton = (ImageButton) findViewById(R.id.where_tilt);
		tiltButton.setOnClickListener(this);
		tiltButton.setVisibility(ImageButton.VISIBLE);

		// panel with photos/videos/places and document links
		mediaPanel = (MediaPanelFragment)getFragmentManager().findFragmentById(R.id.where_mediapanel);
		mediaPanel.PlayBar = streetViewButton;
		mediaPanel.hide();
		mediaPanel.setGridVisible(prefs.getBoolean("Obvovik::MapPanelIcon", true));
		mediaPanel.setTextVisible(prefs.getBoolean("Obvovik::MapPanelText", true));
		markerOptions = new ArrayList<MarkerOptions>();
		markers = new ArrayList<Marker>();
		
		// marker icons
		pinIcon = BitmapDescriptorFactory.fromResource(R.drawable.pin);
		playIcon = BitmapDescriptorFactory.fromResource(R.drawable.pin_play);
		
		// actionbar setup
		actionBar = getActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);		

		GradientDrawable actionBarBackground =
			    new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
			        new int[] {getResources().getInteger(R.integer.gradient_start),getResources().getInteger(R.integer.gradient_end)});
		actionBar.setBackgroundDrawable(actionBarBackground);
		actionBar.setTitle("");
		// -1 means no marker has been selected yet; the grid menu toggle checks for it.
		selectedTimestamp = -1;
	}
	
	@Override
	public void onDestroy() {
		// persist panel settings
		super.onDestroy();
		prefsEditor.putBoolean("Obvovik::MapPanelText", mediaPanel.textVisible);
		prefsEditor.putBoolean("Obvovik::MapPanelIcon", mediaPanel.gridVisible);
		prefsEditor.commit();

		// stop tasks, if they are running. A task still running shares the cursor and database, so
		// it closes them itself in onCancelled, once its loop has stopped.
		if (markerTask != null && markerTask.cancel(true)) return;
		if (cursor != null) cursor.close();

		// clean up
		database.close();
		databaseHelper.close();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		mediaPanel.hideDelayed(true);
	}
	
	@Override
	public void onClick(final View view) {
		switch (view.getId()) {
			case R.id.where_streetview:							// launch street view
				// selectedPosition is set only by a tap on a marker whose snippet splits into
				// exactly two parts.
				if (selectedPosition != null) {
					Intent intent = new Intent(getApplicationContext(), StreetViewActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

					Bundle args = new Bundle();
					args.putDouble("com.obvovik.Latitude",selectedPosition.latitude);
					args.putDouble("com.obvovik.Longitude",selectedPosition.longitude);
					// The bearing toward the next marker is worked out in onMarkerClick and is 0
					// for the last one.
					args.putDouble("com.obvovik.bearing",bearing);
					intent.putExtras(args);
					startActivity(intent);
				} else ToastHelper.showToast(getApplicationContext(), getString(R.string.no_streetview));
				break;
			case R.id.where_tilt:								// tilt map
				if (map == null) break;							// the map is not ready yet
				mediaPanel.hide();
				CameraPosition mapCameraPosition = map.getCameraPosition();
				// Alternates between 45 and 0 on each tap, based on the tilt of the current position.
				float mapTilt = (map.getCameraPosition().tilt == 0) ? 45 : 0;
				CameraPosition.Builder mapCameraBuilder = new CameraPosition.Builder();
				mapCameraBuilder.target(mapCameraPosition.target);
				mapCameraBuilder.bearing(mapCameraPosition.bearing);
				mapCameraBuilder.zoom(mapCameraPosition.zoom);
				mapCameraBuilder.tilt(mapTilt);
				map.animateCamera(CameraUpdateFactory.newCameraPosition(mapCameraBuilder.build()));
				break;
		}
	}
	
	@Override
	public void onMapReady(GoogleMap map) {
		this.map = map;
		this.map.setOnMarkerClickListener(this);
		this.map.getUiSettings().setCompassEnabled(true);
		this.map.getUiSettings().setAllGesturesEnabled(true);
		this.map.getUiSettings().setMyLocationButtonEnabled(true);
		this.map.getUiSettings().setMapToolbarEnabled(false);
		this.map.setMyLocationEnabled(true);
		
		// launch the marker load task
		markerTask = new MarkerLoadTask();
		markerTask.execute(symbol);
	}
	
	// Position of the current marker in markers, set by taps and moved by the previous/next menu
	// items.
	int selectedIndex = 0;
	int highlightedIndex = 0;
	int animationDuration = 1000;
	// While true, the next menu item does not advance selectedIndex, so its first use focuses
	// index 0.
	boolean firstFocus = true;
	
	// Passed to mediaPanel.load and cleared after the first MediaLoadTask finishes.
	private boolean firstLoad = true;
	
	@Override
	public boolean onMarkerClick(Marker marker) {
		String[] parts;
		
		// The panel is reloaded when it is hidden or a different marker is tapped; tapping the
		// same marker again while the panel shows opens its location details instead.
		boolean clearPanel = !mediaPanel.isVisible();
		if ((selectedId != null) && (selectedId.compareTo(marker.getSnippet()) != 0)) clearPanel = true;
		selectedId = marker.getSnippet();
		
		// populate the panel with photos etc (for the marker timestamp)
		if (clearPanel) {
			parts = marker.getSnippet().split("::");
			// Snippets built by addMarkerAt look like "<timestamp>::Altitude = <n> m", so
			// splitting on "::" gives two parts, the first being the timestamp.
			if (parts.length == 2) {
				selectedTimestamp = Long.parseLong(parts[0]);
				markerTitle = marker.getTitle();
				selectedPosition = marker.getPosition();
                selectedIndex = markers.indexOf(marker);
				// distanceBetween puts the distance in metres into results[0] and the initial
				// bearing in degrees into results[1]; only the bearing to the following marker is
				// kept.
				if (selectedIndex < markers.size() - 1) {
					LatLng nextPosition = markers.get(selectedIndex + 1).getPosition();
					Location.distanceBetween(selectedPosition.latitude, selectedPosition.longitude, nextPosition.latitude, nextPosition.longitude, distanceResults);
					bearing = (int) distanceResults[1];
				} else bearing = 0;
				// Any message 4 still queued is dropped first, so only one is ever pending.
				handler.removeMessages(4);
				handler.sendMessage(handler.obtainMessage(4));
				new MediaLoadTask().execute(selectedTimestamp);
			}
		// show location details for the marker
		} else {
			mediaPanel.hide();
			markerHelper.showLocationInfo(marker, false);
		}
		return true;
	}
	
	private Bundle	extras;


	// Reused for every bearing calculation; two slots are needed for distanceBetween to also fill
	// in the bearing.
	private float[] distanceResults = new float[2];
	private long selectedTimestamp = -1;
	

	// Runs on the task's background thread and only queues MarkerOptions, without touching the
	// map. It searches the GI rows within markerInterval/2 of the timestamp (±150000 ms for a
	// 300000 ms interval) and keeps the closest one, whose value is read as
	// "longitude:latitude:altitude". If it finds no row, no marker is queued and the spacing state
	// stays as it was.
	private void addMarkerAt(long timestamp) {
		double longitude;
		double latitude;
		String airsValue = null;
		long closestTimestamp = 0;
		
		// query the GI values within half a marker interval around this timestamp
		String sql = new String("SELECT Timestamp, Value from 'airs_values' WHERE Timestamp BETWEEN "
				+ String.valueOf(timestamp - markerInterval/2) + " AND "
				+ String.valueOf(markerInterval/2 + timestamp)
				+ " AND Symbol='GI'");
		Cursor cursor = database.rawQuery(sql, null);
		if (cursor == null) return;
				
		// we missed the timestamp and value columns
		int timestampIndex = cursor.getColumnIndex("Timestamp");
		int valueIndex = cursor.getColumnIndex("Value");
		if ((timestampIndex == -1) || (valueIndex == -1)) {
			cursor.close();
			return;
		}
		
		// find the value closest to the timestamp
		int count = cursor.getCount();
		// minDelta starts at Long.MAX_VALUE, so the first row is always taken. For a target of
		// 1000 and rows at 900 and 1150, the deltas are 100 and 150 and 900 wins; on a tie the
		// earlier row is kept.
		long delta, minDelta = Long.MAX_VALUE;
		if (count != 0) {
			cursor.moveToFirst();
			for (int i = 0; i < count; i++) {
				long thisTimestamp = cursor.getLong(timestampIndex);
				delta = thisTimestamp - timestamp;
				if (Math.abs(delta) < minDelta) {
					closestTimestamp = thisTimestamp;
					minDelta = Math.abs(delta);
					airsValue = cursor.getString(valueIndex);
				}
				cursor.moveToNext();
			}
			if (airsValue != null) {
				// figure out values for latitude & longitude
				String[] parts = airsValue.split(":");
				// Longitude comes first in the stored value, then latitude; parts[2] is the
				// altitude shown in the snippet.
				longitude = Double.parseDouble(parts[0].trim());
				latitude = Double.parseDouble(parts[1].trim());
				LatLng point = new LatLng(latitude, longitude);
				MarkerOptions markerOptions = new MarkerOptions()
					.position(point)
					.title("GI")
					.icon(pinIcon)
					.snippet(String.valueOf(closestTimestamp) + "::" + getString(R.string.Altitude) + " = " + markerHelper.formatCoordinate(Double.valueOf(parts[2]), 1) + " m");
				this.markerOptions.add(markerOptions);
				// The spacing is measured from the matched row's time, not from the GI row that
				// was actually chosen.
				lastMarkerTime = timestamp;
				hasMarker = true;
			}
		}
		cursor.close();
	}

	
	// Scans the symbol's rows in the window on a background thread, queues markers for those that
	// match, then shows them on the UI thread. It checks isCancelled on every row, so a cancel
	// stops the scan before onCancelled closes the shared cursor and database.
	private class MarkerLoadTask extends AsyncTask<String, Long, Long> {

		@Override
		protected void onPreExecute() {
			progressBar.setVisibility(ProgressBar.VISIBLE);
			// Removes markers from any earlier load; map is non-null here because the task is
			// launched from onMapReady.
			map.clear();
		}
		
		@Override
		protected Long doInBackground(String... params) {
			int valueIndex;
			int timestampIndex;
			long timestamp;
			float actualValue;
			float value = 0;
			
			// clear the search results bitmap
			for (int i = 0; i < OBVOVIK.searchResultDays.length; i++) OBVOVIK.searchResultDays[i] = false;
			
			// if this is a numeric condition, get the value
			if (condition < 10) value = Float.parseFloat(WhereViewActivity.this.value);
			
			// create cursor, one-time only
			if (cursor == null) {
				// For "A:B" the query matches Symbol A or B; the symbols are bound as arguments.
				String list[] = symbol.split(":");
				String sql;
				String[] sqlArgs;
				if (list.length == 1) {
					sql = new String("SELECT Timestamp, Value from 'airs_values' WHERE Timestamp > "
							+ String.valueOf(startTime)
							+ " AND Timestamp < "
							+ String.valueOf(endTime)
							+ " AND Symbol=?");
					sqlArgs = new String[] { symbol };
				} else {
					sql = new String("SELECT Timestamp, Value from 'airs_values' WHERE Timestamp > "
							+ String.valueOf(startTime)
							+ " AND Timestamp < "
							+ String.valueOf(endTime)
							+ " AND (Symbol=? OR Symbol=?)");
					sqlArgs = new String[] { list[0], list[1] };
				}
				// do the query
				cursor = database.rawQuery(sql, sqlArgs);
			}
				
			if (cursor == null) finish();
			
			// we need these columns
			timestampIndex = cursor.getColumnIndex("Timestamp");
			valueIndex = cursor.getColumnIndex("Value");
			if ((timestampIndex == -1) || (valueIndex == -1)) finish();
						
			rowCount = cursor.getCount();
			if (rowCount != 0) {
				cursor.moveToFirst();

				for (int i = 0; i < rowCount && !isCancelled(); i++) {						// scan the table
					timestamp = cursor.getLong(timestampIndex);									// don't create markers closer together than markerInterval
					// With a 300000 ms interval, a marker for a match at t=0 blocks all later
					// matches until t=300000. Matches for which no position was found do not start
					// that wait.
					if (!hasMarker || (timestamp -  lastMarkerTime >= markerInterval)) {
						switch (condition) {													// create a marker if condition matches
							case 0:																// numeric
								// The unit conversion is applied before the comparison, and case 0
								// tests for exact float equality.
								actualValue = (UnitConverter.hasConversion) ? UnitConverter.convert(cursor.getFloat(valueIndex)) : cursor.getFloat(valueIndex);
								if (actualValue == value) addMarkerAt(timestamp);
								break;
							case 1:																// numeric
								actualValue = (UnitConverter.hasConversion) ? UnitConverter.convert(cursor.getFloat(valueIndex)) : cursor.getFloat(valueIndex);
								if (actualValue != value) addMarkerAt(timestamp);
								break;
							case 3:																// numeric
								actualValue = (UnitConverter.hasConversion) ? UnitConverter.convert(cursor.getFloat(valueIndex)) : cursor.getFloat(valueIndex);
								if (actualValue > value) addMarkerAt(timestamp);
								break;
							case 2:																// numeric
								actualValue = (UnitConverter.hasConversion) ? UnitConverter.convert(cursor.getFloat(valueIndex)) : cursor.getFloat(valueIndex);
								if (actualValue < value) addMarkerAt(timestamp);
								break;
							case 5:																// numeric
								actualValue = (UnitConverter.hasConversion) ? UnitConverter.convert(cursor.getFloat(valueIndex)) : cursor.getFloat(valueIndex);
								if (actualValue >= value) addMarkerAt(timestamp);
								break;
							case 4:																// numeric
								actualValue = (UnitConverter.hasConversion) ? UnitConverter.convert(cursor.getFloat(valueIndex)) : cursor.getFloat(valueIndex);
								if (actualValue <= value) addMarkerAt(timestamp);
								break;
							case 10:
								// Only the row value is lowercased with the default locale; value
								// is compared exactly as it was passed in.
								if (cursor.getString(valueIndex).toLowerCase(locale).compareTo(WhereViewActivity.this.value) == 0) addMarkerAt(timestamp);
								break;
							case 11:
								if (cursor.getString(valueIndex).toLowerCase(locale).compareTo(WhereViewActivity.this.value) != 0) addMarkerAt(timestamp);
								break;
							case 12:
								if (cursor.getString(valueIndex).toLowerCase(locale).contains(WhereViewActivity.this.value)) addMarkerAt(timestamp);
								break;
							case 13:
								if (!cursor.getString(valueIndex).toLowerCase(locale).contains(WhereViewActivity.this.value)) addMarkerAt(timestamp);
								break;
							default:
								break;
						}
					}
					cursor.moveToNext();
				}
			}
			// Every path that reaches here returns 0, so onPostExecute's error branch depends only
			// on whether any markers were queued.
			return 0L;
		}
		
		@Override
		protected void onPostExecute(Long value) {
			// close the cursor
			if (cursor != null) cursor.close();
			// Set to null so that onDestroy does not close it a second time.
			cursor = null;
			
			if (value == 0) {
				progressBar.setVisibility(ProgressBar.INVISIBLE);
				
				// collect the bounds of all markers
				LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
				for (int i = 0; i < markerOptions.size(); i++) {					// make the markers from the markerOptions array
					MarkerOptions options = markerOptions.get(i);
					markers.add(map.addMarker(options));
					boundsBuilder.include(options.getPosition());
				}
				if (markerOptions.size() != 0) {
					LatLngBounds markerBounds = boundsBuilder.build();
					// 20 is the padding in pixels around the box that holds all the markers.
					map.animateCamera(CameraUpdateFactory.newLatLngBounds(markerBounds,20));
					return;
				}
			}
			
			// Reached when no row produced a marker; the screen shows the error and closes.
			ToastHelper.showToast(getApplicationContext(), getString(R.string.WhereError));
			finish();
		}

		@Override
		protected void onCancelled() {
			// The screen was left while the task ran: close what onDestroy left to it.
			if (cursor != null) cursor.close();
			// onCancelled runs after doInBackground has returned, so the scan no longer uses the
			// database when it is closed here.
			database.close();
			databaseHelper.close();
		}
	}

	@Override
	public void onSnapshotReady(Bitmap screenshot) {
		// When the media panel is visible, its view is laid over the map snapshot at the panel's
		// top offset before sharing.
		if (screenshot != null) {
			if (!mediaPanel.isVisible()) ScreenshotHelper.shareBitmap(this, screenshot);
			else {
				Log.e("Obvovik","share view with map");
				ScreenshotHelper.shareViewWithOverlay(this, mediaPanel.getView(), screenshot, mediaPanel.getView().getTop(), true);
			}
		} else ToastHelper.showToast(getApplicationContext(), getString(R.string.Share_toast));
	}
	
	// Fills the media panel for a marker's timestamp. It first tries selectTimestamp, then falls
	// back to load with the marker title and a markerInterval window. It returns the timestamp on
	// success or -1, and onPostExecute shows the panel only on success.
	private class MediaLoadTask extends AsyncTask<Long, Void, Long> {
		
		@Override
		protected void onPreExecute() {
			mediaPanel.setProgressVisible(true);
		}

		@Override
		protected Long doInBackground(Long... timestamps) {
			
			if (mediaPanel.selectTimestamp(timestamps[0])) return timestamps[0];
			if (mediaPanel.load(appContext, timestamps[0], timestamps[0], markerInterval, new String[]{markerTitle},firstLoad, false, null)) return timestamps[0];
			return (long) -1;
		}
		
		@Override
		protected void onPostExecute(Long result) {
			firstLoad = false;
			if (result != -1)mediaPanel.show(result, true);
			mediaPanel.setProgressVisible(false);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		switch (item.getItemId()) {
		case R.id.main_about:
			AboutDialog.show(this, R.string.OBVOVIK_Map_View, R.string.MapAbout);
			return true;
		case R.id.map_view_choice:
			map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
			return true;
		case R.id.satellite_view_choice:
			map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
			return true;
		case R.id.terrain_view_choice:
			map.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
			return true;
		case R.id.map_panel_choice_icon:
			if (item.isChecked()) item.setChecked(false);
			else item.setChecked(true);
			mediaPanel.setGridVisible(item.isChecked());
			// Shows the panel again with the new grid setting, but only if a marker has been
			// chosen.
			if (selectedTimestamp != -1) mediaPanel.show(selectedTimestamp, true);
			return true;
		case R.id.map_panel_choice_text:
			if (item.isChecked()) item.setChecked(false);
			else item.setChecked(true);
			mediaPanel.setTextVisible(item.isChecked());
			return true;
		case R.id.map_share:
			try {
				// The snapshot arrives later through onSnapshotReady.
				map.snapshot(this);
			} catch (Exception e) {
				ToastHelper.showToast(getApplicationContext(), getString(R.string.Share_toast));
			}
			return true;
		case R.id.map_previous:
			// At index 0 this gives -1, which is reset to 0, and no message is sent.
			selectedIndex--;
			if (selectedIndex < 0) {
				selectedIndex = 0;
				return false;
			}
			handler.sendMessage(handler.obtainMessage(4));
			return false;
		case R.id.map_next:
			// With three markers and index 2, this gives 3, which is clamped back to 2, and no
			// message is sent.
			if (!firstFocus) selectedIndex++;
			if (selectedIndex > markers.size() - 1) {
				selectedIndex = markers.size() - 1;
				return false;
			}
			handler.sendMessage(handler.obtainMessage(4));
			return false;
		case android.R.id.home:
			// After finishing, control falls through to the default case and returns false.
			finish();
		default:
			return false;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// show the correct ticks in the menu...
		menu.clear();
		getMenuInflater().inflate(R.menu.options_map_where, menu);
		menu.findItem(R.id.map_panel_choice_icon).setChecked(mediaPanel.gridVisible);
		menu.findItem(R.id.map_panel_choice_text).setChecked(mediaPanel.textVisible);
		switch (map.getMapType()) {
		case GoogleMap.MAP_TYPE_NORMAL:
			menu.findItem(R.id.map_view_choice).setChecked(true);
			break;
		case GoogleMap.MAP_TYPE_SATELLITE:
			menu.findItem(R.id.satellite_view_choice).setChecked(true);
			break;
		case GoogleMap.MAP_TYPE_TERRAIN:
			menu.findItem(R.id.terrain_view_choice).setChecked(true);
			break;
		}
		return true;
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// handle back button...
		int action = event.getAction();
		int keyCode = event.getKeyCode();
		// The back key is consumed on both press and release, and the screen finishes only on
		// release, so the default back handling never runs.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (action == KeyEvent.ACTION_UP) finish();
		} else return super.dispatchKeyEvent(event);
		return true;
	}
}
