/*
 * Drives MainActivity through the BrowserTestBase helpers against the stub page server. One test
 * changes preferences in PreferencesActivity and checks that they act on the open browser and
 * survive a save and restore. Another picks a skin in ChangeSkinActivity and checks the bar and
 * page backgrounds. A third adds sites from WebsiteActivity to the home BookmarkGrid and checks
 * that they persist to files. Each child screen is built on its own from the intent the parent
 * recorded, so its result is handed back by hand with receiveResult.
 */
package com.lorvitec.ui.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceActivity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;

import com.lorvitec.ui.activities.preferences.PreferencesActivity;
import com.lorvitec.ui.components.CustomWebView;
import com.lorvitec.ui.view.BookmarkGrid;
import com.lorvitec.utils.BrowserConfig;

import stubs.host.AppHost;

/** Settings, skins and the home page's link grid. */
@RunWith(RobolectricTestRunner.class)
public class SettingsSkinsWebsitesTest extends BrowserTestBase {

	/** The system browser's bookmarks, which the STOCK bookmarks database reads. */
	public static class StockBookmarks extends ContentProvider {
		/**
		 * Ignores the uri, selection and order and always returns one row, so any query the STOCK
		 * database makes sees exactly one bookmark, titled Stock, which matches the "sto" typed
		 * below.
		 */
		public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[] { "_id", "URL_SUGGESTION_TITLE", "URL_SUGGESTION_URL" });
			cursor.addRow(new Object[] { 1, "Stock", "http://stock.example/" });
			return cursor;
		}

		/**
		 * The remaining members do nothing; onCreate returns true so the provider counts as
		 * started, and writes change nothing.
		 */
		public boolean onCreate() { return true; }
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String where, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
	}

	/**
	 * Sends one gesture of three events sharing the down time t, all at y 200, over 40 ms with a
	 * midpoint; fling(activity, 250, 50) moves 200 px to the left through x 150. Queued
	 * main-looper work then runs.
	 */
	private static void fling(Activity activity, float from, float to) {
		long t = SystemClock.uptimeMillis();
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, 200, 0));
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (from + to) / 2, 200, 0));
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, to, 200, 0));
		idle();
	}

	@Test
	public void changedSettingsTakeEffect() throws Exception {
		MainActivity activity = open(PAGES + "a.html");
		// load fetches a.html and pushes it into the tab's history; after the typed address and
		// the second load, the history is a.html then b.html.
		load(activity);
		type(activity, "library.example:6090/b.html");
		load(activity);
		menu(activity, "browser_menu_setting");
		// The settings screen is built from the intent MainActivity recorded when the menu item
		// was clicked.
		PreferenceActivity settings = start(PreferencesActivity.class, shadowOf(activity).getNextStartedActivity());
		// Each click toggles the checkbox setting; the three toggled here are checked after
		// recreation at the end of the test.
		click(settings, "GeneralFullScreen");
		click(settings, "PREFERENCES_BROWSER_RESTORE_LAST_PAGE");
		click(settings, "PrivacyClearCacheOnExit");
		// List settings take a value as well, which is clicked in the dialog by its index in the
		// entry values.
		click(settings, "GeneralVolumeKeysBehaviour", "HISTORY");
		click(settings, "GeneralSwitchTabMethod", "fling");
		click(settings, "PREFERENCE_BOOKMARKS_DATABASE", "STOCK");

		// With the volume keys set to HISTORY, volume up steps back from b.html to a.html.
		key(activity, KeyEvent.KEYCODE_VOLUME_UP);
		assertEquals(PAGES + "a.html", activity.getCurrentWebView().getUrl());
		fling(activity, 250, 50);
		// Under the fling switch method, the leftward fling leaves the flipper on child 0 and the
		// rightward one below moves it to child 1.
		assertEquals(0, activity.getTabFlipper().getDisplayedChild());
		fling(activity, 50, 250);
		assertEquals(1, activity.getTabFlipper().getDisplayedChild());
		// The provider is registered under the "browser" authority only after STOCK was chosen,
		// and the typed "sto" must then find its single row.
		Robolectric.setupContentProvider(StockBookmarks.class, "browser");
		final AutoCompleteTextView url = view(activity, "browser_UrlText");
		url.requestFocus();
		url.setText("sto");
		assertTrue(AppHost.idleUntil(() -> url.getAdapter().getCount() == 1, 5000));

		Bundle saved = new Bundle();
		CustomWebView page = activity.getCurrentWebView();
		// The page is captured before destroy, because the clear-cache-on-exit setting is checked
		// on that web view afterwards.
		main.saveInstanceState(saved).pause().stop().destroy();
		assertTrue(shadowOf(page).wasClearCacheCalled());
		// Recreated from the saved bundle with no intent, so both full screen and the restored
		// last page must come from the saved settings and state.
		MainActivity again = Robolectric.buildActivity(MainActivity.class).setup(saved).get();
		assertTrue((again.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		// The restored page is a.html, the page shown when state was saved, after going back.
		assertEquals(PAGES + "a.html", web(again).getLastLoadedUrl());
	}

	@Test
	public void chosenSkinColoursTheBarsAndBackground() throws Exception {
		MainActivity activity = open(PAGES + "a.html");
		menu(activity, "browser_menu_skin");
		ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
		ChangeSkinActivity skins = start(ChangeSkinActivity.class, asked.intent);
		// Two skins are offered, in list order, and the first is the one in use.
		assertEquals("默认\n紫色\n", AppHost.texts(skins.getListView()));
		View row = skins.getListAdapter().getView(0, null, skins.getListView()); // 默认, in use
		assertEquals(View.VISIBLE, row.findViewById(id("id", "browser_SkinUse")).getVisibility());
		// Passes the first row back as the convert view, so this checks that the adapter hides the
		// in-use mark on a recycled row instead of keeping it.
		row = skins.getListAdapter().getView(1, row, skins.getListView()); // the row scrolled to 紫色
		assertEquals(View.INVISIBLE, row.findViewById(id("id", "browser_SkinUse")).getVisibility());
		skins.getListView().performItemClick(null, 1, 1);
		// The skins screen's own result code is handed back to MainActivity, which then re-skins
		// its views.
		shadowOf(activity).receiveResult(asked.intent, shadowOf(skins).getResultCode(), null);
		assertEquals(id("drawable", "browser_bg_mainpage_purple"), background(view(activity, "browser_bg_main")));
		assertEquals(id("drawable", "browser_tb_background_topbar_other"), background(view(activity, "browser_BarLayout")));
		assertEquals(id("drawable", "browser_tb_background_bottom_other"), background(view(activity, "browser_BottomBarLayout")));
	}

	private static int background(View view) {
		// Compares resource ids rather than drawables, since the shadow records which resource
		// each drawable was inflated from.
		return shadowOf(view.getBackground()).getCreatedFromResId();
	}

	/** Taps the grid's "add" tile and returns the websites screen it opens. */
	private static WebsiteActivity addTile(MainActivity activity, BookmarkGrid grid, ShadowActivity.IntentForResult[] asked) {
		// The add tile is always the last child, so its position is the count minus one.
		int last = grid.getCount() - 1;
		grid.performItemClick(grid.getChildAt(last), last, last);
		// The array is filled as an out-parameter so the caller can hand the same request intent
		// back to receiveResult later.
		asked[0] = shadowOf(activity).getNextStartedActivityForResult();
		return start(WebsiteActivity.class, asked[0].intent);
	}

	@Test
	public void websitesAreAddedToTheHomeLinkGrid() throws Exception {
		MainActivity activity = AppHost.launch();
		shadowOf(activity).clearNextStartedActivities();
		// The grid is found by position: the first child of the first child of the flipper's first
		// page, so a layout change moves it.
		ViewGroup home = (ViewGroup) ((ViewGroup) activity.getTabFlipper().getChildAt(0)).getChildAt(0);
		BookmarkGrid grid = (BookmarkGrid) home.getChildAt(0);
		// An empty grid shows only the add tile.
		assertEquals("添加\n", AppHost.texts(grid));
		ShadowActivity.IntentForResult[] asked = new ShadowActivity.IntentForResult[1];
		WebsiteActivity sites = addTile(activity, grid, asked);
		assertEquals("常用网站\n社区论坛\n生活旅行\n生活常用\n男性频道\n女性频道\n购物频道\n",
				AppHost.texts(view(sites, "listViewClass")));
		ListView links = view(sites, "listViewWeb");
		assertEquals("百度\n新浪\n", AppHost.texts(links));
		// Clicking a site adds it and closes the websites screen at once.
		links.getChildAt(0).performClick();
		assertTrue(sites.isFinishing());
		// The grid gains the site even though RESULT_CANCELED is handed back, so the added site
		// does not travel in the result data.
		shadowOf(activity).receiveResult(asked[0].intent, Activity.RESULT_CANCELED, null);
		idle();
		assertEquals("百度\n添加\n", AppHost.texts(grid));

		sites = addTile(activity, grid, asked);
		ListView categories = view(sites, "listViewClass");
		// Index 6 is the seventh and last category, whose sites are added next.
		categories.performItemClick(categories.getChildAt(6), 6, 6);
		idle();
		// Only an ACTION_UP event is sent, so the add-all button acts on the release of the touch.
		view(sites, "rlButAddAll").dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		shadowOf(activity).receiveResult(asked[0].intent, Activity.RESULT_CANCELED, null);
		idle();
		// Both of that category's sites are added in list order, after the earlier site and before
		// the add tile.
		assertEquals("百度\n淘宝\n京东\n添加\n", AppHost.texts(grid));
		assertTrue(new File(activity.getFilesDir(), "linklist.xml").exists());

		grid.performItemClick(grid.getChildAt(1), 1, 1);
		assertEquals("http://www.taobao.com/", web(activity).getLastLoadedUrl());

		// With the cached items cleared, the new MainActivity's grid must be read back from
		// linklist.xml.
		BrowserConfig.cachedItems.clear(); // a new process
		MainActivity again = start(MainActivity.class, null);
		grid = (BookmarkGrid) ((ViewGroup) ((ViewGroup) again.getTabFlipper().getChildAt(0)).getChildAt(0)).getChildAt(0);
		assertEquals("百度\n淘宝\n京东\n添加\n", AppHost.texts(grid));
		grid.performItemClick(grid.getChildAt(2), 2, 2);
		assertEquals("http://www.jd.com/", web(again).getLastLoadedUrl());
		links = view(addTile(again, grid, asked), "listViewWeb");
		links.getChildAt(0).performClick(); // 百度 is offered no more
		assertEquals("已存在，不需重复添加", ShadowToast.getTextOfLatestToast());

		// With the sites file gone, the categories are still listed but no sites are.
		assertTrue(new File(again.getFilesDir(), "addlinklist.xml").delete()); // the sites' list fails to load
		sites = addTile(again, grid, asked);
		assertEquals(7, ((ListView) view(sites, "listViewClass")).getAdapter().getCount());
		assertEquals(0, ((ListView) view(sites, "listViewWeb")).getAdapter().getCount());
	}
}
