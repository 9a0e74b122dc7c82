/*
 * Pauses the calling thread, ignoring any exception such as interruption; doNothing is empty.
 */
package com.obvovik.helpers;

import android.content.Context;

public class Delays
	{
	
	public static void sleep(long millis)
		{
		try
			{
			Thread.sleep(millis);
			}
		catch (Exception e)
			{
			
			}
		}
	
	public static void doNothing(Context c)
		{
		
		}
	
	}
