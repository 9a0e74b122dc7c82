/*
 * Builds the one-line text a story entry shows for a tagged record and, as a side effect, picks
 * the map pin icon for it. buildDescription loads the pin icons into static fields on the first
 * call made with loadIcons true. It then parses the colon-separated data according to the tag and
 * leaves the chosen icon in currentIcon. isValidCode checks a tag against one of three fixed code
 * lists. Because currentIcon is shared static state, callers must read it right after the matching
 * buildDescription call, before another call overwrites it.
 */
package com.obvovik.visualizations.story;

import android.content.Context;
import android.text.SpannableString;
import android.text.format.Time;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.obvovik.R;
import com.obvovik.helpers.TimezoneReader;

import java.util.Locale;

public class StoryLabels {

	/**
	 * Row 0 holds exactly the nine tags buildDescription writes a text for; every code in each row
	 * also appears in the same row of validCodes.
	 */
	public static final String[][] relatedCodes = new String[][]{
		{"IC","OC","SS","SR","CA","MW","ET","EB","MO"},
		{"MW","EB","MO","SS","SR","IC","OC"},
		{"ET","EB","MO","SS","SR","IC","OC"}
	};

	public static final String[][] validCodes = new String[][]{
		{"BM","Ro","Pi","Rd","IC","OC","SS","SR","CA","MW","ET","EB","MO","TR","TV","PU","Rm","CS","CB","Sc",
			"HS","NO","MP","MA","HL","HI","HP","PD","IH","AS","HU","TM","GS","Ba","VI","VT","VF","LI","BN","BT",
			"GI","BD","WI","BP","DS","DR","MS","MR"},
		{"IC","OC","SS","SR","MW","ET","EB","MO","NO","MP","MA","HI","AS","PU","HU","TM","PD","GS","VI",
			"VT","VF","LI","BN","BT","GI","BD","WI"},
		{"IC","OC","SS","SR","CA","MW","ET","EB","MO","NO","MP","MA","HP","IH","AS","PU","HU","TM","VI","VT","VF",
			"LI","BN","BT","GI","BD","WI","BP"}
	};

	/**
	 * Output of buildDescription: it is reset to defaultIcon on every call, then replaced by the
	 * tag's own pin, and it is null while the icons have never been loaded.
	 */
	public static BitmapDescriptor currentIcon;
	private static BitmapDescriptor  defaultIcon = null, calendarIcon, pictureIcon, 
			incomingCallIcon, outgoingCallIcon, eventIcon, moodIcon, incomingSmsIcon, outgoingSmsIcon;


