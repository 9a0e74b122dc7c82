/*
 * Watch launcher screen that waits for a connection and offers the mood, event and heart screens.
 * onCreate registers a LauncherReceiver for the ping_received and APIconnected broadcasts, binds a
 * WatchMessageSender and looks up the heart-rate sensor. onLayoutInflated then hides and disables
 * every action button and wires the click listeners. LauncherTask is a connection timeout that
 * polls the volatile connected flag on a background thread. The openMood, openEvent and openHeart
 * flags are read only in onDestroy, which releases the receiver and sender first and then starts
 * the flagged screens.
 */
package com.obvovik;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.wearable.activity.ConfirmationActivity;
import android.support.wearable.view.WatchViewStub;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

public class LauncherActivity extends Activity implements WatchViewStub.OnLayoutInflatedListener {

    /** Text label 'Starting'.*/
    TextView startText;

    /** Progress bar for waiitng until connection established with API*/
    ProgressBar startProgress;

    /** Reference to the watch view stub. */
    private WatchViewStub watchStub;

    /** Mood annotation activity start button.*/
    ImageButton moodButton;

    /** Event annotation activity start button.*/
    ImageButton eventButton;

    /** Heart annotation activity start button.*/
    ImageButton heartButton;

    /** Stop button.*/
    ImageButton stopButton;

    /** Cancel button.*/
    ImageButton cancelButton;

    /** Heart rate sensor, null if the device has none.**/
    private Sensor heartSensor;

    /** local value for calling activity conext. */
    private Context activityContext;

    /** Local settings. **/
    private SharedPreferences preferences;

    /** asynch task for timeout of connect.*/
    AsyncTask <String, Long, Long> connectTask;

    /**Local instance of the NodeMessageSender helper class.**/
    WatchMessageSender recorder;

    /**Start mood activity.**/
    boolean openMood=false;

    /**Start event activity.**/
    boolean openEvent=false;

    /**Start heart activity.**/
    boolean openHeart=false;

    /** Status flag for connection made.*/
    volatile boolean connected=false;

    /** Receiver to handle recording events.*/
    private final BroadcastReceiver receiver = new LauncherReceiver(this);

    /**Utility method to force a delay.**/
    protected void sleepFor(long msec){
        // Swallowing InterruptedException means an interrupt, such as the one cancel(true) sends
        // in onDestroy, ends only the current sleep; the caller's polling loop then carries on
        // with its remaining rounds.
        try {
            Thread.sleep(msec);
        } catch (InterruptedException e) {
            // Can be ignored.
        }
    }

    /** Called once the watch layout has been inflated. */
    @Override // WatchViewStub.OnLayoutInflatedListener
    public void onLayoutInflated(WatchViewStub stub) {
        moodButton = (ImageButton) findViewById(R.id.mood_annotation);
        eventButton = (ImageButton) findViewById(R.id.event_annotation);
        stopButton = (ImageButton) findViewById(R.id.launcher_stop);
        heartButton = (ImageButton) findViewById(R.id.launcher_heart);
        cancelButton = (ImageButton) findViewById(R.id.starter_cancel);
        startProgress= (ProgressBar) findViewById(R.id.starter_progress);
        startText = (TextView) findViewById(R.id.starter_text);
        // Every action button starts disabled and invisible; of the buttons looked up here, only
        // the cancel button is left usable.
        moodButton.setEnabled(false);
        moodButton.setVisibility(View.INVISIBLE);
        eventButton.setEnabled(false);
        eventButton.setVisibility(View.INVISIBLE);
        stopButton.setEnabled(false);
        stopButton.setVisibility(View.INVISIBLE);
        heartButton.setEnabled(false);
        heartButton.setVisibility(View.INVISIBLE);
        // This relies on heartSensor having been looked up in onCreate. GONE rather than INVISIBLE
        // removes the heart button from the layout, so it leaves no gap on devices without a
        // heart-rate sensor.
        if (heartSensor == null) {
            heartButton.setVisibility(View.GONE);
        }
        cancelButton.setOnClickListener(new LauncherCancelListener(this));
        moodButton.setOnClickListener(new LauncherMoodListener(this));
        eventButton.setOnClickListener(new LauncherEventListener(this));
        stopButton.setOnClickListener(new LauncherStopListener(this));
        // Without a sensor the heart button gets no listener at all, so a tap on it would open
        // nothing even if it were shown.
        if (heartSensor != null) {
            heartButton.setOnClickListener(new LauncherHeartListener(this));
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        activityContext = this;
        setContentView(R.layout.launcher);
        watchStub = (WatchViewStub) findViewById(R.id.watch_view_stub);
        watchStub.setOnLayoutInflatedListener(this);
        preferences = getSharedPreferences("com.obvovik_preferences", Context.MODE_MULTI_PROCESS);
        // Only these two actions reach the receiver; it is registered here and unregistered in
        // onDestroy, so it lives for the whole activity.
        IntentFilter localFilter = new IntentFilter("com.obvovik.ping_received");
        localFilter.addAction("com.obvovik.APIconnected");
        registerReceiver(receiver, localFilter);
        recorder = new WatchMessageSender();
        recorder.bind(this);
        SensorManager sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        heartSensor = sensorManager.getDefaultSensor(Sensor.TYPE_HEART_RATE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // connectTask stays null until a timeout task is assigned to it. cancel(true) interrupts
        // its thread and makes AsyncTask skip onPostExecute, so a screen that is already going
        // away does not show the timeout confirmation or call finish() again.
        if (connectTask != null) {
            connectTask.cancel(true);
        }
        unregisterReceiver(receiver);
        recorder.unbind();
        // The follow-up screens start only after the receiver and sender are released. They are
        // launched from the application context, which is not an activity, so
        // FLAG_ACTIVITY_NEW_TASK is required; if several flags are set, each screen starts, in the
        // order mood, event, heart.
        if (openMood) {
            Intent intent = new Intent(getApplicationContext(), MoodActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
        if (openEvent) {
            Intent intent = new Intent(getApplicationContext(), EventActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
        if (openHeart) {
            Intent intent = new Intent(getApplicationContext(), HeartActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    @Override
    public synchronized void onStart() {
        super.onStart();
    }

    class LauncherTask extends AsyncTask<String, Long, Long> {
        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Long doInBackground(final String... args) {

            // Polls connected every 100 ms for at most 30 rounds, about 3 s. Once connected is
            // true the remaining rounds skip their sleep; for example, a connection at 1.2 s ends
            // the wait after about 12 sleeps.
            for (int i = 0; i < 30; i++) {
                if (!connected) {
                    sleepFor(100);
                }
            }
            return !connected ? -1L : 0L;
        }

        @Override
        protected void onPostExecute(Long result) {
            Intent timeout;
            // Only a timeout (-1) acts: it hides the progress bar, shows a failure confirmation
            // with the No_connect message and closes the launcher. A 0 result leaves the screen
            // unchanged.
            if (result == -1L) {
                startProgress.setVisibility(View.INVISIBLE);
                timeout = new Intent(activityContext, ConfirmationActivity.class);
                timeout.putExtra(ConfirmationActivity.EXTRA_ANIMATION_TYPE, ConfirmationActivity.FAILURE_ANIMATION);
                timeout.putExtra(ConfirmationActivity.EXTRA_MESSAGE, activityContext.getString(R.string.No_connect));
                activityContext.startActivity(timeout);
                runOnUiThread(new ConnectTaskCancel(this));
                finish();
            }
        }
    }
}
