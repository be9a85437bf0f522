/*
 * Gates each call on one static level: a message reaches android.util.Log under the shared tag
 * only when logLevel is at or below its priority; otherwise the call returns 0. The constants
 * match Log's priorities, VERBOSE 2 to ASSERT 7. The default WARN suppresses verbose, debug and
 * info output.
 */
package com.zenvebex.proximity.util;

import android.util.Log;

public final class Logger
{
	public static final int VERBOSE = 2;
	public static final int DEBUG = 3;
	public static final int INFO = 4;
	public static final int WARN = 5;
	public static final int ERROR = 6;
	public static final int ASSERT = 7;

	private static String tag = "ProximitySDK";
	/**
	 * Setting 8 or higher silences all output; VERBOSE lets everything through.
	 */
	private static int logLevel = WARN;

	private Logger() { }

	public static int v(String msg)
	{
		return (logLevel <= VERBOSE ? Log.v(tag, msg) : 0);
	}

	public static int v(String msg, Throwable tr)
	{
		return (logLevel <= VERBOSE ? Log.v(tag, msg, tr) : 0);
	}

	public static int d(String msg)
	{
		return (logLevel <= DEBUG ? Log.d(tag, msg) : 0);
	}

	public static int d(String msg, Throwable tr)
	{
		return (logLevel <= DEBUG ? Log.d(tag, msg, tr) : 0);
	}

	public static int i(String msg)
	{
		return (logLevel <= INFO ? Log.i(tag, msg) : 0);
	}

	public static int i(String msg, Throwable tr)
	{
		return (logLevel <= INFO ? Log.i(tag, msg, tr) : 0);
	}

	public static int w(String msg)
	{
		return (logLevel <= WARN ? Log.w(tag, msg) : 0);
	}

	public static int w(String msg, Throwable tr)
	{
		return (logLevel <= WARN ? Log.w(tag, msg, tr) : 0);
	}

	public static int w(Throwable e)
	{
		return (logLevel <= WARN ? Log.w(tag, e) : 0);
	}

	public static int e(String msg)
	{
		return (logLevel <= ERROR ? Log.e(tag, msg) : 0);
	}

	public static int e(String msg, Throwable tr)
	{
		return (logLevel <= ERROR ? Log.e(tag, msg, tr) : 0);
	}

	public static int e(Throwable e)
	{
		// The empty message leaves only the throwable's stack trace in the log.
		return (logLevel <= ERROR ? Log.e(tag, "", e) : 0);
	}

	public static int wtf(String msg)
	{
		return (logLevel <= ASSERT ? Log.wtf(tag, msg) : 0);
	}

	public static int wtf(Throwable e)
	{
		return (logLevel <= ASSERT ? Log.wtf(tag, e) : 0);
	}

	public static int wtf(String msg, Throwable e)
	{
		return (logLevel <= ASSERT ? Log.wtf(tag, msg, e) : 0);
	}

	@Deprecated public static String getPrefix()
	{
		return tag;
	}

	/**
	 * Same effect as setTag: both replace the one tag every call uses.
	 */
	@Deprecated public static void setPrefix(String prefix)
	{
		Logger.tag = prefix;
	}

	public static String getTag()
	{
		return tag;
	}

	public static void setTag(String tag)
	{
		Logger.tag = tag;
	}

	public static int getLogLevel()
	{
		return logLevel;
	}

	/**
	 * Not range-checked; any int acts as the threshold.
	 */
	public static void setLogLevel(int logLevel)
	{
		Logger.logLevel = logLevel;
	}
}
