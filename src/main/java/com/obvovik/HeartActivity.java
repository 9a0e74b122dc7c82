package com.obvovik;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.wearable.activity.ConfirmationActivity;
import android.support.wearable.view.WatchViewStub;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

/** Heart Activity for displaying results of heartbeat records **/
public class HeartActivity extends Activity implements WatchViewStub.OnLayoutInflatedListener {

    /** Reference to the watch view stub. */
    private WatchViewStub watchStub;

    /** Text view for pulse */
    TextView pulseText;

    /** Resourced heart progress bar. */
    ProgressBar heartProgress;

    /** reasourced image for heart graphic. */
    ImageView heartImage;

    /** Local activity context */
    Context activityContext;

    /**Local instance of the NodeMesageSender helper class.**/
    private WatchMessageSender recorder;

    /** Android sensor lustener values. **/
    SensorManager sensorManager;
    Sensor heartSensor;
    /**
     * Set only when registerListener succeeds, so onDestroy unregisters only a listener that was
     * actually registered.
     */
    boolean sensorRegistered;

    /** timings for sensor processing. */
    long startTime;
    int pulseCount= 0;
    /**
     * 10000 ms = 10 s, timed from startTime.
     */
    long durationMillis=10000;

    /** flag checked while waiting for the recording.*/
    volatile boolean recordingDone =false;

    /*** Lock used to keep sampling running even when the device goes to sleep */
    private PowerManager.WakeLock wakeLock = null;

    /** beat interval counter.*/
    int beatCount=0;

    /** Receiver to handle recording events.*/
    private final BroadcastReceiver receiver = new HeartReceiver(this);

    /**Utility method to force a delay.**/
    protected void sleepFor(long msec){
        try {
            Thread.sleep(msec);
        } catch (InterruptedException e) {
            // Can be ignored.
        }
    }

    /** listener logic */
    SensorEventListener sensorListener = new  HeartSensorListener(this);

    @Override // WatchViewStub.OnLayoutInflatedListener
    public void onLayoutInflated(WatchViewStub stub) {
        pulseText = (TextView) findViewById(R.id.heart_pulse);
        heartImage = (ImageView) findViewById(R.id.heart_image);
        heartProgress = (ProgressBar) findViewById(R.id.heart_progress);
        // 0xFFFF0000 is opaque red. MULTIPLY tints the spinner's drawable with it.
        heartProgress.getIndeterminateDrawable().setColorFilter(0xFFFF0000,
                PorterDuff.Mode.MULTIPLY);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        activityContext = this;
        setContentView(R.layout.heart);
        watchStub = (WatchViewStub) findViewById(R.id.watch_view_stub);
        watchStub.setOnLayoutInflatedListener(this);
        IntentFilter localFilter = new IntentFilter("com.obvovik.recorded");
        registerReceiver(receiver, localFilter);
        recorder = new WatchMessageSender();
        recorder.bind(this);
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        // getDefaultSensor returns null when the device has no heart-rate sensor.
        heartSensor = sensorManager.getDefaultSensor(Sensor.TYPE_HEART_RATE);
        beatCount = 0;
        pulseCount = 0;
        // With no sensor the wake lock is never acquired, so onDestroy's null check skips the
        // release.
        if (heartSensor == null) {
            Intent notifIntent = new Intent(activityContext, ConfirmationActivity.class);
            notifIntent.putExtra(ConfirmationActivity.EXTRA_ANIMATION_TYPE, ConfirmationActivity.FAILURE_ANIMATION);
            notifIntent.putExtra(ConfirmationActivity.EXTRA_MESSAGE, activityContext.getString(R.string.No_heart));
            activityContext.startActivity(notifIntent);
            runOnUiThread(new SensorManagerCancel(this));
            finish();
        } else {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // A partial wake lock keeps the CPU running with the screen off, so sampling
            // continues. It is released only in onDestroy.
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "OBVOVIK Local Lock");
            wakeLock.acquire();
            sensorRegistered = sensorManager.registerListener(sensorListener, heartSensor, SensorManager.SENSOR_DELAY_UI);
            // If registration fails the activity finishes. The wake lock is still held until
            // onDestroy releases it.
            if (!sensorRegistered) {
                finish();
            }
        }
        // startTime is set on every path, including those that have just called finish().
        startTime = System.currentTimeMillis();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiver);
        recorder.unbind();
        // Unregisters only if registration succeeded, and wakeLock is null when it was never
        // acquired.
        if (sensorRegistered) {
            sensorManager.unregisterListener(sensorListener, heartSensor);
        }
        if (wakeLock != null) {
            wakeLock.release();
        }
    }

    @Override
    public synchronized void onRestart() {
        super.onRestart();
    }

    @Override
    public synchronized void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Sends beatCount, waits for recordingDone, then shows a confirmation and finishes.
     */
    class HeartTask extends AsyncTask<String, Long, Long> {

        @Override
        protected void onPreExecute() {
            // This runs on the UI thread before the wait starts. The value sent is beatCount at
            // this moment.
            recorder.send(recorder.heartPath, String.valueOf(beatCount));
        }

        @Override
        protected Long doInBackground(final String... args) {
            boolean recorded;
            for (int i = 0; i < 50; i++) {
                // The first 25 iterations (2.5 s) always sleep, even if recordingDone is already
                // set. After that, sleeping stops once it is set. The longest wait is 50 × 100 ms
                // = 5 s.
                if (!recordingDone || i < 25) {
                    sleepFor(100);
                }
            }
            recorded = recordingDone;
            // 0 if recordingDone was set by the end of the loop, otherwise -1.
            return recorded ? 0L : -1L;
        }

        protected void onPostExecute(Long result) {
            Intent notifIntent;
            if (result == -1) {
                notifIntent = new Intent(activityContext, ConfirmationActivity.class);
                notifIntent.putExtra(ConfirmationActivity.EXTRA_ANIMATION_TYPE, ConfirmationActivity.FAILURE_ANIMATION);
                notifIntent.putExtra(ConfirmationActivity.EXTRA_MESSAGE, activityContext.getString(R.string.not_recorded));

            } else {
                notifIntent = new Intent(activityContext, ConfirmationActivity.class);
                notifIntent.putExtra(ConfirmationActivity.EXTRA_ANIMATION_TYPE, ConfirmationActivity.SUCCESS_ANIMATION);
            }
            activityContext.startActivity(notifIntent);
            runOnUiThread(new HeartTaskDoneRunnable(this));
            finish();
        }
    }
}
