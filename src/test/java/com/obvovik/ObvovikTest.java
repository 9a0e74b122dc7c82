/*
 * Robolectric tests for the main calendar screen OBVOVIK and the screens it opens: the month grid,
 * month changes, day taps, the trial limit, the drawer, first-start and version dialogs,
 * shortcuts, the photo panel and the update download. Helpers insert rows through
 * AirsDatabaseHelper, launch the screen and drain the activities it starts at once. They then find
 * a day's button through the grid's own adapter. Tests share the default preferences file with the
 * app, and many assertions depend on today's date, captured once per test.
 */
package com.obvovik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bradatia.database.AirsDatabaseHelper;
import com.obvovik.helpers.PreferencesRestorer;
import com.obvovik.visualizations.StoryTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class ObvovikTest {
    private Application app;
    private SharedPreferences preferences;
    /**
     * Taken once when the test object is made; tests assume the date does not change while they
     * run.
     */
    private final Calendar today = Calendar.getInstance();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        preferences = app.getSharedPreferences("com.obvovik_preferences", Context.MODE_MULTI_PROCESS);
    }

    /**
     * Arguments alternate column name and value; an odd count throws on the missing value. Every
     * value is stored as its string form, e.g. 2024 as "2024".
     */
    private void insert(String table, Object... columnsAndValues) {
        SQLiteDatabase db = AirsDatabaseHelper.getInstance(app).getWritableDatabase();
        ContentValues values = new ContentValues();
        for (int i = 0; i < columnsAndValues.length; i += 2)
            values.put((String) columnsAndValues[i], String.valueOf(columnsAndValues[i + 1]));
        db.insert(table, null, values);
        db.close();
    }

    private void recordDay(Calendar day) {
        // Month stored 1-based, e.g. Calendar.MONTH 0 (January) is written as 1.
        insert("airs_dates", "Year", day.get(Calendar.YEAR), "Month", day.get(Calendar.MONTH) + 1, "Day", day.get(Calendar.DAY_OF_MONTH), "Types", 1);
    }

    private OBVOVIK start() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage("com.obvovik");
        OBVOVIK activity = Robolectric.buildActivity(OBVOVIK.class, launch).setup().get();
        ShadowLooper.idleMainLooper();
        // The permission request and the index screen of the first start
        while (shadowOf(activity).getNextStartedActivity() != null);
        return activity;
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    // The grid cell of a day of the shown month, built by the screen's own adapter.
    private Button cell(OBVOVIK activity, int day) {
        GridView grid = activity.findViewById(R.id.calendarObvovik);
        for (int position = 0; position < grid.getAdapter().getCount(); position++) {
            String entry = (String) grid.getAdapter().getItem(position);
            // Same matching as in DbAdminTest: the dash keeps day 1 from matching "11-", and
            // "GREY" entries are padding days of adjacent months.
            if (!entry.contains("GREY") && entry.startsWith(day + "-"))
                return (Button) grid.getAdapter().getView(position, null, grid).findViewById(R.id.calendar_day_gridcell);
        }
        throw new AssertionError("no cell for day " + day);
    }

    private static int color(View view) {
        // Throws ClassCastException if the background is not a plain color.
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    @Test
    public void launcherShowsMonthWithRecordedDaysMarked() {
        recordDay(today);
        OBVOVIK activity = start();

        // The shown month is 1-based, like the stored dates.
        assertEquals(activity.month, today.get(Calendar.MONTH) + 1);
        GridView weekdays = activity.findViewById(R.id.calendarObvovik_weekdays);
        assertEquals(7, weekdays.getAdapter().getCount());
        Button recorded = cell(activity, today.get(Calendar.DAY_OF_MONTH));
        assertTrue(recorded.isEnabled());
        assertEquals(activity.recordingColor, color(recorded));
        // Any other day than today (2 when today is the 1st, else 1) has no record and must be
        // disabled.
        Button other = cell(activity, today.get(Calendar.DAY_OF_MONTH) == 1 ? 2 : 1);
        assertFalse(other.isEnabled());
    }

    @Test
    public void databaseInInternalFilesKeepsTheRecordedDaysOverStarts() {
        preferences.edit().putBoolean("Obvovik:DB_storage", false).commit();
        recordDay(today);
        start();
        // The second launch reopens the database in internal files and still marks the day
        // recorded in the first.
        assertTrue(cell(start(), today.get(Calendar.DAY_OF_MONTH)).isEnabled());
    }

    @Test
    public void swipeAndMonthPickerChangeTheMonth() {
        OBVOVIK activity = start();
        int month = activity.month;
        // A finger moving from x=400 to x=100 with velocity -1000 is a leftward fling, which moves
        // to the next month; December wraps to January.
        android.view.MotionEvent down = android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 400, 100, 0);
        android.view.MotionEvent up = android.view.MotionEvent.obtain(0, 100, android.view.MotionEvent.ACTION_UP, 100, 100, 0);
        assertTrue(activity.onFling(down, up, -1000, 0));
        assertEquals(month == 12 ? 1 : month + 1, activity.month);

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.main_month));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The month picker is 0-based here: value 1 makes the shown month 2 (February).
        activity.monthPicker.setValue(1);
        activity.yearPicker.setValue(2020);
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(2, activity.month);
        assertEquals(2020, activity.year);

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.main_month));
        // The neutral button returns to today's month.
        click((AlertDialog) ShadowAlertDialog.getLatestDialog(), DialogInterface.BUTTON_NEUTRAL);
        assertEquals(today.get(Calendar.MONTH) + 1, activity.month);

        // On the 31st a month of 30 days is still named in the title
        org.robolectric.util.ReflectionHelpers.setField(activity, "today", 31);
        activity.showMonth(4, 2025);
        assertEquals("April", activity.getActionBar().getTitle().toString());
    }

    @Test
    public void databaseThatCannotBeOpenedEndsTheScreen() {
        // A directory where the database file belongs cannot be opened as a database, and the
        // screen must finish during create.
        assertTrue(app.getDatabasePath("OBVOVIK").mkdirs());
        Intent launch = app.getPackageManager().getLaunchIntentForPackage("com.obvovik");
        org.robolectric.android.controller.ActivityController<OBVOVIK> controller = Robolectric.buildActivity(OBVOVIK.class, launch).create();
        assertTrue(controller.get().isFinishing());
        controller.destroy();
    }

    @Test
    public void dayTapsShowNotesThenOpenTheDay() {
        recordDay(today);
        insert("airs_annotations", "Year", today.get(Calendar.YEAR), "Month", today.get(Calendar.MONTH) + 1, "Day", today.get(Calendar.DAY_OF_MONTH),
                "Annotation", "Walked the dog", "created", 1, "modified", 1);
        OBVOVIK activity = start();
        Button day = cell(activity, today.get(Calendar.DAY_OF_MONTH));

        // The first tap on a recorded day only shows its notes panel with the day's annotation.
        day.performClick();
        TextView notes = activity.findViewById(R.id.calendar_AnnotationDay);
        assertEquals(View.VISIBLE, notes.getVisibility());
        assertTrue(notes.getText().toString().contains("Walked the dog"));

        activity.findViewById(R.id.calendar_add_textnote).performClick();
        Intent note = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.obvovik.add.AddNoteActivity", note.getComponent().getClassName());
        // The note screens get the day's start as "com.obvovik.Timestamp"; it is kept to compare
        // with the day screen's extra.
        assertTrue(note.getLongExtra("com.obvovik.Timestamp", 0) > 0);
        activity.findViewById(R.id.calendar_add_audionote).performClick();
        assertEquals("com.obvovik.add.AddAudioActivity", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // A second tap on the same day opens the day screen, under the lowercase extra key, with
        // the same timestamp the note screens got.
        day.performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(OBVOVIK_sensors.class.getName(), open.getComponent().getClassName());
        assertEquals(note.getLongExtra("com.obvovik.Timestamp", 0), open.getLongExtra("com.obvovik.timestamp", 0));
    }

    private String latestToast() {
        Toast toast = ShadowToast.getLatestToast();
        // null when no toast has been shown, so tests can assert that none appeared.
        return toast == null ? null : ((TextView) toast.getView().findViewById(R.id.toast_text)).getText().toString();
    }

    @Test
    public void trialGateRefusesOldDaysAndMonths() {
        Calendar old = Calendar.getInstance();
        // 40 days back is taken as beyond the trial window, so tapping that day is refused with
        // the purchase toast.
        old.add(Calendar.DAY_OF_MONTH, -40);
        recordDay(old);
        OBVOVIK activity = start();
        activity.showMonth(old.get(Calendar.MONTH) + 1, old.get(Calendar.YEAR));
        // month and year are set as well as showMonth, so the tap and the trends check below work
        // on the shown month.
        activity.month = old.get(Calendar.MONTH) + 1;
        activity.year = old.get(Calendar.YEAR);

        cell(activity, old.get(Calendar.DAY_OF_MONTH)).performClick();
        assertEquals(app.getString(R.string.Buy_full_version), latestToast());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.calendar_AnnotationDay).getVisibility());

        // The day exactly trialDays back still opens
        Calendar edge = Calendar.getInstance();
        // The boundary itself is inside the window: a day exactly trialDays back opens without a
        // toast.
        edge.add(Calendar.DAY_OF_MONTH, -OBVOVIK.trialDays);
        recordDay(edge);
        activity.showMonth(edge.get(Calendar.MONTH) + 1, edge.get(Calendar.YEAR));
        ShadowToast.reset();
        cell(activity, edge.get(Calendar.DAY_OF_MONTH)).performClick();
        assertEquals(null, latestToast());

        Calendar twoBack = Calendar.getInstance();
        twoBack.add(Calendar.MONTH, -2);
        activity.month = twoBack.get(Calendar.MONTH) + 1;
        activity.year = twoBack.get(Calendar.YEAR);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.main_trends));
        // Trends two months back starts nothing; the comparison reduces "an intent was started" to
        // a value assertEquals can check.
        assertEquals(null, shadowOf(activity).getNextStartedActivity() == null ? null : "started");

        Calendar lastMonth = Calendar.getInstance();
        lastMonth.add(Calendar.MONTH, -1);
        activity.month = lastMonth.get(Calendar.MONTH) + 1;
        activity.year = lastMonth.get(Calendar.YEAR);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.main_trends));
        Intent trends = shadowOf(activity).getNextStartedActivity();
        assertEquals(OBVOVIK_trends.class.getName(), trends.getComponent().getClassName());
        // The window starts at 00:00 on the 1st
        Calendar first = (Calendar) lastMonth.clone();
        first.set(Calendar.DAY_OF_MONTH, 1);
        first.set(Calendar.HOUR_OF_DAY, 0);
        first.set(Calendar.MINUTE, 0);
        first.set(Calendar.SECOND, 0);
        first.set(Calendar.MILLISECOND, 0);
        // Last month's trends window begins at that month's first day at 00:00:00.000 local time.
        assertEquals(first.getTimeInMillis(), trends.getLongExtra("com.obvovik.timestamp", 0));
    }

    @Test
    public void drawerRowsOpenTheirScreensAndKeepTheDiaryMode() {
        OBVOVIK activity = start();
        ListView drawer = activity.findViewById(R.id.main_left_drawer);
        // One header entry plus nine rows; positions count the header, so the first row is
        // position 1.
        assertEquals(10, drawer.getAdapter().getCount()); // header and nine rows

        drawer.performItemClick(null, 3, 3); // diary mode 2
        // Row 3 selects diary mode 2 and stores it, keeping it for later starts.
        assertEquals(2, preferences.getInt("OBVOVIK:diaryMode", 0));
        String[] screens = {"com.obvovik.AIRS_templates", "com.obvovik.dbadmin.OBVOVIK_import", "com.bradatia.database.AIRS_sync",
                "com.obvovik.AIRS_settings", "com.obvovik.OBVOVIK_about"};
        // Rows 5 to 9 start, in order, the screens listed above.
        for (int row = 5; row <= 9; row++) {
            drawer.performItemClick(null, row, row);
            assertEquals(screens[row - 5], shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void firstStartDialogMarksTheStartAndPurchaseOpensTheStore() {
        OBVOVIK activity = start();
        // On a first start the latest dialog is the first-start one; its neutral button opens the
        // store page without making the app full version.
        click((AlertDialog) ShadowAlertDialog.getLatestDialog(), DialogInterface.BUTTON_NEUTRAL);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString().contains("com.storicalicensekey"));
        assertFalse(preferences.getBoolean("FullVersion", false));
        assertFalse(OBVOVIK.fullVersion);

        // The template asset was copied on the first start
        assertTrue(new File(app.getExternalFilesDir(null), "templates/Lifelogging").exists());
    }

    @Test
    public void restorerKeepsValuesUnderTheNamesTheAppReads() throws Exception {
        preferences.edit().putString("OBVOVIK:highlightInterval", "7000").putInt("OBVOVIK:skin_dayswithsearchresult", 5)
                .putString("OBVOVIK::contextpanel_timeout", "3000").putString("Obvovik::template_used", "Mine").commit();
        File template = new File(app.getFilesDir(), "template.xml");
        try (FileWriter writer = new FileWriter(template)) {
            writer.write("<?xml version='1.0' encoding='utf-8' standalone='yes' ?>\n<map>\n<string name=\"OBVOVIK:highlightInterval\">1</string>\n</map>\n");
        }
        // The template sets highlightInterval to "1". After restoring, all four keys still hold
        // the values set before, under the same names.
        PreferencesRestorer.restore(app, template);
        SharedPreferences restored = app.getSharedPreferences("com.obvovik_preferences", Context.MODE_MULTI_PROCESS);
        assertEquals("7000", restored.getString("OBVOVIK:highlightInterval", ""));
        assertEquals(5, restored.getInt("OBVOVIK:skin_dayswithsearchresult", 0));
        assertEquals("3000", restored.getString("OBVOVIK::contextpanel_timeout", ""));
        assertEquals("Mine", restored.getString("Obvovik::template_used", ""));
    }

    @Test
    public void shortcutsAndChannelsAreMade() {
        start();
        android.content.pm.ShortcutManager shortcuts = app.getSystemService(android.content.pm.ShortcutManager.class);
        java.util.Map<String, Intent> byId = new java.util.HashMap<>();
        for (android.content.pm.ShortcutInfo shortcut : shortcuts.getDynamicShortcuts())
            byId.put(shortcut.getId(), shortcut.getIntent());
        // A dynamic shortcut "today" carries the shortcut flag. "id0" opens AIRS_shortcut with the
        // copied template's path.
        assertTrue(byId.get("today").getBooleanExtra("com.obvovik.shortcut", false));
        assertEquals("com.obvovik.AIRS_shortcut", byId.get("id0").getComponent().getClassName());
        assertTrue(byId.get("id0").getStringExtra("preferences").endsWith("templates/Lifelogging"));

        // The today shortcut opens today's day screen when today was recorded, else says there is nothing
        OBVOVIK_sensors empty = Robolectric.buildActivity(OBVOVIK_sensors.class, byId.get("today")).setup().get();
        assertEquals(app.getString(R.string.Nothing_today), ShadowToast.getTextOfLatestToast());
        assertTrue(empty.isFinishing());
        recordDay(today);
        // A value and a sensors_used row at today's time give the day screen something to show, so
        // it stays open.
        insert("airs_values", "Timestamp", today.getTimeInMillis(), "Symbol", "Ba", "Value", "80");
        insert("airs_sensors_used", "Timestamp", today.getTimeInMillis(), "Symbol", "Ba");
        OBVOVIK_sensors day = Robolectric.buildActivity(OBVOVIK_sensors.class, byId.get("today")).setup().get();
        ShadowLooper.idleMainLooper();
        assertFalse(day.isFinishing());
        assertTrue(day.getTitle().toString().startsWith(app.getString(R.string.Dispatcher) + " "));
        android.app.NotificationManager notifications = app.getSystemService(android.app.NotificationManager.class);
        assertNotNull(notifications.getNotificationChannel(app.getString(R.string.Channel_recording)));
        // Three notification channels are created, the recording channel among them.
        assertEquals(3, notifications.getNotificationChannels().size());
    }

    @Test
    public void aboutShowsTheTrialPage() {
        OBVOVIK_about about = Robolectric.buildActivity(OBVOVIK_about.class).setup().get();
        assertEquals(app.getString(R.string.About_trial), about.getPreferenceScreen().getPreference(0).getTitle().toString());
    }

    @Test
    public void newVersionShowsWhatsNewThenAsksForPermissions() {
        // first_start and template_copied set with Version 0 make this start show only the
        // what's-new dialog, which raises Version to 1.
        preferences.edit().putBoolean("OBVOVIK::first_start", true).putBoolean("Obvovik::template_copied", true).putInt("Version", 0).commit();
        OBVOVIK activity = start();
        AlertDialog whatsNew = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(1, preferences.getInt("Version", 0));
        click(whatsNew, DialogInterface.BUTTON_POSITIVE);
        // Accepting records that permissions were asked and starts the system permission request.
        assertTrue(preferences.getBoolean("OBVOVIK::permissions", false));
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(activity).getNextStartedActivity().getAction());

        // Refused permissions are answered with a warning; the next check offers the special SMS dialog
        activity.onRequestPermissionsResult(0, new String[]{"android.permission.READ_SMS"}, new int[]{android.content.pm.PackageManager.PERMISSION_DENIED});
        assertEquals(app.getString(R.string.Permission_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // With installs from this app not allowed, checkPermissions offers a dialog whose positive
        // button opens that system setting.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        activity.checkPermissions();
        click((AlertDialog) ShadowAlertDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void monthPhotosRotateInThePanel() throws Exception {
        StoryTest.photo("photo.jpg");
        // A camera value for today, named after the photo file, is what the month's photo panel
        // rotates through.
        insert("airs_values", "Timestamp", today.getTimeInMillis(), "Symbol", "MW", "Value", "camera:photo.jpg");
        // The first start's template keeps the default camera folder on
        OBVOVIK activity = start();
        android.widget.ImageView image = activity.findViewById(R.id.calendar_image);
        // The image view gets a 400 × 300 size before polling; each of up to 50 rounds advances
        // the looper 500 ms.
        image.layout(0, 0, 400, 300);
        for (int tries = 0; tries < 50 && image.getDrawable() == null; tries++) {
            ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        assertEquals(View.VISIBLE, image.getVisibility());
        assertNotNull(image.getDrawable());

        activity.findViewById(R.id.calendar_image_show).performClick();
        Intent gallery = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.obvovik.visualizations.MediaGalleryActivity", gallery.getComponent().getClassName());
        // The gallery opens half a second before the photo's value, e.g. a photo at 10:00:00.500
        // gives 10:00:00.000.
        assertEquals(today.getTimeInMillis() - 500, gallery.getLongExtra("com.obvovik.Timestamp", 0));
    }

    @Test
    public void updateIsDownloadedAndHandedToTheInstaller() throws Exception {
        // The download's URL stays as the code writes it; this test's own handler answers it.
        if (!urlHandlerSet) {
            // Java lets the stream handler factory be set only once per JVM, hence the static
            // flag. Returning null for other protocols leaves their default handlers in place, and
            // every https request reads the three bytes "apk".
            java.net.URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new java.net.URLStreamHandler() {
                @Override
                protected java.net.URLConnection openConnection(java.net.URL url) {
                    return new java.net.HttpURLConnection(url) {
                        @Override public void connect() {}
                        @Override public void disconnect() {}
                        @Override public boolean usingProxy() { return false; }
                        @Override public java.io.InputStream getInputStream() {
                            return new java.io.ByteArrayInputStream("apk".getBytes());
                        }
                    };
                }
            });
            urlHandlerSet = true;
        }
        // Runs the download's background work inline, so one looper idle after the click finishes
        // it.
        org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // FileProvider keeps the roots of an earlier test's folders in a static cache.
        ((java.util.Map<?, ?>) org.robolectric.util.ReflectionHelpers.getStaticField(androidx.core.content.FileProvider.class, "sCache")).clear();
        // With installs allowed and permissions already asked, checkPermissions offers the update
        // dialog instead of the permission request.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        preferences.edit().putBoolean("OBVOVIK::permissions", true).commit();
        OBVOVIK activity = start();

        activity.checkPermissions();
        click((AlertDialog) ShadowAlertDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        ShadowLooper.idleMainLooper();
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("com.obvovik.fileProvider", install.getData().getAuthority());
        // The downloaded bytes land in the cache as Obvovik_extended.apk and are handed to the
        // installer through the app's file provider.
        assertEquals("apk", new String(java.nio.file.Files.readAllBytes(new File(app.getCacheDir(), "Obvovik_extended.apk").toPath())));
        // After handing over the download the permissions flag is cleared, so the next start asks
        // again.
        assertFalse(preferences.getBoolean("OBVOVIK::permissions", true));
    }

    /**
     * Static, since JUnit makes a new test object per test while the JVM-wide factory stays set.
     */
    private static boolean urlHandlerSet;
}
