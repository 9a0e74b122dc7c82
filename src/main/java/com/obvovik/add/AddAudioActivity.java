/*
 * Shows the audio notes of one day and lets the user play, record or delete them. onCreate reads
 * the timestamp extra, opens the shared database and sets up the views, then refreshAnnotations
 * loads that local day's notes, newest first, into the annotations and timestamps lists. Row taps
 * set selectedIndex through the adapter. Play acts on that index directly, while add and delete
 * open dialogs whose listeners receive this activity. At most one MediaPlayer is held, and
 * stopPlayback releases it.
 */
package com.obvovik.add;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.Time;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import com.bradatia.database.AirsDatabaseHelper;
import com.obvovik.R;
import com.obvovik.helpers.TimezoneReader;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Lists the audio notes recorded on the day of the "com.obvovik.Timestamp" extra, and plays, adds
 * or deletes them. The selected note is held as an index into both annotations and timestamps.
 */
public class AddAudioActivity extends Activity implements View.OnClickListener, MediaPlayer.OnCompletionListener
{
	/**
	 * Binds each timestamp to a row showing its time and a radio; rows are recycled, and their
	 * holders are kept so selectRadio can reach every inflated row.
	 */
	private class AudioNoteAdapter extends BaseAdapter
	{
		/**
		 * The views of one row plus the list position it last showed, so a tap on the text maps
		 * back to a note.
		 */
		class NoteViewHolder
		{
			TextView text;
			RadioButton radio;
			int position;
		}

		/**
		 * The same list object as the activity's timestamps, so clearing or filling it there
		 * changes what the adapter shows.
		 */
		private List <Long> timestamps;
		/**
		 * Filled as rows are first inflated; each holder knows the position its row shows last.
		 */
		private List <NoteViewHolder> holders;
        private LayoutInflater inflater;

        public AudioNoteAdapter (Context context, List <Long> timestamps_p)
        {
        	super();
            timestamps = timestamps_p;
            holders = new ArrayList <NoteViewHolder> ();
            inflater = LayoutInflater.from(context);
        }
        
        /**
         * Checks the radio of the row whose text view was tapped and unchecks all the others.
         * Returns the position that row shows, or -1 when the view belongs to no row.
         */
        public int selectRadio (View view)
        {
        	// Compares each holder's text view by identity; only inflated rows are searched, so a
        	// view from elsewhere gives -1.
        	for (int i = 0; i < holders.size(); i++)
        		if (holders.get(i).text == view)
        		{
        			holders.get(i).radio.setChecked (true);
        			for (int j = 0; j < holders.size(); j++)
        				if (j != i)
        					holders.get(j).radio.setChecked (false);
        			// This is the holder's last bound position, not its index in holders, because
        			// recycled rows show different positions over time.
        			return (holders.get(i).position);
        		}
        	return (-1);
        }
 
        public int getCount()
        {
            return (timestamps.size());
        }
 
        public Object getItem(int position)
        {
            return (timestamps.get(position));
        }
 
        public long getItemId(int position)
        {
            return (position);
        }

        public View getView (final int position, View convertView, ViewGroup parent)
        {
        	NoteViewHolder holder;
        	// A row is inflated only when no recycled view is offered; its text view sends taps to
        	// the activity's onClick, which handles them in its default branch.
        	if (convertView==null)
        	{
        		convertView = inflater.inflate(R.layout.add_text_entry, null);

        		holder = new NoteViewHolder();

        		holder.text = (TextView)convertView.findViewById (R.id.add_text_entry_string);
        		holder.text.setOnClickListener (activity);
        		holder.radio = (RadioButton)convertView.findViewById (R.id.add_text_entry_check);

        		convertView.setTag (holder);
        		holders.add (holder);
         
        	} else
        		holder = (NoteViewHolder)convertView.getTag();

            // The value getLastTimezone returns for that moment is added before formatting in GMT,
            // so that value alone moves the shown clock time: adding 3600000 turns a 12:00:00 GMT
            // note into 13:00:00.
            Time time = new Time();
            time.switchTimezone ("GMT+0");
			time.set (timestamps.get(position)+TimezoneReader.getLastTimezone (activity, timestamps.get(position)));
            holder.text.setText (new String ("Note from " + time.format("%H:%M:%S on %d.%m.%Y")));
            holder.position = position;
            // Only the selected note's row is checked, also when a recycled row is bound.
            holder.radio.setChecked (position == selectedIndex);
        	return (convertView);
        }
    }
	
	boolean recording;

    private AudioNoteAdapter adapter;
    private Bundle extras;
	private ImageButton addButton;
	private ImageButton deleteButton;
	private ImageButton playButton;
	
	private ImageButton recordButton;
    int day = 1;

    // Database
    private AirsDatabaseHelper dbHelper;
    SQLiteDatabase database;
    
	/**
	 * Audio file names kept in step with timestamps, so entry i of both lists comes from the same
	 * database row.
	 */
	List <String> annotations;
	private AddAudioActivity activity;
	private ListView annotationList;
	/**
	 * One-based, from Calendar.MONTH + 1, as used in the Month condition of the query.
	 */
	int month = 1;
	
