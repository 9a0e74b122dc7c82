/*
 * Lets the wearer pick a mood from a fixed list, sends it, and then reports whether it was saved.
 * onCreate registers a MoodReceiver for the recorded broadcast and binds a WatchMessageSender, and
 * onLayoutInflated fills moodItems with 27 label and icon pairs shown through MoodAdapter. A tap
 * sends the chosen label on moodPath, hides the list and starts MoodRecordingTask. That task polls
 * the volatile saved flag on a background thread for up to 5 s, then shows a success or failure
 * confirmation and finishes the activity. The receiver and sender are released in onDestroy.
 */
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
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Activity for selecting and recording a mood.
 */
public class MoodActivity extends Activity implements WatchViewStub.OnLayoutInflatedListener, AdapterView.OnItemClickListener {

    /** Reference to the watch view stub. */
    private WatchViewStub watchStub;

    /** Reference to the moodList view stub.*/
    private ListView moodList;

    /** Private list with stored mood labels.*/
    private ArrayList<WatchListEntry> moodItems;

    /**Local instance of the NodeMelsageSender helper class.**/
    private WatchMessageSender recorder;

    /** Local activity context */
    private Context activityContext;

    /** flag checked while waiting for the recording. */
    volatile boolean saved = false;

    /** Selected mood label. */
    private String selectedMood = null;

    /** Receiver to handle recording events.*/
    private final BroadcastReceiver receiver = new MoodReceiver(this);

    /** Utility for creating mood entities.*/
    private void addMood(String label, int icon) {
        // Appends to moodItems, which exists only after onLayoutInflated creates it. The adapter
        // reads this same list, so the order of the calls sets each row's order and position.
        WatchListEntry moodElement = new WatchListEntry();
        moodElement.label = label;
        moodElement.iconRes = icon;
        moodItems.add(moodElement);
    }

    /**Utility method to force a delay.**/
    protected void sleepFor(long msec){
        // An interrupt ends only the current 100 ms sleep; the caller's loop still runs its
        // remaining rounds.
        try {
            Thread.sleep(msec);
        } catch (InterruptedException e) {
            // Can be ignored.
        }
    }

    /** Called once the watch layout has been inflated. */
    @Override // WatchViewStub.OnLayoutInflatedListener
    public void onLayoutInflated(WatchViewStub stub) {
        moodList = (ListView) findViewById(R.id.moodiconList);
        // Initialize List of ListItem List along with list list view
        moodItems = new ArrayList<WatchListEntry>();
        // The adapter is attached before the list is filled. It keeps a reference to moodItems
        // rather than its own list, so the addMood calls below become its rows.
        moodList.setAdapter(new MoodAdapter(this, moodItems));
        moodList.setOnItemClickListener(this);
        addMood(MoodActivity.this.getString(R.string.Very_Happy), R.drawable.mood_very_happy);
        addMood(MoodActivity.this.getString(R.string.Happy), R.drawable.mood_happy);
        addMood(MoodActivity.this.getString(R.string.Giggly), R.drawable.mood_giggly);
        addMood(MoodActivity.this.getString(R.string.Feeling_Good), R.drawable.mood_feeling_good);
        // Icons are not unique: Positively_Excited reuses the Feeling_Good drawable and Anxious
        // reuses the Doubtful one, so only the label tells these moods apart.
        addMood(MoodActivity.this.getString(R.string.Positively_Excited), R.drawable.mood_feeling_good);
        addMood(MoodActivity.this.getString(R.string.Confused), R.drawable.mood_confused);
        addMood(MoodActivity.this.getString(R.string.Anxious), R.drawable.mood_doubtful);
        addMood(MoodActivity.this.getString(R.string.Doubtful), R.drawable.mood_doubtful);
        addMood(MoodActivity.this.getString(R.string.Not_Sure), R.drawable.mood_not_sure);
        addMood(MoodActivity.this.getString(R.string.Upset), R.drawable.mood_upset);
        addMood(MoodActivity.this.getString(R.string.Not_Happy), R.drawable.mood_not_happy);
        addMood(MoodActivity.this.getString(R.string.Angry), R.drawable.mood_angry);
        addMood(MoodActivity.this.getString(R.string.Annoyed), R.drawable.mood_annoyed);
        addMood(MoodActivity.this.getString(R.string.Ashamed), R.drawable.mood_ashamed);
        addMood(MoodActivity.this.getString(R.string.Embarrassed), R.drawable.mood_embarassed);
        addMood(MoodActivity.this.getString(R.string.Surprised), R.drawable.mood_surprised);
        addMood(MoodActivity.this.getString(R.string.Shocked), R.drawable.mood_shocked);
        addMood(MoodActivity.this.getString(R.string.Worried), R.drawable.mood_worried);
        addMood(MoodActivity.this.getString(R.string.Scared), R.drawable.mood_scared);
        addMood(MoodActivity.this.getString(R.string.Bored), R.drawable.mood_bored);
        addMood(MoodActivity.this.getString(R.string.Tired), R.drawable.mood_tired);
        addMood(MoodActivity.this.getString(R.string.Sleepy), R.drawable.mood_sleepy);
        addMood(MoodActivity.this.getString(R.string.Staring), R.drawable.mood_staring);
        addMood(MoodActivity.this.getString(R.string.Sick), R.drawable.mood_sick);
        addMood(MoodActivity.this.getString(R.string.Sad), R.drawable.mood_sad);
        addMood(MoodActivity.this.getString(R.string.Very_Sad), R.drawable.mood_very_sad);
        addMood(MoodActivity.this.getString(R.string.Disappointed), R.drawable.mood_dissappointed);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Kept for MoodRecordingTask, which uses it to show the progress dialog, read strings and
        // start the confirmation screen.
        activityContext = this;
        setContentView(R.layout.mood);
        watchStub = (WatchViewStub) findViewById(R.id.watch_view_stub);
        watchStub.setOnLayoutInflatedListener(this);
        // Only the recorded action is delivered to this receiver; it stays registered from here
        // until onDestroy.
        IntentFilter localFilter = new IntentFilter("com.obvovik.recorded");
        registerReceiver(receiver, localFilter);
        recorder = new WatchMessageSender();
        // onItemClick sends through this sender, so it relies on the bind made here; onDestroy
        // undoes it.
        recorder.bind(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Both calls run without a check because the registration and the bind in onCreate are
        // made unconditionally.
        unregisterReceiver(receiver);
        recorder.unbind();
    }

    @Override
    public void onItemClick (AdapterView<?> parent, View v, int pos, long id) {
        // getItemId returns the position, so casting id to int gives the tapped row's index.
        // getItemAtPosition then returns the WatchListEntry from MoodAdapter.getItem.
        WatchListEntry item = (WatchListEntry) parent.getItemAtPosition((int) id);
        // new String gives selectedMood a separate String object with the same characters as the
        // entry's label.
        selectedMood = new String(item.label);
        recorder.send(recorder.moodPath, selectedMood);
        // An invisible list receives no touches, so no second mood can be sent while the task
        // waits.
        moodList.setVisibility(View.INVISIBLE);
        // MoodReceiver sets saved on the phone's answer, or the task reports a failure after the
        // timeout.
        new MoodRecordingTask().execute();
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

    /** mood tags list adapter for selecting pre-defined tags.*/
    private class MoodAdapter extends BaseAdapter {
        private ArrayList<WatchListEntry> items;
        private LayoutInflater inflater;

        public MoodAdapter(Context context, ArrayList<WatchListEntry> items) {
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
            // Ids equal positions; onItemClick depends on this when it uses id as an index.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MoodEntryHolder moodItemHolder;
            // if view is created, then use the created view
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.listentry, null);

                // add views to holder
                moodItemHolder = new MoodEntryHolder();
                moodItemHolder.label = (TextView) convertView.findViewById(R.id.moodname);
                moodItemHolder.icon = (ImageView) convertView.findViewById(R.id.moodimage);

                convertView.setTag(moodItemHolder);
            }
            else {
                moodItemHolder = (MoodEntryHolder) convertView.getTag();
            }

            // set views with text and image
            moodItemHolder.label.setText(items.get(position).label);
            // iconRes is a drawable resource id, as passed to addMood.
            moodItemHolder.icon.setImageResource(items.get(position).iconRes);
            // return the view
            return convertView;
        }

        // holds views for smoother scrolling
        class MoodEntryHolder {
            TextView label;
            ImageView icon;
        }
    }

