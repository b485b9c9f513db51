package stubs.host;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.stream.Stream;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorvitec.download.DownloadService;
import com.lorvitec.ui.activities.MainActivity;
import com.lorvitec.utils.AppConfig;

import stubs.server.AccountServer;
import stubs.server.BookServer;
import stubs.server.UserCenterServer;

/**
 * The app's host here, in place of an Android device: starts the stand-in servers, plays the
 * device's part (device(): the SD card, DownloadService), builds MainActivity under Robolectric as
 * Android would, runs its main looper until the book store home page has loaded its books from the
 * book server stand-in, then prints the texts on screen and writes a PNG of the window for each
 * home tab (target/start/). Run by the README's start command; the tests start the app through it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {

	public static void startServers() throws IOException {
		BookServer.start();
		AccountServer.start();
		UserCenterServer.start();
	}

	private static Application deviceApp;
	private static ServiceController<DownloadService> downloads;
	private static boolean downloadsCreated;
	private static int startId;

	/**
	 * The device's part, once for each app (each test has its own): the external storage is
	 * mounted, as on a phone, so the app's /sdcard paths are used; a bind to DownloadService
	 * connects to the real service, which is created when the app first starts it and gets each
	 * started intent while the main looper runs (idleUntil). The last app's books go.
	 */
	public static void device() throws IOException {
		Application app = RuntimeEnvironment.getApplication();
		if (app == deviceApp) {
			return;
		}
		if (deviceApp != null) {
			removeBooks();
		}
		deviceApp = app;
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		downloads = Robolectric.buildService(DownloadService.class);
		downloadsCreated = false;
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownloadService.class),
				downloads.get().onBind(null));
	}

	/** Removes the app's book folder (one for each install, under /sdcard on the machine). */
	public static void removeBooks() throws IOException {
		if (AppConfig.novelCacheDir != null && new File(AppConfig.novelCacheDir).exists()) {
			try (Stream<Path> files = Files.walk(Paths.get(AppConfig.novelCacheDir))) {
				files.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
			}
		}
	}

	/** Hands each intent the app started DownloadService with on to the service, as Android does. */
	private static void startServices() {
		if (deviceApp != RuntimeEnvironment.getApplication()) {
			return;
		}
		for (Intent intent; (intent = shadowOf(deviceApp).getNextStartedService()) != null;) {
			if (!downloadsCreated) {
				downloads.create();
				downloadsCreated = true;
			}
			downloads.withIntent(intent).startCommand(0, ++startId);
		}
	}

	/** Runs the main looper, and the services the app starts, until the condition holds or the time is up. */
	public static boolean idleUntil(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			startServices();
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			Thread.sleep(50);
		}
	}

	/** Starts MainActivity and waits until the home page has fetched its recommended books. */
	public static MainActivity launch() throws Exception {
		device();
		startServers();
		final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		idleUntil(() -> new File(activity.getFilesDir(), "bookbrowser_strong_recommends").exists(), 20000);
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/** The texts of the visible TextViews under a view, one per line. */
	public static String texts(View view) {
		StringBuilder out = new StringBuilder();
		collect(view, out);
		return out.toString();
	}

	private static void collect(View view, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), out);
			}
		}
	}

	/** Draws the activity's window into a PNG file. */
	public static void snapshot(Activity activity, File png) throws IOException {
		View root = activity.getWindow().getDecorView();
		int width = 480, height = 800;
		root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, width, height);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		png.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	private static void show(Activity activity, String name) throws IOException {
		File png = new File("target/start/" + name + ".png");
		snapshot(activity, png);
		System.out.println("=== " + name + " (" + png.getPath() + ")");
		System.out.println(texts(activity.getWindow().getDecorView()));
	}

	@Test
	public void start() throws Exception {
		MainActivity activity = launch();
		show(activity, "home");
		String[] tabs = { "category", "shake", "more" };
		for (int i = 0; i < tabs.length; i++) {
			View tab = activity.findViewById(activity.getResources().getIdentifier("bookbrowser_tab" + (i + 2), "id",
					activity.getPackageName()));
			tab.performClick();
			idleUntil(() -> false, 3000);
			show(activity, tabs[i]);
		}
		Intent next = shadowOf(activity).getNextStartedActivity();
		if (next != null) {
			System.out.println("=== started over the home page: " + next.getComponent().getClassName());
		}
	}

	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(AppHost.class);
		for (Failure failure : result.getFailures()) {
			System.out.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}
}