	public static SpannableString buildDescription (Context ctx, String tag, String data, boolean loadIcons){

		Time notificationTime = new Time();
		// Formatting in GMT renders the shifted timestamps below without the device zone being
		// applied again; the value from TimezoneReader.getLastTimezone for each instant is added
		// first.
		notificationTime.switchTimezone("GMT");

		// The defaultIcon null check is the only guard, so if every call passes loadIcons false,
		// all icons stay null.
		if (StoryLabels.defaultIcon == null && loadIcons){
			StoryLabels.defaultIcon = BitmapDescriptorFactory.fromResource(R.drawable.current_pin);
			StoryLabels.calendarIcon = BitmapDescriptorFactory.fromResource(R.drawable.pin_calendar);
			StoryLabels.pictureIcon = BitmapDescriptorFactory.fromResource(R.drawable.pin_picture);
			StoryLabels.incomingCallIcon = BitmapDescriptorFactory.fromResource(R.drawable.pin_incomingcall);
			StoryLabels.outgoingCallIcon = BitmapDescriptorFactory.fromResource(R.drawable.pin_outgoingcall);
			StoryLabels.eventIcon = BitmapDescriptorFactory.fromResource(R.drawable.pin_event);
			StoryLabels.moodIcon = BitmapDescriptorFactory.fromResource(R.drawable.pin_mood);
			StoryLabels.incomingSmsIcon = BitmapDescriptorFactory.fromResource(R.drawable.pin_incomingsms);
			StoryLabels.outgoingSmsIcon = BitmapDescriptorFactory.fromResource(R.drawable.pin_outgoingsms);
		}

		currentIcon = defaultIcon;

		if (tag.compareTo("CA") == 0){
			currentIcon = calendarIcon;
			//data is most probably: 'title:location(optional):startDate:endDate'
			String[] parts = data.split(":", -1);
			String startDate, endDate;

			// Start and end are always the last two fields, so extra colons in the title cannot
			// shift them, and empty ones are kept (limit -1). This needs at least two fields. An
			// empty or non-numeric value gives the undefined label instead of failing.
			if (parts[parts.length-2].compareTo("") != 0) {
				try{
					long start = Long.valueOf(parts[parts.length-2]);
					notificationTime.set(start+TimezoneReader.getLastTimezone(ctx, start));
					startDate = notificationTime.format(ctx.getString(R.string.TimeFormat2));
				} catch (Exception e){
					startDate = ctx.getString(R.string.undefined);
				}
			}else{
				startDate = ctx.getString(R.string.undefined);
			}

			if (parts[parts.length-1].compareTo("") != 0){
			try{
				long end = Long.valueOf(parts[parts.length-1]);
				notificationTime.set(end+TimezoneReader.getLastTimezone(ctx, end));
				endDate = notificationTime.format(ctx.getString(R.string.TimeFormat2));
			} catch (Exception e){
				endDate = ctx.getString(R.string.undefined);
			}
			}else{
				endDate = ctx.getString(R.string.undefined);
			}

			// Four fields are read as title, location, start and end, and an empty location drops
			// the 'at' clause. Any other count joins all fields before the last two with no
			// separator, e.g. 'Gym:100:200' gives the title 'Gym'.
			if (parts.length == 4) {
				if (parts[1].compareTo("") == 0){
					return new SpannableString(ctx.getString(R.string.Appointment)+": '"+parts[0]+"' "
						+ctx.getString(R.string.From)+" "+startDate+" "+ctx.getString(R.string.To)+" "+endDate);
				}else {
					return new SpannableString(ctx.getString(R.string.Appointment)+": '"+parts[0]+"' "
						+ctx.getString(R.string.At)+" '"+parts[1]+"' "
						+ctx.getString(R.string.From)+" "+startDate+" "+ctx.getString(R.string.To)+" "+endDate);
				}
			}else{
				StringBuffer appTitle = new StringBuffer("");
				for (int i=0; i<parts.length-2; i++){
					appTitle.append(parts[i]);
				}
				return new SpannableString(ctx.getString(R.string.Appointment)+": '"+appTitle.toString()+"' "
						+ctx.getString(R.string.From)+" "+startDate+" "+ctx.getString(R.string.To)+" "+endDate);
			}

		}else if (tag.compareTo("MO")==0){
			currentIcon = moodIcon;
			// The data is lowercased before splitting, and exactly two parts show the first, e.g.
			// 'Happy::3' gives 'happy'. Since split drops trailing empty strings, 'Happy::' yields
			// one part, and the raw data, not lowercased, is shown.
			String [] parts = data.toLowerCase(Locale.getDefault()).split("::");
			if (parts.length == 2){
				return new SpannableString(ctx.getString(R.string.Your_mood_was)+" '"+parts[0]+"'");
			}else{
				return new SpannableString(ctx.getString(R.string.Your_mood_was)+" '"+data+"'");
			}

		}else if (tag.compareTo("ET")==0){
			// ET keeps the default pin. The text after the first '::' is rejoined with '::'
			// between pieces, e.g. 'web::a::b' gives text 'a::b' from 'web'; data without '::'
			// gives an empty text.
			String text = "";
			String [] parts = data.split("::");
			for (int i=1; i<parts.length; i++){
				text += parts[i];
				if (parts.length > 2){
					if (i <parts.length-1) text += "::";
				}
			}
			return new SpannableString(ctx.getString(R.string.You_saved_this) +": '"+text+"' "
					+ctx.getString(R.string.From)+" "+parts[0]);

		}else if (tag.compareTo("EB")==0){
			currentIcon = eventIcon;
			return new SpannableString(ctx.getString(R.string.Your_annotation)+": "+data);

		}else if (tag.compareTo("IC")==0){
			currentIcon = incomingCallIcon;
			String text = "";
			// The first field goes in parentheses and the rest is rejoined with ':', e.g. 'A:B:C'
			// gives 'B:C (A)'; a separator is added only between pieces, never after the last.
			String [] parts = data.split(":");
			for (int i=1; i<parts.length; i++){
				text += parts[i];
				if (parts.length > 2){
					if (i <parts.length-1) text += ":";
				}
			}
			return new SpannableString(ctx.getString(R.string.Received_call_from)+" "+text+" ("+parts[0]+")");

		}else if (tag.compareTo("OC")==0){
			currentIcon = outgoingCallIcon;
			String text = "";
			String [] parts = data.split(":");
			for (int i=1; i<parts.length; i++){
				text += parts[i];
				if (parts.length > 2){
					if (i <parts.length-1) text += ":";
				}
			}
			return new SpannableString(ctx.getString(R.string.Made_call_to)+" "+text+" ("+parts[0]+")");

		}else if (tag.compareTo("SR")==0){
			currentIcon = incomingSmsIcon;
			String text = "";
			// SMS data needs at least one colon, since parts[1] is read without a check. The body
			// starts at field 2 and keeps its inner colons, e.g. 'A:B:x:y' gives B(A) with body
			// x:y.
			String [] parts = data.split(":");
			for (int i=2; i<parts.length; i++){
				text += parts[i];
				if (parts.length > 3){
					if (i <parts.length-1) text += ":";
				}
			}
			return new SpannableString(ctx.getString(R.string.Received_SMS_from)+" "+parts[1]+"("+parts[0]+"): '"+text+"'");

		}else if (tag.compareTo("SS")==0){
			currentIcon = outgoingSmsIcon;
			String text = "";
			String [] parts = data.split(":");
			for (int i=2; i<parts.length; i++){
				text += parts[i];
				if (parts.length > 3){
					if (i <parts.length-1) text += ":";
				}
			}
			return new SpannableString(ctx.getString(R.string.Sent_SMS_to)+" "+parts[1]+"("+parts[0]+"): '"+text+"'");

		}else if (tag.compareTo("MW")==0){
			currentIcon = pictureIcon;
			String [] parts = data.split(":");
			// Only the trimmed first field picks the text; any other value falls through to the
			// empty text below, while currentIcon stays pictureIcon.
			if (parts[0].trim().compareTo("camera") == 0 ){
				return new SpannableString(ctx.getString(R.string.pictures_taken));
			}else if (parts[0].trim().compareTo("music") == 0){
				return new SpannableString(ctx.getString(R.string.music_changed));
			}else if (parts[0].trim().compareTo("pictures") == 0){
				return new SpannableString(ctx.getString(R.string.pictures_changed));
			}else if (parts[0].trim().compareTo("videos") == 0){
				return new SpannableString(ctx.getString(R.string.videos_changed));
			}
		}

		// Tags without a branch above end here with an empty text and the default pin.
		if (tag.compareTo("TIMED")==0){
			return new SpannableString("");

		}else{
			return new SpannableString("");

		}

	}
	
	/**
	 * True only when opt is 0, 1 or 2 and code equals an entry of that validCodes row exactly,
	 * case included; e.g. 'CA' is valid for rows 0 and 2 but not 1. A null code throws
	 * NullPointerException from compareTo.
	 */
	public static boolean isValidCode(String code, int opt){
		
		if (opt < 0 || opt > 2) return false;
		
		for (int i=0; i<StoryLabels.validCodes[opt].length; i++){
			if (code.compareTo(StoryLabels.validCodes[opt][i]) == 0) return true;
		}
		
		return false;
		
	}

}
