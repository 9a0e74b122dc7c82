package com.obvovik.helpers;

import android.content.Context;

public class Delays
	{
	
	/**
	 * An interrupt or other exception ends the sleep early with no error.
	 */
	public static void sleep(long t)
		{
		try
			{
			Thread.sleep(t);
			}
		catch (Exception e)
			{
			
			}
		}
	
	public static void doNothing(Context c)
		{
		
		}
	
	}
