package com.seltaren.foundation.basicLogger;

import java.util.Enumeration;
import java.util.Vector;

import com.seltaren.sharedlib.shared.ExceptionLogger;

/**
 * Static logging hub. Messages below the threshold are dropped before any formatting is done.
 */
public abstract class Log
{
	// Start time in milliseconds. All messages are tagged with elapsed time since this moment
	public final static long START_TIME_MILLIS = System.currentTimeMillis();

	// Thread that loaded this class; its messages are tagged as "main"
	private final static Thread MAIN_THREAD = Thread.currentThread();

	// Current threshold (cached for fast access, computed as the minimum level of
	// all added sinks, and reset to the fatal level if there are no sinks)
	private static int threshold = Integer.MAX_VALUE;

	// Available sinks for displaying messages
	private static Vector sinks = new Vector();

	/**
	 * Indexed by level, so levels must lie in 0..50. Unlabelled levels print their number, e.g. 15
	 * gives " 15: ".
	 */
	private final static String[] LEVEL_LABELS = createLevelLabels();

	// Levels: all = 1, verbose = 5, debug = 10, info = 20, warn = 30, error = 40, fatal = 50
	private static String[] createLevelLabels()
	{
		String[] l = new String[51];
		l[1] = " a: ";
		l[5] = " v: ";
		l[10] = " d: ";
		l[20] = " i: ";
		l[30] = " w: ";
		l[40] = " e: ";
		l[50] = " f: ";
		return l;
	}
	
	/** Returns the String value for given level (" d: ") */
	public static String getLevelLabel(int level)
	{
		String s = LEVEL_LABELS[level];
		if (s == null) s = " "+level+": ";
		return s;
	}

	/** Format a log message by attaching the current thread name and elapsed time */
	public static String formatMessage(int level, String msg)
	{
		long timeMillis = System.currentTimeMillis() - START_TIME_MILLIS;

		Thread t = Thread.currentThread();
		String threadName = (t == MAIN_THREAD) ? "main" : t.getName();

		return threadName + " @ " + timeMillis + getLevelLabel(level) + msg;
	}

	/** For callers to know whether they should log certain messages or not */
	public static boolean isLevelActive(int level)
	{
		// Lower levels are more verbose. Until a sink is added the threshold is Integer.MAX_VALUE,
		// so nothing is loggable.
		return threshold <= level; 
	}

	// Helper methods to simplify APIs (they only need to provide the message string to log)

	public static void verbose(String msg) { dispatch(5, msg); }
	public static void debug(String msg) { dispatch(10, msg); }
	public static void info(String msg) { dispatch(20, msg); }
	public static void warn(String msg) { dispatch(30, msg); }
	public static void error(String msg) { dispatch(40, msg); }
	/**
	 * These overloads go to ExceptionLogger, which writes them here as errors unless an external
	 * logger is installed.
	 */
	public static void error(String msg, Throwable e) { ExceptionLogger.log(msg, e); }
	public static void error(Throwable e) { ExceptionLogger.log("", e); }
	public static void fatal(String msg) { dispatch(50, msg); }

	/** Actual API for callers that already know the level and want to do this dynamically */
	public static void log(int level, String msg) { dispatch(level, msg); }

	private static void dispatch(int level, String msg)
	{
		if (msg == null || threshold > level) return;
		// The sinks are read once, so a sink added during dispatch is not written to in this call.
		Object[] snapshot;
		synchronized (sinks)
		{
			snapshot = new Object[sinks.size()];
			sinks.copyInto(snapshot);
		}
		int size = snapshot.length;
		if (size < 1) return;

		// compute common message based on provided level
		String s = formatMessage(level, msg);

		// dispatch to all sinks
		for (int i=0; i<size; i++)
		{
			ILoggingTarget sink = (ILoggingTarget) snapshot[i];
			sink.log(level, s);
		}
	}

	/** Add a sink (its getLevel will be used to update the current level if lower) and start logging */
	public static void addSink(ILoggingTarget sink)
	{
		sinks.addElement(sink);

		int sinkLevel = sink.getLevel();
		// addSink can only lower the threshold; raising it happens in updateThreshold.
		if (threshold > sinkLevel) threshold = sinkLevel;     
	}

	/** Remove a sink (for example, after it destroyed its resources and maybe saved history) */
	public static void removeSink(ILoggingTarget sink)
	{
		sinks.removeElement(sink);
		updateThreshold();
	}

	/** Recompute threshold from scratch asking each sink for the level they desire */
	public static void updateThreshold()
	{
		// With no sinks this leaves 50 (fatal), but dispatch still returns early because there is
		// no sink.
		threshold = 50;
		for (Enumeration e=sinks.elements(); e.hasMoreElements();)
		{
			ILoggingTarget sink = (ILoggingTarget) e.nextElement();
			int sinkLevel = sink.getLevel();
			if (sinkLevel < threshold) threshold = sinkLevel;
		}
	}
}
