/*
 * Orders strings with String.compareTo, which is case-sensitive, so upper-case names sort before
 * lower-case ones.
 */
package com.obvovik;

import java.util.Comparator;

class SensorNameComparator implements Comparator<String> {
	final SensorsHandler handler;
	
	// Constructor
	SensorNameComparator(SensorsHandler handler) {
		super();
		this.handler = handler;
	}
    @Override
    public int compare(String s1, String s2)
    {
       return s1.compareTo(s2);
    }
}
