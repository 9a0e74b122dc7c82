package com.obvovik.visualizations;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.bradatia.database.AirsDatabaseHelper;
import com.obvovik.R;
import com.obvovik.helpers.AboutDialog;
import com.obvovik.helpers.ScreenshotHelper;
import com.obvovik.helpers.ToastHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Tag cloud visualization for AirsValue-based database
 *
 */
public class TagCloudActivity extends Activity implements View.OnClickListener, View.OnTouchListener {

	// DATA
	// Database access
	private AirsDatabaseHelper dbHelper;
	private SQLiteDatabase database;
	private Cursor cursor=null;

	// Settings
	private Bundle extras;
	private String symbol;
	private List<String> excludedTags = new ArrayList<String>();
	private long timestamp;
	private long windowEnd;
	private int tagCount;
	private List<TagEntry> tags = new ArrayList<TagEntry>();
	private TagEntry currentTag;
	
	// UI
	float zoomLevel = 1.0f;
	private ArrayAdapter<String> tagAdapter;
	private ProgressBar progressBar;
	private ListView tagList;
	private Button doneButton;
	private AsyncTask<String, Long, Long> loadTask; // Get reference to cancel later if needed
	private String exclusionsText; // Serialized list of excluded tags
	private Button zoomInButton;
	private Button zoomOutButton;
	private SharedPreferences prefs; // User preferences
	private SharedPreferences.Editor prefsEditor; // Editor for saving preferences
	private Animation scaleInAnimation; // Visualization animation
	private Animation fadeInAnimation; // For selector UI
	int repeatDelay = 500;
	TagCloudView cloudView;
 	int actionBarHeight;
 	View touchedView;
 	Handler handler = new Handler();
 	Runnable repeatRunnable = new TagCloudClickRunner(this);

 	// Helper handler for delayed UI tasks, run on the UI thread
	public final Handler uiHandler = new TagCloudHandler(this);

	// ---------------------------------------------------------------------------------------------------------------
	// SUBCLASSES
	// ---------------------------------------------------------------------------------------------------------------
	
	/**
	 * Background task for loading all tags
	 */
	private class LoadTagsTask extends AsyncTask<String, Long, Long> {

