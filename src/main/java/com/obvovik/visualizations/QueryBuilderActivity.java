/*
 * Builds a query from four spinners and a text field, then starts a result activity with the query
 * packed as bundle extras. The qualifier spinner chooses the target activity and which sensor list
 * is offered. The sensor spinner swaps the condition and value lists, and the value spinner
 * prefills the text with a preset. On execute, most sensors map straight to a symbol code and a
 * condition index, but Place first geocodes the text on a background task and offers the matches
 * in a dialog. Coordinates that come back through onActivityResult are sent on by openAnswer. A
 * delayed handler message 0 is posted four seconds after creation and is withdrawn as soon as the
 * user touches a control, clicks, or a spinner reports nothing selected.
 */
package com.obvovik.visualizations;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.location.Address;
import android.location.Geocoder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;

import com.obvovik.R;
import com.obvovik.helpers.AboutDialog;
import com.obvovik.helpers.ToastHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class QueryBuilderActivity extends Activity implements View.OnClickListener, AdapterView.OnItemSelectedListener, View.OnTouchListener {
	
	/**
	 * Position 0, 1 or 2 picks the text, when or where view in onClick, and also decides whether
	 * the full or the "where" sensor list is shown.
	 */
	private Spinner qualifierSpinner;
	private Spinner sensorSpinner;
	private Spinner valueSpinner;
	private Spinner conditionSpinner;
    /**
     * Hidden in onCreate; a sensor selection makes it visible again.
     */
    private EditText queryText;
    /**
     * Read from preferences once in onCreate and used to prefill the text when Place is chosen.
     */
    private String homeAddress, workAddress;
    
    private SharedPreferences preferences;
    private ConnectivityManager connectivityManager;
    private Geocoder geocoder;
    /**
     * Written by GeocodeTask on its background thread.
     */
    String locationQuery;
    /**
     * Filled from the geo request result just before openAnswer reads them.
     */
    double latitude, longitude;
    
    QueryBuilderActivity activity;
    QueryBuilderActivity parentActivity;
    
    /**
     * Request code that onActivityResult matches before it reads coordinates.
     */
    static final int GEOQUERY_REQUEST = 101;
    
	/**
	 * Copied from the launch extras and forwarded unchanged with every query.
	 */
	private long timestamp, timeWindow;
	
	
	/**
	 * Message 0 on this handler is the delayed one: it is posted in onCreate and removed by
	 * clicks, touches, onNothingSelected and onDestroy.
	 */
	public final Handler handler = new QueryBuilderHandler(this);

	
	/**
	 * On release of Back the activity finishes, but the event still goes to super so the default
	 * key handling also runs.
	 */
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_UP) {
			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_BACK:
				finish();
				break;
			}
		}
		return super.dispatchKeyEvent(event);
	}	
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		
		super.onActivityResult(requestCode, resultCode, intent);
		
		if (requestCode == GEOQUERY_REQUEST) {
			
	        if (resultCode == RESULT_OK) {
	        	
	        	// Missing extras default to 0, so a result without coordinates is sent as 0:0.
	        	latitude = intent.getDoubleExtra("latitude", 0);
	        	longitude = intent.getDoubleExtra("longitude", 0);
	        	
	        	// openAnswer reads the spinner positions as they are when the result arrives, not
	        	// when the search began.
	        	openAnswer();
	        }
	    }
	}
	
	
	public void onClick(View v) {
		
		Intent i;
		Bundle dataBundle = new Bundle();
		
		// Any click cancels the pending delayed message.
		handler.removeMessages(0);

		switch (v.getId()) {
		
            case R.id.query_execute:
    	
				// An empty text field shows an error toast instead of starting anything.
				if (queryText.getText().toString().compareTo("") != 0) {
					
					// Position 3 or any higher value falls to CallLogActivity.
					switch (qualifierSpinner.getSelectedItemPosition()) {
						
						case 0:
					   		i = new Intent(getApplicationContext(), TextViewActivity.class);
							break;
						case 1:
					   		i = new Intent(getApplicationContext(), WhenViewActivity.class);
							break;
						case 2:
					   		i = new Intent(getApplicationContext(), WhereViewActivity.class);
							break;
						default:
					   		i = new Intent(getApplicationContext(), CallLogActivity.class);
							break;
					}
						
					dataBundle.putString("com.obvovik.Title",getString(R.string.The_answer_is));
					
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);					
					
					// Add query parameters to the bundle
					
					String theme = (String) sensorSpinner.getSelectedItem();
	
					// Place returns early and drops this bundle. Geocoding runs asynchronously,
					// and any launch happens later through openAnswer.
					if (theme.compareTo(getString(R.string.Place)) == 0) {
						
						new GeocodeTask().execute(queryText.getText().toString());
						return;
					}
					
					// Mood, Event and Annotation add 10 to the condition position, so the second
					// condition (position 1) is sent as 11. The numeric sensors below send the
					// position unchanged.
					if (theme.compareTo(getString(R.string.Mood)) == 0) {
						dataBundle.putInt("com.obvovik.Condition",conditionSpinner.getSelectedItemPosition()+10);
						dataBundle.putString("com.obvovik.Symbol","MO");
					}
					
					if (theme.compareTo(getString(R.string.Event)) == 0) {
						dataBundle.putInt("com.obvovik.Condition",conditionSpinner.getSelectedItemPosition()+10);
						dataBundle.putString("com.obvovik.Symbol","EB");
					}

					if (theme.compareTo(getString(R.string.Annotation)) == 0) {
						dataBundle.putInt("com.obvovik.Condition",conditionSpinner.getSelectedItemPosition()+10);
						dataBundle.putString("com.obvovik.Symbol","UN");
					}

					if (theme.compareTo(getString(R.string.Temperature)) == 0) {						
						dataBundle.putInt("com.obvovik.Condition",conditionSpinner.getSelectedItemPosition());
						// The unit is stored as a string and parsed here. A value of 0 (also the
						// default) selects VT, and any other number selects VF. A non-numeric
						// string would make Integer.valueOf throw.
						int temperatureUnit = Integer.valueOf(preferences.getString("OBVOVIK::conversion:temperature", "0"));												
						dataBundle.putString("com.obvovik.Symbol",(temperatureUnit==0?"VT":"VF"));
					}					

					if (theme.compareTo(getString(R.string.Pressure)) == 0) {
						dataBundle.putInt("com.obvovik.Condition",conditionSpinner.getSelectedItemPosition());
						dataBundle.putString("com.obvovik.Symbol","PU");
					}	

					if (theme.compareTo(getString(R.string.Noise)) == 0) {
						dataBundle.putInt("com.obvovik.Condition",conditionSpinner.getSelectedItemPosition());
						dataBundle.putString("com.obvovik.Symbol","AS");
					}	
					
					if (theme.compareTo(getString(R.string.Heartrate)) == 0) {
						dataBundle.putInt("com.obvovik.Condition",conditionSpinner.getSelectedItemPosition());
						dataBundle.putString("com.obvovik.Symbol","HP");
					}
					
					if (theme.compareTo(getString(R.string.Speed)) == 0) {
						dataBundle.putInt("com.obvovik.Condition",conditionSpinner.getSelectedItemPosition());
						dataBundle.putString("com.obvovik.Symbol","HI:GS");
					}						
					
					// Lowercased with the default locale, so "Happy" is sent as "happy"; digits
					// are unaffected.
					dataBundle.putString("com.obvovik.Value", queryText.getText().toString().toLowerCase(Locale.getDefault()));
					dataBundle.putLong("com.obvovik.Timestamp", timestamp);
					dataBundle.putLong("com.obvovik.Timewindow", timeWindow);
					
					i.putExtras(dataBundle);
					startActivity(i);
				} else
					ToastHelper.showToastRes(getApplicationContext(),R.string.QueryBuilderError);
				break;
            case R.id.query_help:
            	AboutDialog.show(activity,R.string.QueryBuilder,R.string.QueryBuilderAbout);
                break;
		}
	}
	
	
	public void onConfigurationChanged(Configuration newConfig) {
		
		super.onConfigurationChanged(newConfig);
	}	
	

	/**
	 * Requires the launching intent to carry extras. getExtras returns null otherwise and the
	 * getLong call would throw.
	 */
	public void onCreate(Bundle savedInstanceState) {

		Intent intent = getIntent();
		
		super.onCreate(savedInstanceState);
		activity = this;
		parentActivity = this;
		Bundle dataBundle = intent.getExtras();			
		timestamp = dataBundle.getLong("com.obvovik.Timestamp");
		timeWindow = dataBundle.getLong("com.obvovik.Timewindow");
		
		preferences = getSharedPreferences("com.obvovik_preferences", Context.MODE_MULTI_PROCESS);
		boolean theme = preferences.getBoolean("Obvovik:Theme",false);
		// The theme is applied before setContentView, so the layout is inflated with it.
		setTheme((theme ? R.style.DarkDialogTheme : R.style.LightDialogTheme));		
		
		homeAddress = preferences.getString("Obvovik:home","");
		workAddress = preferences.getString("Obvovik:work","");
		
        setContentView(R.layout.querybuilder);
        
        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		geocoder = new Geocoder(this);        
        
		qualifierSpinner = (Spinner) findViewById(R.id.query_qualifier);
		qualifierSpinner.setOnItemSelectedListener(this);
		qualifierSpinner.setOnTouchListener(this);
		// Setting an adapter normally makes Android report an initial selection. That callback is
		// what first fills the condition and value spinners, which get no adapter here.
		ArrayAdapter qualifierAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, getResources().getStringArray(R.array.query_qualifiers));
		qualifierSpinner.setAdapter(qualifierAdapter);

		sensorSpinner = (Spinner) findViewById(R.id.query_sensor);
		sensorSpinner.setOnItemSelectedListener(this);
		sensorSpinner.setOnTouchListener(this);
		ArrayAdapter sensorAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, getResources().getStringArray(R.array.query_sensors));
		sensorSpinner.setAdapter(sensorAdapter);
		
		valueSpinner = (Spinner) findViewById(R.id.query_value);
		valueSpinner.setOnItemSelectedListener(this);
		valueSpinner.setOnTouchListener(this);
		
		conditionSpinner = (Spinner) findViewById(R.id.query_condition);
		conditionSpinner.setOnItemSelectedListener(this);
		conditionSpinner.setOnTouchListener(this);
		
		queryText = (EditText) findViewById(R.id.query_text);
		queryText.setVisibility(View.GONE);
		queryText.setOnTouchListener(this);
		
		((ImageButton) findViewById(R.id.query_execute)).setOnClickListener(this);
		((ImageButton) findViewById(R.id.query_help)).setOnClickListener(this);

		// Delay of 4000 ms; any interaction before then cancels it.
		handler.sendMessageDelayed(handler.obtainMessage(0), 4000L);		
	}
	

	public void onDestroy() {
		
		super.onDestroy();
		// Removes a still-pending message so it cannot reach the handler after the activity is
		// gone.
		handler.removeMessages(0);
	}	
	
	
	public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
		
		String sensor = null;
		int pos;
		ArrayAdapter adapter;

		switch (parent.getId()) {
		
			case R.id.query_qualifier:
				
				// The current sensor is kept so it can be reselected once the list is replaced.
				sensor = (String) sensorSpinner.getSelectedItem();
				adapter = null;
				
				// Only positions 0 to 2 produce an adapter, and the lines below need one.
				switch (position) {
					case 0:
					case 1:
						adapter = new ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, getResources().getStringArray(R.array.query_sensors));
						break;
					case 2:
						adapter = new ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, getResources().getStringArray(R.array.query_sensors_where));
						break;
				}
				
				sensorSpinner.setAdapter(adapter);
				// getPosition returns -1 when the old sensor is absent from the new list; the
				// spinner then keeps its default first item.
				pos = adapter.getPosition(sensor);
				if (pos != -1)
					sensorSpinner.setSelection(pos);
				break;

			case R.id.query_sensor:

				// The old labels are captured before the adapters are swapped, so a condition or
				// value present in both lists stays selected.
				String previousCondition = (String) conditionSpinner.getSelectedItem();
				String previousValue = (String) valueSpinner.getSelectedItem();
				// Each sensor change clears the text field.
				queryText.setText("");
				
				sensor = (String) sensorSpinner.getAdapter().getItem(position);
				ArrayAdapter adapter1 = null, adapter2 = null;
				
				// Place uses condition list 3 and Mood uses list 2, each with its own value list.
				// Event and Annotation use list 2 with no value spinner. Temperature and Speed use
				// list 1 with no value spinner. Pressure, Noise and Heartrate use list 1 and share
				// one value list.
				if (sensor.compareTo(getString(R.string.Place)) == 0) {
					
					adapter1 = new ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, getResources().getStringArray(R.array.query_conditions3));
					adapter2 = new ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, getResources().getStringArray(R.array.query_values_places));					        	
					valueSpinner.setVisibility(View.VISIBLE);
					queryText.setVisibility(View.VISIBLE);
				}
				
				if (sensor.compareTo(getString(R.string.Mood)) == 0) {
					
					adapter1 = new ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, getResources().getStringArray(R.array.query_conditions2));
					adapter2 = new ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, getResources().getStringArray(R.array.query_values_mood));				        						
					valueSpinner.setVisibility(View.VISIBLE);
					queryText.setVisibility(View.VISIBLE);
				}
				
				if (sensor.compareTo(getString(R.string.Event)) == 0) {
					
					adapter1 = new ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, getResources().getStringArray(R.array.query_conditions2));
					valueSpinner.setVisibility(View.GONE);
					queryText.setVisibility(View.VISIBLE);
				}

				if (sensor.compareTo(getString(R.string.Annotation)) == 0) {
					
					adapter1 = new ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, getResources().getStringArray(R.array.query_conditions2));
					valueSpinner.setVisibility(View.GONE);
					queryText.setVisibility(View.VISIBLE);
				}				

				if (sensor.compareTo(getString(R.string.Temperature)) == 0) {
					
					adapter1 = new ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, getResources().getStringArray(R.array.query_conditions1));
					valueSpinner.setVisibility(View.GONE);
					queryText.setVisibility(View.VISIBLE);
				}				
				
				if (sensor.compareTo(getString(R.string.Pressure)) == 0) {
					
					adapter1 = new ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, getResources().getStringArray(R.array.query_conditions1));
					adapter2 = new ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, getResources().getStringArray(R.array.query_values_pressure));				        						
					valueSpinner.setVisibility(View.VISIBLE);
					queryText.setVisibility(View.VISIBLE);
				}				

				if (sensor.compareTo(getString(R.string.Noise)) == 0) {
					
					adapter1 = new ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, getResources().getStringArray(R.array.query_conditions1));
					adapter2 = new ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, getResources().getStringArray(R.array.query_values_pressure));				        						
					valueSpinner.setVisibility(View.VISIBLE);
					queryText.setVisibility(View.VISIBLE);
				}
				
				if (sensor.compareTo(getString(R.string.Heartrate)) == 0) {
					
					adapter1 = new ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, getResources().getStringArray(R.array.query_conditions1));
					adapter2 = new ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, getResources().getStringArray(R.array.query_values_pressure));				        						
					valueSpinner.setVisibility(View.VISIBLE);
					queryText.setVisibility(View.VISIBLE);
				}
				
				if (sensor.compareTo(getString(R.string.Speed)) == 0) {
					
					adapter1 = new ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, getResources().getStringArray(R.array.query_conditions1));
					valueSpinner.setVisibility(View.GONE);
					queryText.setVisibility(View.VISIBLE);
				}				
				
				// The sensor label must match one of the branches above; otherwise adapter1 stays
				// null.
				conditionSpinner.setAdapter(adapter1);
				pos = adapter1.getPosition(previousCondition);
				if (pos != -1)
					conditionSpinner.setSelection(pos);
				
				// Sensors without a value list leave the old adapter on the hidden value spinner.
				if (adapter2 != null) {
					
					valueSpinner.setAdapter(adapter2);
					pos = adapter2.getPosition(previousValue);
					if (pos != -1)
						valueSpinner.setSelection(pos);
				}			
				break;

			case R.id.query_value:

	            sensor = (String) sensorSpinner.getSelectedItem();
	            
	            if (sensor.compareTo(getString(R.string.Place)) == 0) {
	            	
			        // Position 0 fills in the stored home address and 1 the work address. Position
			        // 2 clears the field so an address can be typed.
			        switch (valueSpinner.getSelectedItemPosition()) {
			        
		            	case 0:
		            		queryText.setText(homeAddress);
		            		break;
		            	case 1:
		            		queryText.setText(workAddress);
		            		break;
		            	case 2:
		            		queryText.setText("");
		            		break;
			        }		            	
	            }
	               
	            if (sensor.compareTo(getString(R.string.Mood)) == 0)
	            	queryText.setText((String) valueSpinner.getSelectedItem());
	            
	            if (sensor.compareTo(getString(R.string.Event)) == 0)
	            	queryText.setText("");
	            
	            if (sensor.compareTo(getString(R.string.Annotation)) == 0)
	            	queryText.setText("");
	            
	            if (sensor.compareTo(getString(R.string.Temperature)) == 0)
	            	queryText.setText("");	            
				
				// Pressure, Noise and Heartrate fill in a fixed number for positions 0 to 2, in
				// descending order; for example, Noise position 1 gives "50".
				if (sensor.compareTo(getString(R.string.Pressure)) == 0) {
					
			        switch (valueSpinner.getSelectedItemPosition()) {
			        
		            	case 0:
		            		queryText.setText("1030");
		            		break;
		            	case 1:
		            		queryText.setText("1010");
		            		break;
		            	case 2:
		            		queryText.setText("990");
		            		break;
			        }		            						
				}
				
				if (sensor.compareTo(getString(R.string.Noise)) == 0) {
					
			        switch (valueSpinner.getSelectedItemPosition()) {
			        
		            	case 0:
		            		queryText.setText("75");
		            		break;
		            	case 1:
		            		queryText.setText("50");
		            		break;
		            	case 2:
		            		queryText.setText("35");
		            		break;
			        }
				}
				
				if (sensor.compareTo(getString(R.string.Heartrate)) == 0) {
					
			        switch (valueSpinner.getSelectedItemPosition()) {
			        
		            	case 0:
		            		queryText.setText("140");
		            		break;
		            	case 1:
		            		queryText.setText("95");
		            		break;
		            	case 2:
		            		queryText.setText("60");
		            		break;
			        }
				}			
				
				if (sensor.compareTo(getString(R.string.Speed)) == 0) {
					
					queryText.setText("");	                
				}	            
	            
	            
	            
	            break;
				
			}
	}

	

	/**
	 * Cancels the pending delayed message.
	 */
	public void onNothingSelected(AdapterView<?> parent) {
		
		handler.removeMessages(0);
	}

	
	/**
	 * These lifecycle hooks only call super.
	 */
	public synchronized void onPause() {
		
		super.onPause();
	}
	
	
	public void onResume() {
	
		super.onResume();
	}

	
	public void onStop() {
		
		super.onStop();
	}
	
    
    /**
     * Builds the query for a geocoded place. Unlike onClick, position 2 here also leads to
     * CallLogActivity, so positions 2 and above share a target.
     */
    void openAnswer() {
    	
		Bundle dataBundle = new Bundle();
		
        Intent i;
        
        switch (qualifierSpinner.getSelectedItemPosition()) {
        
            case 0:
                i = new Intent(getApplicationContext(), TextViewActivity.class);
                break;
            case 1:
                i = new Intent(getApplicationContext(), WhenViewActivity.class);
                break;
            case 2:
                i = new Intent(getApplicationContext(), CallLogActivity.class);
                break;
            default:
                i = new Intent(getApplicationContext(), CallLogActivity.class);
                break;
        }
            
        dataBundle.putString("com.obvovik.Title",getString(R.string.The_answer_is));
        
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);                  

        // Same +10 condition offset as the text sensors, with symbol GI and an extra help flag set
        // to true.
        dataBundle.putInt("com.obvovik.Condition",conditionSpinner.getSelectedItemPosition()+10);
        dataBundle.putString("com.obvovik.Symbol","GI");
        // Longitude comes first: longitude 2.5 and latitude 48.0 give "2.5:48.0".
        dataBundle.putString("com.obvovik.Value", String.valueOf(longitude)+":"+String.valueOf(latitude));
        
        dataBundle.putLong("com.obvovik.Timestamp", timestamp);
        dataBundle.putLong("com.obvovik.Timewindow", timeWindow);
        dataBundle.putBoolean("com.obvovik.help", true);
        
        i.putExtras(dataBundle);
        startActivity(i);
    }
    
	/**
	 * Returns false so the touch still reaches the view's normal handling; it only cancels the
	 * pending message.
	 */
	public boolean onTouch(View view, MotionEvent event) {
		
		handler.removeMessages(0);
		return false;
	}
	
	
	/**
	 * onPreExecute runs on the UI thread and decides whether to cancel. doInBackground asks the
	 * geocoder for up to 20 matches. onPostExecute, back on the UI thread, reports failure or
	 * shows the matches in a dialog.
	 */
	class GeocodeTask extends AsyncTask<String, Void, Long> {

		/**
		 * The outer activity, used as the context for the adapter and the dialog.
		 */
		final QueryBuilderActivity activity = QueryBuilderActivity.this;
		/**
		 * Set on the UI thread in onPreExecute and read in doInBackground.
		 */
		boolean cancelled = false;
		/**
		 * Starts empty so onPostExecute can size its array even when the lookup failed or never
		 * ran.
		 */
		List<Address> addresses = new ArrayList<Address>();
		
		protected Long doInBackground(String... query) {
			
	        // Result codes: 0 means success, -2 means the geocoder threw, -1 means cancelled
	        // before the lookup.
	        if (!cancelled) {
	
	        	// Stores the searched text on the activity.
	        	locationQuery = query[0];
	
	        	try {
	        			        		
        			addresses = geocoder.getFromLocationName(locationQuery, 20);
        			return 0L;
	     		} catch (Exception e) {
	     			
	     			return -2L;
	     		}
	             
	        }
	        
	        return -1L;
		}
		

	    protected void onPostExecute(Long result) {
	    
	    	// Sized before the result checks. On failure the list is still empty, so this is
	    	// zero-length.
	    	String[] labels = new String[addresses.size()];
	    	
	    	// The comparison is by reference. It still matches because autoboxing uses
	    	// Long.valueOf, which returns a cached instance for small values such as -2 and -1.
	    	if (Long.valueOf(-2L) == result) {
	    		
	    		ToastHelper.showToast(getApplicationContext(),getString(R.string.LocationLabelsException));
	    		return;
	    	}
	    	
	    	if (Long.valueOf(-1L) == result)
	    		return;
	    	
	    	// A successful lookup with no matches shows a toast and no dialog.
	    	if (addresses.size() == 0) {
	    	
	    		ToastHelper.showToast(getApplicationContext(),getString(R.string.LocationLabelsNothingFound));
	    		return;
	    	}
	    	
	    	for (int q=0;q<addresses.size();q++) {
	    		
    			// Labels read "Locality, AdminArea (Country)", or "Locality (Country)" when there
    			// is no admin area; for example, "Springfield, Illinois (United States)".
    			if (addresses.get(q).getAdminArea() != null)
    				labels[q] = addresses.get(q).getLocality()+", "+addresses.get(q).getAdminArea()+" ("+addresses.get(q).getCountryName()+")";
    			else
    				labels[q] = addresses.get(q).getLocality()+" ("+addresses.get(q).getCountryName()+")";
	    		}	    	
	    	
	    	// Labels are built in the same order as addresses, so a list index equals the address
	    	// index.
	    	ArrayAdapter adapter = new ArrayAdapter(activity,android.R.layout.simple_list_item_1,labels);				        		
	        
	        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
	        // Both listeners receive this task, so they can reach its addresses list.
	        builder.setIcon(R.drawable.pin)
	            .setTitle(R.string.LocationLabelsDoYouMean)
	            .setNeutralButton(R.string.LocationLabelsShownOnMap,new LocationAddListener(this))
	            .setAdapter(adapter, new LocationSelectListener(this));
	        
	        builder.create().show();
	    }

		protected void onPreExecute() {
			
	        // No active network, or one that is not connected, cancels the lookup and shows a
	        // toast.
	        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
	        
	        if ((networkInfo == null) || !networkInfo.isConnected())
	        	cancelled = true;
 			
			if (cancelled)
	    		ToastHelper.showToast(getApplicationContext(),getString(R.string.LocationLabelsNetworkNeeded));
	        
	        // A missing geocoder service also cancels. When both checks fail, both toasts are
	        // shown.
	        if (!Geocoder.isPresent()) {
	        	 
	    		ToastHelper.showToast(getApplicationContext(),getString(R.string.LocationLabelsNoGeocoder));
	    		cancelled = true;
	        }
		}	      
	}	
}
