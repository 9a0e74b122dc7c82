/*
 * Shows candidate places, passed in the starting intent as parallel latitude, longitude and name
 * arrays, as numbered pins on a map and lets the user pick one. onCreate reads the extras, sets
 * the theme and action bar, and asks for the map. onMapReady places the pins, selects the first
 * one and gathers their bounds, and onMarkerClick moves the selection. The select menu item
 * returns the chosen pin's coordinates as the activity result, together with the selected_item
 * value the screen was started with.
 */
package com.obvovik.add;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.GradientDrawable.Orientation;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.OnMarkerClickListener;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.obvovik.R;
import com.obvovik.helpers.ToastHelper;

public class AddLocationMapActivity extends Activity implements OnMapReadyCallback, OnMarkerClickListener {
	private SharedPreferences prefs;
	private double longitudes [];
	private double latitudes [];
	private String places [];
	private String place;
	private Bundle extras;
	/**
	 * Read from the extras and handed back unchanged by the back key and the select item; nothing
	 * here modifies it.
	 */
	private int selectedItem = 0;
	  
	GoogleMap map;
	
	/**
	 * Gets every pin position in onMapReady; it is null until the map is ready.
	 */
	LatLngBounds.Builder bounds;
	
	/**
	 * Pin currently shown with the pin_info icon and reported on select; it stays null until
	 * onMapReady has added at least one pin.
	 */
	private Marker selectedMarker;
	
	@Override
    public void onMapReady(GoogleMap map) 
	{
		this.map = map;
		this.map.setOnMarkerClickListener(this);
		
		this.map.getUiSettings().setCompassEnabled(true); 
		this.map.getUiSettings().setAllGesturesEnabled(true); 
		this.map.getUiSettings().setMapToolbarEnabled(true);
		this.map.getUiSettings().setMyLocationButtonEnabled(true);
		this.map.setMyLocationEnabled(true);
		
		bounds = new LatLngBounds.Builder();
		// The loop runs over places.length, so the latitude and longitude arrays must hold at
		// least as many entries; titles are 1-based, e.g. the third place gets title 3.
		for (int i = 0; i < places.length; i++) 
		{ 
			LatLng coordinate = new LatLng(latitudes[i], longitudes[i]);
			
			MarkerOptions options = new MarkerOptions().position(coordinate).title(String.valueOf(i + 1)).icon(BitmapDescriptorFactory.fromResource(R.drawable.pin)).snippet(places[i]);
			// The first pin starts as the selection, with the highlighted icon that onMarkerClick
			// later moves.
			if (i == 0)
			{
				options.icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_info));
				selectedMarker = this.map.addMarker(options);
			}
			else
			{
				this.map.addMarker(options);
			}
			
			bounds.include(coordinate);
		}
		
		// Message 1 goes to the handler 200 ms later, after every pin and bound above has been
		// added.
		handler.sendMessageDelayed(handler.obtainMessage(1), 200);		
		
		ToastHelper.showToast(getApplicationContext(), getString(R.string.LocationLabelSelectPin));		
	}
	
	@Override
	public boolean onMarkerClick(Marker marker) 
	{
		// The previous pin gets the plain icon back before the new one is highlighted, so only one
		// pin shows pin_info at a time.
		selectedMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.pin));
		selectedMarker = marker;
		selectedMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.pin_info));
		// Returning false lets the map also run its default click behaviour for the marker.
		return false;
	}
	
	/**
	 * Handler for delayed messages posted by this activity
	 */
	public final Handler handler = new MapCameraHandler(this);
	
	/////////////////////////////////////////////////////////////////////////////////////////////
	// LIFECYCLE											                                   //
	/////////////////////////////////////////////////////////////////////////////////////////////
	
	@Override
	public boolean dispatchKeyEvent (KeyEvent event)
	{	
		final int action = event.getAction();
		final int keyCode = event.getKeyCode();
		switch (keyCode) 
		{
			case KeyEvent.KEYCODE_BACK :
			{
				// Only the key release finishes the screen; returning true for both press and
				// release keeps back from reaching the default handling.
				if (action == KeyEvent.ACTION_UP) 
				{
					Intent i=new Intent();
					i.putExtra("selected_item", selectedItem);
					setResult(RESULT_CANCELED, i);
					finish();
				}
				return true;
			}
		}
		
		return super.dispatchKeyEvent(event);		
	}
		
    @Override
	public void onConfigurationChanged(Configuration newConfig) 
    {
	    super.onConfigurationChanged(newConfig);
    }
	   
	@Override
	public void onCreate(Bundle savedInstanceState)
	{	
		Intent intent = getIntent();
		
		super.onCreate(savedInstanceState);
		
		// The theme is set before setContentView so that it applies to the inflated layout.
		prefs = getSharedPreferences("com.obvovik_preferences", Context.MODE_MULTI_PROCESS);
		if (prefs.getBoolean("Obvovik:Theme", false) == false)
			setTheme(R.style.LightTheme);
		else
			setTheme(R.style.DarkTheme);
		
		extras = intent.getExtras();
		longitudes = extras.getDoubleArray("longitude");
		latitudes = extras.getDoubleArray("latitude");
		places = extras.getStringArray("places");
		place = extras.getString("place");
		// The extras are read without null checks, so the caller must supply them; the arrays are
		// only used later, in onMapReady.
		selectedItem = extras.getInt("selected_item");

		setContentView(R.layout.add_locationlabel_pickplace);
		
		MapFragment mapFragment = (MapFragment)getFragmentManager().findFragmentById(R.id.add_location_pickmap);
		// The map arrives asynchronously in onMapReady, and until then there are no pins and no
		// selection.
		mapFragment.getMapAsync(this);
		
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
		actionBar.setSubtitle(place);
		if (prefs.getBoolean("Obvovik:Theme", false) == false)
		{
			actionBar.setBackgroundDrawable(new GradientDrawable(Orientation.LEFT_RIGHT, new int [] {getResources().getInteger(R.integer.gradient_start), getResources().getInteger(R.integer.gradient_end)}));
		}
		else
		{
			actionBar.setBackgroundDrawable(new GradientDrawable(Orientation.LEFT_RIGHT, new int [] {getResources().getInteger(R.integer.gradient_start_dark), getResources().getInteger(R.integer.gradient_end_dark)}));
		}
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected (MenuItem item)
	{
		// Handle item selection
	    switch (item.getItemId()) 
	    {
	    	case R.id.label_select:
	    	{
	    		Intent i=new Intent();
	    		i.putExtra("selected_item", selectedItem);
				// Before onMapReady has placed a pin there is no selection, so the result is
				// RESULT_CANCELED without coordinates.
				if (selectedMarker != null)
				{
		    		i.putExtra("longitude", selectedMarker.getPosition().longitude);
		    		i.putExtra("latitude", selectedMarker.getPosition().latitude);
		    		setResult(RESULT_OK, i);
				}
				else
				{
					setResult(RESULT_CANCELED, i);
				}
				finish();
	    		return true;
	    	}
	    		
	    	// Up navigation finishes without setting a result, so the caller gets the default
	    	// RESULT_CANCELED with no data.
	    	case android.R.id.home:
	    		finish();
	    		break;
	    }
	    
	    return false;
	}
	
	@Override
	public boolean onPrepareOptionsMenu (Menu menu)
	{
		// The menu is rebuilt from options_labelselect each time it is prepared, and clearing
		// first keeps items from being added twice.
		menu.clear();
		MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.options_labelselect, menu);
		return true;
	}
}