		@Override
		protected Long doInBackground(String... params) {

			// Load tags if cursor not defined
			if (cursor==null) {
				// BETWEEN includes both ends, so rows stamped exactly at the window start or end
				// are counted. The table view leaves those rows out.
				String query = new String("SELECT Value from 'airs_values' WHERE Timestamp BETWEEN "+
						String.valueOf(timestamp)+" AND "+
						String.valueOf(windowEnd)+" AND Symbol=?");
				cursor = database.rawQuery(query, new String[] {String.valueOf(symbol)}); // Gives the selected window, ie. from window start until window end
			}

			if (cursor==null) {
				// Note: This will prematurely close/return the activity
				return (long) -1;
			} else {
				// Get the index of the value column
				int dataColumnIndex = cursor.getColumnIndex("Value");
				String[] tagLine;
				String tag = null;
				
				// Check for validity
				if (dataColumnIndex==-1) {
					// Note: This will prematurely close/return the activity
					return (long) -1;
				} else {
					// Retrieve data
					tagCount = cursor.getCount(); // Get row count
					if (tagCount!=0) {
						cursor.moveToFirst();
						for(int i=0;i<tagCount;i++) {
							// Get the lines
							tagLine = cursor.getString(dataColumnIndex).split("\n");
							
							// Each stored value may hold several tags, one per line. Blank lines
							// are skipped. A value of several lines may repeat a tag, so it is
							// matched too, even as the first one.
							if (tags.size() > 0 || tagLine.length > 1) {
								// Use previously retrieved tags, if any
								for (int j=0;j<tagLine.length;j++) {
									if (tagLine[j].trim().compareTo("")!=0) { // Is not just whitespace
										// For BT only the part after "::" is kept, and only when
										// there are exactly two parts. For example, "x::Phone"
										// gives "Phone", while "x::y::z" gives no tag.
										if (symbol.compareTo("BT")==0) {
											// Extract only the second part of the value
											String[] parts = tagLine[j].split("::");
											if (parts.length==2) tag = new String(parts[1]);
											else tag = null;
										} else if (symbol.compareTo("MP")==0) {
											// Extract only the first part of the value
											String[] parts = tagLine[j].split(":");
											if (parts.length==3) tag = new String(parts[0]);
											else tag = null;
										} else if (symbol.compareTo("MO")==0) {
											// Extract only the first part of the value
											String[] parts = tagLine[j].split("::");
											tag = new String(parts[0]);
										} else
											// All other tags are used as-is
											tag = tagLine[j];
										
										if (tag != null) {
											boolean matchFound = false;
											// Matching is exact and case-sensitive. On a match the
											// count of the existing entry grows instead of a new
											// entry being added.
											for (int k = 0; k < tags.size(); k++) { 
												// Pick an item from array by looping through
												currentTag = tags.get(k);
						
												// Check if the tag already exists
												if (currentTag.text.compareTo(tag)==0) {
													// Increase counter
													currentTag.count++;
													tags.set(k, currentTag);
													matchFound = true;
												}
											}
						
											// Skip tags consisting of a single space
											if (matchFound==false && tag.compareTo(" ")!=0) {
												// Add new element
												tags.add(new TagEntry(tag,1));
											}										}
									}
								}
								
							} else {
								// This branch runs while the list is still empty, for a value of one
								// line, so that line is appended as a new entry with count 1.
								for (int j=0;j<tagLine.length;j++) {
									if (tagLine[j].trim().compareTo("")!=0) { // Is not just whitespace
										if (symbol.compareTo("BT")==0) {
											// Extract only the second part of the value
											String[] parts = tagLine[j].split("::");
											if (parts.length==2) tag = new String(parts[1]);
											else tag = null;
										} else if (symbol.compareTo("MP")==0) {
											// Extract only the first part of the value
											String[] parts = tagLine[j].split(":");
											if (parts.length==3) tag = new String(parts[0]);
											else tag = null;
										} else if (symbol.compareTo("MO")==0) {
											// Extract only the first part of the value
											String[] parts = tagLine[j].split("::");
											tag = new String(parts[0]);
										} else {
											// All other tags are used as-is
											tag = tagLine[j];
										}
										
										// A tag made of a single space is never listed.
										if (tag != null && tag.compareTo(" ")!=0)
											tags.add(new TagEntry(tag,1));
									}
								}
							}
							
							cursor.moveToNext();
						}
						
					} else return (long) -1; // Note: This will close/return the activity
				}
			}
			
			return (long) 0;
		}
 
		@Override
		protected void onPostExecute(Long result) {
			if (result==0) {
				// For BT with no usable tags, a placeholder word is shown so the cloud is not
				// blank.
				if (tags.size()==0 && symbol.compareTo("BT")==0) {
					cloudView.addTag(getString(R.string.Tagcloud_nodevices),1); // Special wordings for bluetooth
				}
				for (int i = 0; i < tags.size(); i++) {
					TagEntry entry = tags.get(i);
					cloudView.addTag(entry.text,entry.count);
					// Cloud entries and adapter rows are added in the same order as the tags list.
					// Index i therefore names the same tag in all three, and the hiding, selection
					// and exclusion loops depend on that.
					tagAdapter.add(entry.text+" ("+String.valueOf(entry.count)+")");
				}
				// Hide excluded tags
				for (int i=0;i<tagAdapter.getCount();i++) {
					String tag = tags.get(i).text;
					for (int j=0;j<excludedTags.size();j++) {
						// Tags restored from preferences are hidden by position in the cloud. An
						// excluded tag that is absent from this window has no effect.
						if (excludedTags.get(j).compareTo(tag)==0)
							cloudView.setHidden(i,true);
					}
				}
				tagAdapter.notifyDataSetChanged();
				cloudView.setProgressBar(progressBar);
				// Layout comes after the hidden flags are set, because hidden tags change the
				// layout.
				cloudView.layoutTags(actionBarHeight,zoomLevel);
				cloudView.postInvalidate();
				cloudView.startAnimation(scaleInAnimation);
				zoomInButton.setVisibility(View.VISIBLE);
				zoomOutButton.setVisibility(View.VISIBLE);
			} else {
				finish();
			}
		}
 
		
		@Override
		protected void onPreExecute() {
			// Display indeterminate bar on the top to indicate background processing
			progressBar.setVisibility(View.VISIBLE); 
		}
	}
	 
	/**
	 * Container for tag data and related information
	 */
	private class TagEntry {
		String text; // Tag text
		int count=0; // Number of occurrences in selection
		
		TagEntry(String t,int c) {
			text=t;
			count=c;
		}
	}
	
