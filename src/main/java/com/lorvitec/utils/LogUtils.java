/*
 * Thin wrappers over android.util.Log. Each call takes its own enabled flag and logs nothing when
 * that flag is false.
 */
package com.lorvitec.utils;

import android.util.Log;

/** Logging that each call turns on or off. */
public class LogUtils {

	public static void debug(boolean enabled, String tag, String msg) {
		if (enabled) {
			// String.valueOf makes a null message log as the text "null".
			Log.d(tag, String.valueOf(msg));
		}
	}

	public static void info(boolean enabled, String tag, String msg) {
		if (enabled) {
			Log.i(tag, String.valueOf(msg));
		}
	}

	public static void error(boolean enabled, String tag, String msg) {
		if (enabled) {
			Log.e(tag, String.valueOf(msg));
		}
	}
}
