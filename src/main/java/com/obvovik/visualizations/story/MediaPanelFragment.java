/*
 * Shows a sliding panel of media cells and caption text for one point in time, built from
 * StoryBuilder events. load clears the per-timestamp adapter cache and creates the data source;
 * showForType reuses or builds a MediaCellAdapter, fills grid and text, sizes the layout and, with
 * auto-hide, slides in and posts hide message 1. hide slides the panel out and onAnimationEnd
 * makes its views invisible. onCreateView must run first, since it creates the views and cache
 * lists.
 */
package com.obvovik.visualizations.story;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvovik.R;
import com.obvovik.helpers.ToastHelper;
import com.obvovik.visualizations.CallLogActivity;
import com.obvovik.visualizations.GalleryActivity;
import com.obvovik.visualizations.SMSLogActivity;
import com.obvovik.visualizations.TagCloudActivity;
import com.obvovik.visualizations.TimelineActivity;

import java.util.ArrayList;
import java.util.List;

public class MediaPanelFragment extends Fragment implements View.OnClickListener, Animation.AnimationListener {

    private SharedPreferences PrefsMain;


    /**
     * Set only through applyLayout; when false the grid gets zero height and group-0 captions are
     * added to the text instead.
     */
    public boolean gridVisible = true;
    public boolean textVisible = true;


    /**
     * Optional; when set it is shown and hidden with the panel, which is then laid out left of
     * R.id.map_playbar.
     */
    public View           PlayBar      = null;


    private Handler parentHandler = null;
    /**
     * Span in ms, set in onCreateView and then by load; onClick back-dates launched screens by
     * half of it.
     */
    private long timeWindow;

    private View rootView;
    private TextView textView;
    private GridView  gridView;
    public StoryBuilder dataSource;

    private MediaCellAdapter adapter;

    private ProgressBar progressBar;

    long timestamp;
    /**
     * Parallel cache: adapters.get(i) was built for timestamps.get(i); both lists are added to
     * together and cleared together.
     */
    private List<MediaCellAdapter> adapters;
    private List<Long>             timestamps;

    /**
     * Lets hide run when no hide timer is pending; hideDelayed and reset set it, and hide clears
     * it.
     */
    boolean hidePending;

    private int columnWidth;

    /**
     * Sends a delayed close command to this activity, so that it automatically
     * closes after a given timeout.
     */
    private void scheduleHide() {
        // Clearing any queued timer first keeps a single hide pending, so each call restarts the
        // countdown. A timeout of 99999 or more disables auto-hide; with the default 10000 the
        // panel hides after 10 seconds.
        handler.removeMessages(1);
        if (timeout < 99999) {
            Message hideTimer = handler.obtainMessage(1);
            handler.sendMessageDelayed(hideTimer, timeout);
        }
    }

    private int timeout;

    /**
     * Acts only when a hide timer is queued or hidePending is set; a panel shown without auto-hide
     * ignores a plain hide call.
     */
    public void hide() {
        if (handler.hasMessages(1) || hidePending) {
            hidePending = false;
            handler.removeMessages(1);
            slideOut();
            if (PlayBar != null)
                PlayBar.setVisibility(View.INVISIBLE);
        }
    }

    public void show(long timestamp, boolean autoHide) {
        showForType(timestamp, autoHide, 0);
    }

