/*
 * Shows one day's recorded events as a story, one at a time, with each event's text, photo and
 * location on a Google Map, and plays them in sequence. onCreate reads preferences and asks for
 * the map. onMapReady stores the map and starts LoadEventsTask, which fills the media panel's data
 * source and sizes the per-event arrays. Only after that does showCurrentEvent run for the event
 * at eventIndex. Buttons, menu items, volume keys and the seek bar change eventIndex, playState
 * and mapMode. They post messages to the handler, whose PLAY_STEP messages drive playback.
 */
package com.obvovik.visualizations;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.format.Time;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.obvovik.R;
import com.obvovik.OBVOVIK;
import com.obvovik.add.LocationLabelDialog;
import com.obvovik.helpers.AboutDialog;
import com.obvovik.helpers.LocationInfoDialog;
import com.obvovik.helpers.ScreenshotHelper;
import com.obvovik.helpers.ToastHelper;
import com.obvovik.helpers.TimezoneReader;
import com.obvovik.helpers.VerticalSeekBar;
import com.obvovik.visualizations.story.MediaPanelFragment;
import com.obvovik.visualizations.story.SeriesStats;
import com.obvovik.visualizations.story.Story;
import com.obvovik.visualizations.story.StoryBuilder;
import com.obvovik.visualizations.story.StoryLabels;

import java.io.File;

/**
 * The activity is its own listener for map readiness, view clicks, seek bar moves, marker clicks
 * and map snapshots, so all of these callbacks share the fields below.
 */
