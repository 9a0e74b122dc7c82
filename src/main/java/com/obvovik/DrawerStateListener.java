/*
 * Drawer toggle that keeps the activity in step with the drawer. On open it clears list focus and
 * highlights the current diary mode. On open and on close it has the options menu rebuilt.
 */
package com.obvovik;

import android.app.Activity;
import android.view.View;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.drawerlayout.widget.DrawerLayout;

class DrawerStateListener extends ActionBarDrawerToggle {
	final OBVOVIK activity;
	
	// Constructor
	DrawerStateListener(OBVOVIK obvovik, Activity hostActivity, DrawerLayout dl, 
			int openResID, int closeResID) {
		super(hostActivity, dl, openResID, closeResID);
		activity = obvovik;
	}
	// Resets the drawer list focus and refreshes the diary list
	@Override
    public void onDrawerOpened(View view) {
		activity.drawerList.clearFocus();
		// The highlighted row index is the diary mode value, so the highlight follows the current
		// mode.
		activity.diaryAdapter.setSelectedIndex(activity.diaryMode);
        activity.diaryAdapter.notifyDataSetChanged();
		activity.invalidateOptionsMenu();
    }

	@Override
    public void onDrawerClosed(View view) {
		activity.invalidateOptionsMenu();
    }
}