	// ---------------------------------------------------------------------------------------------------------------
	// IMPLEMENTED METHODS / EVENT HANDLERS
	// ---------------------------------------------------------------------------------------------------------------
	 
	/**
	 * Handle backward-button to abandon the Activity properly
	 */
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_UP) {
			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_BACK:
	        	// With the tag list open, Back acts as Done, so unchecked rows become exclusions.
	        	// The event is consumed in both cases.
	        	if (tagList.getVisibility() == View.INVISIBLE) {
	        		finish(); // Just end
	        	} else {
	        		doneButton.performClick(); // Close the tag selection list
	        	}
	        	return true;
			}
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	public void onClick(View v) {
		
		// Cancel the pending delayed UI message
		uiHandler.removeMessages(9999);
		
		switch (v.getId()) {
		case R.id.tagcloud_zoomin:
			// Each step scales by 1.1 and is clamped to 0.5–16. For example, ten zoom-ins from 1.0
			// give about 2.59. Zoom-out scales by 0.9, so in followed by out gives 0.99, not 1.0.
			zoomLevel*=1.1f;
			zoomLevel = Math.max(0.5f, Math.min(zoomLevel, 16.0f));
			cloudView.layoutTags(actionBarHeight,zoomLevel);
			cloudView.postInvalidate();
			break;
		case R.id.tagcloud_zoomout:
			zoomLevel*=0.90f;
			zoomLevel = Math.max(0.5f, Math.min(zoomLevel, 16.0f));
			cloudView.layoutTags(actionBarHeight,zoomLevel);
			cloudView.postInvalidate();
			break;
		case R.id.tagcloud_done: {
			for (int i=0;i<tagAdapter.getCount();i++) {
				String tag = tags.get(i).text;
				// An unchecked row adds its tag to the exclusion list once and hides it. A checked
				// row drops the tag from the list and shows it again.
				if (tagList.isItemChecked(i)==false) {
					// Exclusion of tags
					boolean found = false;
					for (int j=0;j<excludedTags.size();j++) {
						if (excludedTags.get(j).compareTo(tag)==0) {
							found=true;
							break;
						}
					}
					if (found==false) excludedTags.add(tag); // Add new tags *only* to the exclusion list
					cloudView.setHidden(i,true);
				} else {
					// Re-inclusion of previously deleted tags
					boolean found = false;
					int indexToRemove=0;
					for (int j=0;j<excludedTags.size();j++) {
						if (excludedTags.get(j).compareTo(tag)==0) {
							found=true;
							indexToRemove=j;
							break;
						}
					}
					if (found==true) excludedTags.remove(indexToRemove); // Remove deleted tags from the exclusion list
					cloudView.setHidden(i,false);
				}
			}
	
			// Relayout must follow the hidden flags set in the loop above.
			cloudView.layoutTags(actionBarHeight,zoomLevel); // Note: Must be after the above since affects layout
			cloudView.postInvalidate();
			tagList.setVisibility(View.INVISIBLE);
			doneButton.setVisibility(View.INVISIBLE);
			cloudView.setVisibility(View.VISIBLE);
			zoomInButton.setVisibility(View.VISIBLE);
			zoomOutButton.setVisibility(View.VISIBLE);
			
			// The menu depends on whether the list is visible, so it is rebuilt after each switch.
			invalidateOptionsMenu(); // Setup correct options
			break;
		}
		default:
			return;
		}
	}
	
    // Configuration changed (screen rotation etc.)
	public void onConfigurationChanged(Configuration conf) {
		super.onConfigurationChanged(conf);
		cloudView.invalidate();
		// Message 4 is posted to uiHandler 200 ms after the configuration change.
		Message message = uiHandler.obtainMessage(4);
		uiHandler.sendMessageDelayed(message, 200);
	}

	// Called when the activity is first created
	@SuppressLint("NewApi")
	public void onCreate(Bundle savedInstanceState) {
		Intent intent = getIntent();
		super.onCreate(savedInstanceState);  
		
		// Obtain the user-specified settings
		extras = intent.getExtras();
		symbol = extras.getString("com.obvovik.Symbol");
		timestamp = extras.getLong("com.obvovik.Timestamp");
		windowEnd =timestamp + extras.getLong("com.obvovik.Timewindow");

		// Database to search
		dbHelper = AirsDatabaseHelper.getInstance(getApplicationContext());
		database = dbHelper.getWritableDatabase();
		
		// Get preferences
		prefs = getSharedPreferences("com.obvovik_preferences", Context.MODE_MULTI_PROCESS);
		prefsEditor = prefs.edit();

		// Get repeat delay for held zoom buttons
    	repeatDelay = Integer.parseInt(prefs.getString("Obvovik::Timeline_repeat","500"));
		
		// Restore exclusions
		exclusionsText = prefs.getString("Obvovik:TagExclusions", "");
		// Exclusions are stored as tags each followed by "\n". Split drops the trailing empty
		// piece, so "a\nb\n" restores as "a" and "b".
		String[] parts = exclusionsText.split("\n");
		for (int i=0;i<parts.length;i++)
			excludedTags.add(parts[i]);

		// Set theme based on preference
		boolean isDark = prefs.getBoolean("Obvovik:Theme",false);
		if (isDark) {
			setTheme(R.style.DarkTheme);
		} else {
			setTheme(R.style.LightTheme);
		}
		
		// Special case for lollipop status-bar color
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window w = getWindow();
			w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			if (prefs.getBoolean("Obvovik:Theme",false))
				w.setStatusBarColor(getResources().getColor(R.color.status_bar_color_dark));
			else
				w.setStatusBarColor(getResources().getColor(R.color.status_bar_color));
		}
		
		setContentView(R.layout.tagcloudview);

		cloudView = (TagCloudView) findViewById(R.id.tagcloud_surfaceMeasure);
		if (prefs.getBoolean("Obvovik:Theme",false))
			cloudView.setBackgroundColor(Color.BLACK);
		else
			cloudView.setBackgroundColor(Color.WHITE);
		cloudView.set_minTextSize(prefs.getInt("Obvovik:tagcloud_fontsize",14));
		cloudView.invalidate();
		
		// Zoom buttons
		zoomInButton = (Button) findViewById(R.id.tagcloud_zoomin);
		zoomInButton.setOnClickListener(this);
		zoomInButton.setOnTouchListener(this);
		zoomInButton.setVisibility(View.VISIBLE);
		zoomOutButton = (Button) findViewById(R.id.tagcloud_zoomout);
		zoomOutButton.setOnClickListener(this);
		zoomOutButton.setOnTouchListener(this);
		zoomOutButton.setVisibility(View.VISIBLE);
				
		scaleInAnimation = AnimationUtils.loadAnimation(this, R.anim.scalein);
		fadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.fadein);
		
		progressBar = (ProgressBar) findViewById(R.id.tagcloud_progress);
		
		tagList=(ListView) findViewById(R.id.tagcloud_list);
		tagList.setVisibility(View.INVISIBLE);
		tagList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		if (prefs.getBoolean("Obvovik:Theme",false))
			tagList.setBackgroundColor(Color.DKGRAY);
		else
			tagList.setBackgroundColor(Color.LTGRAY);
		// Multiple choice mode lets each tag be checked on or off independently.
		tagAdapter = new ArrayAdapter<String>(getApplicationContext(), android.R.layout.simple_list_item_multiple_choice);
		tagList.setAdapter(tagAdapter);
		
		doneButton=(Button) findViewById(R.id.tagcloud_done);
		doneButton.setOnClickListener(this);
		tagList.setVisibility(View.INVISIBLE);
		doneButton.setVisibility(View.INVISIBLE);
		
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);

		// Set title and subtitle separately
		String title = extras.getString("com.obvovik.Title");
		// The first word becomes the title and the second the subtitle. Further words are dropped,
		// so "Tags Music Player" shows "Tags" and "Music".
		String[] titles = title.split(" ");
		actionBar.setTitle(titles[0]);
		if (titles.length>1)actionBar.setSubtitle(titles[1]);

		// Set gradient background
		GradientDrawable ActionBarGradient = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,new int[] {getResources().getInteger(R.integer.gradient_start),getResources().getInteger(R.integer.gradient_end)});
		actionBar.setBackgroundDrawable(ActionBarGradient);
		actionBarHeight = actionBar.getHeight();

		// Launch data loading task in the background
		loadTask = new LoadTagsTask();
		loadTask.execute(symbol);
			
		// Schedule the delayed UI message
		uiHandler.sendMessageDelayed(uiHandler.obtainMessage(9999), ToastHelper.displayDuration);

	}
	
	public void onDestroy() {
		StringBuffer exclusions = new StringBuffer("");
		super.onDestroy();

		// The load is cancelled so a late result cannot touch a finished activity.
		if (loadTask != null) loadTask.cancel(true); // Should not complete in the case of early exit
		if (cursor!=null) cursor.close();
		database.close();
		dbHelper.close();
		
		// Serialize tag exclusion-list for storing in shared preferences
		for (int i=0;i<excludedTags.size();i++) {
			exclusions.append(excludedTags.get(i)+"\n");
		}
		prefsEditor.putString("Obvovik:TagExclusions",exclusions.toString());
		// commit writes synchronously, so the list is saved before the activity goes.
		prefsEditor.commit();

		// Cancel global handler events
		uiHandler.removeMessages(9999);
	}
	
	// Gets called when a chosen option in the menu
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// Cancel the pending delayed UI message
		uiHandler.removeMessages(9999);

		switch (item.getItemId()) {
		case R.id.tagcloud_about:
			AboutDialog.show(this,R.string.Tagcloud,R.string.TagCloudAbout);
			break;
		case R.id.tagcloud_share:
			ScreenshotHelper.shareView(this,findViewById(R.id.tagcloud_parent));
			break;
		// In cloud mode this shows every tag. In list mode it checks every row and clears the
		// matching exclusions, but the cloud changes only when Done is pressed.
		case R.id.tagcloud_all: // Reset tag cloud and/or selection
			// Check status of current list
			if (tagList.getVisibility()==View.INVISIBLE) {
				cloudView.showAll();
				cloudView.layoutTags(actionBarHeight,zoomLevel); // Note: Must be after the above since affects layout
				cloudView.postInvalidate();
			} else {
				for (int i=0;i<tagAdapter.getCount();i++) {
					tagList.setItemChecked(i, true); // Mark all as active (also before next operations)
					String tag = tags.get(i).text;
					// Re-inclusion of previously deleted tags
					boolean found = false;
					int indexToRemove=0;
					for (int j=0;j<excludedTags.size();j++) {
						if (excludedTags.get(j).compareTo(tag)==0) {
							found=true;
							indexToRemove=j;
							break;
						}
					}
					if (found==true) excludedTags.remove(indexToRemove); // Remove deleted tags from the exclusion list
				}
			}
			
			invalidateOptionsMenu(); // Setup correct options
			break;
		case R.id.tagcloud_filter: {
			// Check all tags except the excluded ones
			for (int i=0;i<tagAdapter.getCount();i++) {
				tagList.setItemChecked(i, true);
				String tag = tags.get(i).text;
				for (int j=0;j<excludedTags.size();j++) {
					if (excludedTags.get(j).compareTo(tag)==0) {
						tagList.setItemChecked(i, false);
					}
				}
			}
			tagList.setVisibility(View.VISIBLE);
			tagList.startAnimation(fadeInAnimation);
			doneButton.setVisibility(View.VISIBLE);
			doneButton.startAnimation(fadeInAnimation);
			cloudView.setVisibility(View.INVISIBLE);
			zoomInButton.setVisibility(View.INVISIBLE);
			zoomOutButton.setVisibility(View.INVISIBLE);
			
			invalidateOptionsMenu(); // Setup correct options
			
			break;
		}
		case android.R.id.home:
			finish();  // Close
	    }
		
		return true;
	}
	
	// Gets called when the activity is paused
	public synchronized void onPause() {
		super.onPause();
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		
		menu.clear(); // Release current
		MenuInflater inf =  getMenuInflater(); 
		// The menu is chosen by the list's visibility: one set for the cloud, another for the tag
		// list.
		if (tagList.getVisibility()==View.INVISIBLE)
			inf.inflate(R.menu.options_tagcloud, menu);
		else
			inf.inflate(R.menu.options_tagcloud2, menu);
		return true;
	}

	// Gets called when opening this activity
	public void onResume() {
		super.onResume();
	}

	// Gets called when the activity is no longer visible
	public void onStop() {
		super.onStop();
	}
	
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
			    // Record the view pressed and action
			    touchedView = view;
			    // Start repeat callbacks by launching runnable
			    handler.postDelayed(repeatRunnable, repeatDelay);
				// Initial tap
			    onClick(view);
			    break;
	
	        case MotionEvent.ACTION_UP:
			    // Cancel repeat callbacks when released
	           handler.removeCallbacks(repeatRunnable);
	           touchedView = null;
	           break;
		}
	
		// The touch is handled here alone: left to the button too, its click on release would
		// zoom a second step.
		return true;
	}
}
