/*
 * Drives the book store app under Robolectric, screen by screen, against BookServer and
 * AccountServer: each test launches the home screen, taps through to a job such as buying,
 * downloading, shelving, reading or searching, and checks what the screens, toasts, files and
 * DownloadDao show. The helpers carry the flow: click() follows a tap with a second of main-looper
 * time, started() builds the activity the app asked for last, and waitUntil() from the base class
 * waits for work done off the main thread. Tests share static app state such as AppConfig's lists,
 * UserSession and the clock, so the order of setup steps in each test matters.
 */
package com.lorvitec.Book2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import org.robolectric.util.ReflectionHelpers;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ImageView;
import com.lorvitec.Book2.activity.*;
import com.lorvitec.Book2.adapter.BookListAdapter;
import com.lorvitec.Book2.adapter.NovelListAdapter;
import com.lorvitec.Book2.adapter.RecommendAdapter;
import com.lorvitec.Book2.utils.Common;
import com.lorvitec.Book2.utils.StorageUtils;
import com.lorvitec.Book2.utils.image.ImageLoader;
import com.privaria.platform.domain.go.Novel;
import com.privaria.usertraffic.ui.LoginActivity;
import stubs.server.BookServer;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.SensorEventBuilder;
import android.app.Application;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvitec.Book2.b.DownloadDao;
import com.lorvitec.ScreenTestBase;
import com.lorvitec.download.DownloadItem;
import com.lorvitec.download.DownloadServiceManager;
import com.lorvitec.ui.activities.MainActivity;
import com.lorvitec.ui.view.PullDownListView;
import com.lorvitec.utils.AppConfig;
import com.privaria.usertraffic.app.UserSession;

import stubs.host.AppHost;
import stubs.server.AccountServer;
import stubs.server.Accounts;

