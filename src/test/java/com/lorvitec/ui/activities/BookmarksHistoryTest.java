/*
 * Follows a page from MainActivity into the bookmarks and history screens. A bookmark is added,
 * suggested in the URL bar, listed, opened, edited and deleted; a visited page gains a visit
 * count, an icon and a star in the day-grouped history; and the night-mode overlay goes when the
 * app is left from the history screen. row reads the page's column from Bookmarks.CONTENT_URI once
 * the row exists, and returned passes a list screen's result back to MainActivity.
 */
package com.lorvitec.ui.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.widget.AutoCompleteTextView;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.lorvitec.providers.Bookmarks;

import stubs.host.AppHost;

/** Bookmarks and history, from MainActivity's menu, its bookmark button and its URL bar. */
@RunWith(RobolectricTestRunner.class)
public class BookmarksHistoryTest extends BrowserTestBase {

	private static String texts(Activity activity) {
		return AppHost.texts(activity.getWindow().getDecorView());
	}

	/** The column of the page's row in the bookmarks and history store, once it is there. */
	private static Object row(Activity activity, final String column) throws Exception {
		// The array lets the lambda, which must only report whether a value was found, hand that
		// value back out.
		final Object[] value = new Object[1];
		AppHost.idleUntil(() -> {
			Cursor c = activity.getContentResolver().query(Bookmarks.CONTENT_URI, new String[] { column }, "url = ?",
					new String[] { PAGES + "a.html" }, null);
			// Blob columns such as favicon come back as bytes and the rest as strings, so the
			// bookmark and visit counts compare with "0" or "1".
			value[0] = c.moveToFirst() ? (c.getType(0) == Cursor.FIELD_TYPE_BLOB ? c.getBlob(0) : c.getString(0)) : null;
			c.close();
			return value[0] != null;
		}, 5000);
		return value[0];
	}

