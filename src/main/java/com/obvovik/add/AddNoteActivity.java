/*
 * Lists the notes stored for one calendar day and lets the user add, edit, delete or inspect them
 * through dialogs. onCreate reads the timestamp extra, opens the writable database, picks the
 * theme, wires the four buttons to this activity and then calls loadAnnotations. loadAnnotations
 * turns the timestamp into year, month and day, queries airs_annotations for that date newest
 * first, and fills three parallel lists that NoteAdapter shows. selectedIndex is shared with the
 * adapter and the dialog listeners and tells the edit, delete and info buttons which note to act
 * on; tapping a row's text changes it.
 */
package com.obvovik.add;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.format.Time;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.bradatia.database.AirsDatabaseHelper;
import com.obvovik.R;
import com.obvovik.helpers.TimezoneReader;
import com.obvovik.helpers.ToastHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Shows the notes for one calendar day, taken from the "com.obvovik.Timestamp" extra. Also serves
 * as click listener for the four buttons and for every row's text view.
 */
public class AddNoteActivity extends Activity implements View.OnClickListener {

	/**
	 * Adapter over the activity's annotations list. It keeps every holder it inflates so that a
	 * tapped text view can be traced back to its row and radio button.
	 */
	private class NoteAdapter extends BaseAdapter {

		/**
		 * One per inflated row; index is rewritten on every bind, so it names the item the row
		 * shows now.
		 */
		class NoteViewHolder {
			TextView text;
			RadioButton radio;
			int index;
		}

		/**
		 * The same list object as the activity's annotations, so items that loadAnnotations adds
		 * after the adapter is built still appear here.
		 */
		private List<String> items;
		/**
		 * Only grows, by one entry per newly inflated row; recycled rows reuse their existing
		 * holder.
		 */
		private List<NoteViewHolder> holders;
		private LayoutInflater inflater;

		public NoteAdapter(Context context, List<String> notes) {
			items = notes;
			holders = new ArrayList<NoteViewHolder>();
			inflater = LayoutInflater.from(context);
		}

		/**
		 * Checks the radio of the row whose text view was tapped and unchecks all the others.
		 * Returns the index of the item that row shows, or -1 if no holder owns the view. Rows
		 * are recycled, so there are only as many holders as rows inflated, each bound to the
		 * item it shows last.
		 */
		public int selectItemForView(View view) {
			for (int c = 0; c < holders.size(); c++) {
				// Matched by identity, because the click listener receives the exact TextView
				// instance that a holder stores.
				if (holders.get(c).text == view) {
					holders.get(c).radio.setChecked(true);
					for (int i = 0; i < holders.size(); i++) {
						if (i == c) {
							continue;
						}
						holders.get(i).radio.setChecked(false);
					}
					return holders.get(c).index;
				}
			}
			return -1;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int index) {
			return items.get(index);
		}

		@Override
		public long getItemId(int index) {
			return index;
		}

		@Override
		public View getView(int index, View view, ViewGroup group) {

			NoteViewHolder holder;

			// A null view means the list has no row to recycle, so a new one is inflated and its
			// holder is created and registered.
			if (view == null) {
				view = inflater.inflate(R.layout.add_text_entry, null);

				holder = new NoteViewHolder();

				holder.text = (TextView) view
						.findViewById(R.id.add_text_entry_string);
				// The text's id is not one of the four button ids, so its clicks land in the
				// default branch of onClick.
				holder.text.setOnClickListener(activity);
				holder.radio = (RadioButton) view
						.findViewById(R.id.add_text_entry_check);

				view.setTag(holder);
				holders.add(holder);
			} else {
				holder = (NoteViewHolder) view.getTag();
			}

			// The holder's text and index are rebound every time, because a recycled row may have
			// shown another item before.
			holder.text.setText(items.get(index));
			holder.index = index;

			// Only the row of the selected note is checked, also when a recycled row is bound.
			holder.radio.setChecked(index == selectedIndex);

			return view;
		}

	};

	/**
	 * Holds this instance so the adapter and the dialog listeners can be handed the activity; it
	 * is set in onCreate before any row is built.
	 */
	private AddNoteActivity activity;

	private Bundle extras;

	/**
	 * Milliseconds taken from the intent extra; loadAnnotations only uses the calendar day it
	 * falls on.
	 */
	private long timestamp;

	private SharedPreferences preferences;

	EditText textInput;

	/**
	 * Month is kept 1-based: Calendar.MONTH counts from 0, so loadAnnotations adds 1, and March
	 * (2) is stored as 3.
	 */
	int month = 1;
	int year = 1970;
	int day = 1;

	private ImageButton addButton;
	private ImageButton editButton;
	private ImageButton deleteButton;
	private ImageButton infoButton;

	/**
	 * Position into annotations, createdTimes and modifiedTimes. It is reset to 0 on every load,
	 * which is the newest note because the query sorts by row id descending.
	 */
	int selectedIndex;

	private NoteAdapter adapter;
	private ListView annotationList;

