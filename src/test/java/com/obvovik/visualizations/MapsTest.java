/*
 * Exercises the map screens under Robolectric against rows written straight into airs_values:
 * MapViewActivity2 for a day's GI track, WhereViewActivity for places where an MO value matched,
 * StreetViewActivity, and AddLocationMapActivity as a place picker. Each test builds the intent a
 * calling screen would put, sets the activity up, idles the main looper so posted loading
 * finishes, then inspects markers, the path polyline, the camera, dialogs, toasts and started
 * intents. setUp runs AsyncTasks inline, clears FileProvider's static root cache and forces
 * windowed mode, so each test starts from the same state.
 */
package com.obvovik.visualizations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.bradatia.database.AirsDatabaseHelper;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.obvovik.R;
import com.obvovik.add.AddLocationMapActivity;
import com.obvovik.visualizations.story.StoryLabels;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class MapsTest {

    /**
     * Fixed epoch-millisecond base for the viewed day; rows sit at offsets of MIN from it, and
     * openMap passes it with a 24-hour window, so a row two days later falls outside.
     */
    private static final long DAY = 1_699_920_000_000L;
    private static final long MIN = 60_000L;

    private Context ctx;
    private SQLiteDatabase db;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        db = AirsDatabaseHelper.getInstance(ctx).getWritableDatabase();
        // Tasks run as they are started; their results still arrive through the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // FileProvider keeps the roots of an earlier test's folders in a static cache.
        ((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(androidx.core.content.FileProvider.class, "sCache")).clear();
        // Windowed mode, so the map's controls show as a user sees them.
        ctx.getSharedPreferences("com.obvovik_preferences", Context.MODE_PRIVATE).edit()
                .putBoolean("Obvovik::Map_FullScreen", false).commit();
    }

    /**
     * Values follow the formats the screens parse, e.g. GI as 'lon:lat:alt' and MO as 'happy::1'.
     */
    private void row(long timestamp, String symbol, String value) {
        db.execSQL("INSERT INTO airs_values (Timestamp, Symbol, Value) VALUES (?, ?, ?)",
                new Object[]{timestamp, symbol, value});
    }

    /** Three GI samples ("longitude:latitude:altitude") 10 minutes apart. */
    private void track() {
        // Latitude and longitude each rise by 0.01 per sample, so the middle point 52.51/13.41 is
        // also the centre of the three points, which is where the camera is expected to fit.
        row(DAY + 10 * MIN, "GI", "13.40:52.50:30");
        row(DAY + 20 * MIN, "GI", "13.41:52.51:31");
        row(DAY + 30 * MIN, "GI", "13.42:52.52:32");
    }

    /** The intent OBVOVIK_sensors puts for its map. */
    private MapViewActivity2 openMap() {
        Bundle bundle = new Bundle();
        bundle.putString("com.obvovik.Title", "Annotated Map");
        bundle.putString("com.obvovik.Symbol", "GI");
        bundle.putLong("com.obvovik.Timestamp", DAY);
        // 1000 * 3600 * 24 = 86,400,000 ms fits in an int, so the int product widens to long
        // without overflow.
        bundle.putLong("com.obvovik.Timewindow", 1000 * 3600 * 24);
        Intent intent = new Intent(ctx, MapViewActivity2.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtras(bundle);
        // setup() drives the activity to resumed; the idle afterwards lets posted loading place
        // the markers before the test reads them.
        MapViewActivity2 activity = Robolectric.buildActivity(MapViewActivity2.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /**
     * Tolerance of 1e-4 degrees, about 11 m of latitude, absorbs rounding between the stored text
     * and the double positions.
     */
    private static void assertAt(double latitude, double longitude, LatLng position) {
        assertEquals(latitude, position.latitude, 1e-4);
        assertEquals(longitude, position.longitude, 1e-4);
    }

    private static String toastText() {
        // Reads the most recent toast through its custom layout's R.id.toast_text view, so it
        // works only for toasts built with that layout.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text)).getText().toString();
    }

    private static void click(Activity activity, int id) {
        // performClick runs the listener at once; idling afterwards flushes anything the listener
        // posted.
        activity.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void mapShowsTrackLabelsAndFitsCamera() {
        track();
        // 30 s after the middle sample: it is 30 s from the +20 min marker but 9.5 min from the
        // +30 min one, so the mood label lands on marker 1.
        row(DAY + 20 * MIN + 30_000, "MO", "Happy::1");
        row(DAY + 2 * 86_400_000L, "GI", "1.0:1.0:1");   // outside the day

        MapViewActivity2 activity = openMap();

        // One marker per GI row inside the window; the row two days later is dropped.
        assertEquals(3, activity.markers.size());
        assertAt(52.50, 13.40, activity.markers.get(0).getPosition());
        assertAt(52.52, 13.42, activity.markers.get(2).getPosition());
        assertEquals("GI", activity.markers.get(0).getTitle());
        // Each snippet starts with its sample's timestamp followed by '::', which ties the marker
        // back to its row.
        assertTrue(activity.markers.get(0).getSnippet().startsWith((DAY + 10 * MIN) + "::"));
        Polyline path = ReflectionHelpers.getField(activity, "path");
        assertEquals(activity.positions, path.getPoints());
        // the newest sample gets the current pin, the mood label goes to the nearest marker
        assertNotSame(activity.markers.get(0).getIcon(), activity.markers.get(2).getIcon());
        Marker labelled = activity.markers.get(1);
        assertTrue(labelled.getSnippet(), labelled.getSnippet().startsWith((DAY + 20 * MIN) + "::")
                && labelled.getSnippet().contains("'happy'"));
        assertSame(StoryLabels.currentIcon, labelled.getIcon());
        // The camera ends on the midpoint of the track's bounds, 52.51/13.41.
        assertAt(52.51, 13.41, activity.map.getCameraPosition().target);
    }

    @Test
    public void dayWithoutLocationsClosesMap() {
        row(DAY + 10 * MIN, "MO", "happy::1");
        // Only an MO row exists, so with no GI rows the activity finishes itself during setup.
        assertTrue(openMap().isFinishing());
    }

    @Test
    public void playbackStepsThroughMarkersAndFollowsBearing() {
        track();
        MapViewActivity2 activity = openMap();
        // Play starts at the first marker: it gets the play pin and the camera centres on it at
        // zoom 15.
        click(activity, R.id.map_play2);

        assertSame(activity.playPinIcon, activity.markers.get(0).getIcon());
        CameraPosition camera = activity.map.getCameraPosition();
        assertAt(52.50, 13.40, camera.target);
        assertEquals(15f, camera.zoom, 0f);

        ((ToggleButton) activity.findViewById(R.id.map_flighttoggle)).setChecked(true);
        // With flight mode checked, one playInterval moves the play pin to marker 1 and the camera
        // tilts to 45 degrees facing the next point.
        ShadowLooper.idleMainLooper(activity.playInterval, TimeUnit.MILLISECONDS);
        assertSame(activity.playPinIcon, activity.markers.get(1).getIcon());
        assertNotSame(activity.playPinIcon, activity.markers.get(0).getIcon());
        camera = activity.map.getCameraPosition();
        assertAt(52.51, 13.41, camera.target);
        assertEquals(45f, camera.tilt, 0f);
        float[] results = new float[2];
        // Location puts the initial bearing from marker 1 toward marker 2 in results[1]; half a
        // degree of slack covers the float casts.
        Location.distanceBetween(52.51f, 13.41f, 52.52f, 13.42f, results);
        assertEquals(results[1], camera.bearing, 0.5f);

        // Two more intervals step past the last of the three markers; playState 3 and currentIndex
        // 2 are what the activity holds then.
        ShadowLooper.idleMainLooper(2 * activity.playInterval, TimeUnit.MILLISECONDS);
        assertEquals(3, activity.playState);
        assertEquals(2, activity.currentIndex);

        // volume up speeds playback up and shows the speed rocker
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
        // Only a key-up event is dispatched, and it alone changes the interval to 800 ms and opens
        // the rocker at progress 1200.
        assertEquals(800, activity.playInterval);
        assertTrue(activity.speedDialog.isShowing());
        assertEquals(1200, ((SeekBar) activity.speedDialog.findViewById(R.id.rocker_progress)).getProgress());
    }

    @Test
    public void togglePathCyclesShowModes() {
        track();
        MapViewActivity2 activity = openMap();
        Polyline path = ReflectionHelpers.getField(activity, "path");
        assertFalse(path.isVisible());          // default: markers and played markers

        click(activity, R.id.map_togglepath);   // only played markers: plain pins hide
        assertFalse(activity.markers.get(0).isVisible());
        assertTrue(activity.markers.get(2).isVisible());

        click(activity, R.id.map_togglepath);   // path only
        assertTrue(path.isVisible());
        assertFalse(activity.markers.get(2).isVisible());
    }

    @Test
    public void markerInfoDeletesLocationAndReloads() {
        track();
        MapViewActivity2 activity = openMap();
        // The geocoder is the one held by the activity's unitsFormatter, so the canned address set
        // on its shadow reaches the info dialog.
        Geocoder geocoder = ReflectionHelpers.getField(activity.unitsFormatter, "geocoder");
        Address address = new Address(Locale.ENGLISH);
        address.setAddressLine(0, "Unter den Linden 1");
        shadowOf(geocoder).setFromLocation(Arrays.asList(address));

        // the map hands a tap on a marker to its listener
        Marker marker = activity.markers.get(1);
        // First tap selects the marker: its timestamp becomes selectedTimestamp and the media
        // panel opens.
        activity.onMarkerClick(marker);
        ShadowLooper.idleMainLooper();
        assertEquals(DAY + 20 * MIN, activity.selectedTimestamp);
        assertTrue(activity.mediaPanel.isVisible());
        activity.onMarkerClick(marker);         // second tap on the open panel: the info
        ShadowLooper.idleMainLooper();
        AlertDialog info = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(shadowOf(info).getMessage().toString().contains("Unter den Linden 1"));

        // Neutral button hands the place to a maps app as a geo: URI formatted with %f, i.e. six
        // decimals in the English locale.
        info.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        Intent maps = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, maps.getAction());
        assertEquals(String.format(Locale.ENGLISH, "geo:%f,%f", marker.getPosition().latitude,
                marker.getPosition().longitude), maps.getDataString());

        // Positive button only opens a confirmation dialog; its own positive button performs the
        // delete.
        info.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotSame(info, confirm);
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        // After deletion the map reloads: the middle row is gone, so the former third marker is
        // now index 1, and two GI rows remain in the table.
        assertEquals(2, activity.markers.size());
        assertAt(52.52, 13.42, activity.markers.get(1).getPosition());
        assertEquals(2, db.rawQuery("SELECT * FROM airs_values WHERE Symbol='GI'", null).getCount());
        // Locations remain, so the map stays open, unlike deletingTheOnlyLocationClosesMap.
        assertFalse(activity.isFinishing());
    }

    /** The geocoding service when no address matches: it answers null. */
    @Implements(Geocoder.class)
    public static class NoAddressGeocoder {
        /**
         * isPresent answers true so the lookup is attempted, and getFromLocation then returns null
         * instead of a list.
         */
        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            return null;
        }
    }

    @Test
    @Config(shadows = NoAddressGeocoder.class)
    public void markerInfoWithoutAddressShowsThePlace() {
        track();
        MapViewActivity2 activity = openMap();
        activity.onMarkerClick(activity.markers.get(1));
        ShadowLooper.idleMainLooper();
        activity.onMarkerClick(activity.markers.get(1));
        ShadowLooper.idleMainLooper();
        AlertDialog info = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(info.isShowing());
        // With no address the dialog still shows, but its message carries no Address label.
        assertFalse(shadowOf(info).getMessage().toString().contains(ctx.getString(R.string.Address)));
    }

    @Test
    public void deletingTheOnlyLocationClosesMap() {
        row(DAY + 10 * MIN, "GI", "13.40:52.50:30");
        // An airs_sensors_used entry for GI inside the window; the count of 0 at the end shows
        // deleting the only GI row removes it too.
        db.execSQL("INSERT INTO airs_sensors_used (Timestamp, Symbol) VALUES (?, 'GI')", new Object[]{DAY + MIN});
        MapViewActivity2 activity = openMap();
        activity.onMarkerClick(activity.markers.get(0));
        ShadowLooper.idleMainLooper();
        // Called directly rather than from the info dialog; the dialog it opens has a positive
        // button that deletes.
        activity.confirmDeleteLocation();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertTrue(activity.isFinishing());
        assertEquals(0, db.rawQuery("SELECT * FROM airs_sensors_used", null).getCount());
    }

    @Test
    public void ownLocationShowsMarkerAndAccuracy() {
        track();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.1);
        fix.setLongitude(11.5);
        fix.setAccuracy(25f);
        LocationManager manager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        // The shadowed LocationManager supplies this fix as the last known GPS location.
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        MapViewActivity2 activity = openMap();

        // First tap turns own location on: an 'OL' marker, a circle whose radius is the fix's 25 m
        // accuracy, and the camera centred on it.
        click(activity, R.id.map_mylocation);
        assertEquals("OL", activity.locationMarker.getTitle());
        assertAt(48.1, 11.5, activity.locationMarker.getPosition());
        assertEquals(25.0, activity.accuracyCircle.getRadius(), 1e-3);
        assertAt(48.1, 11.5, activity.map.getCameraPosition().target);

        Location moved = new Location(LocationManager.GPS_PROVIDER);
        moved.setLatitude(48.2);
        moved.setLongitude(11.6);
        moved.setAccuracy(5f);
        // simulateLocation delivers an update to registered listeners; marker, circle radius and
        // camera all follow it.
        shadowOf(manager).simulateLocation(moved);
        ShadowLooper.idleMainLooper();
        assertAt(48.2, 11.6, activity.locationMarker.getPosition());
        assertEquals(5.0, activity.accuracyCircle.getRadius(), 1e-3);
        assertAt(48.2, 11.6, activity.map.getCameraPosition().target);

        // Second tap turns tracking off and hides the marker.
        click(activity, R.id.map_mylocation);
        assertFalse(activity.locationMarker.isVisible());
        assertFalse(activity.tracking);
    }

    @Test
    public void menuItemsActOnMapAndPanel() {
        track();
        MapViewActivity2 activity = openMap();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.satellite_view_choice));
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, activity.map.getMapType());
        RoboMenuItem text = new RoboMenuItem(R.id.map_panel_choice_text);
        // The item is given the panel's current text state before selection, and selecting it must
        // leave textVisible false.
        text.setChecked(activity.mediaPanel.textVisible);
        activity.onOptionsItemSelected(text);
        assertFalse(activity.mediaPanel.textVisible);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.map_lastposition));
        assertAt(52.52, 13.42, activity.map.getCameraPosition().target);

        // Share opens a chooser that wraps an image/png intent.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.map_share));
        ShadowLooper.idleMainLooper();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("image/png", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.map_distance));
        ShadowLooper.idleMainLooper();
        float[] first = new float[1], second = new float[1];
        Location.distanceBetween(52.50, 13.40, 52.51, 13.41, first);
        Location.distanceBetween(52.51, 13.41, 52.52, 13.42, second);
        // Distance travelled is the sum of the two leg lengths, added as double, narrowed to float
        // and formatted with two decimals in the default locale, followed by ' [m] ' and the
        // travelled string.
        assertEquals(String.format("%.2f", (float) ((double) first[0] + second[0])) + " [m] " + ctx.getString(R.string.travelled),
                toastText());
    }

    @Test
    public void streetViewOpensSelectedPlace() {
        track();
        MapViewActivity2 activity = openMap();
        // No marker selected yet, so street view only shows a toast.
        click(activity, R.id.map_streetview);
        assertEquals(ctx.getString(R.string.no_streetview), toastText());

        activity.onMarkerClick(activity.markers.get(0));
        ShadowLooper.idleMainLooper();
        click(activity, R.id.map_streetview);
        // Read from the application's shadow, which records the activity the click started.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(StreetViewActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(52.50, intent.getDoubleExtra("com.obvovik.Latitude", 0), 1e-4);

        // no app for street view: the toast; with one: the place handed to it
        StreetViewActivity street = Robolectric.buildActivity(StreetViewActivity.class, intent).setup().get();
        assertTrue(street.isFinishing());
        assertEquals(ctx.getString(R.string.no_streetview), toastText());
        // Registers a handler for ACTION_VIEW on the google.streetview scheme, so the package
        // manager can resolve the intent StreetViewActivity builds.
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("google.streetview");
        ComponentName viewer = new ComponentName("com.example.viewer", "Viewer");
        shadowOf(ctx.getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(ctx.getPackageManager()).addIntentFilterForActivity(viewer, filter);
        street = Robolectric.buildActivity(StreetViewActivity.class, intent).setup().get();
        Intent view = shadowOf(street).getNextStartedActivity();
        // The URI carries the selected place with six decimals after cbll=; only the prefix up to
        // 'cbp=1,' is checked.
        assertTrue(view.getDataString(), view.getDataString().startsWith("google.streetview:cbll=52.500000,13.400000&cbp=1,"));
    }

    /** The intent QueryBuilderActivity puts for a "where" question on a text theme. */
    private Intent whereIntent(String value) {
        Bundle bundle = new Bundle();
        bundle.putString("com.obvovik.Title", "The answer is");
        bundle.putInt("com.obvovik.Condition", 10);
        bundle.putString("com.obvovik.Symbol", "MO");
        bundle.putString("com.obvovik.Value", value);
        bundle.putLong("com.obvovik.Timestamp", DAY);
        bundle.putLong("com.obvovik.Timewindow", 86_400_000L);
        return new Intent(ctx, WhereViewActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtras(bundle);
    }

    private WhereViewActivity openWhere(String value) {
        WhereViewActivity activity = Robolectric.buildActivity(WhereViewActivity.class, whereIntent(value)).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    @Test
    public void whereViewMarksMatchesAndStepsThroughThem() {
        track();
        // Two matching rows, 5 s after the first sample and 5 s before the last, give markers at
        // those samples; the sad row between them gets none.
        row(DAY + 10 * MIN + 5_000, "MO", "happy::1");
        row(DAY + 20 * MIN, "MO", "sad::2");
        row(DAY + 30 * MIN - 5_000, "MO", "happy::1");
        WhereViewActivity activity = openWhere("happy::1");

        assertEquals(2, activity.markers.size());
        assertAt(52.50, 13.40, activity.markers.get(0).getPosition());
        assertAt(52.52, 13.42, activity.markers.get(1).getPosition());
        // The camera ends on the midpoint of the two matches, 52.51/13.41.
        assertAt(52.51, 13.41, activity.map.getCameraPosition().target);

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.map_next));   // first focus: the first match
        ShadowLooper.idleMainLooper();
        assertSame(activity.playIcon, activity.markers.get(0).getIcon());
        assertEquals(15f, activity.map.getCameraPosition().zoom, 0f);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.map_next));
        ShadowLooper.idleMainLooper();
        assertSame(activity.playIcon, activity.markers.get(1).getIcon());
        assertNotSame(activity.playIcon, activity.markers.get(0).getIcon());
        assertAt(52.52, 13.42, activity.map.getCameraPosition().target);
        // Previous steps back to the first match.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.map_previous));
        ShadowLooper.idleMainLooper();
        assertAt(52.50, 13.40, activity.map.getCameraPosition().target);

        // A second tap on a pin shows its info, without Delete: the where view deletes nothing
        activity.onMarkerClick(activity.markers.get(1));
        ShadowLooper.idleMainLooper();
        activity.onMarkerClick(activity.markers.get(1));
        ShadowLooper.idleMainLooper();
        AlertDialog info = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(android.view.View.GONE, info.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
    }

    @Test
    public void whereViewTiltWaitsForTheMap() {
        track();
        row(DAY + 10 * MIN, "MO", "happy::1");
        // Only create() runs, so the map is not ready and the field is still null.
        WhereViewActivity activity = Robolectric.buildActivity(WhereViewActivity.class, whereIntent("happy::1")).create().get();
        assertEquals(null, activity.map);
        click(activity, R.id.where_tilt);       // tapped before the map is ready: nothing yet
        // By this second tap the map exists, and the camera ends at tilt 45.
        click(activity, R.id.where_tilt);
        assertEquals(45f, activity.map.getCameraPosition().tilt, 0f);
    }

    @Test
    public void whereViewWithoutMatchesCloses() {
        track();
        // No MO row holds 'angry', so the activity finishes and shows the WhereError toast.
        WhereViewActivity activity = openWhere("angry");
        assertTrue(activity.isFinishing());
        assertEquals(ctx.getString(R.string.WhereError), toastText());
    }

    /** The intent the label editor's place lookup puts (result 101). */
    private AddLocationMapActivity openPicker(double[] latitudes, double[] longitudes, String... places) {
        // Latitudes and longitudes pair by index with places; selected_item comes back unchanged
        // in the result, as placePickerReturnsTheTappedPin checks with 3.
        Intent intent = new Intent(ctx, AddLocationMapActivity.class)
                .putExtra("longitude", longitudes).putExtra("latitude", latitudes)
                .putExtra("places", places).putExtra("place", "Berlin").putExtra("selected_item", 3);
        AddLocationMapActivity activity = Robolectric.buildActivity(AddLocationMapActivity.class, intent).setup().get();
        // Idles 200 ms of main-looper time so work the activity posts with a delay runs before the
        // test reads the map.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        return activity;
    }

    @Test
    public void placePickerReturnsTheTappedPin() {
        AddLocationMapActivity activity = openPicker(new double[]{52.5, 52.6}, new double[]{13.4, 13.5}, "A", "B");
        GoogleMap map = ReflectionHelpers.getField(activity, "map");
        List<Marker> pins = ReflectionHelpers.getField(map, "markers");
        // Pins are titled by their 1-based position, not by place name.
        assertEquals(Arrays.asList("1", "2"), Arrays.asList(pins.get(0).getTitle(), pins.get(1).getTitle()));
        // Two places give a camera on their midpoint, 52.55/13.45.
        assertAt(52.55, 13.45, map.getCameraPosition().target);

        // Tapping pin B and then choosing label_select returns its coordinates with RESULT_OK.
        activity.onMarkerClick(pins.get(1));
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.label_select));
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(52.6, result.getDoubleExtra("latitude", 0), 1e-9);
        assertEquals(13.5, result.getDoubleExtra("longitude", 0), 1e-9);
        assertEquals(3, result.getIntExtra("selected_item", -1));
    }

    @Test
    public void singlePlaceIsNotZoomedPastStreetLevel() {
        AddLocationMapActivity activity = openPicker(new double[]{52.5}, new double[]{13.4}, "A");
        GoogleMap map = ReflectionHelpers.getField(activity, "map");
        // A single place gives zoom 17 centred on it, not a bounds fit around one point.
        assertEquals(17f, map.getCameraPosition().zoom, 0f);
        assertAt(52.5, 13.4, map.getCameraPosition().target);
    }
}
