/*
 * Message handler for the trends activity, run on the looper of the thread that created it. what 1
 * finishes the activity and 4 shows a help toast. On the first summary, 2 hides the progress bar
 * and enables the map, media and timeline buttons for the data found, plus search if any of them
 * applies. After that, 2 only refreshes the list. 3 inserts a description in sorted order and
 * keeps the symbol, unit and visualization lists at the same index.
 */
package com.obvovik;

import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;

import com.obvovik.helpers.ToastHelper;

class TrendsHandler extends Handler {
	final OBVOVIK_trends trends;
	
	/* Constructor */
	TrendsHandler(OBVOVIK_trends trends) {
		super();
		this.trends = trends;
	}
	@Override
	public void handleMessage(Message message) {
		switch(message.what) {
		// Abort
		case 1:
			trends.finish();
			break;
		// Dispatching failed
		case 4:
			ToastHelper.showToastAt(trends.getApplicationContext(),R.string.help_trenddispatcher, 
			Gravity.CENTER_VERTICAL, 0, 0);
			break;
		// Summary finished
		case 2:
			// The progress bar is hidden on every summary message, whichever branch follows.
			trends.progressBar.setVisibility(View.INVISIBLE);
			if(trends.suppressAnnotations == true) {
				if(trends.hasMap == true) {
					trends.mapButton.setAlpha(255);
					trends.mapButton.setEnabled(true);
				}
				if(trends.hasMedia == true) {
					trends.mediaButton.setAlpha(255);
					trends.mediaButton.setEnabled(true);
				}
				if(trends.hasOther == true) {
					trends.timelineButton.setAlpha(255);
					trends.timelineButton.setEnabled(true);
				}
	    		trends.suppressAnnotations = false;
	    		// Search is enabled only when at least one of map, media or other data exists.
	    		if(trends.hasMap == true || trends.hasMedia == true || trends.hasOther == true) {
	    			trends.searchButton.setAlpha(255);
	    			trends.searchButton.setEnabled(true);
	    		}
			} else {
				if(trends.symbols.size() > 0) {
					trends.visualizationAdapter.notifyDataSetChanged();
				}
			}				
			break;
		// New data entry
		case 3: 
			trends.visualizationAdapter.add(message.getData().getString("Description"));
			trends.visualizationAdapter.sort(new TrendNameComparator(this));
			// The sorted position of the new description is the insert index for all three
			// parallel lists. With duplicate descriptions, getPosition returns the first one.
			int index = trends.visualizationAdapter.getPosition(message.getData().getString("Description"));
			trends.symbols.add(index, message.getData().getString("Symbol"));
			trends.units.add(index, message.getData().getString("Unit"));
			trends.visualizationTypes.add(index, message.getData().getInt("Visualization"));
			break;
			
		}
	}
}
