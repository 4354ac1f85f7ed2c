/*
 * Formats dates, times and the default time zone name in the application's display locale. Only
 * six languages are kept, and any other falls back to US English. Every formatter catches any
 * exception, logs it and returns an empty string, so callers never see a formatting failure.
 */
package com.seltaren.universal.util;

import com.seltaren.foundation.basicLogger.Log;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public abstract class DateTime 
{
	private static final String _TAG = DateTime.class.getName();
	
	public static String getFormattedDate(Date date)
	{
		// Uses the FULL date style, which includes the weekday, the month name, the day and the
		// year.
		return getFormattedDate(date, DateFormat.FULL);	
	}
	public static String getFormattedDate(Date date, int style)
	{
		String strDate = "";
		try
		{			
			strDate += DateFormat.getDateInstance(style, getLocale()).format(date); 			
		}
		catch(Exception ex)
		{
			// Date format exception.
			// Just use empty string.
			Log.error(_TAG + ": Exception in getFormattedDate() " + ex.getMessage());
		}
		return strDate;
	}
	
	public static String getFormattedTime(Date date)
	{
		// Uses the SHORT time style, so only hours and minutes are shown.
		return getFormattedTime(date, DateFormat.SHORT);	
	}
	public static String getFormattedTime(Date date, int style)
	{
		String strTime = "";
		try
		{
			strTime += DateFormat.getTimeInstance(style, getLocale()).format(date);
		}
		catch(Exception ex)
		{
			// Date format exception.
			// Just use empty string.
			Log.error(_TAG + ": Exception in getFormattedTime() " + ex.getMessage());
		}
		return strTime; 
	}
	
	private static Locale getLocale()
	{
		// Only the language part is compared, so a display locale such as fr_CA is kept as it is,
		// while pt_BR falls back to en_US.
		final String locales[]={ "en", "es", "fr", "it", "de", "zh"};
		// LocaleUtil returns null until setLocale has been called; getLanguage then throws, and
		// the public callers' catch blocks turn that into an empty string.
		Locale locale = LocaleUtil.getLocale();
		String selectedLocale = locale.getLanguage();
		boolean localeMatch = false;
		
		for(int i = 0; i < locales.length;i++)
		{
			if(selectedLocale.equalsIgnoreCase(locales[i]))
			{
				localeMatch = true;
				break;
			}
		}
		if(!localeMatch)
		{
			locale = new Locale("en", "US");
		}
		
		return locale;
	}
	public static String getTimezoneDisplayName()
	{
		String strDate = "";
		try
		{
			TimeZone tz = TimeZone.getDefault();			
			strDate += tz.getDisplayName(getLocale());
		} 				
		catch(Exception ex)
		{
			// Time zone format exception.
			// Just use empty string.
			Log.error(_TAG + ": Exception in getTimezoneDisplayName() " + ex.getMessage());
		}
		
		return strDate;
	}
}
