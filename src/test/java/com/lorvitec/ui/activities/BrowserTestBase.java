package com.lorvitec.ui.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lorvitec.ui.components.CustomWebView;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import stubs.host.AppHost;
import stubs.server.Ports;

/**
 * Starts MainActivity as a user reaches it and plays the part of the device's WebView engine,
 * which Robolectric's WebView does not run: pages come from a small server at library.example:6090.
 */
public abstract class BrowserTestBase {

	static final String PAGES = "http://library.example:6090/";
	/** The paths the page server was asked for. */
	static final List<String> served = new CopyOnWriteArrayList<String>();
	private static boolean pagesUp;

	static synchronized void startPages() throws Exception {
		AppHost.startServers();
		if (!pagesUp) {
			Ports.on(6090).createContext("/", new HttpHandler() {
				public void handle(HttpExchange exchange) throws java.io.IOException {
					String path = exchange.getRequestURI().getPath();
					served.add(path);
					byte[] page = ("<html><head><title>Page " + path.substring(1) + "</title></head><body></body></html>")
							.getBytes("UTF-8");
					exchange.sendResponseHeaders(200, page.length);
					exchange.getResponseBody().write(page);
					exchange.close();
				}
			});
			pagesUp = true;
		}
	}

	static ActivityController<MainActivity> main;

	/** MainActivity opened on a link from another app. */
	static MainActivity open(String url) throws Exception {
		startPages();
		AppHost.device();
		main = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(url))).setup();
		MainActivity activity = main.get();
		AppHost.idleUntil(() -> true, 0);
		shadowOf(activity).clearNextStartedActivities(); // the first run's sign-in screen
		return activity;
	}

	static <T extends Activity> T start(Class<T> type, Intent intent) {
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		idle();
		return activity;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static int id(String type, String name) {
		return RuntimeEnvironment.getApplication().getResources().getIdentifier(name, type,
				RuntimeEnvironment.getApplication().getPackageName());
	}

	@SuppressWarnings("unchecked")
	static <T extends View> T view(Activity activity, String name) {
		return (T) activity.findViewById(id("id", name));
	}

	static String string(String name) {
		return RuntimeEnvironment.getApplication().getString(id("string", name));
	}

	static ShadowWebView web(MainActivity activity) {
		return shadowOf(activity.getCurrentWebView());
	}

	/**
	 * The engine loads what the app last asked for: fetches it, adds it to the tab's history and
	 * reports the page's steps to the clients the app set. Returns the page's title.
	 */
	static String load(MainActivity activity) throws Exception {
		CustomWebView view = activity.getCurrentWebView();
		ShadowWebView web = shadowOf(view);
		String url = web.getLastLoadedUrl();
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		assertEquals(200, connection.getResponseCode());
		InputStream in = connection.getInputStream();
		String title = new Scanner(in, "UTF-8").useDelimiter("\\A").next().replaceAll("(?s).*<title>(.*)</title>.*", "$1");
		in.close();
		web.pushEntryToHistory(url);
		web.getWebViewClient().onPageStarted(view, url, null);
		web.getWebChromeClient().onProgressChanged(view, 100);
		web.getWebChromeClient().onReceivedTitle(view, title);
		finished(activity);
		return title;
	}

	/** The engine has shown the page at the tab's place in its history. */
	static void finished(MainActivity activity) {
		CustomWebView view = activity.getCurrentWebView();
		String url = view.getUrl();
		shadowOf(view).getWebViewClient().onPageFinished(view, url);
		// a javascript: address (the ad filter) runs in the page and leaves it where it is
		ReflectionHelpers.setField(shadowOf(view), "originalUrl", url);
		idle();
	}

	/** Touches the menu button and clicks the item in the popup menu. */
	static void menu(MainActivity activity, String item) {
		View button = view(activity, "browser_SettingBtn");
		button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		popup.getContentView().findViewById(id("id", item)).performClick();
		idle();
	}

	/** Clicks the setting's row in the settings screen and, for a list, the value's entry. */
	static void click(PreferenceActivity settings, String key, String... value) {
		ListView rows = settings.getListView();
		for (int i = 0; i < rows.getAdapter().getCount(); i++) {
			if (key.equals(((Preference) rows.getAdapter().getItem(i)).getKey())) {
				rows.performItemClick(null, i, i);
			}
		}
		if (value.length > 0) {
			ListPreference list = (ListPreference) settings.findPreference(key);
			int entry = list.findIndexOfValue(value[0]);
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			dialog.getListView().performItemClick(null, entry, entry);
			dialog.dismiss(); // posted on its window, which Robolectric does not attach
		}
		idle();
	}

	/** Clicks the item with that string in the context menu shown. */
	static void pick(String item) {
		idle();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		Adapter items = shadowOf(menu).getAdapter();
		for (int i = 0; i < items.getCount(); i++) {
			if (((MenuItem) items.getItem(i)).getTitle().equals(string(item))) {
				shadowOf(menu).clickOnItem(i);
			}
		}
		idle();
	}

	static void type(MainActivity activity, String text) {
		TextView url = view(activity, "browser_UrlText");
		url.setText(text);
		url.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		idle();
	}

	/** The night mode overlays on the device's screen. */
	static int overlays(ShadowWindowManagerImpl windows) {
		int count = 0;
		for (View window : windows.getViews()) {
			if (window.getBackground() instanceof ColorDrawable
					&& ((ColorDrawable) window.getBackground()).getColor() == Color.argb(180, 0, 0, 0)) {
				count++;
			}
		}
		return count;
	}

	/** The system's word on the app: a screen of it in front, or the user has left it. */
	static void inFront(boolean front) {
		ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
		process.pid = android.os.Process.myPid();
		process.importance = front ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
				: ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
		ShadowActivityManager manager = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE));
		manager.setProcesses(java.util.Collections.singletonList(process));
	}

	static void key(Activity activity, int code) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		idle();
	}
}
