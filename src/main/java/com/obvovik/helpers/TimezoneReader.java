package com.obvovik.helpers;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.bradatia.database.AirsDatabaseHelper;
import com.obvovik.OBVOVIK;

/**
 * Reads the most recent "TZ" value from airs_values. The cursor and the last result are static
 * fields shared by all callers.
 */
public class TimezoneReader {
	private static long lastValue = -1;
	private static Cursor cursor;
	private static int valueColumn;
	
	/**
	 * The window is 24 hours before the timestamp, 3600000*24 = 86400000 ms, and both ends are
	 * excluded. With no rows, no Value column or any exception, OBVOVIK.timezoneOffset is
	 * returned.
	 */
	public static long getLastTimezone(Context context, long timestamp) { // Previous 24 hours from given timestamp

		try 
			{
			String select = new String("SELECT Value from '" + "airs_values" +
					   			"' WHERE Timestamp > " + String.valueOf(timestamp - (3600000*24)) + 
					   			" AND Timestamp < " + String.valueOf(timestamp) +
					   			" AND Symbol='" +"TZ' ORDER BY Timestamp");

			SQLiteDatabase db = AirsDatabaseHelper.getInstance(context).getWritableDatabase();
			cursor = db.rawQuery(select,null);
			
			if (cursor == null) {
				return OBVOVIK.timezoneOffset;
			}
			
			if (cursor.getCount() == 0) {
				cursor.close();
				return OBVOVIK.timezoneOffset;
			}

			valueColumn = cursor.getColumnIndex("Value");
			if (valueColumn == -1){
				cursor.close();
				return OBVOVIK.timezoneOffset;
			}

			// The value comes from the last row, the newest by Timestamp.
			cursor.moveToLast();
			lastValue = cursor.getLong(valueColumn);
			cursor.close();
			return lastValue;

		} catch (Exception e) {
			return OBVOVIK.timezoneOffset;
		}
	}



}