    public void showForType(long timestamp, boolean autoHide, int filter) {
        StringBuffer text = new StringBuffer("");
        this.timestamp = timestamp;

        // The cache key is the timestamp alone, so a later call for a cached timestamp reuses that
        // adapter whatever filter is passed.
        if (!selectTimestamp(this.timestamp)) { // Builds a new adapter only for timestamps not cached yet
            // Without loaded data, or when collectItems returns null, nothing is shown and the
            // panel state is left unchanged.
            if (dataSource == null)
                return;
            List<StoryEvent> items = dataSource.collectItems(filter);
            if (items == null)
                return;

            this.adapter = new MediaCellAdapter(this);
            List<StoryEvent> one = new ArrayList<>();
            List<StoryEvent> two = new ArrayList<>();
            List<StoryEvent> three = new ArrayList<>();
            List<StoryEvent> four = new ArrayList<>();
            List<StoryEvent> five = new ArrayList<>();
            List<StoryEvent> six = new ArrayList<>();
            // Events are bucketed by kind 0 to 5 in their original order; any other kind is
            // dropped.
            for (int i = 0; i < items.size(); i++) {
                StoryEvent event = items.get(i);
                switch (event.kind) {
                    case 0:
                        one.add(event);
                        break;
                    case 1:
                        two.add(event);
                        break;
                    case 2:
                        three.add(event);
                        break;
                    case 3:
                        four.add(event);
                        break;
                    case 4:
                        five.add(event);
                        break;
                    case 5:
                        six.add(event);
                        break;
                }
            }
            // Buckets are added in the order of kinds 0, 2, 4, 1, 3, 5, so that is the cell order
            // in the grid.
            for (int i = 0; i < one.size(); i++)
                adapter.addItem(one.get(i).tag);
            for (int i = 0; i < three.size(); i++)
                adapter.addItem(three.get(i).tag);
            for (int i = 0; i < five.size(); i++)
                adapter.addItem(five.get(i).tag);
            for (int i = 0; i < two.size(); i++)
                adapter.addItem(two.get(i).tag);
            for (int i = 0; i < four.size(); i++)
                adapter.addItem(four.get(i).tag);
            for (int i = 0; i < six.size(); i++)
                adapter.addItem(six.get(i).tag);

            this.timestamps.add(this.timestamp);
            this.adapters.add(this.adapter);
        }

        // The column count is how many 48 dp cells fit, capped at the cell count: 1080 px at
        // density 3 gives 1080 / 144 = 7, and 3 cells use 3.
        int columns = gridView.getWidth() / columnWidth;
        if (adapter.getCount() < columns) {
            gridView.setNumColumns(adapter.getCount());
        } else {
            gridView.setNumColumns(columns);
        }

        gridView.setAdapter(adapter);
        // Captions use each tag's non-empty second field; the fourth field from the end is the
        // group. Group 1 always adds its caption, group 0 only while the grid is hidden.
        for (int i = 0; i < adapter.getCount(); i++) {
            String[] tags = adapter.getItem(i).split(":");
            if (tags[1].compareTo("") != 0) {
                int group = Integer.valueOf(tags[tags.length - 4]);
                if (group == 1) {
                    text.append(tags[1] + ". ");
                }
                if ((group == 0) && (!gridVisible)) {
                    text.append(tags[1] + ". ");
                }
            }
        }

        textView.setText(text.toString());

        // Zero max lines collapses an empty caption; otherwise up to five lines show and the rest
        // scrolls.
        if (text.toString().compareTo("") == 0) textView.setMaxLines(0);
        else textView.setMaxLines(5);
        textView.scrollTo(0, 0);

        rootView.setVisibility(View.VISIBLE);
        textView.setVisibility(View.VISIBLE);
        gridView.setVisibility(View.VISIBLE);

        applyLayout(textVisible, gridVisible);

        if (PlayBar != null)
            PlayBar.setVisibility(View.VISIBLE);
        // A queued hide timer means the panel is already up from an earlier auto-show, so it only
        // restarts the countdown instead of sliding in again.
        if (autoHide) {
            if (!handler.hasMessages(1)) {
                slideIn();
            }
            scheduleHide();
        }
    }

    /**
     * If visible, posts message 2 after 100 ms with the animate flag under "hiding"; otherwise
     * marks a hide pending and hides at once, ignoring the flag.
     */
    public void hideDelayed(boolean animate) {
        if (rootView.getVisibility() == View.VISIBLE) {
            Message message = handler.obtainMessage(2);
            Bundle b = new Bundle();
            b.putBoolean("hiding", animate);
            message.setData(b);
            handler.sendMessageDelayed(message, 100);
        } else {
            hidePending = true;
            hide();
        }
    }

