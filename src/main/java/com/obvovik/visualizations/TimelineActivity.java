/*
 * Loads the main symbol's values, and a second symbol's once one is picked, on a background
 * LoadTask into arrays ordered by time. onPostExecute then works out the ranges and the mean and
 * sends message 3 to TimelineHandler. Values are parsed per symbol: the third field for GI, a
 * barometric altitude computed from PU rows for PU2, otherwise the first field, then converted
 * through UnitConverter. A tap cancels the pending message 4 and, when Symbols were given, lists
 * the Descriptions to pick from. An empty main series closes the activity.
 */
package com.obvovik.visualizations;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.Time;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bradatia.database.AirsDatabaseHelper;
import com.obvovik.R;
import com.obvovik.helpers.ToastHelper;
import com.obvovik.helpers.UnitConverter;

import java.util.Random;

/**
 * Graph of one sensor's values in a time window on a TimelineView. A tap on the graph offers the
 * other timeline sensors of the window (extras Symbols and Descriptions); the one picked is drawn
 * as the second series.
 */
public class TimelineActivity extends Activity implements View.OnClickListener {

	// Window asked for, and the drawn range of the main and the second series
	private long windowStart, windowEnd;
	/**
	 * startTime and endTime span the main series' first and last values; rangeStart and rangeEnd
	 * mark the part of the second series inside that span.
	 */
	long startTime, endTime, windowSize, rangeStart, rangeEnd;
	/**
	 * trendValue is the main series' mean; selectedMin and selectedMax hold the second series'
	 * value range.
	 */
	float minValue, maxValue, selectedMin, selectedMax, trendValue;

	/**
	 * The arrays can be longer than their counts, because unreadable rows are skipped; only the
	 * first lastIndex or selectedCount entries hold values.
	 */
	long[] timestamps, selectedTimestamps;
	float[] values, selectedValues;
	int firstIndex, lastIndex, selectedCount;

	String symbol, selectedOption;
	String[] options, descriptions;
	/**
	 * showSelected is true only when the second series has at least one value.
	 */
	boolean showSelected, showGrid, showTrend, overDays;

	final Random random = new Random();
	TimelineView timelineView;
	ProgressBar progressBar;
	private TextView infoView;

	private AirsDatabaseHelper dbHelper;
	private SQLiteDatabase database;
	Cursor cursor = null;
	/**
	 * Kept so onDestroy can cancel it.
	 */
	LoadTask loadTask;

	public final Handler handler = new TimelineHandler(this);

	/**
	 * True once the main series holds at least one value.
	 */
	boolean hasData() {
		return timestamps != null && lastIndex > firstIndex;
	}

	/**
	 * Loads the values of the symbol given, and of selectedOption if one is picked, in the window.
	 */
	class LoadTask extends AsyncTask<String, Long, Long> {

