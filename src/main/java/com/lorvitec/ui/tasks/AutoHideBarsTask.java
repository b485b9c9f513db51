package com.lorvitec.ui.tasks;

import android.os.Handler;
import android.os.Looper;

import com.lorvitec.ui.activities.ActionCallback;

/**
 * Run on its own thread: waits the given time, then calls performAction on the main thread unless
 * cancel() came first.
 */
public class AutoHideBarsTask implements Runnable {

	private ActionCallback callback;
	private int delay;
	private volatile boolean cancelled = false;
	private Handler handler = new Handler(Looper.getMainLooper());

	public AutoHideBarsTask(ActionCallback callback, int delay) {
		this.callback = callback;
		this.delay = delay;
	}

	public void cancel() {
		cancelled = true;
	}

	@Override
	public void run() {
		try {
			Thread.sleep(delay);
		} catch (InterruptedException e) {
			cancelled = true;
		}
		if (!cancelled) {
			handler.post(new Runnable() {
				public void run() {
					if (!cancelled) {
						callback.performAction();
					}
				}
			});
		}
	}
}
