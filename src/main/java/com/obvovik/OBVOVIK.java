/*
 * Runs the main calendar screen, which has four parts: a month grid whose clickable days are the
 * ones the airs_dates table marks as recorded, an annotation panel for the text and audio notes of
 * a tapped day, a drawer of diary modes and tools, and an action bar that starts or stops the
 * recording service and opens trends. onCreate reads preferences, opens the shared database, wires
 * the views and then calls showMonth. showMonth refills DayAdapter and, while no day is open, has
 * the handler cycle random pictures through BackgroundTask. Tapping a day once runs
 * loadAnnotations, and tapping it again opens that day's sensor view. Swipes and the month picker
 * change the shown month, preference changes recreate the activity or reschedule background jobs,
 * and UpdateTask downloads and hands over an update package.
 */
package com.obvovik;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.Icon;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.text.method.ScrollingMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.drawerlayout.widget.DrawerLayout;

import com.bradatia.database.AIRS_sync;
import com.bradatia.database.AIRS_upload;
import com.bradatia.database.AirsDatabaseHelper;
import com.obvovik.add.AddAudioActivity;
import com.obvovik.add.AddNoteActivity;
import com.obvovik.dbadmin.OBVOVIK_import;
import com.obvovik.dbadmin.OBVOVIK_index;
import com.obvovik.helpers.DrawerListAdapter;
import com.obvovik.helpers.PreferencesRestorer;
import com.obvovik.helpers.ToastHelper;
import com.obvovik.visualizations.CameraFigureLoader;
import com.obvovik.visualizations.MediaGalleryActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 *
 * Main Activity for the OBVOVIK app.
 *
 */


@SuppressLint("NewApi")
public class OBVOVIK extends Activity implements View.OnClickListener, GestureDetector.OnGestureListener, View.OnTouchListener, SharedPreferences.OnSharedPreferenceChangeListener, MediaPlayer.OnCompletionListener, AdapterView.OnItemClickListener{
    /**
     * Number of days back from today that onClick still opens without the full version; an older
     * day is refused with a purchase toast.
     */
    public static int trialDays = 7;
    /**
     * fullVersion is set in onCreate from a preference or an installed package. searchResultDays
     * holds one flag per day of the month, at index day minus one. Every month change clears it,
     * and DayAdapter.getView and onClick read it to paint search hits.
     */
    public static boolean fullVersion, searchResultDays[] = new boolean[31];
    /**
     * Stays -1 until onCreate sets it to the zone's raw offset, plus the DST savings when the
     * current instant falls in daylight time; for example, one hour ahead with one hour of DST
     * gives 7,200,000 in summer.
     */
    public static long timezoneOffset = -1; // Time difference in milliseconds between local time and UTC
    /**
     * Package context of the other application, created in onCreate; stays null when that package
     * is not installed.
     */
    public static Context airsContext = null;

    ListView drawerList;
    private DrawerLayout drawerLayout;
    DrawerListAdapter diaryAdapter;
    private androidx.appcompat.app.ActionBarDrawerToggle drawerToggle;
    private Calendar calendar;
    Calendar todayCalendar;
    /**
     * Start of the opened day in milliseconds, set by loadAnnotations and handed to the add-note
     * activities.
     */
    private long selectedTimestamp;
    private DayAdapter dayAdapter;

    /**
     * Its pattern parses the "day-MM-yyyy" tags that DayAdapter.getView puts on each cell, so
     * onClick and loadAnnotations can turn a tapped cell back into a date.
     */
    @SuppressLint("SimpleDateFormat")
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");
    private SQLiteDatabase database = null;
    private AirsDatabaseHelper airsDatabaseHelper = null;
    /**
     * Two-step selection state: tapping a new cell makes it selectedButton with daySelected false;
     * the first tap loads its notes and sets daySelected, a second tap on the same cell opens the
     * sensor view.
     */
    Button selectedButton = null;
    boolean daySelected = false;
    SharedPreferences preferences;
    SharedPreferences.Editor preferencesEditor;

    /**
     * Indexed by day of month from 1 to 31, leaving index 0 unused; loadRecordedDays fills it and
     * getView enables only cells whose entry is true.
     */
    private boolean daysWithRecordings[] = new boolean[32];
    private boolean paused = false;
    int diaryMode = 0;
    /**
     * True from a tap on the record menu item until the next AIRS_local::running change, so that
     * change only refreshes the icon instead of recreating the activity.
     */
    private boolean recordingRequested = false; // Service might start, stop, or not be started
    /**
     * Mirrors the AIRS_local::running preference and picks the record or stop icon in
     * onPrepareOptionsMenu.
     */
    private boolean notRecording = true;
    /**
     * receiverRegistered lets onDestroy unregister only after onCreate got that far; whatsNewShown
     * makes onPostCreate skip the permission check on a start that showed the update dialog.
     */
    private boolean receiverRegistered = false, whatsNewShown = false;

    private ServiceConnection serviceConnection = new ObvovikServiceConnection(this);
    private final BroadcastReceiver receiver = new ObvovikReceiver(this);
    public final Handler handler = new ObvovikHandler(this);
    Context context;
    AIRS_local boundService;
    Activity activity;

    /**
     * Loads one random picture off the UI thread and, when done, queues the next
     * MESSAGE_NEXT_FIGURE, so pictures keep cycling while no day is open.
     */
    class BackgroundTask extends AsyncTask<Void, Void, Bitmap>{
        @Override
        protected Bitmap doInBackground(Void... params){
            // Load a random picture while no annotation is shown
            return paused || annotationText.getVisibility() != View.INVISIBLE ? null : CameraFigureLoader.loadRandomFigure(calendarImage.getWidth(), calendarImage.getHeight());
        }
        @Override
        protected void onPostExecute(Bitmap figure){
            // Checked again after loading because the activity may have paused or a day may have
            // been opened meanwhile; a null figure also leaves the current picture in place.
            if(paused || annotationText.getVisibility() != View.INVISIBLE || figure == null)
                ;
            else{
                calendarImage.setImageBitmap(figure);
                calendarImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                calendarImage.setVisibility(android.view.View.VISIBLE);
                calendarImage.startAnimation(fadeInAnimation);
                showImageButton.setVisibility(android.view.View.VISIBLE);
            }
            // Posted on every path, so the cycle goes on at highlightInterval even when no picture
            // was shown; showMonth removes the pending message and cancels the task when the month
            // changes.
            handler.sendMessageDelayed(handler.obtainMessage(MESSAGE_NEXT_FIGURE), highlightInterval);
        }
    }

    private GridView calendarGrid;
    private TextView audioCounterText;
    private ImageButton showImageButton, addTextButton, addAudioButton, playButton, nextButton, previousButton;
    private ImageView calendarImage;
    TextView annotationText;
    View audioPanel;
    private RelativeLayout annotationLayout;
    private Animation fadeInAnimation;
    private GestureDetector gestureDetector;
    /**
     * month runs 1 to 12 and, with year, names the shown grid; onFling, the month picker and
     * trends all read and move them.
     */
    int month, year, recordingColor;
    private int dayColor, weekdayColor, annotationColor, searchColor;
    /**
     * selectedDay, selectedMonth and selectedYear come from loadAnnotations, with the month
     * 1-based to match the Month column of the note tables.
     */
    private int today, selectedDay, selectedMonth, selectedYear;
    /**
     * 1 for a Monday-first week and 0 for Sunday-first; buildCells uses it for the leading cells
     * and WeekdayAdapter for the header order.
     */
    private int firstDayOfWeek = 1;
    private ActionBar actionBar;
    /**
     * Audio note file names of the opened day, newest first; annotationIndex picks the one the
     * play button acts on and stays within 0 to size minus one.
     */
    private List<String> annotations;
    private int annotationIndex;
    /**
     * Milliseconds between random pictures, parsed from a string preference that defaults to 2500;
     * showMonth starts no picture cycle when it is 99999.
     */
    private int highlightInterval;
    private MediaPlayer mediaPlayer;
    NumberPicker monthPicker, yearPicker;
    /**
     * Set once in onCreate so the first updateAnnotationLayout call, made by showMonth before the
     * annotations list exists, is skipped and clears the flag.
     */
    private boolean suppressLayout;

    private final int MESSAGE_NEXT_FIGURE = 1;
    private final int MESSAGE_TOAST_STOP = 3;
    /**
     * Add-note activities return with ACTIVITY_REQUEST_VISUALISATION; import and trends both use
     * ACTIVITY_REQUEST_IMPORT, so returning from either redraws the month.
     */
    private final int ACTIVITY_REQUEST_VISUALISATION = 100;
    private final int ACTIVITY_REQUEST_IMPORT = 102;
    final int ACTIVITY_REQUEST_INSTALL = 103;


    /**
     * Asks for every listed runtime permission once, then on later calls offers a separate dialog
     * while SMS receipt is still denied and not yet settled.
     */
    final void checkPermissions(){
        String[] permissions = {Manifest.permission.READ_CALENDAR, Manifest.permission.READ_CONTACTS,
            Manifest.permission.READ_CALL_LOG, android.Manifest.permission.RECORD_AUDIO,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.PROCESS_OUTGOING_CALLS, Manifest.permission.RECEIVE_SMS,
            Manifest.permission.READ_SMS, Manifest.permission.BODY_SENSORS
        };
        // Read before the flag is written below, so the SMS dialog can only appear on a later
        // call, never right after the first request.
        boolean requested = preferences.getBoolean("OBVOVIK::permissions", false);

        if(!requested){
            // Request code 0; the answer arrives in onRequestPermissionsResult, which sets or
            // leaves the SMS flag checked below.
            ActivityCompat.requestPermissions(activity, permissions, 0);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("OBVOVIK::permissions", true);
            editor.commit();
        }

        // Shown only when SMS receipt is denied, the SMS/call flag is unset and the bulk request
        // was made on an earlier call; a new app version clears that flag in onCreate, so the
        // dialog returns after an update.
        if(this.checkSelfPermission(Manifest.permission.RECEIVE_SMS) == PackageManager.PERMISSION_DENIED && !preferences.getBoolean("OBVOVIK::permission_SMS_CALL", false) && requested){
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.Permission_title_special)).setMessage(getString(R.string.Permission_warning_special)) .setIcon(R.drawable.about)
                    .setPositiveButton(getString(R.string.OK), new InstallPermissionListener(this))
                    .setNegativeButton(getString(R.string.Cancel), new SmsPermissionListener(this));
            builder.create().show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Starts true, so an empty result array, as from an interrupted request, counts as all
        // granted and sets the SMS/call flag.
        boolean allGranted = true;
        for (int index = 0; index < grantResults.length; index++)
            if (grantResults[index] != PackageManager.PERMISSION_GRANTED)
                allGranted = false;

