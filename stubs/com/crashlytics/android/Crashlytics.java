/*
 * Stand-in for the Crashlytics crash-reporting library (a hosted service, not rebuilt): the one
 * call that the app makes, logException, writes the exception to standard error instead of sending
 * it.
 */
package com.crashlytics.android;

public class Crashlytics {
    public static void logException(Throwable throwable) {
        System.err.println("crash report (stand-in): " + throwable);
    }
}
