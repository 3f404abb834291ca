package jp.jalvevik.sdk.internal.util;

import android.util.Log;

/**
 * The SDK's one logger: writes to android.util.Log under the tag that JalveVik.initLog sets,
 * with verbose and debug output gated by the filter that it sets.
 */
public class ErrorLogger {

	/**
	 * Read on each log call.
	 */
	public interface LogFilter {
		boolean isVerboseEnabled();

		boolean isDebugEnabled();
	}

	private static String tag = "VideoAdsSdk";
	private static LogFilter logFilter = null;

	private ErrorLogger() {
	}

	public static void setTag(String tag) {
		ErrorLogger.tag = tag;
	}

	public static void setLogFilter(LogFilter logFilter) {
		ErrorLogger.logFilter = logFilter;
	}

	public static boolean isDebug() {
		return logFilter != null && logFilter.isDebugEnabled();
	}

	public static boolean isVerbose() {
		return logFilter != null && logFilter.isVerboseEnabled();
	}

	public static void debug(String message) {
		if (isDebug()) {
			Log.d(tag, String.valueOf(message));
		}
	}

	/**
	 * verbose: a message that is written only while verbose output is on, too.
	 */
	public static void debug(boolean verbose, String message) {
		if (!verbose || isVerbose()) {
			debug(message);
		}
	}

	public static void info(String message) {
		Log.i(tag, String.valueOf(message));
	}

	public static void warn(String message) {
		Log.w(tag, String.valueOf(message));
	}

	public static void error(String message) {
		Log.e(tag, String.valueOf(message));
	}

	public static void error(String message, Throwable throwable) {
		Log.e(tag, String.valueOf(message), throwable);
	}
}
