/*
 * Builds a MatrixCursor of five visits with the columns HistoryAdapter reads, then checks how the
 * adapter groups them. The visits are dated now, now, 3 days ago, 40 days ago and 90 days ago. The
 * expected result is three groups of 2, 1 and 2 visits, whose titles are looked up from string
 * resources by name.
 */
package com.lorvitec.browser.ui;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Context;
import android.database.MatrixCursor;

import com.lorvitec.browser.model.HistoryItem;

/** HistoryListActivity's day groups: only the days with visits, each with its own pages. */
@RunWith(RobolectricTestRunner.class)
public class HistoryAdapterTest {

	@Test
	public void visitsAreGroupedByDayLeavingOutEmptyDays() {
		Context context = RuntimeEnvironment.getApplication();
		long now = System.currentTimeMillis(), day = 24 * 3600 * 1000L;
		MatrixCursor visits = new MatrixCursor(new String[] { "_id", "title", "url", "bookmark", "favicon", "date" });
		long[] dates = { now, now, now - 3 * day, now - 40 * day, now - 90 * day };
		for (int i = 0; i < dates.length; i++) { // newest first, as the history query orders them
			// The id is i + 1 and odd rows are bookmarks, which the asserts below rely on. Child 1
			// of group 0 is row 1, a bookmark. Child 1 of group 2 is row 4, with id 5, so the
			// 40-day and 90-day visits share one group.
			visits.addRow(new Object[] { i + 1, "Page " + i, "http://books.example/" + i, i % 2, null, dates[i] });
		}
		HistoryAdapter adapter = new HistoryAdapter(context, null, visits, 5, 16);
		assertEquals(3, adapter.getGroupCount());
		String[] groups = { "browser_HistoryListActivity_Today", "browser_HistoryListActivity_LastSevenDays",
				"browser_HistoryListActivity_Older" };
		int[] sizes = { 2, 1, 2 };
		for (int g = 0; g < 3; g++) {
			assertEquals(context.getString(context.getResources().getIdentifier(groups[g], "string", context.getPackageName())),
					adapter.getGroup(g));
			assertEquals(sizes[g], adapter.getChildrenCount(g));
		}
		assertEquals("Page 2", ((HistoryItem) adapter.getChild(1, 0)).getTitle());
		assertTrue(((HistoryItem) adapter.getChild(0, 1)).isBookmark());
		assertEquals("Page 4", ((HistoryItem) adapter.getChild(2, 1)).getTitle());
		assertEquals(5, adapter.getChildId(2, 1));
	}
}
