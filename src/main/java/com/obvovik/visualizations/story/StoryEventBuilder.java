/*
 * Turns the recorded series of one Story into a list of StoryEvent records, each built from a
 * colon-separated string of localized texts that ends in a view name such as TOAST, TAGCLOUD,
 * TIMELINE, GALLERY, CALLLOG or SMSLOG. A caller first registers the keys present in the story
 * with addKey, then calls dispatch, which runs the one collector chosen by phase. Each collector
 * walks the keys in the order they were added, and for each key it recognizes it reads that series
 * from the story, reduces it to a figure (average, maximum, count or parsed fields) and appends an
 * event; other keys are ignored. Some collectors also write into the story: its labels,
 * primaryIcon and symbols. Results are read back through entryCount and getEntry.
 */
package com.obvovik.visualizations.story;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.preference.PreferenceManager;

import com.obvovik.R;
import com.obvovik.visualizations.CameraFigureLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@SuppressLint("DefaultLocale")
public class StoryEventBuilder {

	/**
	 * Picks the collector that dispatch runs (0 to 5); each collector also passes its own matching
	 * number as the first StoryEvent argument.
	 */
	public int phase;
	/**
	 * Kept equal to keys.size() by addKey and used as the loop bound of every collector, so keys
	 * must only be added through addKey.
	 */
	private int keyCount;
	/**
	 * Keys in insertion order; a key added twice is handled twice and yields its event twice.
	 */
	private List<String> keys;
	/**
	 * Collected events; nothing here clears the list, so a second dispatch appends to the first
	 * run's events.
	 */
	private List<StoryEvent> entries;
	private Context context;
	/**
	 * Scratch slot holding the values of the last Sc or HS series read by collectEvents.
	 */
	private List<String> values;
	
	/**
	 * Starts with no keys and no events; values stays null until collectEvents reads an Sc or HS
	 * series.
	 */
	public StoryEventBuilder(int phase, Context context) {
		
		this.context = context;
		this.phase = phase;
		this.entries = new ArrayList<StoryEvent>();
		this.keys = new ArrayList<String>();
		this.keyCount = 0;
	}

	public int entryCount() {
		
		return this.entries.size();
	}

	/**
	 * Returns null for any position at or past the end of the collected events instead of
	 * throwing.
	 */
	public StoryEvent getEntry(int position) {
		
		if(position < this.entries.size())
			return this.entries.get(position);
		else
			return null;
	}
	
