/*
 * Collects the window's camera photos on a background LoadTask and shows them one at a time,
 * decoding only the photo at index. The first run of LoadTask fills four parallel lists that share
 * one index. Every run clamps index, decodes that file scaled to the view, and looks up the last
 * 'GI' fix at or before the photo for the street view button. It then sends message 5 to
 * GalleryHandler, and onPostExecute puts the photo's time and position in the action bar. Previous
 * and next change index and start a new LoadTask; zoom only scales the ImageView.
 */
package com.obvovik.visualizations;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.Time;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.bradatia.database.AirsDatabaseHelper;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.obvovik.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Shows the camera photos recorded as 'MW' values in a time window one at a time, with previous,
 * next, zoom, delete and street view of the place the photo was taken. With com.obvovik.fullDay
 * the whole day of the given timestamp is loaded and the photo at that timestamp shown first.
 */
public class MediaGalleryActivity extends Activity implements View.OnClickListener {

	/**
	 * Query bounds, exclusive at both ends; with fullDay they become local midnight and midnight
	 * plus 24 hours.
	 */
	long startTime, endTime;
	/**
	 * Timestamp of the photo to show first in full-day mode; -1 when that mode is off or the photo
	 * has been found.
	 */
	private long targetTime = -1;
	/**
	 * Parallel lists with one entry per photo whose file was found; entry i of each list belongs
	 * to the same row.
	 */
	List<Long> timestamps = new ArrayList<Long>();
	List<String> timeLabels = new ArrayList<String>();
	List<String> filePaths = new ArrayList<String>();
	List<String> values = new ArrayList<String>();
	/**
	 * Position of the shown photo in the parallel lists; LoadTask clamps it to the last entry.
	 */
	int index = 0;
	/**
	 * While true, LoadTask runs the query and fills the lists; it sets this false once they are
	 * filled.
	 */
	boolean firstLoad = true;

	private AirsDatabaseHelper dbHelper;
	SQLiteDatabase database;
	Cursor cursor = null;

	ActionBar actionBar;
	ImageView imageView;
	Bitmap image;
	/**
	 * Scale applied to the ImageView on both axes; the zoom buttons keep it between 1 and 8.
	 */
	float zoomScale = 1f;
	View streetViewButton;
	private View controls;
	private ProgressBar progressBar;
	/**
	 * The street view button shows only when the controls are visible, noMap is false and
	 * mapVisible is true.
	 */
	boolean controlsVisible = true, noMap, mapVisible;
	private double latitude, longitude;

	public final Handler handler = new GalleryHandler(this);

	/**
	 * Loads the window's photos when firstLoad is set, then decodes the photo at the index given
	 * and hands it to the handler (message 5).
	 */
	class LoadTask extends AsyncTask<Long, Long, Long> {

		@Override
		protected void onPreExecute() {
			progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected Long doInBackground(Long... params) {
			// The wanted index arrives as the first parameter; it may be past the end and is
			// clamped below.
			int shown = params[0].intValue();
			if (firstLoad) {
				// The cursor is kept in the field and closed in onDestroy; moveToPosition(-1)
				// rewinds it so a kept cursor is read from its first row.
				if (cursor == null)
					cursor = database.rawQuery("SELECT Timestamp, Value from 'airs_values' WHERE Timestamp > ? AND Timestamp < ?"
							+ " AND Symbol = 'MW' ORDER BY Timestamp ASC",
							new String[] { String.valueOf(startTime), String.valueOf(endTime) });
				int timestampColumn = cursor.getColumnIndex("Timestamp");
				int valueColumn = cursor.getColumnIndex("Value");
				Time time = new Time();
				cursor.moveToPosition(-1);
				while (cursor.moveToNext()) {
					// Values are "camera:file"; other media and missing files are left out
					String value = cursor.getString(valueColumn);
					File file = CameraFigureLoader.findCameraFigure(value);
					if (file == null)
						continue;
					long timestamp = cursor.getLong(timestampColumn);
					// The first photo from the given timestamp on is shown first
					if (targetTime != -1 && timestamp >= targetTime) {
						// shown becomes the current list size, which is the position this photo is
						// about to take; clearing targetTime lets only the first matching photo
						// count. Example: photos at 9:00, 10:15 and 11:30 with targetTime 10:00
						// give shown 1.
						shown = timestamps.size();
						targetTime = -1;
					}
					time.set(timestamp);
					timestamps.add(timestamp);
					timeLabels.add(time.format(getString(R.string.TimeFormat)));
					filePaths.add(file.toString());
					values.add(value);
				}
				firstLoad = false;
				// Also cleared when no photo reached targetTime, so later loads never jump.
				targetTime = -1;
			}
			// With no photo at all the task returns -1, and onPostExecute finishes the activity.
			if (timestamps.size() == 0)
				return -1L;
			if (shown >= timestamps.size())
				shown = timestamps.size() - 1;
			index = shown;

			// Before layout the view has zero size, so the display size is used as the decode
			// target instead.
			int width = imageView.getWidth() > 0 ? imageView.getWidth() : getResources().getDisplayMetrics().widthPixels;
			int height = imageView.getHeight() > 0 ? imageView.getHeight() : getResources().getDisplayMetrics().heightPixels;
			image = CameraFigureLoader.decodeScaledBitmap(filePaths.get(index), width, height);

			// The place of the photo is the last location fix before it
			mapVisible = false;
			Cursor location = database.rawQuery("SELECT Value from 'airs_values' WHERE Symbol = 'GI' AND Timestamp <= ?"
					+ " ORDER BY Timestamp DESC LIMIT 1", new String[] { String.valueOf(timestamps.get(index)) });
			// A value that does not yield two numbers is ignored and mapVisible stays false;
			// longitude is parsed first, so a bad latitude can still leave longitude changed.
			if (location.moveToFirst()) {
				try {
					String[] parts = location.getString(0).split(":"); // longitude:latitude
					longitude = Double.parseDouble(parts[0].trim());
					latitude = Double.parseDouble(parts[1].trim());
					mapVisible = true;
				} catch (Exception e) {
				}
			}
			location.close();

			// doInBackground runs off the main thread, so the view change is left to the handler,
			// which was created on the main thread.
			handler.sendMessage(handler.obtainMessage(5));
			return 0L;
		}

		@Override
		protected void onPostExecute(Long result) {
			// A non-zero result means there are no photos, and the gallery closes.
			if (result != 0) {
				finish();
				return;
			}
			progressBar.setVisibility(View.INVISIBLE);
			actionBar.setTitle(timeLabels.get(index));
			// The subtitle counts from 1, e.g. index 2 of 7 photos shows (3/7).
			actionBar.setSubtitle("(" + String.valueOf(index + 1) + "/" + String.valueOf(timestamps.size()) + ")");
		}
	}

