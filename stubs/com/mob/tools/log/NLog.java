/*
 * Stand-in for the maker's library: a logger per SDK tag, writing to android.util.Log.
 */
package com.mob.tools.log;

import android.util.Log;

import com.mob.commons.logcollector.LogsCollector;

import java.util.HashMap;

public class NLog {

	private static final HashMap<String, NLog> loggers = new HashMap<String, NLog>();
	private final String tag;

	/** A subclass names its tag through getSDKTag and becomes that tag's logger. */
	protected NLog() {
		tag = getSDKTag();
		synchronized (loggers) {
			loggers.put(tag, this);
		}
	}

	private NLog(String tag) {
		this.tag = tag;
	}

	protected String getSDKTag() {
		return tag;
	}

	public static NLog getInstanceForSDK(String tag, boolean createIfMissing) {
		synchronized (loggers) {
			NLog log = loggers.get(tag);
			if (log == null && createIfMissing) {
				log = new NLog(tag);
				loggers.put(tag, log);
			}
			return log;
		}
	}

	/** The stand-in collects no logs; they go to android.util.Log only. */
	public void setCollector(String tag, LogsCollector collector) {
	}

	public int d(Object msg, Object... args) {
		return Log.d(tag, format(msg, args));
	}

	public int w(Object msg, Object... args) {
		return Log.w(tag, format(msg, args));
	}

	private static String format(Object msg, Object... args) {
		if (msg instanceof Throwable) {
			return Log.getStackTraceString((Throwable) msg);
		}
		String text = String.valueOf(msg);
		return args == null || args.length == 0 ? text : String.format(text, args);
	}
}