	/**
	 * Phase 0 collector for device use, messages, music, annotations, tasks, pictures, RAM and
	 * speed. Each key is tested against every branch with separate ifs, but as the key strings all
	 * differ at most one branch runs per key.
	 */
	public void collectEvents(Story story) {

		for(int k = 0; k < this.keyCount; k++) {
			
			// Counts the samples whose value parses to 1; for values "1", "0", "1" the count is 2
			// and the text says 2 times. A value that is not a number makes Long.valueOf throw
			// NumberFormatException.
			if(this.keys.get(k).compareTo("Sc") == 0)
			{
				this.values = story.findEntry("Sc").series.values;
				int number = 0;
				for(int i = 0; i < this.values.size(); i++)
					if(Long.valueOf(values.get(i)) == 1)
						number++;
				// With no sample equal to 1 no screen event is added.
				if(number != 0)
					this.entries.add(new StoryEvent(0, "Sc", "screen on:" +
							this.context.getString(R.string.Switched_screen_on) +":" +
							this.context.getString(R.string.You_switched_your_screen)+" " +
							number + " " + this.context.getString(R.string.times_on) + ":0:Sc:Screen On:TOAST"));
			}
			// Counts samples equal to 1 the same way as Sc, but the count only decides whether the
			// event is added and is not shown.
			if(this.keys.get(k).compareTo("HS") == 0)
			{
				this.values = story.findEntry("HS").series.values;
				int number = 0;
				for(int i = 0; i < this.values.size(); i++)
					if(Long.valueOf(values.get(i)) == 1)
						number++;
				if(number != 0)
					this.entries.add(new StoryEvent(0, "HS", "headphones on:" +
							this.context.getString(R.string.headphones_on) +":" +
							this.context.getString(R.string.You_had_your_headphones_on) +":0:HS:-:TOAST"));
			}
			// Each NO sample is split on "::" and its first part selects skype or gtalk. guy holds
			// the sender of the last message counted of either kind, so a single-message event
			// shows whatever sender was assigned last, which may come from the other kind.
			if(this.keys.get(k).compareTo("NO") == 0)
			{
				SeriesStats series = story.findEntry("NO");
				SeriesStats seriesSR = story.findEntry("SR");
				
				int i = 0, skypeCount = 0, k1 = 0, gtalkCount = 0;
				String value, guy = null, contact, msg;
				String parts[], gtalkParts[], sub;
				boolean found;
				
				// Walks every NO sample once; i is advanced at the loop end whatever the prefix,
				// so unknown prefixes are simply skipped.
				while(i < series.size()) {
					parts = series.getValue(i).split("::");
					if(parts[0].compareTo("skype") == 0) {
						value = parts[1];
						guy = new String(value);
						skypeCount++;
					}
					if(parts[0].compareTo("gtalk") == 0) {
						// The gtalk body is "contact:message", with the message possibly holding
						// further colons.
						sub = parts[1];
						found = false;
						gtalkParts = sub.split(":");
						contact = gtalkParts[0];
						msg = "";
						// Rejoins the pieces after the contact with ":"; gtalkParts
						// ["c1","hi","there"] gives msg "hi:there", and ["c1","hi"] gives "hi"
						// with no colon added.
						for(k1 = 1; k1 < gtalkParts.length; k1++) {
							msg = msg + gtalkParts[k1];
							if(gtalkParts.length > 2 && k1 < (gtalkParts.length-1))
								msg = msg + ":";
						}
						// a gtalk message that also shows up as a received SMS is not counted
						if(seriesSR != null) {
							// An SR sample is read as colon fields where field 1 is the contact
							// and fields 2 onward are the text; "x:c1:hi:there" gives contact2
							// "c1" and msg2 "hi:there". A match needs the same contact and the
							// same trimmed text.
							for(int m = 0; m < seriesSR.size(); m++) {
								String value2 = seriesSR.getValue(m);
								String smsParts[] = value2.split(":");
								String msg2 = "";
								for(k1 = 2; k1 < smsParts.length; k1++) {
									msg2 = msg2 + smsParts[k1];
									if(smsParts.length > 3 && k1 < (smsParts.length-1))
										msg2 = msg2 + ":";
								}
								String contact2 = smsParts[1];
								if(contact2.compareTo(contact) == 0) {
									if(msg2.trim().compareTo(msg.trim()) == 0) {
										found = true;
									}
								}
							}
						}
						// found is never reset inside the SR loop, so one matching SMS anywhere is
						// enough to drop this gtalk message.
						if(!found) {
							gtalkCount++;
							guy = new String(contact + ", saying '" + msg.trim() + "'");
						}
					}
					i++;
				}
				// Exactly one Skype message names its sender; more than one gives a count instead,
				// and zero adds nothing.
				if(skypeCount == 1) {
					this.entries.add(new StoryEvent(0, "NO", "skype:" +
							this.context.getString(R.string.Received_Skype_message) + ":" +
							this.context.getString(R.string.You_received_a_Skype_message_from) + " " + guy + ":1:NO:-:TOAST"));
				}
				else if(skypeCount > 1) {
					this.entries.add(new StoryEvent(0, "NO", "skype:" +
							this.context.getString(R.string.Received_Skype_messages) + ":" +
							this.context.getString(R.string.You_received) + " " +
							String.valueOf(skypeCount) + " " + this.context.getString(R.string.Skype_messages) + ":1:NO:-:TOAST"));
				}
				// Same one/many/none choice for GTalk; for one message guy reads "contact, saying
				// 'text'".
				if(gtalkCount == 1) {
					this.entries.add(new StoryEvent(0, "NO", "gtalk:" +
							this.context.getString(R.string.Received_GTalk_message) + ":" +
							this.context.getString(R.string.You_received_a_GTalk_message_from) + " " + guy + ":1:NO:-:TOAST"));
				}
				else if(gtalkCount > 1) {
					this.entries.add(new StoryEvent(0, "NO", "gtalk:" +
							this.context.getString(R.string.Received_GTalk_messages) + ":" +
							this.context.getString(R.string.You_received) + " " +
							String.valueOf(gtalkCount) + " " + this.context.getString(R.string.GTalk_messages) + ":1:NO:-:TOAST"));
				}
			}
			// MP yields a music event only when the story has no MA entry, so MA takes precedence
			// and a story with both gets a single music event, from the MA branch.
			if(this.keys.get(k).compareTo("MP") == 0)
			{
				if(story.hasEntry("MA") == false) {
					if(story.findEntry("MP").getValue(0).length() > 30) {
						this.entries.add(new StoryEvent(0, "MP", "listening music:" +
							this.context.getString(R.string.Listened_to_music) + ":-:1:MP:" +
							this.context.getString(R.string.listened_to) + ":TAGCLOUD"));
					}
					else {
						this.entries.add(new StoryEvent(0, "MP", "listening music:" +
							this.context.getString(R.string.Listened_to_music) + ":-:1:MP:" +
							this.context.getString(R.string.listened_to) + ":TAGCLOUD"));
					}
				}
			}
			// An MA key always adds the music tag-cloud event, with MA as its key.
			if(this.keys.get(k).compareTo("MA") == 0)
			{
				story.findEntry("MA");
				this.entries.add(new StoryEvent(0, "MA", "listening music:" +
						this.context.getString(R.string.Listened_to_music) + ":-:1:MA:" +
						this.context.getString(R.string.listened_to) + ":TAGCLOUD"));
			}
			// The first EB value is shown as the annotation text; no event is added when the story
			// itself is titled EB.
			if(this.keys.get(k).compareTo("EB") == 0)
			{
				String fileName = story.findEntry("EB").getValue(0);
				if(story.title.compareTo("EB") != 0)
				{
					this.entries.add(new StoryEvent(0, "EB", "annotation:" +
							this.context.getString(R.string.You_annotated_your_recording) + ":" +
							fileName + ":1:EB:-:TOAST"));
				}

			}
			// The first ET value is split on "::": part 0 is shown after the From text and the
			// later parts are rejoined with ":"; "src::a::b" gives text "a:b" from "src". Skipped
			// when the story is titled ET.
			if(this.keys.get(k).compareTo("ET") == 0)
			{
				SeriesStats entry = story.findEntry("ET");
				if(story.title.compareTo("ET") != 0)
				{
					String str = entry.getValue(0);
					String[] parts = str.split("::");
					String text = "";
					for(int r = 1; r < parts.length; r++)
					{
						text = text + parts[r];
						if(parts.length > 2 && r < (parts.length-1))
							text = text + ":";
					}

					this.entries.add(new StoryEvent(0, "ET", "annotation:" +
						this.context.getString(R.string.You_saved_some_text) + " '" + text + "' " +
						this.context.getString(R.string.From) + " " +
						parts[0] + ":1:ET:-:TOAST"));
				}

			}
			// TR is handled only when there is no TV entry. Every line of every TR sample counts
			// unless it equals, exactly, one line of the newline-separated Obvovik:TagExclusions
			// preference; with sample "a\nb" and exclusion "b" the count is 1 and the event is
			// added.
			if(this.keys.get(k).compareTo("TR") == 0)
			{
				if(story.hasEntry("TV") == false) {
					SeriesStats series = story.findEntry("TR");

					// This local entries shadows the field, which is why the list is reached as
					// this.entries below.
					int entries = 0;
					SharedPreferences preferences = PreferenceManager
							.getDefaultSharedPreferences(context);
					String exclusions = preferences.getString(
							"Obvovik:TagExclusions", "");
					String parts[] = exclusions.split("\n");
					for (int i = 0; i < series.size(); i++) {
						String str = series.getValue(i);
						String[] items = str.split("\n");
						for (int l = 0; l < items.length; l++) {
							boolean valid = true;
							for (int w = 0; w < parts.length; w++) {
								if (parts[w].compareTo(items[l]) == 0) {
									valid = false;
								}
							}
							if (valid) {
								entries += 1;
							}
						}
					}
					if (entries > 0) {
						this.entries.add(new StoryEvent(0, "TR", "tasks running:"
								+ this.context.getString(R.string.At_least_one_program_running)
								+ ":-:0:TR:"
								+ this.context.getString(R.string.Running_tasks)
								+ ":TAGCLOUD"));
					}
				}
			}
			// Same line count against the exclusion preference as TR, without any precondition, so
			// TV always wins over TR when both are present.
			if(this.keys.get(k).compareTo("TV") == 0)
			{
				SeriesStats series = story.findEntry("TV");
				
				int entries = 0;
				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
				String exclusions = preferences.getString("Obvovik:TagExclusions", "");
				String parts[] = exclusions.split("\n");
				for(int i = 0; i < series.size(); i++)
				{
					String str = series.getValue(i);
					String[] items = str.split("\n");
					for(int l = 0; l < items.length; l++) {
						boolean valid = true;
						for(int w = 0; w < parts.length; w++) {
							if(parts[w].compareTo(items[l]) == 0) {
								valid = false;
							}
						}
						if(valid)
							entries += 1;
					}
				}
				if(entries > 0) {
					this.entries.add(new StoryEvent(0, "TV", "tasks visible:" +
						this.context.getString(R.string.At_least_one_program_used) + ":-:0:TV:" +
						this.context.getString(R.string.Visible_tasks) + ":TAGCLOUD"));
				}
			}
			// Takes the MW value near the story's centre time, passing half the story span as the
			// second argument (start 1000 and end 3000 give 1000). The value is split on ":"; a
			// first field of "camera" marks a picture whose path is field 1.
			if(this.keys.get(k).compareTo("MW") == 0)
			{
				SeriesStats series = story.findEntry("MW");
				String str = series.getValueNear(story.centerTime, (story.endTime-story.startTime)/2);
				String parts[] = str.split(":");
				String type = parts[0].trim();
				boolean isPicture = (type.compareTo("camera") == 0);
				if(isPicture == true)
				{
					String picturePath = parts[1].trim();
					this.entries.add(new StoryEvent(0, "MW", "picture taken:" +
						this.context.getString(R.string.pictures_taken) + ":-:0:MW:" +
						this.context.getString(R.string.pictures_taken) + ":GALLERY"));
					// Only when neither label is set yet does an image path become primaryLabel,
					// through CameraFigureLoader.findFigure; a null result leaves primaryLabel
					// null.
					if(story.primaryLabel == null && story.secondaryLabel == null)
					{
						if(picturePath.endsWith(".jpg") || picturePath.endsWith(".png")
								|| picturePath.endsWith(".gif"))
						{
							File file = CameraFigureLoader.findFigure(picturePath);
							story.primaryLabel = file!=null?file.toString():null;
						}
					}
				}
			}
			
			if(this.keys.get(k).compareTo("Rm") == 0)
			{
				// Bands the average: below 10000 is very low, 10000 to 100000 low, above that up
				// to 250000 enough, and anything higher high; an average of 150000 gives enough.
				float mean = story.findEntry("Rm").average();
				if(mean < 10 * 1000)
					this.entries.add(new StoryEvent(0, "Rm", "very low ram:" +
						this.context.getString(R.string.Very_low_RAM) + ":-:0:Rm:" +
						this.context.getString(R.string.Free_RAM) + ":TIMELINE"));
				else if(mean >= 10 * 1000 && mean <= 100 * 1000)
					this.entries.add(new StoryEvent(0, "Rm", "low ram:" +
							this.context.getString(R.string.Low_RAM) + ":-:0:Rm:" +
							this.context.getString(R.string.Free_RAM) + ":TIMELINE"));
				else if(mean > 100 * 1000 && mean <= 250 * 1000)
					this.entries.add(new StoryEvent(0, "Rm", "enough ram:" +
							this.context.getString(R.string.Enough_RAM) + ":-:0:Rm:" +
							this.context.getString(R.string.Free_RAM) + ":TIMELINE"));
				else
					this.entries.add(new StoryEvent(0, "Rm", "high ram:" +
							this.context.getString(R.string.High_RAM) + ":-:0:Rm:" +
							this.context.getString(R.string.Free_RAM) + ":TIMELINE"));
			}
			if(this.keys.get(k).compareTo("HI") == 0)
			{
				// Bands the average: below 0.2 very low, 0.2 to 0.4 low, above that up to 2
				// medium, above 2 high; an average of 1.5 gives medium.
				float mean = story.findEntry("HI").average();
				if(mean < 0.2f)
					this.entries.add(new StoryEvent(0, "HI", "very low speed:" +
							this.context.getString(R.string.very_low_speed) + ":-:0:HI:" +
							this.context.getString(R.string.Instant_Speed) + ":TIMELINE"));
				else if(mean >= 0.2f && mean <= 0.4f)
					this.entries.add(new StoryEvent(0, "HI", "low speed:" +
							this.context.getString(R.string.low_speed) + ":-:0:HI:" +
							this.context.getString(R.string.Instant_Speed) + ":TIMELINE"));
				else if(mean > 0.4f && mean <= 2f)
					this.entries.add(new StoryEvent(0, "HI", "medium speed:" +
							this.context.getString(R.string.medium_speed) + ":-:0:HI:" +
							this.context.getString(R.string.Instant_Speed) + ":TIMELINE"));
				else
					this.entries.add(new StoryEvent(0, "HI", "high speed:" +
							this.context.getString(R.string.high_speed) + ":-:0:HI:" +
							this.context.getString(R.string.Instant_Speed) + ":TIMELINE"));
					
			}
			if(this.keys.get(k).compareTo("GS") == 0)
			{
				float mean = story.findEntry("GS").average();
				// The three lower bands apply only when the story has no HI entry, but above 8 the
				// driving event is added regardless; an average of 5 with HI present adds nothing.
				if(mean <= 0.4f && !story.hasEntry("HI"))
					this.entries.add(new StoryEvent(0, "GS", "low speed:" +
							this.context.getString(R.string.low_speed) + ":-:0:GS:" +
							this.context.getString(R.string.Speed) + ":TIMELINE"));
				else if(mean > 0.4f && mean <= 2f && !story.hasEntry("HI"))
					this.entries.add(new StoryEvent(0, "GS", "medium speed:" +
							this.context.getString(R.string.medium_speed) + ":-:0:GS:" +
							this.context.getString(R.string.Speed) + ":TIMELINE"));
				else if(mean > 2f && mean <= 8f && !story.hasEntry("HI"))
					this.entries.add(new StoryEvent(0, "GS", "high speed:" +
							this.context.getString(R.string.high_speed) + ":-:0:GS:" +
							this.context.getString(R.string.Speed) + ":TIMELINE"));
				else if(mean > 8f)
					this.entries.add(new StoryEvent(0, "GS", "driving speed:" +
							this.context.getString(R.string.driving_speed) + ":-:0:GS:" +
							this.context.getString(R.string.Speed) + ":TIMELINE"));
			}
		}
	}
	
