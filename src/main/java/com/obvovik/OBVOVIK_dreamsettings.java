package com.obvovik;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/** Class OBVOVIK_dreamsettings: 
*
*   preference screen for the dream settings
*/
public class OBVOVIK_dreamsettings extends PreferenceActivity {
	
	/** Function onCreate
	*   gets called by the operating system when the activity is created
	 */
    @Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // All screen content comes from the dreamsettings XML resource; no other setup is done
        // here.
        addPreferencesFromResource(R.xml.dreamsettings);
    }
    
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
