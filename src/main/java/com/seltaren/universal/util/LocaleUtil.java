/*
 * Holds, in static fields, the application's chosen display locale and the locale most recently
 * reported by a configuration change. setLocale sets the display locale read by getLocale and
 * getDisplayCountry. handleConfigurationChangedLocale records the new system locale and, when it
 * differs from the display locale, re-applies the display locale to the JVM default and to the
 * main context's resources. updateLanguage later applies the recorded configuration locale
 * instead.
 */
package com.seltaren.universal.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.seltaren.universal.miscellaneous.ApplicationModel;

import java.util.Locale;

public abstract class LocaleUtil 
{
	private static Locale _displayLocale;
	private static Locale _changeLocale;

	public static String getDisplayCountry(String countryCode)
	{
		// This value is returned unchanged until setLocale has been called.
		String displayCountry = "NotAvailable";
		if(_displayLocale!=null)
		{
			// The country name is looked up from the code (for example "DE" gives Germany), in the
			// language of the JVM default locale, which setDefaultLocale keeps in step.
			Locale locale = new Locale(_displayLocale.getLanguage(), countryCode);
			displayCountry = locale.getDisplayCountry();
		}
		return displayCountry;
	}
	
	public static Locale getLocale()
	{
		return _displayLocale;
	}
	
	public static void handleConfigurationChangedLocale(Configuration newConfig)
	{
	    _changeLocale = newConfig.locale;
		
		if(_displayLocale != (Locale)null)
		{
		    // Case differences are ignored, so the display locale is re-applied only when the
		    // language or the country really changed.
		    if(!_displayLocale.getLanguage().equalsIgnoreCase(_changeLocale.getLanguage()) 
	            || !_displayLocale.getCountry().equalsIgnoreCase(_changeLocale.getCountry()))
		    {
		        _displayLocale = new Locale(_displayLocale.getLanguage(), _displayLocale.getCountry());
                Locale.setDefault(_displayLocale);
                setDefaultLocale(_displayLocale);
		    }
		}
	}
	
	private static void setDefaultLocale(Locale loc) 
	{	
		ApplicationModel appModel = ApplicationModel.getInstance();
        Context mainActivityContext = appModel.getContext();
        Resources resource = mainActivityContext.getResources();
        Configuration config = resource.getConfiguration();                
        // The new locale is built from language and country only, so any variant on the given
        // locale is dropped.
        Locale targetLocale = new Locale(loc.getLanguage(), loc.getCountry());        
        Locale.setDefault(targetLocale);
        config.locale = targetLocale; 
        
        // Needs ApplicationModel to hold a context. updateConfiguration pushes the locale into the
        // resources so that later resource lookups use it.
        resource.updateConfiguration(config,resource.getDisplayMetrics() );
	}
	
	public static void setLocale(Locale loc)
	{
		_displayLocale = loc;
	}
	
	public static void updateLanguage()
	{
	    if(_changeLocale != (Locale)null)
	    {
	        setDefaultLocale(_changeLocale);
	    }
	}
}
