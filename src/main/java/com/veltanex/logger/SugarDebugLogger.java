package com.veltanex.logger;

import android.util.Log;

/**
 * Debug log of the SDK's helpers.
 */
public class SugarDebugLogger {

	private static final String TAG = "VeltaNex";

	private SugarDebugLogger() {
	}

	public static void d(String message) {
		Log.d(TAG, String.valueOf(message));
	}
}
