/*
 * Builds Story objects from rows of the airs_values table between two times. create opens the
 * shared static database handle, reads preferences and optionally loads location and mood labels.
 * With symbols, each matching row can start a story window centred on it (groupByInterval);
 * without them, windows go at evenly spaced times (sampleEvenly). Every window gets all values in
 * its span through loadValues, then Story.loadAll. The static handle is closed before create
 * returns, so the query methods work only while create runs.
 */
package com.obvovik.visualizations.story;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.util.Log;

import com.bradatia.database.AirsDatabaseHelper;

import java.util.ArrayList;
import java.util.List;

public class StoryBuilder {

	private long startTime;
	private long endTime;
	/**
	 * Holds the query's row count at first, then is replaced by the number of windows that
	 * received values.
	 */
	public int count;
	public Cursor cursor;
	private List<Story> stories;
	/**
	 * The builder most recently made by create; sampleEvenly stores its query cursor in this
	 * instance.
	 */
	private static StoryBuilder current;
	private static AirsDatabaseHelper database;
	private static SQLiteDatabase db;
	private Context context;
	private long interval;
	public int diaryMode = 0;	
	/**
	 * Parallel lists filled by loadLabels with one element per airs_location_labels row, except
	 * latitudes and longitudes, which gain an element only for non-null cells.
	 */
	public static List<String> locationImages;
	public static List<String> locationLabels;
	public static List<String> moodImages;
	public static List<String> moodLabels;
	public static List<String> sensorInfos;
	public static List<Long> locationTypes;
	public static List<Double> latitudes;
	public static List<Double> longitudes;
	public static List<Integer> radii;
	/**
	 * Upper bound on evenly sampled windows, parsed from a string preference that defaults to
	 * "10".
	 */
	public static int eventsMax;
	static ConnectivityManager connectivityManager; 


	public StoryBuilder(Context context, long startTime, long endTime, long interval, String mode) {
		this.startTime = startTime;
		this.endTime = endTime;
		this.context = context;
		this.interval = interval;
		this.count = 0;
		this.stories = new ArrayList<Story>();
	}

	/**
	 * Loads every row in the inclusive window into the story, appending to the symbol's existing
	 * series or creating one on first sight. Returns the number of rows, or 0 if the query throws
	 * before the count is read.
	 */
	private int loadValues(Story story, long timeMin, long timeMax) {

		int count = 0;
		try {
			String sql = new String("SELECT * FROM airs_values " + "WHERE timestamp >= " + String.valueOf(timeMin) + " AND timestamp <= "
					+ String.valueOf(timeMax));
			Cursor subcursor = db.rawQuery(sql, null);
			count = subcursor.getCount();
			if (count > 0) {
				int TIMESTAMP = subcursor.getColumnIndex("Timestamp");
				int SYMBOL = subcursor.getColumnIndex("Symbol");
				int VALUE = subcursor.getColumnIndex("Value");

				subcursor.moveToFirst();
				for (int i = 0; i < count; i++) {
					String symbol = subcursor.getString(SYMBOL);
					String value = subcursor.getString(VALUE);
					long timeStamp = subcursor.getLong(TIMESTAMP);
					SeriesStats entry = story.findEntry(symbol);
					if(entry != null){
						entry.series.addValue(value, timeStamp);
					} else {
						SymbolValues values = new SymbolValues(symbol);
						values.addValue(value, timeStamp);
						story.addEntry(values);
					}
					subcursor.moveToNext();
				}
			}
			subcursor.close();
		} catch (Exception e) {
		}
		return count;
	}