    /**
     * Hides a section with zero height rather than removing it, keeping the text anchored below
     * the grid; the root collapses only when both are hidden.
     */
    public void applyLayout(boolean showText, boolean showGrid) {
        gridVisible = showGrid;
        textVisible = showText;

        RelativeLayout.LayoutParams params;

        params = gridVisible ? new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT) :
                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 0);
        gridView.setLayoutParams(params);

        RelativeLayout.LayoutParams params1;
        params1 = textVisible ? new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT) :
                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 0);
        params1.addRule(RelativeLayout.BELOW, R.id.mediapanel_graphic);
        params1.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        params1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        textView.setLayoutParams(params1);

        RelativeLayout.LayoutParams params2;
        params2 = gridVisible || textVisible ? new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT) :
                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, 0);
        params2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        if (PlayBar != null)
            params2.addRule(RelativeLayout.LEFT_OF, R.id.map_playbar);
        rootView.setLayoutParams(params2);
        rootView.requestLayout();
    }

    /**
     * indexOf compares boxed Long values with equals, so an equal timestamp matches. On a hit the
     * cached adapter becomes current and true is returned.
     */
    public boolean selectTimestamp(long timestamp) {
        int index = this.timestamps.indexOf(timestamp);
        if (index != -1) {
            this.adapter = this.adapters.get(index);
            return true;
        }
        return false;
    }

    /**
     * Clears the cache first, so every later show rebuilds adapters from the new data. Returns
     * false when StoryBuilder.create gives null, which makes showForType return early.
     */
    public boolean load(Context ctx, long startTime, long endTime, long timeWindow, String[] filters,
                        boolean allowDiary, boolean filterEntities, Handler callingHandler) {
        this.parentHandler = callingHandler;
        this.timestamps.clear();
        this.adapters.clear();
        this.timeWindow = timeWindow;
        if (startTime == endTime && this.timestamps.indexOf(startTime) != -1)
            return true;
        this.dataSource = null;
        this.dataSource = StoryBuilder.create(ctx, startTime, endTime, timeWindow, filters, allowDiary, filterEntities);
        return this.dataSource != null;
    }

    /**
     * Drops the cached timestamps, adapters and data, and hides the panel, so the next show
     * builds from a fresh load.
     */
    public void reset() {
        this.timestamps.clear();
        this.adapters.clear();
        this.adapter = null;
        this.dataSource = null;
        hidePending = true;
        hide();
    }

    public void slideIn() {
        TranslateAnimation slideIn = new TranslateAnimation(0, 0, rootView.getHeight(), 0);
        slideIn.setDuration(500);
        slideIn.setFillAfter(true); // Needed to keep the result of the animation
        rootView.startAnimation(slideIn);
    }

    public void setGridVisible(boolean doVisible) {
        applyLayout(textVisible, doVisible);
    }

    /**
     * Only this animation has a listener, so onAnimationEnd runs after slide-outs and never after
     * slide-ins.
     */
    public void slideOut() {
        TranslateAnimation slideOut = new TranslateAnimation(0, 0, 0, rootView.getHeight());
        slideOut.setDuration(500);
        slideOut.setFillAfter(true); // Needed to keep the result of the animation
        slideOut.setAnimationListener(this);
        rootView.startAnimation(slideOut);
    }

    public void setProgressVisible(boolean doVisible) {
        progressBar.setVisibility(doVisible && gridView.getVisibility() == View.VISIBLE ? View.VISIBLE : View.INVISIBLE);
    }

    public void setTextVisible(boolean doVisible) {
        applyLayout(doVisible, gridVisible);
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        rootView.setVisibility(View.INVISIBLE);
        gridView.setVisibility(View.INVISIBLE);
        textView.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    /**
     * Every click cancels the parent's queued 9999 and 9998 messages. For a cell, the tag's last
     * colon field picks the action: one of five screens, or a toast for TOAST.
     */
    public void onClick(View v) {
        if (parentHandler != null) {
            parentHandler.removeMessages(9999);
            parentHandler.removeMessages(9998);
        }

        if (v.getId() == R.id.mediapanel_cell) {
            Bundle bundle = new Bundle();
            Intent intent = null;

            // The hide timer is stopped while a cell is handled and restarted only if it was
            // running and a screen was launched; after a toast it stays stopped.
            boolean restartHide = handler.hasMessages(1);
            handler.removeMessages(1);
            String[] tag = ((String) v.getTag()).split(":");

            if (tag[tag.length - 1].compareTo("TIMELINE") == 0) {
                intent = new Intent(getActivity(), TimelineActivity.class);
                bundle.putBoolean("com.obvovik.overDays", false);
            }
            if (tag[tag.length - 1].compareTo("CALLLOG") == 0)
                intent = new Intent(getActivity(), CallLogActivity.class);
            if (tag[tag.length - 1].compareTo("SMSLOG") == 0)
                intent = new Intent(getActivity(), SMSLogActivity.class);
            if (tag[tag.length - 1].compareTo("TAGCLOUD") == 0)
                intent = new Intent(getActivity(), TagCloudActivity.class);
            if (tag[tag.length - 1].compareTo("GALLERY") == 0)
                intent = new Intent(getActivity(), GalleryActivity.class);
            if (tag[tag.length - 1].compareTo("TOAST") == 0) {

                String text = "";
                // Rejoins fields 2 to length - 5 with colons, restoring colons that split removed.
                // Example: "a:b:Hi:there:1:S:T:TOAST" has 8 fields and yields "Hi:there".
                for (int i = 2; i < tag.length - 4; i++) {
                    text += tag[i];
                    if (tag.length - 4 - i > 1) text += ":";
                }
                ToastHelper.showToast(getActivity(), text);
            }

            if (intent != null) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                bundle.putString("com.obvovik.Title", tag[tag.length - 2]);
                bundle.putString("com.obvovik.Symbol", tag[tag.length - 3]);
                // Back-dates by half the window so the shown time sits in the middle: timestamp
                // 12:00 with a 10-minute window sends 11:55.
                bundle.putLong("com.obvovik.Timestamp", this.timestamp - this.timeWindow / 2);
                bundle.putLong("com.obvovik.Timewindow", this.timeWindow);
                bundle.putBoolean("com.obvovik.average", true);
                intent.putExtras(bundle);
                try {
                    getActivity().startActivity(intent);
                } catch (Exception e) {
                }

                if (restartHide)
                    scheduleHide();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        PrefsMain = getActivity().getSharedPreferences("com.obvovik_preferences", Context.MODE_MULTI_PROCESS);
        // The preference holds minutes as text: "5" gives 5 * 60 * 1000 = 300,000 ms. A
        // non-numeric value throws NumberFormatException here.
        timeWindow = Long.parseLong(PrefsMain.getString("Obvovik::MarkerInterval", "5")) * 60 * 1000;//Default to Five Mins
        timeout = Integer.parseInt(PrefsMain.getString("OBVOVIK::contextpanel_timeout", "10000"));

        rootView = inflater.inflate(R.layout.mediapanel, container, false);

        this.textView = (TextView) rootView.findViewById(R.id.mediapanel_text);
        this.textView.setMovementMethod(new ScrollingMovementMethod());
        this.textView.setVerticalFadingEdgeEnabled(true);
        this.textView.setFadingEdgeLength(4);
        this.textView.setVerticalScrollBarEnabled(true);
        this.textView.setTextSize(Integer.parseInt(PrefsMain.getString("OBVOVIK::contextpanel_fontsizes", "18")));
        this.rootView.setVisibility(View.INVISIBLE);
        this.textView.setVisibility(View.INVISIBLE);
        this.hidePending = false;

        this.gridView = (GridView) rootView.findViewById(R.id.mediapanel_graphic);
        this.gridView.setVisibility(View.INVISIBLE);

        this.progressBar = (ProgressBar) rootView.findViewById(R.id.mediapanel_progress);
        this.progressBar.setVisibility(View.INVISIBLE);

        this.timestamps = new ArrayList<>();
        this.adapters = new ArrayList<>();

        // Converts 48 dp to pixels; at density 2.0 this is 96 px, truncated by the int cast.
        this.columnWidth = (int) (48 * getResources().getDisplayMetrics().density);
        return rootView;
    }

    /**
     * Message 1 is the auto-hide timer, and hasMessages(1) doubles as a sign that an auto-hidden
     * panel is showing.
     */
    public final Handler handler = new MediaPanelHandler(this);
}
