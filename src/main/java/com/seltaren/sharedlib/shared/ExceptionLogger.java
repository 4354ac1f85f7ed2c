/*
 * Sends exception reports to the logger stored in the static field, or, while it is null, to the
 * basic error log.
 */
package com.seltaren.sharedlib.shared;

import com.seltaren.foundation.basicLogger.Log;

public class ExceptionLogger {

	public static void log(String cause, Throwable e) {
		if (logger == null) Log.error("*** Exception " + cause + "\n" + e.toString());
		else logger.log(cause, e);
	}
	
	public static interface IExternalLogger {
		public void log(String cause, Throwable e);
	}
	
	public static IExternalLogger logger = null;

}
