package com.lorvitec.Book2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.stream.Stream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvitec.Book2.activity.BookDetailActivity;
import com.lorvitec.download.DownloadService;
import com.lorvitec.ui.activities.MainActivity;
import com.lorvitec.utils.AppConfig;
import com.privaria.usertraffic.app.UserSession;

import stubs.host.AppHost;
import stubs.server.AccountServer;
import stubs.server.Accounts;

/** The book store's jobs, each from where the app reaches it, against the book server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BookStoreJobsTest {
	private Application app;
	private MainActivity home;

	@Before
	public void launch() throws Exception {
		app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		DownloadService downloads = Robolectric.buildService(DownloadService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownloadService.class),
				downloads.onBind(null));
		home = AppHost.launch();
		shadowOf(app).clearNextStartedActivities();
	}

	/** Books go to the device's /sdcard, in a folder of their own per run. */
	@After
	public void deleteBooks() throws IOException {
		if (new File(AppConfig.novelCacheDir).exists()) {
			try (Stream<Path> files = Files.walk(Paths.get(AppConfig.novelCacheDir))) {
				files.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
			}
		}
	}

	static void waitUntil(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		assertTrue(condition.getAsBoolean());
	}

	static <T extends View> T view(Object screen, String id) {
		View root = screen instanceof Activity ? ((Activity) screen).getWindow().getDecorView() : (View) screen;
		return root.findViewById(root.getResources().getIdentifier(id, "id", root.getContext().getPackageName()));
	}

	static String texts(Object screen) {
		return AppHost.texts(screen instanceof Activity ? ((Activity) screen).getWindow().getDecorView() : (View) screen);
	}

	static void click(View view) throws InterruptedException {
		view.performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/** The screen the app started last, built as Android would. */
	@SuppressWarnings("unchecked")
	<T extends Activity> T started() throws Exception {
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertNotNull(intent);
		return (T) Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent)
				.setup().get();
	}

	/** Taps the row of an adapter view whose item shows the text. */
	static void tapRow(AdapterView<?> list, String text) throws InterruptedException {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, (ViewGroup) list);
			if (AppHost.texts(row).contains(text)) {
				list.performItemClick(row, i, i);
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
				return;
			}
		}
		fail(text + " not in the list");
	}

	/** The row of a list that shows the text, as the list lays it out. */
	static View row(ListView list, String text) {
		for (int i = 0; i < list.getChildCount(); i++) {
			if (AppHost.texts(list.getChildAt(i)).contains(text)) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError(text + " not shown");
	}

	BookDetailActivity detailFromHome(String name) throws Exception {
		tapRow(view(home, "gridView"), name);
		BookDetailActivity detail = started();
		waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
		return detail;
	}

	@Test
	public void buyingAPaidBookTakesYundouThenTheFullBookDownloads() throws Exception {
		Accounts.register("reader6", "secret");
		UserSession.saveSession("reader6", null);
		BookDetailActivity detail = detailFromHome("江湖一剑");
		TextView pay = view(detail, "bookbrowser_pay");
		View tryRead = view(detail, "bookbrowser_tryread");
		assertEquals("￥2.0", pay.getText().toString());
		assertFalse(tryRead.isEnabled());

		click(pay);
		Activity exchange = started();
		click(view(exchange, "vee_exchange"));
		waitUntil(() -> "云豆余额不足，请先充值".equals(ShadowToast.getTextOfLatestToast()));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("￥2.0", pay.getText().toString());
		assertFalse(tryRead.isEnabled());

		AccountServer.credit("reader6", 2);
		click(view(exchange, "vee_exchange"));
		waitUntil(() -> "已购".equals(pay.getText().toString()));
		assertEquals("下载", ((TextView) tryRead).getText().toString());
		click(tryRead);
		File book = new File(AppConfig.novelCacheDir, "b02.png_萧白_江湖一剑.cfe");
		waitUntil(() -> book.length() == new File("stubs/server/catalogue/upload/b02.txt").length());

		BookDetailActivity again = detailFromHome("江湖一剑");
		assertEquals("已购", ((TextView) view(again, "bookbrowser_pay")).getText().toString());
	}
}
