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
import com.obvovik.helpers.ToastHelper;
import com.obvovik.helpers.UnitConverter;

import java.util.Calendar;
import java.util.Locale;

public class TextViewActivity extends Activity {
	private SharedPreferences prefs; // Application settings.
	private boolean showHelp = true; // Should explanatory help be shown.
	private Bundle extras; // Activity parameters.
	private int condition; // Search condition.
	private String value; // Search value.
	private long windowStart; // Start time of the search window.
	private long windowEnd; // End time of the search window.
	private String symbol; // Current visualization symbol.
	private String title; // Current visualization title.
	private TextView valueView; // Text view.
	private Cursor cursor = null; // Search result cursor.
	private QueryTask queryTask; // Asynchronous Task for querying the database. 
	private ProgressBar progressBar; // Progress bar displayed when the query is being executed.
	private int rowCount; // Number of rows in the search result.
	private String query;
	private SQLiteDatabase database;
	private AirsDatabaseHelper dbHelper;
	private long activeTime = 0;

	private Locale locale;

	private float sum = 0; // Variable for calculating sums of values.
	private long previousValue = Long.MAX_VALUE; // Previous value of the counter.
	private boolean noValue = false; // Does the query have search value/conditions.
	private int matchCount = 0; // Variable for counting rows that match search criteria
	private long firstTime; // Start time of the current active period.
	private long lastTime; // Time of last performed action.
	private boolean male; // User's gender. Used to calculate energy consumption.
	private int age; // User's age. Used to calculate energy consumption.
	private int weight; // User's weight. Used to calculate energy consumption.
	private float stepLength; // User's step length. Used to calculate walked distance.
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Back finishes the activity on key release, and the event still goes on to default
		// handling.
		if (event.getAction() == KeyEvent.ACTION_UP) {
			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_BACK:
				finish();
				break;
			}
		}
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
		
	    windowStart = extras.getLong("com.obvovik.Timestamp"); 
	    windowEnd = windowStart + extras.getLong("com.obvovik.Timewindow");
	    symbol = extras.getString("com.obvovik.Symbol");
	    title = extras.getString("com.obvovik.Title");
	    showHelp = extras.getBoolean("com.obvovik.help");
	    value = extras.getString("com.obvovik.Value");
	    condition = extras.getInt("com.obvovik.Condition");
	    
	    // Without a search value, the task sums values for the symbol instead of counting matches.
	    if (value == null)
	    	noValue = true;
	    
	    dbHelper = AirsDatabaseHelper.getInstance(getApplicationContext());
		database = dbHelper.getWritableDatabase();
		
		locale = Locale.getDefault();
		
		prefs = getSharedPreferences("com.obvovik_preferences", Context.MODE_MULTI_PROCESS);

		// The theme is set before setContentView so that the inflated layout uses it.
		setTheme(prefs.getBoolean("Obvovik:Theme", false) ? R.style.DarkDialogTheme : R.style.LightDialogTheme);
		
		// Sets up unit conversion for the symbol's first part; the query loop and onPostExecute
		// read UnitConverter's state.
		UnitConverter.applyUnitConversion(this, symbol.split(":")[0]);
		
		male = prefs.getBoolean("Obvovik:male", true);
		String age_str = prefs.getString("Obvovik:age", "43");
		// Integer.valueOf throws NumberFormatException if the stored text is not a whole number.
		age = Integer.valueOf(age_str);
		
		String weight_str = prefs.getString("Obvovik:weight", "86");
		weight = Integer.valueOf(weight_str);
		
		String sl = prefs.getString("Obvovik:steplength", "70");
		// The stored value is divided by 100, so the default "70" gives 0.7.
		stepLength = Float.valueOf(sl) / 100;
		
		setContentView(R.layout.textview);

		valueView = (TextView)findViewById(R.id.textview_value);
		progressBar = (ProgressBar)findViewById(R.id.textview_progress);

		setTitle(title);

		queryTask = new QueryTask();
		queryTask.execute();
	}
	
	@Override  
    public void onDestroy() {
		super.onDestroy();
		// The query is cancelled before the cursor and database close under it; a cancelled
		// task's failure on them is dropped.
		queryTask.cancel(true);
		if (cursor != null)
			cursor.close();
		database.close();
		dbHelper.close();
    }
	
	@Override  
    public synchronized void onPause() {
		super.onPause();		
    }

	@Override  
    public void onResume() {
		super.onResume();
    }


	@Override  
    public void onStop() {
		super.onStop();		
    }
	
	private class QueryTask extends AsyncTask<String, Long, Long> {
		@Override  
		protected Long doInBackground(String... args) {
			float[] results = new float[2];
			
			String[] coordinates = null;
			if( value != null)
				coordinates = value.split(":");
			boolean latlon = symbol.compareTo("GI") == 0 ? true : false;
			
			// Convert value to float only if it's needed
			float convertedValue = 0;
			// Conditions below 10 compare numbers; conditions 10 to 13 compare text or locations
			// and use value as given.
			if ((condition < 10) && !noValue) {
				try {
					convertedValue = Float.parseFloat(value);
				} catch (NumberFormatException e) {
					finish();
					return -1L;
				}
			}
			
			if (cursor == null) { // Create and execute the query.
				String[] symbols = symbol.split(":");
				String[] queryArgs = null;

				if (symbol.compareTo("UN") == 0) {
					Calendar cldr = Calendar.getInstance();
		    	    cldr.setTimeInMillis(windowStart);
		    	    int year = cldr.get(Calendar.YEAR);
		    	    // Calendar months start at 0, so one is added before comparing with the Month
		    	    // column.
		    	    int month = cldr.get(Calendar.MONTH) + 1;
		    	   		    	    
					query = new String("SELECT created, Annotation from 'airs_annotations' WHERE Year = " + String.valueOf(year) +
							" AND Month = " + String.valueOf(month) +
							" ORDER BY _ROWID_ DESC");
					
				} else {
					if (symbols.length == 1) {
						// Both window bounds are exclusive, and the symbol is bound as an
						// argument.
						query = new String("SELECT Timestamp, Value from 'airs_values'" +
								" WHERE Timestamp > " + String.valueOf(windowStart) + 
								" AND Timestamp < " + String.valueOf(windowEnd) +
								" AND Symbol=?");
						queryArgs = new String[] { symbol };
					} else { // Symbol consists of two parts, match either of them.
						// A symbol "A:B" matches rows of either A or B.
						query = new String("SELECT Timestamp, Value from 'airs_values'" +
								" WHERE Timestamp > " + String.valueOf(windowStart) +
								" AND Timestamp < " + String.valueOf(windowEnd) +
								" AND (Symbol=? OR Symbol=?)");
						queryArgs = new String[] { symbols[0], symbols[1] };
					}
				}
				
				cursor = database.rawQuery(query, queryArgs);
			}

			if (cursor == null)
				finish();
			
			int timeIndex;
			int valueIndex;

			if (symbol.compareTo("UN") == 0) {
				timeIndex = cursor.getColumnIndex("created");
				valueIndex = cursor.getColumnIndex("Annotation");
			} else {
				timeIndex = cursor.getColumnIndex("Timestamp");
				valueIndex = cursor.getColumnIndex("Value");				
			}

			if ((timeIndex == -1) || (valueIndex == -1)) {
				finish();
			}
			
			rowCount = cursor.getCount();
			
			// Without a search value, an empty result returns -1, which onPostExecute treats as
			// failure and finishes. With a search value, a count of 0 is shown.
			if (rowCount == 0) { // No values match the query.
				if (noValue) { // Nothing to sum up.
					return -1L;
				} else { // Match count stays 0.
					return 0L;
				}
			}
			
			cursor.moveToFirst();
			
			long time;
			long prevTime = 0;
			
			// Iterate through the search result.
			for (int i = 0; i < rowCount; i++) {
				time = cursor.getLong(timeIndex);
				
				if (i != 0) {
					// The last row only closes the final period; the gap check is skipped for it.
					if (i == rowCount - 1) { // This is the last row.
						lastTime = time;
					} else {
						// Rows more than five minutes apart end an active period, whose length is
						// added before a new one starts. With rows at 0, 1, 10 and 12 minutes, the
						// total is 1 + 2 = 3 minutes.
						if (time - prevTime > 5 * 60 * 1000) { // Gap between rows longer than 5 minutes.
							activeTime += prevTime - firstTime;
							firstTime = time;
						}
					}
				} else {
					// A single row is also the last one, so its active time is 0.
					firstTime = lastTime = time;
				}
					
				if (noValue) { // There is no search condition or value.
					if (symbol.compareTo("HP") == 0) {
						sum += cursor.getLong(valueIndex);
					}
					
					if (symbol.compareTo("Sc") == 0) {
						sum += cursor.getLong(valueIndex);
					}
					
					if (symbol.compareTo("PD") == 0) {
						long currentValue = cursor.getLong(valueIndex);
						
						// A falling counter counts as one step. The first row also counts as one,
						// because previousValue starts at Long.MAX_VALUE.
						if(previousValue > currentValue)
							sum += 1;
						else
							sum += currentValue - previousValue;
						
						previousValue = currentValue;
						
					}
					
				} else { // Count values that match the condition.
					switch(condition) {
					case 0:
						// Cell values go through the same unit conversion as the display before
						// comparing.
						if ((UnitConverter.hasConversion ? UnitConverter.convert(cursor.getFloat(valueIndex)) : cursor.getFloat(valueIndex)) == convertedValue)
							matchCount++;
						
						break;
					case 1:
						if ((UnitConverter.hasConversion ? UnitConverter.convert(cursor.getFloat(valueIndex)) : cursor.getFloat(valueIndex)) != convertedValue)
							matchCount++;
						
						break;
					case 2:
						if ((UnitConverter.hasConversion ? UnitConverter.convert(cursor.getFloat(valueIndex)) : cursor.getFloat(valueIndex)) < convertedValue)
							matchCount++;
						
						break;
					case 3:
						if ((UnitConverter.hasConversion ? UnitConverter.convert(cursor.getFloat(valueIndex)) : cursor.getFloat(valueIndex)) > convertedValue)
							matchCount++;
						
						break;
					case 4:
						if ((UnitConverter.hasConversion ? UnitConverter.convert(cursor.getFloat(valueIndex)) : cursor.getFloat(valueIndex)) <= convertedValue)
							matchCount++;
						
						break;
					case 5:
						if ((UnitConverter.hasConversion ? UnitConverter.convert(cursor.getFloat(valueIndex)) : cursor.getFloat(valueIndex)) >= convertedValue)
							matchCount++;
						
						break;
					case 10:
						if (latlon) {
							// Locations are stored as "longitude:latitude", so index 1 is the
							// latitude passed to distanceBetween.
							final String[] ll2 = cursor.getString(valueIndex).split(":");
							final double lat2 = Double.valueOf(ll2[1]);
							final double lon2 = Double.valueOf(ll2[0]);
							
							Location.distanceBetween(Double.valueOf(coordinates[1]), Double.valueOf(coordinates[0]), lat2, lon2, results);
							
							// distanceBetween writes the distance in metres to results[0]; rows
							// within 500 m match.
							if (results[0] < 500)
								matchCount++;									
						} else {
							// Only the cell is lowercased, so the search value must already be
							// lowercase to match.
							if (cursor.getString(valueIndex).toLowerCase(locale).compareTo(value) == 0)
								matchCount++;
						}
						
						break;
					case 11:
						if (latlon) {
							final String[] ll2 = cursor.getString(valueIndex).split(":");
							final double lat2 = Double.valueOf(ll2[1]);
							final double lon2 = Double.valueOf(ll2[0]);
							
							Location.distanceBetween(Double.valueOf(coordinates[1]), Double.valueOf(coordinates[0]), lat2, lon2, results);
							
							if (results[0] >= 500)
								matchCount++;									
						} else {
							if (cursor.getString(valueIndex).toLowerCase(locale).compareTo(value) != 0)
								matchCount++;
						}
						
						break;
					case 12:
						if (cursor.getString(valueIndex).toLowerCase(locale).contains(value))
							matchCount++;
						
						break;
					case 13:
						if (!cursor.getString(valueIndex).toLowerCase(locale).contains(value))
							matchCount++;
						
						break;
					}
				}
				
				cursor.moveToNext();
				prevTime = time;
			}

			return 0L;
		}

		@Override  
	    protected void onPostExecute(Long result) {
			// Any other result, which here is only -1, closes the activity.
			if (result == 0) { // Execution ended successfully.
				progressBar.setVisibility(View.INVISIBLE);
				
				if (noValue) { // In this case show the computed sum.
					if (symbol.compareTo("HP") == 0) {
						float avgRate = sum / rowCount;
						// Active time in milliseconds divided by 60000 gives whole minutes.
						long minutes = (activeTime + lastTime - firstTime) / 60000;
						float factor;
						float offset;
						
						if (male) {
							// Multiplying by 2.20462 turns the weight from kilograms into pounds.
							factor = age * 0.2017f + weight * 2.20462f * 0.09036f + avgRate * 0.6309f;
							offset = 55.0969f;
						} else {
							factor = age * 0.074f - weight * 2.20462f * 0.05741f + avgRate * 0.4472f;
							offset = 20.4022f;
						}
						
						// Dividing by 4.184 converts kilojoules to kilocalories, and the result is
						// rounded down.
						float cals = (float)Math.floor((factor - offset) * minutes / 4.184f);
						
						valueView.setText(String.valueOf(cals));
					}
					
					if (symbol.compareTo("PD") == 0) {
						valueView.setText(String.valueOf(sum) + " " +  getString(R.string.Steps) + " = " +
								String.format("%.2f", UnitConverter.convert(sum * stepLength)) + " " + UnitConverter.unitLabel);
					}
					
					if (symbol.compareTo("Sc") == 0) {
						valueView.setText(getString(R.string.ScreenOn2) + " " + String.valueOf(sum) + " " + getString(R.string.ScreenOn3));
					}
				} else { // In this case just show the count of matching rows.
					valueView.setText(String.valueOf(matchCount));
					
					if (showHelp)
						ToastHelper.showToastRes(getApplicationContext(), R.string.How_often_explanation);
				}
				
				valueView.invalidate();	
			} else { // result < 0, when the execution failed.  
				finish();
			}
	    }

	    @Override  
	    protected void onPreExecute() {
	    	progressBar.setVisibility(View.VISIBLE);
	    }
	}
}
