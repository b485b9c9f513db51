package com.privaria.foxzone;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadow.api.Shadow;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import stubs.server.StatsServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadControllerTest {
	private static final String URL = "http://apps.example/store/game.apk?x=1&sswid=42&tn=top&pos=7";
	private Application app;
	private StatsServer stats;

	@Before
	public void setUp() throws Exception {
		Field f = DownloadController.class.getDeclaredField("instance");
		f.setAccessible(true);
		f.set(null, null);
		app = RuntimeEnvironment.getApplication();
		stats = new StatsServer(80);
	}

	@After
	public void tearDown() {
		stats.stop();
	}

	private long enqueue() {
		DownloadController controller = DownloadController.getInstance(app);
		controller.parseParams(URL);
		controller.startDownload(URL, "chan9");
		ShadowDownloadManager sdm = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
		assertEquals(1, sdm.getRequestCount());
		android.database.Cursor c = new DownloadRecordDatabase(app).getReadableDatabase()
				.rawQuery("select dlid from download_records", null);
		c.moveToFirst();
		long id = c.getLong(0);
		c.close();
		return id;
	}

	private void finish(long id, int status) {
		DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
		DownloadManager.Request req = shadowOf(dm).getRequest(id);
		((ShadowDownloadManager.ShadowRequest) Shadow.extract(req)).setStatus(status);
		Intent done = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
		done.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id);
		new MyDownloadReceiver().onReceive(app, done);
	}

	@Test
	public void completedDownloadInstallsDeletesRecordAndReports() throws Exception {
		long id = enqueue();
		DownloadRecord record = new DownloadRecordDatabase(app).queryRecord(id);
		assertEquals(42, record.getAppId());
		assertEquals("top", record.getTn());
		assertEquals("7", record.getPos());

		File apk = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS + "/" + record.getApkName());
		apk.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(apk)) {
			out.write(new byte[] { 'P', 'K', 3, 4 });
		}
		finish(id, DownloadManager.STATUS_SUCCESSFUL);

		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(apk.getAbsolutePath(), install.getData().getPath());
		assertNull(new DownloadRecordDatabase(app).queryRecord(id));

		Map<String, String> report = stats.awaitReport(1, 10000);
		assertNotNull("stats report not received", report);
		assertEquals("42", report.get("appid"));
		assertEquals("chan9", report.get("channelid"));
		assertEquals("top", report.get("tn"));
		assertEquals("7", report.get("pos"));
		assertFalse(report.get("uuid").isEmpty());
	}

	@Test
	public void failedDownloadIsRemovedAndUserTold() throws Exception {
		long id = enqueue();
		finish(id, DownloadManager.STATUS_FAILED);
		DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
		assertEquals(0, shadowOf(dm).getRequestCount());
		assertEquals("下载出错，请重试！", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app).getNextStartedActivity());
	}
}