	/**
	 * Must be called for every key before dispatch, since the collectors only look at keys added
	 * here; keyCount grows in step with the list.
	 */
	public void addKey(String key) {

		this.keys.add(key);
		this.keyCount += 1;
	}

	/**
	 * Phase 1 collector for battery and cell signal. Battery bands the average: below 10 critical,
	 * 10 to 30 low, above that up to 70 good, otherwise high; the average is printed as a float,
	 * so 25.5 appears as "25.5 %".
	 */
	public void collectBatteryEvents(Story story) {

		for(int k = 0; k < this.keyCount; k++) {
			if(this.keys.get(k).compareTo("Ba") == 0)
			{
				float mean = story.findEntry("Ba").average();
				if(mean < 10)
					this.entries.add(new StoryEvent(1, "Ba", "critical battery:" +
							this.context.getString(R.string.Critical_battery) +":" +
							this.context.getString(R.string.Your_battery_was) + " " + mean + " %:0:BA:" +
							this.context.getString(R.string.Battery) + " [%]:TOAST"));
				else if(mean >= 10 && mean <= 30)
					this.entries.add(new StoryEvent(1, "Ba", "low battery:" +
							this.context.getString(R.string.Low_battery) +":" +
							this.context.getString(R.string.Your_battery_was) + " " + mean + " %:0:BA:" +
							this.context.getString(R.string.Battery) + " [%]:TOAST"));
				else if(mean > 30 && mean <= 70)
					this.entries.add(new StoryEvent(1, "Ba", "good battery:" +
							this.context.getString(R.string.Good_battery) +":" +
							this.context.getString(R.string.Your_battery_was) + " " + mean + " %:0:BA:" +
							this.context.getString(R.string.Battery) + " [%]:TOAST"));
				else 
					this.entries.add(new StoryEvent(1, "Ba", "high battery:" +
							this.context.getString(R.string.Excellent_battery) +":" +
							this.context.getString(R.string.Your_battery_was) + " " + mean + "%:0:BA:" +
							this.context.getString(R.string.Battery) + " [%]:TOAST"));
			}
			if(this.keys.get(k).compareTo("CS") == 0)
			{
				// CS is ignored when a CB entry exists, so a story with both gets only the
				// bar-based signal event.
				if(!story.hasEntry("CB"))
				{
					float mean = story.findEntry("CS").average();
					// An average of exactly -113 is treated as no signal; otherwise -105 or lower
					// is poor, then medium below -92, good below -82, very good below -60, and
					// excellent from -60 up; an average of -100 gives medium.
					if(mean == -113)
						this.entries.add(new StoryEvent(1, "CS", "no cell signal:" +
								this.context.getString(R.string.No_phone_signal) + ":-:0:CS:" +
								this.context.getString(R.string.Cell_signal) + " [dB]:TIMELINE"));
					else if(mean <= -105) 
						this.entries.add(new StoryEvent(1, "CS", "poor cell signal:" +
								this.context.getString(R.string.Poor_phone_signal) + ":-:0:CS:" +
								this.context.getString(R.string.Cell_signal) + " [dB]:TIMELINE"));
					else if(mean > -105 && mean < -92)
						this.entries.add(new StoryEvent(1, "CS", "medium cell signal:" +
								this.context.getString(R.string.Decent_phone_signal) + ":-:0:CS:" +
								this.context.getString(R.string.Cell_signal) + " [dB]:TIMELINE"));
					else if(mean >= -92 && mean < -82)
						this.entries.add(new StoryEvent(1, "CS", "good cell signal:" +
								this.context.getString(R.string.Good_phone_signal) + ":-:0:CS:" +
								this.context.getString(R.string.Cell_signal) + " [dB]:TIMELINE"));
					else if(mean >= -82  && mean < -60)
						this.entries.add(new StoryEvent(1, "CS", "very good cell signal:" +
								this.context.getString(R.string.Very_good_phone_signal) + ":-:0:CS:" +
								this.context.getString(R.string.Cell_signal) + " [dB]:TIMELINE"));
					else if(mean >= -60)
						this.entries.add(new StoryEvent(1, "CS", "excellent cell signal:" +
								this.context.getString(R.string.Excellent_phone_signal) + ":-:0:CS:" +
								this.context.getString(R.string.Cell_signal) + " [dB]:TIMELINE"));
				}
			}
			if(this.keys.get(k).compareTo("CB") == 0)
			{
				// Bands the average bars: exactly 0 is none, below 2 poor, 2 to 4 good, above 4
				// excellent; an average of 1.5 gives poor.
				float mean = story.findEntry("CB").average();
				if(mean == 0)
					this.entries.add(new StoryEvent(1, "CB", "no cell signal:" +
							this.context.getString(R.string.No_phone_signal) + ":-:0:CB:" +
							this.context.getString(R.string.Cell_signal) + " [bar]:TIMELINE"));
				else if(mean < 2) 
					this.entries.add(new StoryEvent(1, "CB", "poor cell signal:" +
							this.context.getString(R.string.Poor_phone_signal) + ":-:0:CB:" +
							this.context.getString(R.string.Cell_signal) + " [bar]:TIMELINE"));
				else if(mean >= 2 && mean <= 4)
					this.entries.add(new StoryEvent(1, "CB", "good cell signal:" +
							this.context.getString(R.string.Good_phone_signal) + ":-:0:CB:" +
							this.context.getString(R.string.Cell_signal) + " [bar]:TIMELINE"));
				else
					this.entries.add(new StoryEvent(1, "CB", "excellent cell signal:" +
							this.context.getString(R.string.Excellent_phone_signal) + ":-:0:CB:" +
							this.context.getString(R.string.Cell_signal) + " [bar]:TIMELINE"));
			}
		}
	}
	
