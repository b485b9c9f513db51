/*
 * Checks single utility classes inside Robolectric: URL fixing and search addresses, proxy host
 * lookup through NameStore and the CacheManager cache, resource lookup and the offline check with
 * its toast, the APK installer intent, the link and skin XML parsers, and the icon downloader. The
 * downloader test serves the icon from the stub server on port 6060 and counts requests, so a
 * second download that reached the network would show up as a second hit.
 */
package com.lorvitec.utils;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.concurrent.CancellationException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.lorvitec.Book2.R;
import com.lorvitec.browser.DownloadEntry;
import com.lorvitec.cache.CacheManager;
import com.lorvitec.data.NameStore;
import com.lorvitec.skin.SkinInfo;
import com.lorvitec.xml.LinkParser;
import com.lorvitec.xml.SkinParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import stubs.server.Ports;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void urlBarFixesUrlsAndSearchesWords() {
		// A host with a port and path, and an about: address, count as URLs; text with a space, or
		// a bare word, does not.
		assertTrue(UrlUtils.isValidUrl("books.example:6060/x?a=1"));
		assertTrue(UrlUtils.isValidUrl("about:blank"));
		assertFalse(UrlUtils.isValidUrl("hello world"));
		assertFalse(UrlUtils.isValidUrl("hello"));
		assertEquals("http://books.example:6060/x", UrlUtils.fixUrl(" books.example:6060/x "));
		assertEquals("https://a.example/", UrlUtils.fixUrl("https://a.example/"));
		// Text that is not a URL becomes a Google search with UTF-8 percent-encoding and the space
		// as "+"; the one Chinese character becomes its three bytes %E4%B9%A6.
		assertEquals("http://www.google.com/search?q=%E4%B9%A6+shop", UrlUtils.toSearchOrUrl(app, "书 shop"));
		assertEquals("http://192.168.0.1:8080/", UrlUtils.toSearchOrUrl(app, "192.168.0.1:8080/"));
	}

	@Test
	public void proxyHostsComeFromTheNameStore() {
		NameStore store = new NameStore(app);
		ContentValues values = new ContentValues();
		values.put("name", "m.example");
		// The host is written straight into the othernames table, bypassing any app code that adds
		// names.
		store.getWritableDatabase().insert("othernames", null, values);
		store.close();
		// Drops the cached names so the next lookup reads the table again; a list cached earlier
		// would not contain m.example.
		CacheManager.getInstance().clearOtherNames();
		assertTrue(UrlUtils.needsGoogleProxy(app, "http://m.example/page"));
		assertFalse(UrlUtils.needsGoogleProxy(app, "http://books.example/page"));
	}

	@Test
	public void missingResourceThrowsAndOfflineCheckSaysSo() {
		assertEquals(R.string.browser_netError, ResourceUtils.getResourceId("string", "browser_netError", app.getPackageName()).intValue());
		try {
			// A name with no resource ends in a NullPointerException instead of returning 0.
			ResourceUtils.getResourceId("drawable", "browser_bg_nosuchicon", app.getPackageName());
			fail();
		} catch (NullPointerException expected) {
		}
		assertTrue(ResourceUtils.checkNetwork(app, true));
		// With no active network the check fails, and passing true also queues a toast with the
		// network error text, which the idle below shows.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertFalse(ResourceUtils.checkNetwork(app, true));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(app.getString(R.string.browser_netError), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void onlyApkDownloadsOpenTheInstaller() {
		// A file without an .apk extension starts nothing.
		ApkInstaller.installApk("/sdcard/x/download/cover_author_name.cfe", app, 0.0);
		assertNull(shadowOf(app).getNextStartedActivity());
		// The uppercase .APK is accepted, so the extension check ignores case.
		ApkInstaller.installApk("/sdcard/x/download/game.APK", app, 0.0);
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("application/vnd.android.package-archive", intent.getType());
		assertEquals("/sdcard/x/download/game.APK", intent.getData().getPath());
	}

	@Test
	public void linkAndSkinListsReadTheirFields() {
		String links = "<addlink><link><str attri=\"id\">7</str><str attri=\"title\">书城</str>"
				+ "<str attri=\"img\">shop</str><str attri=\"url\">http://books.example/</str>"
				+ "<str attri=\"category\">购物频道</str></link></addlink>";
		ArrayList<DownloadEntry> parsed = LinkParser.parseLinks(new ByteArrayInputStream(links.getBytes()));
		DownloadEntry link = parsed.get(0);
		assertEquals("7", link.getId());
		assertEquals("书城", link.getName());
		assertEquals("shop", link.getIconName());
		// The img field fills both the icon name and the path.
		assertEquals("shop", link.getPath());
		assertEquals("http://books.example/", link.getUrl());
		assertEquals("购物频道", link.getCategory());

		String skins = "<skins><skin><str attri=\"id\">1</str><str attri=\"name\">blue</str>"
				+ "<str attri=\"folder\">蓝色</str><str attri=\"type\">internal</str></skin></skins>";
		SkinInfo skin = SkinParser.parseSkins(new ByteArrayInputStream(skins.getBytes())).get(0);
		// The skin's name comes from the name field and its title from the folder field.
		assertEquals("blue", skin.getName());
		assertEquals("蓝色", skin.getTitle());
	}

	@Test
	public void linkIconIsDownloadedOnce() throws Exception {
		// The hit count is kept in an array so the anonymous handler can increment it.
		final int[] hits = new int[1];
		Ports.on(6060).createContext("/xiaoshuo5/upload/browser_bg_gw1icon.png", new HttpHandler() {
			public void handle(HttpExchange exchange) throws java.io.IOException {
				hits[0]++;
				exchange.sendResponseHeaders(200, 3);
				OutputStream out = exchange.getResponseBody();
				out.write(new byte[] { 1, 2, 3 });
				out.close();
			}
		});
		File dir = new File(app.getFilesDir(), "icons");
		// Points the downloader's static icon folder at a folder inside the test app's files.
		BrowserConfig.linkIconsDir = dir.getPath();
		BackgroundImageDownloader first = new BackgroundImageDownloader(app);
		// The name gw1icon becomes browser_bg_gw1icon.png in both the request path and the saved
		// file name.
		first.execute("gw1icon");
		// get blocks until the download finishes; TRUE means the three served bytes were written.
		assertEquals(Boolean.TRUE, first.get());
		assertEquals(3, new File(dir, "browser_bg_gw1icon.png").length());
		BackgroundImageDownloader again = new BackgroundImageDownloader(app);
		again.execute("gw1icon");
		// The file already exists, so the second task is cancelled and get throws
		// CancellationException instead of returning.
		try {
			again.get();
		} catch (CancellationException expected) {
		}
		assertTrue(again.isCancelled());
		// One hit proves the second task never requested the icon.
		assertEquals(1, hits[0]);
	}
}
