package com.privaria.foxzone.http;

/** Debug switch: turns on ApiClient's wire logging. */
public class DebugConfig {
	private static boolean debug = false;

	public static boolean isDebug() {
		return debug;
	}
}
