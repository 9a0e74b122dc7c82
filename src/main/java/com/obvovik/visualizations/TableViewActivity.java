package com.obvovik.visualizations;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.Time;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.bradatia.database.AirsDatabaseHelper;
import com.obvovik.R;

/**
 * General configurable list without graphs
 *
 */
public class TableViewActivity extends Activity {

	// DATA
	// Database access
	private AirsDatabaseHelper dbHelper;
	private SQLiteDatabase database;
	private String query;
	private Cursor cursor=null;
	
	// Settings
	private Bundle extras;
	private long timestamp;
	private long windowEnd;
	private String symbol;
	private String title;
	private SharedPreferences prefs;
	
	// Data
	private long timeValue;
	private int rowCount;
	
	// UI
	private ArrayAdapter<String> adapter;
	private ProgressBar progressBar;
	private LoadTimelineTask loadTask;
	private ListView listView;

	/**
	 * Handle backward-button to abandon the Activity properly
	 */
	public boolean dispatchKeyEvent(KeyEvent event) {
	        // On release of Back the activity finishes, and the event still passes on to the
	        // default handling below.
	        if (event.getAction() == KeyEvent.ACTION_UP) {
	            switch (event.getKeyCode()) {
	            case KeyEvent.KEYCODE_BACK:
	            	finish(); // Just end
	            }
	        }
	        return super.dispatchKeyEvent(event);
	    }

	// ---------------------------------------------------------------------------------------------------------------
	// SUBCLASSES
	// ---------------------------------------------------------------------------------------------------------------
	
	/**
	 * Background task for loading timeline data in the background
	 */
	private class LoadTimelineTask extends AsyncTask<String, Long, Long> {
		@Override
		protected Long doInBackground(String... params) {

			// The Time object is switched to GMT+0 so stored stamps are formatted as they are,
			// with no shift into the device's local zone.
			Time time = new Time(); time.switchTimezone("GMT+0"); // data is adjusted to GMT (ie. no adjusting done)

			// Query the values only if not done yet
			if (cursor==null) {
				// Both bounds are exclusive here, so a row stamped exactly at the window start or
				// end is left out. The bounds are longs and only add digits, while the symbol is
				// bound as a parameter.
				query = new String("SELECT Timestamp, Value from 'airs_values' WHERE Timestamp > "+
							String.valueOf(timestamp)+" AND Timestamp < "+
							String.valueOf(windowEnd)+" AND Symbol=?");
				// Gives the selected window, ie. from window start until window end
				cursor = database.rawQuery(query, new String[] {String.valueOf(symbol)});
				
			}

			if (cursor==null) finish(); // Close if erroneous query
			
			// Get the indices of the first row for both columns
			int timestampColumnIndex = cursor.getColumnIndex("Timestamp");
			int dataColumnIndex = cursor.getColumnIndex("Value");
			
			// Check for validity
			if (timestampColumnIndex==-1 || dataColumnIndex==-1) finish(); // Close if erroneous query
			
			// Retrieve data
			rowCount = cursor.getCount(); // Get row count
			if (rowCount!=0) {
				cursor.moveToFirst();
				// The loop runs on the count taken above: each pass reads the current row and then
				// advances.
				for(int i=0;i<rowCount;i++) {
					timeValue = cursor.getLong(timestampColumnIndex);
					time.set(timeValue);
					String formattedDate = time.format(getString(R.string.TimeFormat));
					// Each list line is the formatted time, then " : ", then the value text as
					// stored.
					adapter.add(formattedDate+" : "+cursor.getString(dataColumnIndex));
					cursor.moveToNext();
				}
				
			} else {
				// An empty window returns -1, and onPostExecute turns that into finish(), so an
				// empty list is never shown.
				return (long) -1; // Note: This will close/return the activity
			}

			return (long) 0;
		}
 
		
		@Override
		protected void onPostExecute(Long result) {
			if (result==0) {
				// Hide indeterminate bar and show listview
				progressBar.setVisibility(View.INVISIBLE); 
				// The adapter is attached only after a successful load, so the list stays empty
				// behind the progress bar until then.
				listView.setAdapter(adapter);
				adapter.notifyDataSetChanged();
			} else {
				finish();
			}
		}
 
		
		@Override
		protected void onPreExecute() {
			// Display indeterminate bar on the top to indicate background processing
			progressBar.setVisibility(View.VISIBLE); 
		}
	}

	// ---------------------------------------------------------------------------------------------------------------
	// IMPLEMENTED METHODS / STANDARD EVENT HOOKS
	// ---------------------------------------------------------------------------------------------------------------
		
	// Configuration changed (screen rotation etc.)
	public void onConfigurationChanged(Configuration conf) {
		super.onConfigurationChanged(conf);
	}

	// Called when the activity is first created
	public void onCreate(Bundle savedInstanceState) {
		Intent intent = getIntent();
		super.onCreate(savedInstanceState);  
		
		extras = intent.getExtras(); // Obtain user-specified settings
		
		timestamp = extras.getLong("com.obvovik.Timestamp");
		// The window end is start plus length. For example, a start of 1000 and a window of 500
		// give an end of 1500.
		windowEnd = timestamp + extras.getLong("com.obvovik.Timewindow");
		symbol = extras.getString("com.obvovik.Symbol");
		title = extras.getString("com.obvovik.Title");
		
		// Database to search
		dbHelper = AirsDatabaseHelper.getInstance(getApplicationContext());
		database = dbHelper.getWritableDatabase();
 
		// Get preferences
		prefs = getSharedPreferences("com.obvovik_preferences", Context.MODE_MULTI_PROCESS);

		// Set theme based on preference
		boolean isDark = prefs.getBoolean("Obvovik:Theme",false);
		if (isDark) {
			// The theme must be set before setContentView, because views inflated earlier keep the
			// default theme.
			setTheme(R.style.DarkDialogTheme);
		} else {
			setTheme(R.style.LightDialogTheme);
		}
		
		setContentView(R.layout.tableview);

		progressBar = (ProgressBar) findViewById(R.id.tableview_progress);

		setTitle(title);
		
		listView = (ListView) findViewById(R.id.tableview_list);

		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);

		// Launch data loading task in the background
		loadTask = new LoadTimelineTask();
		loadTask.execute();

	}
	
	public void onDestroy() {
		super.onDestroy();

		// The load is cancelled before the cursor and database close under it; a cancelled task's
		// failure on them is dropped. The cursor is non-null only if the load task reached its query.
		loadTask.cancel(true);
		if (cursor!=null) cursor.close();
		database.close();
		dbHelper.close();
	}
	
	// Gets called when the activity is paused
	public synchronized void onPause() {
		super.onPause();
	}
	
	// Gets called when opening this activity
	public void onResume() {
		super.onResume();
	}

	// Gets called when the activity is no longer visible
	public void onStop() {
		super.onStop();
	}
	
}