	/**
	 * Returns null when symbols is null and groupByTime is false, when no story gets values, or on
	 * an exception; each return first closes db and database and sets them to null.
	 */
	public static StoryBuilder create(Context context, long starttime, long endtime, long interval, String[] symbols, boolean sampleEvenly, boolean groupByTime) {

		StringBuffer buffer = new StringBuffer("");

		database = AirsDatabaseHelper.getInstance(context.getApplicationContext());
		db = database.getWritableDatabase();
	
		// Fetched on the first call only and then kept in the static field.
		if (StoryBuilder.connectivityManager == null) {
			connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		}
		if (symbols == null) {
			if(!groupByTime) {
				db.close();
				database.close();
				db = null;
				database = null;
				return null;
			}
			current = new StoryBuilder(context, starttime, endtime, interval, "time-based");
			SharedPreferences preferences = context.getSharedPreferences("com.obvovik_preferences", Context.MODE_MULTI_PROCESS);
			current.diaryMode = preferences.getInt("OBVOVIK:diaryMode", 0);
			eventsMax =Integer.parseInt(preferences.getString("Obvovik::EventsMax", "10"));
			if (sampleEvenly) {
				current.loadLabels();
			}
			current.count	= current.sampleEvenly();
			db.close();
			database.close();
			db = null;
			database = null;
			return current.count > 0 ? current : null;

		}

		// symbols are bound as query arguments
		for (int i = 0; i < symbols.length; i++) {
			// For two symbols this builds "Symbol = ? OR Symbol = ?", one placeholder per array
			// element, matching the argument array handed to rawQuery.
			buffer.append("Symbol = ?");
			if (i < symbols.length - 1) buffer.append(" OR ");
		}
		try {
			current = new StoryBuilder(context, starttime, endtime, interval, "event-based");
			SharedPreferences preferences = context.getSharedPreferences("com.obvovik_preferences", Context.MODE_MULTI_PROCESS);
			current.diaryMode = preferences.getInt("OBVOVIK:diaryMode", 0);
			eventsMax =Integer.parseInt(preferences.getString("Obvovik::EventsMax", "10"));
			if (sampleEvenly) {
				current.loadLabels();
			}			
			String sql = new String("SELECT Timestamp, Symbol, Value FROM airs_values " + "WHERE timestamp >= " + String.valueOf(starttime) + " AND timestamp <= "
					+ String.valueOf(endtime) + " AND ( " + buffer.toString() + " )");
			current.cursor = db.rawQuery(sql, symbols);
			current.count = current.cursor.getCount();
			// Matching rows become windows; with no match and groupByTime set, the whole range is
			// sampled evenly instead.
			if (current.count > 0) {
				current.groupByInterval();
				db.close();
				database.close();
				db = null;
				database = null;
				return current;
			} else {
				current.cursor.close();
				if (groupByTime) {
					current.count = current.sampleEvenly();
				}
			}
			db.close();
			database.close();
			db = null;
			database = null;
			return current.count > 0 ? current : null;
		} catch (Exception e) {
			Log.e("OBVOVIK", "Error creating story:" + e.toString());
			db.close();
			database.close();
			db = null;
			database = null;
			return null;
		}		
	}

	/**
	 * Refills the static label lists and replaces any earlier ones. If a location column is
	 * missing, the lists stay empty and mood labels are not read. An exception leaves whatever
	 * rows were already added.
	 */
	private void loadLabels() {
		moodImages = new ArrayList<String>();
		moodLabels = new ArrayList<String>();
		locationImages = new ArrayList<String>();
		locationLabels = new ArrayList<String>();
		sensorInfos = new ArrayList<String>();
		locationTypes = new ArrayList<Long>();
		latitudes = new ArrayList<Double>();
		longitudes = new ArrayList<Double>();
		radii = new ArrayList<Integer>();
		try {
			String sql = new String(
					"SELECT Type, SensorInfo, Label, Image, Latitude, Longitude, Radius from airs_location_labels ORDER BY ID ASC");
			Cursor subcursor = db.rawQuery(sql, null);
			if(subcursor == null) {
				return;
			}
			if (subcursor.getCount() != 0) {
				int TYPE = subcursor.getColumnIndex("Type");
				int SENSORINFO = subcursor.getColumnIndex("SensorInfo");
				int LABEL = subcursor.getColumnIndex("Label");
				int IMAGE = subcursor.getColumnIndex("Image");
				int LATITUDE = subcursor.getColumnIndex("Latitude");
				int LONGITUDE = subcursor.getColumnIndex("Longitude");
				int RADIUS = subcursor.getColumnIndex("Radius");
				if (TYPE == -1 || LABEL == -1 || SENSORINFO == -1 || IMAGE == -1 || LATITUDE == -1 || LONGITUDE == -1 || RADIUS == -1) {
					subcursor.close();
					return;
				}
				subcursor.moveToFirst();
				for (int i = 0; i < subcursor.getCount(); i++) {
					locationTypes.add(Long.valueOf(subcursor.getLong(TYPE)));
					sensorInfos.add(subcursor.getString(SENSORINFO));
					locationLabels.add(subcursor.getString(LABEL));						
					locationImages.add(subcursor.getString(IMAGE));
					if(subcursor.getString(LATITUDE) != null) {
						latitudes.add(Double.parseDouble(subcursor.getString(LATITUDE)));
					}
					if(subcursor.getString(LONGITUDE) != null) {
						longitudes.add(Double.parseDouble(subcursor.getString(LONGITUDE)));
					}						
					radii.add(Integer.valueOf(subcursor.getInt(RADIUS)));
					subcursor.moveToNext();
				}
			}
			subcursor.close();
			// Now load mood labels
			sql = new String("SELECT Label, Image from airs_mood_backgrounds ORDER BY ID ASC");
			subcursor = db.rawQuery(sql, null);
			if(subcursor == null) {
				return;
			}
			if (subcursor.getCount() != 0) {
				int LABEL = subcursor.getColumnIndex("Label");
				int IMAGE = subcursor.getColumnIndex("Image");
				if (LABEL != -1 && IMAGE != -1) {
					subcursor.moveToFirst();
					for (int i = 0; i < subcursor.getCount(); i++) {
						moodLabels.add(subcursor.getString(LABEL));
						moodImages.add(subcursor.getString(IMAGE));
						subcursor.moveToNext();
					}
				}
			}
			subcursor.close();
		} catch (Exception e) {
		}
	}	
	
