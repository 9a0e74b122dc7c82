/*
 * Robolectric tests that write a day's rows straight into the airs_values table and then check
 * what StoryViewActivity shows for them. Each test inserts rows with addValues, opens the story
 * through openStory, and then reads the action bar title, text views, map markers, grid cells,
 * toasts and started intents. The helpers idle the main looper after each step, so posted work has
 * run before any assertion. setUp makes AsyncTask work run inline, so loading completes inside
 * openStory.
 */
package com.obvovik.visualizations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.bradatia.database.AirsDatabaseHelper;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.obvovik.OBVOVIK;
import com.obvovik.R;
import com.obvovik.visualizations.story.SeriesStats;
import com.obvovik.visualizations.story.SymbolValues;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class StoryTest {
    /**
     * Start of the day that openStory opens. Every other time in these tests is an offset from it
     * in milliseconds.
     */
    private static final long DAY = 1709251200000L; // 2024-03-01 00:00 UTC
    /**
     * 10 hours after DAY: 10 * 3,600,000 = 36,000,000 ms, kept long by the L suffix.
     */
    private static final long LUNCH = DAY + 10 * 3600000L;
    /**
     * 18 hours after DAY, 64,800,000 ms, so it falls well apart from the lunch rows.
     */
    private static final long EVENING = DAY + 18 * 3600000L;

    private Application app;
    private SharedPreferences preferences;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // tooManyEventsWidenTheInterval writes Obvovik::EventsMax into this file before opening
        // the story and expects the story to honour it.
        preferences = app.getSharedPreferences("com.obvovik_preferences", Context.MODE_MULTI_PROCESS);
        // Runs AsyncTask bodies synchronously on the calling thread, so data loading has finished
        // by the time the looper is idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /**
     * Takes flat triples of timestamp, symbol and value. A length that is not a multiple of three
     * runs past the array end. A wrong type fails the casts below with ClassCastException.
     */
    private void addValues(Object... rows) {
        SQLiteDatabase db = AirsDatabaseHelper.getInstance(app).getWritableDatabase();
        for (int i = 0; i < rows.length; i += 3) {
            ContentValues row = new ContentValues();
            // The cast needs a boxed Long, so callers pass long values such as LUNCH + i * 60000L;
            // a plain int would not cast.
            row.put("Timestamp", (Long) rows[i]);
            row.put("Symbol", (String) rows[i + 1]);
            row.put("Value", (String) rows[i + 2]);
            db.insert("airs_values", null, row);
        }
        db.close();
    }

    // As OBVOVIK_sensors.openVisualization(6, ...) starts the story of the day.
    private StoryViewActivity openStory() {
        Intent intent = new Intent(app, StoryViewActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Bundle bundle = new Bundle();
        bundle.putString("com.obvovik.Title", "Story");
        bundle.putString("com.obvovik.Symbol", "");
        bundle.putLong("com.obvovik.Timestamp", DAY);
        // One day: 1000 * 3600 * 24 = 86,400,000 ms. This still fits in int arithmetic before
        // putLong widens it.
        bundle.putLong("com.obvovik.Timewindow", 1000 * 3600 * 24);
        intent.putExtras(bundle);
        // setup() drives the activity through create, start and resume with the intent above.
        StoryViewActivity activity = Robolectric.buildActivity(StoryViewActivity.class, intent).setup().get();
        // Runs the messages the activity posted while starting, so the first event is on screen
        // when this returns.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /**
     * The map arrives through a callback. The one-element array lets the lambda store it, and
     * idling the looper lets the callback run first. If it never runs, this returns null.
     */
    private static GoogleMap mapOf(StoryViewActivity activity) {
        GoogleMap[] map = new GoogleMap[1];
        activity.mapFragment.getMapAsync(m -> map[0] = m);
        ShadowLooper.idleMainLooper();
        return map[0];
    }

    @SuppressWarnings("unchecked")
    private static List<Marker> markers(GoogleMap map) throws Exception {
        // Reads the private markers list of the GoogleMap class on the test classpath. A later
        // call on the same map sees the current list, as the next-event check relies on.
        Field field = GoogleMap.class.getDeclaredField("markers");
        field.setAccessible(true);
        return (List<Marker>) field.get(map);
    }

    /**
     * Fails with ClassCastException if the id is not a TextView, or with NullPointerException if
     * the view is absent.
     */
    private static String text(StoryViewActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String toastText() {
        // The toast uses a custom view, so its text is read from R.id.toast_text. This fails with
        // NullPointerException if no toast was shown.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text)).getText().toString();
    }

    @Test
    public void storyListsTheDaysEventsWithTextMarkersAndPanel() throws Exception {
        // The SMS comes 30 s and the second fix 60 s after the note, so both join the lunch event.
        // The mood row at EVENING forms the second event.
        addValues(LUNCH, "EB", "Lunch at the lake",
                LUNCH, "GI", "8.55:47.37:420",
                LUNCH + 30000, "SR", "+4912345:Anna:see you",
                LUNCH + 60000, "GI", "8.56:47.38:430",
                EVENING, "MO", "Relaxed");
        StoryViewActivity activity = openStory();

        // The SMS half a minute after the note joins its story: two events in the day.
        assertEquals("1/2 " + app.getString(R.string.Events), activity.getActionBar().getTitle().toString());
        assertEquals(app.getString(R.string.Your_annotation) + ": Lunch at the lake", text(activity, R.id.storyevent_text));
        GoogleMap map = mapOf(activity);
        List<Marker> markers = markers(map);
        // One marker for each of the two fixes in the first event. The first field of a fix
        // becomes the longitude and the second the latitude.
        assertEquals(2, markers.size());
        assertEquals(47.37, markers.get(0).getPosition().latitude, 1e-9);
        assertEquals(8.55, markers.get(0).getPosition().longitude, 1e-9);
        long zone = OBVOVIK.timezoneOffset;
        // The snippet starts with the event time shifted into local time (LUNCH + timezoneOffset)
        // followed by "::".
        assertTrue(markers.get(0).getSnippet().startsWith(String.valueOf(LUNCH + zone) + "::"));
        assertEquals(47.38, markers.get(1).getPosition().latitude, 1e-9);
        // The camera is expected to centre on the first fix at zoom level 15.
        assertEquals(47.37, map.getCameraPosition().target.latitude, 1e-9);
        assertEquals(15.0f, map.getCameraPosition().zoom, 0f);
        assertEquals(app.getString(R.string.Received_SMS_from) + " Anna. ", text(activity, R.id.mediapanel_text));
        assertEquals(1, ((GridView) activity.findViewById(R.id.mediapanel_graphic)).getAdapter().getCount());

        shadowOf(activity).clickMenuItem(R.id.event_next);
        ShadowLooper.idleMainLooper();
        assertEquals("2/2 " + app.getString(R.string.Events), activity.getActionBar().getTitle().toString());
        assertEquals(app.getString(R.string.Your_mood_was) + " 'Relaxed'", text(activity, R.id.storyevent_text));
        // The second event has no fix, so the same map now holds no markers.
        assertEquals(0, markers(map).size());
        GridView grid = (GridView) activity.findViewById(R.id.mediapanel_graphic);
        // Grid items are strings; the mood item starts with the lower-cased label.
        assertTrue(((String) grid.getAdapter().getItem(0)).startsWith("relaxed:"));
        // A mood of the user's own, with no picture of its label, gets the own-mood icon
        ImageButton cell = grid.getAdapter().getView(0, null, grid).findViewById(R.id.mediapanel_cell);
        assertEquals(R.drawable.mood_own, shadowOf(cell.getDrawable()).getCreatedFromResId());
        // Without a position the map menu gives way to the one without map types.
        assertNotNull(shadowOf(activity).getOptionsMenu().findItem(R.id.event_panel_choice_map));
        assertNull(shadowOf(activity).getOptionsMenu().findItem(R.id.map_view_choice));
    }

    @Test
    public void playStepsThroughTheEventsAndPausesAtTheLast() {
        addValues(LUNCH, "EB", "first", EVENING, "EB", "second");
        StoryViewActivity activity = openStory();

        activity.findViewById(R.id.story_play).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("2/2 " + app.getString(R.string.Events), activity.getActionBar().getTitle().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.story_seek).getVisibility());
        // Advancing exactly one playInterval lets a single delayed play step run.
        ShadowLooper.idleMainLooper(activity.playInterval, TimeUnit.MILLISECONDS);
        // eventIndex is zero-based, so 1 is the second of the two events.
        assertEquals(1, activity.eventIndex);
        assertEquals(3, activity.playState);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.story_pause).getVisibility());

        // Dragging the seek bar to the first event shows that event
        activity.onProgressChanged((android.widget.SeekBar) activity.findViewById(R.id.story_seek), 0, true);
        ShadowLooper.idleMainLooper();
        assertEquals("1/2 " + app.getString(R.string.Events), activity.getActionBar().getTitle().toString());
    }

    @Test
    public void streetViewAndMapResizeAtTheEventsPosition() {
        addValues(LUNCH, "EB", "walk", LUNCH, "GI", "8.55:47.37:420");
        StoryViewActivity activity = openStory();

        View map = activity.mapFragment.getView();
        // As a map view, the map fills the width its layout gives it
        assertTrue(map.getWidth() > 1);
        assertEquals(((View) map.getParent()).getWidth(), map.getWidth());
        // Kept so the test can check that a second toggle restores the original height.
        int onlyMap = map.getLayoutParams().height;
        activity.findViewById(R.id.story_mapresize).performClick();
        // 96 dp in pixels. At density 1.0 this is 96 px; at density 2.0 it is 192 px.
        assertEquals((int) (96 * app.getResources().getDisplayMetrics().density), map.getLayoutParams().height);
        activity.findViewById(R.id.story_mapresize).performClick();
        assertEquals(onlyMap, map.getLayoutParams().height);

        activity.findViewById(R.id.story_streetview).performClick();
        // Returns and removes the next recorded start, here the street view intent.
        Intent street = shadowOf(activity).getNextStartedActivity();
        assertEquals(StreetViewActivity.class.getName(), street.getComponent().getClassName());
        // The extras carry the event's fix: latitude 47.37 and longitude 8.55.
        assertEquals(47.37, street.getDoubleExtra("com.obvovik.Latitude", 0), 1e-9);
        assertEquals(8.55, street.getDoubleExtra("com.obvovik.Longitude", 0), 1e-9);
    }

    // A photo in the default camera folder
    public static File photo(String name) throws Exception {
        // Writes a 40x30 JPEG at quality 90 into DCIM/Camera. mkdirs returning false for an
        // existing folder is ignored, and a file with the same name is overwritten.
        File camera = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        camera.mkdirs();
        File photo = new File(camera, name);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return photo;
    }

    @Test
    public void photosOfTheEventOpenTheThumbnailStrip() throws Exception {
        File lake = photo("lake.jpg");
        File hill = photo("hill.jpg");
        // The two photo rows are one minute apart and form one event. Its panel shows the photos.
        addValues(LUNCH, "MW", "camera:lake.jpg", LUNCH + 60000, "MW", "camera:hill.jpg");
        StoryViewActivity activity = openStory();

        GridView panel = (GridView) activity.findViewById(R.id.mediapanel_graphic);
        panel.getAdapter().getView(0, null, panel).findViewById(R.id.mediapanel_cell).performClick();
        Intent strip = shadowOf(activity).getNextStartedActivity();
        assertEquals(GalleryActivity.class.getName(), strip.getComponent().getClassName());
        // The gallery is built from the captured intent, so the test checks what that intent
        // actually carries.
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, strip).setup().get();
        android.widget.Adapter photos = ((android.widget.Gallery) gallery.findViewById(R.id.mini_gallery)).getAdapter();
        assertEquals(2, photos.getCount());
        // The expected strip order follows the row order: lake first, then hill.
        assertEquals(lake, photos.getItem(0));
        assertEquals(hill, photos.getItem(1));
    }

    @Test
    public void photoWithPositionOffersALocationLabel() throws Exception {
        photo("lake.jpg");
        // The photo and the fix share a timestamp, which gives the event a position.
        addValues(LUNCH, "MW", "camera:lake.jpg", LUNCH, "GI", "8.55:47.37:420");
        StoryViewActivity activity = openStory();

        assertEquals(app.getString(R.string.pictures_taken), text(activity, R.id.storyevent_text));
        View add = activity.findViewById(R.id.story_locationadd);
        assertEquals(View.VISIBLE, add.getVisibility());
        add.performClick();
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void tooManyEventsWidenTheInterval() {
        // commit() writes synchronously, so the limit is stored before the story loads.
        preferences.edit().putString("Obvovik::EventsMax", "1").commit();
        // Six minutes apart: separate events up to a 20 min interval, one event at 40 min.
        addValues(LUNCH, "EB", "first", LUNCH + 6 * 60000, "EB", "second");
        StoryViewActivity activity = openStory();

        assertEquals("1/1 " + app.getString(R.string.Events), activity.getActionBar().getTitle().toString());
        // The toast names the interval that finally fit the limit.
        assertEquals(app.getString(R.string.AggregatedEvents) + " 40 min", toastText());
    }

    @Test
    public void positionsAloneGiveTimedSamples() throws Exception {
        // No diary code that day, only a fix a minute for 20 minutes: the story falls back to
        // samples every 5 minutes, each at the first fix after its expected time.
        for (int i = 0; i <= 20; i++)
            addValues(LUNCH + i * 60000L, "GI", "8.55:" + (47.3 + i / 1000.0) + ":420");
        StoryViewActivity activity = openStory();

        assertEquals("1/4 " + app.getString(R.string.Events), activity.getActionBar().getTitle().toString());
        // The first sample is fix i = 3 (47.303). The next sample, checked below, is i = 8
        // (47.308), five minutes later.
        assertEquals(47.303, markers(mapOf(activity)).get(0).getPosition().latitude, 1e-9);
        shadowOf(activity).clickMenuItem(R.id.event_next);
        assertEquals(47.308, markers(mapOf(activity)).get(0).getPosition().latitude, 1e-9);
    }

    @Test
    public void sparsePositionsKeepTheSampleFound() {
        // The last fix is taken by the second slot, so the later slots have no row left.
        addValues(LUNCH, "GI", "8.55:47.30:420", LUNCH + 3 * 60000L, "GI", "8.55:47.31:420",
                LUNCH + 30 * 60000L, "GI", "8.55:47.32:420");
        StoryViewActivity activity = openStory();

        assertEquals("1/1 " + app.getString(R.string.Events), activity.getActionBar().getTitle().toString());
    }

    @Test
    public void appointmentWithoutEndKeepsPlaceAndStart() {
        // The appointment value ends with a colon and nothing after it, so it has no end time.
        addValues(LUNCH, "CA", "Dentist:Clinic:" + LUNCH + ":");
        String text = text(openStory(), R.id.storyevent_text);

        assertTrue(text, text.startsWith(app.getString(R.string.Appointment) + ": 'Dentist' " + app.getString(R.string.At) + " 'Clinic' "));
        assertTrue(text, text.endsWith(app.getString(R.string.To) + " " + app.getString(R.string.undefined)));
    }

    @Test
    public void seriesMaxOfZeroReadingsIsZero() {
        SymbolValues light = new SymbolValues("LI");
        // A single reading of "0" checks that max() stays 0 for an all-zero series.
        light.addValue("0", LUNCH);
        assertEquals(0f, new SeriesStats(light).max(), 0f);
    }

    @Test
    public void dayWithoutValuesClosesTheStory() {
        // No rows are added, so the day has nothing to show.
        StoryViewActivity activity = openStory();

        assertTrue(activity.isFinishing());
        assertEquals(app.getString(R.string.No_meaningful_events), toastText());
    }
}
