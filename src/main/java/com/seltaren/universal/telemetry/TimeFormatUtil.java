package com.seltaren.universal.telemetry;

public class TimeFormatUtil {
	
	/**
	 * Example: 1500 ms gives "1.50" and -5 gives "-5.00". The default locale picks the decimal
	 * separator.
	 */
	public static String formatTimeAsSeconds(long elapsedTimeInMs) {
		if(elapsedTimeInMs < 0) {
			//Negative values are formatted as is, without conversion to seconds
			return String.format("%.2f", (float) elapsedTimeInMs);
		}
		else {
			return String.format("%.2f", elapsedTimeInMs/1000f);
		}
	}
	
}
