/*
 * Edits the rows of the airs_mood_backgrounds table, each a label paired with an image path, in a
 * list where each row can be relabelled, given a gallery or camera image, saved or deleted.
 * LoadMoodsTask reads all rows into the parallel images, labels and ids lists and builds a fresh
 * MoodAdapter. The adapter creates each row's view on first request and posts that row's position
 * to the handler, and ImageLoadTask decodes a stored image into a row. Clicks from the row widgets
 * land in onClick, which finds the row through the Entry set as each view's tag. Picked or
 * captured images come back in onActivityResult, and the confirm case of onClick writes label and
 * image path to the table.
 */
package com.obvovik.add;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.GradientDrawable.Orientation;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.InputType;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.bradatia.database.AirsDatabaseHelper;
import com.obvovik.R;
import com.obvovik.helpers.AboutDialog;
import com.obvovik.helpers.ToastHelper;
import com.obvovik.visualizations.CameraFigureLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@SuppressLint("NewApi") public class AddMoodBackgroundActivity extends Activity implements View.OnClickListener
{
	private Button addButton;
	private ListView listView;
	private MoodAdapter adapter;
	private SharedPreferences prefs;
	private AirsDatabaseHelper dbHelper;
	/**
	 * Row positions of the delete and edit dialogs, set just before each dialog is shown.
	 */
	int deletePosition;
	int editPosition;
	private AddMoodBackgroundActivity activity;
	EditText editText;
	/**
	 * File the camera was asked to write into. It is kept across recreation through the saved
	 * state, because onActivityResult reads the photo from this file.
	 */
	private File captureFile;
	/**
	 * Row whose image, capture or edit button was last tapped; onActivityResult applies a new
	 * image to it, and it is null in a freshly recreated activity.
	 */
	Entry currentEntry;
	/**
	 * Row and image of a pick or capture whose result came back to a recreated screen before its
	 * rows were loaded; LoadMoodsTask puts the image into that row.
	 */
	private int restoredPosition = -1;
	private String restoredImage;
	/**
	 * Parallel lists indexed by row position: images, labels and ids at the same index describe
	 * one row, and LoadMoodsTask replaces all three together.
	 */
	private List<String>  images;
	List<String>  labels;
	List<Long> ids;
	SQLiteDatabase database;
	/**
	 * Confirm-button colour that marks a row whose image has changed but is not saved yet: dark
	 * gray with the light theme, light gray with the dark theme.
	 */
	int entryBackgroundColor;
	private int textColor;
	
	/**
	 * Views and state of one list row. Each row widget carries its Entry as a tag, so onClick can
	 * tell from the clicked view which row it belongs to.
	 */
	class Entry
	{
		View root;
		/**
		 * Chooses the title of the delete dialog; confirm clears it.
		 */
		boolean editing;
		int position;
		TextView labelText;
		ImageView captureButton;
		Button editButton;
		ImageButton deleteButton;
		ImageButton confirmButton;
		ImageView imageView;
		/**
		 * Path that confirm saves. ImageLoadTask fills it from the stored row, and
		 * onActivityResult fills it from a new pick or capture.
		 */
		String imagePath;
		/**
		 * The confirm button's original background, put back on save to remove the unsaved-image
		 * highlight.
		 */
		Drawable  defaultBackground;
	}
	
	/**
	 * Holds one slot per row, null until getView first builds that row.
	 */
	private class MoodAdapter extends BaseAdapter
    {            
        private List<Entry> entries;    
        private LayoutInflater inflater;
        
        /**
         * The list starts as number nulls, so getCount gives the row count before any view exists;
         * e.g. 3 rows give [null, null, null].
         */
        public MoodAdapter(Context context, long number)
        {
        	entries = new ArrayList<Entry>();
        	for (int i = 0; i < number; i++)
        	{
        		entries.add(null);
        	}
        	
        	inflater = LayoutInflater.from(context);
        }
        
        @Override
        public int getCount()
        {
              return entries.size();
        }

        @Override
        public Entry getItem(int position)
        {
              return entries.get(position);
        }

        @Override
        public long getItemId(int position)
        {
              return position;
        }

        @Override
        public View getView (int position, View convertView, ViewGroup parent) 
        {     
        	// convertView is ignored: each position builds its view once and gets the same view
        	// back afterwards, so rows are never recycled between positions and their Entry state
        	// lasts as long as this adapter.
        	Entry entry = entries.get(position);
        	if (entry == null)
        	{
        		View root = inflater.inflate(R.layout.add_moodbackground_entry, null);
        		entry = new Entry();
        		entry.position = position;
        		entry.root = root;
        		entry.deleteButton = (ImageButton) root.findViewById(R.id.moodbackground_delete);
        		entry.deleteButton.setOnClickListener(activity);
        		entry.deleteButton.setTag(entry);
        		entry.confirmButton = (ImageButton) root.findViewById(R.id.moodbackground_confirm);
        		entry.confirmButton.setOnClickListener(activity);
        		entry.confirmButton.setTag(entry);
        		entry.editButton = (Button) root.findViewById(R.id.moodbackground_edit);
        		entry.editButton.setOnClickListener(activity);
        		entry.editButton.setTag(entry);
        		entry.labelText = (TextView) root.findViewById(R.id.moodbackground_labelText);
        		entry.labelText.setTag(entry);
        		entry.imageView = (ImageView) root.findViewById(R.id.moodbackground_image);
        		entry.imageView.setOnClickListener(activity);
        		entry.imageView.setTag(entry);
        		entry.captureButton = (ImageView) root.findViewById(R.id.moodbackground_capture);
        		entry.captureButton.setOnClickListener(activity);
        		entry.captureButton.setTag(entry);
        		entry.defaultBackground = entry.confirmButton.getBackground();
        		
        		root.setTag(entry);
        		
        		entries.set(position, entry);
        		
        		entry.labelText.setText(labels.get(entry.position));
        		entry.labelText.setTextColor(textColor);

    			// The image is not decoded here; message 1 with the row position is posted to the
    			// handler instead, so getView returns without waiting.
    			Message message = handler.obtainMessage(1);
				   Bundle bundle = new Bundle();
				   bundle.putInt("position", entry.position);
				   message.setData(bundle);       
				   handler.sendMessage(message);
        	}
        	
        	return entry.root;
        }
    }

	/**
	 * Decodes a row's stored image off the UI thread; the single argument is the row position as a
	 * decimal string.
	 */
	class ImageLoadTask extends AsyncTask < String, Void, Bitmap>
    {	    		
		Entry entry;
		// Taken on the UI thread when the task is made, so a reload in the meantime does not change
		// the rows and paths the position refers to.
		final MoodAdapter rows = adapter;
		final List<String> paths = images;
		
        @Override
        protected Bitmap doInBackground (String... args)
        {
            // The string is parsed back to an int, e.g. "2" selects the third row of the adapter
            // captured at creation.
            entry = rows.getItem(Integer.parseInt(args[0]));            
        	Bitmap  bitmap = null;

        	// Null or empty paths, as new rows have, leave the bitmap null so the image view keeps
        	// what it shows.
        	if (paths.get(entry.position) != null && (paths.get(entry.position)).compareTo("") != 0)
        	{
        		entry.imagePath = paths.get(entry.position);

        		File file = new File(entry.imagePath);
            	// When the stored file is gone, CameraFigureLoader.findFigure is asked for a file
            	// with the same name. Either way decoding is scaled to the image view's current
            	// size, with a null path if nothing was found.
            	if (!file.exists())
            		file = CameraFigureLoader.findFigure(file.getName());
            	if (file != null)
            		bitmap = CameraFigureLoader.decodeScaledBitmap(file.getAbsolutePath(), entry.imageView.getWidth(), entry.imageView.getHeight());
            	else
            		bitmap = CameraFigureLoader.decodeScaledBitmap(null, entry.imageView.getWidth(), entry.imageView.getHeight());
        	}
            
        	return bitmap;
        }

        @Override
        protected void onPostExecute (Bitmap bitmap)
        {
        	// A failed or skipped decode leaves the current image untouched.
        	if (bitmap != null)
        		entry.imageView.setImageBitmap(bitmap); 
        }              
    }
	
    /**
     * Reloads every row, newest first, since IDs are creation times in milliseconds. The rows are
     * read into new lists in the background; onPostExecute hands them over on the UI thread, so
     * the old adapter's rows and image loads read the old lists until then.
     */
    class LoadMoodsTask extends AsyncTask < Long, Void, Long>
    {	    		
        private List<String> loadedImages;
        private List<String> loadedLabels;
        private List<Long> loadedIds;

        @Override
        protected void onPreExecute()
        {
        	loadedImages = new ArrayList<String>();
        	loadedLabels = new ArrayList<String>();
        	loadedIds = new ArrayList<Long>();
        }

        @Override
        protected Long doInBackground (Long... longs)
        {
        	Cursor cursor = null;
        	try
			{
		        // Newest rows come first; if this query throws, the catch tries to create the
		        // table.
		        String query = new String("SELECT ID, Label, Image from airs_mood_backgrounds ORDER BY ID DESC");
		        cursor = database.rawQuery(query, null);	
			}
        	catch (Exception e)
			{
        		cursor = database.rawQuery("CREATE TABLE airs_mood_backgrounds (ID BIGINT, Label TEXT, Image TEXT);", null);	
			}
        	
        	try
			{
	        	// The query is run again if the first attempt left no cursor.
	        	if (cursor == null)
	        	{
			        String query = new String("SELECT ID, Label, Image from airs_mood_backgrounds ORDER BY ID DESC");
	        		cursor = database.rawQuery(query, null);	
	        	}

	        	if (cursor == null)
	        			finish();
	        	
	        	if (cursor.getCount() != 0)
	        	{
	        		int _idColumn = cursor.getColumnIndex("ID");
	        		int _labelColumn = cursor.getColumnIndex("Label");
	        		int _imageColumn = cursor.getColumnIndex("Image");
	        		
	        		if (_idColumn == -1 || _labelColumn  == -1 || _imageColumn == -1)
	    			    finish();
	        		
	        		cursor.moveToFirst();
	        		// Each row fills the three lists at the same index, which keeps them parallel.
	        		for (int i = 0; i < cursor.getCount(); i++)
	        		{
	        			loadedIds.add(cursor.getLong(_idColumn));
	        			loadedLabels.add(cursor.getString(_labelColumn));
	        			loadedImages.add(cursor.getString(_imageColumn));
	        			cursor.moveToNext();
	        		}
	        	
	        		cursor.close();
	        	}
			}
        	catch (Exception e)
			{
        		finish();
			}
        	
        	return 0L;
        }

        @Override
        protected void onPostExecute (Long unused)
        {
        	// The lists are swapped on the UI thread, so code reading images, labels and ids never
        	// sees half-filled lists.
        	images = loadedImages;
        	labels = loadedLabels;
        	ids = loadedIds;
        	// A result that came back before this load goes into its saved row now, and is then
        	// cleared so that a later reload does not apply it again.
        	if (restoredImage != null)
        		images.set(restoredPosition, restoredImage);
        	restoredImage = null;
        	// A fresh adapter with one empty slot per row makes each row view, and its image load,
        	// get built again from the new lists.
        	adapter = new MoodAdapter(activity, ids.size());
        	listView.setAdapter(adapter);
        	adapter.notifyDataSetChanged();
        	listView.forceLayout();
        }              
    }
    
    /**
     * Handler for messages posted by this activity
     */
    public final Handler handler = new MoodMessageHandler(this);


	@Override
	public void onClick(View v) 
	{
		Intent intent;
		
		switch (v.getId())
		{
			case R.id.moodbackground_add:
				try
				{
					// The new row's ID is the current time in milliseconds, with empty label and
					// image; the whole list is then reloaded, so the new row shows first.
					String query = "INSERT into airs_mood_backgrounds (ID, Label, Image) VALUES ('" + String.valueOf(System.currentTimeMillis()) + "','','')";
					database.execSQL(query);	
					new LoadMoodsTask().execute(new Long[] {0L});
				}
				catch(Exception e)
				{
					break;
				}
				break;
			case R.id.moodbackground_confirm:	
			{
				Entry entry = (Entry) v.getTag();
				
				String newLabel = entry.labelText.getText().toString();
				String newImage = entry.imagePath;
				
				// Putting the default background back removes the unsaved-image highlight set in
				// onActivityResult.
				entry.confirmButton.setBackgroundDrawable(entry.defaultBackground);
				entry.editing = false;
				
				// The label and the image are written by two separate UPDATE statements keyed on
				// the row's ID. A row without an image keeps the empty path that add gives it.
				String query = "UPDATE airs_mood_backgrounds SET Label=" + DatabaseUtils.sqlEscapeString(newLabel) + " WHERE ID='" + String.valueOf(ids.get(entry.position)) + "'"; 
				database.execSQL(query);
				
				query = "UPDATE airs_mood_backgrounds SET Image=" + DatabaseUtils.sqlEscapeString(newImage != null ? newImage : "") + " WHERE ID='" + String.valueOf(ids.get(entry.position)) + "'"; 
				database.execSQL(query);
				
				break;
			}			
			case R.id.moodbackground_edit:
			{
				currentEntry = (Entry) v.getTag();
				
				// Position and row are kept in fields while the dialog is open; the dialog
				// listeners are given only the activity.
				editPosition = currentEntry.position;
				
				LayoutInflater  inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			    View root = inflater.inflate(R.layout.add_text_dialog, null);
				editText = (EditText)root.findViewById(R.id.add_text_dialogbox);
		        editText.setMovementMethod(new ScrollingMovementMethod());
		        editText.setInputType(InputType.TYPE_CLASS_TEXT);
		        // The dialog starts with the row's current label from the labels list.
		        editText.setText(labels.get(editPosition));
		        AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.MoodBackgroundsHint).setView(root).setNegativeButton(R.string.Cancel, new MoodCancelListener(activity)).setPositiveButton(getString(R.string.OK), new MoodSaveListener(activity));
				builder.create().show();
				
				break;
			}
			case R.id.moodbackground_capture:
			{
				currentEntry = (Entry) v.getTag();
				intent = new Intent("android.media.action.IMAGE_CAPTURE");
				
				// Without an external files directory the capture case ends without starting the
				// camera.
				File file = getExternalFilesDir(null);
				if (file != null)
				{
					file = new File(file.getAbsolutePath() + "/locationlabels");
					file.mkdirs();
					captureFile = new File(file, String.valueOf(System.currentTimeMillis()) + ".jpg");
		        	// The camera writes straight into captureFile through this FileProvider URI,
		        	// and onActivityResult reads the photo from that same file.
		        	intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, "com.obvovik.fileProvider", captureFile));
				}
				else 
				{
					break;
				}
				
				// Request codes: 100 for a gallery pick, 102 for a camera capture;
				// onActivityResult switches on them.
				startActivityForResult(intent, 102);
				break;
			}	
			case R.id.moodbackground_image:
			{
				currentEntry = (Entry) v.getTag();
				intent = new Intent(Intent.ACTION_PICK);
				intent.setType("image/*");
				startActivityForResult(intent, 100);
				break;
			}	
			case R.id.moodbackground_delete:
			{
				Entry entry = (Entry) v.getTag();
				deletePosition = entry.position;
		        AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setNegativeButton(R.string.Cancel, new MoodDeleteCancelListener(activity)).setPositiveButton(R.string.OK, new MoodDeleteListener(activity));
				
				// A row still being edited gets the discard title instead of the delete title; the
				// OK listener is the same in both cases.
				if (entry.editing)
					builder.setTitle(R.string.Sure_to_discard);
				else
					builder.setTitle(R.string.MoodBackgroundsDelete);
				
				builder.create().show();
				break;
			}	
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		switch (requestCode)
		{
			// The picked content URI is resolved to a file path through the MediaStore DATA
			// column. If there is no path, or no row for the URI, an error toast is shown and
			// nothing changes.
			case 100:
				if (resultCode != RESULT_OK)
					return;
				Uri uri = data.getData();
				String[] projection = { MediaStore.Images.Media.DATA };
				Cursor cursor = getContentResolver().query(uri, projection, null, null, null);
				String imageFilePath = null;
				if (cursor != null && cursor.moveToFirst())
				{
					int columnIndex = cursor.getColumnIndex(projection[0]);
					imageFilePath = cursor.getString(columnIndex);
				}
				if (cursor != null)
					cursor.close();

				if (imageFilePath == null)
				{
					ToastHelper.showToast(getApplicationContext(), getString(R.string.LocationLabelsError));
					return;
				}
				// After recreation currentEntry is null, so the path is kept in restoredImage for
				// LoadMoodsTask to put at the saved row position.
				if (currentEntry == null)
				{
					restoredImage = imageFilePath;
					return;
				}
				
				// A path that cannot be decoded returns early, leaving the row's image, path and
				// highlight unchanged.
				Bitmap bitmap = CameraFigureLoader.decodeScaledBitmap(imageFilePath, currentEntry.imageView.getWidth(), currentEntry.imageView.getHeight());
				if (bitmap != null)
				{
					currentEntry.imageView.setImageBitmap(bitmap); 
					images.set(currentEntry.position, imageFilePath);
					currentEntry.imagePath = new String(imageFilePath);
				}
				else
				{
					return;
				}
				break;
			case 102:
				if (resultCode != RESULT_OK)
					return;
				// Same recreation case as a pick; captureFile came back from the saved state in
				// onCreate.
				if (currentEntry == null)
				{
					restoredImage = captureFile.getAbsolutePath();
					return;
				}

				bitmap = CameraFigureLoader.decodeScaledBitmap(captureFile.getAbsolutePath(), currentEntry.imageView.getWidth(), currentEntry.imageView.getHeight());
				if (bitmap != null)
				{
					currentEntry.imageView.setImageBitmap(bitmap); 
					images.set(currentEntry.position, captureFile.getAbsolutePath());
					currentEntry.imagePath = new String(captureFile.getAbsolutePath());
				}
				else
				{
					return;
				}
				break;
			default:
				return;
		}
		
		// Reached only after a new image was applied; the highlight marks the row as changed until
		// its confirm button is tapped.
		currentEntry.confirmButton.setBackgroundColor(entryBackgroundColor);
	}
	
	@Override
	public boolean dispatchKeyEvent (KeyEvent event)
	{	
		final int action = event.getAction();
		final int keyCode = event.getKeyCode();
		switch (keyCode) 
		{
			case KeyEvent.KEYCODE_BACK :
			{
				// Back finishes on release, and the event is still passed on to super afterwards.
				if (action == KeyEvent.ACTION_UP) 
				{
					finish();
				}
				break;
			}
		}
		
		return super.dispatchKeyEvent(event);		
	}
		
    @Override
	public void onConfigurationChanged(Configuration newConfig) 
    {
	    super.onConfigurationChanged(newConfig);
    }
    
	@SuppressLint("NewApi") 
    @Override
	public void onCreate(Bundle savedInstanceState)
	{	
			super.onCreate(savedInstanceState);
			activity = this;
			// The database is opened once here and closed in onDestroy; LoadMoodsTask and onClick
			// use it in between.
			dbHelper = AirsDatabaseHelper.getInstance(getApplicationContext());
	 		database = dbHelper.getWritableDatabase();
			prefs = getSharedPreferences("com.obvovik_preferences", Context.MODE_MULTI_PROCESS);
			// The theme is set before setContentView so that it applies to the layout; the row
			// colours follow the same choice.
			if (prefs.getBoolean("Obvovik:Theme", false) == false)
			{
				setTheme(R.style.LightTheme);
				entryBackgroundColor =  Color.DKGRAY;
				textColor = Color.BLACK;
			}
			else
			{
				setTheme(R.style.DarkTheme);
				entryBackgroundColor =  Color.LTGRAY;
				textColor = Color.WHITE;
			}
			
			// Status bar colouring needs API 21, so older devices keep the theme's default bar.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) 
			{
				Window window = getWindow();
				window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
				window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
				if (prefs.getBoolean("Obvovik:Theme", false) == false)
					window.setStatusBarColor(getResources().getColor(R.color.status_bar_color));
				else
					window.setStatusBarColor(getResources().getColor(R.color.status_bar_color_dark));
			}
			
			setContentView(R.layout.add_moodbackground);
			listView = (ListView) findViewById(R.id.moodbackground_list);
			listView.setItemsCanFocus(true);
			listView.setChoiceMode(AbsListView.CHOICE_MODE_NONE);
			listView.setEnabled(true);
			addButton = (Button) findViewById(R.id.moodbackground_add);
			addButton.setOnClickListener(this);

			// The lists start empty; LoadMoodsTask replaces them with the loaded rows.
			images = new ArrayList<String>();
			labels = new ArrayList<String>();
			ids = new ArrayList<Long>();

			// The camera or gallery may have outlived the last instance: its file and row come back.
			if (savedInstanceState != null)
			{
				restoredPosition = savedInstanceState.getInt("currentPosition", -1);
				if (savedInstanceState.getString("captureFile") != null)
					captureFile = new File(savedInstanceState.getString("captureFile"));
			}
			
			ActionBar actionBar = getActionBar();
			actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
			if (prefs.getBoolean("Obvovik:Theme", false) == false)
			{
				actionBar.setBackgroundDrawable(new GradientDrawable(Orientation.LEFT_RIGHT, new int [] {getResources().getInteger(R.integer.gradient_start), getResources().getInteger(R.integer.gradient_end)}));
			}
			else
			{
				actionBar.setBackgroundDrawable(new GradientDrawable(Orientation.LEFT_RIGHT, new int [] {getResources().getInteger(R.integer.gradient_start_dark), getResources().getInteger(R.integer.gradient_end_dark)}));
			}

			
			// The first load fills the list; until it finishes the list has no adapter.
			new LoadMoodsTask().execute(new Long[] {0L});
  	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Closes the connection opened in onCreate; no query may run after this.
		database.close();
		dbHelper.close();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (captureFile != null)
			outState.putString("captureFile", captureFile.getAbsolutePath());
		// Only the position is saved, not the Entry: rows are rebuilt after recreation, and
		// LoadMoodsTask uses the position to find the row again.
		if (currentEntry != null)
			outState.putInt("currentPosition", currentEntry.position);
	}

	@Override
	public boolean onOptionsItemSelected (MenuItem item)
	{
		// Handle item selection
	    switch (item.getItemId()) 
	    {
	    	case R.id.labels_about:
	    	{
	    		AboutDialog.show(this, R.string.MoodBackgrounds, R.string.MoodBackgroundsAbout);
	    		break;
	    	}
	    	case android.R.id.home:
	    		finish();
	    		break;
	    }
	    
	    // Returns true for every item, including ones not handled here.
	    return true;
	}
	
	@Override
	public synchronized void onPause()
	{
		super.onPause();
	}
	
	@Override
	public boolean onPrepareOptionsMenu (Menu menu)
	{
		menu.clear();
		MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.options_locationlabels, menu);
		return true;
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
