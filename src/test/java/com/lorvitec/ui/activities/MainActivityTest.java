/*
 * Launches MainActivity through AppHost against the stub book server and walks its tab bar. The
 * home page must show book text from the server, and the user button must start LoginActivity.
 * Tabs 2, 3 and 4 must then show a category with its count, the shelf action and a shop web view
 * on its fixed address. Tabs and buttons are looked up by resource name at run time, so renaming
 * an id in the layouts makes these lookups fail rather than the build.
 */
package com.lorvitec.ui.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.view.View;

import com.lorvitec.gamecenter.LoginActivity;

import stubs.host.AppHost;

/** MainActivity starts as the README's start command starts it, with the book store home page. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * Builds the id name from the tab number, so tab(activity, 2) looks up bookbrowser_tab2;
	 * getIdentifier returns 0 when no such name exists.
	 */
	private View tab(MainActivity activity, int n) {
		return activity.findViewById(activity.getResources().getIdentifier("bookbrowser_tab" + n, "id",
				activity.getPackageName()));
	}

	@Test
	public void homePageShowsTheServersBooksAndTabsSwitch() throws Exception {
		MainActivity activity = AppHost.launch();
		String home = AppHost.texts(activity.getWindow().getDecorView());
		assertTrue(home, home.contains("边城烽火"));
		assertTrue(home, home.contains("全部图书"));
		View user = activity.findViewById(activity.getResources().getIdentifier("browser_ScreenBtn", "id",
				activity.getPackageName()));
		assertTrue(user.isShown());
		shadowOf(activity).clearNextStartedActivities(); // the first run's sign-in screen
		user.performClick();
		// getNextStartedActivity takes the oldest recorded start, which is why the launch-time
		// start was cleared above; what remains is the start caused by the click.
		assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		tab(activity, 2).performClick();
		// Tab content appears only after queued work has run, so the test waits on the text, with
		// a limit of 5000, before reading it.
		AppHost.idleUntil(() -> AppHost.texts(activity.getWindow().getDecorView()).contains("武侠"), 5000);
		String category = AppHost.texts(activity.getWindow().getDecorView());
		// The category name and its count of 3 come out on separate lines of the collected text.
		assertTrue(category, category.contains("武侠\n(3)"));

		tab(activity, 3).performClick();
		AppHost.idleUntil(() -> AppHost.texts(activity.getWindow().getDecorView()).contains("添加到书架"), 5000);
		assertTrue(AppHost.texts(activity.getWindow().getDecorView()).contains("添加到书架"));

		tab(activity, 4).performClick();
		int webId = activity.getResources().getIdentifier("shop_more_webview", "id", activity.getPackageName());
		android.webkit.WebView web = activity.findViewById(webId);
		assertTrue(web.isShown());
		// The shop tab shows a web view already pointed at the store's foxcenter address.
		assertEquals("http://books.example:6060/foxcenter/", web.getUrl());
	}
}
