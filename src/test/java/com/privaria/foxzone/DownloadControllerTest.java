/*
 * Drives the app store tab end to end under Robolectric. setUp launches the main activity through
 * AppHost, starts a stats server on port 80 and taps the fourth home tab so its WebView is
 * reachable. links() reads that page's hrefs. follow() plays a tap through the WebView's client,
 * checks the server's 302 redirect and hands the file address to the download listener, which must
 * enqueue it with the DownloadManager and write a row to DownloadRecordDatabase. finish() sets
 * that request's status and delivers the completion broadcast to MyDownloadReceiver. The tests
 * then check the install intent, the removed record, the toast or the stats report.
 */
package com.privaria.foxzone;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.webkit.WebView;

import com.lorvitec.ui.activities.MainActivity;
import com.lorvitec.utils.AppConfig;

import stubs.host.AppHost;
import stubs.server.StatsServer;

/** The app store tab ("more"): its page's app links download through the DownloadManager. */
@RunWith(RobolectricTestRunner.class)
public class DownloadControllerTest {
	private Application app;
	/**
	 * A new server is started in every setUp and stopped after every test, so each test gets its
	 * own server on port 80.
	 */
	private StatsServer stats;
	private WebView web;

	@Before
	public void setUp() throws Exception {
		// Nulls the static "instance" field before launch, so nothing held from an earlier test's
		// application carries over into this one.
		ReflectionHelpers.setStaticField(DownloadController.class, "instance", null); // a new app process
		MainActivity home = AppHost.launch();
		app = home.getApplication();
		// Also keeps getNextStartedActivity in the tests limited to activities started after
		// setUp, such as the install intent.
		shadowOf(app).clearNextStartedActivities(); // the first run's sign-in screen
		stats = new StatsServer(80);
		// The fourth home tab is the store page. It has to be shown before its WebView is looked
		// up by resource name below.
		home.findViewById(home.getResources().getIdentifier("bookbrowser_tab4", "id", home.getPackageName())).performClick();
		web = home.findViewById(home.getResources().getIdentifier("shop_more_webview", "id", home.getPackageName()));
	}

	@After
	public void tearDown() {
		stats.stop();
	}

	/** The addresses of the app links on the page the tab shows. */
	private List<String> links() throws Exception {
		List<String> links = new ArrayList<String>();
		// The page is fetched again from the WebView's current address so its HTML can be scanned
		// for links.
		try (InputStream in = new URL(web.getUrl()).openStream()) {
			Matcher href = Pattern.compile("href=\"([^\"]+)\"").matcher(new String(in.readAllBytes(), "UTF-8"));
			while (href.find()) {
				links.add(new URL(new URL(web.getUrl()), href.group(1).replace("&amp;", "&")).toString());
			}
		}
		return links;
	}

	/**
	 * A tap on the link, as the WebView reports it to the app's client, then the server's redirect,
	 * then the file, which the WebView hands to the download listener. Returns the address handed on.
	 */
	private String follow(String link) throws Exception {
		ShadowWebView engine = shadowOf(web);
		// The client must claim the link by returning true and load it itself, which the assertion
		// on the last loaded URL confirms.
		assertTrue(engine.getWebViewClient().shouldOverrideUrlLoading(web, link));
		assertEquals(link, engine.getLastLoadedUrl());
		HttpURLConnection page = (HttpURLConnection) new URL(link).openConnection();
		// Redirects are not followed, so the 302 code and its Location header can be read
		// directly.
		page.setInstanceFollowRedirects(false);
		assertEquals(302, page.getResponseCode());
		String file = page.getHeaderField("Location");
		// The redirect target goes through the client as the WebView would pass it on; its return
		// value is not checked.
		engine.getWebViewClient().shouldOverrideUrlLoading(web, file);
		HttpURLConnection answer = (HttpURLConnection) new URL(file).openConnection();
		// The content type and length come from a real connection to the file address, as the
		// WebView would report them. The user agent is "WebView" and the content disposition is
		// null.
		engine.getDownloadListener().onDownloadStart(file, "WebView", null, answer.getContentType(),
				answer.getContentLengthLong());
		return file;
	}

	private ShadowDownloadManager downloads() {
		return shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
	}

