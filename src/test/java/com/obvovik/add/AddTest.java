/*
 * Robolectric tests of the annotation screens for text notes, audio notes, location labels and
 * mood backgrounds, plus the location-label dialog opened from the story view. Each test seeds
 * tables of the AirsDatabaseHelper database directly and starts a screen with start, optionally
 * passing a fixed day as a timestamp. It then drives the screen through its views and the latest
 * AlertDialog, and reads the stored rows back with one and count. setUp makes AsyncTask background
 * work run inline so that idling the main looper finishes each load, and clears FileProvider's
 * static root cache; tearDown resets the AsyncTask shadow. LookupGeocoder and galleryReturns
 * supply fixed geocoder and gallery answers.
 */
package com.obvovik.add;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.bradatia.database.AirsDatabaseHelper;
import com.obvovik.R;
import com.obvovik.visualizations.StoryViewActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class AddTest {

	/**
	 * Robolectric's ShadowGeocoder answers only the listener form of getFromLocationName; the
	 * labels screen calls the blocking form, so this shadow gives it a fixed candidate list.
	 */
	@Implements(Geocoder.class)
	public static class LookupGeocoder {
		/**
		 * Static, so it is shared by every geocoder the screen creates; search replaces it before
		 * each lookup.
		 */
		static List<Address> results = new ArrayList<Address>();

		@Implementation
		protected static boolean isPresent() {
			// Reports a geocoder as available, so the labels screen takes its lookup path.
			return true;
		}

		@Implementation
		protected List<Address> getFromLocationName(String name, int max) {
			// Returns the same list whatever the name and maximum, so a search yields exactly what
			// search put in.
			return results;
		}
	}

	private Context context;
	private SQLiteDatabase db;
	/**
	 * Noon on 15 March 2024 in the default zone, passed as com.obvovik.Timestamp. The milliseconds
	 * field is left as Calendar.getInstance set it; the checks only use Year=2024, Month=3,
	 * Day=15.
	 */
	private long dayStamp;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		db = AirsDatabaseHelper.getInstance(context).getWritableDatabase();
		Calendar cal = Calendar.getInstance();
		cal.set(2024, Calendar.MARCH, 15, 12, 0, 0);
		dayStamp = cal.getTimeInMillis();
		// Background work of the screens' AsyncTasks runs in place; results still go through the
		// main looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// FileProvider keeps the roots of the first test's files folder in a static cache.
		((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
	}

	@After
	public void tearDown() {
		// Resets the executor override made in setUp and in
		// moodCameraPhotoKeptWhenScreenRecreated.
		ShadowPausedAsyncTask.reset();
	}

	// ---- helpers ----

	private <T extends Activity> T start(Class<T> type, boolean withDay) {
		Intent intent = new Intent(context, type);
		if (withDay)
			intent.putExtra("com.obvovik.Timestamp", dayStamp);
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		// Delivers the result of the screen's loading task, which is posted to the main looper,
		// before the test touches the list.
		idle();
		return activity;
	}

	private static void idle() {
		ShadowLooper.idleMainLooper();
	}

	private static AlertDialog dialog() {
		// Latest dialog created, which may already be closed; tests check isShowing where that
		// matters.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/**
	 * which is one of the DialogInterface.BUTTON_* constants. Idling afterwards lets the work the
	 * button posted run.
	 */
	private static void press(int which) {
		dialog().getButton(which).performClick();
		idle();
	}

	private static void typeInDialog(int id, String text) {
		((EditText) dialog().findViewById(id)).setText(text);
	}

	private static void click(View view) {
		view.performClick();
		idle();
	}

	private static View row(Activity activity, int listId, int index) {
		// index counts the laid-out child views, that is, the visible rows, not adapter positions;
		// rows further down need scroll first.
		return ((ListView) activity.findViewById(listId)).getChildAt(index);
	}

	/** Scrolls the list so that position is shown, and lays it out again. */
	private static ListView scroll(Activity activity, int listId, int position) {
		ListView list = activity.findViewById(listId);
		// setSelection alone waits for a layout pass; measuring and laying out at the list's
		// current size rebuilds the children at once, so getChildAt reflects the new position.
		list.setSelection(position);
		list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
		list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
		return list;
	}

	private String one(String sql, String... args) {
		Cursor c = db.rawQuery(sql, args);
		try {
			// First column of the first row, or null when the query returns nothing.
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}

	private int count(String table) {
		// table is appended as written, so callers can pass a WHERE clause with it, e.g.
		// count("airs_audionotes WHERE Annotation='0.3gp'").
		return Integer.parseInt(one("SELECT COUNT(*) FROM " + table));
	}

	private void note(int day, String text, long created) {
		// Day and text vary; created is also written as modified, and the month is fixed at 3 to
		// match dayStamp.
		db.execSQL("INSERT INTO airs_annotations (Year, Month, Day, Annotation, created, modified) VALUES (2024, 3, ?, ?, ?, ?)",
				new Object[] { day, text, created, created });
	}

	private static File image(File file) throws Exception {
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		// An 8×8 PNG, so the file is a real image rather than an empty one.
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return file;
	}

	/** Answers the gallery's MediaStore DATA query for any picked uri with one path, or no row for null. */
	public static void galleryReturns(final String path) {
		// Registered under the media authority that picked() uses. The query ignores its arguments
		// and returns one DATA row, or an empty cursor when path is null.
		ShadowContentResolver.registerProviderInternal("media", new ContentProvider() {
			public boolean onCreate() { return true; }
			public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
				MatrixCursor c = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
				if (path != null)
					c.addRow(new Object[] { path });
				return c;
			}
			public String getType(Uri u) { return null; }
			public Uri insert(Uri u, ContentValues v) { return null; }
			public int delete(Uri u, String s, String[] a) { return 0; }
			public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
		});
	}

	public static Intent picked() {
		// A content uri under the media authority, answered by the provider that galleryReturns
		// registers.
		return new Intent().setData(Uri.parse("content://media/external/images/media/7"));
	}

	// ---- text notes ----

	@Test
	public void noteAddStoresDayNoteAndDate() {
		AddNoteActivity activity = start(AddNoteActivity.class, true);
		click(activity.findViewById(R.id.annotation_text_add));
		typeInDialog(R.id.add_text_dialogbox, "It's sunny");
		press(DialogInterface.BUTTON_POSITIVE);

		assertEquals("It's sunny", one("SELECT Annotation FROM airs_annotations WHERE Year=2024 AND Month=3 AND Day=15"));
		// Adding a note also writes a row for the day into airs_dates, with Types 2.
		assertEquals("2", one("SELECT Types FROM airs_dates WHERE Year=2024 AND Month=3 AND Day=15"));
		// The list reloads after the insert and shows the new note.
		assertEquals(1, ((ListView) activity.findViewById(R.id.annotation_text)).getAdapter().getCount());
	}

	@Test
	public void noteEditUpdatesOnlySelectedNoteOfTheDay() {
		// Two notes on the same day plus one on another day, so the edit must change only the row
		// with created 1000.
		note(15, "first", 1000);
		note(15, "second", 2000);
		note(16, "other day", 1000);
		AddNoteActivity activity = start(AddNoteActivity.class, true);
		// Newest first: row 1 is "first".
		click(row(activity, R.id.annotation_text, 1).findViewById(R.id.add_text_entry_string));
		click(activity.findViewById(R.id.annotation_text_edit));
		assertEquals("first", ((EditText) dialog().findViewById(R.id.add_text_dialogbox)).getText().toString());
		typeInDialog(R.id.add_text_dialogbox, "first, edited");
		press(DialogInterface.BUTTON_POSITIVE);

		assertEquals("first, edited", one("SELECT Annotation FROM airs_annotations WHERE Day=15 AND created=1000"));
		long modified = Long.parseLong(one("SELECT modified FROM airs_annotations WHERE Day=15 AND created=1000"));
		// modified is reset to the time of the edit: later than both seeded times and not in the
		// future.
		assertTrue(modified > 2000 && modified <= System.currentTimeMillis());
		assertEquals("second", one("SELECT Annotation FROM airs_annotations WHERE created=2000"));
		assertEquals("other day", one("SELECT Annotation FROM airs_annotations WHERE Day=16"));
	}

	@Test
	public void noteEditCancelKeepsNote() {
		note(15, "first", 1000);
		AddNoteActivity activity = start(AddNoteActivity.class, true);
		click(activity.findViewById(R.id.annotation_text_edit));
		typeInDialog(R.id.add_text_dialogbox, "changed");
		press(DialogInterface.BUTTON_NEGATIVE);

		// Negative closes the dialog without writing anything.
		assertFalse(dialog().isShowing());
		assertEquals("first", one("SELECT Annotation FROM airs_annotations"));
	}

	@Test
	public void noteDeleteRemovesOnlySelectedNote() {
		note(15, "first", 1000);
		note(15, "second", 2000);
		AddNoteActivity activity = start(AddNoteActivity.class, true);
		click(row(activity, R.id.annotation_text, 1).findViewById(R.id.add_text_entry_string));
		click(activity.findViewById(R.id.annotation_text_delete));
		// The delete confirmation shows the selected note's text as its message.
		assertEquals("first", shadowOf(dialog()).getMessage().toString());
		press(DialogInterface.BUTTON_POSITIVE);

		assertEquals("1", one("SELECT COUNT(*) FROM airs_annotations"));
		assertEquals("second", one("SELECT Annotation FROM airs_annotations"));
		// The list is reloaded from the database after the delete.
		assertEquals(1, ((ListView) activity.findViewById(R.id.annotation_text)).getAdapter().getCount());
		// The selection follows the reloaded list
		click(activity.findViewById(R.id.annotation_text_edit));
		assertEquals("second", ((EditText) dialog().findViewById(R.id.add_text_dialogbox)).getText().toString());
	}

	@Test
	public void noteTapAfterScrollSelectsShownNote() {
		// 40 notes, more than fit on the screen, with created running from 1000 to 1039.
		for (int i = 0; i < 40; i++)
			note(15, "note " + i, 1000 + i);
		AddNoteActivity activity = start(AddNoteActivity.class, true);
		// Newest first: the last row shows "note 0".
		ListView list = scroll(activity, R.id.annotation_text, 39);
		// Fewer child views than notes means rows are recycled, so the tapped view must map to the
		// note at its adapter position.
		assertTrue(list.getChildCount() < 40);
		click(list.getChildAt(list.getChildCount() - 1).findViewById(R.id.add_text_entry_string));
		click(activity.findViewById(R.id.annotation_text_delete));

		assertEquals("note 0", shadowOf(dialog()).getMessage().toString());
	}

	@Test
	public void noteInfoShowsCreatedAndModifiedInRecordedZone() {
		// modified is two hours (7200000 ms) after created.
		long created = 1710500000000L;
		long modified = created + 7200000L;
		note(15, "first", created);
		db.execSQL("UPDATE airs_annotations SET modified=?", new Object[] { modified });
		// A TZ value of 3600000 ms recorded just before the note was created. The info toast shows
		// both times shifted by that offset and formatted as GMT, i.e. one hour later than the
		// plain GMT time.
		db.execSQL("INSERT INTO airs_values (Timestamp, Symbol, Value) VALUES (?, 'TZ', '3600000')",
				new Object[] { created - 1000 });
		AddNoteActivity activity = start(AddNoteActivity.class, true);
		click(activity.findViewById(R.id.annotation_text_info));

		SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		String expected = activity.getString(R.string.Add_Blogpost5) + " " + format.format(created + 3600000L)
				+ "\n" + activity.getString(R.string.Add_Blogpost6) + " " + format.format(modified + 3600000L);
		// The screen shows a custom toast layout, so the text is read from its toast_text view.
		TextView toast = (TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text);
		assertEquals(expected, toast.getText().toString());
	}

	// ---- audio notes ----

	private void record(AddAudioActivity activity) {
		// Opens the add dialog and starts recording, which must write into the external files
		// directory under the screen's current fileName; positive then stops it and saves the
		// note.
		click(activity.findViewById(R.id.annotation_audio_add));
		click(dialog().findViewById(R.id.add_audio_dialog_rec));
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(activity.recorder).getState());
		assertEquals(new File(activity.getExternalFilesDir(null), activity.fileName).getAbsolutePath(),
				shadowOf(activity.recorder).getOutputPath());
		press(DialogInterface.BUTTON_POSITIVE);
	}

	@Test
	public void audioRecordsTwiceOnOneScreen() {
		AddAudioActivity activity = start(AddAudioActivity.class, true);
		record(activity);
		// After the first save, the recorder is not left released, so the same screen can record a
		// second time.
		assertNotEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(activity.recorder).getState());
		// Advances the clock, so the second note's created time is later and ORDER BY created DESC
		// returns it first.
		SystemClock.sleep(1000);
		record(activity);

		assertEquals(2, count("airs_audionotes WHERE Year=2024 AND Month=3 AND Day=15"));
		assertEquals(activity.fileName, one("SELECT Annotation FROM airs_audionotes ORDER BY created DESC"));
		assertEquals(2, ((ListView) activity.findViewById(R.id.annotation_audio)).getAdapter().getCount());
		// Two notes on one day still leave a single airs_dates row with Types 2.
		assertEquals("1", one("SELECT COUNT(*) FROM airs_dates WHERE Types=2"));
	}

	@Test
	public void audioBackWhileRecordingLeavesNoneRunning() {
		AddAudioActivity activity = start(AddAudioActivity.class, true);
		click(activity.findViewById(R.id.annotation_audio_add));
		click(dialog().findViewById(R.id.add_audio_dialog_rec));
		dialog().onBackPressed();
		idle();

		// No recording runs on behind a closed dialog.
		assertTrue(dialog().isShowing() || shadowOf(activity.recorder).getState() != ShadowMediaRecorder.STATE_RECORDING);
	}

	private File audioNote(String name) throws Exception {
		// An empty file in the external files directory plus its row, both with created and
		// modified set to 5000.
		File file = new File(context.getExternalFilesDir(null), name);
		new FileOutputStream(file).close();
		db.execSQL("INSERT INTO airs_audionotes (Year, Month, Day, Annotation, created, modified) VALUES (2024, 3, 15, ?, 5000, 5000)",
				new Object[] { name });
		return file;
	}

	@Test
	public void audioPlayStartsSelectedNote() throws Exception {
		File file = audioNote("1.3gp");
		// Registers a 1000 ms duration for this file's data source; ShadowMediaPlayer needs info
		// for a source before it will play it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, Uri.fromFile(file)),
				new ShadowMediaPlayer.MediaInfo(1000, 0));
		AddAudioActivity activity = start(AddAudioActivity.class, true);
		ImageButton play = activity.findViewById(R.id.annotation_audio_play);
		click(play);

		// The play button switches to the pause icon once playback has started.
		assertEquals(android.R.drawable.ic_media_pause, shadowOf(play.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void audioDeleteRemovesRowAndFile() throws Exception {
		File file = audioNote("1.3gp");
		File kept = audioNote("2.3gp");
		// Only the remaining note's file is registered, since Play is pressed only after the
		// delete.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, Uri.fromFile(kept)),
				new ShadowMediaPlayer.MediaInfo(1000, 0));
		AddAudioActivity activity = start(AddAudioActivity.class, true);
		// Newest first: row 1 is "1.3gp".
		click(row(activity, R.id.annotation_audio, 1).findViewById(R.id.add_text_entry_string));
		click(activity.findViewById(R.id.annotation_audio_delete));
		press(DialogInterface.BUTTON_POSITIVE);

		assertEquals("2.3gp", one("SELECT Annotation FROM airs_audionotes"));
		// Deleting a note removes its file as well as its row.
		assertFalse(file.exists());
		// The selection follows the reloaded list: Play plays the remaining note
		ImageButton play = activity.findViewById(R.id.annotation_audio_play);
		click(play);
		assertEquals(android.R.drawable.ic_media_pause, shadowOf(play.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void audioSelectionFollowsRowsWhenScrolled() throws Exception {
		// 40 notes, all with created 5000, more than fit on the screen.
		for (int i = 0; i < 40; i++)
			audioNote(i + ".3gp");
		AddAudioActivity activity = start(AddAudioActivity.class, true);
		// Selects row 1 first, so the later tap has to replace that selection.
		click(row(activity, R.id.annotation_audio, 1).findViewById(R.id.add_text_entry_string));
		// Newest first: the last row shows "0.3gp".
		ListView list = scroll(activity, R.id.annotation_audio, 39);
		click(list.getChildAt(list.getChildCount() - 1).findViewById(R.id.add_text_entry_string));
		scroll(activity, R.id.annotation_audio, 0);
		// After scrolling back to the top, no visible radio button is checked: the selection
		// follows the tapped note, not the recycled row view that showed it.
		for (int i = 0; i < list.getChildCount(); i++)
			assertFalse(((RadioButton) list.getChildAt(i).findViewById(R.id.add_text_entry_check)).isChecked());
		click(activity.findViewById(R.id.annotation_audio_delete));
		press(DialogInterface.BUTTON_POSITIVE);

		// The delete removes only the note that was tapped last.
		assertEquals(0, count("airs_audionotes WHERE Annotation='0.3gp'"));
		assertEquals(39, count("airs_audionotes"));
	}

	// ---- location labels ----

	private void label(long id, int type, String text) {
		// Each seeded label has an empty SensorInfo and Image, coordinates "0.0" and radius 500.
		db.execSQL("INSERT INTO airs_location_labels (ID, Type, SensorInfo, Label, Image, Latitude, Longitude, Radius) VALUES (?, ?, '', ?, '', '0.0', '0.0', 500)",
				new Object[] { id, type, text });
	}

	private String labelColumn(String column) {
		return one("SELECT " + column + " FROM airs_location_labels");
	}

	private View labelRow(Activity activity) {
		return row(activity, R.id.locationlabel_list, 0);
	}

	private void confirm(View row, int id) {
		click(row.findViewById(id));
	}

	/** Opens the row's text dialog, types a place and presses Search; the geocoder finds one place or none. */
	private View search(AddLocationLabelActivity activity, String place, boolean found) {
		// Replaces the shared list before the lookup: one address at 52.5, 13.25 when found,
		// otherwise empty.
		LookupGeocoder.results = new ArrayList<Address>();
		if (found) {
			Address address = new Address(Locale.US);
			address.setAddressLine(0, "Main St 1");
			address.setCountryName("X");
			address.setLatitude(52.5);
			address.setLongitude(13.25);
			LookupGeocoder.results.add(address);
		}

		View row = labelRow(activity);
		click(row.findViewById(R.id.locationlabel_edit));
		typeInDialog(R.id.add_text_dialogbox, place);
		// Positive runs the search; the extra idle lets any work it posted finish before the
		// caller inspects the dialog.
		press(DialogInterface.BUTTON_POSITIVE);
		idle();
		return row;
	}

	@Test
	public void labelAddInsertsPlaceRow() {
		AddLocationLabelActivity activity = start(AddLocationLabelActivity.class, false);
		click(activity.findViewById(R.id.locationlabel_add));
		idle();

		// Add inserts a row with Type 0 and Radius 500 and reloads the list.
		assertEquals(1, count("airs_location_labels WHERE Type=0 AND Radius=500"));
		assertEquals(1, ((ListView) activity.findViewById(R.id.locationlabel_list)).getAdapter().getCount());
	}

	@Test
	@Config(shadows = LookupGeocoder.class)
	public void labelSearchResultStoresPlace() {
		label(1, 0, "");
		AddLocationLabelActivity activity = start(AddLocationLabelActivity.class, false);
		// Switched to Area before the search: the radius follows the chosen type
		((Spinner) labelRow(activity).findViewById(R.id.locationlabel_spinnerType)).setSelection(1);
		idle();
		View row = search(activity, "Main St", true);
		// Each candidate is shown as its first address line and country, joined with a comma.
		assertEquals("Main St 1, X", shadowOf(dialog()).getItems()[0].toString());
		// Choosing the candidate keeps the typed text as the label and takes the candidate's
		// coordinates; confirm then writes the row.
		shadowOf(dialog()).clickOnItem(0);
		idle();
		confirm(row, R.id.locationlabel_confirm);

		assertEquals("Main St", labelColumn("Label"));
		assertEquals("52.5", labelColumn("Latitude"));
		assertEquals("13.25", labelColumn("Longitude"));
		assertEquals("1", labelColumn("Type"));
		// Type 1 stores radius 20000 here, while type 0 in labelShownOnMapTakesMapResult stores
		// 500.
		assertEquals("20000", labelColumn("Radius"));
	}

	@Test
	@Config(shadows = LookupGeocoder.class)
	public void labelSearchWithoutResultClearsText() {
		label(1, 0, "old");
		AddLocationLabelActivity activity = start(AddLocationLabelActivity.class, false);
		View row = search(activity, "Nowhere", false);

		// With no candidates, no choice dialog stays open and the row's label text is emptied,
		// replacing "old".
		assertFalse(dialog().isShowing());
		assertEquals("", ((TextView) row.findViewById(R.id.locationlabel_labelText)).getText().toString());
	}

	@Test
	@Config(shadows = LookupGeocoder.class)
	public void labelShownOnMapTakesMapResult() {
		label(1, 1, "");
		AddLocationLabelActivity activity = start(AddLocationLabelActivity.class, false);
		// Switched from Area to Place before the search
		((Spinner) labelRow(activity).findViewById(R.id.locationlabel_spinnerType)).setSelection(0);
		idle();
		View row = search(activity, "Bob's St", true);
		// The neutral button of the candidate dialog opens the map screen for a result.
		press(DialogInterface.BUTTON_NEUTRAL);

		Intent map = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(AddLocationMapActivity.class.getName(), map.getComponent().getClassName());
		// The map gets the candidates' coordinates and texts as parallel arrays, plus the typed
		// place.
		assertEquals(52.5, map.getDoubleArrayExtra("latitude")[0], 0);
		assertEquals("Main St 1, X", map.getStringArrayExtra("places")[0]);
		assertEquals("Bob's St", map.getStringExtra("place"));

		// The map's result chooses item 0 but with coordinates 48.0 and 11.5, which must win over
		// the geocoder's 52.5 and 13.25.
		shadowOf(activity).receiveResult(map, Activity.RESULT_OK, new Intent().putExtra("selected_item", 0)
				.putExtra("latitude", 48.0).putExtra("longitude", 11.5));
		assertEquals("Bob's St", ((TextView) row.findViewById(R.id.locationlabel_labelText)).getText().toString());
		confirm(row, R.id.locationlabel_confirm);

		assertEquals("Bob's St", labelColumn("Label"));
		assertEquals("48.0", labelColumn("Latitude"));
		assertEquals("11.5", labelColumn("Longitude"));
		assertEquals("0", labelColumn("Type"));
		assertEquals("500", labelColumn("Radius"));
	}

	@Test
	public void labelLastLocationStoresFix() {
		// A last known GPS fix; the neutral button of the text dialog takes the typed label with
		// this fix's coordinates.
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(40.25);
		fix.setLongitude(-3.5);
		shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		label(1, 0, "");
		AddLocationLabelActivity activity = start(AddLocationLabelActivity.class, false);
		View row = labelRow(activity);
		click(row.findViewById(R.id.locationlabel_edit));
		typeInDialog(R.id.add_text_dialogbox, "Here");
		press(DialogInterface.BUTTON_NEUTRAL);
		confirm(row, R.id.locationlabel_confirm);

		assertEquals("Here", labelColumn("Label"));
		assertEquals("40.25", labelColumn("Latitude"));
		assertEquals("-3.5", labelColumn("Longitude"));
	}

	@Test
	public void labelWifiTypeStoresNetwork() {
		WifiConfiguration config = new WifiConfiguration();
		// WifiConfiguration keeps the SSID in quotes; the label is stored with SensorInfo HomeNet,
		// without them.
		config.SSID = "\"HomeNet\"";
		((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).addNetwork(config);
		label(1, 0, "");
		AddLocationLabelActivity activity = start(AddLocationLabelActivity.class, false);
		View row = labelRow(activity);
		((Spinner) row.findViewById(R.id.locationlabel_spinnerType)).setSelection(2);
		idle();
		Spinner network = row.findViewById(R.id.locationlabel_spinnerLocInfo);
		assertEquals(View.VISIBLE, network.getVisibility());
		network.setSelection(0);
		// A type other than place/area takes the typed text as is.
		click(row.findViewById(R.id.locationlabel_edit));
		typeInDialog(R.id.add_text_dialogbox, "Home");
		press(DialogInterface.BUTTON_POSITIVE);
		confirm(row, R.id.locationlabel_confirm);

		assertEquals("2", labelColumn("Type"));
		assertEquals("HomeNet", labelColumn("SensorInfo"));
		assertEquals("Home", labelColumn("Label"));
	}

	@Test
	public void labelWifiRowsOfferOnlyNetworksAndOwnChoice() {
		WifiConfiguration config = new WifiConfiguration();
		config.SSID = "\"HomeNet\"";
		((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).addNetwork(config);
		// Two Wi-Fi rows: OldNet is not a configured network, HomeNet is. Newest ID first puts the
		// OldNet row on top.
		db.execSQL("INSERT INTO airs_location_labels (ID, Type, SensorInfo, Label, Image, Latitude, Longitude, Radius) VALUES (2, 2, 'OldNet', 'a', '', '0.0', '0.0', 500)");
		db.execSQL("INSERT INTO airs_location_labels (ID, Type, SensorInfo, Label, Image, Latitude, Longitude, Radius) VALUES (1, 2, 'HomeNet', 'b', '', '0.0', '0.0', 500)");
		AddLocationLabelActivity activity = start(AddLocationLabelActivity.class, false);

		Spinner first = row(activity, R.id.locationlabel_list, 0).findViewById(R.id.locationlabel_spinnerLocInfo);
		Spinner second = row(activity, R.id.locationlabel_list, 1).findViewById(R.id.locationlabel_spinnerLocInfo);
		// The top row offers HomeNet plus its own stored OldNet and keeps OldNet selected; the
		// second row offers only HomeNet, which is also its own.
		assertEquals(2, first.getCount());
		assertEquals("OldNet", first.getSelectedItem());
		assertEquals(1, second.getCount());
	}

	@Test
	public void labelDeleteRemovesRow() {
		label(1, 0, "gone");
		label(2, 0, "kept");
		AddLocationLabelActivity activity = start(AddLocationLabelActivity.class, false);
		// Newest ID first: row 1 is "gone".
		click(row(activity, R.id.locationlabel_list, 1).findViewById(R.id.locationlabel_delete));
		press(DialogInterface.BUTTON_POSITIVE);
		idle();

		assertEquals("kept", labelColumn("Label"));
		assertEquals(1, ((ListView) activity.findViewById(R.id.locationlabel_list)).getAdapter().getCount());
	}

	@Test
	public void labelCameraPhotoStoresImage() throws Exception {
		label(1, 0, "");
		AddLocationLabelActivity activity = start(AddLocationLabelActivity.class, false);
		View row = labelRow(activity);
		click(row.findViewById(R.id.locationlabel_capture));

		// The camera intent carries a FileProvider content uri as its output.
		Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		assertEquals("com.obvovik.fileProvider", output.getAuthority());
		// Writes the photo where the screen expects the camera to put it: locationlabels/ under
		// the external files directory, named after the uri's last path segment.
		File photo = image(new File(activity.getExternalFilesDir(null), "locationlabels/" + output.getLastPathSegment()));
		// null data, as when a camera has written its result to EXTRA_OUTPUT.
		shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
		confirm(row, R.id.locationlabel_confirm);

		// The row stores the photo's absolute file path.
		assertEquals(photo.getAbsolutePath(), labelColumn("Image"));
	}

	@Test
	public void labelGalleryPhotoStoresImage() throws Exception {
		File photo = image(new File(context.getExternalFilesDir(null), "pick.png"));
		galleryReturns(photo.getAbsolutePath());
		label(1, 0, "");
		AddLocationLabelActivity activity = start(AddLocationLabelActivity.class, false);
		View row = labelRow(activity);
		click(row.findViewById(R.id.locationlabel_image));
		Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// The picked uri is resolved through the media provider's DATA column to the file's path.
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, picked());
		confirm(row, R.id.locationlabel_confirm);

		assertEquals(photo.getAbsolutePath(), labelColumn("Image"));
	}

	@Test
	public void storyLabelDialogStoresLabelAtEventPosition() {
		StoryViewActivity story = start(StoryViewActivity.class, true);
		// Opens the dialog for an image path and a position; confirming stores a label row with
		// both.
		LocationLabelDialog.showLocationLabelDialog(story, "/photos/event.jpg", 52.5, 13.25);
		((Spinner) dialog().findViewById(R.id.set_locationlabel_spinnerType)).setSelection(1);
		typeInDialog(R.id.set_locationlabel_text, "Old town");
		press(DialogInterface.BUTTON_POSITIVE);

		assertEquals("Old town", labelColumn("Label"));
		assertEquals("1", labelColumn("Type"));
		assertEquals("/photos/event.jpg", labelColumn("Image"));
		assertEquals("52.5", labelColumn("Latitude"));
		assertEquals("13.25", labelColumn("Longitude"));
		// Type 1 (chosen on the spinner) gives radius 20000, as on the labels screen.
		assertEquals("20000", labelColumn("Radius"));
	}

	// ---- mood backgrounds ----

	private String moodColumn(String column) {
		return one("SELECT " + column + " FROM airs_mood_backgrounds");
	}

	private View moodRow(AddMoodBackgroundActivity activity) {
		return row(activity, R.id.moodbackground_list, 0);
	}

	@Test
	public void moodAddInsertsRow() {
		AddMoodBackgroundActivity activity = start(AddMoodBackgroundActivity.class, false);
		click(activity.findViewById(R.id.moodbackground_add));
		idle();

		// Add inserts a row with an empty label.
		assertEquals(1, count("airs_mood_backgrounds WHERE Label=''"));
		assertEquals(1, ((ListView) activity.findViewById(R.id.moodbackground_list)).getAdapter().getCount());
	}

	@Test
	public void moodEditStoresLowercaseLabelOnConfirm() {
		db.execSQL("INSERT INTO airs_mood_backgrounds (ID, Label, Image) VALUES (1, 'old', '')");
		AddMoodBackgroundActivity activity = start(AddMoodBackgroundActivity.class, false);
		View row = moodRow(activity);
		click(row.findViewById(R.id.moodbackground_edit));
		typeInDialog(R.id.add_text_dialogbox, "Happy");
		press(DialogInterface.BUTTON_POSITIVE);
		// The dialog alone writes nothing; the typed text is stored, lowercased, only on confirm.
		assertEquals("old", moodColumn("Label"));
		confirm(row, R.id.moodbackground_confirm);

		assertEquals("happy", moodColumn("Label"));
	}

	@Test
	public void moodDeleteRemovesRow() {
		db.execSQL("INSERT INTO airs_mood_backgrounds (ID, Label, Image) VALUES (1, 'sad', '')");
		AddMoodBackgroundActivity activity = start(AddMoodBackgroundActivity.class, false);
		click(moodRow(activity).findViewById(R.id.moodbackground_delete));
		press(DialogInterface.BUTTON_POSITIVE);
		idle();

		// The confirmed delete removes the only row.
		assertEquals(0, count("airs_mood_backgrounds"));
	}

	@Test
	public void moodCameraPhotoStoresImage() throws Exception {
		db.execSQL("INSERT INTO airs_mood_backgrounds (ID, Label, Image) VALUES (1, 'sad', '')");
		AddMoodBackgroundActivity activity = start(AddMoodBackgroundActivity.class, false);
		View row = moodRow(activity);
		click(row.findViewById(R.id.moodbackground_capture));
		Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
		Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// A file:// uri in an intent is refused from API 24 on; the camera gets a content uri.
		assertEquals("com.obvovik.fileProvider", output.getAuthority());
		// Mood photos are written under locationlabels/ as well.
		File photo = image(new File(activity.getExternalFilesDir(null), "locationlabels/" + output.getLastPathSegment()));
		shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
		confirm(row, R.id.moodbackground_confirm);

		assertEquals(photo.getAbsolutePath(), moodColumn("Image"));
	}

	@Test
	public void moodCameraPhotoKeptWhenScreenRecreated() throws Exception {
		db.execSQL("INSERT INTO airs_mood_backgrounds (ID, Label, Image) VALUES (1, 'sad', '')");
		ActivityController<AddMoodBackgroundActivity> controller = Robolectric.buildActivity(AddMoodBackgroundActivity.class).setup();
		idle();
		click(moodRow(controller.get()).findViewById(R.id.moodbackground_capture));
		Uri output = shadowOf(controller.get()).getNextStartedActivityForResult().intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		File photo = image(new File(context.getExternalFilesDir(null), "locationlabels/" + output.getLastPathSegment()));
		// Recreated while the camera is in front; its result reaches the new screen before the rows load.
		List<Runnable> load = new ArrayList<Runnable>();
		ShadowPausedAsyncTask.overrideExecutor(load::add);
		AddMoodBackgroundActivity activity = controller.recreate().get();
		// Delivers the result directly, with request code 102 and no data, as the camera return
		// would reach the new screen.
		activity.onActivityResult(102, Activity.RESULT_OK, null);
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Runs the held load with inline execution restored, then idles so the rows appear; the
		// photo must still reach the row.
		load.get(0).run();
		idle();
		confirm(moodRow(activity), R.id.moodbackground_confirm);

		assertEquals(photo.getAbsolutePath(), moodColumn("Image"));
	}

	@Test
	public void moodGalleryPhotoStoresImage() throws Exception {
		File photo = image(new File(context.getExternalFilesDir(null), "pick.png"));
		galleryReturns(photo.getAbsolutePath());
		db.execSQL("INSERT INTO airs_mood_backgrounds (ID, Label, Image) VALUES (1, 'sad', '')");
		AddMoodBackgroundActivity activity = start(AddMoodBackgroundActivity.class, false);
		View row = moodRow(activity);
		click(row.findViewById(R.id.moodbackground_image));
		Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, picked());
		confirm(row, R.id.moodbackground_confirm);

		assertEquals(photo.getAbsolutePath(), moodColumn("Image"));
	}

	@Test
	public void moodGalleryPickWithoutRowShowsError() {
		// The provider returns an empty cursor, so the picked uri resolves to no path.
		galleryReturns(null);
		db.execSQL("INSERT INTO airs_mood_backgrounds (ID, Label, Image) VALUES (1, 'sad', '')");
		AddMoodBackgroundActivity activity = start(AddMoodBackgroundActivity.class, false);
		click(moodRow(activity).findViewById(R.id.moodbackground_image));
		Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, picked());

		TextView toast = (TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text);
		// With no path, the screen shows the LocationLabelsError text in its custom toast.
		assertEquals(activity.getString(R.string.LocationLabelsError), toast.getText().toString());
	}
}
