/*
 * Runs a search over stored readings or annotations in a background task and shows the number of
 * days on which the condition held. onCreate reads the time window, symbol, compare value and
 * condition code from the launching intent, opens the database and starts LoadDataTask. The task
 * clears and fills the shared day flags; onPostExecute then counts them into the text view, or
 * closes the activity when the search returned -1. For the GI symbol the exact-match codes become
 * a 500 m radius test around a given point.
 */
package com.obvovik.visualizations;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bradatia.database.AirsDatabaseHelper;
import com.obvovik.R;
import com.obvovik.OBVOVIK;
import com.obvovik.helpers.ToastHelper;
import com.obvovik.helpers.UnitConverter;

import java.util.Calendar;
import java.util.Locale;

/**
 * Counts on how many days a stored value meets a condition. Matching days are flagged in the
 * shared OBVOVIK.searchResultDays array, indexed by day of month minus one.
 */
public class WhenViewActivity extends Activity {

	private AirsDatabaseHelper dbHelper;
	private SQLiteDatabase database;
	private SharedPreferences preferences;
	/**
	 * Set in onCreate for the GI symbol; codes 10 and 11 then test distance from longitude and
	 * latitude instead of comparing text.
	 */
	private boolean locationMode = false;
	private boolean showHelp = true;
	
	private double longitude;
	private double latitude;
	
	private String query;

	private TextView valueView;
	private ProgressBar progressView;

	private LoadDataTask loadTask;

	private Cursor cursor = null;
	private int rowCount;

	private String title;
	private String symbol;
	private String compareValue;
	/**
	 * Comparison code from the intent: 0 to 5 compare numbers and 10 to 13 compare text; any other
	 * code flags no day.
	 */
	private int condition;
	
	/**
	 * Window start from the intent; endTime adds the window length to it, and the value query
	 * excludes both bounds.
	 */
	private long timestamp;
	private long endTime;

	private Locale locale;
	
	private Bundle extras;

	/**
	 * Parses a stored "longitude:latitude" string and tests whether that point lies under 500
	 * metres from the target. Location.distanceBetween takes latitude first, hence the swapped
	 * order, and writes the distance in metres into the first array slot.
	 */
	private boolean isWithinRadius(String coordinates) {
		
		float distanceResult[] = new float[1];
		
		String[] coordArr = coordinates.split(":");
		
		double coordLongitude = Double.parseDouble(coordArr[0]);
		double coordLatitude = Double.parseDouble(coordArr[1]);

		Location.distanceBetween(
				coordLatitude,
				coordLongitude, 
				latitude,
				longitude,
				distanceResult);
		return (distanceResult[0] < 500);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Releasing the back key finishes the activity; the event still goes on to the default
		// handling.
		if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_BACK)
			finish();
		return super.dispatchKeyEvent(event);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Intent intent = getIntent();

		super.onCreate(savedInstanceState);

		extras = intent.getExtras();

		// Every search parameter comes from the extras; a missing help flag reads as false.
		timestamp = extras.getLong("com.obvovik.Timestamp");
		endTime = timestamp + extras.getLong("com.obvovik.Timewindow");
		symbol = extras.getString("com.obvovik.Symbol");
		title = extras.getString("com.obvovik.Title");
		compareValue = extras.getString("com.obvovik.Value");
		condition = extras.getInt("com.obvovik.Condition");
		showHelp = extras.getBoolean("com.obvovik.help");

		// Get access to database
		dbHelper = AirsDatabaseHelper.getInstance(getApplicationContext());
		database = dbHelper.getWritableDatabase();

		locale = Locale.getDefault();

		// Set theme, depending on preferences
		preferences = getSharedPreferences("com.obvovik_preferences", Context.MODE_MULTI_PROCESS);
		// The theme is set before setContentView so the layout is inflated with it.
		setTheme(preferences.getBoolean("Obvovik:Theme", false) ? R.style.DarkDialogTheme : R.style.LightDialogTheme);

        // Only the part of the symbol before any colon picks the unit conversion; the comparisons
        // later check UnitConverter.hasConversion to decide whether to convert stored values.
        UnitConverter.applyUnitConversion(this, symbol.split(":")[0]);

