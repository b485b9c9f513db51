/*
 * Writes the online flag and the user id into the private "personalCenter" preferences file,
 * caching the SharedPreferences from the first Context given.
 */
package com.privaria.usertraffic.app.f;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

public class UserPrefs {

	private static SharedPreferences prefs;

	private static SharedPreferences getPrefs(Context ctx) {
		// Later calls reuse the cached instance and ignore their own ctx.
		if (prefs == null) {
			prefs = ctx.getSharedPreferences("personalCenter",
					Context.MODE_PRIVATE);
		}
		return prefs;
	}

	/**
	 * 设置是否在线
	 */
	public static void setOnline(Context ctx, boolean isOnline) {
		Editor edit = UserPrefs.getPrefs(ctx).edit();
		edit.putBoolean("isOnLine", isOnline);
		// commit writes on the calling thread and returns only once the value is stored.
		edit.commit();
	}

	/**
	 * 设置用户ID
	 */
	public static void setUserId(Context ctx, String userId) {
		Editor edit = UserPrefs.getPrefs(ctx).edit();
		edit.putString("userid", userId);
		edit.commit();
	}
}
