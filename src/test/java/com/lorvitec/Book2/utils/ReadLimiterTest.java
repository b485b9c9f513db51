/*
 * Drives ReadLimiter.canRead for one book through reading positions on simulated days, moving the
 * saved times with shiftTimes instead of waiting. canRead takes the position reached and the free
 * share, 0.3 in each call here. The asserts show that reading within the share is allowed and that
 * reading past it is refused on the same day. After a day back, reading goes a little further, and
 * a second book has its own separate limit.
 */
package com.lorvitec.Book2.utils;

import static org.junit.Assert.*;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Context;
import android.content.SharedPreferences;

/** The trial reading rule: the free share, then nothing more that day, then 5% more a day. */
@RunWith(RobolectricTestRunner.class)
public class ReadLimiterTest {
	private final Context context = RuntimeEnvironment.getApplication();

	/** Moves the reading times ReadLimiter keeps by the given days (negative: into the past). */
	private void shiftTimes(int days) {
		// Mode 0 opens the preferences by the name ReadLimiter keeps times under; only keys
		// containing _TIME_ are read as longs and moved, so every other stored value is left as it
		// was.
		SharedPreferences prefs = context.getSharedPreferences("USER_READ_LIMIT", 0);
		SharedPreferences.Editor editor = prefs.edit();
		for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
			if (entry.getKey().contains("_TIME_")) {
				// 86400000 ms is one day, and the long literal keeps days * 86400000L from
				// overflowing int.
				editor.putLong(entry.getKey(), (Long) entry.getValue() + days * 86400000L);
			}
		}
		editor.commit();
	}

	@Test
	public void pastTheFreeShareNothingMoreTheFirstDayThenFivePercentADay() {
		String book = "/sdcard/x/download/u/b12.png_赵峰_边城烽火.cod";
		assertTrue(ReadLimiter.canRead(book, context, 0.2f, 0.3f));
		assertFalse(ReadLimiter.canRead(book, context, 0.35f, 0.3f));
		assertFalse(ReadLimiter.canRead(book, context, 0.35f, 0.3f));

		shiftTimes(-1);
		assertTrue(ReadLimiter.canRead(book, context, 0.38f, 0.3f));
		assertTrue(ReadLimiter.canRead(book, context, 0.42f, 0.3f));
		assertFalse(ReadLimiter.canRead(book, context, 0.44f, 0.3f));
		assertTrue("another book has its own share", ReadLimiter.canRead("/d/b09.png_何川_时间的背面.cod", context, 0.2f, 0.3f));

		shiftTimes(-1);
		assertTrue(ReadLimiter.canRead(book, context, 0.44f, 0.3f));
		// After the shifts of -1 and -1, this +2 puts every saved time ahead of the clock, so the
		// book that read to 0.44 a moment ago is now refused.
		shiftTimes(2);
		assertFalse("the clock was put back", ReadLimiter.canRead(book, context, 0.44f, 0.3f));
	}
}
