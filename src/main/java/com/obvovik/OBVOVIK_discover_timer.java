package com.obvovik;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.format.Time;
import android.util.Log;

/**
 * Also serves as the alarm target: an intent without an action starts the discover service, while
 * boot actions only reschedule.
 */
public class OBVOVIK_discover_timer extends BroadcastReceiver {
    private static SharedPreferences prefs;

    /** Function scheduleDiscover
     * 
     * @param context - the context object
     * 
     */
    public static void scheduleDiscover(Context context) {
    	prefs = context.getSharedPreferences("com.obvovik_preferences",Context.MODE_MULTI_PROCESS);
    	// Discover event is the time of the last one plus 24 hours
		long triggerTime = prefs.getLong("DiscoverTimestamp", 0) + 86400000;
		// No point in scheduling a discover event in the past. 5 seconds in the future
		// are okay...
		if(triggerTime < System.currentTimeMillis()) {
			triggerTime = System.currentTimeMillis() + 5000;
		}
		Intent myIntent = new Intent(context, OBVOVIK_discover_timer.class);
		// The same intent and request code 0 give the same PendingIntent, so the cancel below
		// removes any earlier alarm.
		PendingIntent intent = PendingIntent.getBroadcast(context, 0, myIntent, PendingIntent.FLAG_IMMUTABLE);
		AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		// Cancel alarm and reset
		alarmManager.cancel(intent);
		// Is this the full version of Obvovik?
		PackageManager pm = context.getPackageManager();
		boolean boolFullVersion = false;
		try{
			pm.getPackageInfo("com.storicalicensekey", PackageManager.GET_ACTIVITIES);					    	
			boolFullVersion = true;
		}catch(android.content.pm.PackageManager.NameNotFoundException e) {
			// Nope, full version does not seem to be installed
		}
		// Only for full version
		if(prefs.getBoolean("Obvovik::Discover_this_day", true) && boolFullVersion) {
			// Set the discover timer
			alarmManager.set(AlarmManager.RTC_WAKEUP,triggerTime,intent);
			
			Time display_time = new Time();
			display_time.set(triggerTime);
			Log.e("OBVOVIK", "Set discover event at " + display_time.format("%H:%M:%S on %d.%m.%Y"));
		}
    }
    
	/** Function onReceive
	 *
	 * @param context - the context object
	 * @param intent - the intent with the passed parameters
	 * 
	 * Receives the broadcast from the system
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		
		// The alarm intent carries no action, so a null action means the discover event is due.
		if(action != null) {
			// This must occur after the boot of the device...
			if(action.equals("android.intent.action.BOOT_COMPLETED") || 
			action.equals("android.intent.action.EXTERNAL_APPLICATIONS_AVAILABLE")) {
				Log.e("OBVOVIK","Set discover timer after boot!");
	        	// Schedule the discovery
	    		OBVOVIK_discover_timer.scheduleDiscover(context);
			}
		} else {
			// Start the service for data recollection
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				context.getApplicationContext().startForegroundService(new Intent(context,OBVOVIK_discover_service.class));
			} else {
				context.getApplicationContext().startService(new Intent(context, OBVOVIK_discover_service.class));
			}
		}
	}
}