	/**
	 * Runs exactly one collector chosen by phase; a phase outside 0 to 5 adds no events.
	 */
	public void dispatch(Story story) {
		
		if(this.phase == 0) 
			this.collectEvents(story);
		else if(this.phase == 1)
			this.collectBatteryEvents(story);
		else if(this.phase == 2)
			this.collectHeartEvents(story);
		else if(this.phase == 3)
			this.collectEnvironmentEvents(story);
		else if(this.phase == 4)
			this.collectConnectivityEvents(story);
		else if(this.phase == 5)
			this.collectLocationEvents(story);
	}
	
	/**
	 * Phase 2 collector for heart rate and mood. HP and IH use the same bands: below 65 low, 65 up
	 * to 100 medium, 100 up to 150 high, 150 and above very high.
	 */
	public void collectHeartEvents(Story story) {

		for(int k = 0; k < this.keyCount; k++) {
			if(this.keys.get(k).compareTo("HP") == 0) {
			
				float mean = story.findEntry("HP").average();
				if(mean < 65) {
					this.entries.add(new StoryEvent(2, "HP", "low heartrate:" + 
							this.context.getString(R.string.Low_heartrate) + ":-:0:HP:" +
							this.context.getString(R.string.Heartrate) + " [bpm]:TIMELINE"));
				}
				else if(mean >= 65 && mean < 100) {
					this.entries.add(new StoryEvent(2, "HP", "medium heartrate:" + 
							this.context.getString(R.string.Good_heartrate) + ":-:0:HP:" +
							this.context.getString(R.string.Heartrate) + " [bpm]:TIMELINE"));
				}
				else if(mean >= 100 && mean < 150) {
					this.entries.add(new StoryEvent(2, "HP", "high heartrate:" + 
							this.context.getString(R.string.High_heartrate) + ":-:0:HP:" +
							this.context.getString(R.string.Heartrate) + " [bpm]:TIMELINE"));
				}
				else {
					this.entries.add(new StoryEvent(2, "HP", "very high heartrate:" + 
							this.context.getString(R.string.Very_high_heartrate) + ":-:0:HP:" +
							this.context.getString(R.string.Heartrate) + " [bpm]:TIMELINE"));
				}
			}
			if(this.keys.get(k).compareTo("IH") == 0) {
			
				float mean = story.findEntry("IH").average();
				if(mean < 65) {
					this.entries.add(new StoryEvent(2, "IH", "low heartrate:" + 
							this.context.getString(R.string.Low_heartrate) + ":-:0:IH:" +
							this.context.getString(R.string.Heartrate) + " [bpm]:TIMELINE"));
				}
				else if(mean >= 65 && mean < 100) {
					this.entries.add(new StoryEvent(2, "IH", "medium heartrate:" + 
							this.context.getString(R.string.Good_heartrate) + ":-:0:IH:" +
							this.context.getString(R.string.Heartrate) + " [bpm]:TIMELINE"));
				}
				else if(mean >= 100 && mean < 150) {
					this.entries.add(new StoryEvent(2, "IH", "high heartrate:" + 
							this.context.getString(R.string.High_heartrate) + ":-:0:IH:" +
							this.context.getString(R.string.Heartrate) + " [bpm]:TIMELINE"));
				}
				else {
					this.entries.add(new StoryEvent(2, "IH", "very high heartrate:" + 
							this.context.getString(R.string.Very_high_heartrate) + ":-:0:IH:" +
							this.context.getString(R.string.Heartrate) + " [bpm]:TIMELINE"));
				}
			}
			if(this.keys.get(k).compareTo("MO") == 0) {
			
				// The first MO value is used; with exactly two "::" parts, part 1 is the label and
				// part 0 the shown mood, so "A::B" gives an event labelled "b" whose text ends in
				// "A". Any other shape uses the whole value, lowercased, as label and text.
				String str = story.findEntry("MO").getValue(0);
				String parts[] = str.split("::");
				String label;
				if(parts.length == 2) {
					label = parts[1];
					this.entries.add(new StoryEvent(2, "MO", parts[1].toLowerCase() + ":" + 
							this.context.getString(R.string.Your_mood_was) +
							" " + parts[0] + ":" +
							this.context.getString(R.string.Your_mood_was) +
							" " + parts[0] + ":1:MO:None:TOAST"));
				}
				else {
					label = str.toLowerCase();
					this.entries.add(new StoryEvent(2, "MO", str.toLowerCase() + ":" + 
							this.context.getString(R.string.Your_mood_was) +
							" " + str + ":" +
							this.context.getString(R.string.Your_mood_was) +
							" " + str + ":1:MO:None:TOAST"));
				}
				// moodLabels and moodImages are read as parallel lists, so the index of the label
				// picks its image; secondaryLabel is set only when that image file exists. In the
				// two-part case the lookup uses the label without lowercasing.
				int pos = StoryBuilder.moodLabels.indexOf(label);
				if(pos != -1) {
					String path = StoryBuilder.moodImages.get(pos);
					File file = new File(path);
					if(file.exists()) {
						story.secondaryLabel = StoryBuilder.moodImages.get(pos);
					}
				}
			}
			
		}
	}
	/**
	 * Phase 3 collector for sound level, weather and light.
	 */
	public void collectEnvironmentEvents(Story story) {

		for(int k = 0; k < this.keyCount; k++) {
			if(this.keys.get(k).compareTo("AS") == 0) {
			
				// Bands the average: below 30 low, 30 up to 60 medium, 60 up to 70 medium-high, 70
				// and above high.
				float mean = story.findEntry("AS").average();
				if(mean < 30) {
					this.entries.add(new StoryEvent(3, "AS", "low noise:" + 
							this.context.getString(R.string.Low_noise) + ":-:0:AS:" +
							this.context.getString(R.string.Sound_Pressure) + " [dBm]:TIMELINE"));
				}
				else if(mean >= 30 && mean < 60) {
					this.entries.add(new StoryEvent(3, "AS", "medium noise:" + 
							this.context.getString(R.string.Medium_noise) + ":-:0:AS:" +
							this.context.getString(R.string.Sound_Pressure) + " [dBm]:TIMELINE"));
				}
				else if(mean >= 60 && mean < 70) {
					this.entries.add(new StoryEvent(3, "AS", "medium-high noise:" + 
							this.context.getString(R.string.Medium_to_high_noise) + ":-:0:AS:" +
							this.context.getString(R.string.Sound_Pressure) + " [dBm]:TIMELINE"));
				}
				else {
					this.entries.add(new StoryEvent(3, "AS", "high noise:" + 
							this.context.getString(R.string.High_noise) + ":-:0:AS:" +
							this.context.getString(R.string.Sound_Pressure) + " [dBm]:TIMELINE"));
				}
			}
			if(this.keys.get(k).compareTo("VI") == 0) {
			
				// The first VI value is split on ":" and fields 2, 4, 5 and 6 are placed into the
				// text, so a value needs at least seven fields or the indexing throws
				// ArrayIndexOutOfBoundsException.
				String str = story.findEntry("VI").getValue(0);
				String parts[] = str.split(":");
				this.entries.add(new StoryEvent(3, "VI", parts[5].toLowerCase() + ":" + 
						this.context.getString(R.string.Weather_condition_was) +
						parts[5] + "" + 
						this.context.getString(R.string.Temperature_was) +
						" " + parts[2] + "" + 
						this.context.getString(R.string.Humidity_of) + 
						" " + parts[4] + "" + 
						this.context.getString(R.string.Wind_of) + 
						" " + parts[6] + " " + 
						this.context.getString(R.string.Conditions_of) +
						parts[5] + 
						"':1:VI:None:TOAST"));
			}
			if(this.keys.get(k).compareTo("LI") == 0) {
			
				// Uses the maximum rather than the average, so one bright sample decides the band;
				// a maximum of 500 gives indoor light and 20000 gives bright outdoor.
				float mean = story.findEntry("LI").max();
				if(mean <= 5) {
					this.entries.add(new StoryEvent(3, "LI", "very dark:" + 
							this.context.getString(R.string.Very_dark) + ":-:1:LI:" +
							this.context.getString(R.string.Light) + " [Lux]:TIMELINE"));
				}
				else if(mean > 5 && mean <= 10) {
					this.entries.add(new StoryEvent(3, "LI", "dark:" + 
							this.context.getString(R.string.Dark) + ":-:1:LI:" +
							this.context.getString(R.string.Light) + " [Lux]:TIMELINE"));
				}
				else if(mean > 10 && mean <= 100) {
					this.entries.add(new StoryEvent(3, "LI", "not much light:" + 
							this.context.getString(R.string.Not_much_light) + ":-:1:LI:" +
							this.context.getString(R.string.Light) + " [Lux]:TIMELINE"));
				}
				else if(mean > 100 && mean <= 1000) {
					this.entries.add(new StoryEvent(3, "LI", "indoor light:" + 
							this.context.getString(R.string.Indoor_light) + ":-:1:LI:" +
							this.context.getString(R.string.Light) + " [Lux]:TIMELINE"));
				}
				else if(mean > 1000 && mean <= 10000) {
					this.entries.add(new StoryEvent(3, "LI", "bright indoor:" + 
							this.context.getString(R.string.Bright_indoor_light) + ":-:1:LI:" +
							this.context.getString(R.string.Light) + " [Lux]:TIMELINE"));
				}
				else {
					this.entries.add(new StoryEvent(3, "LI", "bright outdoor:" + 
							this.context.getString(R.string.Bright_outdoor) + ":-:1:LI:" +
							this.context.getString(R.string.Light) + " [Lux]:TIMELINE"));
				}
			}
		}
	}
	
