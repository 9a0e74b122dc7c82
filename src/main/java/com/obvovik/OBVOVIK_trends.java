/*
 * Activity that finds which recorded symbols exist in a time window taken from its intent and
 * opens matching visualizations. onCreate dims and disables the four buttons and starts a
 * TrendLoader thread, which queries the distinct symbols in the window. The loader reports to the
 * TrendsHandler with message 1 to abort, 2 when finished and 3 for each list entry. The timeline
 * button reruns the loader on the same cursor to fill the adapter and the symbols, units and
 * visualizationTypes lists, and onItemClick reads these lists to launch an activity. onDestroy
 * waits for the loader before closing the cursor and database.
 */
package com.obvovik;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.bradatia.database.AirsDatabaseHelper;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.obvovik.helpers.AboutDialog;
import com.obvovik.helpers.TimezoneReader;
import com.obvovik.helpers.ToastHelper;
import com.obvovik.visualizations.CallLogActivity;
import com.obvovik.visualizations.MapViewActivity2;
import com.obvovik.visualizations.MediaGalleryActivity;
import com.obvovik.visualizations.QueryBuilderActivity;
import com.obvovik.visualizations.SMSLogActivity;
import com.obvovik.visualizations.TableViewActivity;
import com.obvovik.visualizations.TagCloudActivity;
import com.obvovik.visualizations.TextViewActivity;
import com.obvovik.visualizations.TimelineActivity;
import com.obvovik.visualizations.story.StoryLabels;

import java.util.ArrayList;
import java.util.List;

public class OBVOVIK_trends extends Activity implements
		AdapterView.OnItemClickListener, View.OnClickListener,
		View.OnLongClickListener

