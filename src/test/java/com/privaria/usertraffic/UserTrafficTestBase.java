package com.privaria.usertraffic;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.privaria.usertraffic.app.f.LoginSession;

import stubs.server.AccountServer;
import stubs.server.Accounts;

/** Starts the account server with no users and an empty session; finds views by name. */
@RunWith(RobolectricTestRunner.class)
public abstract class UserTrafficTestBase {
	protected Application app;
	/** The screen the module is opened from. */
	protected Activity host;

	@Before
	public void startServer() throws Exception {
		app = RuntimeEnvironment.getApplication();
		host = Robolectric.buildActivity(Activity.class).setup().get();
		AccountServer.start();
		Accounts.clear();
		Field session = LoginSession.class.getDeclaredField("instance");
		session.setAccessible(true);
		session.set(null, null);
	}

	/** Runs the main looper until condition holds, while background work and the server answer. */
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
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	protected static void click(Activity activity, String id) {
		click(activity.getWindow().getDecorView(), id);
	}

	protected static String text(Activity activity, String id) {
		return ((TextView) view(activity, id)).getText().toString();
	}

	protected static void type(Activity activity, String id, String text) {
		((TextView) view(activity, id)).setText(text);
	}

	protected Intent nextStarted() {
		return shadowOf(app).getNextStartedActivity();
	}
}
