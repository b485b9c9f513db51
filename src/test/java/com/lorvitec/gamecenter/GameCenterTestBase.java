package com.lorvitec.gamecenter;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.lorvitec.ui.activities.MainActivity;

import stubs.host.AppHost;
import stubs.server.Accounts;

/** Launches the app with its stand-in servers; opens the user centre from the home page; finds views by name. */
@RunWith(RobolectricTestRunner.class)
public abstract class GameCenterTestBase {
	protected Application app;
	protected MainActivity main;
	protected SharedPreferences prefs;

	@Before
	public void launchApp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		main = AppHost.launch();
		Accounts.clear();
		prefs = app.getSharedPreferences("personalCenter", Context.MODE_PRIVATE);
	}

	/** Taps the user-centre button on MainActivity's home page and starts the screen it opens. */
	protected LoginActivity openUserCenter() {
		shadowOf(app).clearNextStartedActivities();
		main.findViewById(main.getResources().getIdentifier("browser_ScreenBtn", "id", main.getPackageName()))
				.performClick();
		return start(LoginActivity.class);
	}

	/** Builds the next started activity, which must be of the given class. */
	protected <T extends Activity> T start(Class<T> type) {
		Intent intent = shadowOf(app).getNextStartedActivity();
		while (intent != null && !intent.getComponent().getClassName().equals(type.getName())) {
			intent = shadowOf(app).getNextStartedActivity();
		}
		assertNotNull(type.getName() + " not started", intent);
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Runs the main looper until condition holds, while background work and the servers answer. */
	protected static void waitUntil(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end && !condition.getAsBoolean()) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		}
		assertTrue(condition.getAsBoolean());
	}

	protected static <T extends View> T view(View root, String id) {
		return root.findViewById(root.getResources().getIdentifier(id, "id", root.getContext().getPackageName()));
	}

	protected static <T extends View> T view(Activity activity, String id) {
		return view(activity.getWindow().getDecorView(), id);
	}

	protected static void click(View root, String id) {
		view(root, id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static void click(Activity activity, String id) {
		click(activity.getWindow().getDecorView(), id);
	}

	protected static void type(Activity activity, String id, String text) {
		((TextView) view(activity, id)).setText(text);
	}

	protected static String text(Activity activity, String id) {
		return ((TextView) view(activity, id)).getText().toString();
	}
}
