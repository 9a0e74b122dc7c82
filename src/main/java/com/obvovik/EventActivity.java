package com.obvovik;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.wearable.activity.ConfirmationActivity;
import android.support.wearable.view.WatchViewStub;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Shows event labels and sends the tapped one through the recorder, then waits for the
 * acknowledgement before closing. Almost all setup happens in onLayoutInflated, not onCreate.
 */
public class EventActivity extends Activity implements WatchViewStub.OnLayoutInflatedListener, AdapterView.OnItemClickListener {

    /** Event label. */
    public static String eventLabel;

    /** Event slot labels, cleared when the layout is inflated. */
    private String[] eventSlots = null;

    /** Recording flag. */
    private boolean recording = false;

    /** Reference to the watch view stub. */
    private WatchViewStub watchStub;

    /** Reference to the eventList view stub.*/
    private ListView eventList;

    /** Private list with stored events.*/
    private ArrayList<WatchListEntry> eventItems;

    /** Event names. */
    private ArrayList<String> eventNames = new ArrayList<String>();

    /** local reference to the adaper.*/
    EventAdapter eventAdapter;

    /** Progress bar for showing something is happening.*/
    ProgressBar loadingBar;

    /** Reference to the local context. */
    private Context activityContext;

    /**Local instance of the NodeMesageSender helper class.**/
    WatchMessageSender recorder;

    /**Selected event label.**/
    private String selectedEvent;

    /** Wait limit. */
    int waitLimit = 50;

    /** value returned from mesage when recording saved*/
    volatile boolean recordingDone = false;

    /** Receiver to handle recording events.*/
    private final BroadcastReceiver receiver = new EventReceiver(this);

    /** Adds an event entry to the list. */
    final void addEvent(String eventLabel, int icon) {
        // Each entry is a WatchListEntry, but the adapter reads only its label and
        // iconRes.
        WatchListEntry eventElement = new WatchListEntry();
        eventElement.label = eventLabel;
        eventElement.iconRes = icon;
        // eventItems is created in onLayoutInflated, so entries can only be added after the layout
        // has inflated.
        eventItems.add(eventElement);
    }

    /**Utility method to force a delay.**/
    protected void sleepFor(long msec){
        try {
            // This blocks the calling thread, so only the background tasks use it. An interrupt
            // ends the sleep early, and the caller's loop just carries on.
            Thread.sleep(msec);
        } catch (InterruptedException e) {
            // Can be ignored.
        }
    }

    /** Called once the watch layout has been inflated. */
    @Override // WatchViewStub.OnLayoutInflatedListener
    public void onLayoutInflated(WatchViewStub stub) {
        // Each inflation replaces the array with 50 empty strings.
        eventSlots = new String[50];
        for (int i = 0; i < eventSlots.length; i++) {
            eventSlots[i] = "";
        }
        eventList = (ListView) findViewById(R.id.moodiconList);
        // Initialize List of ListItem List with list view
        eventItems = new ArrayList<WatchListEntry>();
        eventAdapter = new EventAdapter (this, eventItems);
        eventList.setAdapter(eventAdapter);
        eventList.setOnItemClickListener(this);
        loadingBar = (ProgressBar) findViewById(R.id.progressBar);
        // The receiver and the recorder are set up here rather than in onCreate. Until the layout
        // inflates, recorder and eventItems are null, and onItemClick depends on both.
        IntentFilter localFilter = new IntentFilter("com.obvovik.APIconnected");
        localFilter.addAction("com.obvovik.events_received");
        localFilter.addAction("com.obvovik.recorded");
        registerReceiver(receiver, localFilter);
        activityContext = this;
        recorder = new WatchMessageSender();
        recorder.bind(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.event);

        // look up the watch view stub
        watchStub = (WatchViewStub) findViewById(R.id.watch_view_stub);

        // set its layout inflated listener
        watchStub.setOnLayoutInflatedListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // This releases the receiver and the recorder binding set up in onLayoutInflated, if the
        // layout inflated.
        if (recorder != null) {
            unregisterReceiver(receiver);
            recorder.unbind();
        }
    }

    @Override
    public void onItemClick (AdapterView<?> parent, View v, int pos, long id) {
        // getItemId returns the position, so the id indexes eventItems directly.
        selectedEvent = eventItems.get((int) id).label;
        recorder.send(recorder.eventPath, selectedEvent);
        // Hiding the list stops a second tap from sending another label while the task waits.
        eventList.setVisibility(View.INVISIBLE);
        // EventReceiver sets recordingDone on the phone's answer, or the task reports a failure
        // after the timeout.
        new EventRecordingTask().execute();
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

    /** event tags list adapter for selecting pre-defined tags.*/
    class EventAdapter extends BaseAdapter {
        private ArrayList<WatchListEntry> items;
        private LayoutInflater inflater;

        public EventAdapter(Context context, ArrayList<WatchListEntry> items) {
            this.items = items;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the row id, and onItemClick casts it back to an index.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            EventEntryHolder eventItemHolder;
            // if view is created, then use the created view
            if (convertView == null) {
                // A new row is inflated only when no recycled view is given. The holder is stored
                // in the tag so that recycled rows skip findViewById.
                convertView = inflater.inflate(R.layout.listentry, null);

                // add views to holder
                eventItemHolder = new EventEntryHolder();
                eventItemHolder.label = (TextView) convertView.findViewById(R.id.moodname);
                eventItemHolder.icon = (ImageView) convertView.findViewById(R.id.moodimage);

                convertView.setTag(eventItemHolder);
            }
            else {
                eventItemHolder = (EventEntryHolder) convertView.getTag();
            }

            // set views with text and image
            eventItemHolder.label.setText(items.get(position).label);
            eventItemHolder.icon.setImageResource(items.get(position).iconRes);

            // return the view
            return convertView;
        }

        // holds views for smoother scrolling
        class EventEntryHolder {
            TextView label;
            ImageView icon;
        }
    }

    /**
     * Waits for recordingDone, shows a success or failure confirmation, then finishes the
     * activity.
     */
    class EventRecordingTask extends AsyncTask<String, Long, Long> {

        ProgressDialog progressDialog;

        private EventRecordingTask() {}

        protected Long doInBackground(String... args) {
            boolean recorded;
            // At most 50 × 100 ms = 5 s. Once recordingDone is true, the remaining iterations skip
            // the sleep and the loop ends at once.
            for (int i = 0; i < waitLimit; i++) {
                if (!recordingDone) {
                    sleepFor(100);
                }
            }
            recorded = recordingDone;

            // 0 means the recording was acknowledged; -1 means the wait timed out.
            return recorded ? 0L : -1L;
        }

        protected void onPostExecute(Long result) {
            // The dialog opened in onPreExecute is closed before the confirmation screen starts.
            progressDialog.dismiss();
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
            runOnUiThread(new EventTaskDoneRunnable(this));
            // The activity finishes after either outcome.
            finish();
        }

        @Override
        protected void onPreExecute() {
            // The dialog is indeterminate and not cancelable (true, false), so the user cannot
            // dismiss it during the wait.
            progressDialog= ProgressDialog.show(activityContext, activityContext.getString(R.string.recording_title),
                    activityContext.getString(R.string.recording_message), true, false);
        }
    }
}
