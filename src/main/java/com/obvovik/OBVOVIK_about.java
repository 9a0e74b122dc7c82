package com.obvovik;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;

/** Class OBVOVIK_about: 
*
*   activity showing the about information
*/
public class OBVOVIK_about extends PreferenceActivity {

	/** Function onCreate
	*   gets called by the operating system when the activity is created
	 */
    @Override
    @SuppressLint("NewApi")
	public void onCreate(Bundle savedInstanceState) {
    	// MODE_MULTI_PROCESS makes the file be re-read, so values written by another process are
    	// seen.
    	SharedPreferences prefs = getSharedPreferences("com.obvovik_preferences",Context.MODE_MULTI_PROCESS);
    	// Night color scheme
    	boolean night_mode = prefs.getBoolean("Obvovik:Theme",false);
        // The theme must be set before super.onCreate, or the views are built with the default
        // theme.
        if(night_mode == true) {
        	setTheme(R.style.DarkTheme);
        }
        else{
        	setTheme(R.style.LightTheme);
        }
        super.onCreate(savedInstanceState);
        
        // Set some resources
        ActionBar ab = getActionBar();
        // The up arrow shown here is handled by onOptionsItemSelected, which finishes the screen.
        ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_HOME_AS_UP);
        
		// If the package info lookup throws, the title falls back to the bare name with no
		// version.
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			ab.setTitle("Obvovik V" + pInfo.versionName);
		} catch(Exception e) {
			ab.setTitle("Obvovik");
		}
        ab.setSubtitle(R.string.Copyright);
        // The gradient runs left to right between two colour integers taken from resources.
        GradientDrawable gd = new GradientDrawable(
        		GradientDrawable.Orientation.LEFT_RIGHT,
        		new int[] {getResources().getInteger(R.integer.gradient_start),
        		getResources().getInteger(R.integer.gradient_end)});
        ab.setBackgroundDrawable(gd);
		// Change color of the status bar, if possible
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
	        Window window = this.getWindow();
        	// System bar backgrounds must be drawn and translucency cleared, or setStatusBarColor
        	// has no visible effect.
        	window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        	window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        	window.setStatusBarColor(this.getResources().getColor(R.color.status_bar_color));
        }
        // Load preferences
        boolean fullVersion = prefs.getBoolean("FullVersion",false);
		if(fullVersion == false) {
			// The key package counts as installed unless the lookup throws NameNotFoundException.
			boolean keyInstalled = true;
			PackageManager packageManager = this.getPackageManager();
			try {
				packageManager.getPackageInfo("com.storicalicensekey",PackageManager.GET_META_DATA);
			} catch(PackageManager.NameNotFoundException e) {
					keyInstalled = false;
			}
			if(keyInstalled == false) {
    			addPreferencesFromResource(R.xml.aboutsettings);
			}
			else{
	    		addPreferencesFromResource(R.xml.aboutsettings2);
			}
		} else {
    		addPreferencesFromResource(R.xml.aboutsettings2);
		}        
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    }
    
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Take no action, simply ignore a possible configuration change
		super.onConfigurationChanged(newConfig);
	}
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every menu selection finishes the activity and reports the event as handled.
		this.finish();
		return true; 
	}
}