/** The book store's jobs, each from where the app reaches it, against the book server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BookStoreJobsTest extends ScreenTestBase {
	/**
	 * The Robolectric application, whose shadow records the activities and services the app
	 * starts.
	 */
	private Application app;
	/**
	 * The home screen that AppHost.launch() opens before each test; most tests start their taps
	 * here.
	 */
	private MainActivity home;
	/**
	 * Static so the count survives JUnit's new instance per test; each launch moves the clock one
	 * hour further than the last.
	 */
	private static int launches;
	/** The screen started last. */
	private ActivityController<? extends Activity> screen;

	@Before
	public void launch() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// each test's clock starts anew, while ClickGuard keeps the time of the last test's tap
		ShadowSystemClock.advanceBy(Duration.ofHours(++launches));
		// Launching may itself start activities; clearing them makes started() and
		// getNextStartedActivity() see only what the test's own taps start.
		home = AppHost.launch();
		shadowOf(app).clearNextStartedActivities();
	}

	/** Books go to the device's /sdcard, in a folder of their own per run. */
	@After
	public void deleteBooks() throws IOException {
		AppHost.removeBooks();
	}

	/**
	 * Waits as waitUntil(condition) does, but a timeout's AssertionError is replaced by one whose
	 * message is dbg's text at that moment, such as the shelf's lines, so the failure shows what
	 * was there.
	 */
	static void waitUntil(BooleanSupplier condition, java.util.function.Supplier<String> dbg) throws InterruptedException {
		try { waitUntil(condition); } catch (AssertionError e) { throw new AssertionError(dbg.get()); }
	}

	/** The book's file in the shelf's cache, once it holds the whole of the book server's copy. */
	static File downloaded(String name) throws InterruptedException {
		// The cached file and the served .txt share the part of the name before the first dot: for
		// "b02.png_萧白_江湖一剑.cfe" the served file is catalogue/upload/b02.txt.
		File book = new File(AppConfig.novelCacheDir, name);
		File served = new File("stubs/server/catalogue/upload/" + name.substring(0, name.indexOf('.')) + ".txt");
		// A partly written file is shorter than the served one, so equal lengths mean the download
		// has finished.
		waitUntil(() -> book.length() == served.length());
		return book;
	}

	static String texts(Object screen) {
		// An activity's texts are read from its window's decor view; anything else must be a View,
		// or the cast fails.
		return AppHost.texts(screen instanceof Activity ? ((Activity) screen).getWindow().getDecorView() : (View) screen);
	}

	static void click(View view) throws InterruptedException {
		view.performClick();
		// A second of main-looper time lets posted work, such as a start of an activity or a
		// toast, run before the caller checks.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/** The screen the app started last, built as Android would. */
	@SuppressWarnings("unchecked")
	<T extends Activity> T started() throws Exception {
		// Takes the next started intent off the shadow's queue, so each call consumes one; the
		// intent must name an activity class, which setup() takes through create, start and resume
		// with that intent.
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertNotNull(intent);
		// The controller is kept in screen so a test can later pause, stop and destroy the screen.
		screen = Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup();
		return (T) screen.get();
	}

	/** Taps the row of an adapter view whose item shows the text. */
	static void tapRow(AdapterView<?> list, String text) throws InterruptedException {
		// Rows are bound afresh through getView with no convertView, so the check reads what the
		// adapter shows now; the first row whose text holds the string is clicked, so an empty
		// string picks row 0.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, (ViewGroup) list);
			if (AppHost.texts(row).contains(text)) {
				// The position is passed as both position and id.
				list.performItemClick(row, i, i);
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
				return;
			}
		}
		fail(text + " not in the list");
	}

	/** The row of a list that shows the text, as its adapter binds it now. */
	static View row(ListView list, String text) {
		// Binds fresh rows as tapRow does and skips a null row; the view returned is a new
		// binding, not necessarily a child of the list.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (row != null && AppHost.texts(row).contains(text)) {
				return row;
			}
		}
		throw new AssertionError(text + " not shown");
	}

	/** The shelf's books as "title|progress" lines. */
	static String shelf(GridView grid) {
		// Each line pairs the item map's ItemTitle with the trimmed text of its fresh row, e.g.
		// "春风十里|25%"; a grid with no adapter gives an empty string.
		StringBuilder out = new StringBuilder();
		for (int i = 0; grid.getAdapter() != null && i < grid.getAdapter().getCount(); i++) {
			out.append(((Map<?, ?>) grid.getAdapter().getItem(i)).get("ItemTitle")).append('|')
					.append(AppHost.texts(grid.getAdapter().getView(i, null, grid)).trim()).append('\n');
		}
		return out.toString();
	}

	BookDetailActivity detailFromHome(String name) throws Exception {
		tapRow(view(home, "gridView"), name);
		BookDetailActivity detail = started();
		// Waits until the latest dialog no longer shows, so the caller reads the detail after it
		// closes.
		waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
		return detail;
	}

	@Test
	public void buyingAPaidBookTakesYundouThenTheFullBookDownloads() throws Exception {
		// The account must exist on the account server and the session must name it, so the
		// exchange runs as reader6.
		Accounts.register("reader6", "secret");
		UserSession.saveSession("reader6", null);
		BookDetailActivity detail = detailFromHome("江湖一剑");
		TextView pay = view(detail, "bookbrowser_pay");
		View tryRead = view(detail, "bookbrowser_tryread");
		// The book's price shows as ￥2.0, and trying it stays off until it is bought.
		assertEquals("￥2.0", pay.getText().toString());
		assertFalse(tryRead.isEnabled());

		click(pay);
		Activity exchange = started();
		// With no yundou yet, the exchange answers with the message ResultCodes gives for 101, and
		// the detail keeps its price.
		click(view(exchange, "vee_exchange"));
		waitUntil(() -> "云豆余额不足，请先充值".equals(ShadowToast.getTextOfLatestToast()));
		// The extra second lets any detail update that follows the toast run before the price is
		// checked again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("￥2.0", pay.getText().toString());
		assertFalse(tryRead.isEnabled());

		// Crediting exactly the price lets the second exchange through; the pay button turns to 已购
		// and the try button to 下载.
		AccountServer.credit("reader6", 2);
		click(view(exchange, "vee_exchange"));
		waitUntil(() -> "已购".equals(pay.getText().toString()));
		assertEquals("下载", ((TextView) tryRead).getText().toString());
		// its row in the all-books list downloads it without a second exchange
		click(view(home, "btn_goAllBook"));
		BookRecommendedListLayout all = started();
		ListView list = view(all, "bookbrowser_recommendedlist_list");
		// The row's download button must fetch the book without starting another screen and with
		// the balance at 0, 2 − 2.
		click(row(list, "江湖一剑"), "browser_book_item_download_btn");
		downloaded("b02.png_萧白_江湖一剑.cfe");
		assertNull(shadowOf(app).getNextStartedActivity());
		assertEquals(0, Accounts.get("reader6").balance, 0);

		// A new detail screen still shows 已购, so the purchase doesn't live only in the first
		// screen's views.
		BookDetailActivity again = detailFromHome("江湖一剑");
		assertEquals("已购", ((TextView) view(again, "bookbrowser_pay")).getText().toString());
	}

	/** Drags a pull-to-refresh view by dy pixels and lets go. */
	static void pull(View view, float dy) throws InterruptedException {
		// Four events share the down time t, 10 ms apart: down at y, two moves of dy/2 each, and
		// an up at the last move's place, since min(i, 2) caps the offset at dy; e.g. dy 400 gives
		// y 60, 260, 460, 460. A downward pull starts near the top, at 60, an upward one at 400.
		long t = SystemClock.uptimeMillis();
		float y = dy > 0 ? 60 : 400;
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
		for (int i = 0; i < actions.length; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, actions[i], 50, y + Math.min(i, 2) * dy / 2, 0));
		}
		// 100 ms of looper time lets the release start the refresh.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	/** Scrolls a list to its end as a fling that stops there. */
	static void scrollToEnd(ListView list) {
		// getCount includes header and footer views, so this is the list's last row of any kind.
		scrollTo(list, list.getCount() - 1);
	}

	static void scrollTo(ListView list, int position) {
		// setSelection only records the position; the measure and layout at 480×800 place the rows
		// so the visible positions are real, and then the list, which must itself be an
		// OnScrollListener for the cast, is told of an idle state as at the end of a fling.
		list.setSelection(position);
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		((AbsListView.OnScrollListener) list).onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	@Test
	public void recommendTabOpensABookRefreshesAndOpensAllBooks() throws Exception {
		GridView grid = view(home, "gridView");
		// The home grid starts with nine recommended books.
		assertEquals(9, grid.getAdapter().getCount());
		tapRow(grid, "边城烽火");
		// The intent is read directly here rather than built, and the book travels in it as a
		// serializable Novel under "book".
		Intent detail = shadowOf(app).getNextStartedActivity();
		assertEquals(BookDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("边城烽火", ((Novel) detail.getSerializableExtra("book")).getName());

		// assertTrue makes the test fail if there was no cache to delete; seeing the file come
		// back after the pull proves the pull fetched and saved a new list.
		File cache = new File(home.getFilesDir(), "bookbrowser_strong_recommends");
		assertTrue(cache.delete());
		pull(view(home, "bookbrowser_recommend_layout"), 400);
		waitUntil(cache::exists);

		click(view(home, "btn_goAllBook"));
		BookRecommendedListLayout all = started();
		// On the all-books screen a pull replaces the list with its first page, 10 books, and
		// toasts 已更新.
		pull(view(all, "bookbrowser_recommendedlist_list"), 400);
		waitUntil(() -> "已更新".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(10, AppConfig.novelList.size());
	}

	/** Opens the category tab, waits for its counts, and opens 言情 (romance) with its books. */
	private CategoryBookListActivity openRomance() throws Exception {
		click(view(home, "bookbrowser_tab2"));
		GridView categories = view(home, "categorygridView");
		// The category grid shows each name with its count on the next line, so "言情\n(3)" appears
		// once the counts have loaded.
		waitUntil(() -> texts(categories).contains("言情\n(3)"));
		tapRow(categories, "言情");
		CategoryBookListActivity list = started();
		// The category's list counts as ready once its first book shows.
		waitUntil(() -> texts(list).contains("夏日海岸"));
		return list;
	}

	@Test
	public void categoryTabShowsCountsAndOpensACategory() throws Exception {
		CategoryBookListActivity list = openRomance();
		// The list's title is the category name, and with 夏日海岸 these two make the three books the
		// count showed.
		assertEquals("言情", ((TextView) view(list, "tv_title")).getText().toString());
		assertTrue(texts(list), texts(list).contains("春风十里") && texts(list).contains("等你到黄昏"));
	}

	@Test
	public void aShakeLoadsANewListAndCachesIt() throws Exception {
		// Robolectric's sensor manager holds no accelerometer until one is added, which must
		// happen before the shake tab opens.
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accelerometer);
		click(view(home, "bookbrowser_tab3"));
		File cache = new File(home.getFilesDir(), "bookbrowser_shake.json");
		// A reading of gravity alone, 9.8 on z, is no shake: no list loads and no cache file
		// appears.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { 0, 0, 9.8f }).build());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertFalse(cache.exists());
		// a shake that brings no books leaves the next shake free to load
		String type = Common.appName;
		// For one shake Common.appName is 散文, a type with no books, and it is restored right after
		// so later steps see the real value.
		Common.appName = "散文";
		// 18 on x is taken as a shake, yet one that brings no books writes no cache.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { 18, 0, 9.8f }).build());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Common.appName = type;
		assertFalse(cache.exists());
		Thread.sleep(800); // the view takes a shake 700 ms after the last, by the clock

		// This shake loads six books, toasts 已更新 and writes bookbrowser_shake.json, which parses
		// back to the same six.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { 18, 0, 9.8f }).build());
		waitUntil(() -> "已更新".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(cache.exists());
		assertEquals(6, StorageUtils.parseNovels(StorageUtils.readFile(home, "bookbrowser_shake.json")).size());
		// a book whose text holds a quote, a backslash or a line break is cached so that it reads back
		View shake = view(home, "bookbrowser_shakelist_list");
		// The shake list's id sits inside the ShakeView, so the walk goes up through the parents
		// until it reaches it.
		while (!(shake instanceof ShakeView)) {
			shake = (View) shake.getParent();
		}
		Novel novel = AppConfig.novelListCopy.get(0);
		// Read back, the description loses its line break but keeps the quotes and the backslash,
		// so the expected text differs from the set one only at the \n.
		novel.setDescription("信上只写着\"C:\\旧居\"，\n再无别话。");
		assertEquals("信上只写着\"C:\\旧居\"，再无别话。",
				StorageUtils.parseNovels(((ShakeView) shake).toJson(Arrays.asList(novel))).get(0).getDescription());
	}

	@Test
	public void searchOpensTheResultsForTheText() throws Exception {
		View page = view(home, "bookbrowser_recommend_layout");
		TextView box = view(page, "browser_UrlText");
		// A query of one space starts no screen.
		box.setText(" ");
		click(view(page, "search_icon"));
		assertNull(shadowOf(app).getNextStartedActivity());

		// A query of 剑 lists the books whose names hold it and leaves out 雪夜刀客.
		box.setText("剑");
		click(view(page, "search_icon"));
		BookSearchListActivity results = started();
		waitUntil(() -> texts(results).contains("江湖一剑"));
		assertTrue(texts(results).contains("青山剑谱"));
		assertFalse(texts(results).contains("雪夜刀客"));
	}

	@Test
	public void detailShowsTheBookAndCollectsItAfterLogin() throws Exception {
		BookDetailActivity detail = detailFromHome("雪夜刀客");
		String shown = texts(detail);
		// Each piece must appear somewhere in the screen's text; on failure the message is the
		// whole text.
		for (String text : new String[] { "雪夜刀客", "作者：林远", "大小：0.6K", "上传日期：2013年03月", "大雪封山的夜里", "收藏" }) {
			assertTrue(shown, shown.contains(text));
		}
		// Only a bitmap of the served cover's size counts, so a placeholder doesn't pass.
		waitUntil(() -> showsCover(view(detail, "bookbrowser_img"), "b01"));
		click(view(detail, "bookbrowser_share"));
		// Sharing starts a chooser whose EXTRA_INTENT carries the title as subject and the book's
		// text URL as body.
		Intent share = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("雪夜刀客", share.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("http://books.example:6060/xiaoshuo5/upload/b01.txt", share.getStringExtra(Intent.EXTRA_TEXT));
		// With no session, collecting starts LoginActivity instead.
		click(view(detail, "bookbrowser_btn_collect"));
		assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		// Once reader5 is registered, holds a session and has bought b01 on the server, the same
		// button collects the book and changes to 已收藏.
		Accounts.register("reader5", "secret");
		UserSession.saveSession("reader5", null);
		BookServer.purchase("reader5", "/upload/b01.png");
		click(view(detail, "bookbrowser_btn_collect"));
		waitUntil(() -> "已收藏".equals(((TextView) view(detail, "bookbrowser_btn_collect")).getText().toString()));
		// A new detail screen shows both 已收藏 and 已购, so neither lives only in the first screen's
		// views.
		BookDetailActivity again = detailFromHome("雪夜刀客");
		assertEquals("已收藏", ((TextView) view(again, "bookbrowser_btn_collect")).getText().toString());
		assertEquals("已购", ((TextView) view(again, "bookbrowser_pay")).getText().toString());
	}

	@Test
	public void aFreeBookFromAListRowDownloadsOntoTheShelf() throws Exception {
		click(view(home, "btn_goAllBook"));
		BookRecommendedListLayout all = started();
		ListView list = view(all, "bookbrowser_recommendedlist_list");
		// The row's button downloads 长安旧事 as b10.png_王简_长安旧事.cfe, and the row then reads 已添加到书架.
		click(row(list, "长安旧事"), "browser_book_item_download_btn");
		downloaded("b10.png_王简_长安旧事.cfe");
		waitUntil(() -> texts(row(list, "长安旧事")).contains("已添加到书架"));
		// the book folder that the first run made takes no other app's writes
		assertFalse(Files.getPosixFilePermissions(Paths.get(AppConfig.novelCacheDir)).contains(PosixFilePermission.OTHERS_WRITE));

		// From the list, the shelf must show the book as downloaded; on timeout the message is the
		// shelf's lines.
		click(view(all, "iv_bookshelves"));
		BookListLayout shelf = started();
		GridView grid = view(shelf, "bookbrowser_GridView");
		waitUntil(() -> shelf(grid).contains("长安旧事|已下载"), () -> shelf(grid));
	}

	@Test
	public void shelfHasTheBuiltInBooksReadsAndDeletesThem() throws Exception {
		// a book still downloading: a tap pauses it
		DownloadItem loading = new DownloadItem();
		// A download row for b04 with status 3, 100 of 400 bytes, and a 100-byte file in the cache
		// make the shelf show 春风十里 at 25%, 100 / 400.
		loading.setUrl("http://books.example:6060/xiaoshuo5/upload/b04.txt");
		loading.setStatus(3);
		loading.setSize(400);
		loading.setDownloadedSize(100);
		DownloadDao.getInstance(home).insert(loading);
		Files.write(Paths.get(AppConfig.novelCacheDir, "b04.png_苏晴_春风十里.cfe"), new byte[100]);
		click(view(home, "iv_bookshelves"));
		BookListLayout shelf = started();
		GridView grid = view(shelf, "bookbrowser_GridView");
		// The first two shelf books are the names in the bookbrowser_bookname array, both
		// downloaded, and the partial download comes third.
		String[] names = shelf.getResources().getStringArray(shelf.getResources().getIdentifier("bookbrowser_bookname", "array", shelf.getPackageName()));
		waitUntil(() -> shelf(grid).equals(names[0] + "|已下载\n" + names[1] + "|已下载\n春风十里|25%\n"), () -> shelf(grid));
		// Services started so far are drained so the next one read is the one the tap sends.
		while (shadowOf(app).getNextStartedService() != null) {
		}
		// Tapping the 25% book, position 2, sends the download service a pause command.
		grid.performItemClick(grid.getAdapter().getView(2, null, grid), 2, 2);
		assertEquals("download_cmd_pause_download", shadowOf(app).getNextStartedService().getAction());
		// The clock moves a second before the next tap, as launch() moves it between tests for
		// ClickGuard's record of the last tap.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
		// An empty text matches the first row, a downloaded book, which opens Read with the book's
		// file path in the "aaa" extra.
		tapRow(grid, "");
		Intent read = shadowOf(app).getNextStartedActivity();
		assertEquals(Read.class.getName(), read.getComponent().getClassName());
		assertTrue(new File(read.getStringExtra("aaa")).length() > 0);

		// A long press on the first book and the dialog's positive button delete it: the shelf
		// keeps the other two, and the file Read was given is gone.
		View first = grid.getAdapter().getView(0, null, grid);
		grid.getOnItemLongClickListener().onItemLongClick(grid, first, 0, 0);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(names[1] + "|已下载\n春风十里|25%\n", shelf(grid));
		assertFalse(new File(read.getStringExtra("aaa")).exists());
	}

	@Test
	public void collectedAndBoughtBooksListFromTheUserCentre() throws Exception {
		// reader10 gets 1.5 yundou and buys 等你到黄昏, leaving 0, which the balance check below relies
		// on.
		Accounts.register("reader10", "secret");
		UserSession.saveSession("reader10", null);
		AccountServer.credit("reader10", 1.5);
		BookDetailActivity detail = detailFromHome("等你到黄昏");
		click(view(detail, "bookbrowser_pay"));
		click(view(started(), "vee_exchange"));
		waitUntil(() -> "已购".equals(((TextView) view(detail, "bookbrowser_pay")).getText().toString()));
		// b07 is collected through the user service directly, without a screen.
		Common.getUserService().addCollection("reader10", "/upload/b07.png");
		click(view(home, "iv_usercenter"));
		BookUserLayout user = started();
		click(view(user, "bookbrowser_user_bought"));
		Activity bought = started();
		waitUntil(() -> texts(bought).contains("等你到黄昏"));
		// its row button adds the bought book to the shelf without a second exchange
		ListView boughtList = view(bought, "bookbrowser_recommendedlist_listview");
		click(row(boughtList, "等你到黄昏"), "browser_book_item_download_btn");
		assertNull(shadowOf(app).getNextStartedActivity());
		assertEquals(0, Accounts.get("reader10").balance, 0);
		DownloadDao downloads = DownloadDao.getInstance(bought);
		// queryByUrl must find the download under this exact URL.
		String url = "http://library.example:6060/xiaoshuo5/upload/b05.txt";
		assertNotNull(downloads.queryByUrl(url));
		downloaded("b05.png_苏晴_等你到黄昏.cfe");
		// Status 1 marks a finished download, as in the trial test.
		waitUntil(() -> downloads.queryByUrl(url).getStatus() == 1);
		// The collected list shows 星际邮差 and not the bought book, so the two lists are kept apart.
		click(view(user, "bookbrowser_user_collect"));
		Activity collected = started();
		waitUntil(() -> texts(collected).contains("星际邮差"));
		assertFalse(texts(collected).contains("等你到黄昏"));
	}

	@Test
	public void updateCheckFromTheMenu() throws Exception {
		View settings = view(home, "browser_SettingBtn");
		// A touch down on the settings button opens the popup menu, whose content view holds the
		// update item.
		settings.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		View update = view(shadowOf(app).getLatestPopupWindow().getContentView(), "browser_menu_update");
		click(update);
		// At the installed version code the check answers that the app is up to date.
		waitUntil(() -> "已经是最新版本".equals(ShadowToast.getTextOfLatestToast()));

		// Setting the installed version code to 0 makes the check offer a newer version.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 0;
		settings.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		click(update);
		// the progress dialog "正在检测新版本" shows first; the answer comes in the dialog after it
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		// The message is read from the latest alert that is not the progress dialog.
		assertEquals("有新的版本可以下载，是否下载？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	/** Whether the image shows a cover as the server serves it (60×80, the placeholders are 48×48). */
	static boolean showsCover(ImageView image, String book) {
		// The served PNG is decoded from the repository's catalogue; only a BitmapDrawable of the
		// same width and height counts.
		Bitmap served = BitmapFactory.decodeFile("stubs/server/catalogue/upload/" + book + ".png");
		Drawable shown = image.getDrawable();
		return shown instanceof BitmapDrawable && ((BitmapDrawable) shown).getBitmap().getWidth() == served.getWidth()
				&& ((BitmapDrawable) shown).getBitmap().getHeight() == served.getHeight();
	}

	/** Empties the covers' disk cache. */
	static void forgetCovers() {
		// The folder is made first, since listFiles returns null for a folder that doesn't exist.
		new File(ImageLoader.imageCacheDir).mkdirs();
		for (File cover : new File(ImageLoader.imageCacheDir).listFiles()) {
			cover.delete();
		}
	}

	/** Whether each row of the list on screen shows the cover that the list's loader holds for the row's book (the URL its cover is tagged with). */
	static boolean showTheirCovers(ListView list, ImageLoader loader) {
		// Each child row's cover must be set and be the very drawable the loader returns for its
		// tag URL, compared by identity, so a recycled row still showing another book's cover
		// fails; a child without that image view is skipped.
		for (int i = 0; i < list.getChildCount(); i++) {
			ImageView cover = view(list.getChildAt(i), "bookbrowser_recommendedlist_item_img");
			// The callback does nothing, so only the call's return value is compared.
			if (cover != null && (cover.getDrawable() == null
					|| cover.getDrawable() != loader.loadImage(cover, (String) cover.getTag(), (view, drawable, url) -> {}))) {
				return false;
			}
		}
		return true;
	}

	@Test
	public void coversLoadFromTheServerIntoTheGridAndTheLists() throws Exception {
		// The grid's first child shows b12's cover once it loads.
		GridView grid = view(home, "gridView");
		waitUntil(() -> showsCover(grid.getChildAt(0).findViewById(home.getResources().getIdentifier("book_img", "id",
				home.getPackageName())), "b12"));
		ReflectionHelpers.setStaticField(NovelListAdapter.class, "sImageLoader", null); // the lists' loader starts anew
		// With the disk cache emptied, the list's covers must come from the server.
		forgetCovers();
		click(view(home, "btn_goAllBook"));
		BookRecommendedListLayout all = started();
		ListView list = view(all, "bookbrowser_recommendedlist_list");
		waitUntil(() -> showsCover(row(list, "运河人家").findViewById(all.getResources().getIdentifier(
				"bookbrowser_recommendedlist_item_img", "id", all.getPackageName())), "b11"));
		// the rows on screen show their covers as they load
		waitUntil(() -> showTheirCovers(list, NovelListAdapter.getImageLoader()));
		Accounts.register("reader11", "secret");
		UserSession.saveSession("reader11", null);
		// reader11 buys and collects all twelve books, b01 to b12, so each user list has more rows
		// than fit at once and can be scrolled.
		for (int i = 1; i <= 12; i++) {
			BookServer.purchase("reader11", String.format("/upload/b%02d.png", i));
			Common.getUserService().addCollection("reader11", String.format("/upload/b%02d.png", i));
		}
		click(view(home, "iv_usercenter"));
		BookUserLayout user = started();
		// in the bought and the collected lists, so do the rows that a scroll brings in while their covers load
		for (Class<?> adapter : new Class<?>[] { BookListAdapter.class, RecommendAdapter.class }) {
			// For each list, once the first screen of rows shows its covers, the disk cache is
			// emptied and setSelection jumps to the first row not yet shown, so the new rows must
			// load their covers afresh.
			click(view(user, adapter == BookListAdapter.class ? "bookbrowser_user_bought" : "bookbrowser_user_collect"));
			ListView rows = view(started(), "bookbrowser_recommendedlist_listview");
			// Each adapter class has its own static getImageLoader, called by reflection.
			ImageLoader loader = ReflectionHelpers.callStaticMethod(adapter, "getImageLoader");
			waitUntil(() -> rows.getChildCount() > 1 && showTheirCovers(rows, loader));
			forgetCovers();
			int page = rows.getChildCount();
			rows.setSelection(page);
			waitUntil(() -> rows.getFirstVisiblePosition() == page && showTheirCovers(rows, loader));
		}
	}
	@Test
	public void readerPagesAndJumpsToABookmark() throws Exception {
		click(view(home, "iv_bookshelves"));
		BookListLayout shelf = started();
		GridView grid = view(shelf, "bookbrowser_GridView");
		// The first shelf book opens in Read.
		waitUntil(() -> shelf(grid).length() > 0);
		tapRow(grid, "");
		Read read = started();
		TextView page = view(read, "bookbrowser_read_text");
		waitUntil(() -> page.getText().length() > 0);
		String first = page.getText().toString();
		// a page holds the lines that fit the view
		int fit = (page.getHeight() - page.getCompoundPaddingTop() - page.getCompoundPaddingBottom()) / page.getLineHeight();
		assertTrue(page.getLineCount() + " lines, " + fit + " fit", page.getLineCount() >= fit && page.getLineCount() <= fit + 1);
		// Next shows a new page, a bookmark is added on it, and Prev returns exactly to the first
		// page.
		click(view(read, "bookbrowser_read_next"));
		String second = page.getText().toString();
		assertNotEquals(first, second);
		click(view(read, "bookbrowser_read_addmark"));
		click(view(read, "bookbrowser_read_prev"));
		assertEquals(first, page.getText().toString());
		// The marks dialog lists the bookmark; tapping its row with 删除 takes the reader back to
		// the marked second page.
		click(view(read, "bookbrowser_read_marks"));
		ListView marks = view(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "bookbrowser_markid");
		tapRow(marks, "删除");
		assertEquals(second, page.getText().toString());

	}

	@Test
	public void aTrialBookStopsWhereReadLimiterSaysAndIsRememberedForTheRecommendTab() throws Exception {
		BookDetailActivity detail = detailFromHome("边城烽火");
		TextView tryRead = view(detail, "bookbrowser_tryread");
		// Try-read downloads the trial as b12.png_赵峰_边城烽火.cod, and the button returns to 免费试读.
		click(tryRead);
		File book = downloaded("b12.png_赵峰_边城烽火.cod");
		waitUntil(() -> "免费试读".equals(tryRead.getText().toString()));
		// the service tells the screen before it marks the download done in DownloadDao, which read() asks
		String url = ((Novel) detail.getIntent().getSerializableExtra("book")).getSrcUrl();
		waitUntil(() -> DownloadDao.getInstance(detail).findByUrl(url).getStatus() == 1);
		click(tryRead);
		Read read = started();
		TextView page = view(read, "bookbrowser_read_text");
		waitUntil(() -> page.getText().length() > 0);
		// Ten pages on, the reader toasts that the trial is over, and the page shown must end no
		// further than 30% of the file's text, (int) (0.3 × length).
		String text = new String(Files.readAllBytes(book.toPath()), "UTF-8");
		for (int i = 0; i < 10; i++) {
			click(view(read, "bookbrowser_read_next"));
		}
		assertEquals("试读已结束，购买后可继续阅读", ShadowToast.getTextOfLatestToast());
		assertTrue(text.indexOf(page.getText().toString()) + page.getText().length() <= (int) (0.3 * text.length()));

		// With Read closed and home resumed by reflection, the recent-read button opens the same
		// file.
		screen.pause().stop().destroy();
		ReflectionHelpers.callInstanceMethod(home, "onResume"); // back on the home page
		click(view(home, "iv_recentread"));
		assertEquals(book, new File(shadowOf(app).getNextStartedActivity().getStringExtra("aaa")));
	}
	@Test
	public void downloadedBooksAreNamedCodForAPaidBookWithFreePagesElseCfe() throws Exception {
		click(view(home, "btn_goAllBook"));
		started();
		// Three downloads sent at once must each appear under its name: b06 ends in .cod, b05 and
		// b01 in .cfe.
		String[][] books = { { "b05", "苏晴_等你到黄昏.cfe" }, { "b06", "许安_夏日海岸.cod" }, { "b01", "林远_雪夜刀客.cfe" } };
		for (String[] book : books) {
			DownloadServiceManager.sendCommand("http://books.example:6060/xiaoshuo5/upload/" + book[0] + ".txt");
		}
		for (String[] book : books) {
			waitUntil(() -> new File(AppConfig.novelCacheDir, book[0] + ".png_" + book[1]).length() > 0);
		}
	}

	@Test
	public void theAllBooksListReplacesItsFirstPageAndStopsAfterTheLast() throws Exception {
		click(view(home, "btn_goAllBook"));
		BookRecommendedListLayout all = started();
		ListView list = view(all, "bookbrowser_recommendedlist_list");
		// Scrolling to the end adds a short second page of 2 to the first 10, giving 12; a pull
		// from the top replaces them with a new first page of 10.
		scrollToEnd(list);
		waitUntil(() -> AppConfig.novelList.size() == 12);
		scrollTo(list, 0);
		pull(list, 400);
		waitUntil(() -> AppConfig.novelList.size() == 10);
		scrollToEnd(list);
		waitUntil(() -> AppConfig.novelList.size() == 12);
		ShadowToast.reset();
		// After the short page comes again, a further scroll must ask for nothing, so no toast
		// shows.
		scrollToEnd(list); // a short page was the last
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertNull(ShadowToast.getLatestToast());
		// The adapter's count includes header views, so they are taken off before comparing with
		// 12.
		assertEquals(12, list.getAdapter().getCount() - list.getHeaderViewsCount());
	}

	/** A fling that ends with the list's last row in view, as the list reports it to its scroll listener. */
	static void fling(ListView list) {
		// Reports FLING and then IDLE to the list's scroll listener through
		// reportScrollStateChange, called by reflection, without moving the list.
		for (int state : new int[] { AbsListView.OnScrollListener.SCROLL_STATE_FLING, AbsListView.OnScrollListener.SCROLL_STATE_IDLE }) {
			ReflectionHelpers.callInstanceMethod(AbsListView.class, list, "reportScrollStateChange", ReflectionHelpers.ClassParameter.from(int.class, state));
		}
	}

	/** Waits, without running the main looper, until the background part of the screens' tasks started so far has ended. */
	static void backgroundDone() throws InterruptedException {
		// AsyncTask.SERIAL_EXECUTOR runs its tasks one at a time in order, so this latch task
		// counts down only after the background parts queued before it end; 30 seconds is the cap.
		CountDownLatch done = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		assertTrue(done.await(30, TimeUnit.SECONDS));
	}

	@Test
	public void aCategoryListAsksForNoMoreAfterAShortPage() throws Exception {
		// The romance list holds three books, a short page, so a fling to its end must fetch
		// nothing and show no toast.
		CategoryBookListActivity list = openRomance();
		ShadowToast.reset();
		fling(view(list, "bookbrowser_recommendedlist_listview"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertNull(ShadowToast.getLatestToast());
	}

	@Test
	public void userCentreListsAskForNoMoreAfterAShortPageAndTakeARefreshOnTheMainThread() throws Exception {
		// reader28 starts with one bought and one collected book, one row in each list.
		Accounts.register("reader28", "secret");
		UserSession.saveSession("reader28", null);
		BookServer.purchase("reader28", "/upload/b05.png");
		Common.getUserService().addCollection("reader28", "/upload/b07.png");
		click(view(home, "iv_usercenter"));
		BookUserLayout user = started();
		String[][] lists = { { "bookbrowser_user_bought", "等你到黄昏", "雪夜刀客" }, { "bookbrowser_user_collect", "星际邮差", "长安旧事" } };
		for (String[] each : lists) {
			click(view(user, each[0]));
			Activity screen = started();
			waitUntil(() -> texts(screen).contains(each[1]));
			ListView rows = view(screen, "bookbrowser_recommendedlist_listview");
			ShadowToast.reset();
			fling(rows);
			// Waiting for the background work before the looper turn makes sure any fetch the
			// fling started has ended, so a toast it posted would be seen.
			backgroundDone();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			assertNull(ShadowToast.getLatestToast());

			// a second book comes in and a refresh shows it
			if (each == lists[0]) {
				BookServer.purchase("reader28", "/upload/b01.png");
			} else {
				Common.getUserService().addCollection("reader28", "/upload/b10.png");
			}
			// as the list's pull-down does on release, with no turn of the main looper before the check
			((PullDownListView.OnRefreshListener) screen).onRefresh();
			// The refresh's background part has ended here, but the looper has not turned.
			backgroundDone();
			// the refreshed rows wait for the main thread, where the list is told of them
			assertEquals(rows.getCount(), rows.getAdapter().getCount());
			// Turning the looper then brings the new book into view.
			waitUntil(() -> texts(screen).contains(each[2]));
		}
	}

	@Test
	public void theAllBooksListTellsOfAFailedPageAndAsksForItAgain() throws Exception {
		click(view(home, "btn_goAllBook"));
		BookRecommendedListLayout all = started();
		ListView list = view(all, "bookbrowser_recommendedlist_list");
		// With the server stopped, the next page fails with the network toast; finally restarts it
		// so later tests run against a live server even if the check fails.
		BookServer.stop();
		try {
			scrollToEnd(list);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			assertEquals("网络无法连接,请检查网络设置", ShadowToast.getTextOfLatestToast());
		} finally {
			BookServer.start();
		}
		// The same scroll then asks for the failed page again and reaches 12.
		scrollToEnd(list);
		waitUntil(() -> AppConfig.novelList.size() == 12);
	}

	@Test
	public void aLongPressOnAShelfBookAsksToDeleteItAndOpensNothing() throws Exception {
		click(view(home, "iv_bookshelves"));
		BookListLayout shelf = started();
		GridView grid = view(shelf, "bookbrowser_GridView");
		waitUntil(() -> grid.getChildCount() > 0);
		shadowOf(app).clearNextStartedActivities();
		View first = grid.getChildAt(0);
		// The down lands at the centre of the first cell; two seconds of looper time held down is
		// long enough to count as a long press and opens the delete dialog.
		float x = first.getLeft() + first.getWidth() / 2f, y = first.getTop() + first.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// The up after the long press must not count as a tap, so no screen starts.
		grid.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertNull(shadowOf(app).getNextStartedActivity());
	}
}