	private long recordedId() {
		// Reads the DownloadManager id that the app stored for the enqueued download. moveToFirst
		// fails the test if no row exists, and only the first row is used, since each test
		// enqueues one download.
		android.database.Cursor c = new DownloadRecordDatabase(app).getReadableDatabase()
				.rawQuery("select dlid from download_records", null);
		assertTrue(c.moveToFirst());
		long id = c.getLong(0);
		c.close();
		return id;
	}

	/** The download manager ends the download with that status and says so. */
	private void finish(long id, int status) {
		((ShadowDownloadManager.ShadowRequest) Shadow.extract(downloads().getRequest(id))).setStatus(status);
		// The broadcast goes straight to the receiver rather than through the system, so it runs
		// synchronously before finish returns. The status must be set first, because the receiver
		// sees it through the request.
		Intent done = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
		done.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id);
		new MyDownloadReceiver().onReceive(app, done);
	}

	@Test
	public void anAppLinkDownloadsInstallsAndIsReported() throws Exception {
		List<String> links = links();
		// Two links at least, because the tests use indexes 0 and 1.
		assertTrue(links.toString(), links.size() >= 2);
		String file = follow(links.get(0));

		assertEquals(1, downloads().getRequestCount());
		long id = recordedId();
		String enqueued = ((ShadowDownloadManager.ShadowRequest) Shadow.extract(downloads().getRequest(id))).getUri().toString();
		assertEquals(file, enqueued);
		DownloadRecord record = new DownloadRecordDatabase(app).queryRecord(id);
		// The record ties the download to the link it came from: app id, tn and pos, all taken
		// from the first link.
		assertEquals(1001, record.getAppId());
		assertEquals("center", record.getTn());
		assertEquals("1", record.getPos());

		// the download manager fetches the enqueued address into Download/
		File apk = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS + "/" + record.getApkName());
		// The Download folder may not exist yet on Robolectric's external storage, so it is
		// created before the file is written.
		apk.getParentFile().mkdirs();
		try (InputStream in = new URL(enqueued).openStream()) {
			Files.write(apk.toPath(), in.readAllBytes());
		}
		// Success is signalled only after the file exists under the record's apk name, where the
		// install intent is expected to point.
		finish(id, DownloadManager.STATUS_SUCCESSFUL);

		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(apk.getAbsolutePath(), install.getData().getPath());
		// A successful download's record is deleted once the install screen is started.
		assertNull(new DownloadRecordDatabase(app).queryRecord(id));

		// Waits up to 10 seconds for the report sent after the install. The fields checked below
		// are the record's values plus the channel from AppConfig and a non-empty uuid.
		Map<String, String> report = stats.awaitReport(1, 10000);
		assertNotNull("stats report not received", report);
		assertEquals("1001", report.get("appid"));
		assertEquals(AppConfig.currentUrl, report.get("channelid"));
		assertEquals("center", report.get("tn"));
		assertEquals("1", report.get("pos"));
		assertFalse(report.get("uuid").isEmpty());
	}

	@Test
	public void anAddressWithAPortAndAQueryIsEnqueuedAsItIs() throws Exception {
		ShadowWebView engine = shadowOf(web);
		// A link is tapped first, so the download that follows comes after a link the client saw.
		// The listener is then called directly with a hand-made address.
		assertTrue(engine.getWebViewClient().shouldOverrideUrlLoading(web, links().get(0)));
		// An explicit default port 80 and a query containing "&". The assertion requires the URI
		// to be enqueued character for character, with no port dropped or query rewritten.
		String file = "http://books.example:80/apps/reader.apk?v=2&lang=zh";
		engine.getDownloadListener().onDownloadStart(file, "WebView", null, "application/vnd.android.package-archive", 0);
		String enqueued = ((ShadowDownloadManager.ShadowRequest) Shadow.extract(downloads().getRequest(recordedId()))).getUri().toString();
		assertEquals(file, enqueued);
	}

	@Test
	public void failedDownloadIsRemovedAndUserTold() throws Exception {
		follow(links().get(1));
		long id = recordedId();
		assertEquals(1002, new DownloadRecordDatabase(app).queryRecord(id).getAppId());
		finish(id, DownloadManager.STATUS_FAILED);
		// A failed download is removed from the download manager, so no request is left.
		assertEquals(0, downloads().getRequestCount());
		assertEquals("下载出错，请重试！", ShadowToast.getTextOfLatestToast());
		// No install screen is started on failure.
		assertNull(shadowOf(app).getNextStartedActivity());
	}
}