	/**
	 * Parallel lists: index i in annotations, createdTimes and modifiedTimes all describe the same
	 * database row.
	 */
	List<String> annotations;
	List<Long> createdTimes;
	private List<Long> modifiedTimes;

	SQLiteDatabase database;
	private AirsDatabaseHelper databaseHelper;

	/**
	 * Rebuilds the lists and the adapter from the database and enables the edit, delete and info
	 * buttons only when the day has notes.
	 */
	final void loadAnnotations() {

		annotations.clear();
		createdTimes.clear();
		modifiedTimes.clear();
		selectedIndex = 0;
		// A fresh adapter drops the holders of rows from the previous list.
		adapter = new NoteAdapter(this, annotations);
		annotationList.setAdapter(adapter);

		try {
			// Calendar uses the device's default time zone, so the day chosen depends on where the
			// device is set.
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(timestamp);

			year = cal.get(Calendar.YEAR);
			month = cal.get(Calendar.MONTH) + 1;
			day = cal.get(Calendar.DAY_OF_MONTH);
		} catch (Exception e) {
			finish();
		}

		Cursor selectCursor = null;

		// If this query throws, the two ALTER statements add the created and modified columns and
		// selectCursor stays null, so the block below runs the same query again.
		try {
			StringBuilder sqlBuilder = new StringBuilder();
			sqlBuilder
					.append("SELECT Annotation, created, modified from 'airs_annotations' WHERE Year = ");
			sqlBuilder.append(String.valueOf(year)).append(" AND Month = ");
			sqlBuilder.append(String.valueOf(month)).append(" AND Day = ");
			sqlBuilder.append(String.valueOf(day)).append(
					" ORDER BY _ROWID_ DESC");

			String sqlString = new String(sqlBuilder.toString());

			selectCursor = database.rawQuery(sqlString, null);

		} catch (Exception e) {
			// Older version of database detected - update it
			String upgradeString = "alter table 'airs_annotations' add created BIGINT";
			database.execSQL(upgradeString);

			upgradeString = "alter table 'airs_annotations' add modified BIGINT";
			database.execSQL(upgradeString);
		}

		try {

			// Only reached with a null cursor after the columns were added above.
			if (selectCursor == null) {

				StringBuilder sqlBuilder = new StringBuilder();
				sqlBuilder
						.append("SELECT Annotation, created, modified from 'airs_annotations' WHERE Year = ");
				sqlBuilder.append(String.valueOf(year)).append(" AND Month = ");
				sqlBuilder.append(String.valueOf(month)).append(" AND Day = ");
				sqlBuilder.append(String.valueOf(day)).append(
						" ORDER BY _ROWID_ DESC");

				String sqlString = new String(sqlBuilder.toString());

				selectCursor = database.rawQuery(sqlString, null);
			}

			if (selectCursor == null) {
				finish();
			}

			// With no rows, the edit, delete and info buttons are disabled because each of them
			// reads the lists at selectedIndex.
			if (selectCursor.getCount() == 0) {
				selectCursor.close();
				editButton.setEnabled(false);
				deleteButton.setEnabled(false);
				infoButton.setEnabled(false);
			} else {

				// Columns are looked up by name, so the result does not depend on the column order
				// in the SELECT.
				int annotationColumn = selectCursor.getColumnIndex("Annotation");
				int createdColumn = selectCursor.getColumnIndex("created");
				int modifiedColumn = selectCursor.getColumnIndex("modified");

				if (annotationColumn == -1) {
					finish();
				}

				annotations.clear();
				selectCursor.moveToFirst();

				// Reads exactly getCount rows, moving the cursor forward once per row after it has
				// been placed on the first.
				for (int i = 0; i < selectCursor.getCount(); i++) {

					annotations.add(selectCursor.getString(annotationColumn));

					createdTimes.add(selectCursor.getLong(createdColumn));
					modifiedTimes.add(selectCursor.getLong(modifiedColumn));

					selectCursor.moveToNext();

				}

				annotationList.invalidate();
				selectCursor.close();

				editButton.setEnabled(true);
				deleteButton.setEnabled(true);
				infoButton.setEnabled(true);
			}

		} catch (Exception e) {
			if (selectCursor != null) {
				selectCursor.close();
			}
			finish();
		}

	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Back is handled when the key is released; the event is still passed on to the
		// superclass.
		if (event.getAction() == KeyEvent.ACTION_UP) {
			if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
				finish();
			}
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	public void onClick(View view) {

		AlertDialog dialog;
		AlertDialog.Builder builder;

		View addView;

		switch (view.getId()) {

		// A new dialog layout is inflated on every click, and textInput is repointed to its
		// EditText, which NoteSaveListener reads when OK is pressed.
		case R.id.annotation_text_add:

			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			addView = inflater.inflate(R.layout.add_text_dialog, null);
			textInput = (EditText) addView
					.findViewById(R.id.add_text_dialogbox);
			textInput.setMovementMethod(new ScrollingMovementMethod());
			textInput.setText("");

			builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.Add_Blogpost2).setView(addView)
					.setNegativeButton(R.string.Cancel,
							new NoteCancelListener(activity))
					.setPositiveButton("OK", new NoteSaveListener(activity));
			dialog = builder.create();

			dialog.show();

			break;
		case R.id.annotation_text_edit:

			LayoutInflater editInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			addView = editInflater.inflate(R.layout.add_text_dialog, null);
			textInput = (EditText) addView
					.findViewById(R.id.add_text_dialogbox);
			textInput.setMovementMethod(new ScrollingMovementMethod());
			// The edit dialog starts with the text of the selected note.
			textInput.setText(annotations.get(selectedIndex));

			builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.Add_Blogpost3).setView(addView)
					.setNegativeButton(R.string.Cancel,
							new NoteEditCancelListener(activity))
					.setPositiveButton("OK", new NoteEditSaveListener(activity));
			dialog = builder.create();

			dialog.show();

			break;

		case R.id.annotation_text_delete:

			builder = new AlertDialog.Builder(this);
			// The confirmation shows the full text of the note that will be deleted.
			builder.setTitle(R.string.Add_Blogpost4)
					.setMessage(annotations.get(selectedIndex))
					.setNegativeButton(R.string.Cancel,
							new NoteDeleteCancelListener(activity))
					.setPositiveButton("OK", new NoteDeleteListener(activity));
			dialog = builder.create();

			dialog.show();

			break;

		case R.id.annotation_text_info:

			Time createdTime = new Time();
			// Both clocks are set to GMT+0, and the value TimezoneReader returns for each stamp is
			// added to it before formatting, so the shown fields are the raw stamp shifted by that
			// amount.
			createdTime.switchTimezone("GMT+0");

			Time modifiedTime = new Time();
			modifiedTime.switchTimezone("GMT+0");

			long createdStamp = createdTimes.get(selectedIndex);
			long modifiedStamp = modifiedTimes.get(selectedIndex);

			createdStamp += TimezoneReader.getLastTimezone(activity,
					createdTimes.get(selectedIndex));
			modifiedStamp += TimezoneReader.getLastTimezone(activity,
					modifiedTimes.get(selectedIndex));

			createdTime.set(createdStamp);
			modifiedTime.set(modifiedStamp);

			StringBuilder strBuilder = new StringBuilder();
			strBuilder.append(getString(R.string.Add_Blogpost5));
			strBuilder.append(" ");
			strBuilder.append(createdTime
					.format(getString(R.string.TimeFormat)));
			strBuilder.append("\n");
			strBuilder.append(getString(R.string.Add_Blogpost6));
			strBuilder.append(" ");
			strBuilder.append(modifiedTime
					.format(getString(R.string.TimeFormat)));

			ToastHelper.showToast(getApplicationContext(), strBuilder.toString());

			break;

		default:

			// Any other view that reaches here is a row's text view, since only those and the four
			// buttons use this listener.
			selectedIndex = adapter.selectItemForView(view);

			break;

		}

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreate(Bundle savedState) {

		Intent intent = this.getIntent();
		super.onCreate(savedState);

		this.activity = this;

		extras = intent.getExtras();
		// The day to show comes from this extra, read as milliseconds.
		timestamp = extras.getLong("com.obvovik.Timestamp");

		databaseHelper = AirsDatabaseHelper.getInstance(getApplicationContext());
		database = databaseHelper.getWritableDatabase();

		preferences = this.getSharedPreferences("com.obvovik_preferences", Context.MODE_MULTI_PROCESS);

		// The stored "Obvovik:Theme" preference chooses between the dark and the light dialog
		// theme.
		boolean darkTheme = preferences.getBoolean("Obvovik:Theme", false);

		if (darkTheme) {
			// setTheme must run before setContentView so the inflated layout uses it. A true
			// "Obvovik:Theme" selects the dark theme.
			this.setTheme(R.style.DarkDialogTheme);
		} else {
			this.setTheme(R.style.LightDialogTheme);
		}

		setContentView(R.layout.add_text);

		annotationList = (ListView) findViewById(R.id.annotation_text);

		annotationList.setItemsCanFocus(true);
		annotationList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		annotationList.setSelected(true);
		annotationList.setEnabled(true);

		// The lists have to exist before loadAnnotations, which clears them first.
		annotations = new ArrayList<String>();
		createdTimes = new ArrayList<Long>();
		modifiedTimes = new ArrayList<Long>();

		addButton = (ImageButton) findViewById(R.id.annotation_text_add);
		addButton.setOnClickListener(this);

		editButton = (ImageButton) findViewById(R.id.annotation_text_edit);
		editButton.setOnClickListener(this);

		deleteButton = (ImageButton) findViewById(R.id.annotation_text_delete);
		deleteButton.setOnClickListener(this);

		infoButton = (ImageButton) findViewById(R.id.annotation_text_info);
		infoButton.setOnClickListener(this);

		// Runs last, because it uses the list view, the three lists and the edit, delete and info
		// buttons set up above.
		loadAnnotations();
	}

	@Override
	public void onDestroy() {

		super.onDestroy();

		// The database is closed first and then the helper that opened it.
		database.close();
		databaseHelper.close();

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
