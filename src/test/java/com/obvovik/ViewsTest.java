/*
 * Robolectric tests that insert rows into airs_values and open the day screen (OBVOVIK_sensors) or
 * the month screen (OBVOVIK_trends). They wait for those screens' background scans, pick an entry
 * from the timeline chooser, then start the activity named by the captured intent to check its
 * texts, dialogs and private fields. setUp makes AsyncTasks run inline and fixes day at a
 * midnight, so every row timestamp is day plus whole hours. waitFor polls a condition while idling
 * the main looper. openDay and choose are built on it; field reads private state through
 * ReflectionHelpers.
 */
package com.obvovik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.bradatia.database.AirsDatabaseHelper;
import com.obvovik.visualizations.CallLogActivity;
import com.obvovik.visualizations.MediaGalleryActivity;
import com.obvovik.visualizations.QueryBuilderActivity;
import com.obvovik.visualizations.SMSLogActivity;
import com.obvovik.visualizations.TableViewActivity;
import com.obvovik.visualizations.TagCloudActivity;
import com.obvovik.visualizations.TextViewActivity;
import com.obvovik.visualizations.TimelineActivity;
import com.obvovik.visualizations.TimelineView;
import com.obvovik.visualizations.WhenViewActivity;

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
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

/** The day and month dispatchers and the screens they open, on rows inserted here. */
@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

    /**
     * Milliseconds in an hour. Rows sit at day + n * HOUR, so an offset of 25 * HOUR falls on the
     * day after day.
     */
    private static final long HOUR = 3_600_000L;

    /**
     * The application context, shared by the database helper, the preferences and every activity
     * built here.
     */
    private Context ctx;
    /**
     * Writable handle from the helper's shared instance; rows inserted through it are what the
     * screens read.
     */
    private SQLiteDatabase db;
    /**
     * Start of the test day in the default time zone, set in setUp.
     */
    private long day;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        db = AirsDatabaseHelper.getInstance(ctx).getWritableDatabase();
        // AsyncTasks now run on the calling thread, so a screen's load finishes inside setup or
        // the click that starts it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Calendar calendar = Calendar.getInstance();
        calendar.set(2026, Calendar.MARCH, 10, 0, 0, 0);
        // Calendar.set leaves the milliseconds of the current time in place, so they are cleared
        // separately; otherwise day would be off by up to 999 ms.
        calendar.set(Calendar.MILLISECOND, 0);
        day = calendar.getTimeInMillis();
    }

    /**
     * Bound arguments keep values with colons or newlines intact. Each call adds one row, and
     * duplicates are not prevented.
     */
    private void row(long timestamp, String symbol, String value) {
        db.execSQL("INSERT INTO airs_values (Timestamp, Symbol, Value) VALUES (?, ?, ?)",
                new Object[]{timestamp, symbol, value});
    }

    /** Polls the main looper while the dispatchers' scan threads run. */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Up to 500 rounds of 10 ms, about five seconds. Each round idles the main looper so
        // results posted back by the scan threads reach the views.
        for (int i = 0; i < 500 && !condition.call(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        // Checked once more after the loop, so a condition still false after the last round fails
        // the test here.
        assertTrue(condition.call());
    }

    /**
     * The result type is inferred at the call site, so a mismatched field type shows up there as a
     * ClassCastException.
     */
    private static <T> T field(Object object, String name) {
        return ReflectionHelpers.getField(object, name);
    }

    private Intent nextStarted() {
        // Removes and returns the oldest intent the application was asked to start, or null if
        // there is none.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Photos a.jpg and b.jpg in a camera folder of their own, which the settings name. */
    public static void cameraFolder(Context ctx) throws Exception {
        File dir = new File(ctx.getFilesDir(), "camera");
        // The mkdirs result is ignored, so a directory left from an earlier call is reused.
        dir.mkdirs();
        for (String name : new String[]{"a.jpg", "b.jpg"}) {
            try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
                // Each file holds a real 40x30 JPEG at quality 90, so the gallery can decode it
                // into a bitmap.
                Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
        }
        // commit writes synchronously, so the camera directory setting is in place before any
        // screen reads it.
        ctx.getSharedPreferences("com.obvovik_preferences", Context.MODE_PRIVATE).edit()
                .putBoolean("MediaWatcherHandler::CameraDefault", false)
                .putString("MediaWatcherHandler::CameraDirectory", dir.toString()).commit();
    }

    /** The day of the main screen's second tap, with its scan finished. */
    private OBVOVIK_sensors openDay() throws Exception {
        Intent intent = new Intent(ctx, OBVOVIK_sensors.class);
        // The day screen reads these lowercase keys; the visualization screens use capitalised
        // ones such as com.obvovik.Timestamp.
        intent.putExtra("com.obvovik.timestamp", day);
        intent.putExtra("com.obvovik.shortcut", false);
        OBVOVIK_sensors sensors = Robolectric.buildActivity(OBVOVIK_sensors.class, intent).setup().get();
        // summaryDisabled is read directly from the activity and polled until the day's scan has
        // cleared it.
        waitFor(() -> !sensors.summaryDisabled);
        return sensors;
    }

    /** Opens the timeline chooser and clicks the entry with the given text. */
    private Intent choose(OBVOVIK_sensors sensors, int textId) throws Exception {
        // The click opens the chooser. Its entries are added to the adapter as the scan finds
        // symbols, so the wanted text may appear only after a delay.
        sensors.findViewById(R.id.sensors_timeline).performClick();
        String text = sensors.getString(textId);
        waitFor(() -> sensors.adapter.getPosition(text) >= 0);
        // The chooser is the newest alert dialog, and its list is clicked at the position the
        // adapter reports for the text.
        ListView list = (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        shadowOf(list).performItemClick(sensors.adapter.getPosition(text));
        // The chooser's click starts an activity; its intent is returned instead of being run.
        return nextStarted();
    }

    @Test
    public void dayShowsTilesAndTimelineComparesSecondSensor() throws Exception {
        // Two GI rows 0.01 degrees of longitude apart at latitude 52.50; the map tile's number is
        // checked against the distance computed from those coordinates.
        row(day + 2 * HOUR, "GI", "13.40:52.50:30");
        row(day + 3 * HOUR, "GI", "13.41:52.50:50");
        row(day + 3 * HOUR, "MW", "camera:a.jpg");
        row(day + 4 * HOUR, "PD", "100");
        row(day + 5 * HOUR, "PD", "150");
        // Two Ba rows, 80 and then 60, give the battery timeline its range of 60.0 .. 80.0.
        row(day + HOUR, "Ba", "80");
        row(day + 6 * HOUR, "Ba", "60");
        // Pi and Ro rows make pitch and roll entries appear in the chooser.
        row(day + HOUR, "Pi", "10");
        row(day + HOUR, "Ro", "5");
        OBVOVIK_sensors sensors = openDay();

        // GI values are longitude:latitude
        float[] distance = new float[1];
        Location.distanceBetween(52.50, 13.40, 52.50, 13.41, distance);
        // The map tile shows the distance rounded to whole units, the same as formatting it with
        // %.0f.
        assertEquals(String.format("%.0f", distance[0]), ((TextView) sensors.findViewById(R.id.sensors_map_text)).getText().toString());
        // One MW row gives a media count of 1.
        assertEquals("1", ((TextView) sensors.findViewById(R.id.sensors_media_text)).getText().toString());
        assertEquals("51", ((TextView) sensors.findViewById(R.id.sensors_timeline_text)).getText().toString());
        // Every tile button is enabled once its count is shown.
        assertTrue(sensors.mapButton.isEnabled() && sensors.mediaButton.isEnabled() && sensors.timelineButton.isEnabled());

        Intent intent = choose(sensors, R.string.Battery);
        assertEquals(TimelineActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("Ba", intent.getStringExtra("com.obvovik.Symbol"));
        assertEquals(day, intent.getLongExtra("com.obvovik.Timestamp", 0));
        // The Symbols extra lists the other sensors offered for comparison, with GI first.
        assertEquals("GI", intent.getStringArrayExtra("Symbols")[0]);
        // The scan runs in symbol order: once roll is listed, pitch has been dispatched too
        waitFor(() -> sensors.adapter.getPosition(ctx.getString(R.string.Device_Roll)) >= 0);
        assertTrue(sensors.adapter.getPosition(ctx.getString(R.string.Device_Pitch)) >= 0);

        TimelineActivity timeline = Robolectric.buildActivity(TimelineActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        TextView info = timeline.findViewById(R.id.timeline_info);
        assertTrue(info.getText().toString(), info.getText().toString().contains("60.0 .. 80.0"));
        // With two battery rows, the timeline's lastIndex field reads 2.
        assertEquals(2, (int) field(timeline, "lastIndex"));

        // A tap offers the other sensors; the one picked becomes the second series
        timeline.findViewById(R.id.timeline_view).performClick();
        AlertDialog compare = ShadowAlertDialog.getLatestAlertDialog();
        // The comparison list offers Altitude_GPS first.
        assertEquals(ctx.getString(R.string.Altitude_GPS), compare.getListView().getAdapter().getItem(0));
        shadowOf(compare).clickOnItem(0);
        ShadowLooper.idleMainLooper();
        assertEquals(2, (int) field(timeline, "selectedCount"));
        // The second value of the chosen series is 50, the third field of the later GI row.
        assertEquals(50f, ((float[]) field(timeline, "selectedValues"))[1], 0.001f);
        // over its own span: its path begins at its first point, not with a line from (0,0)
        View chart = timeline.findViewById(R.id.timeline_view);
        // The second series starts at its own first timestamp, the first GI row at day + 2 * HOUR,
        // rather than at day.
        assertEquals(day + 2 * HOUR, (long) field(chart, "secondaryStart"));
        // Path.approximate returns (fraction, x, y) triples. The first point has x 0 and a
        // positive y, so the path does not begin at the origin.
        float[] first = ((Path) field(chart, "secondaryPath")).approximate(1f);
        assertEquals(0f, first[1], 0f);
        assertTrue(first[2] > 0);

        // A range of no length, such as one sample's, is drawn as a full-width line
        ((TimelineView) chart).setMainRange(60f, 60f, day, day);
        ((TimelineView) chart).addMainPoint(day, 60f);
        ((TimelineView) chart).setSecondaryRange(50f, 50f, day, day);
        ((TimelineView) chart).addSecondaryPoint(day, 50f);
        // Both paths must then span exactly the chart's width.
        for (String path : new String[]{"mainPath", "secondaryPath"}) {
            RectF bounds = new RectF();
            ((Path) field(chart, path)).computeBounds(bounds, true);
            assertEquals(chart.getWidth(), bounds.width(), 0f);
        }
    }

    @Test
    public void callAndSmsLogsStepThroughTheirOwnRows() throws Exception {
        // Call rows hold number:name. The SR row holds number, name and message text separated by
        // colons.
        row(day + HOUR, "IC", "12345:Alice");
        row(day + 2 * HOUR, "OC", "777:Carol");
        row(day + 3 * HOUR, "SR", "555:Bob:hello");
        OBVOVIK_sensors sensors = openDay();

        Intent calls = choose(sensors, R.string.Call_log);
        assertEquals(CallLogActivity.class.getName(), calls.getComponent().getClassName());
        Activity callLog = Robolectric.buildActivity(CallLogActivity.class, calls).setup().get();
        ShadowLooper.idleMainLooper();
        // The log opens on the earliest call row, the incoming one.
        assertEquals("12345", ((TextView) callLog.findViewById(R.id.calllog_number)).getText().toString());
        callLog.findViewById(R.id.calllog_forward).performClick();
        ShadowLooper.idleMainLooper();
        // Forward moves to the outgoing call, whose name carries the To prefix. The title then
        // counts position and total as (2/2).
        assertEquals(ctx.getString(R.string.To) + " Carol", ((TextView) callLog.findViewById(R.id.calllog_name)).getText().toString());
        assertEquals(ctx.getString(R.string.Call_Log) + " (2/2)", callLog.getTitle().toString());

        Intent sms = choose(sensors, R.string.SMS_log);
        assertEquals(SMSLogActivity.class.getName(), sms.getComponent().getClassName());
        Activity smsLog = Robolectric.buildActivity(SMSLogActivity.class, sms).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals("555", ((TextView) smsLog.findViewById(R.id.calllog_number)).getText().toString());
        // Only the number is split off, so the name and message text stay joined by their colon
        // after the From prefix.
        assertEquals(ctx.getString(R.string.From) + " Bob:hello", ((TextView) smsLog.findViewById(R.id.calllog_name)).getText().toString());
        assertEquals(ctx.getString(R.string.SMS_log) + " (1/1)", smsLog.getTitle().toString());
    }

    @Test
    public void viewsLeftBeforeTheirLoadRanCloseCleanly() throws Exception {
        // The loads wait in the queue, as behind another task, until the views are gone
        List<Runnable> queued = new ArrayList<>();
        // Loads are collected instead of run, so each activity is destroyed before its load
        // executes.
        ShadowPausedAsyncTask.overrideExecutor(queued::add);
        Intent intent = new Intent();
        intent.putExtra("com.obvovik.Timestamp", day);
        intent.putExtra("com.obvovik.Timewindow", 24 * HOUR);
        intent.putExtra("com.obvovik.Symbol", "PD");
        intent.putExtra("com.obvovik.Value", "100");
        for (Class<? extends Activity> view : List.of(CallLogActivity.class, TableViewActivity.class, TextViewActivity.class, WhenViewActivity.class))
            Robolectric.buildActivity(view, new Intent(intent).setClass(ctx, view)).setup().destroy();
        // The queued loads run after every activity is gone; the test passes if none of them
        // throws.
        for (Runnable load : queued)
            load.run();
    }

    @Test
    public void stepsTextAndPressureTable() throws Exception {
        row(day + 4 * HOUR, "PD", "100");
        row(day + 5 * HOUR, "PD", "150");
        // Two BP rows become the two lines of the pressure table.
        row(day + HOUR, "BP", "120:80");
        row(day + 2 * HOUR, "BP", "125:85");
        row(day + 3 * HOUR, "HP", "70");
        OBVOVIK_sensors sensors = openDay();

        Intent steps = choose(sensors, R.string.Pedometer);
        assertEquals(TextViewActivity.class.getName(), steps.getComponent().getClassName());
        Activity text = Robolectric.buildActivity(TextViewActivity.class, steps).setup().get();
        ShadowLooper.idleMainLooper();
        // The step text multiplies the step count by 0.7 and formats the result with two decimals:
        // 51 steps give 35.70 [m].
        assertEquals("51.0 " + ctx.getString(R.string.Steps) + " = " + String.format("%.2f", 51 * 0.7f) + " [m]",
                ((TextView) text.findViewById(R.id.textview_value)).getText().toString());

        // One heart-rate row is no active time, so no calories
        Activity calories = Robolectric.buildActivity(TextViewActivity.class, choose(sensors, R.string.Calories)).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals("0.0", ((TextView) calories.findViewById(R.id.textview_value)).getText().toString());

        Intent pressure = choose(sensors, R.string.Blood_Pressure);
        assertEquals(TableViewActivity.class.getName(), pressure.getComponent().getClassName());
        Activity table = Robolectric.buildActivity(TableViewActivity.class, pressure).setup().get();
        ShadowLooper.idleMainLooper();
        ListView list = table.findViewById(R.id.tableview_list);
        assertEquals(2, list.getAdapter().getCount());
        // The second table line ends with the later BP value.
        assertTrue(((String) list.getAdapter().getItem(1)).endsWith(" : 125:85"));
    }

    /** The geocoding service, answering every place name with one address. */
    @Implements(Geocoder.class)
    public static class PlaceGeocoder {
        @Implementation
        protected static boolean isPresent() {
            // Reports geocoding as available.
            return true;
        }

        @Implementation
        protected List<Address> getFromLocationName(String name, int maxResults) {
            // Whatever name is asked, one address comes back with that name as its locality, at
            // latitude 52.50 and longitude 13.40.
            Address address = new Address(Locale.ENGLISH);
            address.setAddressLine(0, "Pariser Platz 1");
            address.setLocality(name);
            address.setCountryName("Germany");
            address.setLatitude(52.50);
            address.setLongitude(13.40);
            // A single-element list, whatever maxResults is.
            return Collections.singletonList(address);
        }
    }

    @Test
    @Config(shadows = PlaceGeocoder.class)
    public void placeQueryCountsVisitsOfTheGeocodedPlace() throws Exception {
        // The first GI row is 0.001 degrees of longitude from the geocoded point and the second is
        // 0.2 degrees away; the count checked at the end is 1.
        row(day + HOUR, "GI", "13.401:52.50:30");
        row(day + 2 * HOUR, "GI", "13.60:52.50:30");
        Intent intent = new Intent(ctx, QueryBuilderActivity.class);
        intent.putExtra("com.obvovik.Timestamp", day);
        intent.putExtra("com.obvovik.Timewindow", 24 * HOUR);
        QueryBuilderActivity query = Robolectric.buildActivity(QueryBuilderActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        // The place query is the sensor selected when the builder opens.
        assertEquals(ctx.getString(R.string.Place), ((Spinner) query.findViewById(R.id.query_sensor)).getSelectedItem());
        ((TextView) query.findViewById(R.id.query_text)).setText("Berlin");
        query.findViewById(R.id.query_execute).performClick();
        ShadowLooper.idleMainLooper();

        // The place list offers the address found; "shown on map" hands all of them to the map
        AlertDialog places = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Berlin (Germany)", places.getListView().getAdapter().getItem(0));
        // The neutral button sends every found address to the map screen, which is started for a
        // result.
        places.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        Intent map = shadowOf(query).getNextStartedActivityForResult().intent;
        assertEquals("Berlin", map.getStringExtra("place"));
        // The map entry joins the address line, the locality and the country in parentheses.
        assertEquals("Pariser Platz 1, Berlin (Germany)", map.getStringArrayExtra("places")[0]);
        assertEquals(52.50, map.getDoubleArrayExtra("latitude")[0], 0.0001);

        // A second execute shows the place list again. Picking its first entry starts the count
        // screen directly.
        query.findViewById(R.id.query_execute).performClick();
        ShadowLooper.idleMainLooper();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent answer = shadowOf(query).getNextStartedActivity();
        assertEquals(TextViewActivity.class.getName(), answer.getComponent().getClassName());
        // The value extra is longitude:latitude, in the same order as the GI rows.
        assertEquals("13.4:52.5", answer.getStringExtra("com.obvovik.Value"));
        Activity count = Robolectric.buildActivity(TextViewActivity.class, answer).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals("1", ((TextView) count.findViewById(R.id.textview_value)).getText().toString());
    }

    @Test
    public void mediaShowsDayPhotoAndDeletesIt() throws Exception {
        cameraFolder(ctx);
        row(day + 3 * HOUR, "MW", "camera:a.jpg");
        // This row names a file that does not exist. The gallery counts only two photos, so it is
        // left out.
        row(day + 4 * HOUR, "MW", "camera:missing.jpg");
        row(day + 5 * HOUR, "MW", "camera:b.jpg");
        OBVOVIK_sensors sensors = openDay();

        sensors.findViewById(R.id.sensors_media).performClick();
        Intent intent = nextStarted();
        assertEquals(MediaGalleryActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<MediaGalleryActivity> controller = Robolectric.buildActivity(MediaGalleryActivity.class, intent).setup();
        MediaGalleryActivity gallery = controller.get();
        ShadowLooper.idleMainLooper();
        ImageView image = gallery.findViewById(R.id.gallery_image);
        assertTrue(image.getDrawable() instanceof BitmapDrawable);
        // The subtitle shows position and total.
        assertEquals("(1/2)", gallery.getActionBar().getSubtitle());
        gallery.findViewById(R.id.gallery_next).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("(2/2)", gallery.getActionBar().getSubtitle());

        // Rotated, the screen handles the change itself and keeps its photo
        Configuration rotated = new Configuration(gallery.getResources().getConfiguration());
        rotated.orientation = Configuration.ORIENTATION_LANDSCAPE;
        rotated.screenWidthDp = gallery.getResources().getConfiguration().screenHeightDp;
        rotated.screenHeightDp = gallery.getResources().getConfiguration().screenWidthDp;
        // The rotated configuration swaps screen width and height in dp.
        controller.configurationChange(rotated);
        // Runs work posted with up to 200 ms delay after the change.
        ShadowLooper.idleMainLooper(200, java.util.concurrent.TimeUnit.MILLISECONDS);
        // The same instance after the change means the activity was not recreated.
        assertTrue(controller.get() == gallery);
        assertEquals("(2/2)", gallery.getActionBar().getSubtitle());

        // Deleting one of two photos reloads the rest; deleting the last one closes the gallery
        gallery.findViewById(R.id.gallery_delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // After the first delete the gallery stays open on the remaining photo.
        assertFalse(gallery.isFinishing());
        assertEquals("(1/1)", gallery.getActionBar().getSubtitle());
        gallery.findViewById(R.id.gallery_delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(gallery.isFinishing());
        Cursor left = db.rawQuery("SELECT Value FROM airs_values WHERE Symbol = 'MW'", null);
        // The two deletions removed two of the three MW rows.
        assertEquals(1, left.getCount());
        left.close();
    }

    @Test
    public void monthSearchFindsDaysAndTagCloudFilters() throws Exception {
        // After the first start, whose template sets the unit settings
        Robolectric.buildActivity(OBVOVIK.class, ctx.getPackageManager().getLaunchIntentForPackage("com.obvovik")).setup();
        ShadowLooper.idleMainLooper();
        row(day + HOUR, "VT", "25");
        row(day + 25 * HOUR, "VT", "15");
        // VT values 25, 15 and 22 on three consecutive days; only the first and third are above
        // 20.
        row(day + 49 * HOUR, "VT", "22");
        // TR values list tasks separated by newlines. Across both rows, Maps occurs three times
        // and Mail once.
        row(day + 50 * HOUR, "TR", "Maps\nMail\nMaps");
        row(day + 51 * HOUR, "TR", "Maps");
        Calendar month = Calendar.getInstance();
        month.setTimeInMillis(day);
        // Moves to the first of the month, keeping the midnight time of day.
        month.set(Calendar.DAY_OF_MONTH, 1);
        Intent intent = new Intent(ctx, OBVOVIK_trends.class);
        intent.putExtra("com.obvovik.timestamp", month.getTimeInMillis());
        intent.putExtra("com.obvovik.timewindow", 31 * 24 * HOUR);
        OBVOVIK_trends trends = Robolectric.buildActivity(OBVOVIK_trends.class, intent).setup().get();
        waitFor(() -> trends.searchButton.isEnabled());
        // With no GI rows this month, the map button stays disabled.
        assertFalse(trends.mapButton.isEnabled());

        // Search: when was the temperature above 20
        trends.findViewById(R.id.trends_search).performClick();
        Intent search = shadowOf(trends).getNextStartedActivity();
        assertEquals(QueryBuilderActivity.class.getName(), search.getComponent().getClassName());
        QueryBuilderActivity query = Robolectric.buildActivity(QueryBuilderActivity.class, search).setup().get();
        ((Spinner) query.findViewById(R.id.query_qualifier)).setSelection(1);
        // The looper is idled after each selection, so that selection's posted listener runs
        // before the next spinner is set.
        ShadowLooper.idleMainLooper();
        ((Spinner) query.findViewById(R.id.query_sensor)).setSelection(4);
        ShadowLooper.idleMainLooper();
        ((Spinner) query.findViewById(R.id.query_condition)).setSelection(3);
        ShadowLooper.idleMainLooper();
        ((TextView) query.findViewById(R.id.query_text)).setText("20");
        query.findViewById(R.id.query_execute).performClick();
        Intent when = shadowOf(query).getNextStartedActivity();
        assertEquals(WhenViewActivity.class.getName(), when.getComponent().getClassName());
        assertEquals("VT", when.getStringExtra("com.obvovik.Symbol"));
        // The condition extra carries the condition spinner's position, 3.
        assertEquals(3, when.getIntExtra("com.obvovik.Condition", -1));
        Activity answer = Robolectric.buildActivity(WhenViewActivity.class, when).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals(ctx.getString(R.string.On) + " 2 " + ctx.getString(R.string.Days),
                ((TextView) answer.findViewById(R.id.textview_value)).getText().toString());
        // Indices count days from the month's start at zero. The rows at day, day + 24 hours and
        // day + 48 hours land on 9, 10 and 11, and only 10 is below 20.
        assertTrue(OBVOVIK.searchResultDays[9] && OBVOVIK.searchResultDays[11] && !OBVOVIK.searchResultDays[10]);
        // A search value that is no number finds nothing and closes the answer
        when.putExtra("com.obvovik.Value", "warm");
        // The same intent with a non-numeric value makes the answer screen finish during setup.
        assertTrue(Robolectric.buildActivity(WhenViewActivity.class, when).setup().get().isFinishing());

        // The month's timeline of its one sensor spans days
        trends.findViewById(R.id.trends_timeline).performClick();
        String temperature = trends.getString(R.string.Weather_temp_C);
        waitFor(() -> trends.visualizationAdapter.getPosition(temperature) >= 0);
        shadowOf((ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView())
                .performItemClick(trends.visualizationAdapter.getPosition(temperature));
        // A month timeline is started with overDays set.
        assertTrue(shadowOf(trends).getNextStartedActivity().getBooleanExtra("com.obvovik.overDays", false));

        // Tag cloud of the running tasks, filtered through its list
        trends.findViewById(R.id.trends_timeline).performClick();
        String text = trends.getString(R.string.Running_tasks);
        waitFor(() -> trends.visualizationAdapter.getPosition(text) >= 0);
        ListView list = (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        shadowOf(list).performItemClick(trends.visualizationAdapter.getPosition(text));
        Intent cloud = shadowOf(trends).getNextStartedActivity();
        assertEquals(TagCloudActivity.class.getName(), cloud.getComponent().getClassName());
        TagCloudActivity tags = Robolectric.buildActivity(TagCloudActivity.class, cloud).setup().get();
        ShadowLooper.idleMainLooper();
        // A tap on zoom-in zooms one step
        View zoomIn = tags.findViewById(R.id.tagcloud_zoomin);
        // A down and an up at the same point 50 ms apart form a tap. After it, zoomLevel reads
        // 1.1.
        zoomIn.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        zoomIn.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 5, 5, 0));
        ShadowLooper.idleMainLooper();
        assertEquals(1.1f, (float) field(tags, "zoomLevel"), 0.001f);
        tags.onOptionsItemSelected(new RoboMenuItem(R.id.tagcloud_filter));
        ListView tagList = tags.findViewById(R.id.tagcloud_list);
        assertEquals(View.VISIBLE, tagList.getVisibility());
        // Tags are listed with their counts, the most frequent first.
        assertEquals("Maps (3)", tagList.getAdapter().getItem(0));
        assertEquals("Mail (1)", tagList.getAdapter().getItem(1));
        // Unchecking Mail filters it out of the cloud.
        tagList.setItemChecked(1, false);
        tags.findViewById(R.id.tagcloud_done).performClick();
        assertEquals(View.INVISIBLE, tagList.getVisibility());
        tags.onConfigurationChanged(tags.getResources().getConfiguration());
        // Runs work posted with up to 300 ms delay after the configuration change.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));

        tags.onOptionsItemSelected(new RoboMenuItem(R.id.tagcloud_share));
        Intent chooser = shadowOf(tags).getNextStartedActivity();
        assertNotNull(chooser);
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared stream is a content URI under the app's file provider authority.
        assertEquals("com.obvovik.fileProvider", ((android.net.Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getAuthority());
    }
}
