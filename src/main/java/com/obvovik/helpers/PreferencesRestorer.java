/*
 * Swaps the app's shared preferences file for a backup copy while carrying over a fixed set of
 * settings from before the swap. The single method first reads each listed key from the current
 * preferences into a local. It then deletes the preferences XML and copies the backup file's bytes
 * into its place. Next it fetches the preferences again and writes every captured value back
 * through one editor, so for those keys the value from before the restore wins over the backup's,
 * while keys not listed keep whatever the backup holds. The order matters: reading after the copy
 * would capture the backup's values instead.
 */
package com.obvovik.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;

public class PreferencesRestorer
	{
	// Replaces the preferences file with the given backup file, keeping the current values of the listed settings.
	public static void restore(Context context, File backupFile) 
		{
		// Reads come from this instance before the file is replaced; the same name is reopened
		// after the copy, and the XML file deleted below carries this name with an .xml suffix.
		SharedPreferences sp = context.getSharedPreferences("com.obvovik_preferences", Context.MODE_MULTI_PROCESS);
				
		// Each read returns the given default when the key is absent, and that default is later
		// written back as a real entry, so after restore every listed key exists. The typed
		// getters throw ClassCastException when a key holds another type, and these reads are
		// outside any try, so such a value ends the method before the preferences file is touched.
		long SyncTimestamp;
		SyncTimestamp = sp.getLong("SyncTimestamp", 0);
		
		long DiscoverTimestamp;
		DiscoverTimestamp = sp.getLong("DiscoverTimestamp", 0);
		
		String SystemHandlerLastSeen;
		SystemHandlerLastSeen = sp.getString("SystemHandler::lastSeen", "");
		
		int Version;
		Version= sp.getInt("Version", 0);
		
		boolean TablesExists = sp.getBoolean("AIRS_local::TablesExists", false);
		boolean Tables2Exists = sp.getBoolean("AIRS_local::Tables2Exists", false);
		boolean copy_template = sp.getBoolean("AIRS_local::copy_template", false);
		
		String MusicPlayerHandlerMusic = sp.getString("MusicPlayerHandler::Music", "");
		
    	String AdaptiveGPS_WiFis;
    	AdaptiveGPS_WiFis = sp.getString("LocationHandler::AdaptiveGPS_WiFis", "");
    	
    	int diaryMode;
    	diaryMode = sp.getInt("OBVOVIK:diaryMode", 0);
    	
    	// Profile values such as age and weight are stored as strings, defaults included, and are
    	// written back as strings.
    	boolean male = sp.getBoolean("Obvovik:male", true);
    	String age = sp.getString("Obvovik:age", "25");
    	String weight =  sp.getString("Obvovik:weight", "80");
    	String steplength =  sp.getString("Obvovik:steplength", "70");
    	String stepgoal =  sp.getString("Obvovik:stepgoal", "6000");
		String home = sp.getString("Obvovik:home", ""); 
		String work = sp.getString("Obvovik:work", ""); 
		
		String temperaturePreference = sp.getString("OBVOVIK::conversion:temperature", "0");
		String speedPreference = sp.getString("OBVOVIK::conversion:speed", "mph");
		String ramPreference = sp.getString("OBVOVIK::conversion:ram", "MB");
		
		String TagExclusions = sp.getString("Obvovik:TagExclusions", "");

		boolean galleryPanelIcon = sp.getBoolean("Obvovik::GalleryPanelIcon", true);
		boolean galleryPanelText = sp.getBoolean("Obvovik::GalleryPanelText", true);
		boolean mapPanelIcon = sp.getBoolean("Obvovik::MapPanelIcon", true);
		boolean mapPanelText = sp.getBoolean("Obvovik::MapPanelText", true);
		
		boolean Theme = sp.getBoolean("Obvovik:Theme", true);
		
		int MapPlayInterval = sp.getInt("Obvovik::MapPlayInterval", 1000);
		
		float MapCurrentZoomLevel = sp.getFloat("Obvovik::MapCurrentZoomLevel", 15);
		
		// first_start is read only from the OBVOVIK key; the AIRS_local key of the same name is
		// never read.
		boolean copied_AIRS = sp.getBoolean("OBVOVIK::copied_AIRS", false);
		boolean copied_AIRS2 = sp.getBoolean("OBVOVIK::copied_AIRS2", false);
		boolean first_start = sp.getBoolean("OBVOVIK::first_start", false);
		
		boolean template_copied = sp.getBoolean("Obvovik::template_copied", false);
		
		String lastImportedFile = sp.getString("Obvovik:last_imported_file", "");
		String templateUsed = sp.getString("Obvovik::template_used", "");

		boolean discoverThisDay = sp.getBoolean("Obvovik::Discover_this_day", true);
		boolean DB_storage = sp.getBoolean("Obvovik:DB_storage", true);
		
		String EventsMax = sp.getString("Obvovik::EventsMax", "10");
		String MarkerInterval = sp.getString("Obvovik::MarkerInterval", "10");
		String ContextPanel_Timeout = sp.getString("OBVOVIK::contextpanel_timeout", "10000");
		String ContextPanel_FontSizes = sp.getString("OBVOVIK::contextpanel_fontsizes", "18");
		String MarkerMax = sp.getString("Obvovik::MarkerMax", "400");
		String MapStroke = sp.getString("Obvovik::MapStroke", "6");
		int MapMarkerOpacity = sp.getInt("Obvovik::mapViewer_markerOpacity", 80);
		int ShowTrack = sp.getInt("Obvovik::ShowTrack", 0);
		boolean MapFullScreen = sp.getBoolean("Obvovik::Map_FullScreen", true);
		
		boolean TimelineGrid = sp.getBoolean("Obvovik::Timeline_showGrid", true);
		String TimelineRepeat = sp.getString("Obvovik::Timeline_repeat", "250");
		int TimelineSeekSpeed = sp.getInt("Obvovik::Timeline_seekSpeed", 90);
		
		int timeline_primarysensor_colour = sp.getInt("OBVOVIK:timeline_primarysensor_color", Color.GREEN);
		int timeline_secondarysensor_colour = sp.getInt("OBVOVIK:timeline_secondarysensor_color", -1996554240);
		
		int tagcloud_color = sp.getInt("OBVOVIK:tagcloud_color", Color.BLUE);
		int tagcloud_fontsize = sp.getInt("Obvovik:tagcloud_fontsize", 14);
		
		String highlightInterval = sp.getString("OBVOVIK:highlightInterval", "5000");
		
		int skin_weekdaynames = sp.getInt("OBVOVIK:skin_weekdaynames2", -2008791996);
		int skin_dayswithoutrecording = sp.getInt("OBVOVIK:skin_dayswithoutrecording2", -2006555034);
		int skin_recordingswithoutannotation = sp.getInt("OBVOVIK:skin_recordingswithoutannotation2", -2009871105);
		int skin_recordingswithannotation = sp.getInt("OBVOVIK:skin_recordingswithannotation2", -13369498);		
		int skin_dayswithsearchresult = sp.getInt("OBVOVIK:skin_dayswithsearchresult", -52378);
		
		boolean CameraDefault = sp.getBoolean("MediaWatcherHandler::CameraDefault", true);
		
		String CameraDirectory = sp.getString("MediaWatcherHandler::CameraDirectory", "");
		String CameraDirectory2 = sp.getString("MediaWatcherHandler::CameraDirectory2", "");
		String CameraDirectory3 = sp.getString("MediaWatcherHandler::CameraDirectory3", "");
		String CameraDirectory4 = sp.getString("MediaWatcherHandler::CameraDirectory4", "");
		String CameraDirectory5 = sp.getString("MediaWatcherHandler::CameraDirectory5", "");
		String CameraDirectory6 = sp.getString("MediaWatcherHandler::CameraDirectory6", "");
		String CameraDirectory7 = sp.getString("MediaWatcherHandler::CameraDirectory7", "");
		String CameraDirectory8 = sp.getString("MediaWatcherHandler::CameraDirectory8", "");
		String CameraDirectory9 = sp.getString("MediaWatcherHandler::CameraDirectory9", "");						
		
		// The count of event slots to carry over starts at 5, is parsed from a string setting,
		// then clamped: "0" or "-3" gives 5, "80" gives 50, "12" gives 12. A non-numeric string,
		// or a non-string value, makes the call throw before the assignment, so 5 stays.
		int STORICApreferencesEventsNumber = 5;
		try
			{
			STORICApreferencesEventsNumber = Integer.parseInt(sp.getString("EventButtonHandler::MaxEventDescriptions", "5"));
			if (STORICApreferencesEventsNumber < 1)
				STORICApreferencesEventsNumber = 5;
			
			if (STORICApreferencesEventsNumber > 50)
				STORICApreferencesEventsNumber = 50;
			}
		catch (Exception e)
			{
			// keep the default on an invalid number
			}
		
		
		// The selected event is carried over on its own, apart from the slot count.
		String EventSelected = sp.getString("EventButtonHandler::EventSelected", "");
		
		// Holds Event0 through Event(N-1); with N = 5 that is Event0 to Event4. Slots at N or
		// above are not captured, so they keep the backup's values, and MaxEventDescriptions
		// itself is not written back, leaving the backup's count in place.
		String[] EventStrings= new String[STORICApreferencesEventsNumber];
		
		for (int i=0; i< STORICApreferencesEventsNumber; i++)
			EventStrings[i] = sp.getString("EventButtonHandler::Event" + Integer.toString(i), "");
		
		
		
		// The relative path goes from the files directory to the sibling shared_prefs directory.
		// The fixed path below is used only when that file does not exist and the fixed folder does.
		File prefsFile = new File(context.getFilesDir(), "../shared_prefs/com.obvovik_preferences.xml");
		// If the relative file is absent but the fixed folder exists, that folder's XML is used;
		// if neither holds, the relative path stays and the delete below simply fails.
		if (!prefsFile.exists() && new File("/dbdata/databases/com.obvovik/shared_prefs").isDirectory())
			{
			prefsFile = new File("/dbdata/databases/com.obvovik/shared_prefs/com.obvovik_preferences.xml");
			}
		
		try
			{
			// A failed delete only logs; the FileOutputStream opened next truncates or creates the
			// file anyway, so the copy still replaces the content.
			if (!prefsFile.delete())
				Log.e("Obvovik", "Didn't delete");
		
			// Both streams are closed also when opening or copying fails.
			try (FileInputStream fis = new FileInputStream(backupFile);
			     FileOutputStream fos = new FileOutputStream(prefsFile))
				{
		    // Channels let the whole copy happen in one call, from position 0 with the full source
		    // size as the byte count.
		    FileChannel src = fis.getChannel();
		    FileChannel dst = fos.getChannel();
		    
		    dst.transferFrom(src, 0, src.size());
		    // Close the channels
		    src.close();
		    dst.close();
		     
		    fis.close();
		    fos.close();
				}
			}
		catch (Exception e)
			{
			// Any failure here, such as a missing backup or an unwritable target, is logged and
			// the method goes on, so the captured values are still written into whatever file the
			// preferences then load.
			Log.e("Obvovik", e.toString());
			}
		
		// Fetching again with MODE_MULTI_PROCESS makes Android check whether the file changed on
		// disk and reload it, so the editor applies to the copied backup rather than the old
		// in-memory map.
		sp = context.getSharedPreferences("com.obvovik_preferences", Context.MODE_MULTI_PROCESS);
		SharedPreferences.Editor editor = sp.edit();
		
		// Each put below overrides the backup's value for that key with the one captured before
		// the copy; keys not put here are left as the backup has them.
		editor.putLong("SyncTimestamp", SyncTimestamp);
		editor.putLong("DiscoverTimestamp", DiscoverTimestamp);

		editor.putString("SystemHandler::lastSeen", SystemHandlerLastSeen);
		
		editor.putInt("Version", Version);
		
		editor.putBoolean("AIRS_local::TablesExists", TablesExists);
		editor.putBoolean("AIRS_local::Tables2Exists", Tables2Exists);
		// The value read from "OBVOVIK::first_start" is written under this key and under
		// "OBVOVIK::first_start" below.
		editor.putBoolean("AIRS_local::first_start", first_start);
		editor.putBoolean("AIRS_local::copy_template", copy_template);
		
		editor.putString("MusicPlayerHandler::Music", MusicPlayerHandlerMusic);

		editor.putString("LocationHandler::AdaptiveGPS_WiFis", AdaptiveGPS_WiFis);
		
		editor.putInt("OBVOVIK:diaryMode", diaryMode);
		
		editor.putBoolean("Obvovik:male", male);
		editor.putString("Obvovik:age", age);
		editor.putString("Obvovik:weight", weight);
		editor.putString("Obvovik:steplength", steplength);
		editor.putString("Obvovik:stepgoal", stepgoal);
		editor.putString("Obvovik:home", home);
		editor.putString("Obvovik:work", work);

		editor.putString("OBVOVIK::conversion:temperature", temperaturePreference);
		editor.putString("OBVOVIK::conversion:speed", speedPreference);
		editor.putString("OBVOVIK::conversion:ram", ramPreference);
		
		editor.putString("Obvovik:TagExclusions", TagExclusions);
		
		
		editor.putBoolean("Obvovik::GalleryPanelIcon", galleryPanelIcon);
		editor.putBoolean("Obvovik::GalleryPanelText", galleryPanelText);
		editor.putBoolean("Obvovik::MapPanelIcon", mapPanelIcon);
		editor.putBoolean("Obvovik::MapPanelText", mapPanelText);
		
		editor.putBoolean("Obvovik:Theme", Theme);
		
		// Each value goes back with the same typed put it was read with, so later getInt or
		// getFloat calls for these keys find the matching type.
		editor.putInt("Obvovik::MapPlayInterval", MapPlayInterval);
		
		editor.putFloat("Obvovik::MapCurrentZoomLevel", MapCurrentZoomLevel);
		
		editor.putBoolean("OBVOVIK::copied_AIRS", copied_AIRS);
		editor.putBoolean("OBVOVIK::copied_AIRS2", copied_AIRS2);
		editor.putBoolean("OBVOVIK::first_start", first_start);
		
		editor.putBoolean("Obvovik::template_copied", template_copied);
		
		editor.putString("Obvovik:last_imported_file", lastImportedFile);
		editor.putString("Obvovik::template_used", templateUsed);

		editor.putString("Obvovik::EventsMax", EventsMax);
		editor.putString("Obvovik::MarkerInterval", MarkerInterval);
		editor.putString("OBVOVIK::contextpanel_timeout", ContextPanel_Timeout);
		editor.putString("OBVOVIK::contextpanel_fontsizes", ContextPanel_FontSizes);
		editor.putString("Obvovik::MarkerMax", MarkerMax);
		editor.putString("Obvovik::MapStroke", MapStroke);
		editor.putInt("Obvovik::mapViewer_markerOpacity", MapMarkerOpacity);
		editor.putInt("Obvovik::ShowTrack", ShowTrack);
		editor.putBoolean("Obvovik::Map_FullScreen", MapFullScreen);
		
		editor.putBoolean("Obvovik::Timeline_showGrid", TimelineGrid);
		editor.putString("Obvovik::Timeline_repeat", TimelineRepeat);
		editor.putInt("Obvovik::Timeline_seekSpeed", TimelineSeekSpeed);
		
		editor.putInt("OBVOVIK:timeline_primarysensor_color", timeline_primarysensor_colour);			
		editor.putInt("OBVOVIK:timeline_secondarysensor_color", timeline_secondarysensor_colour);

		editor.putInt("OBVOVIK:tagcloud_color", tagcloud_color);			
		editor.putInt("Obvovik:tagcloud_fontsize", tagcloud_fontsize);	
		
		editor.putString("OBVOVIK:highlightInterval", highlightInterval);
		
		editor.putInt("OBVOVIK:skin_weekdaynames2", skin_weekdaynames);
		editor.putInt("OBVOVIK:skin_dayswithoutrecording2", skin_dayswithoutrecording);
		editor.putInt("OBVOVIK:skin_recordingswithoutannotation2", skin_recordingswithoutannotation);
		editor.putInt("OBVOVIK:skin_recordingswithannotation2", skin_recordingswithannotation);
		editor.putInt("OBVOVIK:skin_dayswithsearchresult", skin_dayswithsearchresult);
		
		
		
		editor.putBoolean("Obvovik::Discover_this_day", discoverThisDay);
		
		editor.putBoolean("Obvovik:DB_storage", DB_storage);
		
		editor.putBoolean("MediaWatcherHandler::CameraDefault", CameraDefault);

		editor.putString("MediaWatcherHandler::CameraDirectory", CameraDirectory);
		editor.putString("MediaWatcherHandler::CameraDirectory2", CameraDirectory2);
		editor.putString("MediaWatcherHandler::CameraDirectory3", CameraDirectory3);
		editor.putString("MediaWatcherHandler::CameraDirectory4", CameraDirectory4);
		editor.putString("MediaWatcherHandler::CameraDirectory5", CameraDirectory5);
		editor.putString("MediaWatcherHandler::CameraDirectory6", CameraDirectory6);
		editor.putString("MediaWatcherHandler::CameraDirectory7", CameraDirectory7);
		editor.putString("MediaWatcherHandler::CameraDirectory8", CameraDirectory8);
		editor.putString("MediaWatcherHandler::CameraDirectory9", CameraDirectory9);
		
		// Writes the same N slots that were read, reusing the clamped count, so the index range
		// always matches the array length.
		for (int i = 0; i< STORICApreferencesEventsNumber;i++)
			editor.putString("EventButtonHandler::Event" + Integer.toString(i), EventStrings[i]);
		
		editor.putString("EventButtonHandler::EventSelected", EventSelected);
		// commit writes to disk synchronously before returning, so code running after restore
		// reads the merged file; all puts above land in this one write.
		editor.commit();
		
		}
	
	}