	String fileName;
    MediaRecorder recorder = new MediaRecorder();
    ProgressBar progressBar;

    private MediaPlayer player;
	private SharedPreferences preferences;
	/**
	 * An index into annotations and timestamps; it is 0 after each refresh and -1 when a tap
	 * misses every row.
	 */
	int selectedIndex;
    private long timestamp;
	
	List<Long> timestamps;
	
	int year = 1970;
	
	/**
	 * Rebuilds the list from the database. It empties both lists, resets the selection, attaches a
	 * fresh adapter, then queries the day, fills both lists, and enables play and delete only when
	 * notes exist.
	 */
	final void refreshAnnotations ()
	{
		annotations.clear();
		timestamps.clear();
		selectedIndex = 0;
        // A new adapter also starts with no holders, so taps only match rows inflated from now on.
        adapter = new AudioNoteAdapter (this, timestamps);
        annotationList.setAdapter(adapter);

        try
		{
			// Calendar uses the device's default zone, so the local day is used; for example, 1000
			// ms after the epoch gives 1970, 1 and 1 in any zone at or east of GMT.
			Calendar calendar = Calendar.getInstance();

			calendar.setTimeInMillis (this.timestamp);
			year = calendar.get (Calendar.YEAR);
			month = calendar.get (Calendar.MONTH) + 1;
			day = calendar.get (Calendar.DAY_OF_MONTH);
		}

		catch (Exception ex)
		{
			finish();
		}
		
		Cursor cursor_o;
		
		// A failing query is taken to mean the table is missing, so the table is created with the
		// columns the queries use and the same query is run again below.
		try
		{
            String query_s = new String ("SELECT Annotation, created " +
                                         "from 'airs_audionotes' " +
                                         "WHERE Year = " + String.valueOf (year) + " AND " +
                                         "Month = " + String.valueOf (month) + " AND " + 
                                         "Day = " + String.valueOf (day) + " " + 
                                         "ORDER BY _ROWID_ DESC");
            cursor_o = database.rawQuery (query_s, null);
		}

		catch (Exception ex)
		{
			database.execSQL ("CREATE TABLE airs_audionotes (Year INT, Month INT, Day INT, Annotation TEXT, created BIGINT, modified BIGINT);");
			cursor_o = null;
		}
		
		try
		{
			if (cursor_o == null)
			{
                String query_s = new String ("SELECT Annotation, created " +
                        "from 'airs_audionotes' " +
                        "WHERE Year = " + String.valueOf (year) + " AND " +
                        "Month = " + String.valueOf (month) + " AND " +
                        "Day = " + String.valueOf (day) + " " +
                        "ORDER BY _ROWID_ DESC");
                cursor_o = database.rawQuery (query_s, null);
			}

			if (cursor_o == null)
				finish();
			
			if (cursor_o.getCount() != 0)
			{
                int	annotationIndex_i = cursor_o.getColumnIndex ("Annotation");
                int	timestampIndex_i = cursor_o.getColumnIndex ("created");

                if (annotationIndex_i == -1)
                    finish();

                annotations.clear();

                // Rows come newest first by row id, so index 0, the default selection, is the most
                // recently inserted note.
                cursor_o.moveToFirst();

                for (int i = 0; i < cursor_o.getCount(); i++)
                {
                    annotations.add (cursor_o.getString (annotationIndex_i));
                    timestamps.add (cursor_o.getLong (timestampIndex_i));
                    cursor_o.moveToNext();
                }

                annotationList.invalidate();
                cursor_o.close();
                playButton.setEnabled (true);
                deleteButton.setEnabled (true);
			}

			else
			{
				cursor_o.close();
				// With no notes there is nothing to play or delete, so those buttons are disabled
				// while add stays enabled.
				playButton.setEnabled(false);
				deleteButton.setEnabled(false);
			}
		}

		catch (Exception ex)
		{
			// Any failure while reading closes the cursor and ends the activity.
			if (cursor_o != null)
				cursor_o.close();
			finish();
		}
	}

	/**
	 * Does nothing without a player. Otherwise it stops a playing note, releases the player and
	 * clears the field, so the next play tap creates a new one.
	 */
	private void stopPlayback ()
	{
		if (player != null)
		{
			if (player.isPlaying())
				player.stop();
			player.release();
			player = null;
			playButton.setImageResource (android.R.drawable.ic_media_play);
		}
	}


	@Override
	public boolean dispatchKeyEvent (KeyEvent event)
	{
		// Back finishes the activity when the key is released; the event is still passed on to the
		// default handling.
		if (event.getAction() == KeyEvent.ACTION_UP)
		{
			switch (event.getKeyCode())
			{
				case KeyEvent.KEYCODE_BACK:
                    finish();
				break;
			}
		}
		return (super.dispatchKeyEvent (event));
	}

