/*
 * Foreground service that checks today's month and day in each of the previous five years for
 * recorded readings, then notifies about one matching year picked at random. onCreate opens the
 * database, goes foreground with an ongoing notification and starts the scan on a new thread. That
 * thread saves the run time to preferences, asks the discover timer for the next run and stops the
 * service. If setup throws, the next run is only rescheduled. The scanner thread and the service's
 * lifecycle methods share the database handles and the preferences editor.
 */
package com.obvovik;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.text.format.DateUtils;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;

import com.bradatia.database.AirsDatabaseHelper;

import java.util.Calendar;
import java.util.Locale;
import java.util.Random;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class OBVOVIK_discover_service extends Service {
	/**
	 * The binder has no methods of its own. Binding only hands out this one instance.
	 */
	private final IBinder binder = new LocalBinder();
	private Context context;
	private SharedPreferences prefs;
	private SQLiteDatabase database;
	private AirsDatabaseHelper dbHelper;
    private SharedPreferences.Editor prefsEditor;
    private Notification notification;
    /**
     * Midnight of the day being checked. The scanner thread rewrites it on each look-back step.
     */
    private long dayStart;
	
	/** Function onBind
	 * @param arg0 - the intent
	 * @return the interface pointer
	 * 
	 * Bind to interface
	 */
	@Override
	public IBinder onBind(Intent arg0) {
		return binder;
	}

	@Override
	public void onCreate() {
		Log.v("OBVOVIK","Started discover service");
		context = getApplicationContext();
        // Load preferences
        prefs = context.getSharedPreferences("com.obvovik_preferences",Context.MODE_MULTI_PROCESS);
        prefsEditor = prefs.edit();
        // Open database
    	try {
    		// The helper comes from a shared getInstance call. onDestroy closes both the database
    		// and the helper.
    		dbHelper = AirsDatabaseHelper.getInstance(context);
    		database = dbHelper.getWritableDatabase();
    		
    		Notification.Builder notBuilder = new Notification.Builder(this);
    		
        	notBuilder.setSmallIcon(R.drawable.notification_icon);
        	notBuilder.setContentTitle(getString(R.string.Discover));
    		notBuilder.setWhen(System.currentTimeMillis());
    		notBuilder.setCategory("service");
    		// From Android O a notification needs a channel, so the channel id is set only on
    		// those versions.
    		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
    			notBuilder.setChannelId(getString(R.string.Channel_recollection));
    		}
    		notBuilder.setAutoCancel(false);
    		notBuilder.setShowWhen(true);
    		notBuilder.setPriority(Notification.PRIORITY_LOW);
    		notification = notBuilder.build();	
    		
    		// Id 998 marks the ongoing notification. Going foreground is needed because the timer
    		// starts this service with startForegroundService on Android O and later.
    		startForeground(998, notification);
    		
    		// Do the scanning
    		new YearScanner();
        } catch(Exception e) {
        	// The next discovery is still scheduled on failure, so the daily cycle does not stop.
        	Log.e("OBVOVIK","Cannot open database for discovery!");
        	// Reschedule the discover event if something went wrong
    		OBVOVIK_discover_timer.scheduleDiscover(context);
        }
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.v("OBVOVIK","...destroyed discover service");
		database.close();
		dbHelper.close();
	}
	
	@Override
	public void onLowMemory() {
	}
	

	/** Class YearScanner
	 * Background task scanning the database records
	 */
	private class YearScanner implements Runnable {
		/**
		 * Building a scanner starts it on its own thread, so onCreate returns without waiting for
		 * the queries.
		 */
		YearScanner() {
			new Thread(this).start();
		}

		@Override
		public void run() {
			// Define vibration sequence
			long [] mVibratePattern = {0,200,0};
			// Each of the five look-back steps adds at most one year, so foundYears never exceeds
			// the array length of 5.
			int [] collectedYears = new int[5];
			Random randomizer = new Random();
			int actualYear,foundYears = 0;
			// If the current year is Y, the loop checks Y-1 down to Y-5.
			actualYear = Calendar.getInstance(Locale.getDefault()).get(Calendar.YEAR);
			Log.v("OBVOVIK","Start going back the years...");
			for(int lookBack = 0; lookBack < 5; lookBack++) {
				Log.v("OBVOVIK","..." + String.valueOf(actualYear - lookBack - 1));
				// A fresh calendar each pass keeps today's month and day. Only the year is
				// replaced and the time is set to midnight. On February 29, a year without that
				// day rolls over to March 1.
				Calendar sourceCal = Calendar.getInstance(Locale.getDefault());

				sourceCal.set(Calendar.YEAR,actualYear - 1 - lookBack);
				sourceCal.set(Calendar.HOUR_OF_DAY,0);
				sourceCal.set(Calendar.MINUTE,0);
				sourceCal.set(Calendar.SECOND,0);
				sourceCal.set(Calendar.MILLISECOND,0);
				// Search from midnight till the next midnight
				dayStart = sourceCal.getTimeInMillis();
				// Only rows with symbol GI are matched. Their values are never read, just counted.
				String query = new String("SELECT Value from 'airs_values' WHERE Timestamp"
						+ " BETWEEN " + String.valueOf(dayStart) + 
						" AND " + String.valueOf(dayStart + DateUtils.DAY_IN_MILLIS) +
						" AND Symbol='GI'");

				Cursor cursor = database.rawQuery(query,null);
				if (cursor != null) {
					// Results found
					if(cursor.getCount() != 0) {
						collectedYears[foundYears++] = actualYear - 1 - lookBack;
						Log.v("OBVOVIK","Recorded something in year " + String.valueOf(actualYear - 1 -lookBack));
					}
					cursor.close();
				}	
			}
			// Did we find results?
			if(foundYears > 0) {
				// Which one do we choose?
				int year = collectedYears[randomizer.nextInt(foundYears)];
				Log.v("OBVOVIK","Picked year : " + String.valueOf(year));
				// Now show event
				Calendar cal = Calendar.getInstance(Locale.getDefault());
				cal.set(Calendar.YEAR, year);
				cal.set(Calendar.HOUR_OF_DAY,0);
				cal.set(Calendar.MINUTE, 0);
				cal.set(Calendar.SECOND, 0);
				cal.set(Calendar.MILLISECOND, 0);
				Intent intent = new Intent(getApplicationContext(),OBVOVIK_sensors.class);
				intent.setAction(Intent.ACTION_MAIN);
				// NEW_TASK is needed to start an activity from a non-activity context. CLEAR_TOP
				// closes activities above an existing instance of the target.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("com.obvovik.timestamp", cal.getTimeInMillis());
				intent.putExtra("com.obvovik.title", "yyyy");
				intent.putExtra("com.obvovik.shortcut", true);

				// FLAG_UPDATE_CURRENT replaces the extras of an earlier pending intent with
				// request code 0, so a tap opens the most recently picked day.
				PendingIntent pendingIntent = PendingIntent.getActivity(context,0,intent,PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

				Notification.Builder notBuilder = new Notification.Builder(context);

				notBuilder.setSmallIcon(R.drawable.notification_icon);
				notBuilder.setContentTitle(getString(R.string.Discover) + " " + String.valueOf(year));
				notBuilder.setCategory("service");
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					notBuilder.setChannelId(getString(R.string.Channel_recollection));
				}
				notBuilder.setShowWhen(false);
				notBuilder.setVibrate(mVibratePattern);
				notBuilder.setContentIntent(pendingIntent);
				notBuilder.setAutoCancel(true);
				notBuilder.setPriority(Notification.PRIORITY_LOW);
				notification = notBuilder.build();	

				NotificationManagerCompat mManager = NotificationManagerCompat.from(context);
				// Id 9998 keeps this notification apart from the foreground one with id 998, which
				// goes away when the service stops.
				mManager.notify(9998,notification);
			}
			// Save the last discovery timestamp
			prefsEditor.putLong("DiscoverTimestamp", System.currentTimeMillis());
    		// The timestamp is committed before scheduling because the timer sets the next trigger
    		// 24 hours after it.
    		prefsEditor.commit();
    		// Schedule the next discover event
    		OBVOVIK_discover_timer.scheduleDiscover(context);
			// The service ends after each run. The alarm set just above starts the next one.
			stopSelf();
		}
	}
	
	/**
	 * Empty binder type. onBind returns its single instance.
	 */
	public class LocalBinder extends Binder {
	}
}
