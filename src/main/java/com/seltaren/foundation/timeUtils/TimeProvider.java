package com.seltaren.foundation.timeUtils;

import com.seltaren.foundation.basicLogger.Log;

/**
 * Source of the current time. A custom provider can be installed in place
 * of the default one, which uses System.currentTimeMillis().
 */
public class TimeProvider implements ITimeProvider {
    /**
     * The default provider is an instance of this class, so getProvider() returns a
     * System.currentTimeMillis() source until installProvider() replaces it.
     */
    private static ITimeProvider _provider = new TimeProvider();

    /**
     * Installs a time provider, replacing the current one.
     */
    public static void installProvider(ITimeProvider newProvider) {
        Log.warn("TimeProvider: installing custom provider.");
        // The object is stored as given, with no null check, so every later getProvider() call
        // returns it.
        _provider = newProvider;
    }

    /**
     * Returns the currently installed provider.
     */
    public static ITimeProvider getProvider() {
        return _provider;
    }
    
    public long getCurrentTime() {
        return System.currentTimeMillis();
    }

}
