/*
 * Robolectric tests drive recording end to end: the main screen's record item starts the
 * AIRS_local service, which setUp creates and registers as the answer to any bind. Helpers then
 * feed battery broadcasts, light sensor events and GPS fixes through shadows, idling the main
 * looper after each so posted handler work runs before the assertions. Results are read back from
 * the airs_values, airs_sensors_used and airs_dates tables, and from preferences, notifications,
 * started or stopped services and alarms the shadows record. Further tests cover the sensor
 * selection dialog, the stop action, the battery limit, boot restart and the discover
 * notification.
 */
package com.obvovik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListView;

import com.bradatia.database.AirsDatabaseHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RecordingTest {
    private Application app;
    /**
     * The preference file the tests read back holds the running flag and the per-sensor switches.
     */
    private SharedPreferences preferences;
    private SensorManager sensorManager;
    /**
     * Light is the only sensor added, so LI is the one sensor symbol expected besides battery (Ba)
     * and location (GI).
     */
    private Sensor light;
    /**
     * Built fresh for each test; the object it holds is also what binding hands back, so the tests
     * inspect the same service that the app talks to.
     */
    private ServiceController<AIRS_local> controller;
    private AIRS_local service;
    /**
     * Taken once when the test instance is built; it is used to match today's airs_dates row and
     * the timeline day.
     */
    private final Calendar today = Calendar.getInstance();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        preferences = app.getSharedPreferences("com.obvovik_preferences", Context.MODE_MULTI_PROCESS);
        // Fine location is granted up front; the GI value and the three rows in the selection
        // dialog are expected with it.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The device has a light sensor, but no pressure sensor.
        sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
        shadowOf(sensorManager).addSensor(light);
        // Robolectric binds only to a service object handed to it.
        controller = Robolectric.buildService(AIRS_local.class).create();
        service = controller.get();
        // Without this mapping the app's bindService would not connect, so the main screen would
        // never reach the service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AIRS_local.class), service.onBind(null));
    }

    private OBVOVIK startMainScreen() {
        // The launcher intent for the package opens the main screen as a user would; setup() runs
        // the activity through create, start and resume.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage("com.obvovik");
        OBVOVIK activity = Robolectric.buildActivity(OBVOVIK.class, launch).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private OBVOVIK startRecordingFromMainScreen() {
        return record(startMainScreen());
    }

    private OBVOVIK record(OBVOVIK activity) {
        // Simulates a tap on the record item of the main screen's menu.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.main_record));
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private void battery(int level) {
        // With a scale of 100 the level is already a percentage, so battery(80) is expected to be
        // stored as "80".
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100));
        ShadowLooper.idleMainLooper();
    }

    private void light(float lux) {
        // The timestamp is taken from the elapsed-realtime clock, the same time base that sensor
        // event timestamps use.
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(light, new float[]{lux})
                .setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
        ShadowLooper.idleMainLooper();
    }

    private void location(double longitude, double latitude, double altitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLongitude(longitude);
        location.setLatitude(latitude);
        location.setAltitude(altitude);
        // Both clocks are stamped, so the fix carries a current wall time and a current
        // elapsed-realtime time.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        ShadowLooper.idleMainLooper();
    }

    private List<String> column(String sql, String... args) {
        // Each call opens and closes the database, so it sees every row committed before the call.
        SQLiteDatabase db = AirsDatabaseHelper.getInstance(app).getReadableDatabase();
        Cursor cursor = db.rawQuery(sql, args);
        List<String> values = new ArrayList<>();
        while (cursor.moveToNext())
            values.add(cursor.getString(0));
        cursor.close();
        db.close();
        return values;
    }

    private List<String> values(String symbol) {
        // Ordering by Timestamp lists repeated values of one symbol in the order they were
        // recorded.
        return column("SELECT Value FROM airs_values WHERE Symbol = ? ORDER BY Timestamp", symbol);
    }

    private Button todayCell(OBVOVIK activity) {
        GridView grid = activity.findViewById(R.id.calendarObvovik);
        // Today's entry is the adapter item whose string contains "YELLOW"; getView with no
        // recycled view builds a fresh cell, so each call shows the current state. Having no such
        // item fails the test.
        for (int position = 0; position < grid.getAdapter().getCount(); position++) {
            if (((String) grid.getAdapter().getItem(position)).contains("YELLOW"))
                return (Button) grid.getAdapter().getView(position, null, grid).findViewById(R.id.calendar_day_gridcell);
        }
        throw new AssertionError("no cell for today");
    }

    @Test
    public void recordFromMainScreenFillsTablesAndMarksToday() {
        OBVOVIK activity = startRecordingFromMainScreen();
        assertTrue(preferences.getBoolean("AIRS_local::running", false));
        assertTrue(service.started);
        // Before anything is recorded, today's cell is disabled.
        assertFalse(todayCell(activity).isEnabled());

        battery(80);
        light(250f);
        location(13.4, 52.5, 34.0);

        // Location is stored as longitude:latitude:altitude joined by colons; PU stays empty
        // because no pressure sensor was added.
        assertEquals("[80]", values("Ba").toString());
        assertEquals("[250.0]", values("LI").toString());
        assertEquals("[13.4:52.5:34.0]", values("GI").toString());
        assertEquals("[]", values("PU").toString());
        // One row for each symbol that produced a value, and only for those.
        assertEquals("[Ba, GI, LI]", column("SELECT Symbol FROM airs_sensors_used ORDER BY Symbol").toString());
        // Calendar.MONTH counts from 0, so 1 is added to match the stored month; Types holds "1"
        // for today's recording.
        assertEquals("[1]", column("SELECT Types FROM airs_dates WHERE Year = ? AND Month = ? AND Day = ?",
                String.valueOf(today.get(Calendar.YEAR)), String.valueOf(today.get(Calendar.MONTH) + 1),
                String.valueOf(today.get(Calendar.DAY_OF_MONTH))).toString());
        // The main screen was told of the new day: today is marked.
        assertTrue(todayCell(activity).isEnabled());
        // The marked cell is painted with the main screen's recording colour.
        assertEquals(activity.recordingColor, ((android.graphics.drawable.ColorDrawable) todayCell(activity).getBackground()).getColor());

        // An unchanged value, or one within the interval, is not recorded again.
        light(250f);
        // 250 repeats the last value and 260 comes within the interval, so neither adds a row.
        light(260f);
        assertEquals("[250.0]", values("LI").toString());
        // Advancing the looper clock by RECORD_INTERVAL lets the next 260 through, which gives two
        // LI rows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AIRS_local.RECORD_INTERVAL));
        light(260f);
        assertEquals("[250.0, 260.0]", values("LI").toString());
        // The extra values add no second row for LI and no second row for today.
        assertEquals(3, column("SELECT Symbol FROM airs_sensors_used").size());
        assertEquals(1, column("SELECT Types FROM airs_dates").size());
    }

    @Test
    public void notificationOpensLiveValuesAndAnItemOpensItsTimeline() {
        startRecordingFromMainScreen();
        light(120f);
        // Recording keeps the service in the foreground with a notification on the recording
        // channel.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(app.getString(R.string.Channel_recording), notification.getChannelId());

        // getSavedIntent returns the intent the notification's PendingIntent would start.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(AIRS_measurements.class.getName(), open.getComponent().getClassName());
        AIRS_measurements screen = Robolectric.buildActivity(AIRS_measurements.class, open).setup().get();
        ShadowLooper.idleMainLooper();
        ListView list = screen.findViewById(R.id.valueList);
        // The light line is found by its text, because its position depends on which sensors
        // exist.
        int lightLine = -1;
        for (int line = 0; line < list.getAdapter().getCount(); line++)
            if (list.getAdapter().getItem(line).equals("Light: 120.0"))
                lightLine = line;
        assertTrue(lightLine >= 0);
        // No battery broadcast was sent in this test, so the battery line, listed first, shows
        // "-".
        assertEquals("Battery: -", list.getAdapter().getItem(0));

        // Live: a new value replaces its line.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AIRS_local.RECORD_INTERVAL));
        light(130f);
        assertEquals("Light: 130.0", list.getAdapter().getItem(lightLine));

        // Tapping the line starts the timeline for symbol LI; the timestamp extra is today at hour
        // 0.
        list.performItemClick(null, lightLine, lightLine);
        Intent timeline = shadowOf(app).getNextStartedActivity();
        assertEquals("com.obvovik.visualizations.TimelineActivity", timeline.getComponent().getClassName());
        assertEquals("LI", timeline.getStringExtra("com.obvovik.Symbol"));
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(timeline.getLongExtra("com.obvovik.Timestamp", 0));
        assertEquals(today.get(Calendar.DAY_OF_YEAR), day.get(Calendar.DAY_OF_YEAR));
        assertEquals(0, day.get(Calendar.HOUR_OF_DAY));
    }

    @Test
    public void sensorSelectionSwitchesLightOffForTheNextRecording() {
        OBVOVIK main = startMainScreen(); // its first start loads the default template
        AIRS_sensorselection selection = Robolectric.buildActivity(AIRS_sensorselection.class).setup().get();
        ShadowLooper.idleMainLooper();
        // The selection screen shows its choices as an alert dialog, found here through the
        // shadow.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ListView rows = dialog.getListView();
        CheckBox lightSwitch = null;
        // Every row starts checked; the light row is found by its label.
        for (int row = 0; row < rows.getAdapter().getCount(); row++) {
            CheckBox box = (CheckBox) rows.getAdapter().getView(row, null, rows);
            assertTrue(box.isChecked());
            if (box.getText().toString().equals("Light"))
                lightSwitch = box;
        }
        // Only the three sensors that this device offers get a row.
        assertEquals(3, rows.getAdapter().getCount()); // battery, location, light
        lightSwitch.performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Switches are stored under SENSOR_SWITCH plus the symbol; each default is the opposite of
        // the expected value, so a missing key fails.
        assertFalse(preferences.getBoolean(AIRS_local.SENSOR_SWITCH + "LI", true));
        assertTrue(preferences.getBoolean(AIRS_local.SENSOR_SWITCH + "Ba", false));
        assertTrue(selection.isFinishing());

        record(main);
        // With light off, recording registers no sensor listener, so the light event is dropped
        // while battery is still recorded.
        assertTrue(shadowOf(sensorManager).getListeners().isEmpty());
        light(250f);
        battery(70);
        assertEquals("[]", values("LI").toString());
        assertEquals("[70]", values("Ba").toString());
    }

    @Test
    public void selectionCancelKeepsTheSwitches() {
        AIRS_sensorselection selection = Robolectric.buildActivity(AIRS_sensorselection.class).setup().get();
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((CheckBox) dialog.getListView().getAdapter().getView(0, null, dialog.getListView())).performClick();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Cancel writes nothing at all, not even the untouched value.
        assertFalse(preferences.contains(AIRS_local.SENSOR_SWITCH + "Ba"));
        assertTrue(selection.isFinishing());
    }

    @Test
    public void stopActionEndsRecording() {
        startRecordingFromMainScreen();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The first notification action leads to AIRS_stop, which clears the running flag and asks
        // for the service to stop.
        Intent stop = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
        Robolectric.buildActivity(AIRS_stop.class, stop).setup();
        assertFalse(preferences.getBoolean("AIRS_local::running", true));
        assertEquals(AIRS_local.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        // Robolectric only records the stop request, so destroy() runs onDestroy itself; after
        // that, nothing is in the foreground, no listeners remain and a later battery value is not
        // stored.
        controller.destroy();
        assertTrue(service.destroyed);
        assertFalse(service.running);
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(sensorManager).getListeners().isEmpty());
        battery(60);
        assertEquals("[]", values("Ba").toString());
    }

    @Test
    public void batteryFallingToTheLimitPostsKilledNotificationAndStops() {
        startRecordingFromMainScreen();
        // One percent above the limit keeps recording; reaching the limit itself stops it.
        battery(AIRS_local.BATTERY_LOW_LIMIT + 1);
        assertFalse(shadowOf(service).isStoppedBySelf());
        battery(AIRS_local.BATTERY_LOW_LIMIT);
        // The stop is reported in notification 17, whose text names the limit as a percentage.
        Notification killed = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(17);
        assertNotNull(killed);
        assertTrue(shadowOf(killed).getContentText().toString().contains(AIRS_local.BATTERY_LOW_LIMIT + "%"));
        assertTrue(shadowOf(service).isStoppedBySelf());
        // As with AIRS_stop, the main screen sees the recording end and lets the service go
        assertFalse(preferences.getBoolean("AIRS_local::running", true));
        // Once the flag is cleared, no bound connection to the service remains.
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void bootRestartsRecordingOnlyIfItWasRunning() {
        // The boot reaches the discover timer, which sets its alarm only with the licence package
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        // Without the package, no alarm is set.
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
        // Installing a PackageInfo with this name makes the package visible to the package
        // manager.
        PackageInfo licence = new PackageInfo();
        licence.packageName = "com.storicalicensekey";
        shadowOf(app.getPackageManager()).installPackage(licence);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        // The alarm's operation targets the discover timer.
        assertEquals(OBVOVIK_discover_timer.class.getName(), shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation)
                .getSavedIntent().getComponent().getClassName());

        // An explicit intent reaches only AIRS_restart; with the running flag unset, it starts no
        // service.
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED).setClass(app, AIRS_restart.class);
        app.sendBroadcast(boot);
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(app).getNextStartedService());

        // commit() writes synchronously, so the flag is set before the next broadcast.
        preferences.edit().putBoolean("AIRS_local::running", true).commit();
        app.sendBroadcast(boot);
        ShadowLooper.idleMainLooper();
        Intent restart = shadowOf(app).getNextStartedService();
        assertEquals(AIRS_local.class.getName(), restart.getComponent().getClassName());
        // startCommand delivers the restart intent to onStartCommand, with flags 0 and start id 1,
        // which puts the service back in the foreground.
        controller.withIntent(restart).startCommand(0, 1);
        assertTrue(service.started);
        assertNotNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void discoverFindsThisDayInAnEarlierYear() throws Exception {
        Calendar lastYear = Calendar.getInstance();
        lastYear.add(Calendar.YEAR, -1);
        // Noon keeps the row well inside that day of last year.
        lastYear.set(Calendar.HOUR_OF_DAY, 12);
        SQLiteDatabase db = AirsDatabaseHelper.getInstance(app).getWritableDatabase();
        ContentValues row = new ContentValues();
        row.put("Timestamp", lastYear.getTimeInMillis());
        row.put("Symbol", "GI");
        row.put("Value", "13.4:52.5:34.0");
        db.insert("airs_values", null, row);
        db.close();

        // The notification is not present when create returns, so the test polls up to 100 times
        // at 50 ms, 5 s in all, for id 9998.
        Robolectric.buildService(OBVOVIK_discover_service.class).create();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (int wait = 0; wait < 100 && shadowOf(manager).getNotification(9998) == null; wait++)
            Thread.sleep(50);
        Notification discover = shadowOf(manager).getNotification(9998);
        // The title is the Discover text followed by the year of the found day.
        assertEquals(app.getString(R.string.Discover) + " " + lastYear.get(Calendar.YEAR), shadowOf(discover).getContentTitle());
        Intent open = shadowOf(discover.contentIntent).getSavedIntent();
        assertEquals(OBVOVIK_sensors.class.getName(), open.getComponent().getClassName());
        Calendar day = Calendar.getInstance();
        // The sensors screen is opened on a timestamp within that same day of last year.
        day.setTimeInMillis(open.getLongExtra("com.obvovik.timestamp", 0));
        assertEquals(lastYear.get(Calendar.YEAR), day.get(Calendar.YEAR));
        assertEquals(lastYear.get(Calendar.DAY_OF_YEAR), day.get(Calendar.DAY_OF_YEAR));
        // Without the licence package the next discovery is not scheduled.
        for (int wait = 0; wait < 100 && preferences.getLong("DiscoverTimestamp", 0) == 0; wait++)
            Thread.sleep(50);
        // The extra 200 ms after DiscoverTimestamp is written gives the scheduling step time to
        // run before the alarm check.
        Thread.sleep(200);
        assertNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
    }
}
