/*
 * Maps lowercase text labels to drawable resource ids, so a label string can be turned into an
 * icon. The constructor fills one ordered list of label and resource pairs, localizing and
 * lowercasing the mood labels through the given Context. findIconId then scans that list for an
 * exact label match. The list is built once per instance and is only read afterwards, so a lookup
 * depends on the locale and string resources in effect when the catalog was constructed.
 */
package com.obvovik.visualizations.story;

import android.content.Context;

import com.obvovik.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class IconCatalog {

	/**
	 * Ordered label-to-icon pairs. Order matters only when two entries share a label, because
	 * findIconId returns the first one it meets.
	 */
	private List<IconEntry> entries;

	/**
	 * Plain pair of a drawable resource id and the exact label that selects it; many labels may
	 * share one id, as the weather and ram entries do.
	 */
	private class IconEntry {
		int iconResId;
		String label;
		public IconEntry(int iconResId, String label) {
			this.iconResId = iconResId;
			this.label = label;
		}
	}
	

	/**
	 * The Context is needed only to read the mood strings and is not kept after the constructor
	 * returns.
	 */
	public IconCatalog(Context ctx) {

		// The default locale is read once here, so every mood label is lowercased with the rules
		// of the locale active at construction; a later locale change does not update an existing
		// catalog.
		Locale l = Locale.getDefault();

		entries = new ArrayList<IconEntry>();
		// Mood labels come from localized string resources and are lowercased, so callers must
		// pass the lowercased translated word, e.g. 'angry' in an English locale; in a Turkish
		// locale an 'I' in the resource lowercases to the dotless 'ı', and the search string must
		// match that exactly.
		entries.add(new IconEntry(R.drawable.mood_angry, ctx.getString(R.string.Angry).toLowerCase(l)));
		entries.add(new IconEntry(R.drawable.mood_annoyed, ctx.getString(R.string.Annoyed).toLowerCase(l)));
		entries.add(new IconEntry(R.drawable.mood_ashamed, ctx.getString(R.string.Ashamed).toLowerCase(l)));
		entries.add(new IconEntry(R.drawable.mood_bored, ctx.getString(R.string.Bored).toLowerCase(l)));
		entries.add(new IconEntry(R.drawable.mood_confused, ctx.getString(R.string.Confused).toLowerCase(l)));
		entries.add(new IconEntry(R.drawable.mood_dissappointed, ctx.getString(R.string.Disappointed).toLowerCase(l)));
		entries.add(new IconEntry(R.drawable.mood_doubtful, ctx.getString(R.string.Doubtful).toLowerCase(l)));
		entries.add(new IconEntry(R.drawable.mood_embarassed, ctx.getString(R.string.Embarrassed).toLowerCase(l)));
		// Two different mood labels share the feeling_good drawable; if a translation made both
		// strings equal, the first entry wins.
		entries.add(new IconEntry(R.drawable.mood_feeling_good, ctx.getString(R.string.Positively_Excited).toLowerCase(l)));
		entries.add(new IconEntry(R.drawable.mood_feeling_good, ctx.getString(R.string.Feeling_Good).toLowerCase(l)));
		entries.add(new IconEntry(R.drawable.mood_giggly, ctx.getString(R.string.Giggly).toLowerCase(l)));
		entries.add(new IconEntry(R.drawable.mood_happy, ctx.getString(R.string.Happy).toLowerCase(l)));
		entries.add(new IconEntry(R.drawable.mood_not_happy, ctx.getString(R.string.Not_Happy).toLowerCase(l)));
		entries.add(new IconEntry(R.drawable.mood_not_sure, ctx.getString(R.string.Not_Sure).toLowerCase(l)));
		entries.add(new IconEntry(R.drawable.mood_sad, ctx.getString(R.string.Sad).toLowerCase(l)));
		entries.add(new IconEntry(R.drawable.mood_scared, ctx.getString(R.string.Scared).toLowerCase(l)));
		entries.add(new IconEntry(R.drawable.mood_shocked, ctx.getString(R.string.Shocked).toLowerCase(l)));
		entries.add(new IconEntry(R.drawable.mood_sick, ctx.getString(R.string.Sick).toLowerCase(l)));
		entries.add(new IconEntry(R.drawable.mood_sleepy, ctx.getString(R.string.Sleepy).toLowerCase(l)));
		entries.add(new IconEntry(R.drawable.mood_staring, ctx.getString(R.string.Staring).toLowerCase(l)));
		entries.add(new IconEntry(R.drawable.mood_surprised, ctx.getString(R.string.Surprised).toLowerCase(l)));
		entries.add(new IconEntry(R.drawable.mood_tired, ctx.getString(R.string.Tired).toLowerCase(l)));
		entries.add(new IconEntry(R.drawable.mood_upset, ctx.getString(R.string.Upset).toLowerCase(l)));
		entries.add(new IconEntry(R.drawable.mood_very_happy, ctx.getString(R.string.Very_Happy).toLowerCase(l)));
		entries.add(new IconEntry(R.drawable.mood_very_sad, ctx.getString(R.string.Very_Sad).toLowerCase(l)));
		entries.add(new IconEntry(R.drawable.mood_worried, ctx.getString(R.string.Worried).toLowerCase(l)));

		// From here on the labels are fixed English literals, not string resources, so they are
		// matched in English whatever the device locale is.
		entries.add(new IconEntry(R.drawable.battery_high, "high battery"));
		entries.add(new IconEntry(R.drawable.battery_good, "good battery"));
		entries.add(new IconEntry(R.drawable.battery_low, "low battery"));
		entries.add(new IconEntry(R.drawable.battery_critical, "critical battery"));
		
		entries.add(new IconEntry(R.drawable.hr_v_high, "very high heartrate"));
		entries.add(new IconEntry(R.drawable.hr_high, "high heartrate"));
		entries.add(new IconEntry(R.drawable.hr_medium, "medium heartrate"));
		entries.add(new IconEntry(R.drawable.hr_low, "low heartrate"));

		// Weather labels are whole phrases matched exactly, so each wording that may arrive needs
		// its own entry; e.g. 'overcast' and 'overcast clouds' are separate entries with the same
		// cloudy drawable, and 'overcast sky' would find nothing.
		entries.add(new IconEntry(R.drawable.weather_chance_of_rain, "chance of rain"));
		entries.add(new IconEntry(R.drawable.weather_chance_of_snow, "chance of snow"));
		entries.add(new IconEntry(R.drawable.weather_chance_of_storm, "chance of storm"));
		entries.add(new IconEntry(R.drawable.weather_sunny, "clear"));
		entries.add(new IconEntry(R.drawable.weather_sunny, "clear sky"));
		entries.add(new IconEntry(R.drawable.weather_partly_cloudy, "scattered clouds"));
		entries.add(new IconEntry(R.drawable.weather_partly_cloudy, "few clouds"));
		entries.add(new IconEntry(R.drawable.weather_cloudy, "cloudy")); 
		// Several drizzle and light rain wordings all resolve to weather_light_rain; supporting
		// another wording means adding another entry, not editing an existing one.
		entries.add(new IconEntry(R.drawable.weather_light_rain, "drizzle"));
		entries.add(new IconEntry(R.drawable.weather_light_rain, "light intensity drizzle"));
		entries.add(new IconEntry(R.drawable.weather_light_rain, "patchy light drizzle"));
		entries.add(new IconEntry(R.drawable.weather_light_snow, "flurries"));
		entries.add(new IconEntry(R.drawable.weather_partly_cloudy, "fog"));
		entries.add(new IconEntry(R.drawable.weather_freezing_rain, "freezing fog"));
		entries.add(new IconEntry(R.drawable.weather_icy, "icy"));
		entries.add(new IconEntry(R.drawable.weather_light_rain, "light intensity shower rain"));
		entries.add(new IconEntry(R.drawable.weather_light_rain, "moderate rain"));
		entries.add(new IconEntry(R.drawable.weather_light_rain, "mostly rain"));
		entries.add(new IconEntry(R.drawable.weather_light_rain, "moderate rain at times"));
		entries.add(new IconEntry(R.drawable.weather_light_rain, "light rain shower"));
		entries.add(new IconEntry(R.drawable.weather_light_rain, "light rain"));
		entries.add(new IconEntry(R.drawable.weather_light_rain, "patchy light rain"));
		entries.add(new IconEntry(R.drawable.weather_light_rain, "patchy rain nearby"));
		entries.add(new IconEntry(R.drawable.weather_mist, "mist"));
		entries.add(new IconEntry(R.drawable.weather_mist, "haze"));
		entries.add(new IconEntry(R.drawable.weather_mostly_cloudy, "mostly cloudy"));
		entries.add(new IconEntry(R.drawable.weather_mostly_cloudy, "broken clouds"));
		entries.add(new IconEntry(R.drawable.weather_partly_cloudy, "mostly sunny"));
		entries.add(new IconEntry(R.drawable.weather_partly_cloudy, "sunny skies"));
		entries.add(new IconEntry(R.drawable.weather_cloudy, "overcast"));
		entries.add(new IconEntry(R.drawable.weather_cloudy, "overcast clouds"));
		entries.add(new IconEntry(R.drawable.weather_partly_cloudy, "partly cloudy"));
		entries.add(new IconEntry(R.drawable.weather_partly_cloudy, "partly cloudy skies"));
		entries.add(new IconEntry(R.drawable.weather_rain2, "rain"));
		entries.add(new IconEntry(R.drawable.weather_rain2, "moderate or heavy rain in area with thunder"));
		entries.add(new IconEntry(R.drawable.weather_rain2, "patchy light rain in area with thunder"));
		entries.add(new IconEntry(R.drawable.weather_rain2, "heavy intensity rain"));
		entries.add(new IconEntry(R.drawable.weather_freezing_rain, "rain snow"));
		entries.add(new IconEntry(R.drawable.weather_light_rain, "light rain showers"));
		entries.add(new IconEntry(R.drawable.weather_light_rain, "light drizzle"));
		entries.add(new IconEntry(R.drawable.weather_showers, "shower rain"));
		entries.add(new IconEntry(R.drawable.weather_showers, "showers"));
		entries.add(new IconEntry(R.drawable.weather_showers, "moderate or heavy rain shower"));
		entries.add(new IconEntry(R.drawable.weather_sleet, "sleet"));
		entries.add(new IconEntry(R.drawable.weather_fog, "smoke"));
		entries.add(new IconEntry(R.drawable.weather_light_snow, "patchy light snow"));
		entries.add(new IconEntry(R.drawable.weather_snow, "snow"));
		entries.add(new IconEntry(R.drawable.weather_snow, "blowing snow"));
		entries.add(new IconEntry(R.drawable.weather_snow, "heavy snow"));
		entries.add(new IconEntry(R.drawable.weather_storm, "storm"));
		entries.add(new IconEntry(R.drawable.weather_sunny, "sunny"));
		entries.add(new IconEntry(R.drawable.weather_thunderstorm, "thunderstorm"));

		entries.add(new IconEntry(R.drawable.signal5, "excellent cell signal"));
		entries.add(new IconEntry(R.drawable.signal4, "very good cell signal"));
		entries.add(new IconEntry(R.drawable.signal3, "good cell signal"));
		entries.add(new IconEntry(R.drawable.signal2, "medium cell signal"));
		entries.add(new IconEntry(R.drawable.signal1, "poor cell signal"));
		entries.add(new IconEntry(R.drawable.signal_no, "no cell signal"));
		
		entries.add(new IconEntry(R.drawable.crowd_high, "high crowd"));
		entries.add(new IconEntry(R.drawable.crowd_medium, "medium crowd"));
		entries.add(new IconEntry(R.drawable.crowd_low, "low crowd"));
		
		entries.add(new IconEntry(R.drawable.noise_high, "high noise"));
		entries.add(new IconEntry(R.drawable.noise_low, "low noise"));
		entries.add(new IconEntry(R.drawable.noise_medium, "medium noise"));
		entries.add(new IconEntry(R.drawable.noise_medium_high, "medium-high noise"));
		
		// All four ram levels resolve to the same drawable, so the level cannot be told apart from
		// the returned id.
		entries.add(new IconEntry(R.drawable.ram, "very low ram"));
		entries.add(new IconEntry(R.drawable.ram, "low ram"));
		entries.add(new IconEntry(R.drawable.ram, "enough ram"));
		entries.add(new IconEntry(R.drawable.ram, "high ram"));
		
		// Speed labels pair with posture drawables from driving down to sitting: 'high speed'
		// gives the running icon and 'very low speed' the sitting one.
		entries.add(new IconEntry(R.drawable.speed_driving, "driving speed"));
		entries.add(new IconEntry(R.drawable.speed_running, "high speed"));
		entries.add(new IconEntry(R.drawable.speed_walking, "medium speed"));
		entries.add(new IconEntry(R.drawable.speed_standing, "low speed"));
		entries.add(new IconEntry(R.drawable.speed_sitting, "very low speed"));
		
		entries.add(new IconEntry(R.drawable.pressure_low, "low pressure"));
		entries.add(new IconEntry(R.drawable.pressure_medium, "normal pressure"));
		entries.add(new IconEntry(R.drawable.pressure_high, "high pressure"));
		
		entries.add(new IconEntry(R.drawable.screen_on, "screen on"));
		entries.add(new IconEntry(R.drawable.headset_on, "headphones on"));
		
		// Both 'indoor light' and 'bright indoor' resolve to brightness_indoor_bright.
		entries.add(new IconEntry(R.drawable.brightness_very_dark, "very dark"));
		entries.add(new IconEntry(R.drawable.brightness_dark, "dark"));
		entries.add(new IconEntry(R.drawable.brightness_not_much_light, "not much light"));
		entries.add(new IconEntry(R.drawable.brightness_indoor_bright, "indoor light"));
		entries.add(new IconEntry(R.drawable.brightness_indoor_bright, "bright indoor"));
		entries.add(new IconEntry(R.drawable.brightness_bright_outdoor, "bright outdoor"));
		
		entries.add(new IconEntry(R.drawable.sms_received, "received sms"));
		entries.add(new IconEntry(R.drawable.sms_sent, "sent sms"));
		entries.add(new IconEntry(R.drawable.call_incoming, "incoming call"));
		entries.add(new IconEntry(R.drawable.call_outgoing, "outgoing call"));
		entries.add(new IconEntry(R.drawable.hangout, "gtalk"));
		entries.add(new IconEntry(R.drawable.skype, "skype"));
		entries.add(new IconEntry(R.drawable.annotation, "annotation"));
		entries.add(new IconEntry(R.drawable.music, "listening music"));
		entries.add(new IconEntry(R.drawable.calendar, "calendar"));
		entries.add(new IconEntry(R.drawable.tasks_running, "tasks running"));
		entries.add(new IconEntry(R.drawable.tasks_visible, "tasks visible"));
		
		entries.add(new IconEntry(R.drawable.camera, "picture taken"));
		entries.add(new IconEntry(R.drawable.pinpointed, "pinpointed"));

	}

	/**
	 * Returns the drawable id of the first entry whose label equals value exactly, case and
	 * spacing included, or -1 when none does; e.g. 'Sunny' or 'sunny ' give -1 while 'sunny' gives
	 * weather_sunny. A null value matches nothing, since String.equals returns false for null, and
	 * also gives -1.
	 */
	public int findIconId(String value) {

		// Linear scan over the whole list on each call, so the cost grows with the number of
		// entries.
		for (int i = 0; i < entries.size(); ++i) {
			if (entries.get(i).label.equals(value)) {
				return entries.get(i).iconResId; 
			}
		}
		
		// Callers must check for -1 before passing the result on as a drawable resource id.
		return -1;
	}
}