	/**
	 * Phase 4 collector for nearby Bluetooth devices, calls and SMS.
	 */
	public void collectConnectivityEvents(Story story) {

		for(int k = 0; k < this.keyCount; k++) {
			if(this.keys.get(k).compareTo("BN") == 0) {
				
				// BN is ignored when a BT entry exists; its average is banded as 5 or less low,
				// above 5 up to 10 medium, above 10 high.
				if(!story.hasEntry("BT")) {
					float mean = story.findEntry("BN").average();
					if(mean <= 5) {
						this.entries.add(new StoryEvent(4, "BN", "low crowd:" + 
								this.context.getString(R.string.Few_devices_around) + ":-:0:BN:" +
								this.context.getString(R.string.BT_devices) + ":TIMELINE"));
					}
					else if(mean > 5 && mean <= 10) {
						this.entries.add(new StoryEvent(4, "BN", "medium crowd:" + 
								this.context.getString(R.string.More_devices_around) + ":-:0:BN:" +
								this.context.getString(R.string.BT_devices) + ":TIMELINE"));
					}
					else {
						this.entries.add(new StoryEvent(4, "BN", "high crowd:" + 
								this.context.getString(R.string.Many_devices_around) + ":-:0:BN:" +
								this.context.getString(R.string.BT_devices) + ":TIMELINE"));
					}
				}
			}
			if(this.keys.get(k).compareTo("BT") == 0) {
				
				SeriesStats series = story.findEntry("BT");
				// The average here is the mean count of "::"-separated parts per sample; samples
				// "a::b::c" and "a" give (3+1)/2 = 2, a low crowd. The size check matters because
				// with no samples the float division would give NaN, which fails both comparisons
				// and would land in the high crowd branch.
				if(series.size() != 0) {
					float mean = 0;
					for(int i = 0; i < series.size(); i ++) {
					
						String str = series.getValue(i);
						String[] parts = str.split("::");
						mean += parts.length;
					}
					mean /= series.size();
					if(mean <= 5) {
						this.entries.add(new StoryEvent(4, "BT", "low crowd:" + 
								this.context.getString(R.string.Few_devices_around) + ":-:0:BT:" +
								this.context.getString(R.string.BT_devices) + ":TAGCLOUD"));
					}
					else if(mean > 5 && mean <= 10) {
						this.entries.add(new StoryEvent(4, "BT", "medium crowd:" + 
								this.context.getString(R.string.More_devices_around) + ":-:0:BT:" +
								this.context.getString(R.string.BT_devices) + ":TAGCLOUD"));
					}
					else {
						this.entries.add(new StoryEvent(4, "BT", "high crowd:" + 
								this.context.getString(R.string.Many_devices_around) + ":-:0:BT:" +
								this.context.getString(R.string.BT_devices) + ":TAGCLOUD"));
					}
				}
			}
			if(this.keys.get(k).compareTo("OC") == 0) {
			
				SeriesStats series = story.findEntry("OC");
				
				// Exactly one call names the other party from field 1 of the colon-split value;
				// any other count, zero included, uses the generic text for two or more calls.
				if(series.size() == 1) {
					String str = series.getValue(0);
					String parts[] = str.split(":");
					this.entries.add(new StoryEvent(4, "OC", "outgoing call:" +
						this.context.getString(R.string.Made_call_to) + " " +
						parts[1] + ":-:1:OC:" + this.context.getString(R.string.Call_log) + ":CALLLOG"));
				}
				else {
					this.entries.add(new StoryEvent(4, "OC", "outgoing call:" +
							this.context.getString(R.string.Made_at_least_two_calls_to) + ":-:1:OC:" +
							this.context.getString(R.string.Call_log) + ":CALLLOG"));
				}
			}
			if(this.keys.get(k).compareTo("IC") == 0) {
			
				SeriesStats series = story.findEntry("IC");
				
				// Same one-versus-other choice as outgoing calls, naming the caller from field 1.
				if(series.size() == 1) {
					String str = series.getValue(0);
					String parts[] = str.split(":");
					this.entries.add(new StoryEvent(4, "IC", "incoming call:" +
							this.context.getString(R.string.Received_call_from) + " " +
						parts[1] + ":-:1:IC:" + this.context.getString(R.string.Call_log) + ":CALLLOG"));
				}
				else {
					this.entries.add(new StoryEvent(4, "IC", "incoming call:" +
							this.context.getString(R.string.Received_at_least_two_calls_from) +
							":-:1:IC:" +
							this.context.getString(R.string.Call_log) + ":CALLLOG"));
				}
			}
			if(this.keys.get(k).compareTo("SR") == 0) {
			
				SeriesStats series = story.findEntry("SR");
				// One received SMS names its sender from field 1; any other count uses the generic
				// text.
				if(series.size() == 1) {
					String str = series.getValue(0);
					String parts[] = str.split(":");
					this.entries.add(new StoryEvent(4, "SR", "received sms:" +
							this.context.getString(R.string.Received_SMS_from) + " " +
							parts[1] + ":-:1:SR:" +
							this.context.getString(R.string.SMS_log) + ":SMSLOG"));
				}
				else {
					this.entries.add(new StoryEvent(4, "SR", "received sms:" +
							this.context.getString(R.string.Received_at_least_two_SMSs_from) +
							":-:1:SR:" +
							this.context.getString(R.string.SMS_log) + ":SMSLOG"));
				}
			}
			if(this.keys.get(k).compareTo("SS") == 0) {
			
				SeriesStats series = story.findEntry("SS");
				// One sent SMS names its recipient from field 1; any other count uses the generic
				// text.
				if(series.size() == 1) {
					String str = series.getValue(0);
					String parts[] = str.split(":");
					this.entries.add(new StoryEvent(4, "SS", "sent sms:" +
							this.context.getString(R.string.Sent_SMS_to) + " " +
							parts[1] + ":-:1:SS:" +
							this.context.getString(R.string.SMS_log) + ":SMSLOG"));
				}
				else {
					this.entries.add(new StoryEvent(4, "SS", "sent sms:" +
							this.context.getString(R.string.Sent_at_least_two_SMSs_to) +
							":-:1:SS:" +
							this.context.getString(R.string.SMS_log) + ":SMSLOG"));
				}
			}
		}
	}
	
