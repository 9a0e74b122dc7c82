/*
 * Keeps one symbol's readings as two parallel lists; addValue appends to both, so equal indexes
 * pair a value with its timestamp.
 */
package com.obvovik.visualizations.story;

import java.util.ArrayList;
import java.util.List;

public class SymbolValues {
	public String symbol;
	public List<String> values;
	public List<Long> timestamps;
	public SymbolValues(String symbol){
		this.symbol = symbol;
		this.values = new ArrayList<String>();
		this.timestamps = new ArrayList<Long>();
	}
	public void addValue(String value, long timestamp){
		this.values.add(value);
		this.timestamps.add(Long.valueOf(timestamp));
	}

}
