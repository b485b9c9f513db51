/*
 * Drops an action if another action ran less than 800 ms before. One static timestamp is shared by
 * every caller in the process.
 */
package com.lorvitec.Book2.utils;

import android.content.Context;
import android.os.SystemClock;
import android.view.View;

/**
 * 防止连续点击：上次动作后 800 毫秒内的点击被忽略
 */
public class ClickGuard {

	private static final long INTERVAL = 800;
	private static long lastTime;

	public interface ClickAction {
		void performAction();
	}

	public static void guard(Context context, View view, ClickAction action) {
		long now = SystemClock.elapsedRealtime();
		// A lastTime of 0 means nothing has run yet. elapsedRealtime is not affected by wall-clock
		// changes. For example, with the last run at 10000, a tap at 10500 is skipped and a tap at
		// 10800 runs.
		if (lastTime != 0 && now - lastTime < INTERVAL) {
			return;
		}
		lastTime = now;
		action.performAction();
	}
}