	public Story addStory(String title, String key, long starttime, long endtime, long centerTime){
		Story entry = new Story(title, key, starttime, endtime, centerTime, this.diaryMode);
		this.stories.add(entry);
		return entry;
	}

	/**
	 * Flattens the entries of every chunk of one story, chunk by chunk in order; returns null when
	 * index is not below the number of stories.
	 */
	public List<StoryEvent> collectItems(int index) {

		List<StoryEvent> result =  new ArrayList<StoryEvent>();
		if(index < this.stories.size()) {
			Story story = this.stories.get(index);
			for(int j = 0; j < story.chunks.size(); j++) {
				StoryEventBuilder chunk = story.chunks.get(j);
				int chunkSize = chunk.entryCount();
				for(int k = 0; k < chunkSize; k++) {
					result.add(chunk.getEntry(k));
				}
			}			
			return result;
		}		
		return null;
	}
	
	/**
	 * Walks the rows in query order and opens a window one interval wide, centred on a row, only
	 * when that row lies more than a quarter interval from the last window that got values. With
	 * an interval of 60000 and a story at 100000, a row at 110000 is skipped and one at 120000
	 * opens the next window.
	 */
	public void groupByInterval() {
		int TIMESTAMP = cursor.getColumnIndex("Timestamp");
		int SYMBOL = cursor.getColumnIndex("Symbol");
		int VALUE = cursor.getColumnIndex("Value");
		long lastFound = 0;
		int num = 0;
		cursor.moveToFirst();
		for (int i = 0; i < count; i++) {				
			long timestamp = cursor.getLong(TIMESTAMP);

			if(Math.abs(timestamp - lastFound) > this.interval/4) {
				String symbol = cursor.getString(SYMBOL);
				String value = cursor.getString(VALUE);
				Story story = this.addStory(symbol, value, timestamp - this.interval/2, timestamp + this.interval/2, timestamp);
				int entries = loadValues(story,timestamp - this.interval/2, timestamp + this.interval/2);
				if(entries > 0) {
					story.loadAll(this.context);
					num++;
					lastFound = timestamp;
				}					
			}
			cursor.moveToNext();
		}
		// count now holds only the windows that received values.
		count =  num;
		cursor.close();
	}

	/**
	 * Spreads up to eventsMax windows over the span from the first to the last returned timestamp
	 * and returns how many got values. Spans over three hours use eventsMax slots. Shorter spans
	 * use duration/interval slots when the span exceeds two intervals, and one slot otherwise.
	 */
	public int sampleEvenly() {
		String sql = new String("SELECT Timestamp FROM airs_values " + "WHERE timestamp >= " + String.valueOf(startTime) + " AND timestamp <= "
				+ String.valueOf(endTime));
		current.cursor = db.rawQuery(sql, null);
		int TIMESTAMP = cursor.getColumnIndex("Timestamp");
		count = 0;
		int positives = 0;
		if(cursor.getCount() > 0) {
			cursor.moveToFirst();
			long start = cursor.getLong(TIMESTAMP);
			cursor.moveToLast();
			long end = cursor.getLong(TIMESTAMP);
			long duration = end - start;
			if(duration > 3*3600000) {
				count = eventsMax;
			} else {
				if(duration > 2*interval){
					count = (int) (duration/interval);
				} else {
					count = 1;
				}
			}
			if(count > eventsMax) {
				count = eventsMax;
			}
			if(count > 0) {
				// Example: a 2-hour span with a 30-minute interval gives 4 slots, a 30-minute
				// step, and a first expected time 15 minutes after start.
				long step = duration / count;
				// A single slot sits at the middle of the span; with several, the first one is
				// half an interval after start.
				long timeExpect = count > 1 ? start + interval/2 : start + duration/2;
				cursor.moveToFirst();
				// now put items in scanned sequence of the entries
				for (int i = 0; i < count && !cursor.isAfterLast(); i++) {
					long timeReal;
					// Advances to the first row at or after timeExpect, or to the last row. That
					// row is consumed, so the next search starts after it; with none left, the
					// remaining slots are skipped.
					do {
					 timeReal = cursor.getLong(TIMESTAMP);
					 cursor.moveToNext();					
					} while (timeReal < timeExpect && !cursor.isAfterLast());
					// A slot yields a story only if the row found lies within half an interval of
					// the expected time; otherwise the next slot is tried.
					if(Math.abs(timeReal - timeExpect) < interval/2) {
						Story story = this.addStory("TIMED", String.valueOf(timeReal), timeReal-interval/2, timeReal+interval/2, timeReal);
						int found = loadValues(story, timeReal-interval/2, timeReal+interval/2);
						if(found > 0) {
							story.loadAll(this.context);					
							positives++;	
						}						
					}				
					timeExpect += step;
				}
			}
		}
		cursor.close();
		return positives;
	}

	public Story getStory(int index) {
		return this.stories.get(index);
	}	
}
