/*
 * Shows the camera images of a time window in a horizontal gallery and opens a tapped image in a
 * viewer. onCreate reads the window, opens the database and fills an ImageAdapter through
 * loadImages, and it finishes when loadImages reports nothing. The adapter holds File entries in
 * query order, and a null entry stands for a record whose figure was not found and is drawn as a
 * question mark. Tapping a non-null entry turns its file into a MediaStore Uri through getMediaUri
 * and sends an ACTION_VIEW intent.
 */
package com.obvovik.visualizations;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.bradatia.database.AirsDatabaseHelper;
import com.obvovik.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class GalleryActivity extends Activity implements AdapterView.OnItemClickListener {
	
	private long startTime, endTime;
	private int count, valueColumn;
	private ImageAdapter adapter;
	private Gallery gallery;
	private AirsDatabaseHelper dbHelper;
	private SQLiteDatabase database;
	private Cursor cursor = null;
	private SharedPreferences prefs;
	
	/**
	 * Returns the Uri of the image row whose DATA column equals the file's absolute path. If there
	 * is no such row and the file exists, it inserts a row and returns the new Uri; otherwise it
	 * returns null. The cursor is closed on every path.
	 */
	public static Uri getMediaUri(Context context, File f) {
		String filePath = f.getAbsolutePath();
		Cursor c = context.getContentResolver()
		    .query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 
		           new String[] {MediaStore.Files.FileColumns._ID}, 
		           MediaStore.Files.FileColumns.DATA+"=? ", 
		           new String[] {filePath}, 
		           null);
		if (c != null && c.moveToFirst()) {
		    int mediaId = c.getInt(c.getColumnIndex(MediaStore.Files.FileColumns._ID));
		    c.close();
		    Uri mediaUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "" + mediaId);
		    return mediaUri;
		} else if (f.exists()) {
		   if (c != null)
		      c.close();
		   ContentValues values=new ContentValues();
		   values.put(MediaStore.Images.Media.DATA, filePath);
		   return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		} else {
		   if (c != null)
		      c.close();
		   return null;
		}
	}
	
	private boolean loadImages() {
		// Picks the 'MW' records strictly inside the window and reads only their Value column.
		final String query = new String("SELECT Value from 'airs_values' " +
									    "WHERE Timestamp > " + String.valueOf(startTime) + 
									    " AND Timestamp < " + String.valueOf(endTime) + 
									    " AND Symbol='MW'");
		cursor = database.rawQuery(query, null);
		count = cursor.getCount();
		valueColumn = cursor.getColumnIndex("Value");
		if (cursor != null && count != 0 && valueColumn != -1) {
			cursor.moveToFirst();
    		for (int i = 0; i < count; ++i) {
    			final String value = cursor.getString(valueColumn);
				// Only values whose first colon-separated part is "camera" are used, and the
				// second part is passed to CameraFigureLoader.findFigure.
				final String[] parts = value.split(":");
				final String type = parts[0].trim();
				if (type.compareTo("camera") == 0) {
					final File file = CameraFigureLoader.findFigure(parts[1].trim());
					if (file != null) {
						// A found file is kept only if it ends in .jpg, .png or .gif and still
						// exists, while a null from findFigure adds a null placeholder.
						if (file.toString().endsWith(".jpg") ||
					   		file.toString().endsWith(".png") ||
					   		file.toString().endsWith(".gif")) {
							if (file.exists()) {
								adapter.addImage(file);
							}
						}
					} else {
						adapter.addImage(null);
					}
				}							
    			cursor.moveToNext();
    		}
    		adapter.notifyDataSetChanged();
    		// True when at least one entry, placeholders included, was added.
    		return !adapter.isEmpty();
		} else {
			return false;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Intent intent = getIntent();
        super.onCreate(savedInstanceState);
        Bundle extras = intent.getExtras();
        startTime = extras.getLong("com.obvovik.Timestamp");
		endTime = startTime + extras.getLong("com.obvovik.Timewindow");
		
		prefs = getSharedPreferences("com.obvovik_preferences",
                MODE_MULTI_PROCESS);
        boolean isDarkTheme = prefs.getBoolean("Obvovik:Theme", false);
        setTheme(isDarkTheme ? R.style.DarkDialogTheme : R.style.LightDialogTheme);
        
        setContentView(R.layout.minigallery);
        
		dbHelper = AirsDatabaseHelper.getInstance(getApplicationContext());
	    database = dbHelper.getWritableDatabase();	   	    
	    
	    // Must exist before loadImages, which adds the entries straight to it.
	    adapter = new ImageAdapter(this);
	    if (!loadImages()) {
	    	// finish() only asks the activity to close; the rest of onCreate still runs and binds
	    	// the gallery.
	    	finish();
	    }
	    
        gallery = (Gallery) findViewById(R.id.mini_gallery);
        gallery.setAdapter(adapter);          
        gallery.setOnItemClickListener(this);
        gallery.invalidate();
    }
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// The cursor is closed before the database and the helper.
		if (cursor != null) {
			cursor.close();
		}
		database.close();
	    dbHelper.close();
	}

	/**
	 * Positions index the files list directly, and getItemId returns the position as the id.
	 */
	public class ImageAdapter extends BaseAdapter {
		
		private int backgroundRes;
	    private Context context;
	    private List<File> files;

	    public ImageAdapter(Context context) {
	        this.context = context;
	        files = new ArrayList<File>();
	        // The background comes from the first attribute of the AroundGallery styleable, or 0
	        // if it is not set.
	        TypedArray a = obtainStyledAttributes(R.styleable.AroundGallery);
	        backgroundRes = a.getResourceId(
	            0, 0);
	        a.recycle();
	    }
	    
	    public void addImage(File path) {
	        files.add(path);
	    }

	    public int getCount() {
	        return files.size();
	    }

	    public Object getItem(int pos) {
	        return files.get(pos);
	    }

	    public long getItemId(int pos) {
	        return pos;
	    }

	    public View getView(final int pos, View convertView, ViewGroup parent) {
	        // A new ImageView is built on each call, and convertView is not reused.
	        ImageView imageView = new ImageView(context);
	        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			// Null placeholders and files deleted since loading show the question mark; other
			// files are decoded through CameraFigureLoader.decodeScaledBitmap with 240 and 180.
			if (files.get(pos) != null && files.get(pos).exists()) {
				imageView.setImageBitmap(CameraFigureLoader.decodeScaledBitmap(files.get(pos).toString(), 240, 180));
			} else {
				imageView.setImageResource(R.drawable.questionmark);
			}	        
	        imageView.setBackgroundResource(backgroundRes);
	        return imageView;
	    }
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// Taps on placeholders do nothing, and any exception while resolving the Uri or starting
		// the viewer is logged.
		if (adapter.getItem(position) != null) {
			final Intent intent = new Intent(Intent.ACTION_VIEW);		
			try {
				intent.setData(getMediaUri(GalleryActivity.this, (File) adapter.getItem(position)));
				startActivity(intent);
			} catch (Exception e) {
				Log.e("OBVOVIK", "Something went wrong in Gallery: " + e.toString());
			}
		}
	}
}
