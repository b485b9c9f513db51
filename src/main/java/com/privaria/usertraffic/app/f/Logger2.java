/*
 * Thin wrappers over android.util.Log at the verbose, info, debug and error levels. Each writes
 * only when its enabled argument is true, so callers pass their own switch.
 */
package com.privaria.usertraffic.app.f;

import android.util.Log;

/**
 * Writes to the Android log when enabled is true.
 */
public class Logger2 {

	public static void log(boolean enabled, String tag, String msg) {
		if (enabled) {
			Log.v(tag, msg);
		}
	}

	public static void info(boolean enabled, String tag, String msg) {
		if (enabled) {
			Log.i(tag, msg);
		}
	}

	public static void debug(boolean enabled, String tag, String msg) {
		if (enabled) {
			Log.d(tag, msg);
		}
	}

	public static void error(boolean enabled, String tag, String msg) {
		if (enabled) {
			Log.e(tag, msg);
		}
	}
}