	/**
	 * Phase 5 collector that matches devices, networks and coordinates to known places held in
	 * StoryBuilder's parallel lists, where one index ties sensorInfos, locationLabels,
	 * locationImages, latitudes, longitudes, radii and locationTypes together. story.symbols
	 * records every label already reported, so each appears as one event across all keys.
	 * primaryIcon ranks the sources: BT and BD set 3 only over -1 or 3, WI sets 2 over anything
	 * else, GI runs only while it is still -1, so key order can change which image wins.
	 */
	public void collectLocationEvents(Story story) {

		for(int k = 0; k < this.keyCount; k++) {
			if(this.keys.get(k).compareTo("BT") == 0) {

				SeriesStats series = story.findEntry("BT");

				// Takes the BT value near the centre time and splits it first on "," and then on
				// newlines; each item must have exactly two "::" parts, and part 1 is the device
				// looked up.
				String str = series.getValueNear(story.centerTime,
						(story.endTime - story.startTime) / 2);
				String entries[] = str.split(",");
				for (int j = 0; j < entries.length; j++) {
					String items[] = entries[j].split("\n");
					for (int i = 0; i < items.length; i++) {
						String[] parts = items[i].split("::");
						if (parts.length == 2) {
							String label = parts[1];
							// look up a known place for this device
							int pos = StoryBuilder.sensorInfos.indexOf(label);
							if (pos != -1) {
								// A device already in symbols is skipped, so repeated sightings
								// add no further events.
								if (story.symbols.indexOf(label) == -1) {
									story.symbols.add(label);

									this.entries.add(new StoryEvent(
											5,
											"BT",
											"pinpointed:"
													+ this.context.getString(R.string.Your_place_was)
													+ " " +
													StoryBuilder.locationLabels
															.get(pos)
													+ ":"
													+ this.context.getString(R.string.Your_place_was)
													+ " " +
													StoryBuilder.locationLabels.get(pos)
													+ ":1:BT:"
													+ this.context.getString(R.string.BT_devices) + ":TOAST"));

									// Replaces the image only when none is set yet or it came from
									// BT or BD, so a WI or GI image is kept.
									boolean replace = (story.primaryIcon == 3 || story.primaryIcon == -1);
									if(replace) {
										String path = StoryBuilder.locationImages.get(pos);
										File file = new File(path);
										// When the stored image path does not exist,
										// CameraFigureLoader.findFigure is asked for the same file
										// name; a null result leaves the story unchanged.
										if(!file.exists()) {
											file = CameraFigureLoader.findFigure(file.getName());
										}
										if (file != null) {
											story.primaryLabel = file.getAbsolutePath();
											story.primaryIcon = 3;
										}
									}
								}
							}
						}
					}
				}
			}
			// Same matching as BT applied to the BD series; the event key is BD but its string
			// carries BT in the key field.
			if(this.keys.get(k).compareTo("BD") == 0) {

				SeriesStats series = story.findEntry("BD");

				String str = series.getValueNear(story.centerTime,
						(story.endTime - story.startTime) / 2);
				String entries[] = str.split(",");
				for (int j = 0; j < entries.length; j++) {
					String items[] = entries[j].split("\n");
					for (int i = 0; i < items.length; i++) {
						String[] parts = items[i].split("::");
						if (parts.length == 2) {
							String label = parts[1];
							// look up a known place for this device
							int pos = StoryBuilder.sensorInfos.indexOf(label);
							if (pos != -1) {
								if (story.symbols.indexOf(label) == -1) {
									story.symbols.add(label);

									this.entries.add(new StoryEvent(
											5,
											"BD",
											"pinpointed:"
													+ this.context.getString(R.string.Your_place_was)
													+ " " +
													StoryBuilder.locationLabels
															.get(pos)
													+ ":"
													+ this.context.getString(R.string.Your_place_was)
													+ " " +
													StoryBuilder.locationLabels.get(pos)
													+ ":1:BT:"
													+ this.context.getString(R.string.BT_devices) + ":TOAST"));

									// Same image rule as BT: only over no icon or icon 3.
									boolean replace = (story.primaryIcon == 3 || story.primaryIcon == -1);
									if(replace) {
										String path = StoryBuilder.locationImages.get(pos);
										File file = new File(path);
										if(!file.exists()) {
											file = CameraFigureLoader.findFigure(file.getName());
										}
										if (file != null) {
											story.primaryLabel = file.getAbsolutePath();
											story.primaryIcon = 3;
										}
									}
								}
							}
						}
					}
				}
			}
			// Each comma and newline separated WI item is itself the lookup label, with no "::"
			// split.
			if(this.keys.get(k).compareTo("WI") == 0) {

				SeriesStats series = story.findEntry("WI");

				String str = series.getValueNear(story.centerTime,
						(story.endTime - story.startTime) / 2);
				String entries[] = str.split(",");
				for (int j = 0; j < entries.length; j++) {
					String items[] = entries[j].split("\n");
					for (int i = 0; i < items.length; i++) {
						String label = items[i];
						// look up a known place for this network
						int pos = StoryBuilder.sensorInfos.indexOf(label);
						if (pos != -1) {
							if (story.symbols.indexOf(label) == -1) {
								story.symbols.add(label);

								this.entries.add(new StoryEvent(
										5,
										"WI",
										"pinpointed:"
												+ this.context.getString(R.string.Your_place_was)
												+ " " +
												StoryBuilder.locationLabels
														.get(pos)
												+ ":"
												+ this.context.getString(R.string.Your_place_was)
												+ " " +
												StoryBuilder.locationLabels.get(pos)
												+ ":1:WI:"
												+ this.context.getString(R.string.BT_devices) + ":TOAST"));

								// The image file is resolved before the replace test, so
								// findFigure may be called even when the result is not used.
								String path = StoryBuilder.locationImages.get(pos);
								File figFile = new File(path);
								if(!figFile.exists()) {
									figFile = CameraFigureLoader.findFigure(figFile.getName());
								}
								// WI replaces any icon except one already set by WI, taking
								// precedence over BT, BD and GI images.
								boolean replace = (story.primaryIcon != 2);
								if(replace) {
									if (figFile != null) {
										story.primaryLabel = figFile.getAbsolutePath();
										story.primaryIcon = 2;
									}
								}
							}
						}
					}
				}
			}
			// Runs only while no icon has been set, so it acts as a fallback when no earlier key
			// in the list pinpointed a place.
			if(this.keys.get(k).compareTo("GI") == 0) {

				if(story.primaryIcon != -1)
					continue;

				SeriesStats series = story.findEntry("GI");

				// The value near the centre time is read as "longitude:latitude", in that order; a
				// value that does not parse makes parseDouble throw NumberFormatException here,
				// before the try block.
				String str = series.getValueNear(story.centerTime, (story.endTime - story.startTime) / 2);
				String parts[] = str.split(":");
				double longitude = Double.parseDouble(parts[0].trim());
				double latitude = Double.parseDouble(parts[1].trim());
				// Location.distanceBetween writes the distance into results[0] and bearings into
				// the later slots, so three slots are enough.
				float results[] = {0, 0, 0};
				int pos = -1;
				float minDistance = Float.MAX_VALUE;

				// Any exception inside this block is caught and ignored, so lookup stops silently
				// and changes already made to the story stay.
				try {
					for (int i = 0; i < StoryBuilder.locationLabels.size(); i++) {

						// Only places of location type 0 or 1 take part in the coordinate match.
						if(StoryBuilder.locationTypes.get(i) != 1 && StoryBuilder.locationTypes.get(i) != 0)
							continue;
						Location.distanceBetween(StoryBuilder.latitudes.get(i),
								StoryBuilder.longitudes.get(i), latitude, longitude, results);
						// results[0] is the distance in metres.
						if (results[0] < StoryBuilder.radii.get(i).intValue()) {
							if (results[0] < minDistance) {
								minDistance = results[0];
								pos = i;
							}
						}
					}

					// With no place in range pos stays -1 and nothing is added.
					if (pos != -1) {
						String label = StoryBuilder.locationLabels.get(pos);
						// Unlike the device keys, GI records the place label itself in symbols.
						if (story.symbols.indexOf(label) == -1) {
							story.symbols.add(label);

							this.entries.add(new StoryEvent(
									5,
									"GI",
									"pinpointed:"
											+ this.context.getString(R.string.Your_place_was)
											+ " "
											+ StoryBuilder.locationLabels
											.get(pos)
											+ ":"
											+ this.context.getString(R.string.Your_place_was)
											+ " "
											+ StoryBuilder.locationLabels
											.get(pos)
											+ ":1:GI:"
											+ this.context.getString(R.string.Map)
											+ ":TOAST"));

							String path = StoryBuilder.locationImages.get(pos);
							File figFile = new File(path);
							if(!figFile.exists()) {
								figFile = CameraFigureLoader.findFigure(figFile.getName());
							}
							// GI only runs while primaryIcon is -1, so this test always passes
							// here.
							boolean replace = (story.primaryIcon != 2);
							if(replace) {
								if (figFile != null) {
									story.primaryLabel = figFile.getAbsolutePath();
									// The icon becomes the place's type (0 or 1), so a later BT or
									// BD key will not replace this image, while a later WI key
									// still can.
									story.primaryIcon = StoryBuilder.locationTypes.get(pos).intValue();
								}
							}
						}
					}
				}
				catch(Exception e) {}
			}
		}
	}
}
