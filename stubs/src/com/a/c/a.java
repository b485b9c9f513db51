package com.a.c;

import android.util.Log;

import com.lib.concurrent.TaskExecutor;

/**
 * Stand-in for the outside task runner under the obfuscated name the book store calls:
 * com.lib.concurrent.TaskExecutor with runDelayed named a, plus a trace call a(Object).
 */
public class a extends TaskExecutor {

	/** runDelayed */
	public static void a(Runnable task, long delayMillis) {
		runDelayed(task, delayMillis);
	}

	/** Logs the value. */
	public static void a(Object value) {
		Log.d("a", String.valueOf(value));
	}
}