	/** What the list screen hands back reaches MainActivity. */
	private static void returned(MainActivity activity, ShadowActivity.IntentForResult asked, Activity screen) {
		// Delivers the screen's result code and intent to MainActivity under the request it made,
		// then idles so MainActivity acts on it.
		shadowOf(activity).receiveResult(asked.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		idle();
	}

	@Test
	public void bookmarkIsAddedSuggestedListedOpenedEditedAndDeleted() throws Exception {
		MainActivity activity = open(PAGES + "a.html");
		load(activity);
		menu(activity, "browser_menu_bmadd");
		EditBookmarkActivity edit = start(EditBookmarkActivity.class, shadowOf(activity).getNextStartedActivity());
		assertEquals(PAGES + "a.html", ((EditText) view(edit, "browser_EditBookmark_Url")).getText().toString());
		EditText title = view(edit, "browser_EditBookmark_Title");
		// A blank title is refused with a toast and keeps the edit screen open.
		title.setText(" ");
		view(edit, "browser_EditBookmark_Ok").performClick();
		assertFalse(edit.isFinishing());
		assertEquals(string("browser_screen_BookmarkEmpty"), ShadowToast.getTextOfLatestToast());
		title.setText("Shelf");
		view(edit, "browser_EditBookmark_Ok").performClick();
		assertTrue(edit.isFinishing());

		final AutoCompleteTextView url = view(activity, "browser_UrlText");
		url.requestFocus();
		url.setText("shel");
		// Typing part of the new title must suggest exactly one entry, the bookmarked page's URL.
		assertTrue(AppHost.idleUntil(() -> url.getAdapter().getCount() == 1, 5000));
		assertEquals(PAGES + "a.html", ((CursorAdapter) url.getAdapter()).convertToString((Cursor) url.getAdapter().getItem(0)));

		view(activity, "browser_bookmarkBtn").performClick();
		ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
		BookmarksHistoryActivity tabs = start(BookmarksHistoryActivity.class, asked.intent);
		Intent tab = shadowOf(shadowOf(tabs.getTabHost()).getCurrentTabSpec()).getContentAsIntent();
		assertEquals(string("browser_screen_TabBookmarks"), shadowOf(shadowOf(tabs.getTabHost()).getCurrentTabSpec()).getIndicatorLabel());
		// Robolectric's TabHost starts no activity in a tab: the tab's list is started here, in it
		BookmarksListActivity list = start(BookmarksListActivity.class, tab);
		// With the tabs screen as its parent, the list's choice can become the tabs screen's
		// result, which returned then reads.
		shadowOf(list).setParent(tabs);
		assertTrue(texts(list).contains("Shelf\n" + PAGES + "a.html"));
		// Moving to another page first proves that the click in the list is what loads the
		// bookmarked page.
		type(activity, "library.example:6090/b.html");
		list.getListView().performItemClick(list.getListView().getChildAt(0), 0, 0);
		returned(activity, asked, tabs);
		assertEquals(PAGES + "a.html", web(activity).getLastLoadedUrl());

		menu(activity, "browser_menu_bookmark");
		asked = shadowOf(activity).getNextStartedActivityForResult();
		list = start(BookmarksListActivity.class, asked.intent);
		ListView rows = list.getListView();
		rows.showContextMenuForChild(rows.getChildAt(0));
		pick("browser_screen_MenuEdit");
		edit = start(EditBookmarkActivity.class, shadowOf(list).getNextStartedActivity());
		((EditText) view(edit, "browser_EditBookmark_Title")).setText("Reading");
		view(edit, "browser_EditBookmark_Ok").performClick();
		idle();
		assertTrue(texts(list).contains("Reading"));
		rows.showContextMenuForChild(rows.getChildAt(0));
		pick("browser_screen_MenuDelete");
		assertEquals(0, rows.getAdapter().getCount());
		assertEquals("0", row(list, "bookmark")); // the visited page stays in the history
	}

	@Test
	public void visitedPagesAreListedByDayWithTheirIconsAndStars() throws Exception {
		MainActivity activity = open(PAGES + "a.html");
		load(activity);
		assertEquals("1", row(activity, "visits"));
		// Handing an icon to the chrome client must store it in the row's favicon column.
		web(activity).getWebChromeClient().onReceivedIcon(activity.getCurrentWebView(),
				Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888));
		assertNotNull(row(activity, "favicon"));

		menu(activity, "browser_menu_history");
		ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
		HistoryListActivity history = start(HistoryListActivity.class, asked.intent);
		assertTrue(texts(history).contains(string("browser_HistoryListActivity_Today") + "\nPage a.html\n" + PAGES + "a.html"));
		ListView rows = history.getExpandableListView();
		// Child 0 is the day heading and child 1 the page's row, whose thumbnail must be a bitmap
		// rather than the unknown-site icon.
		ImageView icon = rows.getChildAt(1).findViewById(id("id", "browser_HistoryRow_Thumbnail"));
		assertTrue(icon.getDrawable() instanceof BitmapDrawable);
		assertNotEquals(id("drawable", "browser_fav_icn_unknown"), shadowOf(icon.getDrawable()).getCreatedFromResId());
		rows.getChildAt(1).findViewById(id("id", "browser_HistoryRow_BookmarkStar")).performClick();
		assertEquals("1", row(history, "bookmark"));

		type(activity, "library.example:6090/b.html");
		// Clicking the history row sends its URL back, replacing the page typed just before.
		rows.performItemClick(rows.getChildAt(1), 1, 0);
		returned(activity, asked, history);
		assertEquals(PAGES + "a.html", web(activity).getLastLoadedUrl());
	}

	@Test
	public void nightModeOverlayGoesWhenTheUserLeavesFromTheHistory() throws Exception {
		MainActivity activity = open(PAGES + "a.html");
		// Night mode is switched on before the history screen starts, so one overlay is showing.
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("PREFERENCES_NIGHTFLAG", true).commit();
		menu(activity, "browser_menu_history");
		ActivityController<HistoryListActivity> history = Robolectric.buildActivity(HistoryListActivity.class,
				shadowOf(activity).getNextStartedActivityForResult().intent).setup();
		ShadowWindowManagerImpl windows = Shadow.extract(activity.getApplicationContext().getSystemService(Context.WINDOW_SERVICE));
		assertEquals(1, overlays(windows));
		inFront(false); // the home key
		// Stopping the history screen once the app has left the front must remove the overlay.
		history.pause().stop();
		assertEquals(0, overlays(windows));
	}
}
