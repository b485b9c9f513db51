package com.lorvitec.utils;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the launch statistics SDK that MainActivity starts with the appid (gameId) and
 * maxinstall (extraInfo) of assets/app_config.xml. No statistics server is named, so it only logs
 * the start.
 */
public class StatisticsReporter {

	public static String gameId;
	public static String extraInfo;

	public static void startStatistics(Context context, Object listener) {
		Log.i("StatisticsReporter", "start " + context.getPackageName() + " gameId=" + gameId
				+ " extraInfo=" + extraInfo);
	}
}
