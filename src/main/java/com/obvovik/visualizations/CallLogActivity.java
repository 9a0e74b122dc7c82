/*
 * Shows the call records of a time window one at a time and steps through them with backward and
 * forward buttons. onCreate reads the window from the intent extras, opens the database, binds the
 * views and starts a CallLogLoadTask. Each accepted button press moves position and starts a new
 * task. The task runs its query only while the shared cursor field is still null, then walks the
 * cursor to the row at position. It splits that row into number, detail and title fields, which
 * onPostExecute writes to the views and the contact badge. onDestroy cancels the latest task
 * before closing the cursor and the database.
 */
package com.obvovik.visualizations;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.PhoneLookup;
import android.text.format.Time;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.QuickContactBadge;
import android.widget.TextView;

import com.bradatia.database.AirsDatabaseHelper;
import com.obvovik.R;
import com.obvovik.OBVOVIK;
import com.obvovik.helpers.TimezoneReader;

import java.io.InputStream;

public class CallLogActivity extends Activity implements View.OnClickListener {
	
	/**
	 * The query bounds are startTime and endTime, and both ends are exclusive; timestamp is the
	 * selected record's time plus gmtOffset, its timezone offset in milliseconds.
	 */
	private long startTime, endTime, timestamp = 0, gmtOffset = 0;
	/**
	 * position is the zero-based index of the record on screen; count is the number of matching
	 * rows, reset by every load.
	 */
	private int position = 0, count;
	/**
	 * Written by doInBackground and read by onPostExecute, so each load replaces what the previous
	 * one left.
	 */
	private String query, symbol, value, gmtLabel, number, detail, title;
	private AirsDatabaseHelper dbHelper;
	private SQLiteDatabase database;
	/**
	 * Created by the first load, reused by every later load and closed only in onDestroy.
	 */
	private Cursor cursor = null;
	private Bundle extras;
	private CallLogActivity activity;
	private TextView nameView, numberView, timeView;
	private ProgressBar progressBar;
	/**
	 * Only the most recent task is kept, and this is the one onDestroy cancels.
	 */
	private CallLogLoadTask loadTask;
	private SharedPreferences prefs;
	// Symbols of the incoming and outgoing records and the title; SMSLogActivity sets its own
	String incomingSymbol = "IC", outgoingSymbol = "OC";
	int titleId = R.string.Call_Log;
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent ev) {
	   
	    // handled stays false, so every event, the Back release included, still reaches the
	    // superclass after the finish() call.
	    final boolean handled = false;
	    if (ev.getAction() == KeyEvent.ACTION_UP) {
	        switch (ev.getKeyCode()) {
	            case KeyEvent.KEYCODE_BACK: {
	            	finish();
	                break;
	            }
	            default: {
	                break;
	            }
	        }
	    }
	    return handled ? true : super.dispatchKeyEvent(ev);
	}
	
	/**
	 * A backward step at position 0 leaves it at 0 without reloading, and a forward step onto
	 * count is undone; with count 3 and position 2, ++position gives 3 == count, so it returns to
	 * 2. Each accepted step starts a new task that reads the new position from the shared cursor.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.calllog_backward:
			if (--position < 0) {
				position = 0;
			} else {
				loadTask = new CallLogLoadTask();
				loadTask.execute();
			}
			break;
		case R.id.calllog_forward:
			if (++position == count) {
				--position;				
			} else {
				loadTask = new CallLogLoadTask();
				loadTask.execute();
			}
			break;
		}
	}
	
	/** 
     * Class for loading event data in an asynchronous fashion
     */
    private class CallLogLoadTask extends AsyncTask<String, Long, Long> {
    	/**
    	 * Returns 0 once the row at position has filled the fields, and -1 when position is not
    	 * below count, which covers an empty result; onPostExecute finishes the activity on -1.
    	 */
    	@Override
    	protected Long doInBackground(final String... args) {
    		if (cursor == null) {
    			// The window values are concatenated into the SQL as numbers, while the two
    			// symbols go in as bind arguments.
    			query = new String("SELECT Timestamp, Symbol, Value from 'airs_values' " +
    							   "WHERE Timestamp > " + String.valueOf(startTime) + 
    							   " AND Timestamp < " + String.valueOf(endTime) + 
    							   " AND (Symbol=? OR Symbol=?)");
    			cursor = database.rawQuery(query, new String[] {incomingSymbol, outgoingSymbol});
    		}
    		if (cursor == null) {
    			finish();
    		}
    		final int timestampColumn = cursor.getColumnIndex("Timestamp");
    		final int symbolColumn = cursor.getColumnIndex("Symbol");
    		final int valueColumn = cursor.getColumnIndex("Value");
    		if ((timestampColumn == -1) || (valueColumn == -1) || (symbolColumn == -1)) {
    			finish();
    		}
    		count = cursor.getCount();
    		if (count != 0) {
	    		cursor.moveToFirst();
	    		// Starts from the first row on every load and moves one row per index until i
	    		// equals position.
	    		for (int i = 0; i < count; ++i) {
	    			if (i == position) {
	    				timestamp = cursor.getLong(timestampColumn);
	    				// The offset is looked up for the record's own time, so the value shown is
	    				// the wall-clock time that applied at that moment.
	    				gmtOffset = TimezoneReader.getLastTimezone(activity, timestamp);
	    				timestamp += gmtOffset;
	    				symbol = cursor.getString(symbolColumn);
	    				value = cursor.getString(valueColumn);
	    				// The first colon-separated part is the number, and the rest is joined
	    				// back as detail; "555 : A:B" gives parts "555 ", " A", "B", so number
	    				// "555" and detail " A:B". A value with no colon leaves detail "".
	    				final String[] parts = value.split(":");
	    				number = parts[0].trim();
	    				detail = "";
	    				for (int j = 1; j < parts.length; ++j) {
	    					detail += parts[j];
	    					// The colon is put back only between parts, never after the last one.
	    					if (parts.length > 2 && j < (parts.length-1)) {
	        					detail += ":";
	        				}
	    				}
	    				if (detail != null) {
	    					// Any symbol other than the incoming one is labelled as outgoing.
	    					if (symbol.compareTo(incomingSymbol) != 0) {
		    					// The To or From label from the string resources, followed by the
		    					// detail text.
		    					title = getString(R.string.To) + " " + detail;
		    				} else {
		    					title = getString(R.string.From) + " " + detail;
		    				}	    					
	    				} else {
	    					if (symbol.compareTo(incomingSymbol) != 0) {
		    					title = getString(R.string.To) + " ---";
		    				} else {
		    					title = getString(R.string.From) + " ---";
		    				}
	    				}
	    				// Returns at the matching row and leaves the cursor there; the next load
	    				// rewinds with moveToFirst.
	    				return (long) 0;
	    			}
	    			cursor.moveToNext();
	    		}
    		}
			return (long) -1;
    	}
    	
    	@Override
    	protected void onPreExecute() {
    		progressBar.setVisibility(View.VISIBLE);
    	}
    	
    	@Override
    	protected void onPostExecute(final Long result) {
    		final Time time = new Time();
    		// Time works in GMT+0 because timestamp already has the offset added, so no second
    		// conversion happens.
    		time.switchTimezone("GMT+0");
    		if (result == 0) {
        		progressBar.setVisibility(View.INVISIBLE);
        		time.set(timestamp);
        		if (gmtOffset != OBVOVIK.timezoneOffset) {
        			// The offset is shown in whole hours; 7200000 ms gives " (GMT 2)".
        			gmtLabel = " (GMT " + String.valueOf(gmtOffset / (3600 * 1000)) + ")";
        			timeView.setTextAppearance(activity, android.R.style.TextAppearance_DeviceDefault_Small);
        		} else {
        			gmtLabel = "";
        		}
        		nameView.setText(title);
        		numberView.setText(number);
        		timeView.setText(time.format(getString(R.string.TimeFormat)) + gmtLabel);
        		// For position 0 of count 4 the title ends in " (1/4)".
        		activity.setTitle(getString(titleId) + 
            			" (" + String.valueOf(position+1) + "/" + String.valueOf(count) + ")");
        		
        		QuickContactBadge badge = (QuickContactBadge) findViewById(R.id.calllog_ContactBadge);
        		// The badge is tied to the number first and reset to the default image, which a
        		// contact photo replaces if one is found.
        		badge.assignContactFromPhone(number, false);
        		badge.setImageToDefault();
        		
        		try {
	            	// The number is looked up in the contacts provider, and the first match's id
	            	// is used to open its photo stream. Any exception leaves the default image in
	            	// place.
	            	Uri phoneUri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
	            	Cursor c = activity.getContentResolver().query(phoneUri, new String[] {android.provider.ContactsContract.PhoneLookup._ID}, null, null, null);
	    			if (c.moveToFirst()) {
	    				long contactId = c.getLong(c.getColumnIndex(android.provider.ContactsContract.PhoneLookup._ID));
	    				Uri contactUri = ContentUris.withAppendedId(Contacts.CONTENT_URI, contactId);
	    				if (contactUri != null) {
	    					InputStream photoDataStream = Contacts.openContactPhotoInputStream(activity.getContentResolver(), contactUri);
	                        if (photoDataStream != null) {
	                        	badge.setImageBitmap(BitmapFactory.decodeStream(photoDataStream));
	                        	photoDataStream.close();
	                        }                        
	    				}
	    			}    			        	        		
	    			c.close();
	            } catch (Exception e) {
	            }            
    		} else {
    			finish();
    		}
    	}
    }

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The Timestamp extra is the start of the window, and the Timewindow extra is its length,
		// added to the start.
		Intent intent = getIntent();
		activity = this;
        super.onCreate(savedInstanceState);
        extras = intent.getExtras();
        startTime = extras.getLong("com.obvovik.Timestamp");
		endTime = startTime + extras.getLong("com.obvovik.Timewindow");
		dbHelper = AirsDatabaseHelper.getInstance(getApplicationContext());
	    database = dbHelper.getWritableDatabase();
	    
	    prefs = getSharedPreferences(
                "com.obvovik_preferences",
                MODE_MULTI_PROCESS);
        boolean isDarkTheme = prefs.getBoolean("Obvovik:Theme", false);
        // The theme is chosen from the stored preference before setContentView so that the layout
        // is inflated with it.
        setTheme(isDarkTheme ? R.style.DarkDialogTheme : R.style.LightDialogTheme);
        
        setContentView(R.layout.calllog);
        Button button;
        button = (Button) findViewById(R.id.calllog_backward);
        button.setOnClickListener(this);
        button = (Button) findViewById(R.id.calllog_forward);
        button.setOnClickListener(this);
        progressBar = (ProgressBar) findViewById(R.id.calllog_progress);
        nameView = (TextView) findViewById(R.id.calllog_name);
        numberView = (TextView) findViewById(R.id.calllog_number);
        timeView = (TextView) findViewById(R.id.calllog_time);
	    // The first load shows the record at position 0.
	    loadTask = new CallLogLoadTask();
		loadTask.execute();       
    }

	@Override
    public void onDestroy() {
        super.onDestroy();
        // A quick Back leaves before the load assigned the cursor; the load is cancelled before
        // the cursor and database close under it, and a cancelled task's failure is dropped.
        loadTask.cancel(true);
        if (cursor != null)
            cursor.close();
        // The database and its helper are closed only after the cursor.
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
}
