package com.obvovik;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Icon;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckBox;

import com.bradatia.database.AirsDatabaseHelper;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.Wearable;
import com.obvovik.visualizations.TimelineActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * The local recording service. While recording it runs in the foreground and writes the battery
 * level, the location and the device's environmental sensors into airs_values.
 */
public class AIRS_local extends Service {

    // ---------------------------------------------------------------------------------------------
    // SENSOR SWITCHES. Every sensor this service records has one boolean setting in
    // "com.obvovik_preferences" named SENSOR_SWITCH + its symbol, e.g. "AIRS_local::sensor_LI".
    // true (or not set) records the sensor, false switches it off. AIRS_sensorselection writes
    // them, startRecording reads them. The keys:
    //   AIRS_local::sensor_Ba  battery level [%]
    //   AIRS_local::sensor_GI  location, Value "lon:lat:alt"
    //   AIRS_local::sensor_LI  light [lux]
    //   AIRS_local::sensor_PU  air pressure [hPa]
    //   AIRS_local::sensor_TM  air temperature [C]
    //   AIRS_local::sensor_HU  air humidity [%]
    //   AIRS_local::sensor_PD  pedometer (step counter)
    // ---------------------------------------------------------------------------------------------
    static final String SENSOR_SWITCH = "AIRS_local::sensor_";
    private static final String[] SYMBOLS = {"Ba", "GI", "LI", "PU", "TM", "HU", "PD"};
    private static final int[] SENSOR_NAMES = {R.string.Battery, R.string.Sensor_location, R.string.Light,
            R.string.Air_Pressure, R.string.Air_Temperature, R.string.Air_Humidity, R.string.Pedometer};
    // -1: not a SensorManager sensor (battery broadcast, location providers)
    private static final int[] SENSOR_TYPES = {-1, -1, Sensor.TYPE_LIGHT, Sensor.TYPE_PRESSURE,
            Sensor.TYPE_AMBIENT_TEMPERATURE, Sensor.TYPE_RELATIVE_HUMIDITY, Sensor.TYPE_STEP_COUNTER};

    /** Battery level [%] at which the service posts the "killed at" notification and stops. */
    static final int BATTERY_LOW_LIMIT = 5;
    /** A sensor's value is recorded again only when it changed and this many ms have passed. */
    static final long RECORD_INTERVAL = 30000;
    private static final long LOCATION_INTERVAL = 60000;
    private static final int NOTIFICATION_ID = 1;

    static String currentTemplate;

    private final IBinder binder = new LocalBinder();
    private final NotificationHandler handler = new NotificationHandler(this);
    private final BatteryReceiver batteryReceiver = new BatteryReceiver(this);
    private final RecordingSensorListener sensorListener = new RecordingSensorListener(this);
    private final RecordingLocationListener locationListener = new RecordingLocationListener(this);

    ArrayAdapter<String> logAdapter;
    boolean running, connected, started, valuesShown, destroyed;
    /** Until the first battery broadcast the battery counts as full. */
    int batteryLevel = 100;
    Notification notification;

    private Activity activity;
    private SharedPreferences preferences;
    private AirsDatabaseHelper databaseHelper;
    private SQLiteDatabase database;
    private SensorManager sensorManager;
    private LocationManager locationManager;
    /** The recorded sensors, in the order of their lines in logAdapter. */
    private final List<SensorEntry> recorded = new ArrayList<>();
    /** Symbols already entered into airs_sensors_used for the day markedDay. */
    private final Set<String> symbolsUsed = new HashSet<>();
    private int markedDay;

    public class LocalBinder extends Binder {
        AIRS_local getService() {
            return AIRS_local.this;
        }
    }

    /** A sensor the service can record; isActive is its switch. */
    static class SensorEntry {
        final String symbol;
        final int name;
        final int type;
        boolean isActive;
        String value;
        long recordedAt;

        SensorEntry(String symbol, int name, int type, boolean isActive) {
            this.symbol = symbol;
            this.name = name;
            this.type = type;
            this.isActive = isActive;
        }
    }

    /** The sensor selection's rows: one switch per sensor, tagged with its SensorEntry. */
    class SensorListAdapter extends BaseAdapter {
        final List<SensorEntry> entries;