@SuppressLint({ "NewApi", "NewApi", "NewApi", "NewApi" })
public class StoryViewActivity extends Activity implements OnMapReadyCallback,
                                                             View.OnClickListener,
                                                             SeekBar.OnSeekBarChangeListener,
                                                             GoogleMap.OnMarkerClickListener,
                                                             GoogleMap.SnapshotReadyCallback
{
   // Stays null until onMapReady. Every use in this class comes after the map is ready: the load
   // task starts there, and the map modes return before touching the map while noMapData is still
   // true.
   private GoogleMap googleMap;
   private Context appContext;
   private View fullView;
   // Used both to format the altitude text in marker snippets and to show the info dialog when a
   // marker is clicked.
   private LocationInfoDialog valueFormatter;
   // Re-read from panelFragment.dataSource each time an event is shown, so it follows the latest
   // load.
   private StoryBuilder eventList;
   private Story currentEvent;
   // pinIcon marks the event's other recorded positions. eventIcon marks the event's own position
   // and is taken from StoryLabels.currentIcon right after the description is built.
   private BitmapDescriptor pinIcon, eventIcon;
   MapFragment mapFragment;

   private ImageView backgroundImage;
   private VerticalSeekBar seekBar;
   private ImageButton playButton, pauseButton, mapResizeButton, streetViewButton;
   ImageButton locationAddButton;
   private MediaPanelFragment panelFragment;
   private ActionBar actionBar;
   public static TextView eventText;
   private SharedPreferences preferences;
   private SharedPreferences.Editor preferencesEditor;

   // Parallel to eventBitmaps and indexed by event index. Both arrays are sized to eventCount by
   // the load task, and a slot is filled the first time that event's image is shown.
   private String[] eventImageKeys;

   // Several slots can hold the same Bitmap object when events share an image key.
   private Bitmap[] eventBitmaps;
   AlertDialog speedDialog;
   private SeekBar speedSeekBar;
   // Set in onDestroy and checked in onPostExecute, so a load that finishes after the activity is
   // gone leaves the views alone.
   private boolean destroyed = false;
   // mapVisible is the user's menu choice. noMapData is true when the current event has no
   // position. Either one makes the map modes return early, leaving the map hidden.
   private boolean mapVisible = true;
   private boolean noMapData = true;
   // True only when the position came from a "GI" value. A position read from photo EXIF leaves it
   // false, which keeps the location add button hidden.
   private boolean hasLocation;
   // Position of the last event that had one. Street view and the location label dialog use these
   // values.
   private double latitude, longitude;
   boolean hasImage = false;
   // The mode to restore when the map is switched back on from the menu.
   private int previousMapMode;
   // Starts at INITIAL_PAUSE (1), in which the seek bar and pause button are hidden.
   int playState = 1;
   // Selects a row of StoryLabels.relatedCodes, which decides which codes are loaded.
   private int diaryMode = 0;
   private Bundle intentExtras;
   // Worked out per event in showCurrentEvent and applied again each time MAP_AND_PHOTO is laid
   // out.
   private int locationAddVisibility = View.INVISIBLE;
   private long markerInterval;  // The StoryBuilder clustering time interval
   private long eventTime;       // The time of the day for which events are requested
   public long timePressed = -1; // The time of an event pressed in another view
   int eventIndex = 0;           // Holds the index of the event currently being shown.
   int eventCount;
   // Play states and handler message codes share numbers: PLAY and SPEED_CHANGE are both 2, and
   // PAUSE and MAP_DISPLAY are both 3. They stay apart because states only live in playState and
   // codes only go into handler messages.
   private static final int INITIAL_PAUSE  = 1;
   static final int PLAY           = 2;
   static final int PAUSE          = 3;
   static final int SPEED_CHANGE   = 2;
   static final int MAP_DISPLAY    = 3;
   // Map display modes
   private static final int PHOTO_ONLY     = 1;
   private static final int MAP_AND_PHOTO  = 2;
   private static final int MAP_ONLY       = 3;
   // Milliseconds between play steps. The volume keys keep it between 800 and 4000, and it is
   // saved in onDestroy.
   int playInterval = 1000;

   // The activity hands itself to this handler, and every delayed or repeated action in this class
   // is a message posted to it.
   public final Handler handler = new StoryViewHandler(this);
   
   // Records the mode first, then hides the map view, then sizes the map and the play button for
   // that mode. The two map modes return early when there is no position or the map is switched
   // off. In that case mapMode still holds the requested mode, the map stays hidden and
   // MAP_DISPLAY is not posted.
   private void applyMapMode ( int mode)
   {
      mapMode = mode;
      // Hidden before every branch, so a branch that returns early leaves no visible map.
      mapFragment.getView().setVisibility(View.INVISIBLE);
      switch (mapMode )
      {
        case PHOTO_ONLY:
          mapResizeButton.setVisibility(View.INVISIBLE);
          streetViewButton.setVisibility(View.INVISIBLE);
          // A height of 0 collapses the map while it stays anchored above the panel.
          RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 0);
          p.addRule(RelativeLayout.ABOVE,R.id.story_panel);
          p.addRule(RelativeLayout.ALIGN_PARENT_LEFT,RelativeLayout.TRUE);
          p.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,RelativeLayout.TRUE);
          mapFragment.getView().setLayoutParams(p);
          // The play button sits at the bottom right of the photo.
          RelativeLayout.LayoutParams p0 = new RelativeLayout.LayoutParams( (int)getResources().getDimension(R.dimen.round_button_size),
              (int)getResources().getDimension(R.dimen.round_button_size));
          p0.addRule(RelativeLayout.ALIGN_BOTTOM, backgroundImage.getId());
          p0.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,RelativeLayout.TRUE);
          playButton.setLayoutParams(p0);
          break;
        case MAP_AND_PHOTO:
          // Use intermediate size
          if ( noMapData || !mapVisible)
            return;
          // Resize and street view only make sense with a visible map.
          mapResizeButton.setVisibility(View.VISIBLE);
          streetViewButton.setVisibility(View.VISIBLE);
          // The map row is 96 dp. Multiplying by the display density turns that into pixels, for
          // example 96 × 2.0 = 192 px on a density-2 screen.
          RelativeLayout.LayoutParams p1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 
                   (int)(96*getResources().getDisplayMetrics().density));
          p1.addRule(RelativeLayout.ABOVE,R.id.story_panel);
          p1.addRule(RelativeLayout.ALIGN_PARENT_LEFT,RelativeLayout.TRUE);
          p1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,RelativeLayout.TRUE);
          mapFragment.getView().setLayoutParams(p1);
          RelativeLayout.LayoutParams p10 = new RelativeLayout.LayoutParams((int)getResources().getDimension(R.dimen.round_button_size),
                                   (int)getResources().getDimension(R.dimen.round_button_size));
          p10.addRule(RelativeLayout.ALIGN_BOTTOM, backgroundImage.getId());
          p10.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,RelativeLayout.TRUE);
          playButton.setLayoutParams(p10);
          // The map toolbar is switched off again in each map mode, as it is in onMapReady.
          googleMap.getUiSettings().setMapToolbarEnabled(false);
          // The photo area only shows when an image was actually decoded for this event.
          if ( !hasImage)
            backgroundImage.setVisibility(View.INVISIBLE);
          else
            backgroundImage.setVisibility(View.VISIBLE);
          locationAddButton.setVisibility(locationAddVisibility);
          break;        
        case MAP_ONLY:
          // Use largest size
          if ( noMapData || !mapVisible)
            return;
          // In map-only mode the resize button leads back to the photo, so it is removed (GONE)
          // when there is no photo.
          if ( hasImage )
            mapResizeButton.setVisibility(View.VISIBLE);
          else
            mapResizeButton.setVisibility(View.GONE);
          streetViewButton.setVisibility(View.VISIBLE);
          // The map fills the space between the event text and the panel.
          RelativeLayout.LayoutParams p2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, 
                                                                           RelativeLayout.LayoutParams.WRAP_CONTENT);  
          p2.addRule(RelativeLayout.BELOW,eventText.getId());
          p2.addRule(RelativeLayout.ABOVE,R.id.story_panel);
          mapFragment.getView().setLayoutParams(p2);
          googleMap.getUiSettings().setMapToolbarEnabled(false);
          RelativeLayout.LayoutParams p3 = new RelativeLayout.LayoutParams((int)getResources().getDimension(R.dimen.round_button_size),
                                                                        (int)getResources().getDimension(R.dimen.round_button_size));
          // Here the play button follows the bottom of the map instead of the photo.
          p3.addRule(RelativeLayout.ALIGN_BOTTOM, mapFragment.getView().getId());
          p3.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,RelativeLayout.TRUE);
          playButton.setLayoutParams(p3);
          // Map-only hides the photo and the location add button whatever their earlier state.
          backgroundImage.setVisibility(View.INVISIBLE);
          locationAddButton.setVisibility(View.INVISIBLE);
          break;
        // An unknown mode posts nothing.
        default:
          return;
      }
      // The map display work after layout is left to the handler; this method itself never makes
      // the map view visible.
      handler.sendMessage(handler.obtainMessage(MAP_DISPLAY));  
   }
   
   // Shows the image for imageKey at eventIndex, reusing a bitmap from any slot that already holds
   // the same key. For example, if slot 0 holds key "a" and event 3 also uses "a", eventBitmaps[3]
   // becomes eventBitmaps[0] without a second decode. When there is no key or no bitmap, it falls
   // back to map-only when the event has a position. Otherwise it shows a placeholder drawable.
   void showEventImage ( String imageKey )
   {
     if ( imageKey != null )
     {
       // Reuse a bitmap already decoded for the same image key
       int j = -1;
       // Empty slots are skipped. The search can also find the current slot if its key was stored
       // by an earlier call.
       for (int i = 0; i < eventCount; i++)
       {
          if ( eventImageKeys[i] == null )
             continue;
          if ( eventImageKeys[i].compareTo(imageKey) == 0 )
          {
             j = i;
             break;
          }
       }
       eventImageKeys[eventIndex] = imageKey;
       if ( j == -1 )
          eventBitmaps[eventIndex] = CameraFigureLoader.decodeScaledBitmap(imageKey,backgroundImage.getWidth(),
                backgroundImage.getHeight());
       else
          eventBitmaps[eventIndex] = eventBitmaps[j];
       // hasImage is only set here. showCurrentEvent clears it for each new event.
       if ( eventBitmaps[eventIndex] != null )
       {
          backgroundImage.setImageBitmap(eventBitmaps[eventIndex]);
          backgroundImage.setVisibility(View.VISIBLE);
          backgroundImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
          backgroundImage.forceLayout();
          hasImage = true;
       }
       else
          applyMapMode(MAP_AND_PHOTO);
     }
     // Without an image: map-only if the event has a position, otherwise the placeholder picture.
     if ( !hasImage )
     {
        if ( !noMapData )
          applyMapMode(MAP_ONLY);
        else
        {
          // Because noMapData is true here, this call hides the map and returns early, so only the
          // placeholder below is visible.
          applyMapMode(MAP_AND_PHOTO);
          backgroundImage.setVisibility(View.VISIBLE);
          backgroundImage.setImageResource(R.drawable.no_location_vertical);
          backgroundImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
          backgroundImage.forceLayout();
        }
      }
   }

   // Handler message codes. PLAY_STEP and LOOKHERE use high values, away from the small codes.
   static final int GLOBE_TIME   = 0;
   static final int PLAY_STEP    = 9998;
   static final int LOOKHERE     = 9999;
   
   // Redraws everything for the event at eventIndex. It resets the per-event flags, builds the
   // text, looks for a position in the "GI" value or in a camera photo's EXIF, places markers and
   // picks the map mode. It then updates the action bar and the panel and posts messages to the
   // handler. googleMap must already be set, since it is cleared and drawn on unconditionally.
   final void showCurrentEvent()
   {
      Time            time = new Time();
      SpannableString ss = new SpannableString("");
     
      // The Time object runs in GMT+0, so adding the zone offset to the UTC time gives the local
      // wall clock. For example, 12:00 UTC plus an offset of 7,200,000 ms formats as 14:00.
      time.switchTimezone("GMT+0");
      // Makes the menu get rebuilt through onPrepareOptionsMenu, which chooses between the map and
      // no-map menus by noMapData.
      invalidateOptionsMenu();
      playButton.setVisibility(View.VISIBLE);
      // The per-event flags start cleared and are set again only by what this event provides.
      backgroundImage.setVisibility(View.INVISIBLE);
      hasImage = false;
      hasLocation = false;
      // Moves the seek bar thumb to match the shown event.
      seekBar.setProgressAndThumb(eventIndex);
      eventList = panelFragment.dataSource;
      currentEvent  = eventList.getStory(eventIndex);
      // eventIcon is taken from StoryLabels.currentIcon right after the description is built, for
      // use as this event's marker icon.
      SpannableString description = StoryLabels.buildDescription(this,currentEvent.title,currentEvent.key,true);
      eventIcon = StoryLabels.currentIcon;
      // An "MO" event that also has an "EB" entry gets the "EB" value nearest its center time,
      // within markerInterval, appended as the user's annotation.
      if ( currentEvent.title.compareTo("MO") == 0 && currentEvent.hasEntry("EB") )
      {
         String emBody = currentEvent.findEntry("EB").getValueNear(currentEvent.centerTime,markerInterval);
         ss = new SpannableString(description + "; " + getString(R.string.Your_annotation) + ": " + emBody);
      }
      else
         ss = description;
      // An "EB" event with an "MO" entry shows the mood. The value is lowercased and split on
      // "::", and with two parts only the first is quoted, so "Happy::3" shows as 'happy'. The
      // titles differ, so this branch and the one above never both apply.
      if ( currentEvent.title.compareTo("EB") == 0 && currentEvent.hasEntry("MO"))
      {
        String emBody = currentEvent.findEntry("MO").getValueNear(currentEvent.centerTime,markerInterval);
        String moods[] = emBody.toLowerCase().split("::");
        if ( moods.length == 2 )
            ss = new SpannableString(description + "; " + getString(R.string.Your_mood_was) + " '" +  moods[0] + "'");
        else
           ss = new SpannableString(description + "; " + getString(R.string.Your_mood_was) + " '" + emBody + "'");
      }
      // Web and email links become clickable through the LinkMovementMethod set on eventText in
      // onCreate.
      Linkify.addLinks(ss,Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
      eventText.setText(ss);
      eventText.setMarqueeRepeatLimit(-1);
      eventText.scrollTo(0,0);
      // An empty text hides the view instead of leaving a blank bar.
      if (ss.toString().compareTo("") == 0)
         eventText.setVisibility(View.INVISIBLE);
      else
         eventText.setVisibility(View.VISIBLE);
      // Removes the markers of the previous event before the new ones are added.
      googleMap.clear();
      MarkerOptions opt = null;
      // Find any geoinformation of the entry
      String geoInformation = currentEvent.lookupValue("GI", markerInterval);
      // The zone offset in milliseconds that applied at the event's center time. It is added to
      // the time for every displayed timestamp below.
      long timeZone = TimezoneReader.getLastTimezone(appContext,currentEvent.centerTime);
      time.set(currentEvent.centerTime + timeZone);
      // Without a "GI" value, only an "MW" event whose key starts with "camera" can get a
      // position, taken from the photo's EXIF.
      if ( geoInformation == null )
      {
         if ( currentEvent.title.compareTo("MW") == 0 )
         {
            // The key is split on ":", so "camera:name" gives "camera" and the name used to find
            // the file.
            String keyParts[] = currentEvent.key.split(":");
            if ( keyParts[0].trim().compareTo("camera") == 0 )
            {
              File file = CameraFigureLoader.findFigure(keyParts[1]);
              if ( file != null && file.toString() != null )
              {
                try
                {
                  String fullPath = file.toString();
                  // Missing GPS data, or any other failure while reading the file, ends in the
                  // catch below. opt then stays null and the event is shown without a map.
                  ExifInterface exif = new ExifInterface(fullPath);
                  float [] latlong = new float[2];
                  if ( exif.getLatLong(latlong) == false )
                    throw new Exception("No GPS information");
                  // Falls back to 0.0 when the photo stores no altitude.
                  double altitude = exif.getAltitude(0.0);
                  latitude = latlong[0];
                  longitude = latlong[1];
                  // The title is the local time. The snippet is the local time in milliseconds,
                  // then "::", then the altitude text.
                  opt = new MarkerOptions().position(new LatLng(latitude,longitude))
                             .title(time.format(getString(R.string.TimeFormat2)))
                             .snippet(String.valueOf(currentEvent.centerTime + timeZone) + "::" + getString(R.string.Altitude)
                                     + " = " + valueFormatter.formatCoordinate(altitude,1) + " m")
                             .icon(eventIcon);
                }
                catch (Exception ee) { /* */ }
              }
            }
         }
      }
      else 
      {
         // A "GI" value holds longitude first, then latitude, then altitude. "13.4:52.5:34" gives
         // longitude 13.4, latitude 52.5 and 34 m.
         String loc[] = geoInformation.split(":");
         longitude = Double.parseDouble(loc[0].trim());
         latitude = Double.parseDouble(loc[1].trim());
         opt = new MarkerOptions().position(new LatLng(latitude,longitude))
                          .title(time.format(getString(R.string.TimeFormat2)))
                          .snippet(String.valueOf(currentEvent.centerTime + timeZone) + "::" + getString(R.string.Altitude)
                                  + " = " + valueFormatter.formatCoordinate(Double.valueOf(loc[2]).doubleValue(),1) + " m")
                          .icon(eventIcon);
         hasLocation = true;
      }
      // With a position, the main marker goes on the map and the camera is set up flat and
      // north-up at zoom 15.
      if ( opt != null )
      {
         mapResizeButton.setVisibility(View.VISIBLE);
         googleMap.addMarker(opt);
         CameraPosition.Builder b = new CameraPosition.Builder();
         b.target(opt.getPosition());
         b.zoom(15.0f);
         b.tilt(0);
         b.bearing(0);
         // All recorded positions of the event are drawn as small pins, each "longitude:latitude"
         // in the CSV list. The one equal to the main marker is skipped so it is not drawn twice.
         SeriesStats gpsSeries = currentEvent.findEntry("GI");
         if ( gpsSeries != null )
         {
           // Add a small pin for the other recorded positions
           String pos[] = gpsSeries.toCsv().split(",");
           for (int j = 0; j < pos.length; j++ )
           {
             String lalo[] = pos[j].split(":");
             double lgt  = Double.parseDouble(lalo[0].trim());
             double lat  = Double.parseDouble(lalo[1].trim());
             // Exact equality is enough here because both values come from parsing the same stored
             // text.
             if ( lgt == longitude
                   && lat == latitude )
               continue;
             MarkerOptions opt1 = new MarkerOptions().position(new LatLng(lat,lgt))
                                     .icon(pinIcon);
             googleMap.addMarker(opt1);
           }
         }
         // Must be cleared before applyMapMode, because the map modes return early while noMapData
         // is true.
         noMapData = false;
         // A labelled event keeps the photo beside the map. An unlabelled one gets the map alone.
         if ( currentEvent.getLabel() != null )
         {
            previousMapMode = MAP_AND_PHOTO;
            applyMapMode(MAP_AND_PHOTO);
         }
         else
         {
            previousMapMode = MAP_ONLY;
            applyMapMode(MAP_ONLY);
         }
         // The add button appears only for an event with a label, no icon resource (getIconResId()
         // == -1) and a position from "GI". Any one condition failing hides it.
         locationAddVisibility =  ( currentEvent.getLabel() == null || currentEvent.getIconResId() != -1 || !hasLocation ? View.INVISIBLE :
                                  View.VISIBLE );
         // The camera moves only after the layout for the event has been chosen.
         googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(b.build()));
      }
      else
      {
         // No position: the map is marked empty and collapsed, and the photo-only layout is
         // remembered for when the map is switched back on.
         noMapData = true;
         previousMapMode = PHOTO_ONLY;
         applyMapMode(PHOTO_ONLY);
         locationAddVisibility =  View.INVISIBLE;
      }
      locationAddButton.setVisibility(locationAddVisibility);
      if ( playState != PLAY )
        handler.sendMessageDelayed(handler.obtainMessage(LOOKHERE), ToastHelper.displayDuration);
      // GLOBE_TIME carries the event's label under "hint". The label can be null.
      Message msg = handler.obtainMessage(GLOBE_TIME);
      Bundle data = new Bundle();
      data.putString("hint", currentEvent.getLabel());
      msg.setData(data);
      handler.sendMessage(msg);
      // The title shows the 1-based position, so index 2 of 12 gives "3/12". When the event's
      // offset differs from OBVOVIK.timezoneOffset, the subtitle adds whole hours from integer
      // division by 3,600,000. For example, -18,000,000 ms gives "GMT -5".
      actionBar.setTitle(String.valueOf(eventIndex+1)+  "/" + eventCount + " " + getString(R.string.Events));
      // Add detailed timestamp information
      if ( timeZone != OBVOVIK.timezoneOffset )
        actionBar.setSubtitle( time.format(getString(R.string.TimeFormat2))
              + " (GMT " + String.valueOf(timeZone / (1000*3600) ) + ")" );
      else
        actionBar.setSubtitle( time.format(getString(R.string.TimeFormat2)) );
      // The panel is moved to this event's time and index.
      panelFragment.showForType(currentEvent.centerTime, false, eventIndex);
      handler.sendMessageDelayed(handler.obtainMessage(LOOKHERE), ToastHelper.displayDuration);
   }
   
   // Loads the events for the day in the background. The title shows a wait message first. The
   // load is repeated with a doubled clustering interval while there are more than
   // StoryBuilder.eventsMax events. A failed load returns 0 and closes the activity with a toast.
   // Success returns 1, sizes the per-event arrays, and lets onPostExecute show the first or
   // pressed event.
   private class LoadEventsTask extends AsyncTask<String, Void, Long>
   {
      /**
       * Set once any doubling happened, so onPostExecute can tell the user the final interval.
       */
      private boolean intervalWidened = false;
      @Override
      protected void onPreExecute ()
      {
         actionBar.setTitle(getString(R.string.Please_wait));
      }
      @Override
      protected Long doInBackground (String... search)
      {
         String codes[] = StoryLabels.relatedCodes[diaryMode];
         int count;
         Long res = (long)0;
         for (;;)
         {
           // The window is eventTime to eventTime + 86,400,000 ms, one day.
           if ( panelFragment.load(appContext,eventTime,eventTime + 86400000,markerInterval,codes,
                                    true,true,handler) )
           {
             count = panelFragment.dataSource.count; // Number of events
             // Widen the clustering interval until there are few enough events
             if (count > StoryBuilder.eventsMax)
             {
                // With 5 minutes, too many events lead to tries at 10 and then 20 minutes, until
                // the count fits.
                markerInterval *= 2;
                intervalWidened = true;
                continue;
             }
             else
               break;
           }
           else
             return res;
         }
         // The arrays are allocated here, before onPostExecute runs, so they exist by the time the
         // first event is shown.
         eventBitmaps = new Bitmap[count];
         eventImageKeys = new String[count];
         eventCount = count;
         res = (long) 1;
         return res;
      }
      @Override
      protected void onPostExecute(Long result)
      {
        // markerInterval is shown in minutes, so 1,200,000 ms reads "20 min".
        if ( intervalWidened )
          ToastHelper.showToast(getApplicationContext(),getString(R.string.AggregatedEvents) + " "
                 + String.valueOf(markerInterval/(1000*60)) + " min");
        // Result 0 means the load failed. Result 1 means the events are ready.
        switch ((int)result.longValue())
        {
          case 0:
            ToastHelper.showToast(getApplicationContext(),getString(R.string.No_meaningful_events));
            finish();
            break;
          case 1:
             if ( destroyed )
               break;
             // A pressed time selects the event with exactly that center time, and the last match
             // wins. With no match the index stays where onMapReady set it.
             if ( timePressed > 0 )
               for (int i = 0; i < eventCount; i++ )
                 if ( panelFragment.dataSource.getStory(i).centerTime == timePressed )
                   eventIndex = i;
             // The seek bar range is 0..eventCount-1, so its progress is the event index, e.g. 12
             // events give 0..11. It is set before the event shows, so the thumb is not clamped.
             seekBar.setMax(eventCount-1);
             showCurrentEvent();
             // Announced only after the first event has been shown.
             Intent infoIntent = new Intent("com.obvovik.storyup");
             sendBroadcast(infoIntent);
            break;
       }
     }
   }
  
   // Starts a fresh task on each call, since an AsyncTask instance can run only once.
   public void loadEvents ()
   {
    LoadEventsTask task = new LoadEventsTask();
    task.execute("");
   }

   // Builds the speed dialog on first use and reuses it afterwards. The bar runs 0 to 3200 and
   // shows 4000 - playInterval, so faster play fills more of it: 800 ms gives 3200, 1000 ms gives
   // 3000, 4000 ms gives 0. A pending SPEED_CHANGE is removed before a new one is posted, so quick
   // presses leave only one pending, one second after the last.
   private void showSpeedDialog()
   {
       // Get the layout inflater
       LayoutInflater inflater;
       if ( speedDialog == null )
       {
          inflater =  ((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE));
          View layout = inflater.inflate(R.layout.rocker_speed, null);
          speedSeekBar = (SeekBar) layout.findViewById(R.id.rocker_progress);
          AlertDialog.Builder builder = new AlertDialog.Builder(this);
          builder.setView(layout);
          speedDialog = builder.create();
          speedDialog.setOnKeyListener(new StoryViewKeyListener(this));
       }
       speedSeekBar.setMax(3200);
       speedSeekBar.setProgress(4000-playInterval);
       speedDialog.show();
       handler.removeMessages(SPEED_CHANGE);
       handler.sendMessageDelayed(handler.obtainMessage(SPEED_CHANGE), 1000);
   }
   private int mapMode = MAP_AND_PHOTO;

   // Once playback has been started, the volume keys change the speed. Both press and release are
   // consumed, but the interval changes only on release, so one press is one step of 400 ms.
   // Volume up shortens it to no less than 800 ms (1000 gives 600, clamped to 800). Volume down
   // lengthens it to no more than 4000 ms. In INITIAL_PAUSE these keys return false without
   // reaching super. Back closes the activity on release.
   @Override
   public boolean dispatchKeyEvent(KeyEvent event)
   {
      int action = event.getAction();
      int keyCode = event.getKeyCode();
      switch (keyCode)
      {
        case KeyEvent.KEYCODE_VOLUME_UP:
          if (playState != INITIAL_PAUSE )
          {
             if (action == KeyEvent.ACTION_UP)
             {
                playInterval -= 4*100;
                if ( playInterval < 8*100)
                   playInterval =  8*100;
                showSpeedDialog();
             }
             return true;
          }
          else
             return false;          
        case KeyEvent.KEYCODE_VOLUME_DOWN:
          if (playState != INITIAL_PAUSE)
          {
             if (action == KeyEvent.ACTION_UP)
             {
                playInterval += 4*100;
                if ( playInterval > 40*100)
                  playInterval =  40*100;
                showSpeedDialog();
             }
             return true;
          }
          else
             return false;          
        case KeyEvent.KEYCODE_BACK:
          if (action == KeyEvent.ACTION_UP)
            finish();
          return true;
       }
       return super.dispatchKeyEvent(event);
   }

   // Shares a screenshot of the whole view with the map snapshot drawn over it at the map's top
   // offset. The snapshot is taken separately because the map surface is not part of an ordinary
   // view capture. A null snapshot only shows a toast.
   @Override
   public void onSnapshotReady(Bitmap snapshot)
   {
      View mapView = null;
      MapFragment fragment = (MapFragment)getFragmentManager().findFragmentById(R.id.story_mapview);
      mapView = fragment.getView();
      if ( snapshot != null )
      {
        ScreenshotHelper.shareViewWithOverlay(
                      this,
                      findViewById(R.id.story_totalview),
                      snapshot,
                      mapView.getTop(),
                      false);
      }
      else
         ToastHelper.showToast(getApplicationContext(),getString(R.string.Share_toast));
   }

   // Sets up the map's controls, then starts the event load from index 0. Starting the load here
   // means showCurrentEvent always finds googleMap set.
   @Override
   public void onMapReady (GoogleMap map)
   {
      googleMap = map;
      googleMap.setOnMarkerClickListener(this);
      googleMap.getUiSettings().setCompassEnabled(true);
      googleMap.getUiSettings().setAllGesturesEnabled(true);
      googleMap.getUiSettings().setMyLocationButtonEnabled(true);
      googleMap.getUiSettings().setMapToolbarEnabled(false);
      googleMap.setMyLocationEnabled(true);
      googleMap.animateCamera(CameraUpdateFactory.zoomTo(15.0f));
      eventIndex = 0;
      LoadEventsTask task = new LoadEventsTask();
      task.execute("");
      handler.sendMessageDelayed(handler.obtainMessage(LOOKHERE), ToastHelper.displayDuration);      
   }

   // Any click first cancels pending LOOKHERE and PLAY_STEP messages and turns PLAY into PAUSE. So
   // play while playing ends in PLAY again, and pause while playing goes PLAY → PAUSE →
   // INITIAL_PAUSE. updatePlaybackUi then applies the resulting state.
   @Override
   public void onClick(View v)
   {
      handler.removeMessages(LOOKHERE);
      handler.removeMessages(PLAY_STEP);
      if (playState ==  PLAY)
        playState = PAUSE;
      switch ( v.getId() )
      {
         case R.id.story_mapresize:
           if (mapMode == MAP_AND_PHOTO)
              applyMapMode(MAP_ONLY);
           else
              applyMapMode(MAP_AND_PHOTO);
           break;
         case R.id.story_play:
           if ( playState == INITIAL_PAUSE || playState == PAUSE )
             playState = PLAY;
           break;
         case R.id.story_pause:
           if (playState == PAUSE)
             playState = INITIAL_PAUSE;
           else if ( playState == PLAY )
             playState = PAUSE;
           break;
         case R.id.story_streetview:
           // A coordinate of exactly 0.0 is taken as "no position" and street view is not opened.
           if ( longitude == 0.0 || latitude == 0.0)
              break;
           Intent intent = new Intent(getApplicationContext(), StreetViewActivity.class);
           intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
           Bundle b = new Bundle();
           b.putDouble("com.obvovik.Latitude",latitude);
           b.putDouble("com.obvovik.Longitude",longitude);
           b.putDouble("com.obvovik.bearing", 0.0);
           intent.putExtras(b);
           startActivity(intent);
           break;
         case R.id.story_locationadd:
           // Uses the image key stored for the current event, which is null if no image was shown
           // for it.
           LocationLabelDialog.showLocationLabelDialog(this,eventImageKeys[eventIndex],
                                                       latitude, longitude);
           break;
       }
       updatePlaybackUi();
   }
      
   // Applies playState to the window and controls. The screen stays on only while playing. PLAY
   // posts a PLAY_STEP only when none is pending, so a single step chain runs. Both pause states
   // remove any pending step. An unknown state changes nothing.
   final void updatePlaybackUi()
   {
      switch (playState)
      {
        case INITIAL_PAUSE:
          getWindow().clearFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
          seekBar.setVisibility(View.GONE);
          pauseButton.setVisibility(View.INVISIBLE);
          break;
        case PLAY:
          getWindow().addFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
          seekBar.setVisibility(View.VISIBLE);
          pauseButton.setVisibility(View.VISIBLE);
          if ( !handler.hasMessages(PLAY_STEP) )
          {
            Message msg = handler.obtainMessage(PLAY_STEP);
            handler.sendMessage(msg);
          }
          return;
        case PAUSE:
          getWindow().clearFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
          seekBar.setVisibility(View.VISIBLE);
          pauseButton.setVisibility(View.VISIBLE);
          break;
        default:
          return;
      }
      handler.removeMessages(PLAY_STEP);
   }
   
   @Override
   public void onConfigurationChanged(Configuration config)
   {
     super.onConfigurationChanged(config);
     // After a rotation the panel is hidden and the photo is laid out again for the new size.
     panelFragment.hideDelayed(false);
     backgroundImage.requestLayout();
   }

   // Reads the settings, applies the theme before setContentView, wires the views and asks for the
   // map asynchronously. The marker interval preference is a string in minutes, so "5" becomes
   // 300,000 ms. The intent must carry extras, since the timestamp is read from them directly.
   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      Intent intent = getIntent();
      super.onCreate(savedInstanceState);
      appContext = getApplicationContext();
      preferences = getSharedPreferences("com.obvovik_preferences",Context.MODE_MULTI_PROCESS);
      diaryMode = preferences.getInt("OBVOVIK:diaryMode",0);
      preferencesEditor = preferences.edit();
      markerInterval = 60*1000*Integer.parseInt(preferences.getString("Obvovik::MarkerInterval","5"));
      playInterval = preferences.getInt("Obvovik::StoryPlayInterval",1000);
      intentExtras = intent.getExtras();
      eventTime = intentExtras.getLong("com.obvovik.Timestamp");
      // -1 means no event was pressed. onPostExecute only searches for values above 0.
      timePressed = intentExtras.getLong("com.obvovik.TimePressed",-1);
      boolean darkTheme = preferences.getBoolean("Obvovik:Theme",false);
      setTheme(darkTheme ? R.style.DarkTheme : R.style.LightTheme);
      // The status bar colour can only be set from API 21 on.
      if (android.os.Build.VERSION.SDK_INT >= 21 )
      {
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.setStatusBarColor(darkTheme ? getResources().getColor(R.color.status_bar_color_dark) :
                                             getResources().getColor(R.color.status_bar_color));
      }
      setContentView(R.layout.storyview);
      fullView    = findViewById(R.id.story_fullview);
      backgroundImage = (ImageView) findViewById(R.id.story_background);
      mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.story_mapview);
      mapFragment.getMapAsync(this);
      valueFormatter = new LocationInfoDialog(this,false);
      mapResizeButton = (ImageButton) findViewById(R.id.story_mapresize);
      mapResizeButton.setOnClickListener(this);
      streetViewButton = (ImageButton) findViewById(R.id.story_streetview);
      streetViewButton.setOnClickListener(this);
      playButton = (ImageButton) findViewById(R.id.story_play);
      playButton.setOnClickListener(this);
      playButton.setVisibility(View.INVISIBLE);
      pauseButton = (ImageButton) findViewById(R.id.story_pause);
      pauseButton.setOnClickListener(this);
      pauseButton.setVisibility(View.INVISIBLE);
      seekBar = (VerticalSeekBar) findViewById(R.id.story_seek);
      seekBar.setVisibility(View.GONE);
      // The range is replaced with eventCount - 1 once the events are loaded.
      seekBar.setMax(20);
      seekBar.setOnSeekBarChangeListener(this);
      locationAddButton = (ImageButton) findViewById(R.id.story_locationadd);
      locationAddButton.setOnClickListener(this);
      locationAddButton.setVisibility(View.INVISIBLE);
      // PHOTO_ONLY never touches googleMap, so it can run before the map is ready.
      applyMapMode(PHOTO_ONLY);
      panelFragment = (MediaPanelFragment) getFragmentManager().findFragmentById(R.id.story_panel);
      panelFragment.setGridVisible(preferences.getBoolean("Obvovik::StoryPanelIcon",true));
      panelFragment.setTextVisible(preferences.getBoolean("Obvovik::StoryPanelText",true));
      panelFragment.PlayBar = null;
      eventText = (TextView) findViewById(R.id.storyevent_text);
      eventText.setMovementMethod(LinkMovementMethod.getInstance());
      // The font size preference is stored as a string, with 18 as the default.
      eventText.setTextSize(Integer.parseInt(preferences.getString("OBVOVIK::contextpanel_fontsizes","18")));
      pinIcon      = BitmapDescriptorFactory.fromResource(R.drawable.small_pin);
      actionBar    = getActionBar();
      actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE );
      GradientDrawable shape = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
               new int[]{getResources().getInteger(R.integer.gradient_start),
               getResources().getInteger(R.integer.gradient_end)}
               );
      actionBar.setBackgroundDrawable(shape);
      actionBar.setTitle(getString(R.string.Please_wait));
      // Prepares the folder lookup used later by findFigure and decodeScaledBitmap.
      CameraFigureLoader.loadDirectories(appContext);
   }
   
   @Override
   public void onDestroy()
   {
      super.onDestroy();
      // Pending steps and look-here messages are removed so the handler does no more work for this
      // activity.
      handler.removeMessages(PLAY_STEP);
      preferencesEditor.putBoolean("Obvovik::StoryPanelText",panelFragment.textVisible);
      preferencesEditor.putBoolean("Obvovik::StoryPanelIcon",panelFragment.gridVisible);
      preferencesEditor.putInt("Obvovik::StoryPlayInterval",playInterval);
      // commit writes the panel choices and play speed at once, so the next start reads them.
      preferencesEditor.commit();
      eventText.setVisibility(View.INVISIBLE);
      destroyed = true;
      handler.removeMessages(LOOKHERE);
   }
   
   // Handles the menu. Next and previous stay within 0..eventCount-1 and pause playback. The map
   // toggle remembers the layout to restore. Share uses the card view when no map is shown and a
   // map snapshot otherwise. Home closes the activity and returns false.
   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
     handler.removeMessages(LOOKHERE);
     switch (item.getItemId())
     {
        case R.id.event_about:
         AboutDialog.show(this, R.string.OBVOVIK_Event_View,R.string.EventsAbout);
         return true;
        case R.id.event_next:
          // At the last event, for example index 11 of 12, the index is put back and nothing is
          // redrawn.
          eventIndex++;
          if (eventIndex >= eventCount)
             eventIndex--;
          else
             showCurrentEvent();
          if (playState == PLAY )
          {
             playState = PAUSE;
             updatePlaybackUi();
          }
          return true;
        case R.id.event_panel_choice_icon:
          if (item.isChecked())
             item.setChecked(false);
          else
             item.setChecked(true);
          panelFragment.setGridVisible(item.isChecked());
          // The event is redrawn so the panel shows the new choice at once.
          showCurrentEvent();
          return true;
        case R.id.event_panel_choice_map:
          if (item.isChecked())
          {
             item.setChecked(false);
             mapVisible = false;
             // The current layout is saved before hiding the map, so turning the map back on
             // restores it.
             previousMapMode = mapMode;
             applyMapMode(PHOTO_ONLY);
          }
          else
          {
             item.setChecked(true);
             // mapVisible is set before applyMapMode, because the map modes return early while it
             // is false.
             mapVisible = true;
             mapMode = previousMapMode;
             applyMapMode(mapMode);
          }
          return true;
        case R.id.event_panel_choice_text:
          if (item.isChecked())
             item.setChecked(false);
          else
             item.setChecked(true);
          panelFragment.setTextVisible(item.isChecked());
          return true;
        case R.id.event_previous:
           eventIndex--;
           if (eventIndex < 0)
              eventIndex++;
           else
              showCurrentEvent();
           if (playState == PLAY )
           {
              playState = PAUSE;
              updatePlaybackUi();
           }
           return true;
        case R.id.event_share:
           // Without a visible map, share the card view
           if ( noMapData || mapVisible == false )
           {
             View v = findViewById(R.id.story_cardview);
             ScreenshotHelper.shareView(this,v);
           }
           else
           {
              try
              {
                // The result arrives in onSnapshotReady.
                googleMap.snapshot(this);
              } catch (Exception ex )
              {
                ToastHelper.showToast(getApplicationContext(),getString(R.string.Share_toast));
              }
           }
           return true;
        case android.R.id.home:
          finish();
          break;
        case R.id.map_view_choice:
           googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
           return true;
        case R.id.terrain_view_choice:
           googleMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
           return true;
        case R.id.satellite_view_choice:
           googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
           return true;
     }
     return false;
  }
   
  // Rebuilds the menu from scratch each time. The map menu, with the current map type checked, is
  // used when the event has a position. The no-map menu is used otherwise. Both menus must contain
  // the three panel choice items, because they are checked without a null test.
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
     MenuItem items;
     menu.clear();
     MenuInflater inflater = getMenuInflater();
     if (noMapData == false )
     {
       inflater.inflate(R.menu.options_events, menu);
       if ( googleMap == null )
       {
         items = menu.findItem(R.id.map_view_choice);
         items.setChecked(true);
       }
       else
       {
         int mapType = googleMap.getMapType();
         switch (mapType )
         {
           case GoogleMap.MAP_TYPE_NORMAL:
             items = menu.findItem(R.id.map_view_choice);
             items.setChecked(true);
             break;
           case GoogleMap.MAP_TYPE_SATELLITE:
             items = menu.findItem(R.id.satellite_view_choice);
             items.setChecked(true);
             break;
           case GoogleMap.MAP_TYPE_TERRAIN:
             items = menu.findItem(R.id.terrain_view_choice);
             items.setChecked(true);
             break;
         }
       }
     }
     else
       inflater.inflate(R.menu.options_event_nomap, menu);
     items = menu.findItem(R.id.event_panel_choice_icon);
     items.setChecked(panelFragment.gridVisible);
     items = menu.findItem(R.id.event_panel_choice_text);
     items.setChecked(panelFragment.textVisible);
     items = menu.findItem(R.id.event_panel_choice_map);
     items.setChecked(mapVisible);
     return true;
  }

  @Override
  public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
  {
     // Dragging the thumb jumps to that event and starts playback with an immediate step, which
     // moves on by one before it shows an event: the index is set to the one before.
     if ( fromUser == true )
     {
        // Only user drags do this, so the thumb moves made by showCurrentEvent do not restart
        // playback. Dragging to 5 sets the index to 4, and the step then shows event 5.
        playState = PLAY;
        handler.removeMessages(PLAY_STEP);
        Message msg = handler.obtainMessage(PLAY_STEP);
        handler.sendMessage(msg);
        eventIndex = progress - 1;
     }
  }

  @Override
  public void onStartTrackingTouch(SeekBar seekBar)
  {
  }

  @Override
  public void onStopTrackingTouch(SeekBar seekBar)
  {
  }

  // Stops pending look-here and step messages, turns PLAY into PAUSE and opens the location info
  // for the marker. Returning true keeps the map from running its own default marker click
  // handling.
  @Override
  public boolean onMarkerClick (Marker marker)
  {
     handler.removeMessages(LOOKHERE);
     handler.removeMessages(PLAY_STEP);
     if (playState ==  PLAY)
       playState = PAUSE;
     valueFormatter.showLocationInfo(marker,false);
     return true;
  }
   
}