    /**Async task for timing wait for storing
     * measurements**/
    class MoodRecordingTask extends AsyncTask<String, Long, Long> {

        ProgressDialog progressDialog;

        private MoodRecordingTask() {}

        protected Long doInBackground(String... args) {
            boolean recorded;
            // At most 50 rounds of 100 ms, about 5 s. After saved turns true the remaining rounds
            // skip their sleep; for example, saved set at 0.8 s ends the wait after about 8
            // sleeps.
            for (int i = 0; i < 50; i++) {
                if (!saved) {
                    sleepFor(100);
                }
            }
            // saved is read once more after the loop, so a value set during the last round still
            // counts: 0 means saved, -1 means timed out.
            recorded = saved;

            return recorded ? 0L : -1L;
        }

        protected void onPostExecute(Long result) {
            // The dialog shown in onPreExecute is dismissed before either confirmation appears.
            progressDialog.dismiss();
            Intent notifIntent;
            // The Long result is unboxed for the comparison. A failure carries the not_recorded
            // message, while a success shows only the success animation.
            if (result == -1) {
                notifIntent = new Intent(activityContext, ConfirmationActivity.class);
                notifIntent.putExtra(ConfirmationActivity.EXTRA_ANIMATION_TYPE, ConfirmationActivity.FAILURE_ANIMATION);
                notifIntent.putExtra(ConfirmationActivity.EXTRA_MESSAGE, activityContext.getString(R.string.not_recorded));

            } else {
                notifIntent = new Intent(activityContext, ConfirmationActivity.class);
                notifIntent.putExtra(ConfirmationActivity.EXTRA_ANIMATION_TYPE, ConfirmationActivity.SUCCESS_ANIMATION);
            }
            activityContext.startActivity(notifIntent);
            // Both outcomes end the same way: MoodTaskDoneRunnable is posted with this task and
            // the mood screen finishes.
            runOnUiThread(new MoodTaskDoneRunnable(this));
            finish();
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground. Indeterminate is true and cancelable is
            // false, so the wearer cannot dismiss the dialog while the wait runs.
            progressDialog= ProgressDialog.show(activityContext, activityContext.getString(R.string.recording_title),
                    activityContext.getString(R.string.recording_message), true, false);
        }
    }
}
