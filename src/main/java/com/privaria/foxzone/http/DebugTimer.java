/*
 * Keeps process-wide named timings in a static map. startTime is never set, so recordElapsed
 * stores the current epoch time, and a later recordLap under the same name stores the time since
 * then: elapsed at 1000 stores 1000, a lap at 1250 stores 250.
 */
package com.privaria.foxzone.http;

import java.util.HashMap;

public class DebugTimer {
	private static HashMap<String, Long> timings = new HashMap<String, Long>();

	private static long startTime = 0L;
	private static long lapBase = 0L;

	public static long recordTotal(String name) {
		long time = System.currentTimeMillis() - startTime;
		timings.put(name, Long.valueOf(time));
		return time;
	}

	public static long recordByMode(String name, int mode) {
		long t = -1L;
		// Any mode other than 0 or 1 stores nothing and returns -1.
		switch (mode) {
		case 0:
			t = recordTotal(name);

			break;
		case 1:
			long now = System.currentTimeMillis();
			t = now - startTime - getRecordedTime(name, startTime);
			timings.put(name, Long.valueOf(t));
		}

		return t;
	}

	public static long recordElapsed(String name) {
		return recordByMode(name, 0);
	}

	public static long recordLap(String name) {
		return recordByMode(name, 1);
	}

	public static long getRecordedTime(String name, long defValue) {
		if (!(timings.containsKey(name))) {
			return defValue;
		}
		return timings.get(name).longValue();
	}

	public static String describe() {
		return "Debuger [time ="
				+ timings.toString()
				+ "]";
	}

	@Override
	public String toString() {
		return describe();
	}
}
