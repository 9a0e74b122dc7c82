/*
 * Collects each symbol's values for one time window as SeriesStats entries, then groups valid
 * symbols into StoryEventBuilder chunks by category code and lets each chunk dispatch against the
 * story. Entries arrive through addEntry. loadAll must follow, because it first builds chunks from
 * the entries and then refreshes them. getLabel and getIconResId choose between the primary and
 * secondary label by mode.
 */
package com.obvovik.visualizations.story;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class Story {
	
	private int chunkCount;
	public String title;
	public String key;
	public long startTime;
	public long endTime;
	public long centerTime;
	private List<SeriesStats> entries;
	public List<StoryEventBuilder> chunks;
	public List<String> symbols;
	public int entryCount = 0;
	public String primaryLabel = null;
	public int primaryIcon = -1;
	public String secondaryLabel = null;
	public int mode;
	public int sourceIndex = -1;
	public int targetIndex = -1;
	
	public Story(String title, String key, long start, long end, long centerTime, int diaryMode){
		this.title = title;
		this.key = key;
		this.startTime = start;
		this.endTime = end;
		this.centerTime = centerTime;
		this.entries = new ArrayList<SeriesStats>();
		this.chunks = new ArrayList<StoryEventBuilder>();
		this.symbols = new ArrayList<String>();
		this.chunkCount = 0;
		this.mode = diaryMode;
	}
		
	/**
	 * Returns the index of the first chunk whose phase matches, or -1 when none does.
	 */
	private int chunkIndexOf(int phase) {
		int size = chunks.size();
		for(int i = 0; i < size; i++){
			if(phase == chunks.get(i).phase){
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Only the first entry with the symbol is consulted, and the story's centerTime is passed
	 * along with the timestamp; the result is null when no entry has the symbol.
	 */
	public String lookupValue(String symbol, long timestamp){
		for(int i = 0; i < this.entryCount; i++){
			if(entries.get(i).series.symbol.compareTo(symbol) == 0){
				return entries.get(i).getValueNear(this.centerTime, timestamp);
			}
		}
		return null;	
	}
	
	public void refreshChunks() {
		int size = chunks.size();
		for(int i = 0; i < size; i++) {
			chunks.get(i).dispatch(this);
		}
	}		

	/**
	 * A symbol lands in one chunk per category code, so a symbol mapped to codes 3 and 5 is added
	 * to both chunks. A chunk is created the first time its code appears. Symbols invalid for the
	 * mode, or with a null or empty category array, are skipped.
	 */
	public void loadChunks(Context context) {
		for(int i = 0; i < this.entryCount; i++){
			String symbol = entries.get(i).series.symbol;
			if(!StoryLabels.isValidCode(symbol, this.mode)){
				continue;
			}
			int [] categories = CategoryCodeMapper.categoriesFor(symbol);
			if (categories == null) {
				continue;
			}
			int size = categories.length;
			if(size == 0) {
				continue;
			}
			for(int j = 0; j < categories.length; j++) {
				int index = chunkIndexOf(categories[j]);
				if (index < 0) {
					StoryEventBuilder chunk = new StoryEventBuilder(categories[j],context);
					chunk.addKey(symbol);
					chunks.add(chunk);
					chunkCount++;
				} else {
					chunks.get(index).addKey(symbol);
				}
			}
		}
	}

	/**
	 * No duplicate check here: StoryBuilder.loadValues looks the symbol up with findEntry before
	 * adding.
	 */
	public void addEntry(SymbolValues item){
		this.entries.add(new SeriesStats(item));
		entryCount++;
	}
	
	public boolean hasEntry(String symbol){
		for (int i = 0; i < entryCount; i++){
			if(this.entries.get(i).series.symbol.compareTo(symbol) == 0){
				return true;
			}
		}
		return false;
	}
	
	public SeriesStats findEntry(String symbol){
		for (int i = 0; i < entryCount; i++){
			if(this.entries.get(i).series.symbol.compareTo(symbol) == 0){
				return this.entries.get(i);
			}
		}		
		return null;
	}
	
	/**
	 * Modes 0 and 1 prefer the primary label and mode 2 prefers the secondary, each falling back
	 * to the other; any other mode gives null.
	 */
	public String getLabel(){
		switch(this.mode) {
			case(0) :
			case(1) : {
				if(this.primaryLabel != null) {
					return this.primaryLabel;
				} 				
				return this.secondaryLabel;				
			} 
			case(2) : {
				if(this.secondaryLabel != null) {
					return this.secondaryLabel;
				} 								
				return this.primaryLabel;			
			}				
		}
		return null;
	}

	public void loadAll(Context context) {
		loadChunks(context);
		refreshChunks();		
	}

	/**
	 * Mirrors getLabel: the primary icon goes with the primary label and 11 with the secondary
	 * one, so mode 2 with a secondary label returns 11; other modes give -1.
	 */
	public int getIconResId() {
		switch(this.mode) {
			case(0) :
			case(1) : {
				if(this.primaryLabel != null) {
					return this.primaryIcon;
				} 				
				return 11;		
			}
			case(2) : {
				if(this.secondaryLabel != null) {
					return 11;
				} 								
				return this.primaryIcon;			
			}		
		}		
		return -1;
	}
}
