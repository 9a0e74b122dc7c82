package com.obvovik;

import java.util.Comparator;

/**
 * Compares strings by String.compareTo, so order is case-sensitive and follows character codes.
 */
class TrendNameComparator implements Comparator<String> {
	final TrendsHandler handler;
	
	// Constructor
	TrendNameComparator(TrendsHandler handler) {
		super();
		this.handler = handler;
	}
    @Override
    public int compare(String s1, String s2)
    {
       return s1.compareTo(s2);
    }
}