		@Override
		protected void onPreExecute() {
			progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected Long doInBackground(String... params) {
			// The conversion for this symbol is applied before its rows are read and converted.
			UnitConverter.applyUnitConversion(TimelineActivity.this, params[0]);
			// Stored in the field so onDestroy closes it.
			cursor = query(params[0]);
			int count = cursor.getCount();
			// Sized by the row count; readValues may fill fewer entries.
			long[] mainTimestamps = new long[count];
			float[] mainValues = new float[count];
			int mainCount = readValues(cursor, params[0], mainTimestamps, mainValues);

			long[] otherTimestamps = null;
			float[] otherValues = null;
			int otherCount = 0;
			if (selectedOption != null) {
				UnitConverter.applyUnitConversion(TimelineActivity.this, selectedOption);
				Cursor other = query(selectedOption);
				otherTimestamps = new long[other.getCount()];
				otherValues = new float[other.getCount()];
				otherCount = readValues(other, selectedOption, otherTimestamps, otherValues);
				other.close();
				// The label shown stays the main sensor's
				UnitConverter.applyUnitConversion(TimelineActivity.this, params[0]);
			}

			// All series fields are replaced together, after both queries are done.
			timestamps = mainTimestamps;
			values = mainValues;
			firstIndex = 0;
			lastIndex = mainCount;
			selectedTimestamps = otherTimestamps;
			selectedValues = otherValues;
			selectedCount = otherCount;
			showSelected = otherCount > 0;
			// -1 when no main row held a number; onPostExecute then finishes the activity.
			return mainCount == 0 ? -1L : 0L;
		}

		@Override
		protected void onPostExecute(Long result) {
			if (result != 0) {
				finish();
				return;
			}
			startTime = timestamps[firstIndex];
			// A single value gives endTime equal to startTime; moving it 1 ms on keeps windowSize
			// above 0.
			endTime = timestamps[lastIndex - 1];
			if (endTime == startTime)
				endTime = startTime + 1;
			windowSize = endTime - startTime;

			float sum = 0;
			minValue = Float.MAX_VALUE;
			maxValue = -Float.MAX_VALUE;
			for (int i = firstIndex; i < lastIndex; i++) {
				minValue = Math.min(minValue, values[i]);
				maxValue = Math.max(maxValue, values[i]);
				sum += values[i];
			}
			// Mean of the drawn values, e.g. 2, 4 and 9 give 5.
			trendValue = sum / (lastIndex - firstIndex);

			if (showSelected) {
				selectedMin = Float.MAX_VALUE;
				selectedMax = -Float.MAX_VALUE;
				// rangeStart becomes the first second-series time at or after startTime; it stays
				// -1 if every one is earlier.
				rangeStart = -1;
				for (int i = 0; i < selectedCount; i++) {
					selectedMin = Math.min(selectedMin, selectedValues[i]);
					selectedMax = Math.max(selectedMax, selectedValues[i]);
					if (rangeStart == -1 && selectedTimestamps[i] >= startTime)
						rangeStart = selectedTimestamps[i];
				}
				// Example: second-series times 10, 20, 30 with a main span of 15 to 25 give
				// rangeStart 20 and rangeEnd 25; if rangeEnd is not after rangeStart, it becomes
				// rangeStart + 1.
				rangeEnd = Math.min(selectedTimestamps[selectedCount - 1], endTime);
				if (rangeEnd <= rangeStart)
					rangeEnd = rangeStart + 1;
				// A flat second series is widened by 1 on each side, as the main one is below.
				if (selectedMax == selectedMin) {
					selectedMin -= 1;
					selectedMax += 1;
				}
			}

			// The text shows the real minimum and maximum, before the flat-series widening below.
			infoView.setText(formatTime(startTime) + " - " + formatTime(endTime) + "   "
					+ String.valueOf(minValue) + " .. " + String.valueOf(maxValue) + " " + UnitConverter.unitLabel);
			// A flat series is drawn in the middle of the view
			if (maxValue == minValue) {
				minValue -= 1;
				maxValue += 1;
			}
			// Message 3 has TimelineHandler draw from the fields set above.
			handler.sendMessage(handler.obtainMessage(3));
		}
	}

	private Cursor query(String symbol) {
		// The atmospheric altitude is computed from the air pressure rows
		String stored = symbol.compareTo("PU2") == 0 ? "PU" : symbol;
		// The window is inclusive at both ends; rows come in time order, which the range scan in
		// onPostExecute relies on.
		return database.rawQuery("SELECT Timestamp, Value from 'airs_values' WHERE Timestamp >= ? AND Timestamp <= ?"
				+ " AND Symbol = ? ORDER BY Timestamp ASC",
				new String[] { String.valueOf(windowStart), String.valueOf(windowEnd), stored });
	}

