/*
 * Robolectric tests that drive the database admin screens end to end against the app's real
 * database. The covered paths are building the time index, importing a picked file, uploading on
 * an alarm and syncing, copying from the recording app, and the info screen. Helpers seed rows
 * through AirsDatabaseHelper or into a separate database file. Others launch OBVOVIK and take the
 * intent it started to build the next screen. setUp makes AsyncTask background work run inline, so
 * each test must still idle the main looper before its results reach the screen, the database or
 * the toasts.
 */
package com.obvovik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.bradatia.database.AIRS_CopyDB;
import com.bradatia.database.AIRS_info;
import com.bradatia.database.AIRS_sync;
import com.bradatia.database.AIRS_upload;
import com.bradatia.database.AirsDatabaseHelper;
import com.obvovik.dbadmin.OBVOVIK_import;
import com.obvovik.dbadmin.OBVOVIK_index;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DbAdminTest {
    private Application app;
    private SharedPreferences preferences;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The same file the app uses as its default preferences, named after the package plus
        // "_preferences", so values the screens write are visible here and values put here are
        // read by the screens.
        preferences = app.getSharedPreferences("com.obvovik_preferences", Context.MODE_MULTI_PROCESS);
        // The screens' AsyncTasks run their background part at once; results still go through the looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /**
     * Every helper that opens the database through the helper's singleton closes it again before a
     * screen under test runs.
     */
    private SQLiteDatabase appDb() {
        return AirsDatabaseHelper.getInstance(app).getWritableDatabase();
    }

    /**
     * Works on any database that has airs_values, so it seeds both the app's database and the
     * foreign copy built by otherDevicesCopy.
     */
    private static void addValue(SQLiteDatabase db, long timestamp, String symbol, String value) {
        ContentValues row = new ContentValues();
        row.put("Timestamp", timestamp);
        row.put("Symbol", symbol);
        row.put("Value", value);
        db.insert("airs_values", null, row);
    }

    /**
     * Month is 1-based; callers taking it from Calendar add 1, e.g. Calendar.MONTH 4 becomes May
     * 5. Types is always 1 here.
     */
    private static void addDay(SQLiteDatabase db, int year, int month, int day) {
        ContentValues row = new ContentValues();
        row.put("Year", year);
        row.put("Month", month);
        row.put("Day", day);
        row.put("Types", 1);
        db.insert("airs_dates", null, row);
    }

    /**
     * Closes the database after counting, so a count between screen steps leaves nothing open for
     * the next screen.
     */
    private long count(String table) {
        SQLiteDatabase db = appDb();
        long count = DatabaseUtils.queryNumEntries(db, table);
        db.close();
        return count;
    }

    /**
     * Reads the toast's own text view rather than the toast message, because the toasts carry a
     * custom view. It throws if no toast has been shown yet.
     */
    private static String toastText() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text)).getText().toString();
    }

    // A database file as another device's copy: values, a day and a note, without airs_sensors_used.
    private File otherDevicesCopy() {
        // The values include an apostrophe ("it's"), and the import test still expects all three
        // rows. The day is today, so the month grid can mark it after the import.
        File file = new File(app.getCacheDir(), "other_device.db");
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        db.execSQL("CREATE TABLE airs_values (Timestamp BIGINT, Symbol CHAR(2), Value TEXT)");
        db.execSQL("CREATE TABLE airs_dates (Year INT, Month INT, Day INT, Types INT)");
        db.execSQL("CREATE TABLE airs_annotations (Year INT, Month INT, Day INT, Annotation TEXT, created BIGINT, modified BIGINT)");
        addValue(db, 1000L, "Rm", "50");
        addValue(db, 2000L, "Rm", "60");
        addValue(db, 3000L, "Lo", "it's");
        Calendar today = Calendar.getInstance();
        addDay(db, today.get(Calendar.YEAR), today.get(Calendar.MONTH) + 1, today.get(Calendar.DAY_OF_MONTH));
        db.execSQL("INSERT INTO airs_annotations VALUES (2024, 5, 1, 'note', 1000, 1000)");
        db.close();
        return file;
    }

    /**
     * setup() runs create, start and resume, and the looper idle runs whatever the screen posted
     * during start-up.
     */
    private OBVOVIK startObvovik() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage("com.obvovik");
        OBVOVIK obvovik = Robolectric.buildActivity(OBVOVIK.class, launch).setup().get();
        ShadowLooper.idleMainLooper();
        return obvovik;
    }

    // The intent OBVOVIK started for the screen, or null
    private static Intent started(OBVOVIK obvovik, Class<?> screen) {
        // Drains the started-activity queue up to the first match, so intents for other screens
        // are consumed. A second call for a different screen can only find intents started after
        // that.
        for (Intent intent; (intent = shadowOf(obvovik).getNextStartedActivity()) != null; )
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(screen.getName()))
                return intent;
        return null;
    }

    // Cloud sync from OBVOVIK's drawer
    private Activity startSync(OBVOVIK obvovik) {
        ((ListView) obvovik.findViewById(R.id.main_left_drawer)).performItemClick(null, 7, 7);
        // Drawer row 7 is the sync row (rows 5 to 9 are templates, import, sync, settings and
        // about, as ObvovikTest checks). The screen is built from the intent the drawer actually
        // started.
        Activity sync = Robolectric.buildActivity(AIRS_sync.class, started(obvovik, AIRS_sync.class)).setup().get();
        ShadowLooper.idleMainLooper();
        return sync;
    }

    // Fires the upload alarm as it is scheduled now (a repeating alarm is scheduled anew after each firing)
    private static void fire(ShadowAlarmManager alarms) {
        // peek only looks at the alarm and fireAlarm delivers it. Idling then lets the upload work
        // finish before the test looks at the files.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void mainScreenStartsIndexWhenTimeIndexIsMissingAndIndexScreenBuildsIt() {
        SQLiteDatabase db = appDb();
        addValue(db, 1000L, "Rm", "50");
        db.close();

        // One value and no time_index make the first launch start the index screen, which builds
        // the index and finishes itself.
        Intent intent = started(startObvovik(), OBVOVIK_index.class);
        OBVOVIK_index index = Robolectric.buildActivity(OBVOVIK_index.class, intent).setup().get();
        ShadowLooper.idleMainLooper();

        assertTrue(index.isFinishing());
        db = appDb();
        Cursor cursor = db.rawQuery("SELECT name from sqlite_master WHERE type = 'index' AND name = 'time_index'", null);
        assertEquals(1, cursor.getCount());
        cursor.close();
        db.close();
        // A second launch now finds time_index and starts no index screen.
        assertNull(started(startObvovik(), OBVOVIK_index.class));
    }

    @Test
    public void drawerImportAddsRowsOfPickedFileAndMonthShowsThem() {
        File file = otherDevicesCopy();
        OBVOVIK obvovik = startObvovik();
        ((ListView) obvovik.findViewById(R.id.main_left_drawer)).performItemClick(null, 6, 6);
        // Drawer row 6 starts the import screen for a result; the result is handed back later to
        // refresh the month.
        org.robolectric.shadows.ShadowActivity.IntentForResult importStart = shadowOf(obvovik).getNextStartedActivityForResult();
        OBVOVIK_import importer = Robolectric.buildActivity(OBVOVIK_import.class, importStart.intent).setup().get();

        // The import screen immediately asks the document picker for a file.
        Intent pick = shadowOf(importer).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        Uri picked = Uri.fromFile(file);
        shadowOf(importer).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        ShadowLooper.idleMainLooper();

        // All three rows of the copy arrive, including the quoted one, together with its day and
        // its note. The toast counts only values.
        assertEquals(3, count("airs_values"));
        assertEquals(1, count("airs_dates"));
        assertEquals(1, count("airs_annotations"));
        assertEquals(picked.toString(), preferences.getString("Obvovik:last_imported_file", ""));
        assertEquals("3 values added", toastText());
        assertTrue(importer.isFinishing());

        // Passing the importer's result code back lets OBVOVIK reload the month, so today's cell
        // from the imported day becomes enabled.
        shadowOf(obvovik).receiveResult(importStart.intent, shadowOf(importer).getResultCode(), null);
        assertTrue(todaysCell(obvovik).isEnabled());
    }

    private static Button todaysCell(OBVOVIK obvovik) {
        GridView grid = obvovik.findViewById(R.id.calendarObvovik);
        String day = Calendar.getInstance().get(Calendar.DAY_OF_MONTH) + "-";
        // Grid entries are strings beginning with the day number and a dash. Adjacent-month
        // padding days contain "GREY". The dash keeps day 1 from matching "11-", and skipping GREY
        // keeps a padding day with the same number from matching.
        for (int position = 0; position < grid.getAdapter().getCount(); position++) {
            String entry = (String) grid.getAdapter().getItem(position);
            if (!entry.contains("GREY") && entry.startsWith(day))
                return grid.getAdapter().getView(position, null, grid).findViewById(R.id.calendar_day_gridcell);
        }
        throw new AssertionError("no cell for today");
    }

    @Test
    public void importCancelledAddsNothing() {
        // Built directly, without OBVOVIK, since only the importer's own handling of a cancelled
        // pick is checked.
        OBVOVIK_import importer = Robolectric.buildActivity(OBVOVIK_import.class, new Intent(app, OBVOVIK_import.class)).setup().get();
        Intent pick = shadowOf(importer).getNextStartedActivityForResult().intent;
        shadowOf(importer).receiveResult(pick, Activity.RESULT_CANCELED, null);

        assertTrue(importer.isFinishing());
        assertEquals(0, count("airs_values"));
        assertEquals("", preferences.getString("Obvovik:last_imported_file", ""));
    }

    @Test
    public void uploadAlarmWritesFileAndSyncOnFreshDatabaseAddsItOnce() {
        // Started first so OBVOVIK is running when the preference change below happens.
        OBVOVIK obvovik = startObvovik();
        SQLiteDatabase db = appDb();
        addValue(db, 5000L, "Rm", "70");
        addValue(db, 6000L, "Rm", "80");
        addDay(db, 2024, 6, 2);
        db.close();

        // The settings page changes UploadFrequency: OBVOVIK schedules the upload
        preferences.edit().putString("UploadFrequency", "60").commit();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // UploadFrequency is in minutes: "60" gives 60 × 60,000 ms = 3,600,000 ms between uploads.
        assertEquals(3600000L, alarms.peekNextScheduledAlarm().getIntervalMs());
        fire(alarms);
        File[] files = new File(app.getExternalFilesDir(null), "cloud").listFiles();
        // One firing with two values and one day gives exactly one file in the external "cloud"
        // folder.
        assertEquals(1, files.length);

        // Another device: a fresh database, the cloud app having brought the file
        app.deleteDatabase("OBVOVIK");
        preferences.edit().remove("SyncTimestamp").commit();
        assertTrue(startSync(obvovik).isFinishing());
        assertEquals("2 values added", toastText());
        assertEquals(2, count("airs_values"));
        assertEquals(1, count("airs_dates"));
        // The sync mark becomes the largest Timestamp brought in: values at 5000 and 6000 leave
        // 6000.
        assertEquals(6000L, preferences.getLong("SyncTimestamp", 0));

        // The same file synced again adds no rows, so neither values nor days are duplicated.
        startSync(obvovik);
        assertEquals("0 values added", toastText());
        assertEquals(2, count("airs_values"));
        assertEquals(1, count("airs_dates"));
    }

    @Test
    public void secondUploadHoldsOnlyNewRecordingsAndFrequencyZeroCancels() {
        preferences.edit().putString("UploadFrequency", "1").commit();
        // Scheduled directly, without OBVOVIK, with a one-minute interval.
        AIRS_upload.schedule(app);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        File cloud = new File(app.getExternalFilesDir(null), "cloud");

        SQLiteDatabase db = appDb();
        addValue(db, 5000L, "Rm", "70");
        db.close();
        fire(alarms);
        assertEquals(1, cloud.listFiles().length);

        // Nothing new: no file
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        fire(alarms);
        assertEquals(1, cloud.listFiles().length);

        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        db = appDb();
        // A value stamped with the current time lies after the first upload, so only it should go
        // into the next file.
        addValue(db, System.currentTimeMillis(), "Rm", "90");
        db.close();
        fire(alarms);
        File[] files = cloud.listFiles();
        assertEquals(2, files.length);
        // Of the two files, the one with the larger name is taken as the newer one; it must hold
        // just the one new row.
        File newest = files[0].getName().compareTo(files[1].getName()) > 0 ? files[0] : files[1];
        SQLiteDatabase file = SQLiteDatabase.openDatabase(newest.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        assertEquals(1, DatabaseUtils.queryNumEntries(file, "airs_values"));
        file.close();

        // A template restores "0": refresh cancels the alarm
        preferences.edit().putString("UploadFrequency", "0").commit();
        // Frequency "0" makes refresh cancel rather than reschedule, leaving no alarm.
        AIRS_upload.refresh(app);
        assertEquals(0, alarms.getScheduledAlarms().size());
    }

    @Test
    public void syncSkipsFileThatIsNoDatabaseAndKeepsAppDatabase() throws Exception {
        SQLiteDatabase db = appDb();
        addValue(db, 100L, "Rm", "1");
        db.close();

        File cloud = new File(app.getExternalFilesDir(null), "cloud");
        cloud.mkdirs();
        FileWriter writer = new FileWriter(new File(cloud, "notes.txt"));
        // A text file in the cloud folder must be passed over without stopping the sync or
        // deleting the file.
        writer.write("not a database, but long enough to hold a page header of sqlite.........................................");
        writer.close();
        // The foreign copy takes a database-style name in the folder, so the sync finds it next to
        // the text file.
        assertTrue(otherDevicesCopy().renameTo(new File(cloud, "OBVOVIK_1")));

        Robolectric.buildActivity(AIRS_sync.class, new Intent(app, AIRS_sync.class)).setup();
        ShadowLooper.idleMainLooper();
        assertEquals("3 values added", toastText());
        // One existing row plus the copy's three gives four; the toast counts only the three
        // added.
        assertEquals(4, count("airs_values"));
        assertTrue(new File(cloud, "notes.txt").exists());
    }

    @Test
    public void copyDialogCopiesDatabaseOfInstalledRecordingApp() throws Exception {
        PackageInfo airs = new PackageInfo();
        airs.packageName = "com.bradatia";
        airs.applicationInfo = new ApplicationInfo();
        airs.applicationInfo.packageName = "com.bradatia";
        // The recording app's data folder is placed beside this app's own, where a real installed
        // package's folder would be.
        airs.applicationInfo.dataDir = new File(app.getDataDir().getParentFile(), "com.bradatia").getPath();
        shadowOf(app.getPackageManager()).installPackage(airs);
        // first_start set and Version 1 suppress the start-up dialogs, so the latest dialog after
        // launch is the copy question.
        preferences.edit().putBoolean("OBVOVIK::first_start", true).putInt("Version", 1).commit();
        // Its camera settings arrive under the keys that CameraFigureLoader reads
        Context airsApp = app.createPackageContext("com.bradatia", Context.CONTEXT_IGNORE_SECURITY);
        PreferenceManager.getDefaultSharedPreferences(airsApp).edit().putBoolean("MediaWatcherHandler::CameraDefault", false)
                .putString("MediaWatcherHandler::CameraDirectory", "/sdcard/Pictures").commit();
        OBVOVIK obvovik = startObvovik();
        // On launch the recording app's camera settings are carried into this app's preferences
        // under the same keys.
        assertFalse(preferences.getBoolean("MediaWatcherHandler::CameraDefault", true));
        assertEquals("/sdcard/Pictures", preferences.getString("MediaWatcherHandler::CameraDirectory", ""));

        // The recording app's database file is written only after launch, through the package
        // context OBVOVIK kept, and before the copy is confirmed.
        File airsFile = OBVOVIK.airsContext.getDatabasePath("AIRS");
        airsFile.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(airsFile, null);
        db.execSQL("CREATE TABLE airs_values (Timestamp BIGINT, Symbol CHAR(2), Value TEXT)");
        addValue(db, 1000L, "Rm", "50");
        addValue(db, 2000L, "Rm", "60");
        db.close();

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.Copy_recordings2), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent service = shadowOf(app).getNextStartedService();
        // The dialog only starts the service; building it and delivering one start command runs
        // the copy, which first goes foreground on the recording channel.
        AIRS_CopyDB copy = Robolectric.buildService(AIRS_CopyDB.class, service).create().startCommand(0, 1).get();
        Notification notification = shadowOf(copy).getLastForegroundNotification();
        assertEquals(app.getString(R.string.Channel_recording), notification.getChannelId());
        ShadowLooper.idleMainLooper();

        assertEquals(2, count("airs_values"));
        // The copied flag records that the copy has been done, and the service stops itself once
        // finished.
        assertTrue(preferences.getBoolean("OBVOVIK::copied_AIRS", false));
        assertTrue(shadowOf(copy).isStoppedBySelf());
    }

    /** Opens the info screen as the general settings page starts it, and waits until its load shows the given value. */
    private AIRS_info openInfoUntilShown(int valueId) throws InterruptedException {
        AIRS_info info = Robolectric.buildActivity(AIRS_info.class, new Intent(app, AIRS_info.class)).setup().get();
        TextView value = info.findViewById(valueId);
        // The info load runs where the AsyncTask override does not reach, so this polls up to 100
        // × 50 ms = 5 s of real time. It returns even if nothing showed, leaving the failure to
        // the test's assertions.
        for (int wait = 0; wait < 100 && value.getText().length() == 0; wait++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        return info;
    }

    @Test
    public void infoShowsCountsOfRows() throws Exception {
        SQLiteDatabase db = appDb();
        addDay(db, 2024, 5, 1);
        addDay(db, 2024, 5, 2);
        addDay(db, 2025, 1, 3);
        // Inserted last but earliest in time: the shown years must still include 2023, so the
        // screen must not go by row order.
        addDay(db, 2023, 12, 31); // an earlier year added later, as an import adds it
        for (int index = 1; index <= 5; index++)
            addValue(db, 1700000000000L + index, "Rm", String.valueOf(index));
        db.close();

        AIRS_info info = openInfoUntilShown(R.id.db_info_text4_value);

        // text4 holds the number of values (5) and text2 the number of days (4). text1, the size,
        // only has to be non-empty.
        assertEquals("5", ((TextView) info.findViewById(R.id.db_info_text4_value)).getText().toString());
        assertEquals("4", ((TextView) info.findViewById(R.id.db_info_text2_value)).getText().toString());
        assertFalse(((TextView) info.findViewById(R.id.db_info_text1_value)).getText().toString().isEmpty());
        assertTrue(((TextView) info.findViewById(R.id.db_info_text3_value)).getText().toString().contains("2023"));
    }

    @Test
    public void infoMeasuresTheCopyInInternalFilesWhenTheStorageSettingIsOff() throws Exception {
        // With the storage setting off the database lives in internal files. The shown size must
        // be that file's length as formatFileSize writes it.
        preferences.edit().putBoolean("Obvovik:DB_storage", false).commit();
        SQLiteDatabase db = appDb();
        addDay(db, 2024, 5, 1);
        db.close();
        TextView size = openInfoUntilShown(R.id.db_info_text1_value).findViewById(R.id.db_info_text1_value);
        assertEquals(android.text.format.Formatter.formatFileSize(app, new File(app.getFilesDir(), "OBVOVIK").length()), size.getText().toString());
    }

    @Test
    public void infoSaysWhenDatabaseIsEmpty() throws Exception {
        Robolectric.buildActivity(AIRS_info.class, new Intent(app, AIRS_info.class)).setup();
        String expected = app.getString(R.string.DB_info_empty);
        // The null check comes first because toastText throws while no toast exists.
        for (int wait = 0; wait < 100 && (ShadowToast.getLatestToast() == null || !toastText().equals(expected)); wait++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(expected, toastText());
    }
}
