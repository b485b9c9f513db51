package com.lib.concurrent;

import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;

/**
 * Stand-in for the outside task runner that the book store calls as
 * com.lib.concurrent.TaskExecutor: runs a task on the main thread after a delay. The callers' tasks fetch pages
 * over the network and then update their views, in one Runnable, as on the old platforms they
 * were written for, where the main thread could use the network; so the task runs with network
 * use allowed on the main thread for its length.
 */
public class TaskExecutor {

	public static void runDelayed(final Runnable task, long delayMillis) {
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			public void run() {
				StrictMode.ThreadPolicy policy = StrictMode.getThreadPolicy();
				StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder(policy).permitNetwork().build());
				try {
					task.run();
				} finally {
					StrictMode.setThreadPolicy(policy);
				}
			}
		}, delayMillis);
	}
}