	void applyZoom() {
		imageView.setScaleX(zoomScale);
		imageView.setScaleY(zoomScale);
	}

	/**
	 * Each display goes through a new LoadTask, since an AsyncTask instance can run only once.
	 */
	void showPhoto() {
		new LoadTask().execute(new Long[] { Long.valueOf(index) });
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.gallery_image:
			// A tap on the photo toggles the controls and the street view button together, with
			// the button also subject to noMap and mapVisible.
			controlsVisible = !controlsVisible;
			controls.setVisibility(controlsVisible ? View.VISIBLE : View.INVISIBLE);
			streetViewButton.setVisibility(controlsVisible && !noMap && mapVisible ? View.VISIBLE : View.INVISIBLE);
			break;
		case R.id.gallery_previous:
			// The bounds are checked here so index stays inside the lists; LoadTask clamps it
			// again.
			if (index > 0) {
				index--;
				showPhoto();
			}
			break;
		case R.id.gallery_next:
			if (index < timestamps.size() - 1) {
				index++;
				showPhoto();
			}
			break;
		case R.id.gallery_zoomin:
			// Each step multiplies or divides by 1.25, capped at 8 and not below 1: from 1 the
			// steps go 1.25, 1.5625, 1.95 and so on, until 7.45 steps to 8.
			zoomScale = Math.min(zoomScale * 1.25f, 8f);
			applyZoom();
			break;
		case R.id.gallery_zoomout:
			zoomScale = Math.max(zoomScale / 1.25f, 1f);
			applyZoom();
			break;
		case R.id.gallery_delete:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.views_delete_media)
					.setPositiveButton(R.string.Delete, new GalleryDeleteListener(this))
					.setNegativeButton(R.string.Cancel, new GalleryCancelListener(this));
			builder.create().show();
			break;
		case R.id.gallery_streetview:
			Intent intent = new Intent(getApplicationContext(), StreetViewActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("com.obvovik.Latitude", latitude);
			intent.putExtra("com.obvovik.Longitude", longitude);
			intent.putExtra("com.obvovik.bearing", 0.0);
			startActivity(intent);
			break;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Decode again for the new size once the layout is done
		handler.sendMessageDelayed(handler.obtainMessage(6), 200);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		// Timestamp and Timewindow give the window start and its length in milliseconds.
		startTime = extras.getLong("com.obvovik.Timestamp");
		endTime = startTime + extras.getLong("com.obvovik.Timewindow");
		if (extras.getBoolean("com.obvovik.fullDay")) {
			// Full-day mode keeps the given timestamp as targetTime and widens the window to its
			// local calendar day; e.g. 14:30 yields that day's midnight up to the next midnight.
			targetTime = startTime;
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(startTime);
			calendar.set(Calendar.HOUR_OF_DAY, 0);
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MILLISECOND, 0);
			startTime = calendar.getTimeInMillis();
			endTime = startTime + 24 * 3600 * 1000L;
		}

		SharedPreferences prefs = getSharedPreferences("com.obvovik_preferences", Context.MODE_MULTI_PROCESS);
		// The theme is set before setContentView so the layout is inflated with it.
		setTheme(prefs.getBoolean("Obvovik:Theme", false) ? R.style.DarkTheme : R.style.LightTheme);
		setContentView(R.layout.mediagallery);

		dbHelper = AirsDatabaseHelper.getInstance(getApplicationContext());
		database = dbHelper.getWritableDatabase();
		CameraFigureLoader.loadDirectories(this);
		// Any status other than 0 (success) keeps street view hidden for the whole session.
		noMap = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) != 0;

		actionBar = getActionBar();
		actionBar.setTitle(R.string.Please_wait);
		imageView = (ImageView) findViewById(R.id.gallery_image);
		imageView.setOnClickListener(this);
		controls = findViewById(R.id.gallery_controls);
		streetViewButton = findViewById(R.id.gallery_streetview);
		streetViewButton.setOnClickListener(this);
		streetViewButton.setVisibility(View.INVISIBLE);
		progressBar = (ProgressBar) findViewById(R.id.gallery_progress);
		int[] buttons = { R.id.gallery_previous, R.id.gallery_next, R.id.gallery_zoomin, R.id.gallery_zoomout, R.id.gallery_delete };
		for (int i = 0; i < buttons.length; i++)
			findViewById(buttons[i]).setOnClickListener(this);

		// index is 0 here; in full-day mode LoadTask replaces it with the position of the target
		// photo.
		showPhoto();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The pending re-decode message is removed so it cannot run after the database is closed.
		handler.removeMessages(6);
		if (cursor != null)
			cursor.close();
		database.close();
		dbHelper.close();
	}
}
