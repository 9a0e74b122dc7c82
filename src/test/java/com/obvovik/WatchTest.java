/*
 * Robolectric tests that drive the watch screens (launcher, mood, event list and heart rate) while
 * the AIRS_local recording service runs in the same test process. They check the
 * ConfirmationActivity intent each screen starts and the rows written to airs_values. startPhone
 * builds and starts the service and keeps its controller so tearDown can destroy it; the tests
 * that never call it cover the failure paths. The screens answer asynchronously, so waitFor polls
 * a condition while idling the main looper, and confirmation and values then read back what a
 * screen produced.
 */
package com.obvovik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.support.wearable.activity.ConfirmationActivity;
import android.view.View;
import android.widget.ListView;

import com.bradatia.database.AirsDatabaseHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The watch screens against the phone's recording service running in the same process. */
@RunWith(RobolectricTestRunner.class)
public class WatchTest {
    private Application app;
    private SharedPreferences preferences;
    /**
     * Set only by startPhone; stays null in tests that run the screens without the service.
     */
    private ServiceController<AIRS_local> phone;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The tests seed event labels into this preferences file and read the AIRS_local::running
        // flag from it after a stop.
        preferences = app.getSharedPreferences("com.obvovik_preferences", Context.MODE_MULTI_PROCESS);
    }

    @After
    public void tearDown() {
        // Only tests that called startPhone hold a controller; destroying it runs the service's
        // onDestroy before the next test.
        if (phone != null)
            phone.destroy();
    }

    /** The phone records, as after startService. */
    private AIRS_local startPhone() {
        // create runs onCreate, then startCommand(0, 1) runs onCreateCommand-style onStartCommand
        // with flags 0 and start id 1, as a real startService would.
        phone = Robolectric.buildService(AIRS_local.class).create().startCommand(0, 1);
        // Runs whatever the service posted to the main looper during start, before any screen
        // tries to connect.
        ShadowLooper.idleMainLooper();
        return phone.get();
    }

    /** Lets the main looper and the background tasks run until the condition holds (at most 10 s). */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds of 20 ms, about 10 s. Each round runs pending main-looper tasks, then
        // sleeps so background threads can progress.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        // Checking once more after the loop makes a timeout fail the test instead of returning
        // quietly.
        assertTrue(condition.getAsBoolean());
    }

    /** The confirmation the screen started, once it has started one. */
    private static Intent confirmation(Activity activity) throws InterruptedException {
        // getNextStartedActivity consumes the intent it returns, so the first one seen is kept in
        // this list across polls.
        List<Intent> started = new ArrayList<>();
        waitFor(() -> {
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null)
                started.add(next);
            return !started.isEmpty();
        });
        Intent intent = started.get(0);
        // The first activity the screen started must be the confirmation screen.
        assertEquals(ConfirmationActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static int animation(Intent confirmation) {
        // Returns 0 when the extra is missing, which matches neither SUCCESS_ANIMATION nor
        // FAILURE_ANIMATION in the checks.
        return confirmation.getIntExtra(ConfirmationActivity.EXTRA_ANIMATION_TYPE, 0);
    }

    private List<String> values(String symbol) {
        // Uses the same database singleton the service writes to. Returns every Value stored under
        // the symbol, or an empty list when there is none.
        SQLiteDatabase db = AirsDatabaseHelper.getInstance(app).getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT Value FROM airs_values WHERE Symbol = ?", new String[]{symbol});
        List<String> values = new ArrayList<>();
        while (cursor.moveToNext())
            values.add(cursor.getString(0));
        cursor.close();
        return values;
    }

    private ActivityController<LauncherActivity> startLauncher() {
        // An explicit ACTION_MAIN intent naming the launcher class, as when it is opened from the
        // watch's app list; setup then takes the activity through its start-up lifecycle.
        Intent launch = new Intent(Intent.ACTION_MAIN).setClassName("com.obvovik", "com.obvovik.LauncherActivity");
        return Robolectric.buildActivity(LauncherActivity.class, launch).setup();
    }

    @Test
    public void launcherConnectsShowsButtonsAndOpensMood() throws Exception {
        startPhone();
        ActivityController<LauncherActivity> controller = startLauncher();
        LauncherActivity launcher = controller.get();
        // The buttons only become visible after the launcher has connected to the service, so the
        // test waits for the mood button first.
        waitFor(() -> launcher.moodButton != null && launcher.moodButton.getVisibility() == View.VISIBLE);

        assertTrue(launcher.connected);
        assertTrue(launcher.eventButton.isShown() && launcher.eventButton.isEnabled());
        assertTrue(launcher.stopButton.isShown() && launcher.stopButton.isEnabled());
        // No heart-rate sensor on this device.
        assertEquals(View.GONE, launcher.heartButton.getVisibility());
        // Once connected, the start progress indicator is hidden but keeps its space (INVISIBLE,
        // not GONE).
        assertEquals(View.INVISIBLE, launcher.startProgress.getVisibility());

        // Tapping mood finishes the launcher and starts MoodActivity; that start is read from the
        // application's shadow after the launcher is destroyed.
        launcher.moodButton.performClick();
        assertTrue(launcher.isFinishing());
        controller.destroy();
        assertEquals(MoodActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void moodIsRecordedAndConfirmed() throws Exception {
        startPhone();
        MoodActivity mood = Robolectric.buildActivity(MoodActivity.class).setup().get();
        ListView list = mood.findViewById(R.id.moodiconList);
        // The mood list holds 27 entries.
        assertEquals(27, list.getAdapter().getCount());
        ShadowLooper.idleMainLooper();

        // Position 1 is the Happy entry, whose text is stored under symbol MO; position 0 records
        // nothing (see moodWithoutAnswerIsNotRecorded).
        list.performItemClick(null, 1, 1);
        Intent confirmation = confirmation(mood);

        assertEquals(ConfirmationActivity.SUCCESS_ANIMATION, animation(confirmation));
        assertEquals(List.of(app.getString(R.string.Happy)), values("MO"));
        assertTrue(mood.isFinishing());
    }

    @Test
    public void moodWithoutAnswerIsNotRecorded() throws Exception {
        // No service is started here; tapping position 0 must still give a failure confirmation
        // with the not_recorded message.
        MoodActivity mood = Robolectric.buildActivity(MoodActivity.class).setup().get();
        ListView list = mood.findViewById(R.id.moodiconList);

        list.performItemClick(null, 0, 0);
        Intent confirmation = confirmation(mood);

        assertEquals(ConfirmationActivity.FAILURE_ANIMATION, animation(confirmation));
        assertEquals(app.getString(R.string.not_recorded), confirmation.getStringExtra(ConfirmationActivity.EXTRA_MESSAGE));
    }

    @Test
    public void eventLabelsAreListedAndTheTappedOneRecorded() throws Exception {
        // Event1 is empty, so only Meeting and Lunch should be listed. commit writes
        // synchronously, before the service starts and reads the labels.
        preferences.edit().putString("EventButtonHandler::Event0", "Meeting").putString("EventButtonHandler::Event1", "")
                .putString("EventButtonHandler::Event2", "Lunch").commit();
        startPhone();
        EventActivity event = Robolectric.buildActivity(EventActivity.class).setup().get();
        ListView list = event.findViewById(R.id.moodiconList);
        // The labels arrive asynchronously; two entries show that the empty label was skipped,
        // with Lunch at index 1.
        waitFor(() -> list.getAdapter().getCount() == 2);
        assertEquals("Lunch", ((WatchListEntry) list.getAdapter().getItem(1)).label);
        // The loading bar is removed once the list has filled.
        assertEquals(View.GONE, event.loadingBar.getVisibility());

        list.performItemClick(null, 1, 1);
        Intent confirmation = confirmation(event);

        assertEquals(ConfirmationActivity.SUCCESS_ANIMATION, animation(confirmation));
        // The tapped label itself is stored under symbol EB.
        assertEquals(List.of("Lunch"), values("EB"));
    }

    @Test
    public void heartCountIsRecordedAndConfirmed() throws Exception {
        // A heart-rate sensor is added to the shadow sensor manager before the service starts, so
        // the heart screen finds one; withoutHeartSensorHeartShowsNoHeart covers the case without
        // it.
        SensorManager sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor heartSensor = ShadowSensor.newInstance(Sensor.TYPE_HEART_RATE);
        shadowOf(sensorManager).addSensor(heartSensor);
        startPhone();
        HeartActivity heart = Robolectric.buildActivity(HeartActivity.class).setup().get();
        ShadowLooper.idleMainLooper();

        // Four readings while measuring; the screen shows the latest one, 74.
        for (float pulse : new float[]{70, 72, 75, 74})
            shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(heartSensor).setValues(new float[]{pulse}).setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
        assertEquals("74", heart.pulseText.getText().toString());
        // The measuring time is over: the next value sends the count.
        heart.durationMillis = 0;
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(heartSensor).setValues(new float[]{76}).setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
        Intent confirmation = confirmation(heart);

        assertEquals(ConfirmationActivity.SUCCESS_ANIMATION, animation(confirmation));
        // HP holds 4, the number of readings taken while measuring; the 76 that ended the
        // measurement is not counted.
        assertEquals(List.of("4"), values("HP"));
        // After sending the count, the screen has unregistered its sensor listener.
        assertFalse(heart.sensorRegistered);
    }

    @Test
    public void stopEndsTheRecording() throws Exception {
        AIRS_local service = startPhone();
        LauncherActivity launcher = startLauncher().get();
        waitFor(() -> launcher.stopButton != null && launcher.stopButton.isShown());

        // Stop makes the service call stopSelf, and the running flag is written false.
        launcher.stopButton.performClick();
        waitFor(() -> shadowOf(service).isStoppedBySelf());

        // The default of true makes a missing key fail the check as well.
        assertFalse(preferences.getBoolean("AIRS_local::running", true));
    }

    @Test
    public void withoutThePhoneTheLauncherShowsNoConnect() throws Exception {
        // No service is running, so the launcher cannot connect: it shows a No_connect failure,
        // finishes, and never reveals its buttons.
        LauncherActivity launcher = startLauncher().get();
        Intent confirmation = confirmation(launcher);

        assertEquals(ConfirmationActivity.FAILURE_ANIMATION, animation(confirmation));
        assertEquals(app.getString(R.string.No_connect), confirmation.getStringExtra(ConfirmationActivity.EXTRA_MESSAGE));
        assertTrue(launcher.isFinishing());
        assertEquals(View.INVISIBLE, launcher.moodButton.getVisibility());
    }

    @Test
    public void withoutHeartSensorHeartShowsNoHeart() throws Exception {
        // Only create is run and no sensor was added: the heart screen reports No_heart and
        // finishes during creation.
        HeartActivity heart = Robolectric.buildActivity(HeartActivity.class).create().get();
        Intent confirmation = confirmation(heart);

        assertEquals(ConfirmationActivity.FAILURE_ANIMATION, animation(confirmation));
        assertEquals(app.getString(R.string.No_heart), confirmation.getStringExtra(ConfirmationActivity.EXTRA_MESSAGE));
        assertTrue(heart.isFinishing());
    }
}