        SensorListAdapter(List<SensorEntry> entries) {
            this.entries = entries;
        }

        @Override
        public int getCount() {
            return entries.size();
        }

        @Override
        public SensorEntry getItem(int position) {
            return entries.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SensorEntry entry = entries.get(position);
            CheckBox sensorSwitch = new CheckBox(parent.getContext());
            sensorSwitch.setText(getString(entry.name));
            sensorSwitch.setChecked(entry.isActive);
            sensorSwitch.setTag(entry);
            sensorSwitch.setOnCheckedChangeListener(new SensorToggleListener(this));
            return sensorSwitch;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        preferences = getSharedPreferences("com.obvovik_preferences", MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
        logAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started by the main screen's record item or by AIRS_restart; a null intent is the
        // system's restart of the sticky service.
        startRecording(intent == null);
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        stopRecording();
        running = false;
        preferences.edit().putBoolean("AIRS_local::running", false).commit();
        super.onDestroy();
    }

    /**
     * Starts recording the switched-on sensors, once; commits AIRS_local::running = true first.
     */
    void startRecording(boolean restarted) {
        if (started)
            return;
        Log.e("OBVOVIK", restarted ? "AIRS_local: recording restarted" : "AIRS_local: recording started");
        started = true;
        running = true;
        preferences.edit().putBoolean("AIRS_local::running", true).commit();
        startForeground(NOTIFICATION_ID, buildNotification());

        databaseHelper = AirsDatabaseHelper.getInstance(this);
        database = databaseHelper.getWritableDatabase();
        markedDay = 0;
        recorded.clear();
        logAdapter.clear();
        for (SensorEntry entry : findSensors()) {
            if (!entry.isActive)
                continue;
            recorded.add(entry);
            logAdapter.add(getString(entry.name) + ": -");
            if (entry.symbol.equals("GI")) {
                try {
                    for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER})
                        if (locationManager.getAllProviders().contains(provider))
                            locationManager.requestLocationUpdates(provider, LOCATION_INTERVAL, 0, locationListener, Looper.getMainLooper());
                } catch (SecurityException e) {
                    Log.e("OBVOVIK", "AIRS_local: no location permission");
                }
            } else if (entry.type != -1) {
                sensorManager.registerListener(sensorListener, sensorManager.getDefaultSensor(entry.type), SensorManager.SENSOR_DELAY_NORMAL);
            }
        }
        // Also when Ba is switched off: the battery level stops recording when it runs low.
        registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        connectWatch();
    }

    /**
     * Ends the recording as AIRS_stop does: the running flag is cleared first, so that the main
     * screen unbinds, then the service stops.
     */
    void stopRunning() {
        preferences.edit().putBoolean("AIRS_local::running", false).commit();
        stopSelf();
    }

    private void stopRecording() {
        if (!started)
            return;
        started = false;
        unregisterReceiver(batteryReceiver);
        disconnectWatch();
        sensorManager.unregisterListener(sensorListener);
        locationManager.removeUpdates(locationListener);
        stopForeground(true);
        database.close();
        databaseHelper.close();
    }