        // set chart-specific coordinates
		if (symbol.compareTo("GI") == 0)
		{
			String locString[] = compareValue.split(":");
			longitude = Double.parseDouble(locString[0]);
			latitude = Double.parseDouble(locString[1]);

			locationMode = true;
		}
		setContentView(R.layout.textview);

		valueView = (TextView)findViewById(R.id.textview_value);
		progressView = (ProgressBar)findViewById(R.id.textview_progress);

		setTitle(title);

		loadTask = new LoadDataTask();
		loadTask.execute();
	}

	/**
	 * Clean up.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();

		// The load is cancelled before the cursor and database close under it; a cancelled task's
		// failure on them is dropped. The cursor stays null until a query has run.
		loadTask.cancel(true);
		if (cursor != null)
			cursor.close();
		database.close();
		dbHelper.close();
	}

	/**
	 * Suspend.
	 */
	@Override
	public synchronized void onPause() {
		super.onPause();
	}

	/**
	 * Start.
	 */
	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Stop.
	 */
	@Override
	public void onStop() {
		super.onStop();
	}

	private class LoadDataTask extends AsyncTask<String, Long, Long> {

		/**
		 * Called before loading.
		 */
		@Override
		protected void onPreExecute() {
			progressView.setVisibility(View.VISIBLE);
		}

		/**
		 * Load the data.
		 */
		@Override
		protected Long doInBackground(String...args) {

			Calendar calendar =  Calendar.getInstance();

			boolean lookForAnnotations = false;

			int yearIndex = -1;
			int monthIndex = -1;
			int dayIndex = -1;
			int timestampIndex = -1;
			int valIndex;

			// The UN symbol searches annotations by calendar date instead of readings by
			// timestamp. The static day flags are cleared before each search, so no result of an
			// earlier run is counted again.
			if (symbol.compareTo("UN") == 0)
				lookForAnnotations = true;

			// prepare searchResultArray
			for (int j = 0; j < OBVOVIK.searchResultDays.length; j++)
				OBVOVIK.searchResultDays[j] = false;

			// prepare threshold value (for floating point comparisons)
			float thresholdFloatValue = 0;
			// Codes below 10 compare numbers, so the compare value must parse as a float. Codes 10
			// and up compare text and leave it unparsed.
			// A compare value that is no number matches nothing, and -1 closes the view.
			if (condition < 10)
				try {
					thresholdFloatValue = Float.parseFloat(compareValue);
				} catch (NumberFormatException e) {
					return -1L;
				}
			
			// Only one query runs while a cursor is held, and that cursor stays open until
			// onDestroy closes it.
			if (cursor == null) {

				String[] symbols = symbol.split(":");
				String[] queryArgs = null;

				if (lookForAnnotations) {

					// create calendar and set it to the requested timestamp
					Calendar queryCalendar = Calendar.getInstance();
					queryCalendar.setTimeInMillis(timestamp);

					int year = queryCalendar.get(Calendar.YEAR);

					int month = queryCalendar.get(Calendar.MONTH) + 1; // +1 needed because Calendar months start at 0 
					// Annotations are chosen by the year and month of the window start, so the
					// whole month is searched whatever the window length.
					query = new String("SELECT Year, Month, Day, Annotation from 'airs_annotations' WHERE Year = " + String.valueOf(year) + " AND Month = " + String.valueOf(month) + " ORDER BY _ROWID_ DESC");					

				} else {

					// check if we have multiple symbols
					// if yes, build a more complex query	
					if (symbols.length == 1) {
						// Timestamps are written into the SQL text as numbers; the symbol goes in
						// as a bound argument.
						query = new String("SELECT Timestamp, Value from 'airs_values' WHERE Timestamp > " + String.valueOf(timestamp) + " AND Timestamp < " + String.valueOf(endTime) + " AND Symbol=?");
						queryArgs = new String[] { symbol };
					} else {
						// With a colon in the symbol, rows for either of the first two parts
						// match; any further parts are ignored.
						query = new String("SELECT Timestamp, Value from 'airs_values' WHERE Timestamp > " + String.valueOf(timestamp) + " AND Timestamp < " + String.valueOf(endTime) + " AND (Symbol=? OR Symbol=?)");
						queryArgs = new String[] { symbols[0], symbols[1] };
					}
				}

				cursor = database.rawQuery(query, queryArgs);
			}

			if (cursor == null) {
				finish();
			}

			if (lookForAnnotations) {

				// try to extract all items
				yearIndex = cursor.getColumnIndex("Year");
				monthIndex = cursor.getColumnIndex("Month");
				dayIndex = cursor.getColumnIndex("Day");
				valIndex = cursor.getColumnIndex("Annotation");

				if ((valIndex == -1) || (yearIndex == -1) || (monthIndex == -1) || (dayIndex == -1))
					finish();

			} else {

				timestampIndex = cursor.getColumnIndex("Timestamp");
				valIndex = cursor.getColumnIndex("Value");

				if ((timestampIndex == -1) || (valIndex == -1))
					finish();
			}

			rowCount = cursor.getCount();

			// If there is data, fill Result arrays
			if (rowCount != 0)
			{
				cursor.moveToFirst(); 
				for (int index=0;index<rowCount;index++) {
		
					long resultTimestamp;

					if (lookForAnnotations) {
						// An annotation's date becomes a timestamp for the flag index. Calendar
						// months start at 0, hence the minus one; the time of day is kept from the
						// calendar, which does not change the day.
						calendar.set(Calendar.YEAR, cursor.getInt(yearIndex));
						calendar.set(Calendar.MONTH, cursor.getInt(monthIndex) - 1);
						calendar.set(Calendar.DAY_OF_MONTH, cursor.getInt(dayIndex));

						resultTimestamp = calendar.getTimeInMillis();
						
					} else {
						// read result timestamp
						resultTimestamp = cursor.getLong(timestampIndex);
					}
					
					// Each matching row flags its day of month minus one, so a row on the 15th
					// sets index 14. Only the day is kept, so the 3rd of two different months sets
					// the same flag, and a day with many matching rows still counts once.
					switch (condition)
					{
					case 0: // equal
						// With a unit conversion the stored value is converted before comparing;
						// equality is an exact float test, so 20.0 and 20.001 differ.
						if (UnitConverter.hasConversion ? UnitConverter.convert(cursor.getFloat(valIndex)) == thresholdFloatValue : cursor.getFloat(valIndex)  == thresholdFloatValue) {
							calendar.setTimeInMillis(resultTimestamp);
							OBVOVIK.searchResultDays[calendar.get(calendar.DAY_OF_MONTH) - 1] = true;
						}
						break;
					case 1: // not equal
						if (UnitConverter.hasConversion ? UnitConverter.convert(cursor.getFloat(valIndex)) != thresholdFloatValue : cursor.getFloat(valIndex)  != thresholdFloatValue) {
							calendar.setTimeInMillis(resultTimestamp);
							OBVOVIK.searchResultDays[calendar.get(calendar.DAY_OF_MONTH) - 1] = true;
						}
						break;
					case 2: // less than
						if (UnitConverter.hasConversion ? UnitConverter.convert(cursor.getFloat(valIndex)) < thresholdFloatValue : cursor.getFloat(valIndex)  < thresholdFloatValue) {
							calendar.setTimeInMillis(resultTimestamp);
							OBVOVIK.searchResultDays[calendar.get(calendar.DAY_OF_MONTH) - 1] = true;
						}
						break;
					case 3: // greater than
						if (UnitConverter.hasConversion ? UnitConverter.convert(cursor.getFloat(valIndex)) > thresholdFloatValue : cursor.getFloat(valIndex)  > thresholdFloatValue) {
							calendar.setTimeInMillis(resultTimestamp);
							OBVOVIK.searchResultDays[calendar.get(calendar.DAY_OF_MONTH) - 1] = true;
						}
						break;
					case 4: // less or equal
						if (UnitConverter.hasConversion ? UnitConverter.convert(cursor.getFloat(valIndex)) <= thresholdFloatValue : cursor.getFloat(valIndex)  <= thresholdFloatValue) {
							calendar.setTimeInMillis(resultTimestamp);
							OBVOVIK.searchResultDays[calendar.get(calendar.DAY_OF_MONTH) - 1] = true;
						}
						break;
					case 5: // greater or equal
						if (UnitConverter.hasConversion ? UnitConverter.convert(cursor.getFloat(valIndex)) >= thresholdFloatValue : cursor.getFloat(valIndex)  >= thresholdFloatValue) {
							calendar.setTimeInMillis(resultTimestamp);
							OBVOVIK.searchResultDays[calendar.get(calendar.DAY_OF_MONTH) - 1] = true;
						}
						break;
					// In location mode the stored value is a coordinate pair checked against the
					// 500 m radius. Otherwise the stored text is lower-cased with the default
					// locale and compared with compareValue as it arrived.
					case 10: // exact match (or within radius for locations)
						if (locationMode)
						{
							if (isWithinRadius(cursor.getString(valIndex))) {
								calendar.setTimeInMillis(resultTimestamp);
								OBVOVIK.searchResultDays[calendar.get(calendar.DAY_OF_MONTH) - 1] = true;
							}
						}
						else
						if (cursor.getString(valIndex).toLowerCase(locale).compareTo(compareValue) == 0) {
							calendar.setTimeInMillis(resultTimestamp);
							OBVOVIK.searchResultDays[calendar.get(calendar.DAY_OF_MONTH) - 1] = true;
						}
						break;
					case 11: // no exact match (or outside radius for locations)

						if (locationMode)
						{
							if (!isWithinRadius(cursor.getString(valIndex))) {
								calendar.setTimeInMillis(resultTimestamp);
								OBVOVIK.searchResultDays[calendar.get(calendar.DAY_OF_MONTH) - 1] = true;
							}
						}
						else
						if (cursor.getString(valIndex).toLowerCase(locale).compareTo(compareValue) != 0) {
							calendar.setTimeInMillis(resultTimestamp);
							OBVOVIK.searchResultDays[calendar.get(calendar.DAY_OF_MONTH) - 1] = true;
						}
						break;
					case 12: // contains
						// Contains tests always compare text, even in location mode, and only the
						// stored value is lower-cased.
						if (cursor.getString(valIndex).toLowerCase(locale).contains(compareValue)) {
							calendar.setTimeInMillis(resultTimestamp);
							OBVOVIK.searchResultDays[calendar.get(calendar.DAY_OF_MONTH) - 1] = true;
						}
						break;
					case 13: // does not contain
						if (!cursor.getString(valIndex).toLowerCase(locale).contains(compareValue)) {
							calendar.setTimeInMillis(resultTimestamp);
							OBVOVIK.searchResultDays[calendar.get(calendar.DAY_OF_MONTH) - 1] = true;
						}
						break;
					// Codes 6 to 9 and any unlisted code flag no row.
					default:
						break;
					}

					// Advancing at the end of each pass keeps the cursor in step with index.
					cursor.moveToNext();
				}
			}
			// Past the compare value's parsing this returns 0, so onPostExecute takes the display
			// branch.
			return 0L;
		}

		/**
		 * Called once results are ready.
		 */
		@Override
		protected void onPostExecute(Long result) {

			if (result == 0)
			{
				progressView.setVisibility(View.INVISIBLE);
				
				// now process the Result array
				int resultCount = 0;

				// Counts set flags, so the figure is the number of distinct days flagged, at most
				// the array's length.
				for (int j = 0; j < OBVOVIK.searchResultDays.length; j++) {
					if (OBVOVIK.searchResultDays[j])
						resultCount++;
				}
				valueView.setText(getString(R.string.On) + " " + String.valueOf(resultCount) + " " + getString(R.string.Days));
				// The explanation toast appears only when the intent asked for help.
				if (showHelp)
					ToastHelper.showToastRes(getApplicationContext(), R.string.When_explanation);
			}
			else
			{
				// Any other result ends the activity without showing a count.
				finish();
			}
		}
	}
}
