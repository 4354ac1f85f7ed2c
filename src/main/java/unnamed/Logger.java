/*
 * Forwards messages from the shared basic logger to the Android log. Each instance registers
 * itself as a sink when it is built and drops null messages and any level below its minimum, which
 * starts at 1.
 */
package unnamed;

import android.util.Log;

import com.seltaren.foundation.basicLogger.ILoggingTarget;

public class Logger implements ILoggingTarget {
	private String tag;
	private int minLevel;

	public Logger(String tag) {
		this.tag = new String(tag);
		this.minLevel = 1;
		registerLogger();
	}

	private void registerLogger() {
		com.seltaren.foundation.basicLogger.Log.addSink(this);
	}

	public void setLevel(int minLevel) {
		this.minLevel = minLevel;
	}

	// Levels map in bands of ten: verbose, debug, info, warning, error, then fatal
	@Override
	public void log(int level, String message) {
		if (message == null || level < this.minLevel) {
			return;
		}

		// Example: level 25 logs as info and 55 logs as fatal error. A level of 0 or below gets
		// past the minimum only after setLevel lowers it, and then it logs as debug.
		if (level > 0 && level < 10)
			Log.v(this.tag, message);
		else if (level < 20)
			Log.d(this.tag, message);
		else if (level < 30)
			Log.i(this.tag, message);
		else if (level < 40)
			Log.w(this.tag, message);
		else if (level < 50)
			Log.e(this.tag, message);
		else
			Log.e(this.tag + ":FATAL", message);
	}

	@Override
	public int getLevel() {
		return minLevel;
	}

	@Override
	public boolean isWatchingFor(int level) {
		return level >= minLevel;
	}
}