    private Notification buildNotification() {
        Notification.Builder builder = new Notification.Builder(getApplicationContext());
        builder.setSmallIcon(R.drawable.notification_icon);
        builder.setContentTitle(getString(R.string.AIRS_Local_Sensing));
        builder.setContentText(getString(R.string.AIRS_started_local));
        builder.setWhen(System.currentTimeMillis());
        builder.setShowWhen(true);
        builder.setCategory("service");
        builder.setOngoing(true);

        // A tap shows the current values, the action stops recording.
        Intent valuesIntent = new Intent(getApplicationContext(), AIRS_measurements.class);
        valuesIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        builder.setContentIntent(PendingIntent.getActivity(getApplicationContext(), 0, valuesIntent,
                PendingIntent.FLAG_IMMUTABLE));
        Intent stopIntent = new Intent(getApplicationContext(), AIRS_stop.class);
        stopIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        builder.addAction(new Notification.Action.Builder(Icon.createWithResource(this, R.drawable.stop),
                getString(R.string.Recording_stop), PendingIntent.getActivity(getApplicationContext(), 1,
                stopIntent, PendingIntent.FLAG_IMMUTABLE)).build());
        // Channel Id required by Android 8.0 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId(getString(R.string.Channel_recording));
        }
        notification = builder.build();
        return notification;
    }

    /** The sensors of the device this service can record, each with its switch from the settings. */
    private List<SensorEntry> findSensors() {
        List<SensorEntry> entries = new ArrayList<>();
        for (int index = 0; index < SYMBOLS.length; index++) {
            boolean present;
            if (SYMBOLS[index].equals("GI"))
                present = locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER)
                        || locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER);
            else
                present = SENSOR_TYPES[index] == -1 || sensorManager.getDefaultSensor(SENSOR_TYPES[index]) != null;
            if (present)
                entries.add(new SensorEntry(SYMBOLS[index], SENSOR_NAMES[index], SENSOR_TYPES[index],
                        preferences.getBoolean(SENSOR_SWITCH + SYMBOLS[index], true)));
        }
        return entries;
    }

    /** Builds the sensor selection's list from the device's sensors. */
    SensorListAdapter gatherSensors() {
        return new SensorListAdapter(findSensors());
    }

    /** Records a new value of the sensor with the given symbol, if it is recorded. */
    void recordValue(String symbol, String value) {
        for (SensorEntry entry : recorded)
            if (entry.symbol.equals(symbol))
                record(entry, value);
    }

    /** Records a new value of the SensorManager sensor of the given type. */
    void recordSensor(int type, String value) {
        for (SensorEntry entry : recorded)
            if (entry.type == type)
                record(entry, value);
    }

    private void record(SensorEntry entry, String value) {
        if (!started || value.equals(entry.value)
                || entry.value != null && SystemClock.elapsedRealtime() - entry.recordedAt < RECORD_INTERVAL)
            return;
        entry.value = value;
        entry.recordedAt = SystemClock.elapsedRealtime();
        store(entry.symbol, value);
        if (valuesShown)
            showLine(recorded.indexOf(entry));
    }

    /** Writes the value into airs_values, its symbol into airs_sensors_used once a day, and marks the day. */
    private void store(String symbol, String value) {
        long now = System.currentTimeMillis();
        database.execSQL("INSERT INTO airs_values (Timestamp, Symbol, Value) VALUES (?, ?, ?)",
                new Object[]{now, symbol, value});
        markDay(now);
        if (symbolsUsed.add(symbol))
            database.execSQL("INSERT INTO airs_sensors_used (Timestamp, Symbol) VALUES (?, ?)",
                    new Object[]{now, symbol});
    }

    /** Enters the day of the timestamp into airs_dates with Types 1, once, and tells the main screen. */
    private void markDay(long timestamp) {
        Calendar calendar = Calendar.getInstance(Locale.getDefault());
        calendar.setTimeInMillis(timestamp);
        int year = calendar.get(Calendar.YEAR), month = calendar.get(Calendar.MONTH) + 1,
                day = calendar.get(Calendar.DAY_OF_MONTH);
        if (year * 10000 + month * 100 + day == markedDay)
            return;
        markedDay = year * 10000 + month * 100 + day;
        symbolsUsed.clear();

        String[] date = {String.valueOf(year), String.valueOf(month), String.valueOf(day)};
        Cursor cursor = database.rawQuery("SELECT Types FROM airs_dates WHERE Year = ? AND Month = ? AND Day = ? AND Types = 1", date);
        boolean known = cursor.getCount() > 0;
        cursor.close();
        if (known)
            return;
        database.execSQL("INSERT INTO airs_dates (Year, Month, Day, Types) VALUES (?, ?, ?, 1)", date);
        if (activity instanceof OBVOVIK && !activity.isDestroyed())
            ((OBVOVIK) activity).showMonth(((OBVOVIK) activity).month, ((OBVOVIK) activity).year);
    }

    /** The battery level from the battery broadcast: recorded as Ba; falling to the limit stops recording. */
    void batteryChanged(int level) {
        int previousLevel = batteryLevel;
        batteryLevel = level;
        recordValue("Ba", String.valueOf(level));
        if (level <= BATTERY_LOW_LIMIT && previousLevel > BATTERY_LOW_LIMIT)
            handler.sendMessage(handler.obtainMessage(3));
    }

    /** Replaces the log line of the recorded sensor at position with its latest value. */
    private void showLine(int position) {
        SensorEntry entry = recorded.get(position);
        Message message = handler.obtainMessage(1);
        Bundle bundle = new Bundle();
        bundle.putInt("LINE", position);
        bundle.putString("TEXT", getString(entry.name) + ": " + (entry.value == null ? "-" : entry.value));
        message.setData(bundle);
        handler.sendMessage(message);
    }

    /** AIRS_measurements is connected: from now on the lines follow the values. */
    void updateDisplay() {
        if (connected) {
            valuesShown = true;
            refreshValues();
        }
    }

    /** Brings every line up to date. */
    void refreshValues() {
        for (int position = 0; position < recorded.size(); position++)
            showLine(position);
    }

    /** Opens the timeline of today for the sensor of the line at position. */
    void selectValue(int position) {
        SensorEntry entry = recorded.get(position);
        Calendar calendar = Calendar.getInstance(Locale.getDefault());
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        Intent intent = new Intent(getApplicationContext(), TimelineActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Bundle bundle = new Bundle();
        bundle.putString("com.obvovik.Title", getString(entry.name));
        bundle.putString("com.obvovik.Symbol", entry.symbol);
        bundle.putLong("com.obvovik.Timestamp", calendar.getTimeInMillis());
        bundle.putLong("com.obvovik.Timewindow", 24L * 3600 * 1000);
        bundle.putBoolean("com.obvovik.average", false);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /** Keeps the main screen, which is redrawn when a new day is recorded. */
    void attachActivity(Activity activity) {
        this.activity = activity;
    }

    // ---------------------------------------------------------------------------------------------
    // WATCH LINK. While recording, apiClient is connected and WatchMessageListener hands the watch
    // screens' messages (MessagePaths) to watchMessage, which records them and answers.
    // ---------------------------------------------------------------------------------------------
    GoogleApiClient apiClient;
    private final WatchMessageListener watchListener = new WatchMessageListener(this);

    /** Logs the answers to the watch that could not be sent. */
    ResultCallback<MessageApi.SendMessageResult> resultCallback() {
        return new ConnectionResultCallback(this);
    }

    private void connectWatch() {
        apiClient = new GoogleApiClient.Builder(this).addApi(Wearable.API).addConnectionCallbacks(watchListener).build();
        apiClient.connect();
    }

    private void disconnectWatch() {
        if (apiClient.isConnected())
            Wearable.MessageApi.removeListener(apiClient, watchListener);
        apiClient.disconnect();
    }

    /**
     * A message of the watch: the ping is answered; a mood, event label or heart-rate count is
     * recorded as MO, EB or HP and answered as recorded; the event labels (the
     * EventButtonHandler::Event settings) are sent on request; stop stops recording as AIRS_stop.
     */
    void watchMessage(String path, String message) {
        String answer = MessagePaths.RECORDED;
        if (path.equals(MessagePaths.PING))
            answer = MessagePaths.PING_RECEIVED;
        else if (path.equals(MessagePaths.MOOD))
            store("MO", message);
        else if (path.equals(MessagePaths.EVENT))
            store("EB", message);
        else if (path.equals(MessagePaths.HEART))
            store("HP", message);
        else if (path.equals(MessagePaths.EVENTS)) {
            Wearable.NodeApi.getConnectedNodes(apiClient).setResultCallback(
                    new NodeMessageSenderWithData(this, MessagePaths.EVENTS_RECEIVED, eventLabels()));
            return;
        } else if (path.equals(MessagePaths.STOP)) {
            stopRunning();
            return;
        } else
            return;
        Wearable.NodeApi.getConnectedNodes(apiClient).setResultCallback(new NodeMessageSender(this, answer));
    }

    /** The event labels set in the settings, one a line. */
    private String eventLabels() {
        StringBuilder labels = new StringBuilder();
        int maxEvents = Integer.valueOf(preferences.getString("EventButtonHandler::MaxEventDescriptions", "5"));
        for (int index = 0; index < maxEvents; index++) {
            String label = preferences.getString("EventButtonHandler::Event" + index, "");
            if (label.length() > 0)
                labels.append(labels.length() > 0 ? "\n" : "").append(label);
        }
        return labels.toString();
    }

}