        /* Show a warning that some functionality will not be available? */
        if(!allGranted){
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.Permission_title)).setMessage(getString(R.string.Permission_warning)) .setCancelable(false) .setIcon(R.drawable.about)
                    .setPositiveButton(getString(R.string.OK), new DialogDismissListener(this));
            builder.create().show();
        }
        else{ // If all granted, mark special about SMS/CALL as ok too so it won't be asked again.
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("OBVOVIK::permission_SMS_CALL", true);
            editor.commit();
        }
    }

    /* Start the activity to add a text or audio note for the selected day */
    private void startAddActivity(int addMode){
        Intent intent;
        // 0 opens the text note screen and 1 the audio note screen; any other value builds no
        // intent and returns without doing anything.
        switch(addMode){
            case 0: intent = new Intent(getApplicationContext(), AddNoteActivity.class); break;
            case 1: intent = new Intent(getApplicationContext(), AddAudioActivity.class); break;
            default: intent = null;
        }

        if(intent == null) return;
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Bundle bundle = new Bundle();
        // The opened day's start time, taken from loadAnnotations, so the new note is stored for
        // that day.
        bundle.putLong("com.obvovik.Timestamp", selectedTimestamp);
        intent.putExtras(bundle);

        try{
            // Started for a result so that onActivityResult reloads the notes of the selected day,
            // including the one just added.
            startActivityForResult(intent, ACTIVITY_REQUEST_VISUALISATION);
            overridePendingTransition(R.anim.activityentry, R.anim.activityexit);
        }
        catch(Exception e){}
    }

    /**
     * Redraws the grid for a 1-based month and a year, retitles the action bar and restarts the
     * random picture cycle for that month.
     */
    final void showMonth(int newMonth, int newYear){
        // Rebuilds cells and recorded-day flags first, and also clears selectedButton, so no stale
        // selection survives the month change.
        dayAdapter.refresh(newMonth, newYear);

        // The Calendar month is 0-based, hence the minus one; calendar here only feeds the month
        // name and year shown in the titles.
        calendar.set(newYear, newMonth - 1, 1);
        actionBar.setTitle(DateFormat.format("MMMM", calendar.getTime()));
        actionBar.setSubtitle(DateFormat.format("yyyy", calendar.getTime()));
        dayAdapter.notifyDataSetChanged();
        // Setting the adapter again makes the grid recreate every cell from the refreshed data.
        calendarGrid.setAdapter(dayAdapter);
        // Collapses the audio panel because no day is open; on the first call from onCreate
        // suppressLayout swallows this.
        updateAnnotationLayout(false);

        // With the default 2500 ms, the first picture of the new month is requested 1250 ms after
        // the switch, and the pending task and messages of the old month are dropped first.
        if(highlightInterval != 99999){
            annotationText.setVisibility(android.view.View.INVISIBLE);
            addTextButton.setVisibility(android.view.View.INVISIBLE);
            addAudioButton.setVisibility(android.view.View.INVISIBLE);

            if(backgroundTask != null){
                backgroundTask.cancel(true);
                backgroundTask = null;
            }

            // The loader is pointed at the new month before the next message asks it for a
            // picture.
            CameraFigureLoader.reinitialize(this, newMonth, newYear);
            handler.removeMessages(MESSAGE_NEXT_FIGURE);
            handler.sendMessageDelayed(handler.obtainMessage(MESSAGE_NEXT_FIGURE), highlightInterval / 2);
        }
    }

    /**
     * The picture loader currently running, kept so showMonth and onDestroy can cancel it.
     */
    BackgroundTask backgroundTask;

    /**
     * Gives any activity the app's action bar look: an up arrow and title, a left-to-right
     * gradient from two integer resources, and on Lollipop and later a status bar color picked by
     * darkTheme.
     */
    @SuppressLint("NewApi")
    public static void styleActionBar(Activity activity, boolean darkTheme, String title, String subtitle){
        ActionBar actionBar = activity.getActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);

        GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{activity.getResources().getInteger(R.integer.gradient_start), activity.getResources().getInteger(R.integer.gradient_end)});

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            Window window = activity.getWindow();
            // The window must draw the system bar background and lose translucency for
            // setStatusBarColor to take effect.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            if(darkTheme) window.setStatusBarColor(activity.getResources().getColor(R.color.status_bar_color_dark));
            else window.setStatusBarColor(activity.getResources().getColor(R.color.status_bar_color));
        }


        actionBar.setBackgroundDrawable(gradient);

        // A null title or subtitle keeps whatever the action bar already shows.
        if(title != null)
            actionBar.setTitle(title);
        if(subtitle != null)
            actionBar.setSubtitle(subtitle);
    }


    /* Load annotations for a selected day */
    private void loadAnnotations(String date){
        // Fills the annotation panel for a cell tag in "day-MM-yyyy" form: text notes are joined
        // into annotationText, audio note names go into annotations, and the panel replaces the
        // random picture.
        StringBuffer buffer = new StringBuffer("");
        annotations.clear();
        // Reset before any query, so a day without audio notes ends up with an empty list and
        // index 0.
        annotationIndex = 0;
        boolean audioAnnotations = true;

        try{
            // When parsing fails the selected fields keep their previous values, so the queries
            // below read the last opened day.
            Date parsedDate = dateFormat.parse(date);
            selectedYear = parsedDate.getYear() + 1900;
            selectedMonth = parsedDate.getMonth() + 1;
            selectedDay = parsedDate.getDate();
            selectedTimestamp = parsedDate.getTime();
        }
        catch(Exception e){}

        /* Load annotations for the text notes */
        try{
            // Only integers are placed into the statement; ordering by rowid descending puts the
            // newest note first.
            String sql_statement = new String("SELECT Annotation from 'airs_annotations' WHERE Year = " + String.valueOf(selectedYear) + " AND Month = " + String.valueOf(selectedMonth) + " AND Day = " + String.valueOf(selectedDay) + " ORDER BY _ROWID_ DESC");
            Cursor cursor = database.rawQuery(sql_statement, null);
            // This return and the column check below leave the method before the panel becomes
            // visible, so the view stays as it was.
            if(cursor == null) return;
            annotationText.scrollTo(0,0);

            if(cursor.getCount() == 0)
                annotationText.setText(getString(R.string.No_Annotation));
            else{
                int column = cursor.getColumnIndex("Annotation");
                if(column == -1) return;

                cursor.moveToFirst();
                for(int index = 0; index < cursor.getCount(); index++){
                    // Each note is followed by a dashed line, so two notes read "first",
                    // separator, "second", separator.
                    buffer.append(cursor.getString(column) + "\n-----------\n");
                    cursor.moveToNext();
                }

                annotationText.setText(buffer.toString());
                cursor.close();
            }
        }
        catch(Exception e){
            annotationText.scrollTo(0,0);
            annotationText.setText("");
            // A failing query is taken as a missing table: the text is cleared and the table is
            // created for the add-note screens; an error here is ignored.
            try{database.execSQL("CREATE TABLE airs_annotations (Year INT, Month INT, Day INT, Annotation TEXT, created BIGINT, modified BIGINT);");}
            catch(Exception e1){}
        }

        /* Populate list of audio note annotations as well */
        try{
            String sql_statement = new String("SELECT Annotation from 'airs_audionotes' WHERE Year = " + String.valueOf(selectedYear) + " AND Month = " + String.valueOf(selectedMonth) + " AND Day = " + String.valueOf(selectedDay) + " ORDER BY _ROWID_ DESC");
            Cursor cursor = database.rawQuery(sql_statement, null);
            // A null or empty result leaves audioAnnotations false, which later collapses the
            // audio panel to zero height.
            if(cursor == null || cursor.getCount() == 0){audioAnnotations = false;}
            else{
                int column = cursor.getColumnIndex("Annotation");
                if(column == -1) return;
                cursor.moveToFirst();
                for(int index = 0; index < cursor.getCount(); index++){
                    // Each value is a file name that the play button resolves against the app's
                    // external files directory.
                    annotations.add(cursor.getString(column));
                    cursor.moveToNext();
                }

                cursor.close();
            }
        }
        catch(Exception e){
            audioAnnotations = false;
            // As with the text table, a failure is followed by an attempt to create the audio note
            // table, and the panel shows without audio.
            try{database.execSQL("CREATE TABLE airs_audionotes (Year INT, Month INT, Day INT, Annotation TEXT, created BIGINT, modified BIGINT);");}
            catch(Exception e1){}
        }

        /* Hide the random picture */
        calendarImage.setVisibility(View.INVISIBLE);
        // The picture and its open button are hidden, and BackgroundTask will not show a new one
        // while annotationText stays visible.
        showImageButton.setVisibility(View.INVISIBLE);

        /* Make annotation text, add buttons and audio panel visible */
        annotationText.setVisibility(android.view.View.VISIBLE);
        addTextButton.setVisibility(android.view.View.VISIBLE);
        addAudioButton.setVisibility(android.view.View.VISIBLE);
        audioPanel.setVisibility(android.view.View.VISIBLE);
        // Sizes the audio panel from the result of the second query and resets the counter text.
        updateAnnotationLayout(audioAnnotations);
    }



    /**
     * Lays out the audio panel at the bottom of the annotation area, with wrap-content height when
     * there are audio notes and zero height otherwise, and resets playback and the counter.
     */
    private void updateAnnotationLayout(boolean audioAnnotations){
        // Consumes the one-time flag from onCreate: that first call comes from showMonth before
        // the annotations list is created and would otherwise read it.
        if(suppressLayout)
            suppressLayout = false;
        else{
            RelativeLayout.LayoutParams params;

            if(audioAnnotations)
                params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            else
                params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 0);

            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            audioPanel.setLayoutParams(params);
            // The note list may have changed, so a player for an older note is stopped and freed.
            releaseMediaPlayer();

            annotationLayout.forceLayout();
            // Shows the 1-based position and the total, for example "1/3" for three notes; with no
            // notes it reads "1/0".
            audioCounterText.setText(String.valueOf(annotationIndex + 1) + "/" + String.valueOf(annotations.size()));
        }
    }

    final void clearSearchResults(){
        // Clears all 31 day flags; called on start and on every swipe so search hits from one
        // month never color another.
        for(int index = 0; index < OBVOVIK.searchResultDays.length; index++)
            OBVOVIK.searchResultDays[index] = false;
    }

    /**
     * Registers the three notification channels, each with its string resource as both id and
     * name, at low importance.
     */
    private void createNotificationChannels(){
        long[] vibratePattern = {0, 200, 0};

        // Create the NotificationChannel
        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        String name, description;
        NotificationChannel channel;

        // Needed even though onCreate only calls this on N_MR1 and later, because channels exist
        // only from O on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            name = getString(R.string.Channel_recollection);
            // Only this first channel vibrates, using the three-step pattern defined at the top.
            channel = new NotificationChannel(getString(R.string.Channel_recollection), name, NotificationManager.IMPORTANCE_LOW);
            channel.enableLights(true);
            channel.enableVibration(true);
            channel.setVibrationPattern(vibratePattern);
            notificationManager.createNotificationChannel(channel);

            name = getString(R.string.Channel_recording);
            channel = new NotificationChannel(getString(R.string.Channel_recording), name, NotificationManager.IMPORTANCE_LOW);
            channel.enableLights(true);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);

            name = getString(R.string.Channel_goals);
            channel = new NotificationChannel(getString(R.string.Channel_goals), name, NotificationManager.IMPORTANCE_LOW);
            channel.enableLights(true);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Stops and frees the player if there is one and restores the play icon; it can be called
     * repeatedly and does nothing while no player exists.
     */
    private void releaseMediaPlayer(){
        if(mediaPlayer != null){
            if(mediaPlayer.isPlaying())
                mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
            playButton.setImageResource(android.R.drawable.ic_media_play);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event){
        // The back key-down is swallowed so that only the key-up below acts, closing an open
        // drawer first and otherwise finishing the activity.
        if(event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK)return true;
        // drawerLayout is null when onCreate failed before finding it, and then back simply
        // finishes.
        if(event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_BACK && (drawerLayout != null && drawerLayout.isDrawerOpen(drawerList))) drawerLayout.closeDrawer(drawerList);
        else if(event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_BACK) finish();

        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent){
        super.onActivityResult(requestCode, resultCode, intent);

        switch(requestCode){
            case ACTIVITY_REQUEST_VISUALISATION: // When returning from adding a note
                // Back from adding a note: reloading from the selected cell's tag shows the new
                // note at once.
                if(selectedButton != null) loadAnnotations((String) selectedButton.getTag());
                break;
            case ACTIVITY_REQUEST_IMPORT: // When returning from the import or the trends
                // Imported data or the trends screen may have changed recorded days, so the month
                // is redrawn from the database.
                showMonth(month, year);
                break;
            case ACTIVITY_REQUEST_INSTALL:
                // The result is not used.
                context.getPackageManager();

                // Continues only when the user came back with RESULT_OK; from O on, the app must
                // also be allowed to request installs before UpdateTask starts.
                if(resultCode == RESULT_OK){
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                        if(getPackageManager().canRequestPackageInstalls()) new UpdateTask().execute();
                    }
                    else new UpdateTask().execute();
                }
        }
    }

    @Override
    public void onClick(View view){
        // Any tap cancels the pending MESSAGE_TOAST_STOP scheduled at the end of onCreate.
        handler.removeMessages(MESSAGE_TOAST_STOP);
        int id = view.getId();

        // Day cells share this id; other ids are handled by the switch further down.
        if(id == R.id.calendar_day_gridcell){
            String gridCellTag = (String) view.getTag();
            Date gridDate;
            int year, month, day;

            try{
                // A tag that does not parse ends the click without changing the selection.
                gridDate = dateFormat.parse(gridCellTag);
                year = gridDate.getYear() + 1900;
                month = gridDate.getMonth() + 1;
                day = gridDate.getDate();
            }
            catch(Exception e){return;}

            int dayNumber;

            // Without the full version, a tapped day earlier than today minus trialDays is refused
            // before the selection changes.
            if(!fullVersion){
                Calendar trialCalendar = Calendar.getInstance(Locale.getDefault());
                trialCalendar.set(Calendar.YEAR, year);
                trialCalendar.set(Calendar.MONTH, month - 1);
                trialCalendar.set(Calendar.DAY_OF_MONTH, day);

                // The same time of day as trialCalendar, so that the days alone are compared
                Calendar currentDate = (Calendar) trialCalendar.clone();
                currentDate.set(Calendar.YEAR, todayCalendar.get(Calendar.YEAR));
                currentDate.set(Calendar.MONTH, todayCalendar.get(Calendar.MONTH));
                currentDate.set(Calendar.DAY_OF_MONTH, todayCalendar.get(Calendar.DAY_OF_MONTH));
                // Example: with trialDays 7 and today the 20th, the bound is the 13th; the 13th
                // itself passes, and the 12th is before the bound and gets the purchase toast.
                currentDate.add(Calendar.DAY_OF_MONTH, -trialDays);

                if(trialCalendar.before(currentDate)){
                    ToastHelper.showToast(getApplicationContext(), getString(com.obvovik.R.string.Buy_full_version));
                    return;
                }
                else Log.e("Obvovik", "inside trial period???");
            }


            // A tap on a different cell first repaints the old one, using the search color if its
            // day is a search hit and the recording color otherwise.
            if(selectedButton != (Button) view){
                if(selectedButton != null){
                    dayNumber = 0;
                    try{dayNumber = dateFormat.parse((String) selectedButton.getTag()).getDate();}
                    catch(Exception e){}
                    selectedButton.setBackgroundColor(searchResultDays[dayNumber - 1] ? searchColor : recordingColor);
                }

                // Only days with recordings are enabled in getView, so a selected cell always had
                // the recording color before.
                selectedButton = (Button) view;
                selectedButton.setBackgroundColor(annotationColor);
                // Resetting this makes the first tap on the new cell load notes rather than open
                // the sensor view.
                daySelected = false;
            }

            // First tap: load and fade in the day's notes. Second tap on the same cell: stop any
            // audio and open that day's sensor view.
            if(!daySelected){
                daySelected = true;
                loadAnnotations(gridCellTag);
                annotationLayout.startAnimation(fadeInAnimation);
            }
            else{
                releaseMediaPlayer();
                Intent intent = new Intent(getApplicationContext(), OBVOVIK_sensors.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                Bundle parameters = new Bundle();
                // Passes the day's start time; the shortcut flag false tells OBVOVIK_sensors the
                // day comes from the calendar, while the launcher shortcut in onCreate sets it
                // true.
                parameters.putLong("com.obvovik.timestamp", gridDate.getTime());
                parameters.putBoolean("com.obvovik.shortcut", false);
                intent.putExtras(parameters);
                startActivity(intent);
                overridePendingTransition(R.anim.activityentry, R.anim.activityexit);
            }
        }
        else{
            switch(id){
                case R.id.calendar_image_show:
                    Intent intent = new Intent(getApplicationContext(), MediaGalleryActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    Bundle parameters = new Bundle();
                    parameters.putString("com.obvovik.Title", "Media");
                    parameters.putString("com.obvovik.Symbol", "MW");
                    // Opens the gallery 500 ms before the timestamp of the shown picture with a
                    // 1000 ms window, so the window is centred on that picture.
                    parameters.putLong("com.obvovik.Timestamp", CameraFigureLoader.lastTimestamp - 500);
                    parameters.putLong("com.obvovik.Timewindow", 1000);
                    parameters.putBoolean("com.obvovik.fullDay", true);
                    intent.putExtras(parameters);
                    startActivity(intent);
                    break;
                case R.id.calendar_add_audionote: startAddActivity(1); break;
                // Works as a toggle: an existing player is stopped and freed, and the click ends
                // there; otherwise a new player is built for the current note's file.
                case R.id.main_audio_play:
                    boolean isPlaying = false;

                    // Audio note names are resolved against the root of the app's external files
                    // directory.
                    File destinationFile = new File(getExternalFilesDir(null).getAbsolutePath());
                    File archiveFile = new File(destinationFile, annotations.get(annotationIndex));

                    if(mediaPlayer != null){
                        isPlaying = mediaPlayer.isPlaying();
                        if(isPlaying) mediaPlayer.stop();
                        mediaPlayer.release();
                        mediaPlayer = null;

                        playButton.setImageResource(android.R.drawable.ic_media_play);
                        break;
                    }

                    Uri uri = Uri.fromFile(archiveFile);
                    mediaPlayer = MediaPlayer.create(this, uri);
                    // MediaPlayer.create returns null when the file cannot be opened, and the
                    // click then does nothing.
                    if(mediaPlayer == null) break;
                    // Completion releases the player through onCompletion, which resets the icon.
                    mediaPlayer.setOnCompletionListener(this);

                    mediaPlayer.start();
                    playButton.setImageResource(android.R.drawable.ic_media_pause);
                    break;
                case R.id.main_audio_previous:
                    // Moves one note toward the newest and stops at index 0; the counter is
                    // refreshed either way.
                    if(annotationIndex > 0)
                    annotationIndex--;

                    audioCounterText.setText(String.valueOf(annotationIndex + 1) + "/" + String.valueOf(annotations.size()));
                    break;
                case R.id.main_audio_next:
                    // Moves one note toward the oldest and stops at the last index, so "3/3" stays
                    // "3/3".
                    if(annotationIndex + 1 < annotations.size())
                        annotationIndex++;

                    audioCounterText.setText(String.valueOf(annotationIndex + 1) + "/" + String.valueOf(annotations.size()));
                    break;
                case R.id.calendar_add_textnote: startAddActivity(0); break;
            }
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer){releaseMediaPlayer();}

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        if(selectedButton != null) selectedButton.setBackgroundColor(annotationColor); // Ensure the proper color will be used
        drawerToggle.onConfigurationChanged(newConfig);
        // Redraws the picture for the new configuration.
        calendarImage.invalidate();
    }

    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState){
        // Builds everything in order: time zone and dates, preferences and templates, licence
        // state, theme, layout, the other app's settings, database, receivers, views, drawer,
        // calendar, start dialogs, indexing, shortcuts and channels.
        super.onCreate(savedInstanceState);
        activity = this;
        context = getApplicationContext();

        calendar = Calendar.getInstance(Locale.getDefault());
        TimeZone timezone = calendar.getTimeZone();
        // Raw offset plus DST savings, for example one hour ahead with one hour of DST gives
        // 7,200,000 ms in summer and 3,600,000 ms in winter.
        timezoneOffset = (long)timezone.getRawOffset();
        Date now = new Date();
        now.setTime(System.currentTimeMillis());
        if(timezone.inDaylightTime(now))
            timezoneOffset += timezone.getDSTSavings();

        // todayCalendar stays at the launch time and marks today in the grid and the trial limits;
        // calendar is replaced later by showMonth and trends.
        todayCalendar = Calendar.getInstance(Locale.getDefault());
        calendar = Calendar.getInstance(Locale.getDefault());
        // Calendar months are 0-based, while month is kept 1-based throughout this class.
        month = calendar.get(Calendar.MONTH) + 1;
        year = calendar.get(Calendar.YEAR);
        today = calendar.get(Calendar.DAY_OF_MONTH);
        clearSearchResults();

        // Any locale whose week starts on a day other than Monday is treated as Sunday-first.
        if(todayCalendar.getFirstDayOfWeek() == Calendar.MONDAY) firstDayOfWeek = 1;
        else firstDayOfWeek = 0;

        // Multi-process mode so values written by the recording service in another process are
        // read here.
        preferences = getSharedPreferences("com.obvovik_preferences", Context.MODE_MULTI_PROCESS);
        preferencesEditor = preferences.edit();

        /* Copy the template from the assets to the templates directory if not done yet */
        if(!preferences.getBoolean("Obvovik::template_copied", false)){
            // Copies the bundled template once; if anything throws, the flag stays unset and the
            // copy is tried again on the next start.
            AssetManager assetManager = getAssets();
            InputStream templateStream = null;
            FileOutputStream destinationStream;
            File destinationDirectory;

            try{
                templateStream = assetManager.open("Lifelogging");
                destinationDirectory = getExternalFilesDir(null);
                // Without external storage nothing is copied, and the flag stays unset.
                if(destinationDirectory != null){
                    destinationDirectory = new File(destinationDirectory.getAbsolutePath() + "/templates");
                    if(!destinationDirectory.exists()) destinationDirectory.mkdirs();

                    File destinationFile = new File(destinationDirectory, "Lifelogging");
                    destinationStream = new FileOutputStream(destinationFile);
                    byte buffer[] = new byte[1024];

                    // Copies in 1024-byte blocks until read returns -1.
                    while (true){
                        int read = templateStream.read(buffer);
                        if(read == -1) break;
                        destinationStream.write(buffer, 0, read);
                    }

                    templateStream.close();
                    destinationStream.close();

                    // Set only after both streams closed, so a partial copy is redone later.
                    preferencesEditor.putBoolean("Obvovik::template_copied", true);
                    preferencesEditor.commit();
                    // Loads the freshly copied template into the app's preferences.
                    PreferencesRestorer.restore(this, destinationFile);
                }
            }
            catch(Exception ex){}
        }

        /* Check if full version */
        fullVersion = preferences.getBoolean("FullVersion", false);

        // The full version is also granted when a separate key package is installed; a missing
        // package leaves the trial limits on.
        if(!fullVersion){
            PackageManager packageManager = this.getPackageManager();
            try{
                packageManager.getPackageInfo("com.storicalicensekey", PackageManager.GET_ACTIVITIES);
                fullVersion = true;
            }
            catch(PackageManager.NameNotFoundException e){
                fullVersion = false;
            }
        }

        // Colors of empty days, weekday headers, the selected day, recorded days and search hits;
        // the last two defaults come from the same gradient integers as the action bar.
        diaryMode = preferences.getInt("OBVOVIK:diaryMode", 0);
        dayColor = preferences.getInt("OBVOVIK:skin_dayswithoutrecording2", 0x88666666);
        weekdayColor = preferences.getInt("OBVOVIK:skin_weekdaynames2", 0x88444444);
        annotationColor = preferences.getInt("OBVOVIK:skin_recordingswithannotation2", getResources().getInteger(R.integer.gradient_start));
        recordingColor = preferences.getInt("OBVOVIK:skin_recordingswithoutannotation2", getResources().getInteger(R.integer.gradient_end));
        searchColor = preferences.getInt("OBVOVIK:skin_dayswithsearchresult", 0xffff3366);

        // Must come before setContentView so the inflated views use the chosen theme.
        setTheme(preferences.getBoolean("Obvovik:Theme", false) ? R.style.DarkTheme : R.style.LightTheme);
        // The interval is stored as a string and parsed here.
        highlightInterval = Integer.parseInt(preferences.getString("OBVOVIK:highlightInterval", "2500"));

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            if(preferences.getBoolean("Obvovik:Theme", false)) window.setStatusBarColor(getResources().getColor(R.color.status_bar_color_dark));
            else window.setStatusBarColor(getResources().getColor(R.color.status_bar_color));
        }

        // Every findViewById below depends on this layout being set first.
        setContentView(R.layout.main);

        // Any failure inside this block shows a database error and finishes the activity.
        try{
            try{
                // Throws NameNotFoundException when the other app is absent; the inner catch then
                // skips importing its settings and the copy prompt.
                OBVOVIK.airsContext = createPackageContext("com.bradatia", Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
                SharedPreferences airsPreferences = PreferenceManager.getDefaultSharedPreferences(OBVOVIK.airsContext);
                // Copies the camera, sync and event settings once, guarded by its own flag.
                if(!preferences.getBoolean("OBVOVIK::copied_AIRS2", false)){
                    preferencesEditor.putString("MediaWatcherHandler::CameraDirectory", airsPreferences.getString("MediaWatcherHandler::CameraDirectory", ""));
                    preferencesEditor.putBoolean("MediaWatcherHandler::CameraDefault", airsPreferences.getBoolean("MediaWatcherHandler::CameraDefault", false));
                    preferencesEditor.putLong("SyncTimestamp", airsPreferences.getLong("SyncTimestamp", 0));
                    preferencesEditor.putString("EventButtonHandler::MaxEventDescriptions", airsPreferences.getString("EventButtonHandler::MaxEventDescriptions", "5"));

                    // Copies Event0 up to Event(n-1); with the default "5" these are Event0 to
                    // Event4.
                    int maxEvents = Integer.valueOf(airsPreferences.getString("EventButtonHandler::MaxEventDescriptions", "5"));
                    if(maxEvents > 0){
                        for(int index = 0; index < maxEvents; index++)
                            preferencesEditor.putString("EventButtonHandler::Event" + Integer.toString(index), airsPreferences.getString("EventButtonHandler::Event" + Integer.toString(index), ""));
                    }

                    preferencesEditor.putBoolean("OBVOVIK::copied_AIRS2", true);
                    preferencesEditor.commit();
                }

                // Asks to copy existing recordings only when the recording service is not running
                // and no copy has been done.
                if(!preferences.getBoolean("AIRS_local::running", false) && !preferences.getBoolean("OBVOVIK::copied_AIRS", false)){
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(getString(R.string.Copy_recordings2)).setCancelable(false) .setIcon(R.drawable.about)
                            .setTitle(getString(R.string.Copy_recordings)) .setPositiveButton(R.string.Yes, new StartCopyDbClickListener(this)) .setNegativeButton(R.string.No, new CopyConfirmListener(this));
                    builder.create().show();
                }
            }
            catch(PackageManager.NameNotFoundException e){}

            // Taken from the preference so the record icon matches the service state at start.
            recordingRequested = false;
            if(!preferences.getBoolean("AIRS_local::running", false)) notRecording = true;
            else notRecording = false;

            File databasePath = getDatabasePath("OBVOVIK");
            // When the DB_storage preference is off and the database file exists, the file is
            // deleted and a toast explains why.
            if(!preferences.getBoolean("Obvovik:DB_storage", true) && databasePath.exists()){
                ToastHelper.showToastRes(context, R.string.DB_storage_exists);
                databasePath.delete();
            }

            airsDatabaseHelper = AirsDatabaseHelper.getInstance(getApplicationContext());
            // One writable database shared by the grid, the note queries and the index check, and
            // closed in onDestroy.
            database = airsDatabaseHelper.getWritableDatabase();

            // The two base tables are created once; IF NOT EXISTS keeps this harmless when they
            // already exist.
            if(!preferences.getBoolean("AIRS_local::TablesExists", false)){
                database.execSQL("CREATE TABLE IF NOT EXISTS airs_values ( Timestamp BIGINT, Symbol CHAR(2), Value TEXT);");
                database.execSQL("CREATE TABLE IF NOT EXISTS airs_dates (Year INT, Month INT, Day INT, Types INT);");
                preferencesEditor.putBoolean("AIRS_local::TablesExists", true);
                preferencesEditor.commit();
            }

            // One receiver gets the restore broadcast and time zone changes; the flag makes
            // onDestroy unregister it only after both registrations succeeded.
            IntentFilter filter = new IntentFilter("com.obvovik.restore");
            registerReceiver(receiver, filter);
            filter = new IntentFilter(Intent.ACTION_TIMEZONE_CHANGED);
            registerReceiver(receiver, filter);
            receiverRegistered = true;

            // Swallows the updateAnnotationLayout call from showMonth below, which runs before
            // annotations is created.
            suppressLayout = true;
            calendarGrid = (GridView)findViewById(R.id.calendarObvovik);
            calendarImage = (ImageView)findViewById(R.id.calendar_image);
            calendarImage.setOnTouchListener(this);
            showImageButton = (ImageButton)findViewById(R.id.calendar_image_show);
            showImageButton.setVisibility(android.view.View.INVISIBLE);
            showImageButton.setOnClickListener(this);
            addTextButton = (ImageButton)findViewById(R.id.calendar_add_textnote);
            addTextButton.setVisibility(android.view.View.INVISIBLE);
            addTextButton.setOnClickListener(this);
            addAudioButton = (ImageButton)findViewById(R.id.calendar_add_audionote);
            addAudioButton.setVisibility(android.view.View.INVISIBLE);
            addAudioButton.setOnClickListener(this);
            annotationLayout = (RelativeLayout)findViewById(R.id.calendar_AnnotationLayout);
            annotationLayout.setOnTouchListener(this);
            annotationText = (TextView)findViewById(R.id.calendar_AnnotationDay);
            annotationText.setVisibility(android.view.View.INVISIBLE);
            annotationText.setMovementMethod(new ScrollingMovementMethod());
            annotationText.setOnTouchListener(this);
            audioPanel = findViewById(R.id.main_audiopanel);
            audioPanel.setVisibility(android.view.View.INVISIBLE);
            playButton = (ImageButton)findViewById(R.id.main_audio_play);
            playButton.setOnClickListener(this);
            previousButton = (ImageButton)findViewById(R.id.main_audio_previous);
            previousButton.setOnClickListener(this);
            nextButton = (ImageButton)findViewById(R.id.main_audio_next);
            nextButton.setOnClickListener(this);
            audioCounterText = (TextView)findViewById(R.id.main_audionote);
            fadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.fadein);
            // Shared by onTouch and onTouchEvent, which turn swipes into month changes through
            // onFling.
            gestureDetector = new GestureDetector(this);

            // Diary mode panel
            drawerLayout = (DrawerLayout)findViewById(R.id.main_drawer_layout);
            drawerList = (ListView)findViewById(R.id.main_left_drawer);
            // The header takes list position 0, which is why onItemClick subtracts one from each
            // position.
            TextView drawerHeaderView = new TextView(this);
            drawerHeaderView.setLayoutParams(new ListView.LayoutParams(ListView.LayoutParams.MATCH_PARENT, ListView.LayoutParams.WRAP_CONTENT));
            drawerHeaderView.setGravity(Gravity.CENTER_HORIZONTAL);
            drawerHeaderView.setPadding(0, 16, 0, 0);
            drawerHeaderView.setText(getString(R.string.Diary) + " " + getString(R.string.Mode));
            drawerHeaderView.setTextAppearance(this, android.R.style.TextAppearance_DeviceDefault_Small);

            drawerHeaderView.setBackgroundColor(DrawerListAdapter.selectedColor);
            drawerHeaderView.setTextColor(Color.BLACK);
            drawerList.addHeaderView(drawerHeaderView);
            String[] entries = getResources().getStringArray(R.array.diary_entries);
            diaryAdapter = new DrawerListAdapter(this, entries);
            drawerList.setAdapter(diaryAdapter);
            // Marks the saved diary mode as the current drawer entry.
            diaryAdapter.setSelectedIndex(diaryMode);
            drawerList.setDividerHeight(0); // Hides default separator between items
            drawerList.setOnItemClickListener(this);
            drawerList.setChoiceMode(ListView.CHOICE_MODE_NONE); // Items are clickable but you can't 'check' an item as selected
            drawerList.setBackgroundColor(DrawerListAdapter.alternateColor);

            // Also handles the home button in onOptionsItemSelected and is synced in onPostCreate.
            drawerToggle = new DrawerStateListener(this, this, drawerLayout, R.string.Open, R.string.Close);
            drawerLayout.setDrawerListener(drawerToggle);

            actionBar = getActionBar();
            actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
            actionBar.setTitle(DateFormat.format("MMMM", calendar.getTime()));
            actionBar.setSubtitle(DateFormat.format("yyyy", calendar.getTime()));
            GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{getResources().getInteger(R.integer.gradient_start), getResources().getInteger(R.integer.gradient_end)});
            actionBar.setBackgroundDrawable(gradient);

            // The adapter is filled by showMonth, which also sets the titles and starts the
            // picture cycle.
            dayAdapter = new DayAdapter(this, month, year);
            showMonth(month, year);
            GridView weekdayView = (GridView)findViewById(R.id.calendarObvovik_weekdays);
            BaseAdapter weekdayAdapter = new WeekdayAdapter(this);
            weekdayAdapter.notifyDataSetChanged();
            weekdayView.setAdapter(weekdayAdapter);
            // Created after showMonth, which is why suppressLayout had to be set above.
            annotations = new ArrayList<>();
            // Listens on the default preferences so settings screens can trigger recreation and
            // rescheduling.
            PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);

            // The first start shows the getting-started dialog; on later starts a changed version
            // code shows a "What's new" dialog instead.
            if(!preferences.getBoolean("OBVOVIK::first_start", false)){
                final SpannableString alertMessage = new SpannableString(getString(R.string.Getting_Started2));
                Linkify.addLinks(alertMessage, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(alertMessage).setCancelable(false) .setIcon(R.drawable.about) .setTitle(getString(R.string.Getting_Started))
                        .setPositiveButton("OK", new MarkFirstStartListener(this))
                        .setNeutralButton(getString(R.string.Purchase), new PurchaseListener(this));
                AlertDialog dialog = builder.create();
                // The message view exists only after show, so making links clickable has to follow
                // it.
                dialog.show();
                ((TextView) dialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
            }
            else{
                try{
                    // A stored version different from the installed one means the app was updated:
                    // the new version is saved and the SMS/call prompt is allowed again.
                    if(getPackageManager().getPackageInfo(getPackageName(), 0).versionCode != preferences.getInt("Version", 0)){
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putInt("Version", getPackageManager().getPackageInfo(getPackageName(), 0).versionCode);
                        editor.putBoolean("OBVOVIK::permission_SMS_CALL", false); // Redo prompt after new update
                        editor.commit();
                        // Makes onPostCreate skip checkPermissions for this start.
                        whatsNewShown = true;

                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setMessage(getString(R.string.Whatsnew)) .setCancelable(false) .setIcon(R.drawable.about)
                                .setTitle("What's new?") .setPositiveButton("OK", new RunAfterDismissListener(this));
                        builder.create().show();
                    }
                }
                catch(Exception e){}
            }

            // A missing time_index, or a failing query, starts the indexing screen.
            try{ // Start indexing the database if the time index is missing
                Cursor cursor = database.rawQuery("SELECT name from sqlite_master WHERE type = 'index' AND name = 'time_index'", null);

                if(cursor.getCount() == 0){
                    Intent intent = new Intent(getApplicationContext(), OBVOVIK_index.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
                cursor.close();
            }
            catch(Exception e){
                Intent intent = new Intent(getApplicationContext(), OBVOVIK_index.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        }
        catch(Exception e){
            // Logs the cause, tells the user the database failed to open and closes the activity.
            Log.e("OBVOVIK", e.toString());
            ToastHelper.showToast(getApplicationContext(), getString(R.string.Failed_to_open_DB));
            finish();
        }

        // Rebuilds the launcher shortcuts on every start: one for today plus one per template
        // file, then creates notification channels.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1){
            ShortcutManager shortcutManager = getSystemService(ShortcutManager.class);
            List<ShortcutInfo> shortcuts = new ArrayList<>();
            // The "today" shortcut opens the sensor view with the shortcut flag true, unlike a
            // calendar tap.
            Intent intent = new Intent(getApplicationContext(), OBVOVIK_sensors.class);
            intent.setAction(Intent.ACTION_MAIN);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("com.obvovik.shortcut", true);
            shortcuts.add(new ShortcutInfo.Builder(this, "today")
                    .setShortLabel(getString(R.string.Today))
                    .setLongLabel(getString(R.string.Today))
                    .setIcon(Icon.createWithResource(this, android.R.drawable.ic_menu_today))
                    .setIntent(intent)
                    .build());

            File templatesDir = getExternalFilesDir(null);
            if(templatesDir != null){
                templatesDir = new File(templatesDir.getAbsolutePath() + "/templates/");
                String templateFiles[] = templatesDir.list(null);

                if(templateFiles != null){
                    int maximumTemplateShortcuts = templateFiles.length;
                    // One slot is kept for the today shortcut; if the limit were 5 and there were
                    // 7 templates, 4 template shortcuts would be added.
                    if(maximumTemplateShortcuts > shortcutManager.getMaxShortcutCountPerActivity() - 1) // -1 because of main shortcut
                        maximumTemplateShortcuts = shortcutManager.getMaxShortcutCountPerActivity() - 1;

                    for(int index = 0; index < maximumTemplateShortcuts; index++){
                        Intent shortcutIntent = new Intent(getApplicationContext(), AIRS_shortcut.class);
                        shortcutIntent.setAction(Intent.ACTION_MAIN);
                        shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                        // Each shortcut passes the full path of its template file as
                        // "preferences".
                        shortcutIntent.putExtra("preferences", templatesDir.toString() + "/" + templateFiles[index]);
                        shortcuts.add(new ShortcutInfo.Builder(this, "id" + String.valueOf(index))
                                .setShortLabel(templateFiles[index])
                                .setLongLabel(templateFiles[index])
                                .setIcon(Icon.createWithResource(this, R.drawable.record))
                                .setIntent(shortcutIntent)
                                .build());
                    }
                }
            }
            // Replaces all dynamic shortcuts, so templates removed since the last start drop out.
            shortcutManager.setDynamicShortcuts(shortcuts);

            createNotificationChannels();
        }

        // Queues MESSAGE_TOAST_STOP after the toast display time; taps, swipes and menu choices
        // remove it again.
        handler.sendMessageDelayed(handler.obtainMessage(MESSAGE_TOAST_STOP), ToastHelper.displayDuration);
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // Frees the player, cancels the picture task and drops the pending message so nothing runs
        // against the destroyed activity.
        if(mediaPlayer != null) mediaPlayer.release();
        if(backgroundTask != null) backgroundTask.cancel(true);
        handler.removeMessages(MESSAGE_TOAST_STOP);

        try{
            // Unbinds only when a service connection was made; an error here is ignored so the
            // cleanup below still runs.
            if(boundService != null)
                unbindService(serviceConnection);
        }
        catch(Exception e){}

        if(receiverRegistered)
            unregisterReceiver(receiver);
        // The database goes first, then its helper.
        if(database != null) database.close();
        if(airsDatabaseHelper != null) airsDatabaseHelper.close();
    }

    @Override
    public boolean onDown(MotionEvent e){
        // Returns false while the annotation text is visible, so the gesture detector does not
        // claim the touch and the text can scroll.
        return annotationText.getVisibility() == View.VISIBLE ? false : true;
    }

    @Override
    public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY){
        try{
            // A swipe with more than 250 px of vertical travel is treated as a scroll and not as a
            // month change.
            if(Math.abs(event1.getY() - event2.getY()) > 250)
                return false;

            // A rightward swipe of over 120 px faster than 200 px/s goes back one month, and
            // January wraps to December of the year before.
            if(event2.getX() - event1.getX() > 120 && Math.abs(velocityX) > 200){
                if(month <= 1){
                    month = 12;
                    year--;
                }
                else month--;
            }
            else if(event1.getX() - event2.getX() > 120 && Math.abs(velocityX) > 200){
                // A leftward swipe goes forward one month, and December wraps to January of the
                // next year.
                if(month > 11){
                    month = 1;
                    year++;
                }
                else month++;
            }
            else return false;

            handler.removeMessages(MESSAGE_TOAST_STOP);
            // Search hits belong to one month, so they are cleared before the new grid is drawn.
            clearSearchResults();
            showMonth(month, year);
            return true;
        }
        catch(Exception e){}

        return false;
    }

    @Override
    public void onItemClick(AdapterView<?> adapter, View view, int position, long id){
        // Position 0 is the header added in onCreate, so list items start at 1; a header tap
        // matches no case and only closes the drawer.
        switch(position - 1){
            case 3:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(getString(R.string.DiaryHelp2)) .setCancelable(false) .setIcon(R.drawable.about) .setTitle(getString(R.string.DiaryHelp))
                        .setPositiveButton(getString(R.string.OK), new DismissOnClickListener(this));
                builder.create().show();
                break;
            // The first three entries are diary modes; the choice is stored in preferences and
            // marked in the drawer.
            case 0:
            case 1:
            case 2:
                diaryMode = position - 1;
                diaryAdapter.setSelectedIndex(diaryMode);
                diaryAdapter.notifyDataSetChanged();

                SharedPreferences.Editor editor = preferences.edit();
                editor.putInt("OBVOVIK:diaryMode", diaryMode);
                editor.commit();
                break;
            // Import is refused while the recording service runs; its result code makes
            // onActivityResult redraw the month.
            case 5: // Import database
                if(preferences.getBoolean("AIRS_local::running", false)){
                    ToastHelper.showToast(getApplicationContext(), getString(R.string.AIRS_running_exit4));
                    break;
                }

                Intent importIntent = new Intent(getApplicationContext(), OBVOVIK_import.class);
                importIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivityForResult(importIntent, ACTIVITY_REQUEST_IMPORT);
                break;
            case 6: // Cloud sync
                Intent cloudIntent = new Intent(this.getBaseContext(), AIRS_sync.class);
                startActivity(cloudIntent);
                break;
            case 7: // Change settings
                Intent settingsIntent = new Intent(this.getBaseContext(), AIRS_settings.class);
                startActivity(settingsIntent);
                break;
            case 8: // About
                Intent aboutIntent = new Intent(this.getBaseContext(), OBVOVIK_about.class);
                startActivity(aboutIntent);
                break;
            // Templates cannot be changed while the recording service runs.
            case 4: // Choose template
                if(preferences.getBoolean("AIRS_local::running", false)){
                    ToastHelper.showToast(getApplicationContext(), getString(R.string.AIRS_running_exit3));
                    break;
                }

                Intent templateIntent = new Intent(getApplicationContext(), AIRS_templates.class);
                templateIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(templateIntent);
                break;
        }
        // Every choice, including the header, closes the drawer afterwards.
        drawerLayout.closeDrawer(drawerList);
    }

    @Override
    public void onLongPress(MotionEvent e){}

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        handler.removeMessages(MESSAGE_TOAST_STOP);

        // The drawer toggle handles the home button first.
        if(drawerToggle.onOptionsItemSelected(item))
            return true;

        try{
            switch(item.getItemId()){
                // Opens a month and year picker that starts at the shown month; the buttons are
                // handled by the listeners attached below.
                case R.id.main_month: // Select month or today's date
                    LayoutInflater layoutInflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    View monthLayout = layoutInflater.inflate(R.layout.month_picker, null);
                    monthPicker = (NumberPicker)monthLayout.findViewById(R.id.month_picker_month);
                    monthPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
                    yearPicker = (NumberPicker)monthLayout.findViewById(R.id.month_picker_year);
                    yearPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
                    // The month picker holds 0 to 11, so the 1-based month is lowered by one and
                    // the 12 short month names are shown instead.
                    monthPicker.setMinValue(0);
                    monthPicker.setMaxValue(11);
                    monthPicker.setValue(month - 1);
                    yearPicker.setMinValue(1970);
                    yearPicker.setMaxValue(2100);
                    yearPicker.setValue(year);
                    Locale locale = Locale.getDefault();
                    Calendar monthCalendar = Calendar.getInstance(locale);
                    String monthNames[] = new String[12];

                    // Month names come from the device locale, in short form.
                    for (int index = 0; index < 12; index++) {
                        monthCalendar.set(Calendar.MONTH, index);
                        monthNames[index] = monthCalendar.getDisplayName(Calendar.MONTH, Calendar.SHORT, locale);
                    }
                    monthPicker.setDisplayedValues(monthNames);
                    AlertDialog.Builder monthChooseBuilder = new AlertDialog.Builder(this);
                    monthChooseBuilder.setTitle(R.string.Set_Month).setView(monthLayout).setIcon(R.drawable.time)
                            .setNeutralButton(R.string.Today, new DateSelectListener(this))
                            .setNegativeButton(R.string.Cancel, new CancelOnClickListener(this))
                            .setPositiveButton("OK", new ApplySelectionListener(this));
                    AlertDialog dialog = monthChooseBuilder.create();
                    dialog.show();
                    return true;
                // Toggles recording; recordingRequested keeps the following AIRS_local::running
                // change from recreating the activity.
                case R.id.main_record:
                    recordingRequested = true;
                    String message;

                    if(preferences.getBoolean("AIRS_local::running", false)){
                        // stopService returns false when no such service was running, and then the
                        // stale running flag is cleared here.
                        if(!stopService(new Intent(context, AIRS_local.class))){
                            preferencesEditor.putBoolean("AIRS_local::running", false);
                            preferencesEditor.commit();
                        }

                        if(boundService != null)
                            unbindService(serviceConnection);

                        message = "Stopped recording service";
                    }
                    else{
                        // Binds first and then starts the service, so it keeps running after this
                        // activity unbinds.
                        bindService(new Intent(context, AIRS_local.class), serviceConnection, Context.BIND_AUTO_CREATE);
                        startService(new Intent(context, AIRS_local.class));
                        message = "Binding to service";
                    }

                    Log.e("OBVOVIK", message);
                    break;
                case R.id.main_trends:
                    Intent trendIntent = new Intent(getApplicationContext(), OBVOVIK_trends.class);
                    trendIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

                    // Replaces the calendar field with midnight on the first of the shown month,
                    // which is the start of the trends window.
                    calendar = Calendar.getInstance(Locale.getDefault());
                    calendar.set(Calendar.YEAR, year);
                    calendar.set(Calendar.MONTH, month - 1);
                    calendar.set(Calendar.DAY_OF_MONTH, 1);
                    calendar.set(Calendar.HOUR_OF_DAY, 0);
                    calendar.set(Calendar.MINUTE, 0);
                    calendar.set(Calendar.SECOND, 0);
                    calendar.set(Calendar.MILLISECOND, 0);

                    // Without the full version, only the previous month and later open trends: if
                    // today is in June, April is refused while May and June pass.
                    if(!fullVersion){
                        // Midnight on the 1st as calendar, so that the months alone are compared
                        Calendar currentDate = (Calendar) calendar.clone();
                        currentDate.set(Calendar.YEAR, todayCalendar.get(Calendar.YEAR));
                        currentDate.set(Calendar.MONTH, todayCalendar.get(Calendar.MONTH));
                        currentDate.set(Calendar.DAY_OF_MONTH, 1);
                        currentDate.add(Calendar.MONTH, -1);

                        if(calendar.before(currentDate)){
                            ToastHelper.showToast(getApplicationContext(), getString(com.obvovik.R.string.Buy_full_version));
                            return true;
                        }
                    }

                    Bundle parameters = new Bundle();
                    parameters.putLong("com.obvovik.timestamp", calendar.getTimeInMillis());
                    // The window is the whole month, for example 30 days give 2,592,000,000 ms.
                    parameters.putLong("com.obvovik.timewindow", calendar.getActualMaximum(Calendar.DAY_OF_MONTH) * DateUtils.DAY_IN_MILLIS);
                    trendIntent.putExtras(parameters);
                    // Uses the import request code so returning from trends redraws the month.
                    startActivityForResult(trendIntent, ACTIVITY_REQUEST_IMPORT);
                    overridePendingTransition(R.anim.activityentry, R.anim.activityexit);
                    break;
            }
        }
        catch(Exception e){Log.e("Obvovik", "Exception in menu handling");}

        // Recording and trends fall through to here and return false after their action.
        return false;
    }

    @Override
    public void onPause(){
        super.onPause();
        // BackgroundTask reads this flag and loads and shows no picture while the activity is
        // paused.
        paused = true;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState){
        super.onPostCreate(savedInstanceState);
        // Syncs the drawer icon with the drawer's restored state.
        drawerToggle.syncState();
        // Skipped when the "What's new" dialog was shown on this start.
        if(!whatsNewShown) checkPermissions();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu){
        menu.clear();
        MenuInflater menuInflater = getMenuInflater();
        // The options menu is left empty while the drawer is open.
        if(drawerLayout == null || !drawerLayout.isDrawerOpen(drawerList)) menuInflater.inflate(R.menu.options_main, menu);
        MenuItem menuItem = menu.findItem(R.id.main_record);

        // The record item shows stop while recording and record otherwise.
        if(menuItem != null) menuItem.setIcon(notRecording ? R.drawable.record : R.drawable.stop);
        return true;
    }

    @Override
    public void onResume(){
        super.onResume();
        // Lets BackgroundTask show pictures again.
        paused = false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY){return false;}

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key){
        // Theme, colors, first day of week and picture interval are read only in onCreate, so a
        // change recreates the activity.
        if(key.equals("Obvovik:Theme") || key.equals("OBVOVIK:skin_dayswithoutrecording2") || key.equals("OBVOVIK:skin_weekdaynames2") || key.equals("OBVOVIK:skin_recordingswithannotation2") || key.equals("OBVOVIK:skin_recordingswithoutannotation2") || key.equals("Obvovik:FirstDayOfWeek") || key.equals("OBVOVIK:highlightInterval"))
            recreate();

        // When the DB_storage preference turns off, an existing database file is deleted, and the
        // activity is recreated in either case.
        if(key.equals("Obvovik:DB_storage")){
            File databasePath = getDatabasePath("OBVOVIK");
            if(!preferences.getBoolean("Obvovik:DB_storage", true) && databasePath.exists()){
                ToastHelper.showToastRes(context, R.string.DB_storage_exists);
                databasePath.delete();
            }
            recreate();
        }

        // Scheduling of uploads and of the daily discover notice is redone whenever its setting
        // changes.
        if(key.equals("UploadFrequency"))
            AIRS_upload.schedule(this);
        if(key.equals("Obvovik::Discover_this_day"))
            OBVOVIK_discover_timer.scheduleDiscover(this);

        // Any camera directory setting changes which pictures the loader draws from for the shown
        // month.
        if(key.equals("MediaWatcherHandler::CameraDefault") || key.equals("MediaWatcherHandler::CameraDirectory") || key.equals("MediaWatcherHandler::CameraDirectory2") || key.equals("MediaWatcherHandler::CameraDirectory3") || key.equals("MediaWatcherHandler::CameraDirectory4") || key.equals("MediaWatcherHandler::CameraDirectory5") || key.equals("MediaWatcherHandler::CameraDirectory6") || key.equals("MediaWatcherHandler::CameraDirectory7") || key.equals("MediaWatcherHandler::CameraDirectory8") || key.equals("MediaWatcherHandler::CameraDirectory9"))
            CameraFigureLoader.reinitialize(this.context, month, year);

        // A change caused by the record button only updates the icon; a change coming from
        // elsewhere, such as the service stopping itself, recreates the activity.
        if(key.equals("AIRS_local::running")){
            if(!recordingRequested){
                recreate();
            }
            else{
                recordingRequested = false;

                if(preferences.getBoolean("AIRS_local::running", false))
                    notRecording = false;
                else
                    notRecording = true;
                invalidateOptionsMenu();
            }
        }
    }

    @Override
    public void onShowPress(MotionEvent e){}

    @Override
    public boolean onSingleTapUp(MotionEvent e){return true;}

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent){return gestureDetector.onTouchEvent(motionEvent);}

    @Override
    public boolean onTouchEvent(MotionEvent event){return gestureDetector.onTouchEvent(event);}

    /**
     * Builds the day cells of one month as "day-COLOR-MM-yyyy" strings and turns each into a
     * button: GREY for neighbour-month days, WHITE for days of the month and YELLOW for today.
     */
    public class DayAdapter extends BaseAdapter {
        /**
         * Two-digit month strings indexed 0 to 11, so that cell tags match the "dd-MM-yyyy" parse
         * pattern.
         */
        private final String[] monthNumbers = {"01", "02", "03", "04", "05", "06", "07", "08", "09", "10", "11", "12"};
        /**
         * Lengths for a common year; buildCells adds one to February in leap years.
         */
        private final int[] monthLengths = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
        /**
         * Overwritten by every getView call.
         */
        private Button cellButton;
        private int daysInMonth, todayNumber;
        private final List<String> cells;
        private final OBVOVIK activity;

        public DayAdapter(OBVOVIK context, int month, int year) {
            super();
            this.activity = context;
            cells = new ArrayList<>();
            // Taken once, when the adapter is created in onCreate.
            todayNumber = Calendar.getInstance(Locale.getDefault()).get(Calendar.DAY_OF_MONTH);
        }

        /**
         * Marks each day of the month that has an airs_dates row with Types 1; on a database error
         * it shows a toast and finishes the activity.
         */
        private void loadRecordedDays(int year, int month){
            if(database == null)return;

            try{
                String sql_statement = new String("SELECT Day, Types from 'airs_dates' WHERE Year = " + String.valueOf(year) + " AND Month = " + String.valueOf(month));
                Cursor cursor = database.rawQuery(sql_statement, null);
                int index = 0;

                // Clears days 1 to the month's common-year length before the query results are
                // read, so flags from the previous month do not remain.
                while(index < monthLengths[month - 1])
                    daysWithRecordings[++index] = false;
                if(cursor == null) return;
                if(cursor.getCount() == 0) return;

                int dayColumn = cursor.getColumnIndex("Day");
                int typesColumn = cursor.getColumnIndex("Types");
                if(dayColumn == -1 || typesColumn == -1) return;

                cursor.moveToFirst();
                for(index = 0; index < cursor.getCount(); index++){
                    int day = cursor.getInt(dayColumn);
                    int types = cursor.getInt(typesColumn);

                    // Only Types 1 counts as a recorded day; other values leave the day disabled.
                    if(types == 1) daysWithRecordings[day] = true;
                    cursor.moveToNext();
                }

                cursor.close();
            }
            catch(Exception e){
                // A failing query is treated as a broken database.
                ToastHelper.showToastRes(getApplicationContext(), R.string.Failed_to_open_DB);
                finish();
            }
        }

        /**
         * Fills cells with the leading days of the previous month, every day of this month, and
         * trailing days of the next month.
         */
        private void buildCells(int month, int year) {
            int nextMonth, nextYear;
            int previousMonth;
            int previousYear;
            int previousMonthLength;

            // From here on month is 0-based so it can index the tables and match Calendar
            // constants.
            month = month - 1;
            daysInMonth = monthLengths[month];
            GregorianCalendar calendar = new GregorianCalendar(year, month, 1);

            // December and January need their neighbour month and year wrapped; other months keep
            // the same year on both sides.
            if (month == 11) {
                previousMonth = month - 1;
                previousMonthLength = monthLengths[previousMonth];
                nextMonth = 0;
                previousYear = year;
                nextYear = year + 1;
            }
            else if (month == 0) {
                previousMonth = 11;
                previousMonthLength = monthLengths[previousMonth];
                nextMonth = 1;
                previousYear = year - 1;
                nextYear = year;
            }
            else {
                previousMonth = month - 1;
                previousMonthLength = monthLengths[previousMonth];
                nextMonth = month + 1;
                previousYear = year;
                nextYear = year;
            }

            // DAY_OF_WEEK runs 1 for Sunday to 7 for Saturday, so firstDayOfMonth is 0 for Sunday
            // and 6 for Saturday.
            int firstDayOfMonth = calendar.get(Calendar.DAY_OF_WEEK) - 1;
            // February gets its 29th day in leap years.
            if(calendar.isLeapYear(calendar.get(Calendar.YEAR)) && month == Calendar.FEBRUARY) daysInMonth++;
            // In a Monday-first week a month starting on Sunday needs six leading cells, so the
            // Sunday value 0 is changed to 7.
            if(OBVOVIK.this.firstDayOfWeek == 1 && calendar.get(Calendar.DAY_OF_WEEK) == 1) firstDayOfMonth = 7;

            // Example: the month starts on a Wednesday (firstDayOfMonth 3) after a 31-day month;
            // Monday-first gives day 1 and 2, so cells 30 and 31, while Sunday-first adds day 0,
            // so 29, 30 and 31.
            for (int day = OBVOVIK.this.firstDayOfWeek; day < firstDayOfMonth; day++) {
                cells.add(String.valueOf(previousMonthLength - firstDayOfMonth + 1 + day) + "-GREY-" + monthNumbers[previousMonth] + "-" + previousYear);
            }

            for (int day = 1; day <= daysInMonth; day++) {
                // Today gets YELLOW only in the month and year of todayCalendar; month is already
                // 0-based here, so it compares directly with Calendar.MONTH.
                if(day == todayNumber && month == todayCalendar.get(Calendar.MONTH) && year == todayCalendar.get(Calendar.YEAR))
                    cells.add(String.valueOf(day) + "-YELLOW-" + monthNumbers[month] + "-" + year);
                else
                    cells.add(String.valueOf(day) + "-WHITE-" + monthNumbers[month] + "-" + year);
            }

            // Fill the last week with days of the next month
            for (int day = 0; day < cells.size() % 7; day++) {
                cells.add(String.valueOf(day + 1) + "-GREY-" + monthNumbers[nextMonth] + "-" + nextYear);
            }
        }

        /**
         * Called by showMonth before notifyDataSetChanged; the order matters because getView reads
         * both cells and daysWithRecordings.
         */
        public void refresh(int month, int year){
            cells.clear();
            loadRecordedDays(year, month);
            buildCells(month, year);
            // Old buttons are about to be rebuilt, so the selection and the panel text are reset.
            selectedButton = null;
            annotationText.setText("");
        }

        @Override
        public int getCount() {
            return cells.size();
        }

        @Override
        public String getItem(int position) {
            return cells.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View dayView;

            if (convertView == null) {
                dayView = ((LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.calendar_cells, parent, false);
            }
            else dayView = convertView;

            cellButton = (Button)dayView.findViewById(R.id.calendar_day_gridcell);
            cellButton.setOnClickListener(this.activity);
            // Splits "day-COLOR-MM-yyyy" into its four parts; the tag drops the color, so it
            // parses with dateFormat.
            String[] cellParts = cells.get(position).split("-");
            String day = cellParts[0];
            String month = cellParts[2];
            String year = cellParts[3];

            cellButton.setText(day);
            cellButton.setTag(day + "-" + month + "-" + year);
            // Neighbour-month days are shown grey and never clickable.
            if(cellParts[1].equals("GREY")){
                cellButton.setTextColor(Color.DKGRAY);
                cellButton.setBackgroundColor(OBVOVIK.this.dayColor);
                cellButton.setEnabled(false);
            }
            else{
                if(cellParts[1].equals("WHITE")) cellButton.setTextColor(Color.WHITE);
                if(cellParts[1].equals("YELLOW")){
                    cellButton.setTextColor(Color.YELLOW);
                    cellButton.setTextSize(24.0f);
                }
                cellButton.setBackgroundColor(OBVOVIK.this.dayColor);
                // The recording color and enabled state come from daysWithRecordings by day
                // number.
                if(daysWithRecordings[Integer.parseInt(day)]) cellButton.setBackgroundColor(OBVOVIK.this.recordingColor);
                else cellButton.setEnabled(false);
                // Later rules override earlier ones: selection beats the recording color, and a
                // search hit beats both.
                if(cellButton == OBVOVIK.this.selectedButton) cellButton.setBackgroundColor(OBVOVIK.this.annotationColor);
                if(OBVOVIK.searchResultDays[Integer.parseInt(day) - 1]) cellButton.setBackgroundColor(OBVOVIK.this.searchColor);
            }
            return dayView;
        }
    }

    /**
     * Supplies the seven short weekday names in the order set by firstDayOfWeek.
     */
    public class WeekdayAdapter extends BaseAdapter {

        private final List<String> weekdayNames;
        private final OBVOVIK activity;

        public WeekdayAdapter(OBVOVIK context) {
            Calendar calendar = Calendar.getInstance(Locale.getDefault());
            Locale locale = Locale.getDefault();

            this.activity = context;
            weekdayNames = new ArrayList<>();

            // Sunday-first adds Sunday to Friday here and sets Saturday for the last name;
            // Monday-first adds Monday to Saturday and sets Sunday.
            if(OBVOVIK.this.firstDayOfWeek == 0){
                calendar.set(Calendar.DAY_OF_WEEK, 1); weekdayNames.add(calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, locale));
                calendar.set(Calendar.DAY_OF_WEEK, 2); weekdayNames.add(calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, locale));
                calendar.set(Calendar.DAY_OF_WEEK, 3); weekdayNames.add(calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, locale));
                calendar.set(Calendar.DAY_OF_WEEK, 4); weekdayNames.add(calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, locale));
                calendar.set(Calendar.DAY_OF_WEEK, 5); weekdayNames.add(calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, locale));
                calendar.set(Calendar.DAY_OF_WEEK, 6); weekdayNames.add(calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, locale));
                calendar.set(Calendar.DAY_OF_WEEK, 7);
            }
            else{
                calendar.set(Calendar.DAY_OF_WEEK, 2); weekdayNames.add(calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, locale));
                calendar.set(Calendar.DAY_OF_WEEK, 3); weekdayNames.add(calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, locale));
                calendar.set(Calendar.DAY_OF_WEEK, 4); weekdayNames.add(calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, locale));
                calendar.set(Calendar.DAY_OF_WEEK, 5); weekdayNames.add(calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, locale));
                calendar.set(Calendar.DAY_OF_WEEK, 6); weekdayNames.add(calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, locale));
                calendar.set(Calendar.DAY_OF_WEEK, 7); weekdayNames.add(calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, locale));
                calendar.set(Calendar.DAY_OF_WEEK, 1);
            }
            
            // Adds the seventh name chosen in either branch above.
            weekdayNames.add(calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, locale));
        }

        @Override
        public int getCount() {
            return weekdayNames.size();
        }

        @Override
        public String getItem(int position) {
            return weekdayNames.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View dayView;

            if (convertView == null) {
                dayView = ((LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.calendar_cells, parent, false);
            }
            else {
                dayView = convertView;
            }
            Button cellButton = (Button)dayView.findViewById(R.id.calendar_day_gridcell);
            cellButton.setText(getItem(position));
            // Weekday cells always use weekdayColor and get no click listener.
            cellButton.setBackgroundColor(weekdayColor);
            return dayView;
        }

    }

    /**
     * Downloads the update package into the cache directory behind a progress dialog, then opens
     * the system installer or shows the error.
     */
    class UpdateTask extends AsyncTask<Void, Void, Integer> {
        /**
         * Holds this task once onPreExecute runs.
         */
        UpdateTask task;
        private AlertDialog progressDialog;
        String errorMessage = null;
        File apkFile;

        @Override
        protected Integer doInBackground(Void... params) {

            Log.v("OBVOVIK", "Start download");
            try {
                // The file goes in the app's cache directory, and an earlier download of the same
                // name is overwritten.
                String path = context.getCacheDir().getAbsolutePath();
                apkFile = new File(path, "Obvovik_extended.apk");
                URL url = new URL("https://updates.example/downloads/OBVOVIK-release.apk");
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();

                connection.setRequestMethod("GET");
                connection.setDoInput(true);
                Log.v("OBVOVIK", "Trying to connect to server");
                connection.connect();
                Log.v("OBVOVIK", "Pulling file down now");
                FileOutputStream fos = new FileOutputStream(apkFile);
                InputStream is = connection.getInputStream();
                byte[] buffer = new byte[1024];
                int read = 0;

                // Copies the response body to the file in 1024-byte blocks.
                while ((read = is.read(buffer)) > 0)
                    fos.write(buffer, 0, read);

                fos.close();
                Log.v("OBVOVIK", "Download done..now starting installation");
            } catch (Exception e) {
                Log.e("OBVOVIK", e.toString());
                // The error text is kept for onPostExecute, which shows it instead of starting the
                // installer.
                errorMessage = e.toString();
            }
            // The result value is not used; success is decided by errorMessage.
            return 0;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Dismisses the dialog made in onPreExecute whether or not the download worked.
            progressDialog.dismiss();

            if(errorMessage == null){
                // From N on a plain file URI cannot be shared with the installer, so a
                // FileProvider content URI with a read grant is used.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){

                    try{
                        Uri downloadUri = FileProvider.getUriForFile(getBaseContext(), "com.obvovik.fileProvider", apkFile);
                        Intent installAppIntent = new Intent(Intent.ACTION_VIEW, downloadUri);
                        installAppIntent.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true);
                        installAppIntent.setDataAndType(downloadUri, "application/vnd.android.package-archive");
                        installAppIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        installAppIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivity(installAppIntent);
                    }
                    catch(Exception e){
                        Log.e("OBVOVIK", "FileProvider error - trying directly");
                        ToastHelper.showToastRes(getApplicationContext(), R.string.Permission_install_error);
                    }
                }
                else{
                    // Before N the installer is opened with a file URI.
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            }
            else ToastHelper.showToast(getApplicationContext(), errorMessage);


            // Clears the permission flag so checkPermissions asks for every permission again on
            // the next start.
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("OBVOVIK::permissions", false); // ask for the permissions again
            editor.commit();
        }

        @Override
        protected void onPreExecute() {
            task = this;
            // Shows a non-cancelable dialog for the duration of the download; its cancel button
            // gets this task.
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);

            builder.setTitle(getString(R.string.Permission_download_special))
                    .setCancelable(false).setIcon(R.drawable.about)
                    .setNegativeButton(getString(R.string.Cancel), new CancelTaskListener(this));

            progressDialog = builder.create();
            progressDialog.show();
        }
    }

}