	@Override
	public void onClick (View view_p)
	{
		// Play, add and delete are matched by id. Any other view that reaches here is a row's
		// text, so the tap goes to the adapter to change the selection.
		switch (view_p.getId())
		{
			case R.id.annotation_audio_play:
			{
			    File folder_o, file_o;
			    
				// Audio notes are files named by their annotation text, placed directly in the
				// external files folder.
				folder_o = new File (getExternalFilesDir (null).getAbsolutePath());
				file_o = new File (folder_o, annotations.get (selectedIndex));

				if (player != null)
					stopPlayback();

				else
				{
				    player = MediaPlayer.create (this, Uri.fromFile (file_o));

					// MediaPlayer.create returns null when the file cannot be opened, and then
					// nothing plays.
					if (player != null)
					{
						player.setOnCompletionListener (this);
						player.start();
						playButton.setImageResource (android.R.drawable.ic_media_pause);
					}
				}
			}
			break;

			case R.id.annotation_audio_add:
			{
                recording = false;

                LayoutInflater inflater_o = (LayoutInflater)getSystemService (Context.LAYOUT_INFLATER_SERVICE);
                View currentView_o = inflater_o.inflate (R.layout.add_audio_dialog, null);

                progressBar = (ProgressBar)currentView_o.findViewById(R.id.add_audio_dialog_progress);
                progressBar.setVisibility (ProgressBar.INVISIBLE);
                recordButton = (ImageButton)currentView_o.findViewById (R.id.add_audio_dialog_rec);
                recordButton.setOnClickListener (new RecordStartListener (this));
                
                AlertDialog.Builder container_o = new AlertDialog.Builder (this);
      
                // Not cancelable: a recording is ended only through OK, so none is left running
                // when the dialog goes.
                container_o.setTitle (R.string.Add_Audio2)
                           .setView (currentView_o)
                           .setCancelable (false)
                           .setPositiveButton (R.string.OK, new RecordStopListener (this));
                
                AlertDialog alert_o = container_o.create();

                alert_o.show();
			}
			break;

			case R.id.annotation_audio_delete:
			{
                Time time_o = new Time();
                // This Time uses the default zone, unlike the list rows, which add a stored offset
                // and format in GMT.
                time_o.set (timestamps.get (selectedIndex));

                AlertDialog.Builder container_o = new AlertDialog.Builder (this);
                container_o.setTitle (R.string.Add_Audio4)
                           .setMessage ("Delete audio note created at " + time_o.format("%H:%M:%S on %d.%m.%Y"))
                           .setNegativeButton (R.string.Cancel, new AudioCancelListener (this))
                           .setPositiveButton (R.string.OK, new AudioDeleteListener (this));
                
                AlertDialog alert_o = container_o.create();
				alert_o.show();
			}
			break;

			default:
				// The returned row position becomes the selection that play and delete use.
				selectedIndex = adapter.selectRadio (view_p);
		}
	}
	
	@Override
	public void onCompletion (MediaPlayer player)
	{
		// Releases the player when a note ends, so the next play tap starts afresh and the icon
		// returns to play.
		stopPlayback();
	}
	
	@Override
	public void onConfigurationChanged (Configuration config)
	{
		super.onConfigurationChanged (config);
	}

	@Override
    public void onCreate (Bundle savedInstanceState)
	{
		Intent intent_o = getIntent();
		super.onCreate (savedInstanceState);
		
		activity = this;
		
		extras = intent_o.getExtras();

        timestamp = extras.getLong ("com.obvovik.Timestamp");

        dbHelper = AirsDatabaseHelper.getInstance (getApplicationContext());
        database = dbHelper.getWritableDatabase();

        // Multi-process mode makes the preferences reread values written by other processes of the
        // app.
        preferences = getSharedPreferences ("com.obvovik_preferences", Context.MODE_MULTI_PROCESS);

        boolean darkTheme_b = preferences.getBoolean ("Obvovik:Theme", false);

        if (darkTheme_b)
            setTheme (R.style.DarkDialogTheme);

        else
            setTheme (R.style.LightDialogTheme);

		setContentView (R.layout.add_audio);
		
		annotationList = (ListView)findViewById (R.id.annotation_audio);
		annotationList.setItemsCanFocus(true);
		annotationList.setChoiceMode (ListView.CHOICE_MODE_SINGLE);
		annotationList.setSelected (true);
		annotationList.setEnabled (true);
		
		annotations = new ArrayList <String> ();
		
		timestamps = new ArrayList <Long> ();
		
		addButton = (ImageButton)findViewById (R.id.annotation_audio_add);
		addButton.setOnClickListener (this);

		deleteButton = (ImageButton)findViewById (R.id.annotation_audio_delete);
		deleteButton.setOnClickListener (this);

		playButton = (ImageButton)findViewById (R.id.annotation_audio_play);
		playButton.setOnClickListener (this);
		
        // Runs after the buttons exist, because it enables or disables play and delete.
        refreshAnnotations();
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		database.close();
		dbHelper.close();
		
		if (player != null)
			player.release();
	}

	@Override
	public synchronized void onPause()
	{
		super.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onStop()
	{
		super.onStop();
	}
}
