/*
 * Message handler for the sensors activity, run on the looper of the thread that created it. what
 * 1 finishes the activity and 4 shows a help toast. 2 enables the map, media and timeline buttons
 * on the first summary, then only refreshes the list. 3 inserts a new entry sorted by description
 * and keeps the symbol, unit and visualization lists aligned with it.
 */
package com.obvovik;

import android.os.Handler;
import android.os.Message;
import android.view.Gravity;

import com.obvovik.helpers.ToastHelper;

class SensorsHandler extends Handler {
	final OBVOVIK_sensors sensors;
	
	/* Constructor */
	SensorsHandler(OBVOVIK_sensors sensors) {
		super();
		this.sensors = sensors;
	}
	@Override
	public void handleMessage(Message message) {
		switch(message.what) {
		// Abort
		case 1:
			sensors.finish();
			break;
		// Dispatching failed
		case 4:
			ToastHelper.showToastAt(sensors.getApplicationContext(),R.string.help_sensordispatcher, 
			Gravity.CENTER_VERTICAL, 0, 0);
			break;
		// Summary finished
		case 2:
			// The first summary message enables the buttons and clears the flag. Later ones only
			// refresh the list.
			if(sensors.summaryDisabled == true) {
				if(sensors.hasLocation == true) {
					sensors.mapButton.setAlpha(255);
					sensors.mapButton.setEnabled(true);
				}
				if(sensors.mediaFound == true) {
					sensors.mediaButton.setAlpha(255);
					sensors.mediaButton.setEnabled(true);
				}
				if(sensors.hasSymbols == true) {
					sensors.timelineButton.setAlpha(255);
					sensors.timelineButton.setEnabled(true);
				}
				sensors.summaryDisabled = false;
			} else {
				if(sensors.symbols.size() > 0) {
					sensors.adapter.notifyDataSetChanged();
				}
			}				
			break;
		// New data entry
		case 3: 
			sensors.adapter.add(message.getData().getString("Description"));
			// After sorting, the description's position is the index used in the parallel lists.
			// For example, adding B to A, C gives position 1, so the symbol, unit and type are
			// inserted at 1. With duplicate descriptions, getPosition returns the first match.
			sensors.adapter.sort(new SensorNameComparator(this));
			int index = sensors.adapter.getPosition(message.getData().getString("Description"));
			sensors.symbols.add(index, message.getData().getString("Symbol"));
			sensors.units.add(index, message.getData().getString("Unit"));
			sensors.visualizationTypes.add(index, message.getData().getInt("Visualization"));
			break;
			
		}
	}
}
