/*
 * Shows one day's summary screen for recorded sensor data and opens the matching visualization
 * activities. onCreate opens the shared database, fixes dayStart (the day's midnight in epoch
 * milliseconds), checks airs_dates on the shortcut path, sets up the title and buttons, then
 * starts a SymbolScanner thread and a SummaryLoader task. SymbolScanner reads the day's distinct
 * symbols into the activity-wide cursor, records media and location flags, and posts list entries
 * to handler as what=3 messages. It sends what=1 on an early exit, what=2 when its loop ends, and
 * both after an exception. SummaryLoader tallies camera media, GPS distance, and steps or
 * screen-ons in the background, and writes them into the button texts on the UI thread. onClick
 * and onItemClick pass the chosen symbol, dayStart and a 24-hour window to the launched activity,
 * and onDestroy waits for both background jobs before closing the cursor and database.
 */
package com.obvovik;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bradatia.database.AirsDatabaseHelper;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.obvovik.helpers.AboutDialog;
import com.obvovik.helpers.TimezoneReader;
import com.obvovik.helpers.ToastHelper;
import com.obvovik.helpers.UnitConverter;
import com.obvovik.visualizations.CallLogActivity;
import com.obvovik.visualizations.CameraFigureLoader;
import com.obvovik.visualizations.MapViewActivity2;
import com.obvovik.visualizations.MediaGalleryActivity;
import com.obvovik.visualizations.SMSLogActivity;
import com.obvovik.visualizations.StoryViewActivity;
import com.obvovik.visualizations.TableViewActivity;
import com.obvovik.visualizations.TagCloudActivity;
import com.obvovik.visualizations.TextViewActivity;
import com.obvovik.visualizations.TimelineActivity;
import com.obvovik.visualizations.story.StoryLabels;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class OBVOVIK_sensors extends Activity implements AdapterView.OnItemClickListener, View.OnClickListener, View.OnLongClickListener {
	/**
	 * Receives the what=3 entry messages and the what=1 and what=2 scan results from
	 * SymbolScanner's thread, plus the delayed what=4 message queued in onCreate; the click
	 * handlers and onDestroy remove any pending what=4 message.
	 */
	public final Handler handler = new SensorsHandler(this);
	private Context appContext;
	private SQLiteDatabase database;
	private AirsDatabaseHelper dbHelper;

	/**
	 * Parallel state for the sensor chooser: onItemClick reads the adapter text, symbols, units
	 * and visualizationTypes at one position, and onClick clears all four before a new scan.
	 */
	ArrayAdapter<String> adapter;
	List<String> units, symbols;
	List<Integer> visualizationTypes;
	private boolean callLogShown = false;
	private boolean smsLogShown = false;
	/**
	 * Day's symbol cursor, shared by every SymbolScanner run: once open, a later scan rewinds it
	 * instead of querying again, and onDestroy closes it. onCreate uses it briefly for airs_dates
	 * and resets it to null so the first scan queries.
	 */
	private Cursor cursor;
	/**
	 * rowCount and symbolColumn are set only when SymbolScanner opens the cursor, so a rescan on
	 * the kept cursor reuses them.
	 */
	private int symbolColumn, rowCount, cursorIndex;
	/**
	 * Start of the shown day in epoch milliseconds; the queries and the Intent windows begin here
	 * and span 86,400,000 ms.
	 */
	private long dayStart;
	/**
	 * Offset in milliseconds added to dayStart before the date is formatted in GMT for the title.
	 */
	private long tzOffset;
	/**
	 * Written on SymbolScanner's thread: mediaFound on an MW symbol, hasLocation on GI, hasSymbols
	 * on any other symbol; summaryDisabled, set true in onCreate, stops dispatchSymbol from being
	 * called.
	 */
	boolean mediaFound, hasLocation, summaryDisabled, hasSymbols;

	ImageButton mediaButton, mapButton, timelineButton;
	private ImageButton storyButton;

	private SharedPreferences prefs;// Needed for theme setting

	private TextView distanceView;
	private TextView distanceLabelView;
	private TextView mediaCountView;
	private TextView stepCountView;
	private TextView stepLabelView;
	private TextView annotationView;

	/**
	 * Summary texts start as "--" and keep that value when SummaryLoader finds no matching rows;
	 * otherwise its background thread overwrites them and onPostExecute copies them into the
	 * views.
	 */
	private String distanceValue = new String("--");
	private String mediaCount = new String("--");
	private String stepCount = new String("--");
	private String stepLabel;
	private String distanceLabel;
	/**
	 * Read from preferences in onCreate; picks the row of StoryLabels.relatedCodes used by
	 * SummaryLoader and is passed to StoryLabels.isValidCode when filtering symbols.
	 */
	private int diaryMode = 0;
	private String dateFormat;

	/**
	 * Set on the shortcut path when airs_dates has no row for the day or its Types value is not 1;
	 * onCreate then finishes without setting a layout.
	 */
	private boolean noEntries = false;
	/**
	 * True only for a shortcut Intent that carries a title extra; annotations are shown only in
	 * that case.
	 */
	private boolean fromShortcut;
	private SummaryLoader summaryTask;
	/**
	 * Latest scan thread, joined in onDestroy; each new SymbolScanner replaces it.
	 */
	private Thread scanThread;

	/**
	 * Reads the day's symbols on its own thread and turns each one into chooser entries by posting
	 * messages to handler.
	 */
	private class SymbolScanner implements Runnable {
		SymbolScanner() {
			// Constructing a scanner is enough to start a scan, because the constructor starts the
			// thread itself; callers just write new SymbolScanner().
			scanThread = new Thread(this);
			scanThread.start();
		}

		/** Sends sensor entry message to the handler */
		private void postSensor(String Symbol, String Description, String Unit, int Visualization) {
			// Each entry travels as a what=3 message whose Bundle carries symbol, description,
			// unit text and visualization type, so the chooser list is filled on the handler's
			// thread rather than this one.
			Message msg = handler.obtainMessage(3);
			Bundle b = new Bundle();
			b.putString("Symbol", Symbol);
			b.putString("Description", Description);
			b.putString("Unit", Unit);
			b.putInt("Visualization", Visualization);
			msg.setData(b);
			handler.sendMessage(msg);
		}

		/**
		 * Maps one symbol to zero, one or two entries. Symbols rejected by StoryLabels.isValidCode
		 * for diaryMode post nothing; HP posts a type 1 heart-rate entry and a type 8 calories
		 * entry, and PU posts pressure plus an altitude entry under the derived symbol PU2. The
		 * types are 1 time line, 2 call log, 3 SMS log, 4 tag cloud, 7 table and 8 text, matching
		 * onItemClick's switch.
		 */
		private void dispatchSymbol(String Symbol) {
			// Dispatch the symbol: symbol, description, units, visualization type

			if (StoryLabels.isValidCode(Symbol, diaryMode) == false)
				return;

			if (Symbol.compareTo("Rd") == 0)
				postSensor("Rd", getString(R.string.Random_numbers), "", 1);

			if (Symbol.compareTo("TR") == 0)
				postSensor("TR", getString(R.string.Running_tasks), "", 4);

			if (Symbol.compareTo("TV") == 0)
				postSensor("TV", getString(R.string.Visible_tasks), "", 4);

			if (Symbol.compareTo("MA") == 0)
				postSensor("MA", getString(R.string.listened_to), "", 4);

			if (Symbol.compareTo("MP") == 0)
				postSensor("MP", getString(R.string.listened_to), "", 4);

			// IC and OC share one call-log entry; the flag, reset at the start of each run, lets
			// only the first of them post. With rows sorted ascending, a day that has both posts
			// the entry under IC.
			if ((Symbol.compareTo("IC") == 0) || (Symbol.compareTo("OC") == 0)) {
				if (callLogShown == false) {
					callLogShown = true;
					postSensor(Symbol, getString(R.string.Call_log), "", 2);
				}
			}

			// Same single-entry rule for SR and SS; SR sorts first, so it names the entry when
			// both occur.
			if ((Symbol.compareTo("SR") == 0) || (Symbol.compareTo("SS") == 0)) {
				if (smsLogShown == false) {
					smsLogShown = true;
					postSensor(Symbol, getString(R.string.SMS_log), "", 3);
				}
			}

			if (Symbol.compareTo("CS") == 0)
				postSensor("CS", getString(R.string.Cell_signal), "[dB]", 1);

			if (Symbol.compareTo("GS") == 0)
				postSensor("GS", getString(R.string.Speed), "", 1);

			if (Symbol.compareTo("GI") == 0) {
				postSensor("GI", getString(R.string.Altitude_GPS), "", 1);
			}

			if (Symbol.compareTo("Ro") == 0)
				postSensor("Ro", getString(R.string.Device_Roll), "[degree]", 1);

			if (Symbol.compareTo("Pi") == 0)
				postSensor("Pi", getString(R.string.Device_Pitch), "[degree]", 1);

			if (Symbol.compareTo("Ba") == 0)
				postSensor("Ba", getString(R.string.Battery), "[%]", 1);

			if (Symbol.compareTo("Rm") == 0)
				postSensor("Rm", getString(R.string.Free_RAM), "", 1);

			if (Symbol.compareTo("PD") == 0)
				postSensor("PD", getString(R.string.Pedometer), "[#]", 8);

			if (Symbol.compareTo("IH") == 0)
				postSensor("IH", getString(R.string.Heartrate), "[bpm]", 1);

			if (Symbol.compareTo("HP") == 0) {
				postSensor("HP", getString(R.string.Heartrate), "[bpm]", 1);
				postSensor("HP", getString(R.string.Calories), "[cal]", 8);
			}

			if (Symbol.compareTo("HL") == 0)
				postSensor("HL", getString(R.string.Heartrate_battery), "[%]", 1);

			if (Symbol.compareTo("HI") == 0)
				postSensor("HI", getString(R.string.Instant_Speed), "", 1);

			if (Symbol.compareTo("BP") == 0)
				postSensor("BP", getString(R.string.Blood_Pressure), "[mmHg]", 7);

			if (Symbol.compareTo("BN") == 0)
				postSensor("BN", getString(R.string.No_BT_devices), "[#]", 1);

			if (Symbol.compareTo("BT") == 0)
				postSensor("BT", getString(R.string.BT_devices), "", 4);

			if (Symbol.compareTo("PU") == 0) {
				postSensor("PU", getString(R.string.Air_Pressure), "[hPa]", 1);
				postSensor("PU2", getString(R.string.Altitude_atmospheric), "", 1);
			}

			if (Symbol.compareTo("HU") == 0)
				postSensor("HU", getString(R.string.Air_Humidity), "[%]", 1);

			if (Symbol.compareTo("TM") == 0)
				postSensor("TM", getString(R.string.Air_Temperature), "", 1);
			if (Symbol.compareTo("BM") == 0)
				postSensor("BM", getString(R.string.Battery_temperature), "", 1);
			if (Symbol.compareTo("LI") == 0)
				postSensor("LI", getString(R.string.Light), "[lux]", 1);
			if (Symbol.compareTo("AS") == 0)
				postSensor("AS", getString(R.string.Sound_Pressure), "[dBm]", 1);
			if (Symbol.compareTo("VT") == 0)
				postSensor("VT", getString(R.string.Weather_temp_C), "", 1);
			if (Symbol.compareTo("VF") == 0)
				postSensor("VF", getString(R.string.Weather_temp_F), "", 1);

			if (Symbol.compareTo("Sc") == 0)
				postSensor("Sc", getString(R.string.ScreenOn), "[#]", 8);
			if (Symbol.compareTo("DS") == 0)
				postSensor("DS", getString(R.string.Data_sent), "", 1);
			if (Symbol.compareTo("DR") == 0)
				postSensor("DR", getString(R.string.Data_received), "", 1);
			if (Symbol.compareTo("MS") == 0)
				postSensor("MS", getString(R.string.Mobile_data_sent), "", 1);
			if (Symbol.compareTo("MR") == 0)
				postSensor("MR", getString(R.string.Mobile_data_received), "", 1);
		}

		@Override
		public void run() {
			// Read all measured sensor types, inject them into the sensors user interface.
			Message msg = handler.obtainMessage(1);
			// finishMSG (what=2) goes out after the loop and also after an exception; each early
			// return sends only msg (what=1).
			Message finishMSG = handler.obtainMessage(2);

			try {
				// A cursor kept from an earlier scan skips both queries; the loop below then
				// rewinds it with moveToFirst and reuses rowCount and symbolColumn.
				if (cursor == null) {
					// Read the sensors used list, display symbols needed for the day.
					// Note: Sorted by Symbol instead of ID.
					String query = new String("SELECT DISTINCT Symbol from 'airs_sensors_used' WHERE Timestamp BETWEEN " + String.valueOf(dayStart) + " AND " + String.valueOf(dayStart + 24 * 3600 * 1000) + " ORDER BY Symbol ASC");
					cursor = database.rawQuery(query, null);
					if (cursor == null) {
						handler.sendMessage(msg);// Quit message
						return;
					}

					rowCount = cursor.getCount();
					if (rowCount == 0) { // Maybe _sensors_used wasn't running, read values
						cursor.close();
						// Falls back to the distinct symbols found in airs_values for the same
						// window; the empty first cursor is closed before the field is replaced.
						query = new String("SELECT DISTINCT Symbol from 'airs_values' WHERE Timestamp BETWEEN " + String.valueOf(dayStart) + " AND " + String.valueOf(dayStart + 24 * 3600 * 1000) + " ORDER BY Symbol ASC");
						cursor = database.rawQuery(query, null);
						if (cursor == null) {
							handler.sendMessage(msg);// Quit message
							return;
						}

						rowCount = cursor.getCount();
						if (rowCount == 0) {
							handler.sendMessage(msg);// Quit message
							return;
						}
					}

					symbolColumn = cursor.getColumnIndex("Symbol");
					// -1 means the result has no Symbol column, so the scan stops with what=1.
					if (symbolColumn == -1) {
						handler.sendMessage(msg); // Quit message
						return;
					}
				}

				// Reset here rather than in the constructor, so a rescan of the kept cursor can
				// post the call-log and SMS entries again.
				callLogShown = false;
				smsLogShown = false;

				cursor.moveToFirst();

				String Symbol;
				for (cursorIndex = 0; cursorIndex < rowCount; cursorIndex++) {
					Symbol = cursor.getString(symbolColumn);

					if (Symbol.equals("MW")) {// Media window shown if there is content to show.
						mediaFound = true;
					} else {
						if (Symbol.equals("GI")) {
							hasLocation = true;
						}

						// Any symbol other than MW sets hasSymbols, even one that dispatchSymbol
						// later filters out.
						hasSymbols = true;

						// summaryDisabled is true for the scan started in onCreate, so that scan
						// only records the flags; entries are dispatched only by scans run while
						// it is false.
						if (!summaryDisabled)
							dispatchSymbol(Symbol);
					}

					cursor.moveToNext();
				}

			} catch (Exception e1) {
				handler.sendMessage(msg); // Quit message
			}

			handler.sendMessage(finishMSG);
		}
	}

	/**
	 * Computes the day's summary figures on a background thread: the count of camera media, the
	 * distance between successive GPS fixes, and a step total or screen-on count.
	 */
	private class SummaryLoader extends AsyncTask<String, Long, Long> {
		/**
		 * The task's own cursor, separate from the activity's; doInBackground leaves it open and
		 * onPostExecute closes it.
		 */
		private Cursor cursor;

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Long doInBackground(String... params) {
			StringBuffer clauses = new StringBuffer("");

			// Form query
			String[] relatedCodes = StoryLabels.relatedCodes[diaryMode];
			float distance[] = new float[1]; // Class Location.distanceBetween is used

			try {
				Integer.parseInt(prefs.getString("Obvovik::EventsMax", "10"));
			} catch (Exception e) {
			}

			// Builds an OR list from the diary mode's related codes, e.g. {"BT","MA"} gives
			// "Symbol = 'BT' OR Symbol = 'MA'"; the four codes the summary itself needs are
			// appended after the loop.
			for (int index = 0; index < relatedCodes.length; index++) {
				if (relatedCodes[index].compareTo("MW") == 0) {
				}

				clauses.append("Symbol = '" + relatedCodes[index] + "'");

				// More to come
				if (index < relatedCodes.length - 1) {
					clauses.append(" OR ");
				}
			}

			clauses.append(" OR Symbol = 'GI' OR Symbol = 'MW' OR Symbol = 'PD' OR Symbol = 'Sc'"); // Location, Media, Pedometer, Screen
			// Read all events for the day
			long dayTimestampEnd = dayStart + DateUtils.DAY_IN_MILLIS;
			// Strict > and < leave out rows stamped exactly at either midnight, unlike
			// SymbolScanner's BETWEEN.
			String query = new String("SELECT Value, Symbol from 'airs_values' WHERE Timestamp > " + String.valueOf(dayStart) + " AND Timestamp < " + String.valueOf(dayTimestampEnd) + " AND (" + clauses.toString() + ")");

			cursor = database.rawQuery(query, null);

			// Loop events
			if (cursor == null)
				return (long) 0;

			int valueColumn = cursor.getColumnIndex("Value");
			int symbolColumn = cursor.getColumnIndex("Symbol");
			// On these early returns the "--" defaults stay, and the cursor is left for
			// onPostExecute to close.
			if ((symbolColumn == -1) || (valueColumn == -1))
				return (long) 0;

			int numberRows = cursor.getCount();
			if (numberRows == 0)
				return (long) 0;

			double previousLatitude = 0, previousLongitude = 0, latitude, longitude;
			boolean firstLocation = true;

			cursor.moveToFirst();

			String symbol, value;
			// oldCount starts at Long.MAX_VALUE, so the first PD reading of the day always takes
			// the reset branch and adds 1.
			long newCount, oldCount = Long.MAX_VALUE, stepTotal = 0;
			int screenOnCount = 0, cameraCount = 0;
			float coveredDistance = 0;

			String[] valueFields;

			for (int row = 0; row < numberRows; row++) {
				symbol = cursor.getString(symbolColumn);
				value = cursor.getString(valueColumn);

				// An MW row counts as camera media when the first colon-separated field of its
				// value, trimmed, is exactly camera.
				if (symbol.compareTo("MW") == 0) {// MW events : count camera MW events.
					valueFields = value.split(":");
					if (valueFields[0].trim().compareTo("camera") == 0) {
						cameraCount++;
					}

				} else if (symbol.compareTo("GI") == 0) { // GI events : sum up the distance travelled during the day
					// GI values hold longitude, then latitude, separated by colons. The first fix
					// only seeds the previous position; each later fix adds the metres from
					// Location.distanceBetween, so fixes A, B and C give the A-to-B plus the
					// B-to-C distance.
					valueFields = value.split(":");

					longitude = Double.parseDouble(valueFields[0].trim());

					latitude = Double.parseDouble(valueFields[1].trim());

					if (firstLocation == false) {
						// Measure coordinates using Location class
						Location.distanceBetween(previousLatitude, previousLongitude, latitude, longitude, distance);

						coveredDistance += distance[0];
					} else {
						firstLocation = false;
					}
					previousLatitude = latitude;
					previousLongitude = longitude;
				} else if (symbol.compareTo("PD") == 0) { // Pedometer: accumulate increments of the step counter
					newCount = cursor.getLong(valueColumn);

					// Step readings are cumulative: 100, 130, 160 add 1, then 30, then 30, for 61;
					// a drop such as 160 to 5 adds 1 and later increments count from 5.
					if (oldCount > newCount) {
						stepTotal += 1; // Counter was reset
					} else {
						stepTotal += (newCount - oldCount); // calculate increment
					}
					oldCount = newCount;

				} else if (symbol.compareTo("Sc") == 0) { // Increase screen count if screen has been switched on.
					// Sc values are summed as counts and truncated to int.
					screenOnCount = (int) (screenOnCount + cursor.getLong(valueColumn));
				}
				cursor.moveToNext();
			}

			// When no steps were counted, the same two views show the screen-on total with its own
			// label instead.
			if (stepTotal > 0) {
				stepCount = String.valueOf(stepTotal);
				stepLabel = getString(R.string.StepsWalked);
			} else {
				stepCount = String.valueOf(screenOnCount);
				stepLabel = getString(R.string.ScreenSwitchedOn);
			}

			mediaCount = String.valueOf(cameraCount);

			// Time to format distances.
			float dist = UnitConverter.convert(coveredDistance);
			// Below 100 converted units the distance keeps two decimals (12.3456 becomes "12.35"),
			// otherwise none (250.7 becomes "251"); String.format uses the default locale, so the
			// decimal mark can be a comma.
			if (dist < 100) {
				distanceValue = String.format("%.2f", dist);
			} else {
				distanceValue = String.format("%.0f", dist);
			}

			distanceLabel = UnitConverter.unitLabel + " " + getString(R.string.DistanceTravelled);

			return (long) 0;
		}

		/**
		 * Runs on the UI thread after doInBackground, so the view updates happen here, using the
		 * fields that method wrote.
		 */
		@Override
		protected void onPostExecute(Long result) {
			cursor.close();

			distanceView.setText(distanceValue);
			distanceLabelView.setText(distanceLabel);
			mediaCountView.setText(mediaCount);
			stepCountView.setText(stepCount);
			stepLabelView.setText(stepLabel);
		}

	}

	/** Display selected visualization for selected data field */
	private void openVisualization(int visualizationType, String Title, String Symbol) {

		// Only type 0 map, 5 media gallery and 6 story open anything; any other type returns
		// without starting an activity.
		Intent newActivity = null;
		switch (visualizationType) {
		case 0: // Map
			newActivity = new Intent(getApplicationContext(), MapViewActivity2.class);
			break;
		case 5: // Image Media
			newActivity = new Intent(getApplicationContext(), MediaGalleryActivity.class);
			break;

		case 6: // Story viewer
			newActivity = new Intent(getApplicationContext(), StoryViewActivity.class);
			break;

		default:
			return;
		}

		// Prepare bundle for passing parameters
		newActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		Bundle bundle = new Bundle();

		bundle.putString("com.obvovik.Title", Title); // May be empty
		bundle.putString("com.obvovik.Symbol", Symbol);
		bundle.putLong("com.obvovik.Timestamp", dayStart);// Where to start
		// 24 hours in milliseconds, 86,400,000, which fits in an int.
		bundle.putLong("com.obvovik.Timewindow", 1000 * 3600 * 24);// Length of data
		newActivity.putExtras(bundle);
		// Finally, show the data.
		try {
			// The launch goes through the application context, which Android accepts only with
			// FLAG_ACTIVITY_NEW_TASK as set above; a launch failure is swallowed and nothing is
			// shown.
			appContext.startActivity(newActivity);
		} catch (Exception e) {
		}
	}

	/**
	 * Fills annotationView with the day's text annotations, newest first by row id and separated
	 * by dashed lines, then appends the number of audio notes followed by the Audionotes string.
	 * Returns false when the text query fails or finds no rows, and onCreate then hides the view.
	 */
	private boolean showAnnotations() {
		StringBuffer Annotations = new StringBuffer("");

		Date time = new Date();
		time.setTime(dayStart);
		// Date counts years from 1900 and months from 0, so these adjustments give the calendar
		// year and the 1-based month used in the annotation tables.
		int Year = time.getYear() + 1900;
		int Month = time.getMonth() + 1;
		int Day = time.getDate();
		Cursor local = null;
		String query;
		boolean first = true;

		try {
			query = new String("SELECT Annotation from 'airs_annotations' WHERE Year = " + String.valueOf(Year) + " AND Month = " + String.valueOf(Month) + " AND Day = " + String.valueOf(Day) + " ORDER BY _ROWID_ DESC");

			local = database.rawQuery(query, null);
			if (local == null)
				return false;

			annotationView.scrollTo(0, 0);

			if (local.getCount() == 0) {
				local.close();
				return false;
			}

			int annotationColumn = local.getColumnIndex("Annotation");
			if (annotationColumn == -1) {
				local.close();
				return false;
			}

			local.moveToFirst();

			for (int k = 0; k < local.getCount(); k++) {
				// first turns false after the first row, so each later annotation is preceded by
				// the separator line.
				if (first == false) {
					Annotations.append("\n-----------\n" + local.getString(annotationColumn));
				} else {
					Annotations.append(local.getString(annotationColumn));
				}

				local.moveToNext();
				first = false;
			}
			local.close();
		} catch (Exception e) {
			return false;
		}

		// AUDIO
		try {
			query = new String("SELECT Annotation from 'airs_audionotes' WHERE Year = " + String.valueOf(Year) + " AND Month = " + String.valueOf(Month) + " AND Day = " + String.valueOf(Day) + " ORDER BY _ROWID_ DESC");

			local = database.rawQuery(query, null);
			if (local != null) {
				if (local.getCount() != 0) {
					// The separator goes before the audio count only when text annotations were
					// appended first.
					if (first == false) {
						Annotations.append("\n-----------\n" + String.valueOf(local.getCount()) + getString(R.string.Audionotes));
					} else {
						Annotations.append(String.valueOf(local.getCount()) + getString(R.string.Audionotes));
					}
				}
			}
		} catch (Exception e) {
		}

		try {
			annotationView.setText(Annotations.toString());

			local.close();

			return true;
		} catch (Exception e) {
		}
		return false;
	}

	@Override
	public boolean onLongClick(View v) {
		handler.removeMessages(4); // Remove all hide attempts
		ToastHelper.showToast(getApplicationContext(), (String) v.getContentDescription());

		// Returning true consumes the long press, so Android does not also deliver onClick for it.
		return true;
	}

	@Override
	public void onClick(View v) {
		handler.removeMessages(4); // Remove all hide attempts

		// The chooser list is emptied on every button press, so a time-line dialog fills only with
		// entries posted by the new scan.
		adapter.clear();
		symbols.clear();
		units.clear();
		visualizationTypes.clear();
		adapter.notifyDataSetChanged();

		String Title = new String("");

		int GMS_avail;
		// Main buttons
		switch (v.getId()) {
		case R.id.sensors_timeline: // More sensors
			// Starts a rescan whose what=3 messages fill the adapter while the dialog below is
			// already showing it.
			new SymbolScanner();

			ListView listView = new ListView(this);
			listView.setItemsCanFocus(false);
			listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			listView.setAdapter(adapter);
			// Item taps go to onItemClick, which reads the four parallel lists at the tapped
			// position.
			listView.setOnItemClickListener(this);

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setIcon(R.drawable.sensor_timeline).setTitle(R.string.Choose_visualisation).setView(listView);

			AlertDialog alert = builder.create();
			alert.show();

			break;

		case R.id.sensors_map:

			GMS_avail = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);

			if (GMS_avail == 0) { // Google Play services available
				Title = "Annotated Map";
				openVisualization(0, Title, "GI");
			} else {
				// A non-zero status leads to a toast plus the Play services error dialog with
				// request code 0.
				ToastHelper.showToastRes(getApplicationContext(), R.string.No_Google_Play);
				GooglePlayServicesUtil.getErrorDialog(GMS_avail, this, 0).show();
			}
			break;

		case R.id.sensors_media:
			GMS_avail = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);

			if (GMS_avail == 0) {
				Title = "Media";
				openVisualization(5, Title, "MW");
			} else {
				ToastHelper.showToastRes(getApplicationContext(), R.string.No_Google_Play);
				GooglePlayServicesUtil.getErrorDialog(GMS_avail, this, 0).show();
			}
			break;

		case R.id.sensors_story:
			GMS_avail = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);

			if (GMS_avail == 0) {
				Title = getString(R.string.Your_Story);
				openVisualization(6, Title, ""); // Empty symbol: story of the whole day
			} else {
				ToastHelper.showToastRes(getApplicationContext(), R.string.No_Google_Play);
				GooglePlayServicesUtil.getErrorDialog(GMS_avail, this, 0).show();
			}
			break;
		}

	}

	@Override
	public void onItemClick(AdapterView l, View v, int position, long id) {
		// Open visualization

		Intent newActivity = null;

		// Pass symbol(s) further
		Bundle bundle = new Bundle();

		// adapter, symbols, units and visualizationTypes are all read at the same position, so
		// they must hold their entries in the same order and count.
		String Symbol = symbols.get(position);

		// Dispatches on the entry's visualization type; types not listed here return without
		// launching.
		switch (visualizationTypes.get(position)) {
		case 0: // Map
			newActivity = new Intent(getApplicationContext(), MapViewActivity2.class);
			break;
		case 1: // Time line

			newActivity = new Intent(getApplicationContext(), TimelineActivity.class);

			// Pass the other time line symbols, if any
			int othersAvail = 0;
			// Counts the other time-line entries with a different symbol, e.g. entries CS(1),
			// Ba(1), HP(1), HP(8) with CS tapped give 2 others, Ba and HP; the HP calories entry
			// is type 8 and is not counted.
			for (int k = 0; k < visualizationTypes.size(); k++) {
				if (visualizationTypes.get(k) == 1)
					if (symbols.get(k).compareTo(Symbol) != 0) {
						othersAvail++;
					}
			}
			if (othersAvail > 0) {
				String[] otherSymbols = new String[othersAvail];
				String[] otherDescriptions = new String[othersAvail];

				symbols.toArray(otherSymbols);

				int j = 0;
				for (int k = 0; k < visualizationTypes.size(); k++) {
					if (visualizationTypes.get(k) == 1)
						if (symbols.get(k).compareTo(Symbol) != 0) {
							otherDescriptions[j] = new String(adapter.getItem(k));
							otherSymbols[j] = new String(symbols.get(k));
							j++;
						}
				}
				bundle.putStringArray("Symbols", otherSymbols);
				bundle.putStringArray("Descriptions", otherDescriptions);

				// overDays false is passed only when other symbols are passed with it.
				bundle.putBoolean("com.obvovik.overDays", false);
			}
			break;
		case 2:
			newActivity = new Intent(getApplicationContext(), CallLogActivity.class);
			break;
		case 3:
			newActivity = new Intent(getApplicationContext(), SMSLogActivity.class);
			break;
		case 4: // Tag cloud
			newActivity = new Intent(getApplicationContext(), TagCloudActivity.class);
			break;
		case 5: // Media gal
			newActivity = new Intent(getApplicationContext(), MediaGalleryActivity.class);
			break;
		case 7: // Graph view
			newActivity = new Intent(getApplicationContext(), TableViewActivity.class);
			break;
		case 8: // Text view
			newActivity = new Intent(getApplicationContext(), TextViewActivity.class);
			break;
		default:
			return;
		}

		newActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		// The title is the adapter text followed by the matching units entry.
		String Title = adapter.getItem(position) + " " + units.get(position);

		bundle.putString("com.obvovik.Title", Title);
		bundle.putString("com.obvovik.Symbol", symbols.get(position));
		bundle.putLong("com.obvovik.Timestamp", dayStart); // Where to start
		bundle.putLong("com.obvovik.Timewindow", (long) 24 * 3600 * 1000);// 24 hours
		bundle.putBoolean("com.obvovik.average", false);// Do not use average value or mode
		newActivity.putExtras(bundle);
		// Finally, show the data.
		try {
			appContext.startActivity(newActivity);
		} catch (Exception e) {
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// The scan and the summary read the cursor and the database, so they end before both are
		// closed.
		try {
			if (scanThread != null)
				scanThread.join();
			if (summaryTask != null)
				summaryTask.get();
		} catch (Exception e) {
		}

		if (cursor != null)
			cursor.close();

		if (database != null) {
			database.close();
		}
		if (dbHelper != null)
			dbHelper.close();
		handler.removeMessages(4);// Remove all hide attempts
		ToastHelper.cancelToast();
		if (summaryTask != null)
			summaryTask.cancel(true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Clearing first keeps the about item from being added again each time the menu is
		// prepared.
		menu.clear();
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.options_about, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		try {
			switch (item.getItemId()) {
			case (R.id.main_about):
				AboutDialog.show(this, R.string.Dispatcher_Help, R.string.SensorsAbout);
				return true;

			}
		} catch (Exception e) {
		}
		return false;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

	}

	@Override
	@SuppressLint("SimpleDateFormat")
	public void onCreate(Bundle savedInstanceState) {
		// The extras drive the whole setup: com.obvovik.shortcut chooses the path,
		// com.obvovik.timestamp the day and com.obvovik.title the date pattern.
		Intent newIntent = getIntent();
		appContext = getApplicationContext();
		super.onCreate(savedInstanceState);

		// Open database
		try {
			// Setup stops with finish() when no database is available, since every later step
			// queries it.
			dbHelper = AirsDatabaseHelper.getInstance(getApplicationContext());
			database = dbHelper.getWritableDatabase();
			if (database == null) {
				finish(); // Nothing to do.
				return;
			}
		} catch (Exception e) {
			ToastHelper.showToastRes(getApplicationContext(), R.string.Cannot_open_DB);
			finish(); // Nothing to do.
			return;
		}

		prefs = getSharedPreferences("com.obvovik_preferences", Context.MODE_MULTI_PROCESS); // MODE_MULTIPROCESS, shared preferences
		// The theme is applied before setContentView so the layout inflates with it.
		this.setTheme(prefs.getBoolean("Obvovik:Theme", false) ? R.style.DarkDialogTheme : R.style.LightDialogTheme);

		diaryMode = prefs.getInt("OBVOVIK:diaryMode", 0);// Diary mode
		// Get day identifier (time stamp of midnight)

		Bundle data = newIntent.getExtras();

		// Shortcut path: with a title extra the timestamp extra gives the day and fromShortcut is
		// set; without one the day is today's local midnight.
		if (data.getBoolean("com.obvovik.shortcut")) {
			Calendar cal1;

			if (data.getString("com.obvovik.title") != null) { // We have timestamp
				dayStart = data.getLong("com.obvovik.timestamp");
				cal1 = Calendar.getInstance(Locale.getDefault());
				cal1.setTimeInMillis(dayStart);
				fromShortcut = true;
			} else {
				cal1 = Calendar.getInstance(Locale.getDefault());

				cal1.set(Calendar.HOUR_OF_DAY, 0);
				cal1.set(Calendar.MINUTE, 0);
				cal1.set(Calendar.SECOND, 0);
				cal1.set(Calendar.MILLISECOND, 0);

				dayStart = cal1.getTimeInMillis();
			}

			// Time zone offset, including DST if currently in effect
			TimeZone tz = cal1.getTimeZone();

			// OBVOVIK.timezoneOffset is the raw offset plus the DST savings when the current
			// moment, not dayStart, falls in daylight time, e.g. 3,600,000 + 3,600,000 = 7,200,000
			// ms.
			OBVOVIK.timezoneOffset = tz.getRawOffset();

			// tz.getDSTSavings() will tell how many milliseconds will be added if currently in DST.
			Date now = new Date();
			now.setTime(System.currentTimeMillis());

			if (tz.inDaylightTime(now)) {
				OBVOVIK.timezoneOffset += (long) tz.getDSTSavings();
			}

			// Check that entries exist for the given day
			CameraFigureLoader.initForMonth(appContext, 1 + cal1.get(Calendar.MONTH), cal1.get(Calendar.YEAR));
			// Calendar months are 0-based, hence 1 + MONTH for the month matched in airs_dates and
			// passed to CameraFigureLoader.
			String query = new String("SELECT Types from 'airs_dates' WHERE Year = " + String.valueOf(cal1.get(Calendar.YEAR)) + " AND Month = " + String.valueOf(1 + cal1.get(Calendar.MONTH)) + " AND Day = " + String.valueOf(cal1.get(Calendar.DAY_OF_MONTH)));
			cursor = database.rawQuery(query, null);
			if (cursor.getCount() != 0) {
				int typeColumn = cursor.getColumnIndex("Types");
				cursor.moveToFirst();

				int Types = cursor.getInt(typeColumn);
				// Only a Types value of 1 counts as a day with entries; any other value, or no row
				// at all, sets noEntries and the activity finishes.
				if (Types != 1) {
					Toast.makeText(appContext, getString(R.string.Nothing_today), Toast.LENGTH_LONG).show();
					noEntries = true;
				}
			} else {
				Toast.makeText(appContext, getString(R.string.Nothing_today), Toast.LENGTH_LONG).show();
				noEntries = true;
			}

			cursor.close();
			cursor = null;

		} else {
			// The non-shortcut path takes dayStart directly and never checks airs_dates, so
			// noEntries stays false.
			dayStart = data.getLong("com.obvovik.timestamp");
		}

		if (!noEntries) {
			setContentView(R.layout.dispatcher);

			tzOffset = TimezoneReader.getLastTimezone(appContext, dayStart);

			dateFormat = new String("MMM dd");// Default

			if (data.getString("com.obvovik.title") != null) {
				dateFormat = data.getString("com.obvovik.title");
			}

			// The title extra, when present, is the SimpleDateFormat pattern. Formatting in GMT+0
			// after adding tzOffset shows the wall-clock date for that offset: with tzOffset
			// 7,200,000, a local midnight stored 7,200,000 ms before UTC midnight lands exactly on
			// that day.
			SimpleDateFormat dateFmt = new SimpleDateFormat(dateFormat);
			dateFmt.setTimeZone(TimeZone.getTimeZone("GMT+0"));

			Date date = new Date();
			date.setTime(dayStart + tzOffset);

			if (data.getString("com.obvovik.title") != null) {
				setTitle(getString(R.string.Dispatcher_history) + " " + dateFmt.format(date));
			} else {
				setTitle(getString(R.string.Dispatcher) + " " + dateFmt.format(date));
			}

			// Main buttons
			adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice);
			symbols = new ArrayList<String>();
			units = new ArrayList<String>();
			visualizationTypes = new ArrayList<Integer>();

			storyButton = (ImageButton) findViewById(R.id.sensors_story);
			storyButton.setOnClickListener(this);
			storyButton.setOnLongClickListener(this);

			// Main buttons
			mediaButton = (ImageButton) findViewById(R.id.sensors_media);
			mediaButton.setOnClickListener(this);
			mediaButton.setOnLongClickListener(this);

			// ImageButton alpha runs from 0 to 255, so 50 draws the media, map and time-line
			// buttons faint, and they start disabled; the story button stays enabled.
			mediaButton.setAlpha(50);
			mediaButton.setEnabled(false);

			// Main buttons
			mapButton = (ImageButton) findViewById(R.id.sensors_map);
			mapButton.setOnClickListener(this);
			mapButton.setOnLongClickListener(this);

			mapButton.setAlpha(50);
			mapButton.setEnabled(false);

			timelineButton = (ImageButton) findViewById(R.id.sensors_timeline);
			timelineButton.setOnClickListener(this);
			timelineButton.setOnLongClickListener(this);

			timelineButton.setAlpha(50);
			timelineButton.setEnabled(false);

			distanceView = (TextView) findViewById(R.id.sensors_map_text);
			distanceLabelView = (TextView) findViewById(R.id.sensors_map_text2);
			mediaCountView = (TextView) findViewById(R.id.sensors_media_text);
			stepCountView = (TextView) findViewById(R.id.sensors_timeline_text);
			stepLabelView = (TextView) findViewById(R.id.sensors_timeline_text2);
			annotationView = (TextView) findViewById(R.id.sensors_AnnotationDay);

			// showAnnotations runs only for a shortcut with a title, and its false result hides
			// the view.
			if ((fromShortcut) && (showAnnotations())) {
				annotationView.setVisibility(View.VISIBLE);
			} else {
				annotationView.setVisibility(View.GONE);
			}

			mediaFound = false;
			hasLocation = false;
			// summaryDisabled is set before the scan starts, so the first scan posts no chooser
			// entries.
			summaryDisabled = true;

			// Distance unit
			UnitConverter.applyUnitConversion(this, "GI");

			// Scan the symbols of the day in the background
			new SymbolScanner();

			// The summary task runs alongside the scan; both read database, which onDestroy closes
			// only after waiting for them.
			summaryTask = new SummaryLoader();
			summaryTask.execute("");

			// Queues the what=4 message after ToastHelper.displayDuration; any click, any long
			// click and onDestroy remove it first.
			handler.sendMessageDelayed(handler.obtainMessage(4), ToastHelper.displayDuration);
		} else {
			// With no entries for the day, the activity finishes without showing the layout.
			finish();// Quit activity
		}
	}
}