	/** Fills the arrays with the rows' numbers; rows that hold no number are left out. */
	private static int readValues(Cursor rows, String symbol, long[] times, float[] numbers) {
		int n = 0;
		int timestampColumn = rows.getColumnIndex("Timestamp");
		int valueColumn = rows.getColumnIndex("Value");
		while (rows.moveToNext()) {
			try {
				// A row whose value is missing, lacks the needed field or is not a number throws
				// and is skipped without advancing n.
				String[] parts = rows.getString(valueColumn).split(":");
				float value;
				// For PU2 the altitude is 44330 × (1 − (p / 1013.25)^(1/5.255)): 1013.25 hPa gives
				// 0 m, and 900 hPa gives about 989 m.
				if (symbol.compareTo("GI") == 0) // longitude:latitude:altitude
					value = Float.parseFloat(parts[2].trim());
				else if (symbol.compareTo("PU2") == 0) // barometric altitude from hPa
					value = (float) (44330.0 * (1.0 - Math.pow(Float.parseFloat(parts[0].trim()) / 1013.25, 1.0 / 5.255)));
				else
					value = Float.parseFloat(parts[0].trim());
				// Conversion is applied after parsing, to the third field, the altitude or the
				// first field alike.
				numbers[n] = UnitConverter.hasConversion ? UnitConverter.convert(value) : value;
				times[n] = rows.getLong(timestampColumn);
				n++;
			} catch (Exception e) {
			}
		}
		return n;
	}

	private String formatTime(long timestamp) {
		Time time = new Time();
		time.set(timestamp);
		return time.format(getString(overDays ? R.string.TimeFormat3 : R.string.TimeFormat2));
	}

	@Override
	public void onClick(View view) {
		// Any tap removes the pending message 4 that onCreate queued.
		handler.removeMessages(4);
		// Compare with another sensor of the window
		if (options != null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.views_compare)
					.setItems(descriptions, new TimelineItemSelectListener(this))
					.setNegativeButton(R.string.Cancel, new TimelineCancelListener(this));
			builder.create().show();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		windowStart = extras.getLong("com.obvovik.Timestamp");
		windowEnd = windowStart + extras.getLong("com.obvovik.Timewindow");
		symbol = extras.getString("com.obvovik.Symbol");
		options = extras.getStringArray("Symbols");
		descriptions = extras.getStringArray("Descriptions");
		overDays = extras.getBoolean("com.obvovik.overDays");
		showTrend = extras.getBoolean("com.obvovik.average");

		SharedPreferences prefs = getSharedPreferences("com.obvovik_preferences", Context.MODE_MULTI_PROCESS);
		setTheme(prefs.getBoolean("Obvovik:Theme", false) ? R.style.DarkTheme : R.style.LightTheme);
		// The grid is shown unless this preference turns it off.
		showGrid = prefs.getBoolean("Obvovik::Timeline_showGrid", true);

		dbHelper = AirsDatabaseHelper.getInstance(getApplicationContext());
		database = dbHelper.getWritableDatabase();

		setContentView(R.layout.timeline);
		setTitle(extras.getString("com.obvovik.Title"));
		timelineView = (TimelineView) findViewById(R.id.timeline_view);
		timelineView.setMainColor(prefs.getInt("OBVOVIK:timeline_primarysensor_color", Color.GREEN));
		timelineView.setSecondaryColor(prefs.getInt("OBVOVIK:timeline_secondarysensor_color", -1996554240));
		timelineView.setOnClickListener(this);
		progressBar = (ProgressBar) findViewById(R.id.timeline_progress);
		infoView = (TextView) findViewById(R.id.timeline_info);

		loadTask = new LoadTask();
		// The load starts at once; message 4 is due after ToastHelper.displayDuration unless a tap
		// or onDestroy removes it.
		loadTask.execute(symbol);
		handler.sendMessageDelayed(handler.obtainMessage(4), ToastHelper.displayDuration);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		handler.removeMessages(4);
		// A cancelled AsyncTask gets no onPostExecute call, so no draw message is sent after
		// destruction.
		if (loadTask != null)
			loadTask.cancel(true);
		if (cursor != null)
			cursor.close();
		database.close();
		dbHelper.close();
	}
}
