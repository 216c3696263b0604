/*
 * Verbose and debug logging, switched on and off by BuildConfig.DEBUG.
 */
package org.vellenor.utils;

import android.util.Log;

import org.vellenor.BuildConfig;

/**
 * Logs through android.util.Log only in debug builds.
 */
public class Logger {
	public static void v(String tag, String msg) {
		// The caller still builds the message string in release builds; only the output is
		// skipped.
		if (BuildConfig.DEBUG) {
			Log.v(tag, msg);
		}
	}

	public static void d(String tag, String msg) {
		if (BuildConfig.DEBUG) {
			Log.d(tag, msg);
		}
	}
}
