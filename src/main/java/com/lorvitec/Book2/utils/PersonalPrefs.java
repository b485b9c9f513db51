/*
 * Keeps three per-user values (an online flag, a first-run flag and a user id) in the
 * "personalCenter" SharedPreferences file, and each setter writes synchronously with commit.
 */
package com.lorvitec.Book2.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class PersonalPrefs {

    /**
     * Set on the first call and reused afterwards, so the first context passed in decides which
     * preferences object every later call uses.
     */
    private static SharedPreferences prefs = null;

    private static SharedPreferences getPrefs(Context context) {
        if (prefs == null) {
            prefs = context.getSharedPreferences("personalCenter",0);
        }
        return prefs;
    }

    public static void setOnline(Context context, boolean val) {
        SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.putBoolean("isOnLine", val);
        editor.commit();
    }
    public static boolean isOnline(Context context) {
        return getPrefs(context).getBoolean("isOnLine", false);
    }

    public static void setFirstRun(Context context, boolean val) {
        SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.putBoolean("isFirst", val);
        editor.commit();
    }
    public static boolean isFirstRun(Context context) {
        // Returns true until setFirstRun has stored a value.
        return getPrefs(context).getBoolean("isFirst", true);
    }

    public static void setUserId(Context context, String val) {
        SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.putString("userid", val);
        editor.commit();
    }
    public static String getUserId(Context context) {
        // Returns null when no user id has been saved.
        return getPrefs(context).getString("userid", null);
    }

}
