/*
 * Lists the rows of the airs_location_labels table and lets the user add, edit, confirm and delete
 * them. LoadLabelsTask reads every row, newest ID first, into parallel lists indexed by row
 * position. LocationLabelAdapter builds one LabelViewHolder per position, and its widgets send
 * clicks to onClick and type changes to onItemSelected. Edits change the lists and mark the row's
 * confirm button with unsavedColor; nothing reaches the database until confirm runs one UPDATE per
 * column, keyed by the row's ID. Image picks, camera captures and coordinate results return
 * through onActivityResult, which applies them to currentHolder, the row whose button was tapped
 * last.
 */
package com.obvovik.add;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.InputType;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.bradatia.database.AirsDatabaseHelper;
import com.obvovik.R;
import com.obvovik.helpers.AboutDialog;
import com.obvovik.helpers.ToastHelper;
import com.obvovik.visualizations.CameraFigureLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

/**
 * Acts as the click listener for the add button and for every row button, and as the selection
 * listener for every row's type spinner. Each widget's tag is its LabelViewHolder, which is how
 * one handler finds the row.
 */
@SuppressLint("NewApi")
public class AddLocationLabelActivity extends Activity implements View.OnClickListener, AdapterView.OnItemSelectedListener {
	private Button addButton;	
	private List<String> imagePaths;
	private SharedPreferences prefs;
	/**
	 * Parallel lists: index i of each describes the row at adapter position i. LoadLabelsTask
	 * swaps in new lists for all of them together on each reload.
	 */
	List<Long> labelIds;
	List<Long> types;
	List<String> labels;
	private List<String> sensorInfos;
	List<Double> latitudes;
	List<Double> longitudes;
	List<Integer> radiuses;
	private ListView listView;
	/**
	 * Row whose edit, capture or image button was tapped last; onActivityResult writes its results
	 * to this row. It is null in a freshly created instance until a row button is tapped.
	 */
	LabelViewHolder currentHolder;
	// Row and image of a pick or capture whose result came back to a recreated screen before its
	// rows were loaded; LoadLabelsTask puts the image into that row.
	private int restoredPosition = -1;
	private String restoredImage;
	EditText labelInput;
	AddLocationLabelActivity activity;
	/**
	 * Position of the row whose delete button opened the confirmation dialog, kept while that
	 * dialog is open.
	 */
	int selectedPosition;
	private ConnectivityManager connectivityManager;
    /**
     * Row being edited. It is set by the edit button, by GeocodeTask before its choice dialog and
     * by a coordinate result (code 101).
     */
    int editPosition;
    private LocationLabelAdapter adapter;
    private int textColor;   
    /**
     * File the camera is told to write to. Its path is saved in onSaveInstanceState, so a capture
     * result can still find it after recreation.
     */
    private File captureFile;
    private Geocoder geocoder;
    SQLiteDatabase database;
    private AirsDatabaseHelper dbHelper;    
    /**
     * Last GPS fix, read when the edit dialog opens for a type 0 or 1 row. The last-location
     * button is offered only when it is non-null.
     */
    Location lastLocation;
    /**
     * Receives message 1, carrying a row position, each time the adapter builds a row.
     */
    public final Handler handler = new LabelMessageHandler(this);    
    private List<String> bluetoothNames;  
    private List<String> wifiNames;  
    /**
     * Makes the Bluetooth and Wi-Fi name scan run on the first load only, since every scan appends
     * to the same name lists.
     */
    private boolean listLoaded = false;
    /**
     * Background given to a row's confirm button while that row has changes not yet written;
     * confirm puts back the button's original background.
     */
    int unsavedColor;
    
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);	  	    
	}

    /**
     * Orders names by String.compareTo, which is case-sensitive: "Zeta" sorts before "alpha"
     * because uppercase letters have lower char values.
     */
    public class StringComparator implements Comparator {

    	public int compare(Object o1, Object o2) {
    		String lhs = (String) o1;
    		String rhs = (String) o2;
    		return lhs.compareTo(rhs);
    	}
    }	
	
    /**
     * Appends the names of paired Bluetooth devices to bluetoothNames and the names of saved Wi-Fi
     * networks to wifiNames; the type spinner offers these in cases 3 and 2. Everything runs in
     * one try, so any exception ends the scan with only the names added so far, and a Bluetooth
     * failure also leaves the Wi-Fi list empty. Only the Wi-Fi names are sorted; Bluetooth names
     * keep the order the adapter returns them in.
     */
    private void loadBluetoothAndWifiNames() {
    	try {    
       	 BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();    	 
    	 if (bluetoothAdapter != null) {    	   	    	    	
			 Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
			 if (pairedDevices.size() > 0) {
			     for (BluetoothDevice device : pairedDevices) {
			         String deviceBTName = device.getName();
			         // Devices whose name is not known give null and are left out.
			         if (deviceBTName != null)
			        	 bluetoothNames.add(deviceBTName);
			     	}					    
			 	}
    	  } else {
    		  // No Bluetooth adapter only shows a toast, and the Wi-Fi scan still runs.
    		  ToastHelper.showToast(getApplicationContext(), getString(R.string.LocationLabelBTDisabled));
      	  }
    	
    	  WifiManager wifiManager = (WifiManager) this.activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    	  if (wifiManager != null) {
    		  List<WifiConfiguration> list = wifiManager.getConfiguredNetworks();
    		  for (int wctr = 0; wctr < list.size(); wctr++) {
    			  WifiConfiguration config = list.get(wctr);
    			  // Saved SSIDs usually come wrapped in double quotes; removing every double quote
    			  // leaves the bare network name.
    			  String ssid = config.SSID.replace("\"", "");
    			  wifiNames.add(ssid);
    		  }
    		  
    		  Collections.sort(this.wifiNames, new StringComparator());    		  
    	  }
        } catch (Exception e) {
        	//ignore
        }    	
    }
    
	/**
	 * Widgets and state of one list row. The adapter makes one holder per position and never
	 * reuses it for another position. position indexes the parallel lists, path is the row's image
	 * file, dirty picks the delete dialog's title, and background is the confirm button's original
	 * drawable, which confirm puts back.
	 */
	class LabelViewHolder {
		ImageButton deleteButton;
		ImageButton confirmButton;
		Button editButton;		
		TextView labelText;
		Spinner typeSpinner;
		Spinner locationSpinner;
		ImageView image;
		ImageView captureButton;
		View root;
		int position;
		String path;
		boolean dirty;		
		Drawable background;
	}	
	    
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
	    // Back finishes the screen on key release, and the event still goes on to the default
	    // handling.
	    if (event.getAction() == KeyEvent.ACTION_UP) {
			switch (event.getKeyCode()) {
				case KeyEvent.KEYCODE_BACK:
					finish();	     
			}
		}
		
	    return super.dispatchKeyEvent(event);
	}	
	
	/**
	 * Handles the three request codes: 100 is a gallery pick, 101 brings coordinates for a row,
	 * and 102 is a camera capture into captureFile. Each result updates the in-memory row and
	 * marks it unsaved; the database changes only at confirm.
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case 100:
					if (resultCode == RESULT_OK) {	
						Uri uri = data.getData();						
					    // The gallery returns a content URI. The MediaStore DATA column holds the
					    // file path that is decoded and stored.
					    String[] projection = { MediaStore.Images.Media.DATA };
					    Cursor cursor = getContentResolver().query(uri, projection, null, null, null);
					    String picturePath = null;
					    // A provider with no row for the URI gives no path, as a null column does.
					    if (cursor != null && cursor.moveToFirst()) {
						    int columnIndex = cursor.getColumnIndex(projection[0]);
						    picturePath = cursor.getString(columnIndex);
					    }
					    if (cursor != null)
						    cursor.close();
					    if (picturePath != null) {
					    	if (this.currentHolder == null) {
					    		this.restoredImage = picturePath;
					    		return;
					    	}
					    	// The image is decoded at the image view's size. The path goes into
					    	// both imagePaths and the holder, and confirm writes the holder's
					    	// path. A failed decode changes nothing and leaves the row unmarked.
					    	Bitmap bitmap = CameraFigureLoader.decodeScaledBitmap(picturePath, this.currentHolder.image.getWidth(), this.currentHolder.image.getHeight());
					      	if (bitmap != null) {
					      		this.currentHolder.image.setImageBitmap(bitmap);	
					      		this.imagePaths.set(currentHolder.position, picturePath);
					      		this.currentHolder.path = new String(picturePath);		          
					      	} else {
					      		return;
					      	}					      					    	
					    } else {
					    	// When the provider gives no path, a toast is shown and the row stays
					    	// as it was.
					    	ToastHelper.showToast(getApplicationContext(), getString(R.string.LocationLabelsError));
					    	return;
					    }					    
					    
					    this.currentHolder.confirmButton.setBackgroundColor(unsavedColor);
					}			
				break;
			case 101:
					if (resultCode == RESULT_OK) {						
						// The row comes back in the result, defaulting to 0. The coordinates go
						// into the lists only, so they reach the database at the next confirm.
						this.editPosition = data.getIntExtra("selected_item", 0);
						double latitude = data.getDoubleExtra("latitude", 0);
						double longitude = data.getDoubleExtra("longitude", 0);		
						this.latitudes.set(editPosition, latitude);
						this.longitudes.set(editPosition, longitude);
						
						// Sets the same radius as onItemSelected does: type 0 gets 500, and every
						// other type gets 20000, by the row's chosen type.
						if(this.currentHolder.typeSpinner.getSelectedItemPosition()==0)
							radiuses.set(editPosition, 500);
						else
							radiuses.set(editPosition, 20000);						
						
						// The label is kept as typed; confirm doubles its single quotes for the SQL
						// literal.
						this.labels.set(this.editPosition, labelInput.getText().toString());
						// labelInput is the field of the last edit dialog opened, so its text
						// becomes this row's label both in the list and on screen.
						this.currentHolder.labelText.setText(labelInput.getText().toString());
						this.currentHolder.confirmButton.setBackgroundColor(unsavedColor);						
					}
				break;
			case 102:
					if (resultCode == RESULT_OK) {
						if (this.currentHolder == null) {
							this.restoredImage = captureFile.getAbsolutePath();
							return;
						}
				    	// captureFile, set when the capture started or restored from the saved
				    	// state, holds the photo. After a good decode the row shows the photo,
				    	// keeps its path and is marked unsaved.
				    	Bitmap bitmap = CameraFigureLoader.decodeScaledBitmap(captureFile.getAbsolutePath(), this.currentHolder.image.getWidth(), this.currentHolder.image.getHeight());
				      	if (bitmap != null) {
				      		this.currentHolder.image.setImageBitmap(bitmap);	
				      		this.imagePaths.set(currentHolder.position, captureFile.getAbsolutePath());
				      		this.currentHolder.path = new String(captureFile.getAbsolutePath());
				      		
				      		this.currentHolder.confirmButton.setBackgroundColor(unsavedColor);
				      	} else {
				      		return;
				      	}
					}			
				break;
		}
	}	
	
	/**
	 * Looks up a typed place name in the background and offers the matches in a dialog. Its
	 * arguments are the row position as a decimal string and the text to look up. doInBackground
	 * returns 0 on success, -2 when the Geocoder throws and -1 when onPreExecute cancelled the
	 * lookup; onPostExecute acts on these codes.
	 */
	class GeocodeTask extends AsyncTask<String, Void, Long>  {
		final AddLocationLabelActivity activity = AddLocationLabelActivity.this;
		/**
		 * Set by onPreExecute when there is no connected network or no Geocoder, and
		 * doInBackground then skips the lookup.
		 */
		boolean cancelled = false;
		List<Address> addresses = new ArrayList<Address>();
		LabelViewHolder holder;
		
		@Override
		protected Long doInBackground(String... strs) {
			// The position is parsed from the first argument, so "3" gives the holder of row 3. It
			// is read before the cancel check.
			this.holder = adapter.getItem(Integer.parseInt(strs[0]));
			if(!this.cancelled) {								
				String location = strs[1];
				try {
	                // Asks for at most 20 matches. An empty list still counts as success and is
	                // handled in onPostExecute.
	                addresses = geocoder.getFromLocationName(location, 20);														
					return (long) 0;
				} catch (Exception e) {
					return (long) -2;
				}
			} else {
				return (long) -1;
			}
		}
		
		@Override
		protected void onPostExecute(Long resultCode) {
	        String[] values = new String[addresses.size()];

	        // Result codes are compared as boxed Long values. -2 clears the row's text and shows
	        // an error toast; -1 returns quietly because onPreExecute already showed the reason.
	        if (((Long)(long)-2).equals(resultCode)) {
	        	this.holder.labelText.setText("");	        	
	        	ToastHelper.showToast(getApplicationContext(), getString(R.string.LocationLabelsException));
	        	return;
	        }
	        
	        if (((Long)(long)-1).equals(resultCode)) {
	        	return;
	        }
	        
	        // Success with no matches clears the text and says that nothing was found.
	        if (addresses.size() == 0) {	   
	        	this.holder.labelText.setText("");
	        	ToastHelper.showToast(getApplicationContext(), getString(R.string.LocationLabelsNothingFound));
	        	return;
	        }	        
	        
			// editPosition is pointed at this row before the choice dialog opens.
			editPosition = this.holder.position;
			
	        // Each match becomes one line: its address lines joined by ", ", then the country.
	        // Lines "1 Main St" and "Springfield" with country "USA" give "1 Main St, Springfield,
	        // USA". Null lines are skipped.
	        for (int i = 0; i < addresses.size(); i++) {
	        	Address address = addresses.get(i);
	        	
	        	values[i] = "";	        	
        		for (int j = 0; j <= address.getMaxAddressLineIndex(); j++) {
        			if (address.getAddressLine(j) != null) {
        				values[i] += address.getAddressLine(j);
        				if (j < address.getMaxAddressLineIndex())
        					values[i] += ", ";	        			
	    			}
        		}
        		
        		if (address.getCountryName() != null)
        			values[i] += ", " + address.getCountryName();
	        }

			// This local adapter hides the activity's field of the same name; its items are the
			// strings built above. Both dialog listeners are given this task.
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(AddLocationLabelActivity.this.activity, android.R.layout.simple_list_item_1, values);
			AlertDialog.Builder builder = new AlertDialog.Builder(AddLocationLabelActivity.this.activity);
			builder.setIcon(R.drawable.pin)
				   .setTitle(R.string.LocationLabelsDoYouMean)
				   .setNeutralButton(R.string.LocationLabelsShownOnMap, new LookupMapListener(this))
				   .setAdapter(adapter, new LookupResultListener(this));
			AlertDialog dialog = builder.create();
			dialog.show();			
		}
		
		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before the lookup. No connected network, or no Geocoder on the
			// device, cancels the lookup, and each case shows its own toast.
			NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		    if (networkInfo == null || !networkInfo.isConnected()) {
		    	this.cancelled = true;
		    }
		    
		    if (this.cancelled) {
	        	ToastHelper.showToast(getApplicationContext(), getString(R.string.LocationLabelsNetworkNeeded));
		    }
		    
		    if (!Geocoder.isPresent()) {	   
		    	ToastHelper.showToast(getApplicationContext(), getString(R.string.LocationLabelsNoGeocoder));
		    	this.cancelled = true;
		    }
		}
	}	
	
	/**
	 * Decodes one row's stored image off the UI thread and shows it on the UI thread. Its single
	 * argument is the row position as a string.
	 */
	class ImageLoadTask extends AsyncTask<String, Void, Bitmap> {
		LabelViewHolder holder;
		File imageFile;
		String imagePath;
		// Taken on the UI thread when the task is made, so a reload in the meantime does not change
		// the rows and paths the position refers to.
		final LocationLabelAdapter rows = adapter;
		final List<String> paths = imagePaths;
		
		@Override
		protected Bitmap doInBackground(String... strs) {
			this.holder = rows.getItem(Integer.parseInt(strs[0]));
			
			Bitmap bitmap = null;
			
			// A null or empty stored path returns no bitmap, so the row's image stays as it is.
			if (paths.get(this.holder.position) != null) {
				if (paths.get(this.holder.position).compareTo("") != 0) {
					this.holder.path = paths.get(this.holder.position);					
					imageFile = new File(this.holder.path);
					// When the stored file is gone, a file of the same name is looked up through
					// CameraFigureLoader, which may find none.
					if (!imageFile.exists())
						imageFile = CameraFigureLoader.findFigure(imageFile.getName());
					
					if (imageFile != null)
						imagePath = imageFile.getAbsolutePath(); 
					else 
						imagePath = null;
					
					// The image is scaled to the image view's current size.
					bitmap = CameraFigureLoader.decodeScaledBitmap(imagePath, this.holder.image.getWidth(), this.holder.image.getHeight());
	      		}
			}
			
			return bitmap;
		}
		
		@Override
		protected void onPostExecute(Bitmap bitmap) {
          	if (bitmap != null) {
          		this.holder.image.setImageBitmap(bitmap);	          		      		
          	} 
		}			
	}
	
	/**
	 * Fills the parallel lists (IDs, types, coordinates, radii, sensor info, labels, image paths)
	 * in one pass, so index i means the same row in each list. They are new lists, filled in the
	 * background and handed over on the UI thread in onPostExecute, so the old adapter's rows and
	 * image loads read the old lists until then.
	 */
	class LoadLabelsTask extends AsyncTask<Long, Void, Long> {
		private List<String> loadedImagePaths;
		private List<String> loadedLabels;
		private List<String> loadedSensorInfos;
		private List<Long> loadedLabelIds;
		private List<Long> loadedTypes;
		private List<Double> loadedLatitudes;
		private List<Double> loadedLongitudes;
		private List<Integer> loadedRadiuses;
		
		@Override
		protected Long doInBackground(Long... ids) {
			Cursor cursor;
			try {
	    		cursor = database.rawQuery("SELECT ID, Type, SensorInfo, Label, Image, Latitude, Longitude, Radius from airs_location_labels" + " ORDER BY ID DESC", null);			    		    		
	    	} catch (Exception e) {
				// A failing select is taken to mean the table does not exist yet, so it is created
				// with the eight columns that the select names.
				cursor = database.rawQuery("CREATE TABLE airs_location_labels (ID BIGINT, Type INT, SensorInfo TEXT, Label TEXT, Image TEXT, Latitude TEXT, Longitude TEXT, Radius INT);", null);
	   		}		
			
			try {	
	    		if (cursor == null) {
		    		cursor = database.rawQuery("SELECT ID, Type, SensorInfo, Label, Image, Latitude, Longitude, Radius from airs_location_labels" + " ORDER BY ID DESC", null);
	    		}
		    		  	
		    	if (cursor == null)
		    		finish();	    		
		
				if (cursor.getCount() != 0) {							
					int colId = cursor.getColumnIndex("ID");
					int colType = cursor.getColumnIndex("Type");
					int colSensorInfo = cursor.getColumnIndex("SensorInfo");
					int colLabelData = cursor.getColumnIndex("Label");
					int colImageData = cursor.getColumnIndex("Image");
					int colLatitude = cursor.getColumnIndex("Latitude");
					int colLongitude = cursor.getColumnIndex("Longitude");
					int colRadius = cursor.getColumnIndex("Radius");
	
					// All eight columns must be found; otherwise the activity finishes.
					if (!(colId != -1 && colType != -1 && colLabelData != -1 && colSensorInfo != -1 && colImageData != -1 && colLatitude != -1 && colLongitude != -1 && colRadius != -1)) {
						finish();					
					}					
					
					cursor.moveToFirst();
					for (int fctr = 0; fctr < cursor.getCount(); fctr++) {
						loadedLabelIds.add(cursor.getLong(colId));
						
						loadedTypes.add(cursor.getLong(colType));
						
						// Coordinates are stored as TEXT and parsed back. A null cell becomes 0.0,
						// the same value a new row is inserted with.
						if (cursor.getString(colLatitude) != null)
							loadedLatitudes.add(Double.parseDouble(cursor.getString(colLatitude)));
						else
							loadedLatitudes.add(0.0);
						
						if (cursor.getString(colLongitude) != null)
							loadedLongitudes.add(Double.parseDouble(cursor.getString(colLongitude)));
						else
							loadedLongitudes.add(0.0);
						
						loadedRadiuses.add(cursor.getInt(colRadius));
						loadedSensorInfos.add(cursor.getString(colSensorInfo));
						loadedLabels.add(cursor.getString(colLabelData));
						loadedImagePaths.add(cursor.getString(colImageData));
						
						cursor.moveToNext();
					}
					cursor.close();
				}   
			} catch (Exception e) {	
				finish();	 		
			}	
			
			return (long) 0;
		}
		
		@Override
		protected void onPostExecute(Long resultCode) {
	        // The lists are swapped in together on the UI thread, so the parallel lists always
	        // have the same length.
	        imagePaths = loadedImagePaths;
	        labels = loadedLabels;
	        sensorInfos = loadedSensorInfos;
	        labelIds = loadedLabelIds;
	        types = loadedTypes;
	        latitudes = loadedLatitudes;
	        longitudes = loadedLongitudes;
	        radiuses = loadedRadiuses;
	        // An image picked or captured before a recreation is put into the row it was meant
	        // for. It reaches the database only through that row's confirm.
	        if (restoredImage != null)
	        	imagePaths.set(restoredPosition, restoredImage);
	        restoredImage = null;
	        // A new adapter means new holders: every row is rebuilt from the new lists.
	        adapter = new LocationLabelAdapter(activity, labelIds.size());
	        listView.setAdapter(adapter);
			adapter.notifyDataSetChanged();		
		}
		
		/**
		 * Runs on the UI thread before the background load. The load fills new, empty lists, so
		 * that a reload after an insert does not append duplicates.
		 */
		@Override
		protected void onPreExecute() {							
			if (!listLoaded) {
				listLoaded = true;
				loadBluetoothAndWifiNames();				
			}
				
			loadedImagePaths = new ArrayList<String>();
			loadedLabels = new ArrayList<String>();
			loadedSensorInfos = new ArrayList<String>();
			loadedLabelIds = new ArrayList<Long>();
			loadedTypes = new ArrayList<Long>();
			loadedLatitudes = new ArrayList<Double>();
			loadedLongitudes = new ArrayList<Double>();
			loadedRadiuses = new ArrayList<Integer>();
		}
	}

	@Override
	public void onClick(View button) {
		AlertDialog dialog;
		LoadLabelsTask task;
		
		switch (button.getId()) {
			// Inserts a blank row with its ID taken from the current time, type 0, empty texts,
			// coordinates 0.0 and radius 500, then reloads, so the new row shows first. Failures
			// are ignored.
			case R.id.locationlabel_add:			
					try {
						String query = "INSERT into airs_location_labels (ID, Type, SensorInfo, Label, Image, Latitude, Longitude, Radius) VALUES ('" + String.valueOf(System.currentTimeMillis()) + "','" +String.valueOf(0)+"','','','','" +String.valueOf(0.0)+"','" +String.valueOf(0.0)+"','" +String.valueOf(500)+"')";					
						database.execSQL(query);								
						task = new LoadLabelsTask();
						task.execute((long) 0);
					} catch (Exception e) {
						//ignore
					}
					break;
			case R.id.locationlabel_delete:	
					LabelViewHolder deleteHolder = (LabelViewHolder) button.getTag();
					selectedPosition = deleteHolder.position;
					
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setNegativeButton(R.string.Cancel, new LabelDeleteCancelListener(this))
					 	   .setPositiveButton(R.string.OK, new LabelDeleteListener(this));
							   
					// A row marked dirty is asked about as a discard; any other row is asked about
					// as a delete.
					builder.setTitle(deleteHolder.dirty ? R.string.Sure_to_discard : R.string.LocationLabelDelete);
					
					dialog = builder.create();
					dialog.show();		
					break;
			case R.id.locationlabel_confirm:	
												
					// Writes the row's widgets and list values to its database row, one UPDATE per
					// column, each matched by the row's ID from labelIds. The confirm button gets
					// its original background back and dirty is cleared before the writes run.
					LabelViewHolder holder = (LabelViewHolder) button.getTag();

					String labelText = holder.labelText.getText().toString();
					// The spinner position is stored as Type, so the order of the spinner's
					// entries gives Type its meaning.
					int type = holder.typeSpinner.getSelectedItemPosition();
					String sensorInfo = (String) holder.locationSpinner.getSelectedItem();
					if (sensorInfo != null)				
						sensorInfo = sensorInfo.replaceAll("'", "''");
					holder.confirmButton.setBackgroundDrawable(holder.background);
						
					holder.dirty = false;
					
					String path = holder.path;
					String query = "UPDATE airs_location_labels SET Label='" + labelText.replaceAll("'", "''") + "' WHERE ID='" + String.valueOf(labelIds.get(holder.position)) + "'";					
					database.execSQL(query);
	        	  
					query = "UPDATE airs_location_labels SET Type='" + String.valueOf(type) + "' WHERE ID='" + String.valueOf(labelIds.get(holder.position)) + "'";					
					database.execSQL(query);
		        
					query = "UPDATE airs_location_labels SET SensorInfo='" + sensorInfo + "' WHERE ID='" + String.valueOf(labelIds.get(holder.position)) + "'";					
					database.execSQL(query);					
	        	  
					// the image path is bound as an argument since it is not escaped
					query = "UPDATE airs_location_labels SET Image=? WHERE ID='" + String.valueOf(labelIds.get(holder.position)) + "'";					
					database.execSQL(query, new Object[] {path != null ? path : ""});
	        	  
					// Coordinates and radius come from the lists, where coordinate results and
					// onItemSelected put them, not from the widgets.
					query = "UPDATE airs_location_labels SET Latitude='" + String.valueOf(latitudes.get(holder.position)) + "' WHERE ID='" + String.valueOf(labelIds.get(holder.position)) + "'";					
					database.execSQL(query);
		            	
					query = "UPDATE airs_location_labels SET Longitude='" + String.valueOf(longitudes.get(holder.position)) + "' WHERE ID='" + String.valueOf(labelIds.get(holder.position)) + "'";					
					database.execSQL(query);					
		            
					query = "UPDATE airs_location_labels SET Radius='" + String.valueOf(radiuses.get(holder.position)) + "' WHERE ID='" + String.valueOf(labelIds.get(holder.position)) + "'";					
					database.execSQL(query);					
				 
					break;
			case R.id.locationlabel_edit:			
					// Opens a text dialog holding the row's label from labels. currentHolder and
					// editPosition name the row for the dialog's buttons.
					currentHolder = (LabelViewHolder) button.getTag();
			        editPosition = this.currentHolder.position;
			        
			        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			        View currentView = inflater.inflate(R.layout.add_text_dialog, null);
			                
			        labelInput = (EditText) currentView.findViewById(R.id.add_text_dialogbox);
					labelInput.setMovementMethod(new ScrollingMovementMethod());
					labelInput.setInputType(InputType.TYPE_CLASS_TEXT);
					labelInput.setText(labels.get(editPosition));
					
					// Types 0 and 1 get a search label on the positive button; any other type gets
					// a plain OK.
					String positiveButtonText = currentHolder.typeSpinner.getSelectedItemPosition() == 1 || currentHolder.typeSpinner.getSelectedItemPosition() == 0 ? getString(R.string.LocationLabelsSearch) : getString(R.string.OK);
					
			        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
					alertDialog.setTitle(R.string.LocationLabelHint)
								.setView(currentView)
								.setNegativeButton(R.string.Cancel, new LabelCancelListener(this))
					            .setPositiveButton(positiveButtonText, new LabelSaveListener(this));					

					if (currentHolder.typeSpinner.getSelectedItemPosition() == 1 || currentHolder.typeSpinner.getSelectedItemPosition() == 0) {
				        LocationManager mgr = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
				        // Only the GPS provider's cached fix is read and no new fix is requested,
				        // so the value may be old or null.
				        lastLocation = mgr.getLastKnownLocation(LocationManager.GPS_PROVIDER);	
				        if (lastLocation != null)
				        	alertDialog.setNeutralButton(R.string.LocationLabelsLastLocation, new LabelSaveWithCoordsListener(this));
					}
					
			        dialog = alertDialog.create();
					dialog.show();		
					break;
			case R.id.locationlabel_capture:			
					// The camera writes straight into captureFile, a .jpg named by the current
					// time in milliseconds, in a locationlabels folder under this app's external
					// files directory. Nothing starts when that directory is unavailable.
					this.currentHolder = (LabelViewHolder) button.getTag();
					
					Log.e("OBVOVIK", "Clicked button");
			          
					Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);	
					
		    	    File storageDir = null;
		    	    storageDir = activity.getExternalFilesDir(null);
		    	    
		    	    if (storageDir != null) {
		        		Log.e("OBVOVIK", "got storage path");

		    	    	File metaPath = new File(storageDir.getAbsolutePath() + "/locationlabels");
		    	    	metaPath.mkdirs();
	
		        		Log.e("OBVOVIK", "after mkdirs");

		    	    	captureFile = new File(metaPath, String.valueOf(System.currentTimeMillis()) + ".jpg");
		    	    	// The camera app gets a content URI from FileProvider. The authority
		    	    	// string must match a provider declared for this app, or getUriForFile
		    	    	// throws.
		    	    	captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(activity, "com.obvovik.fileProvider", captureFile));
		    	    	// Grants the receiving app read permission on that URI.
		    	    	captureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);			
	    			
		    	    	startActivityForResult(captureIntent, 102);	
		    	    	
		        		Log.e("OBVOVIK", "started activity");
		    	    } 
					break;
			case R.id.locationlabel_image:
					// Picks an image of any type from a gallery; the result arrives as request
					// 100.
					this.currentHolder = (LabelViewHolder) button.getTag();
	
					Intent pickPhoto = new Intent(Intent.ACTION_PICK);
					pickPhoto.setType("image/*");
					startActivityForResult(pickPhoto, 100);					
					break;
		}
	}		
	
	@Override
	@SuppressLint("NewApi")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// activity is this instance, which the tasks and the adapter use as their Context and
		// listener.
		this.activity = this;	        
		this.dbHelper = AirsDatabaseHelper.getInstance(getApplicationContext());
		this.database = dbHelper.getWritableDatabase();

		// The theme must be set before setContentView for it to apply. unsavedColor is
		// the color that marks rows with unsaved changes.
		this.prefs = getSharedPreferences("com.obvovik_preferences", Context.MODE_MULTI_PROCESS);
		if (this.prefs.getBoolean("Obvovik:Theme", false)) {
        	setTheme(R.style.DarkTheme);
        	this.unsavedColor = Color.LTGRAY;
        	this.textColor = Color.WHITE;
        } else {
        	setTheme(R.style.LightTheme);        	
        	this.unsavedColor = Color.DKGRAY;
        	this.textColor = Color.BLACK;        	
        }
		
		// On API 21 and later, where setStatusBarColor exists, the status bar color follows the
		// same theme preference.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window window = getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.setStatusBarColor(this.prefs.getBoolean("Obvovik:Theme", false) ? getResources().getColor(R.color.status_bar_color_dark) : getResources().getColor(R.color.status_bar_color));
		}
		
		setContentView(R.layout.add_locationlabel);
		
		this.connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		
		this.listView = (ListView) findViewById(R.id.locationlabel_list);
		
		this.listView.setItemsCanFocus(true);		
		this.listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
		this.listView.setEnabled(true);
		
		this.addButton = (Button) findViewById(R.id.locationlabel_add);
		this.addButton.setOnClickListener(this);
		
		// The lists start empty, so code that runs before the first load finishes sees no rows.
		this.imagePaths = new ArrayList<String>();
		this.labels = new ArrayList<String>();
		this.sensorInfos = new ArrayList<String>();
		this.labelIds = new ArrayList<Long>();
		this.types = new ArrayList<Long>();
		this.latitudes = new ArrayList<Double>();
		this.longitudes = new ArrayList<Double>();
		this.radiuses = new ArrayList<Integer>();
		this.bluetoothNames = new ArrayList<String>();
		this.wifiNames = new ArrayList<String>();		
		
		// The camera or gallery may have outlived the last instance: its file and row come back.
		if (savedInstanceState != null) {
			// currentPosition is the row whose button was tapped before the recreation;
			// LoadLabelsTask places a restored image there.
			this.restoredPosition = savedInstanceState.getInt("currentPosition", -1);
			if (savedInstanceState.getString("captureFile") != null)
				this.captureFile = new File(savedInstanceState.getString("captureFile"));
		}
		
        this.geocoder = new Geocoder(this);
        
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);

        // The action bar gets a left-to-right gradient from integer resources, dark or light by
        // the theme preference.
        actionBar.setBackgroundDrawable(this.prefs.getBoolean("Obvovik:Theme", false) ? new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[] {getResources().getInteger(R.integer.gradient_start_dark), getResources().getInteger(R.integer.gradient_end_dark)}) : new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[] {getResources().getInteger(R.integer.gradient_start),getResources().getInteger(R.integer.gradient_end)}));        
        
	    // First load. Its onPreExecute also scans the Bluetooth and Wi-Fi names once.
	    LoadLabelsTask task = new LoadLabelsTask();
	    task.execute((long) 0);	            
	}
	
	/**
	 * Saves what a pending camera or gallery result needs after recreation: the capture file's
	 * path and the position of the row it was for.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (this.captureFile != null)
			outState.putString("captureFile", this.captureFile.getAbsolutePath());
		if (this.currentHolder != null)
			outState.putInt("currentPosition", this.currentHolder.position);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Closes the database and the helper it came from when the screen goes away.
		database.close();
		dbHelper.close();
	}	
	
	/**
	 * Called for each row's type spinner, including the selection that getView sets from the
	 * stored type. A position that differs from the stored type in types marks the row unsaved;
	 * only a reload changes types. Types 0 and 1 set the radius to 500 and 20000 and hide the
	 * location spinner. Types 2 and 3 show it, filled with Wi-Fi or Bluetooth names, and leave the
	 * radius as it was.
	 */
	@Override
	public void onItemSelected(AdapterView<?> spinner, View view, int position, long id) {
		LabelViewHolder holder = (LabelViewHolder) spinner.getTag();
		
		// int and Long compare by value after unboxing, so a stored type 2 with position 2 leaves
		// the row unmarked.
		if (position != this.types.get(holder.position))
			holder.confirmButton.setBackgroundColor(unsavedColor);
		
		ArrayAdapter<String> adapter;
		
		switch (position) {
			case 0:
				this.radiuses.set(holder.position, 500);
				holder.locationSpinner.setVisibility(android.view.View.INVISIBLE);
				break;
			case 1:
				this.radiuses.set(holder.position, 20000);
				holder.locationSpinner.setVisibility(android.view.View.INVISIBLE);
				break;
			case 2:
				holder.locationSpinner.setVisibility(android.view.View.VISIBLE);
				holder.locationSpinner.setPrompt(getString(R.string.LocationLabels4));

				// A copy is used so that the add below touches only this row: a stored Office with
				// names [Home, Lab] gives [Home, Lab, Office], with Office selected at 2.
				adapter = new ArrayAdapter<String>(this.activity, android.R.layout.simple_spinner_item, new ArrayList<String>(this.wifiNames));				
				holder.locationSpinner.setAdapter(adapter);
				// If the stored sensor info is not among the current names, it is added to this
				// row's own copy of the names so the saved choice stays selectable.
				int index = this.wifiNames.indexOf(this.sensorInfos.get(holder.position));
				if (index != -1) {
					holder.locationSpinner.setSelection(index);		
				} else {
					adapter.add(this.sensorInfos.get(holder.position));
					holder.locationSpinner.setSelection(adapter.getPosition(this.sensorInfos.get(holder.position)));
					adapter.notifyDataSetChanged();
				}
				break;
			case 3:
				holder.locationSpinner.setVisibility(android.view.View.VISIBLE);
				holder.locationSpinner.setPrompt(getString(R.string.LocationLabels3));

				// Works like case 2, but with paired Bluetooth names.
				adapter = new ArrayAdapter<String>(this.activity, android.R.layout.simple_spinner_item, new ArrayList<String>(this.bluetoothNames));
				holder.locationSpinner.setAdapter(adapter);
				index = this.bluetoothNames.indexOf(this.sensorInfos.get(holder.position));
				if (index != -1) {
					holder.locationSpinner.setSelection(index);		
				} else {
					adapter.add(this.sensorInfos.get(holder.position));
					holder.locationSpinner.setSelection(adapter.getPosition(this.sensorInfos.get(holder.position)));
					adapter.notifyDataSetChanged();
				}
			break;
		}				
	}
	
	@Override
	public void onNothingSelected(AdapterView<?> spinner) {
	}	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.labels_about:
			      AboutDialog.show(this, R.string.LocationLabels, R.string.LocationLabelsAbout);
				  return true;	
			case android.R.id.home:
				  finish();
			  	  return true;	
		}
		
		return true;
	}	
	
	@Override
	public synchronized void onPause() {
		super.onPause();		
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {		
		// The menu is cleared and inflated each time it is prepared, so its entries do not pile
		// up.
		menu.clear();    	
		MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.options_locationlabels, menu);	    
	    return true;
	}	
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}	
    
    /**
     * Holds one LabelViewHolder per position, made on first display and kept, so every row keeps
     * its own view and state and convertView is never reused. Slots start as null, so getItem
     * returns null for a row not shown yet.
     */
    private class LocationLabelAdapter extends BaseAdapter {
    	private List<LabelViewHolder> items = new ArrayList<LabelViewHolder>();

        private LayoutInflater inflater;

        public LocationLabelAdapter(final Context context, long size) {
        	// size is the row count from the load, giving one null slot per row.
        	for (int ictr = 0; ictr < size; ictr++)
        		this.items.add(null);
        	
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return this.items.size();
        }

        @Override
        public LabelViewHolder getItem(final int position) {
            return this.items.get(position);
        }

        @Override
        public long getItemId(final int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {       	
        	LabelViewHolder holder = items.get(position);        	        	                  

            // First display of this position: a row is inflated, every widget is wired to the
            // activity with the holder as its tag, and the holder is stored.
            if (holder == null) {
                convertView = this.inflater.inflate(R.layout.add_locationlabel_entry, null);

                holder = new LabelViewHolder();
                holder.position = position;                
                holder.root = convertView;

                holder.deleteButton = (ImageButton) convertView.findViewById(R.id.locationlabel_delete);
                holder.deleteButton.setOnClickListener(activity);        
                holder.deleteButton.setTag(holder);
                
                holder.confirmButton = (ImageButton) convertView.findViewById(R.id.locationlabel_confirm);
                holder.confirmButton.setOnClickListener(activity);
                holder.confirmButton.setTag(holder);
                
                holder.editButton = (Button) convertView.findViewById(R.id.locationlabel_edit);
                holder.editButton.setOnClickListener(activity);
                holder.editButton.setTag(holder);
                
                holder.labelText = (TextView) convertView.findViewById(R.id.locationlabel_labelText);
                holder.labelText.setTag(holder);
                
                holder.typeSpinner = (Spinner) convertView.findViewById(R.id.locationlabel_spinnerType);
                holder.typeSpinner.setTag(holder);
                holder.typeSpinner.setOnItemSelectedListener(activity);
                
                holder.locationSpinner = (Spinner) convertView.findViewById(R.id.locationlabel_spinnerLocInfo);
                holder.locationSpinner.setTag(holder);
                holder.locationSpinner.setVisibility(android.view.View.INVISIBLE);                               
                
                holder.image = (ImageView) convertView.findViewById(R.id.locationlabel_image);
                holder.image.setOnClickListener(activity);		              
                holder.image.setTag(holder);
                
                holder.captureButton = (ImageView) convertView.findViewById(R.id.locationlabel_capture);
                holder.captureButton.setOnClickListener(activity);
                holder.captureButton.setTag(holder);
                
                // Original confirm background, put back by confirm after the row's changes are
                // written.
                holder.background = holder.confirmButton.getBackground();

                convertView.setTag(holder);

                items.set(position, holder);
                
                holder.labelText.setText(labels.get(holder.position));
                holder.labelText.setTextColor(textColor);
                holder.labelText.bringToFront();
                
                // The type spinner shows the stored type, and the selection listener set above is
                // notified of it. That fills the location spinner for types 2 and 3.
                holder.typeSpinner.setSelection(types.get(holder.position).intValue());
                
                // Message 1 tells handler which position has just got its holder.
                Message message = handler.obtainMessage(1);
                Bundle data = new Bundle();
                data.putInt("position", holder.position);
                message.setData(data);
                handler.sendMessage(message);
            } 

            // Every later call returns the stored view, whatever convertView is.
            return holder.root;
        }        
    }	    
}
