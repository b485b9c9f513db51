/*
 * Keeps app flags in the private "systemsetting" preferences, reopened on each call. Every setter
 * uses commit(), which writes synchronously, so a value is stored before the setter returns.
 */
package com.lorvitec.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Flags kept in the "systemsetting" preferences: first run, first install, the version of the
 * bundled books last copied, and where books are stored (0 = external AppConfig.novelCacheDir,
 * 1 = internal).
 */
public class StorageUtils {

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences("systemsetting", Context.MODE_PRIVATE);
	}

	public static boolean isFirstRun(Context context) {
		// A missing key reads as true, so a fresh install is a first run until setFirstRun(false).
		return prefs(context).getBoolean("firstRun", true);
	}

	public static void setFirstRun(Context context, boolean firstRun) {
		prefs(context).edit().putBoolean("firstRun", firstRun).commit();
	}

	public static boolean isFirstInstall(Context context) {
		// Like firstRun, an absent key reads as true.
		return prefs(context).getBoolean("firstInstall", true);
	}

	public static void setFirstInstall(Context context, boolean firstInstall) {
		prefs(context).edit().putBoolean("firstInstall", firstInstall).commit();
	}

	public static int getSavedVersion(Context context) {
		// Reads 0 when nothing was ever saved.
		return prefs(context).getInt("savedVersion", 0);
	}

	public static void setSavedVersion(Context context, int version) {
		prefs(context).edit().putInt("savedVersion", version).commit();
	}

	public static int getStorageType(Context context) {
		// The key "storageMode" is shared with setStorageMode, and a missing key reads as 0.
		return prefs(context).getInt("storageMode", 0);
	}

	public static void setStorageMode(Context context, int mode) {
		prefs(context).edit().putInt("storageMode", mode).commit();
	}
}