{
	/**
	 * Holds this activity, set first in onCreate and used to start the other activities.
	 */
	private OBVOVIK_trends context;
	ImageButton mapButton;
	ImageButton mediaButton;
	ImageButton timelineButton;
	ImageButton searchButton;
	ProgressBar progressBar;
	/**
	 * onClick clears the adapter and the three lists together before every action, so they never
	 * mix entries from two loader runs.
	 */
	ArrayAdapter<String> visualizationAdapter;
	List<String> symbols;
	List<String> units;
	List<Integer> visualizationTypes;
	/**
	 * Loop counter of the loader's pass over the cursor.
	 */
	private int index;
	/**
	 * Row count of the current cursor; later loader runs reuse it along with the cursor and
	 * symbolColumn.
	 */
	private int rowCount;
	/**
	 * Start of the window in milliseconds as passed in; the queries use it unchanged, while
	 * launched activities get timestamp minus timezoneOffset.
	 */
	private long timestamp;
	/**
	 * Length of the window; the queries cover timestamp to timestamp + timewindow, both ends
	 * included.
	 */
	private long timewindow;
	private long timezoneOffset;
	/**
	 * Set by the loader: hasMap when GI appears, hasMedia when MW appears, hasOther for any other
	 * symbol.
	 */
	boolean hasMap;
	boolean hasMedia;
	boolean hasOther;
	/**
	 * While true, the loader only records the three flags and posts no list entries; onCreate sets
	 * it before the first run.
	 */
	boolean suppressAnnotations;

	private SharedPreferences preferences;
	private SQLiteDatabase database;
	private AirsDatabaseHelper dbHelper;
	private int symbolColumn;
	/**
	 * These flags limit each loader run to one call-log entry and one SMS-log entry, however many
	 * IC/OC or SR/SS symbols occur.
	 */
	private boolean callLogAdded = false;
	private boolean smsLogAdded = false;
	/**
	 * Read from preferences and passed to StoryLabels.isValidCode to decide which symbols get
	 * entries.
	 */
	private int diaryMode = 0;
	/**
	 * Shared with the loader thread and reused across runs; closed only in onDestroy.
	 */
	private Cursor cursor = null;
	/**
	 * Newest loader thread; each TrendLoader replaces it, so onDestroy joins only the latest one.
	 */
	private Thread loaderThread;

	public final Handler handler = new TrendsHandler(this);

	@Override
	public void onClick(View view) {
		// Any click cancels the pending message 4 before acting.
		handler.removeMessages(4);
		visualizationAdapter.clear();

		symbols.clear();
		units.clear();
		visualizationTypes.clear();
		visualizationAdapter.notifyDataSetChanged();
		switch (view.getId()) {
		case R.id.trends_map:
			// 0 is ConnectionResult.SUCCESS; without Google Play services the map and media views
			// are refused with a toast.
			if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) == 0) {
				// The map opens on symbol GI and the gallery on MW, the two symbols the loader
				// records as hasMap and hasMedia.
				launchVisualization(0, "Annotated Map", "GI");
			} else ToastHelper.showToastRes(getApplicationContext(), R.string.No_Google_Play);
			break;
		case R.id.trends_media:
			if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) == 0) {
				launchVisualization(5, "Media", "MW");
			} else ToastHelper.showToastRes(getApplicationContext(), R.string.No_Google_Play);
			break;
		case R.id.trends_timeline: {
			ListView listView = new ListView(this);
			listView.setItemsCanFocus(false);
			listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			// The loader runs on its own thread, so the dialog can show before any entry has been
			// posted.
			new TrendLoader();
			listView.setAdapter(visualizationAdapter);
			listView.setOnItemClickListener(this);
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setIcon(R.drawable.icon)
					.setTitle(R.string.Choose_visualisation).setView(listView);
			final AlertDialog dialog = builder.create();
			dialog.show();
			break;
		}
		case R.id.trends_search: {
			Intent intent = new Intent(getApplicationContext(),
					QueryBuilderActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			Bundle bundle = new Bundle();
			// Search gets the same window as the visualizations, with the start shifted back by
			// the timezone offset.
			bundle.putLong("com.obvovik.Timestamp", timestamp - timezoneOffset);
			bundle.putLong("com.obvovik.Timewindow", timewindow );
			intent.putExtras(bundle);
			context.startActivity(intent);
			break;
		}
		default:
			break;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Intent intent = getIntent();
		// context must be set before the database helper is obtained with it.
		context = this;
		super.onCreate(savedInstanceState);

		dbHelper = AirsDatabaseHelper.getInstance(context);
		database = dbHelper.getWritableDatabase();

		// MODE_MULTI_PROCESS makes the preferences re-read values written by another process.
		preferences = getSharedPreferences("com.obvovik_preferences",
				Context.MODE_MULTI_PROCESS);

		// Set theme.
		boolean dark_theme = preferences.getBoolean("Obvovik:Theme", false);
		// The theme is applied before setContentView so the layout inflates with it.
		setTheme(dark_theme ? R.style.DarkDialogTheme : R.style.LightDialogTheme);
		diaryMode = preferences.getInt("OBVOVIK:diaryMode", 0);

		setContentView(R.layout.trend_dispatcher);

		Bundle bundle = intent.getExtras();
		// The intent must carry extras; with none, bundle is null and this line throws.
		timestamp = bundle.getLong("com.obvovik.timestamp");
		// The offset for the window's start is added for display and subtracted before the start
		// is passed to other activities.
		timezoneOffset = TimezoneReader.getLastTimezone(context,timestamp);
		timewindow = bundle.getLong("com.obvovik.timewindow");

		// The title names the month of the start after the offset has been added.
		setTitle(getString(R.string.Trend) + " "
				+ DateFormat.format("MMMM", timestamp + timezoneOffset));
		visualizationAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_single_choice);

		symbols = new ArrayList<String>();
		units = new ArrayList<String>();
		visualizationTypes = new ArrayList<Integer>();
		mapButton = (ImageButton) findViewById(R.id.trends_map);
		mapButton.setOnClickListener(this);
		mapButton.setOnLongClickListener(this);
		// setAlpha(int) takes 0 to 255, so 50 leaves each button faint while it is also disabled.
		mapButton.setAlpha(50);
		mapButton.setEnabled(false);
		mediaButton = (ImageButton) findViewById(R.id.trends_media);
		mediaButton.setOnClickListener(this);
		mediaButton.setOnLongClickListener(this);
		mediaButton.setAlpha(50);
		mediaButton.setEnabled(false);
		timelineButton = (ImageButton) findViewById(R.id.trends_timeline);
		timelineButton.setOnClickListener(this);
		timelineButton.setOnLongClickListener(this);
		timelineButton.setAlpha(50);
		timelineButton.setEnabled(false);
		searchButton = (ImageButton) findViewById(R.id.trends_search);
		searchButton.setOnClickListener(this);
		searchButton.setOnLongClickListener(this);
		searchButton.setAlpha(50);
		searchButton.setEnabled(false);
		progressBar = (ProgressBar) findViewById(R.id.trends_progress);
		progressBar.setVisibility(ProgressBar.VISIBLE);
		hasMedia = false;
		hasMap = false;
		// Set before the first loader starts, so this pass only fills hasMap, hasMedia and
		// hasOther.
		suppressAnnotations = true;
		new TrendLoader();
		// Message 4 is queued after the toast display duration; clicks and long clicks remove it,
		// and onDestroy clears it.
		handler.sendMessageDelayed(handler.obtainMessage(4), ToastHelper.displayDuration);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The loader reads the cursor and the database, so it ends before both are closed, and
		// its messages are dropped along with the delayed message 4.
		try {
			if (loaderThread != null)
				loaderThread.join();
		} catch (InterruptedException e) {
		}
		if (cursor != null)
			cursor.close();
		database.close();
		dbHelper.close();
		handler.removeCallbacksAndMessages(null);
		ToastHelper.cancelToast();
	}

	private void launchVisualization(int visualizationId, String title,
			String symbol) {
		// Only id 0 (map) and id 5 (media gallery) lead to an activity; any other id leaves intent
		// null and nothing starts.
		Intent intent = null;
		switch (visualizationId) {
		case 0:
			intent = new Intent(getApplicationContext(), MapViewActivity2.class);
			break;
		case 1:
			break;
		case 2:
			break;
		case 3:
			break;

		case 4:
			break;
		case 5:
			intent = new Intent(getApplicationContext(),
					MediaGalleryActivity.class);
			break;
		default:
			break;
		}
		if (intent != null) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			Bundle bundle = new Bundle();
			bundle.putString("com.obvovik.Title", title);
			bundle.putString("com.obvovik.Symbol", symbol);
			bundle.putLong("com.obvovik.Timestamp", timestamp - timezoneOffset);
			bundle.putLong("com.obvovik.Timewindow", timewindow);
			intent.putExtras(bundle);
			// A failing start is caught, so the screen simply stays as it is.
			try {
				context.startActivity(intent);
			} catch (Exception exception) {
			}
		}
	}

	@Override
	public boolean onLongClick(View view) {
		// Returning true consumes the long press, so no click follows it.
		handler.removeMessages(4);
		ToastHelper.showToast(getApplicationContext(),
				(String) view.getContentDescription());
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the about item is handled; any other item, or an exception while showing the
		// dialog, returns false.
		try {
			switch (item.getItemId()) {
			case R.id.main_about:				
				AboutDialog.show(this,R.string.Dispatcher_Help,R.string.SensorsAbout);
				return true;
			default:
				return false;
			}
		} catch (Exception exception) {
			return false;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is cleared and re-inflated each time it is prepared, so items never pile up.
		menu.clear();
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.options_about, menu);
		return true;
	}

	private class TrendLoader implements Runnable {
		/**
		 * Constructing a TrendLoader starts it at once on a new thread and records that thread in
		 * loaderThread.
		 */
		TrendLoader() {
			loaderThread = new Thread(this);
			loaderThread.start();
		}

		private void addAnnotationsFor(String symbolString) {
			// Only codes that StoryLabels accepts for the diary mode get an entry; the last
			// argument of postEntry is the type onItemClick switches on: 1 timeline, 2 call log, 3
			// SMS log, 4 tag cloud, 6 table, 7 text.
			if ((StoryLabels.isValidCode(symbolString,diaryMode))){
					
				if (symbolString.compareTo("EB") == 0) {
					postEntry(symbolString,
							getString(R.string.Event_annotations), "", 4);
				}

				else if (symbolString.compareTo("MO") == 0) {
					postEntry(symbolString, getString(R.string.Mood_annotations), "", 4);
				}
				else if (symbolString.compareTo("TR") == 0) {
					postEntry(symbolString, getString(R.string.Running_tasks), "", 4);
				} 
				else if (symbolString.compareTo("TV") == 0) {
					postEntry(symbolString, getString(R.string.Visible_tasks), "", 4);
				} 
				else if (symbolString.compareTo("MA") == 0) {
					postEntry(symbolString, getString(R.string.listened_to), "", 4);
				} 
				else if (symbolString.compareTo("MP") == 0) {
					postEntry(symbolString, getString(R.string.listened_to), "", 4);
				} 
				else if (((symbolString.compareTo("IC") == 0) || (symbolString
						.compareTo("OC") == 0)) && (!callLogAdded)) {
					// The flag is set before posting, so whichever of IC and OC comes second adds
					// nothing.
					callLogAdded = true;
					postEntry(symbolString, getString(R.string.Call_log), "", 2);
				}

				else if (((symbolString.compareTo("SR") == 0) || (symbolString
						.compareTo("SS") == 0)) && (!smsLogAdded)) {
					smsLogAdded = true;
					postEntry(symbolString, getString(R.string.SMS_log), "", 3);
				}

				else if (symbolString.compareTo("GS") == 0) {
					postEntry(symbolString, getString(R.string.Speed), "",1);
				} 
				else if (symbolString.compareTo("GI") == 0) {
					postEntry(symbolString,	getString(R.string.Altitude_GPS), "",1);
				}

				else if (symbolString.compareTo("HP") == 0) {
					postEntry(symbolString, getString(R.string.Heartrate),"[bpm]", 1);
				} 
				
				else if (symbolString.compareTo("BN") == 0) {
					postEntry(symbolString,getString(R.string.No_BT_devices), "[#]", 1);
				} 
				else if (symbolString.compareTo("BT") == 0) {
					postEntry(symbolString, getString(R.string.BT_devices), "", 4);
				} 
				else if (symbolString.compareTo("PU") == 0) {
					postEntry(symbolString, getString(R.string.Air_Pressure),"[hPa]", 1);
					// PU yields two entries, the second under the derived symbol PU2.
					postEntry("PU2", getString(R.string.Altitude_atmospheric),"", 1);
				} 
				else if (symbolString.compareTo("HU") == 0) {
					postEntry(symbolString, getString(R.string.Air_Humidity),"[%]", 1);
				}				
				else if (symbolString.compareTo("TM") == 0) {
					postEntry(symbolString, getString(R.string.Air_Temperature),"", 1);
				}
				else if (symbolString.compareTo("BM") == 0) {
					postEntry(symbolString, getString(R.string.Battery_temperature),"", 1);
				}
				else if (symbolString.compareTo("PD") == 0) {
					postEntry(symbolString, getString(R.string.Pedometer),"[#]", 7);
				}
				else if (symbolString.compareTo("VT") == 0) {
					postEntry(symbolString,	getString(R.string.Weather_temp_C), "", 1);
				}
				else if (symbolString.compareTo("VF") == 0) {
					postEntry(symbolString,	getString(R.string.Weather_temp_F), "", 1);
				}
				
				else if  (symbolString.compareTo("BP") == 0) {
					postEntry(symbolString,	getString(R.string.Blood_Pressure), "[mmHg]", 6);
				}
				
				else if (symbolString.compareTo("Sc") == 0) {
					postEntry(symbolString,	getString(R.string.ScreenOn),"[#]", 7);
				}
				
				else if (symbolString.compareTo("DS") == 0) {
					postEntry(symbolString,	getString(R.string.Data_sent),"", 1);
				}
				else if (symbolString.compareTo("DR") == 0) {
					postEntry(symbolString,	getString(R.string.Data_received),"", 1);
				}
				else if (symbolString.compareTo("MS") == 0) {
					postEntry(symbolString,	getString(R.string.Mobile_data_sent),"", 1);
				}
				else if (symbolString.compareTo("MR") == 0) {
					postEntry(symbolString,	getString(R.string.Mobile_data_received),"", 1);
				}
				
			}
		}

		private void postEntry(String symbolString, String descriptionString,
				String unitString, int visualizationId) {
			Message message;
			// Each entry travels as message 3 with its fields in the bundle; the entries reach the
			// handler in the cursor's symbol order.
			message = handler.obtainMessage(3);
			Bundle bundle = new Bundle();
			bundle.putString("Symbol", symbolString);
			bundle.putString("Description", descriptionString);
			bundle.putString("Unit", unitString);
			bundle.putInt("Visualization", visualizationId);
			message.setData(bundle);
			handler.sendMessage(message);
		}

		@Override
		public void run() {
			// Both messages are obtained up front. An abort path sends 1 and returns, while an
			// exception sends 1 and then still falls through to send 2.
			Message abortMessage = handler.obtainMessage(1);
			Message finishMessage = handler.obtainMessage(2);
			String query;

			try {
				// The queries run only on the first pass; later runs reuse the open cursor,
				// rowCount and symbolColumn.
				if (cursor == null) {
					// airs_sensors_used is tried first, with airs_values as the fallback when it
					// has no rows; e.g. timestamp 1000 and timewindow 500 select Timestamp BETWEEN
					// 1000 AND 1500.
					query = new String(
							"SELECT DISTINCT Symbol from 'airs_sensors_used' WHERE Timestamp"
									+ " BETWEEN " + String.valueOf(timestamp)
									+ " AND "
									+ String.valueOf(timestamp + timewindow)
									+ " ORDER BY Symbol ASC");
					cursor = database.rawQuery(query, null);
					if (cursor == null) {
						handler.sendMessage(abortMessage);
						return;
					}
					rowCount = cursor.getCount();
					if (rowCount == 0) {
						cursor.close();
						query = new String(
								"SELECT DISTINCT Symbol from 'airs_values' WHERE Timestamp"
										+ " BETWEEN "
										+ String.valueOf(timestamp)
										+ " AND "
										+ String.valueOf(timestamp + timewindow)
										+ " ORDER BY Symbol ASC");
						cursor = database.rawQuery(query, null);
						if (cursor == null) {
							handler.sendMessage(abortMessage);
							return;
						}
						rowCount = cursor.getCount();
						// With no rows in either table, only message 1 is sent, never message 2.
						if (rowCount == 0) {
							handler.sendMessage(abortMessage); // No data for sensor
															// in selected
															// timespan!
							return;
						}
					}
					symbolColumn = cursor
							.getColumnIndex("Symbol");
					// getColumnIndex returns -1 when the result has no Symbol column.
					if (symbolColumn == -1) {
						handler.sendMessage(abortMessage); // Column not found
						return;
					}
				}
				// Reset on each run so every run can add its one call-log entry and one SMS-log
				// entry again.
				callLogAdded = false;
				smsLogAdded = false;
				// The rewind is needed because a reused cursor is left past its last row by the
				// previous run.
				cursor.moveToFirst();
				for (index = 0; index < rowCount; index++) {
					String symbolString = cursor.getString(symbolColumn);
					// GI and MW only set flags and never become list entries; every other symbol
					// goes to addAnnotationsFor unless annotations are suppressed.
					if (symbolString.equals("GI")) {
						hasMap = true;
					} else if (symbolString.equals("MW")) {
						hasMedia = true;
					} else {
						hasOther = true;
						if (!suppressAnnotations) {
							addAnnotationsFor(symbolString);
						}
					}
					cursor.moveToNext();
				}

			} catch (Exception e) {
				handler.sendMessage(abortMessage);
			}
			handler.sendMessage(finishMessage);
		}
	}

	/**
	 * position indexes symbols, visualizationTypes, units and the adapter items together.
	 */
	@Override
	public void onItemClick(AdapterView<?> list, View view, int position,
			long id) {
		Intent intent = null;
		Bundle bundle = new Bundle();
		String symbol = symbols.get(position);
		switch (visualizationTypes.get(position).intValue()) {
		case 0:
			intent = new Intent(getApplicationContext(), MapViewActivity2.class);
			break;
		case 1:
			intent = new Intent(getApplicationContext(), TimelineActivity.class);
			// The month's timeline always spans days.
			bundle.putBoolean("com.obvovik.overDays", true);
			// Check if other visualizations than this should be added!!!
			int count = 0;
			// Counts the other timeline entries, those of type 1 whose symbol differs from the
			// clicked one, so they can be handed to the timeline.
			for (int i = 0; i < visualizationTypes.size(); i++) {
				if ((visualizationTypes.get(i).intValue() == 1)
						&& (symbols.get(i).compareTo(symbol) != 0)) {
					count++;
				}
			}

			if (count > 0) {
				String descriptionsArray[] = new String[count];
				String symbolArray[] = new String[count];
				symbols.toArray(symbolArray);
				count = 0;
				for (int i = 0; i < visualizationTypes.size(); i++) {
					if ((visualizationTypes.get(i).intValue() == 1)
							&& (symbols.get(i).compareTo(symbol) != 0)) {
						// Descriptions come from the adapter label at the same index, pairing with
						// symbolArray entry for entry; e.g. with types [1,4,1] and a click on
						// position 0, count is 1 and both arrays hold only position 2's values.
						descriptionsArray[count] = new String(
								visualizationAdapter.getItem(i));
						symbolArray[count] = new String(symbols.get(i));
						count++;
					}
				}
				bundle.putStringArray("Symbols", symbolArray);
				bundle.putStringArray("Descriptions", descriptionsArray);
			}

			break;
		case 2:
			intent = new Intent(getApplicationContext(), CallLogActivity.class);
			break;
		case 3:
			intent = new Intent(getApplicationContext(), SMSLogActivity.class);
			break;
		case 4:
			intent = new Intent(getApplicationContext(), TagCloudActivity.class);
			break;
		case 5:
			break;
		case 6:
			intent = new Intent(getApplicationContext(),
					TableViewActivity.class);
			break;
		case 7:
			intent = new Intent(getApplicationContext(),
					TextViewActivity.class);
			break;
		default:
			break;
		}

		if (intent != null) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// Title is the adapter label, then a space, then the unit at the same position.
			bundle.putString(
					"com.obvovik.Title",
					visualizationAdapter.getItem(position) + ' '
							+ units.get(position));
			bundle.putString("com.obvovik.Symbol", symbols.get(position));
			// The start goes out shifted back by the timezone offset, as in every other launch
			// here.
			bundle.putLong("com.obvovik.Timestamp", timestamp - timezoneOffset);
			bundle.putLong("com.obvovik.Timewindow", timewindow);
			bundle.putBoolean("com.obvovik.average", false);
			intent.putExtras(bundle);
			try {
				// A failing start is caught, so a tap that cannot open anything leaves the screen
				// unchanged.
				context.startActivity(intent);
			} catch (Exception exception) {
			}
		}

	}
}
