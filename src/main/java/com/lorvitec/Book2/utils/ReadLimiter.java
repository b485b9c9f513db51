/*
 * Decides whether a finished book may still be read. Per-book state lives in the "USER_READ_LIMIT"
 * preferences: the last check time, the page percent at that time and the first time seen. Each
 * private save commits at once.
 */
package com.lorvitec.Book2.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Date;

public class ReadLimiter {
	/**
	 * 储存当前页面比例
	 * 
	 * @param context
	 * @param percent
	 * @param bookKey
	 */
	private static void savePagePercent(Context context, float percent,
			String bookKey) {
		SharedPreferences.Editor mEditor = context.getSharedPreferences("USER_READ_LIMIT", 0)
				.edit();
		mEditor.putFloat("PAGE_PERCENT_" + bookKey, percent);
		mEditor.commit();
	}

	/**
	 * 得到上次的页面比例
	 * 
	 * @param context
	 * @param bookKey
	 * @return
	 */
	private static float getPagePercent(Context context, String bookKey) {
		SharedPreferences mPreferences = context.getSharedPreferences(
				"USER_READ_LIMIT", 0);
		return mPreferences.getFloat("PAGE_PERCENT_" + bookKey, 0);
	}

	/**
	 * 储存上次时间
	 * 
	 * @param context
	 * @param time
	 * @param bookKey
	 */
	private static void saveLastTime(Context context, long time, String bookKey) {
		SharedPreferences.Editor mEditor = context.getSharedPreferences("USER_READ_LIMIT", 0)
				.edit();
		mEditor.putLong("LAST_TIME_" + bookKey, time);
		mEditor.commit();
	}

	/**
	 * 得到上次时间
	 * 
	 * @param context
	 * @param bookKey
	 * @return
	 */
	private static long getLastTime(Context context, String bookKey) {
		SharedPreferences mPreferences = context.getSharedPreferences(
				"USER_READ_LIMIT", 0);
		return mPreferences.getLong("LAST_TIME_" + bookKey, 0);
	}

	/**
	 * 储存当日首次阅读时间
	 * 
	 * @param context
	 * @param time
	 * @param bookKey
	 */
	private static void saveFirstTime(Context context, long time, String bookKey) {
		SharedPreferences.Editor mEditor = context.getSharedPreferences("USER_READ_LIMIT", 0)
				.edit();
		mEditor.putLong("FIRST_TIME_" + bookKey, time);
		mEditor.commit();
	}

	/**
	 * 得到当日首次阅读时间
	 * 
	 * @param context
	 * @param bookKey
	 * @return
	 */
	private static long getFirstTime(Context context, String bookKey) {
		SharedPreferences mPreferences = context.getSharedPreferences(
				"USER_READ_LIMIT", 0);
		return mPreferences.getLong("FIRST_TIME_" + bookKey, 0);
	}

	/**
	 * 判断阅读权限
	 * 
	 * @param bookKey
	 * @param context
	 * @param finished
	 * @param total
	 * @return
	 */
	public static boolean canRead(String bookKey, Context context,
			float finished, float total) {
		// Any progress below total is allowed without touching the stored state.
		if (finished < total)
			return true;
		// A key that contains a slash is cut down to a piece of the file name after the last
		// slash, and the preference keys below use that piece instead of the full path.
		if (bookKey.contains("/"))
			bookKey = bookKey.substring(bookKey.lastIndexOf("/") + 1,
					bookKey.lastIndexOf(".") - 1);
		long currentTime = System.currentTimeMillis();
		long lastTime = getLastTime(context, bookKey);
		boolean result = false;
		// On the first check for a book, this records now as both first and last time, stores the
		// current percent, and refuses reading.
		if (lastTime == 0) {
			saveLastTime(context, currentTime, bookKey);
			savePagePercent(context, finished, bookKey);
			saveFirstTime(context, currentTime, bookKey);
		} else {
			// A clock earlier than the stored last time refuses reading.
			if (currentTime < lastTime) {
				result = false;
			} else {
				float lastPagePercent = getPagePercent(context, bookKey);
				// If the first recorded time is also today, reading is refused. Otherwise progress
				// may move at most 0.05 past the stored percent: a stored 0.80 allows 0.84 but not
				// 0.86.
				if (isSameDay(lastTime)) {
					long firstTime = getFirstTime(context, bookKey);
					if (isSameDay(firstTime)) {
						result = false;
					} else {
						if (finished - lastPagePercent > 0.05F) {
							result = false;
						} else {
							result = true;
						}
					}
				} else {
					// On a later day reading is allowed, and the time and percent move forward
					// only when progress grew; the first time is never updated after the first
					// check.
					if (finished > lastPagePercent) {
						// 保存当前的时间
						saveLastTime(context, currentTime, bookKey);
						savePagePercent(context, finished, bookKey);
					}
					result = true;
				}
			}
		}
		return result;
	}

	/**
	 * 判断给定时间是否为今天
	 * 
	 * @param lastModified
	 * @return
	 */
	public static boolean isSameDay(long lastModified) {
		// Compares year, month and day of month in the device's local time zone, using the
		// deprecated Date getters.
		Date lastDate = new Date(lastModified);
		Date currentDate = new Date(System.currentTimeMillis());
		return currentDate.getYear() == lastDate.getYear()
				&& currentDate.getMonth() == lastDate.getMonth()
				&& currentDate.getDate() == lastDate.getDate();
	}
}
