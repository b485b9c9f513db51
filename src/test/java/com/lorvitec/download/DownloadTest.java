/*
 * Runs the download service, DownloadTask and DownloadActivity against a local com.sun HttpServer
 * that setUp starts on a free port and tearDown stops. setUp points AppConfig's directory and
 * database names at Robolectric's external storage and clears the DownloadDao singleton so that
 * each test opens a fresh dao. It also records every status_change broadcast. Tests either bind
 * through DownloadServiceManager and let AppHost run the looper and the service, or call
 * DownloadTask.run directly. They then check the file on disk, the dao row, the Range headers
 * logged by the server, broadcasts, notifications and started activities.
 */
package com.lorvitec.download;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.lorvitec.Book2.b.DownloadDao;
import com.lorvitec.download.views.DownloadActivity;
import com.lorvitec.utils.AppConfig;
import com.privaria.platform.domain.go.Novel;
import com.sun.net.httpserver.HttpServer;

import stubs.host.AppHost;

/**
 * The download service and screen against a small file server: /range/ answers Range requests
 * with 206 and Content-Range, /plain/ always sends the whole file with 200, /gone/ is 404, the rest 500.
 * A request whose query says "hold" stops after HOLD bytes until the test lets it go on.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
	/**
	 * Each byte is i * 31 % 251, so a file resumed at a wrong offset no longer matches DATA in
	 * assertArrayEquals.
	 */
	static final byte[] DATA = new byte[300000];
	/**
	 * A ?hold response sends this many bytes, a third of DATA, then waits on pass, so a file
	 * length of 100000 marks the point the tests wait for.
	 */
	static final int HOLD = 100000;
	static {
		for (int i = 0; i < DATA.length; i++) {
			DATA[i] = (byte) (i * 31 % 251);
		}
	}

	Application app;
	HttpServer server;
	/**
	 * Starts with no permits, and each release lets one held response send the rest. tearDown
	 * releases 10 permits so that no handler thread is left blocked; each held handler also gives
	 * up after 20 seconds.
	 */
	final Semaphore pass = new Semaphore(0);
	/**
	 * Path plus Range header of every request, appended from the server's pool threads, hence the
	 * synchronized list; tests read resume offsets from it and check that some paths were never
	 * requested.
	 */
	final List<String> ranges = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * One {status, percent, size} triple per status_change broadcast, with -9 where an extra is
	 * missing; statuses() reads the first element.
	 */
	final List<int[]> broadcasts = new ArrayList<int[]>();
	DownloadDao dao;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system choose a free port, which url() reads back; the cached pool lets
		// a held response wait without blocking other requests.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", ex -> {
			String path = ex.getRequestURI().getPath();
			String range = ex.getRequestHeaders().getFirst("Range");
			ranges.add(path + " " + range);
			// Only /range/ and /plain/ serve DATA; /gone/ gets 404 and any other path 500, both
			// with no body (length -1).
			if (!path.startsWith("/range/") && !path.startsWith("/plain/")) {
				ex.sendResponseHeaders(path.startsWith("/gone/") ? 404 : 500, -1);
				ex.close();
				return;
			}
			int from = 0;
			if (path.startsWith("/range/") && range != null) {
				// Reads the start of an open-ended header such as bytes=12344- as 12344 by
				// dropping every non-digit, and announces the rest of the file.
				from = Integer.parseInt(range.replaceAll("\\D", ""));
				ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (DATA.length - 1) + "/" + DATA.length);
			}
			// bytes=0- still gets 200 because from is 0. A /plain/ request ignores Range, so from
			// stays 0 and the whole length is announced.
			ex.sendResponseHeaders(from > 0 ? 206 : 200, DATA.length - from);
			try (OutputStream out = ex.getResponseBody()) {
				// With ?hold the body stops at from + HOLD, is flushed so the client receives it,
				// and waits for a permit before sending the rest. For example, from 0 sends 100000
				// bytes and then, after release, 200000 more.
				int held = "hold".equals(ex.getRequestURI().getQuery()) ? from + HOLD : DATA.length;
				out.write(DATA, from, held - from);
				if (held < DATA.length) {
					out.flush();
					pass.tryAcquire(20, TimeUnit.SECONDS);
					out.write(DATA, held, DATA.length - held);
				}
			} catch (Exception e) {
				// the client went away
			}
		});
		server.start();

		app = RuntimeEnvironment.getApplication();
		AppHost.device();
		// as MainActivity.onCreate sets them, with Robolectric's external storage for /sdcard
		AppConfig.appDirName = app.getPackageName().replace(".", "");
		AppConfig.databaseName = AppConfig.appDirName + ".db";
		// Every file() lookup in the tests resolves against this directory.
		AppConfig.novelCacheDir = Environment.getExternalStorageDirectory() + "/" + AppConfig.appDirName
				+ "/download/uuid/";
		ReflectionHelpers.setStaticField(DownloadDao.class, "instance", null); // a new app process
		dao = DownloadDao.getInstance(app);
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(new int[] { intent.getIntExtra("download_status", -9),
						intent.getIntExtra("download_percent", -9), (int) intent.getLongExtra("download_file_size", -9) });
			}
		}, new IntentFilter("status_change"));
	}

	@After
	public void tearDown() throws Exception {
		// Frees any held handler, gives client threads a moment to finish, then stops the server
		// at once.
		pass.release(10);
		Thread.sleep(300);
		server.stop(0);
		// AppConfig.novelList is static, so the Novels added by the book tests are removed by this
		// server's URL prefix before the next test.
		AppConfig.novelList.removeIf(book -> book.getSrcUrl().startsWith(url("/")));
		// Cleared again so the next test's setUp is not handed this test's dao.
		ReflectionHelpers.setStaticField(DownloadDao.class, "instance", null);
	}

	String url(String path) {
		return "http://library.example:" + server.getAddress().getPort() + path;
	}

	/** Binds as MainActivity does; the host runs the service. */
	void bind() throws InterruptedException {
		DownloadServiceManager.bindService(app);
		idle();
	}

	/** The main looper and the service run what was sent. */
	void idle() throws InterruptedException {
		AppHost.idleUntil(() -> true, 0);
	}

	void command(String action, String url) throws InterruptedException {
		app.startService(new Intent(action).setClass(app, DownloadService.class).putExtra("track_url", url));
		idle();
	}

	DownloadItem item(String url, String title) {
		DownloadItem item = new DownloadItem();
		item.setUrl(url);
		item.setTitle(title);
		return item;
	}

	/** What every caller does. */
	void start(String url, String title) {
		dao.insert(item(url, title));
		DownloadServiceManager.sendCommand(url);
	}

	int status(String url) {
		DownloadItem row = dao.queryByUrl(url);
		// -1 stands for no row, as after a cancel deletes it.
		return row == null ? -1 : row.getStatus();
	}

	void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Fails the test unless the condition holds within 20 seconds of running the looper and
		// the service.
		assertTrue(AppHost.idleUntil(condition, 20000));
	}

	File file(String name) {
		return new File(AppConfig.novelCacheDir, name);
	}

	List<Integer> statuses() {
		List<Integer> out = new ArrayList<Integer>();
		for (int[] b : broadcasts) {
			// Collapses runs of the same status, so many broadcasts at 3 followed by one at 1 read
			// as [3, 1]. A status that returns after another is listed again, as in [3, 6, 3, 2].
			if (out.isEmpty() || out.get(out.size() - 1) != b[0]) {
				out.add(b[0]);
			}
		}
		return out;
	}

	@Test
	public void sendCommandDownloadsAFileRecordsItAndNotifies() throws Exception {
		bind();
		String url = url("/plain/reader.apk?v=2");
		start(url, "reader.apk");
		waitFor(() -> status(url) == 1);

		// The saved file must equal DATA byte for byte, and the row records the full size and, as
		// its name, the path of the saved file.
		assertArrayEquals(DATA, Files.readAllBytes(file("reader.apk").toPath()));
		DownloadItem row = dao.queryByUrl(url);
		assertEquals(DATA.length, row.getSize());
		assertEquals(file("reader.apk").getPath(), row.getName());
		waitFor(() -> broadcasts.size() > 0 && broadcasts.get(broadcasts.size() - 1)[0] == 1);
		// The second broadcast is a progress report strictly between 0 and 100 percent; the last
		// carries status 1, 100 percent and the full size.
		assertEquals(Arrays.asList(3, 1), statuses());
		assertTrue(broadcasts.get(1)[1] > 0 && broadcasts.get(1)[1] < 100);
		assertArrayEquals(new int[] { 1, 100, DATA.length }, broadcasts.get(broadcasts.size() - 1));

		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The finished notification is posted under id 1024 with the title followed by the
		// expected suffix.
		Notification done = shadowOf(manager).getNotification(1024);
		assertEquals("reader.apk 下载完成", done.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// For this .apk download an activity is started with the package-archive MIME type,
		// pointing at the saved file.
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(file("reader.apk").getPath(), install.getData().getPath());
	}

	@Test
	public void pauseResumeAndCancelOneDownloadByTheServiceActions() throws Exception {
		bind();
		String url = url("/range/movie.bin?hold");
		File file = file("movie.bin");
		start(url, "movie.bin");
		// The held server has sent exactly HOLD bytes and is waiting, so the file stops at 100000
		// bytes while the task still has its connection open.
		waitFor(() -> file.length() == HOLD);

		command("download_cmd_pause_download", url);
		// Both the dao and the service report 6, and the percent is 100 * 100000 / 300000 = 33 in
		// integer division.
		assertEquals(6, status(url));
		assertEquals(6, DownloadServiceManager.service.queryStatus(url));
		assertEquals(100 * HOLD / DATA.length, DownloadServiceManager.service.queryPercent(url));
		pass.release(); // the paused task reads once more and stops
		waitFor(() -> file.length() > HOLD);
		// The sleep lets the stopped task finish writing, so that partial is its final size.
		Thread.sleep(300);
		long partial = file.length();

		command("download_cmd_resume_download", url);
		// The resume asks for bytes from partial - 1, fetching the last kept byte again. The file
		// therefore reaches at least partial - 1 + HOLD before the held server waits once more.
		waitFor(() -> file.length() >= partial - 1 + HOLD);
		assertTrue(ranges.toString(), ranges.contains("/range/movie.bin bytes=" + (partial - 1) + "-"));
		assertEquals(3, status(url));

		command("download_cmd_cancel_download", url);
		assertFalse(file.exists());
		assertNull(dao.queryByUrl(url));
		idle();
		// One collapsed status per step: start, pause, resume, then 2 from the cancel.
		assertEquals(Arrays.asList(3, 6, 3, 2), statuses());
	}

	@Test
	public void unfinishedDownloadsStartAgainWhenTheServiceIsCreated() throws Exception {
		String paused = url("/range/paused.bin"), running = url("/range/running.bin"), done = url("/range/done.bin");
		// The first row keeps a fresh DownloadItem's status, the second is set to 3 and the third
		// to 1; the service is bound only after all three are stored.
		dao.insert(item(paused, "paused.bin"));
		DownloadItem wasRunning = item(running, "running.bin");
		wasRunning.setStatus(3);
		dao.insert(wasRunning);
		DownloadItem finished = item(done, "done.bin");
		finished.setStatus(1);
		dao.insert(finished);

		bind();
		waitFor(() -> status(paused) == 1 && status(running) == 1);
		assertEquals(DATA.length, file("paused.bin").length());
		assertEquals(DATA.length, file("running.bin").length());
		// Rows not yet at 1 are fetched to full length when the service is created, and done.bin
		// is never requested.
		assertFalse(ranges.toString(), ranges.toString().contains("done.bin"));
	}

	ListView list(DownloadActivity screen) {
		return screen.findViewById(screen.getResources().getIdentifier("browser_download_listview", "id",
				screen.getPackageName()));
	}

	View child(View row, String id) {
		return row.findViewById(row.getResources().getIdentifier(id, "id", app.getPackageName()));
	}

	int drawable(View icon) {
		// Compares by the drawable resource id that Robolectric recorded when the image was set,
		// looked up by name through drawableId.
		return shadowOf(((ImageView) icon).getDrawable()).getCreatedFromResId();
	}

	int drawableId(String name) {
		return app.getResources().getIdentifier(name, "drawable", app.getPackageName());
	}

	DownloadActivity open(int tab) throws Exception {
		// The tests use tab 1 for finished downloads and tab 2 for downloads in progress.
		Intent intent = new Intent(app, DownloadActivity.class).putExtra("DownloadActivity_DOWNLOADSTATUSKEY", tab);
		// setup() takes the activity through create, start and resume with this intent; idle then
		// lets its pending work run.
		DownloadActivity screen = Robolectric.buildActivity(DownloadActivity.class, intent).setup().get();
		idle();
		return screen;
	}

	@Test
	public void downloadedTabInstallsAnApkAndDeletesAFileAfterConfirming() throws Exception {
		File apk = file("game.apk"), book = file("cover7.jpg_作者_书名.cfe");
		apk.getParentFile().mkdirs();
		Files.write(apk.toPath(), DATA);
		Files.write(book.toPath(), DATA);
		for (File f : new File[] { apk, book }) { // as the service leaves a finished download
			String url = url("/range/" + f.getName());
			dao.insert(item(url, f.getName().startsWith("game") ? "游戏" : "书名"));
			dao.updateDownloadProgress(url, DATA.length, 1, DATA.length, f.getPath());
		}
		DownloadActivity screen = open(1);
		ListView list = list(screen);
		// AppHost.texts joins the texts of the list's views in order. The book row, listed first,
		// has only a delete button, while the apk row also has an install button.
		assertEquals("书名\n删除\n游戏\n安装\n删除\n", AppHost.texts(list));

		child(list.getChildAt(1), "browser_install_btn").performClick();
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(apk.getPath(), install.getData().getPath());

		// Delete only opens a confirmation and the file stays until the positive button is
		// pressed; after that the file, the dao row and the row on screen are gone and a toast
		// names the title.
		child(list.getChildAt(0), "browser_delete_btn").performClick();
		AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(confirm.isShowing());
		assertTrue(book.exists());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(book.exists());
		assertNull(dao.queryByUrl(url("/range/" + book.getName())));
		assertEquals("已删除 “书名” ", ShadowToast.getTextOfLatestToast());
		assertEquals("游戏\n安装\n删除\n", AppHost.texts(list(screen)));
	}

	@Test
	public void downloadingTabShowsProgressTapPausesAndResumesLongPressCancels() throws Exception {
		bind();
		String url = url("/range/film.bin?hold");
		File file = file("film.bin");
		dao.insert(item(url, "film.bin"));
		DownloadActivity screen = open(2);
		DownloadServiceManager.sendCommand(url);
		// Waits both for the held server and for a two-digit percent from 10 to 99 in the row's
		// text, so the screen has shown progress.
		waitFor(() -> file.length() == HOLD && AppHost.texts(list(screen)).matches("(?s).*\\b[1-9]\\d%.*"));
		View row = list(screen).getChildAt(0);
		assertTrue(AppHost.texts(row).startsWith("film.bin\n"));
		assertEquals(drawableId("browser_download_pause_xml"), drawable(child(row, "browser_downloadState")));

		// A tap on a running row starts the service with the pause action; after idling, the row's
		// icon changes from the pause drawable to the start drawable.
		list(screen).performItemClick(row, 0, 0);
		assertEquals("download_cmd_pause_download", shadowOf(app).peekNextStartedService().getAction());
		idle();
		assertEquals(drawableId("browser_download_start_xml"), drawable(child(row, "browser_downloadState")));
		pass.release();
		waitFor(() -> file.length() > HOLD);
		Thread.sleep(300);

		// The second tap sends the resume action, and two logged requests show that a new request
		// was made.
		list(screen).performItemClick(row, 0, 0);
		assertEquals("download_cmd_pause_resume_download", shadowOf(app).peekNextStartedService().getAction());
		idle();
		waitFor(() -> ranges.size() == 2);
		assertEquals(drawableId("browser_download_pause_xml"), drawable(child(row, "browser_downloadState")));

		// A long press only opens a dialog and starts no service; the cancel goes out when the
		// positive button is pressed.
		list(screen).getOnItemLongClickListener().onItemLongClick(list(screen), row, 0, 0);
		assertNull(shadowOf(app).peekNextStartedService());
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(); // the service cancels it
		assertFalse(file.exists());
		assertNull(dao.queryByUrl(url));
		assertEquals(0, list(screen).getCount());
	}

	/** A download that finishes while another row's cancel dialog is open leaves that row to the cancel. */
	@Test
	public void cancellingARowAfterAnotherFinishedRemovesTheCancelledRow() throws Exception {
		bind();
		String done = url("/range/done.bin?hold");
		dao.insert(item(url("/range/a.bin"), "a.bin"));
		dao.insert(item(url("/range/b.bin"), "b.bin"));
		dao.insert(item(done, "done.bin"));
		DownloadActivity screen = open(2); // done.bin, b.bin, a.bin
		DownloadServiceManager.sendCommand(done);
		waitFor(() -> file("done.bin").length() == HOLD);
		// Long-presses position 1, which is b.bin, while done.bin is still held. Releasing it lets
		// done.bin finish and leave this tab, which moves a.bin into position 1 before the dialog
		// is confirmed.
		list(screen).getOnItemLongClickListener().onItemLongClick(list(screen), list(screen).getChildAt(1), 1, 0);
		pass.release();
		waitFor(() -> list(screen).getCount() == 2);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// a.bin remains, so the dialog cancelled the b.bin row it was opened for, not whatever
		// moved into position 1.
		assertEquals(1, list(screen).getCount());
		assertEquals("a.bin", ((DownloadItem) list(screen).getItemAtPosition(0)).getTitle());
	}

	/** The list may offer a row the view of another: the row takes it, and its progress reaches the view it shows. */
	@Test
	public void aRowTakesTheRecycledViewTheListOffers() throws Exception {
		dao.insert(item(url("/range/a.bin"), "a.bin"));
		dao.insert(item(url("/range/b.bin"), "b.bin"));
		ListView list = list(open(2));
		CachedListAdapter<?> adapter = (CachedListAdapter<?>) list.getAdapter();
		View first = list.getChildAt(0), second = list.getChildAt(1);
		// Hands row 0 the view that is showing row 1, and the reverse. getView must return the
		// offered view, and each holder then points at the view its row now uses.
		assertSame(second, adapter.getView(0, second, list));
		assertSame(first, adapter.getView(1, first, list));
		assertSame(second, adapter.getHolder(0).view);
		assertSame(first, adapter.getHolder(1).view);
	}

	@Test
	public void aMissingFileEndsAsFailedAndStaysToRetry() throws Exception {
		bind();
		String url = url("/gone/lost.bin");
		dao.insert(item(url, "lost.bin"));
		DownloadActivity screen = open(2);
		DownloadServiceManager.sendCommand(url);
		// A 404 collapses to statuses [4, 6], and the row stays in the dao at 6 instead of being
		// deleted.
		waitFor(() -> statuses().equals(Arrays.asList(4, 6)));

		assertEquals(6, status(url));
		View row = list(screen).getChildAt(0);
		// With no size known, the row shows the unknown-size text and 0% with the start icon, and
		// no notification is posted.
		assertEquals("lost.bin\n未知大小\n0%\n", AppHost.texts(row));
		assertEquals(drawableId("browser_download_start_xml"), drawable(child(row, "browser_downloadState")));
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(0, shadowOf(manager).size());
		// The finished tab shows no rows, so the failed download is not listed there.
		screen.findViewById(screen.getResources().getIdentifier("browser_downloaded_btn", "id", app.getPackageName()))
				.performClick();
		assertEquals(0, list(screen).getCount());
	}

	@Test
	public void aLostSdCardShowsItsMessageAndEndsTheDownload() throws Exception {
		bind();
		// With external storage reported as removed, the task ends at [4, 6] with the sdcard
		// toast, and no request reaches the server.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		String url = url("/range/card.bin");
		start(url, "card.bin");
		waitFor(() -> statuses().equals(Arrays.asList(4, 6)));
		assertEquals(6, status(url));
		assertEquals(app.getString(app.getResources().getIdentifier("browser_sdcard_disabled_install", "string",
				app.getPackageName())), ShadowToast.getTextOfLatestToast());
		assertTrue(ranges.isEmpty());
	}

	@Test
	public void aFinishedBookIsNotSentToThePackageInstaller() throws Exception {
		String url = url("/range/xiaoshuo/7");
		// Cost 0 with no free pages, so the file is named from the cover, author and title with
		// .cfe.
		AppConfig.novelList.add(novel(url, 0, 0));
		DownloadProgress progress = new DownloadProgress(); // as the book store's callers keep it
		AppConfig.nameToDownloadMap.put(url, progress);
		bind();
		start(url, "书名");
		waitFor(() -> progress.getStatus() == 1); // set once the finished task has seen the installer
		assertEquals(DATA.length, file("cover7.jpg_作者_书名.cfe").length());
		// Unlike the .apk download, no activity is started for the finished book.
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	Novel novel(String url, float cost, double freePage) {
		Novel book = new Novel();
		book.setSrcUrl(url);
		book.setImgUrl("http://books.example:6060/img/cover7.jpg");
		book.setAuthor("作者");
		book.setName("书名");
		book.setCost(cost);
		book.setFreePage(freePage);
		return book;
	}

	/** A paid book with free pages is kept as .cod, any other book as .cfe. */
	@Test
	public void bookFilesAreNamedCodOnlyForPaidBooksWithFreePages() throws Exception {
		String preview = url("/range/xiaoshuo/8"), paid = url("/range/xiaoshuo/9");
		AppConfig.novelList.add(novel(preview, 2, 10));
		AppConfig.novelList.add(novel(paid, 2, 0));
		// run() executes on the test thread, so the file path is set when it returns.
		DownloadTask task = new DownloadTask(new URL(preview), app);
		task.run();
		// Cost 2 with 10 free pages gives .cod, while cost 2 with 0 free pages gives .cfe.
		assertEquals(file("cover7.jpg_作者_书名.cod").getPath(), task.getFilePath());
		task = new DownloadTask(new URL(paid), app);
		task.run();
		assertEquals(file("cover7.jpg_作者_书名.cfe").getPath(), task.getFilePath());
	}

	/**
	 * A partial file resumes from its last byte: a Range server sends the rest (206), a server
	 * without Range sends it all (200) and the task skips what it has.
	 */
	@Test
	public void aPartialFileResumesFromItsLastByteWithOrWithoutRangeSupport() throws Exception {
		for (String path : new String[] { "/range/part.bin", "/plain/part.bin" }) {
			// The same file serves both paths and is rewritten to 12345 bytes before each run.
			File part = file("part.bin");
			part.getParentFile().mkdirs();
			Files.write(part.toPath(), Arrays.copyOf(DATA, 12345));
			DownloadTask task = new DownloadTask(new URL(url(path)), app);
			task.run();
			// The request starts at byte 12344, one before the end of the part. /range/ then sends
			// 300000 - 12344 = 287656 bytes with 206, while /plain/ sends all 300000 with 200, and
			// the file must equal DATA either way.
			assertTrue(ranges.contains(path + " bytes=12344-"));
			assertArrayEquals(DATA, Files.readAllBytes(part.toPath()));
			assertEquals(1, task.getState());
			assertEquals(DATA.length, task.getContentSize());
		}
	}

	/** Error types: 404 is "not found" (2), another answer is 4, an unknown host 3; each leaves the task paused. */
	@Test
	public void failuresReportTheirKindAndLeaveTheTaskPaused() throws Exception {
		// /gone/ answers 404, /broken/ falls to the server's 500 branch, and the third URL is
		// expected to be reported as an unknown host.
		String[] urls = { url("/gone/a.bin"), url("/broken/b.bin"), "http://nowhere.example/c.bin" };
		int[] kinds = { 2, 4, 3 };
		for (int i = 0; i < urls.length; i++) {
			final List<Integer> reported = new ArrayList<Integer>();
			DownloadTask task = new DownloadTask(new URL(urls[i]), app);
			task.setListener(new DownloadCallback() {
				public void onDownloadError(int type) {
					reported.add(type);
				}

				public void onStateChanged(int status) {
					// States are stored negated so one list keeps errors and state changes in
					// order: [2, -6] means error type 2, then state 6.
					reported.add(-status);
				}
			});
			task.run();
			assertEquals(Arrays.asList(kinds[i], -6), reported);
			assertEquals(6, task.getState());
		}
	}
}
